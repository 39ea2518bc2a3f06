package org.vaadin.lucenecontainer;

import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;

import java.lang.reflect.Field;

/**
 * Reaches the components that a Root builds, as a user's browser would find them on the page.
 */
public class Components {

    /** The value of the named private field of owner. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField sees only the owner's own class, so an inherited field gives
        // NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        // Needed because the fields read this way are private.
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /** The first component of that type below parent whose caption, or input prompt, is label
     * (null for none). */
    public static <T extends Component> T find(HasComponents parent, Class<T> type, String label) {
        for (Component c : parent) {
            // A text field without a caption is matched by its input prompt instead.
            String text = c instanceof AbstractTextField && c.getCaption() == null
                    ? ((AbstractTextField) c).getInputPrompt() : c.getCaption();
            // A null label matches only components that have neither caption nor prompt.
            if (type.isInstance(c) && (label == null ? text == null : label.equals(text))) {
                return type.cast(c);
            }
            // The search is depth-first, so a match inside an earlier container wins over a later
            // sibling.
            T found = c instanceof HasComponents ? find((HasComponents) c, type, label) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
