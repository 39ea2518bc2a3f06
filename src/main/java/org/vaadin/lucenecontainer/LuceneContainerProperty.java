/*
 * Holds one string field value, can be made read-only, and tells registered listeners after each
 * change. The listener list is created only on the first addListener, so setValue and
 * removeListener must treat it as possibly null.
 */
package org.vaadin.lucenecontainer;

import com.vaadin.data.Property;
import com.vaadin.data.util.converter.Converter;

import java.util.LinkedList;

/**
 * Simple String {@link Property} holding the value of a Lucene document field
 * 
 */
@SuppressWarnings("rawtypes")
public class LuceneContainerProperty implements Property<String>,
        Property.ValueChangeNotifier {
    private static final long serialVersionUID = -1431675457132720834L;
    private String value;
    private LinkedList<Property.ValueChangeListener> propertyValueListeners;
    /**
     * Starts false, so a new property accepts setValue until setReadOnly(true) is called.
     */
    private boolean readOnly;
    
    public LuceneContainerProperty(String value) {
        this.value = value;
    }

    public Class<? extends String> getType() {
        return String.class;
    }

    public String getValue() {
        return value;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean newStatus) {
        readOnly = newStatus;
    }

    public void setValue(Object newValue) throws ReadOnlyException,
            Converter.ConversionException {
        if (readOnly) {
            throw new ReadOnlyException();
        }

        // A null newValue throws NullPointerException here, before value or listeners are touched.
        value = newValue.toString();

        // Registered listeners, such as a field bound to this property, are told of the new value.
        if (propertyValueListeners != null) {
            // The event carries only this property, so listeners read the new value through
            // getValue(). It fires even when the value is unchanged.
            Property.ValueChangeEvent event = new Property.ValueChangeEvent() {
                private static final long serialVersionUID = 6042837596812313145L;

                public Property getProperty() {
                    return LuceneContainerProperty.this;
                }
            };
            // Listeners are called in the order they were added.
            for (Property.ValueChangeListener listener : propertyValueListeners) {
                listener.valueChange(event);
            }
        }
    }

    public void addListener(Property.ValueChangeListener listener) {
        if (propertyValueListeners == null) {
            propertyValueListeners = new LinkedList<Property.ValueChangeListener>();
        }
        propertyValueListeners.add(listener);
    }

    public void removeListener(Property.ValueChangeListener listener) {
        if (propertyValueListeners == null) {
            // Removing before any listener was added does nothing.
            return;
        }
        propertyValueListeners.remove(listener);
    }

    public String toString() {
        // May return null when the document lacked the field.
        return value;
    }
}
