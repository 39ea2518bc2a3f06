package org.vaadin.lucenecontainer;

import com.vaadin.data.Item;
import com.vaadin.data.Property;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.document.Document;

/**
 * Simple class implementing {@link Item} interface.
 * 
 * This is more like a row in the result table.
 * 
 * {@link LuceneContainerProperty} holds the value of one document field.
 * 
 */
@SuppressWarnings("rawtypes")
public class LuceneContainerItem implements Item {
    private static final long serialVersionUID = 1524847817860078426L;
    /**
     * Map containing all the {@link Item}s properties and their ids in one item.
     */
    private final Map<String, LuceneContainerProperty> properties = new HashMap<String, LuceneContainerProperty> ();
    private final Document document;
    
    /**
     * Creates a new LuceneContainerItem holding the values of the given
     * properties from the document.
     * 
     * @param properties
     * @param document
     */
    protected LuceneContainerItem(String[] properties, Document document) {
        // A property id with no stored field gets a property whose value is null.
        for (String prop : properties) {
            this.properties.put(prop, new LuceneContainerProperty(document.get(prop)));
        }
        this.document = document;
    }

    public boolean addItemProperty(Object id, Property property)
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public Property<String> getItemProperty(Object id) {
        LuceneContainerProperty property;
        // Unknown ids are read from the document and then cached. A field absent from the document
        // yields a null-valued property, not an exception.
        if (!properties.containsKey(id)) {
            try {        
                property = new LuceneContainerProperty(document.get((String)id));
            }
            catch (Exception e) {
                // A non-String id fails the cast and is reported as IllegalArgumentException.
                throw new IllegalArgumentException(
                    "LuceneContainerItem property id's must be of type String");
            }
            properties.put((String) id, property);
        }
        else {
            property = properties.get(id);
        }
        return property;
    }

    public Collection<?> getItemPropertyIds() {
        // Read-only live view; it grows as unknown ids are looked up through getItemProperty.
        return Collections.unmodifiableCollection(properties.keySet());
    }

    public boolean removeItemProperty(Object id)
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }
}
