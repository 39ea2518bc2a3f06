/*
 * Shows a panel for editing one UPCPojo through a buffered FieldGroup bound to the fields of a
 * UPCFormLayout. Edits stay in the fields until Save commits them into the bean and passes the
 * pojo to the current root's Lucene facade for storing. Revert discards the edits, and setPojo
 * swaps the bean being edited.
 */
package org.vaadin.lucenecontainer.facade;

import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Root;

import org.vaadin.appfoundation.persistence.facade.FacadeFactory;

public class UPCEditor extends Panel 
{
	private static final long serialVersionUID = -3713958970679853189L;

	UPCPojo pojo;

	private final FieldGroup upcForm;

	public UPCEditor(String... visibleFields)
	{		
		setCaption("Data Editor: Changes are saved both in the database and in the index.");
		setWidth("400px");

		final UPCFormLayout upcLayout = new UPCFormLayout();
		upcLayout.setCaption("UPC data");
		// The group starts on a placeholder bean with three empty strings until setPojo supplies a
		// real one.
		upcForm = new FieldGroup(new BeanItem(new UPCPojo("", "", "")));

		// Binds the layout's TextField members to the bean properties whose ids match the field
		// names.
		upcForm.bindMemberFields(upcLayout);
		// Buffered mode keeps typed values out of the bean until commit, which is what lets Revert
		// undo them.
		upcForm.setBuffered(true);

		getContent().addComponent(upcLayout);

		HorizontalLayout buttonLo = new HorizontalLayout();
		buttonLo.setSpacing(true);

		Button okButton = new Button("Save changes");
		okButton.addListener(new Button.ClickListener()
		{
			private static final long serialVersionUID = -7931392904726598608L;

			public void buttonClick(Button.ClickEvent event)
			{
				try
				{
					// commit writes the field values into the bean; if it throws, the store below
					// is skipped and only the stack trace is printed.
					upcForm.commit();
					((LuceneFacadeDemo)Root.getCurrentRoot()).getLuceneFacade().storePojo(FacadeFactory.getFacade(), pojo);
				}
				catch (FieldGroup.CommitException e)
				{
					e.printStackTrace();
				}
			}
		});

		Button cancelButton = new Button("Revert changes");
		cancelButton.addListener(new Button.ClickListener()
		{
			private static final long serialVersionUID = -7931392904726598608L;

			public void buttonClick(Button.ClickEvent event)
			{
				// Resets the fields to the bean's current values.
				upcForm.discard();
			}
		});

		buttonLo.addComponent(okButton);		
		buttonLo.addComponent(cancelButton);

		getContent().addComponent(buttonLo);
	}

	/**
	 * Keeps the pojo that Save stores and rebinds the form to it; null leaves the form without an
	 * item.
	 */
	public void setPojo(UPCPojo pojo)
	{
		this.pojo = pojo;

		if (pojo == null)
		{
			upcForm.setItemDataSource(null);
		}
		else
		{
			upcForm.setItemDataSource(new BeanItem(pojo));
		}
	}	
}
