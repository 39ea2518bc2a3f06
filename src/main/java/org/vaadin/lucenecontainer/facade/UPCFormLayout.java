/*
 * Holds the three text fields that UPCEditor's FieldGroup binds to bean properties by member name.
 */
package org.vaadin.lucenecontainer.facade;

import com.vaadin.ui.GridLayout;
import com.vaadin.ui.TextField;

public class UPCFormLayout extends GridLayout
{
	private static final long serialVersionUID = -7730577901362123469L;


	private final TextField title = new TextField("Title");
	private final TextField code = new TextField("Code");
	private final TextField size = new TextField("Size");

	public UPCFormLayout()
	{
		// One column and three rows, so the fields stack top to bottom in the order they are
		// added.
		super(1, 3);
		setSpacing(true);

		addComponent(title);
		addComponent(code);
		addComponent(size);
	}
}
