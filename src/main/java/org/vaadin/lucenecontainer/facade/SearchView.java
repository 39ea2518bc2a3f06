/*
 * Provides a panel that searches a LuceneContainer opened on the given index directory and edits
 * the matching POJO beside the results. Pressing Enter runs a query, by default against titles,
 * and reloads the table. Selecting a row reads its "id" property, fetches that POJO through the
 * LuceneFacade of the current LuceneFacadeDemo root, and loads it into the UPCEditor. Clearing the
 * selection empties and disables the editor. Without an index the whole panel is disabled and
 * dataSource stays null.
 */
package org.vaadin.lucenecontainer.facade;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Root;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;

import org.vaadin.appfoundation.persistence.facade.FacadeFactory;
import org.vaadin.lucenecontainer.LuceneContainer;

public class SearchView extends Panel implements Action.Handler {

	private static final long serialVersionUID = -7513734162567725019L;

	/**
	 * These field names are handed to the editor and decide which POJO properties it shows.
	 */
	private static final String[] EDITABLE_FIELDS = new String[] { "title",
			"code", "size" };

	//TODO: get UNIQUE_ID from the outer world (from Application)
	private static final String IDFIELD = "id"; // Must correspond to the corresponding
												// id-field located in UPCPojo-class

	private final HorizontalLayout mainLayout;
	private final TextField searchField;
	private final Table table;

	private Label info;

	private final Action ACTION_SEARCH = new ShortcutAction("Search",
			ShortcutAction.KeyCode.ENTER, null);
	private final Action[] actions = new Action[] { ACTION_SEARCH };

	private LuceneContainer dataSource;
	private final UPCEditor editor;

	public SearchView(String indexDir) {
		addActionHandler(this);

		mainLayout = new HorizontalLayout();
		mainLayout.setSpacing(true);

		searchField = new TextField();
		searchField.setInputPrompt("Search UPC");
		table = new Table();
		// selecting a row loads the matching POJO into the editor
		table.addListener(getTableValueChangeListener());
		table.setColumnHeaderMode(Table.ColumnHeaderMode.ID);
		table.setPageLength(15);
		table.setBuffered(false);
		table.setSelectable(true);
		table.setWidth("520px");
		// Immediate, so a row selection reaches the server at once and updates the editor.
		table.setImmediate(true);

		editor = new UPCEditor(EDITABLE_FIELDS);
		editor.setEnabled(false);
	
		// Check availability of the Index
		if (LuceneContainer.checkIndex(indexDir)) {
			dataSource = new LuceneContainer(indexDir);	// NOTE: remember to give unique id!
			table.setContainerDataSource(dataSource);
			info = new Label("Index loaded, ready to make queries!");
		} else {
			info = new Label("Index not found, sorry!");
			// Disabling the panel also disables its child components, including the search field
			// and the table.
			setEnabled(false);
		}

		addComponent(info);
		addComponent(searchField);
		mainLayout.addComponent(table);
		mainLayout.addComponent(editor);
		addComponent(mainLayout);
	}
   
    private Property.ValueChangeListener getTableValueChangeListener() {
        return new Property.ValueChangeListener() {
			public void valueChange(Property.ValueChangeEvent event) {
            	
             	// Find id of the POJO. Id is the value of the table's row which is selected
            	final Object itemId = table.getValue();
            	if (itemId != null) {
            		final Item selectedItem = dataSource.getItem(itemId);
                	// The id column is read as text, and findPojo parses it as a long key.
                	final String pojoId = selectedItem.getItemProperty(IDFIELD).getValue().toString();
            		final LuceneFacadeDemo app;
					
					// The view relies on being shown inside LuceneFacadeDemo, whose facade
					// performs the lookup.
					app = (LuceneFacadeDemo) Root.getCurrentRoot();

					// load pojo data from data source
                	final UPCPojo pojo = (UPCPojo) app.getLuceneFacade().findPojo(FacadeFactory.getFacade(), UPCPojo.class, pojoId);
                	editor.setPojo(pojo);
                    editor.setEnabled(true);
            	} else {
            		editor.setPojo(null);
                    editor.setEnabled(false);
            	}
            }
		};
    }

	/** Handler */
	public Action[] getActions(final Object target, final Object sender) {
		return actions;
	}

	/**
	 * Event handler
	 * 
	 * @see com.vaadin.event.Action.Handler#handleAction(com.vaadin.event.Action,
	 *      java.lang.Object, java.lang.Object)
	 */
	public void handleAction(final Action action, final Object sender,
			final Object target) {

		if (action == ACTION_SEARCH && searchField.getValue() != null) {
			String query = searchField.getValue().toString();

			// A bare term searches titles. For example, "apple" becomes "title:apple".
			if (query.indexOf(":") == -1)
				query = "title:" + query;

			// The table is detached while search replaces the container's contents, then
			// reattached so it rereads the new hits.
			table.setContainerDataSource(null);
			
			// query the original data source
			long st = System.currentTimeMillis();
			dataSource.search(query, null, false);
			long time = System.currentTimeMillis() - st;

			int hits = dataSource.size();

			table.setContainerDataSource(dataSource);
			
			info.setValue("Found " + hits + " docs in " + time + "ms");
		}
	}
}
