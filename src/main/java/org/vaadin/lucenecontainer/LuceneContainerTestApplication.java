/*
 * Builds a demo UI over a Lucene index kept in one fixed directory. It shows a table bound to a
 * LuceneContainer, a search field run by the Enter shortcut, inline cell editing that is written
 * back through update, row removal, an add-document row, and an upload that rebuilds the index
 * from a comma-delimited file. The dataSource field is shared by all of these. It is null until an
 * index exists, and the upload listener replaces both it and the add row. Separate Export and
 * Import buttons move data between the container and a JDBC connection looked up through JNDI.
 */
package org.vaadin.lucenecontainer;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.terminal.WrappedRequest;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.DefaultFieldFactory;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Root;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class LuceneContainerTestApplication extends Root implements Action.Handler {
    private static final long serialVersionUID = -4103002815413096597L;
    /**
     * Upper limit in bytes, checked by importData against File.length before indexing. For
     * example, a 100000001-byte upload is refused with a message and indexes nothing.
     */
    private static final int MAXBYTES = 100000000;
    /**
     * One directory is used by checkIndex, the container, createIndex and the database import, so
     * they all read and write the same index.
     */
    private static final String INDEXDIR = "/home/dev/index";

    private Table table;
    private TextField searchField;
    private Upload upload;
    private Label info;
    private FileUploadReceiver uploadReceiver;
    private LuceneContainer dataSource;
    private Component addDocumentLayout;

    /**
     * Enter with no modifier keys. handleAction matches this exact instance by identity, so the
     * field must not be replaced.
     */
    private final Action ACTION_SEARCH = new ShortcutAction("Search", ShortcutAction.KeyCode.ENTER,
            null);
    private final Action[] actions = new Action[] { ACTION_SEARCH };

    private DataSource datasource;

    @Override
    public void init(WrappedRequest request) {
        // Final so the upload listener can later swap the add-document row inside this layout.
        final VerticalLayout vlo = new VerticalLayout();
        vlo.setSpacing(true);
        vlo.addComponent(new Label("<h3>LuceneContainer demo</h3>", Label.ContentMode.XHTML));

        // Registering the root as its own handler lets Enter anywhere in it reach handleAction.
        addActionHandler(this);
        final HorizontalLayout hlo = new HorizontalLayout();

        table = new Table();
        table.setColumnHeaderMode(Table.ColumnHeaderMode.ID);
        table.setPageLength(15);
        table.setSelectable(true);
        table.setWidth("580px");
        // Immediate, so a row selection reaches the server at once and enables Remove.
        table.setImmediate(true);

        final Button editButton = new Button("Edit");
        final Button removeButton = new Button("Remove");


        // Every cell the table makes editable gets a field whose listener writes a changed value
        // back into the index at once, so nothing is left to save when editing ends.
        table.setTableFieldFactory(new DefaultFieldFactory() {
            private static final long serialVersionUID = 2342423432L;

            @Override
            public Field<String> createField(final Container container, final Object itemId, final Object propertyId,
                    Component uiContext) {
                // The default field is used as a String field. Its value is compared and stored as
                // text below.
                final Field<String> field = (Field<String>) super.createField(container, itemId, propertyId, uiContext);
                field.addListener(new Property.ValueChangeListener() {
                    private static final long serialVersionUID = -8843918006436657625L;

                    public void valueChange(Property.ValueChangeEvent event) {
                        // The item is looked up through the dataSource field when the event fires,
                        // not when the field is made.
                        final Item item = dataSource.getItem(itemId);
                        // Comparing first means an unchanged value does not cause an update call. A
                        // cell for a field that the document lacks starts null, which is no edit.
                        if (field.getValue() != null && !field.getValue().toString()
                                .equals(item.getItemProperty(propertyId).toString())) {
                            // The property is changed first and the whole item is then handed to
                            // update, which writes it to the index.
                            item.getItemProperty(propertyId).setValue(field.getValue().toString());
                            dataSource.update(item);
                        }
                    }
                });
                return field;
            }
        });

        // The selection value is null when no row is selected, which disables Remove again.
        table.addListener(new Property.ValueChangeListener() {
            private static final long serialVersionUID = -4890764324123912410L;

            public void valueChange(Property.ValueChangeEvent event) {
                removeButton.setEnabled(event.getProperty().getValue() != null);
            }
        });

        editButton.addListener(new Button.ClickListener() {
            private static final long serialVersionUID = 4786314989537093017L;

            public void buttonClick(Button.ClickEvent event) {
                // Each toggle flips edit mode, and the caption shows "Save" while cells are
                // editable. Cell changes are already written by their listeners, so leaving edit
                // mode needs no extra step.
                table.setEditable(!table.isEditable());
                editButton.setCaption(table.isEditable() ? "Save" : "Edit");
            }
        });

        // Remove starts disabled because no row is selected yet.
        removeButton.setEnabled(false);
        removeButton.addListener(new Button.ClickListener() {
            private static final long serialVersionUID = 6340820975660383633L;

            public void buttonClick(Button.ClickEvent event) {
                final Object iid = table.getValue();
                dataSource.removeItem(iid);
                // The container sends no item set events, so the table rereads the rows left.
                table.refreshRowCache();
            }
        });

        searchField = new TextField();
        searchField.setInputPrompt("Search from the index");
        hlo.addComponent(searchField);

        // Decides the start mode. With an index the container is loaded and searching works.
        // Without one, only an upload can create it.
        if (LuceneContainer.checkIndex(INDEXDIR)) {
            dataSource = new LuceneContainer(INDEXDIR);
            table.setContainerDataSource(dataSource);
            info = new Label("Index loaded, ready to make queries! Try to search e.g. \"top gun\" or \"sandman\"");
        } else {
            info = new Label("Please upload a comma delimeted text file to create an index");
            // Search stays disabled because there is no container to query until an upload builds
            // one.
            searchField.setEnabled(false);
        }
        uploadReceiver = new FileUploadReceiver();
        // The receiver stores the upload under its base name in the working directory, and the
        // finished listener indexes that file.
        upload = new Upload("Upload a comma delimeted textfile to create a new index", uploadReceiver);

        upload.addListener(new Upload.FinishedListener() {
            private static final long serialVersionUID = 491721245655840768L;

            public void uploadFinished(Upload.FinishedEvent event) {
                // Set first so that, after importData, an unchanged message shows the import
                // neither refused the file nor failed.
                info.setValue("Indexing, please wait...");

                // The old container is closed before the index in the same directory is rebuilt.
                if (dataSource != null) dataSource.close();

                // Returns the number of indexed documents, or 0 when the file was too big or
                // indexing threw.
                int count = importData(uploadReceiver.getFile(), INDEXDIR);

                // A new container is built over the rebuilt index and shown in the table already
                // set up for selection and editing.
                dataSource = new LuceneContainer(INDEXDIR);
                table.setContainerDataSource(dataSource);
                // The add row is built anew for the new container and its fields.
                Component addLayout = getAddDocumentLayout(dataSource);
                // replaceComponent needs the old row's reference, so the field is updated only
                // after the swap.
                vlo.replaceComponent(addDocumentLayout, addLayout);
                addDocumentLayout = addLayout;

                searchField.setEnabled(true);
                // importData has replaced the wait message when it refused the file or indexing threw.
                if ("Indexing, please wait...".equals(info.getValue()))
                    info.setValue("Indexed " + count + " documents, ready to make queries!");
            }
        });


        vlo.addComponent(info);
        vlo.addComponent(hlo);
        vlo.addComponent(table);
        // When no index exists at startup this returns an empty layout, so a null dataSource is
        // not used here. An upload replaces it.
        addDocumentLayout = getAddDocumentLayout(dataSource);
        vlo.addComponent(addDocumentLayout);
        vlo.addComponent(editButton);
        vlo.addComponent(removeButton);
        vlo.addComponent(upload);

        // Adds the Import button, then the Export button below it.
        testQueryResultImport(vlo);
        testDataBaseExport(vlo);

        setContent(vlo);
    }

    /**
     * Returns an empty layout when there is no index, so the container is not touched then.
     * Otherwise it builds one text field per property, each prompted with its property id, plus an
     * Add button. The button creates an item, copies the field texts into it, writes it with
     * update and refreshes the table.
     */
    private Component getAddDocumentLayout(final LuceneContainer container) {
        if (!LuceneContainer.checkIndex(INDEXDIR)) {
            return new HorizontalLayout();
        } else {
            final HorizontalLayout hl = new HorizontalLayout();
            // The property ids are read once. The add row keeps these columns until it is rebuilt
            // after the next upload.
            final Object pids[] = container.getContainerPropertyIds().toArray(new Object[1]);
            final Map<Object, TextField> textFields = new HashMap<Object, TextField>();
            for (int i = 0; i < pids.length; i++) {
                // The unique document id column gets no text field, so only data columns are
                // filled in.
                if (!pids[i].equals(LuceneContainer.DEFAULT_UNIQUE_DOC_ID)) {
                    TextField tf = new TextField();
                    tf.setInputPrompt(pids[i].toString());
                    hl.addComponent(tf);
                    textFields.put(pids[i], tf);
                }
            }
            final Button addButton = new Button("Add document");
            addButton.addListener(new Button.ClickListener() {
                private static final long serialVersionUID = -8353823037915363229L;

                public void buttonClick(Button.ClickEvent event) {
                    // The container's addItem result is used directly as the new item.
                    Item item = (Item) container.addItem();

                    for (int i = 0; i < pids.length; i++) {
                    	if (!pids[i].equals(LuceneContainer.DEFAULT_UNIQUE_DOC_ID)) {
                    		item.getItemProperty(pids[i]).setValue(textFields.get(pids[i]).getValue());
                    	}  
                    }
                    // update writes the filled item into the index. The row cache refresh then
                    // shows it, since the table gets no event for it.
                    container.update(item);
                    table.refreshRowCache();
                }
            });
            hl.addComponent(addButton);

            return hl;
        }

    }

    /**
     * Adds a button that writes the container's current results into database table TEST.
     */
    private void testDataBaseExport(Layout vlo) {
        final Button testDatabaseExport = new Button("Export");

        testDatabaseExport.addListener(new Button.ClickListener() {
            private static final long serialVersionUID = -6241679967164677083L;

            public void buttonClick(Button.ClickEvent event) {
                // The connection is closed when the export ends.
                try (Connection conn = getConnection()) {
                    // Column types and names are matched by position: title, code and size as
                    // String, and UNIQUE_DOC_IDFR as Integer.
                    dataSource.exportResultsIntoDatabaseTable(conn, "TEST", new Class[] {
                            String.class, String.class, String.class, Integer.class }, new String[] {
                            "title", "code", "size", "UNIQUE_DOC_IDFR" });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        vlo.addComponent(testDatabaseExport);
    }

    /**
     * Adds a button that runs "select * from test" and imports its rows into INDEXDIR, with
     * UNIQUE_DOC_IDFR as the id column.
     */
    private void testQueryResultImport(Layout vlo) {
        final Button testDatabaseImport = new Button("Import");

        testDatabaseImport.addListener(new Button.ClickListener() {
            private static final long serialVersionUID = -6241679967164677083L;

            public void buttonClick(Button.ClickEvent event) {
                // The connection is closed when the import ends.
                try (Connection conn = getConnection()) {
                    LuceneContainer.importFromDatabaseQuery(INDEXDIR, "select * from test", conn, true,
                            false, "UNIQUE_DOC_IDFR");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        vlo.addComponent(testDatabaseImport);
    }

    /**
     * Returns the document count from createIndex with "," as the delimiter. On a too-big file or
     * any exception it sets its own info message and returns 0, and the upload listener checks
     * that message.
     */
    public int importData(File file, String indexDir) {
        if (file.length() > MAXBYTES) {
            info.setValue("Too big file! Max size is " + MAXBYTES + " bytes.");
            return 0;
        } else {
            System.out.println("Indexing...");
            try {
                return LuceneContainer.createIndex(file, indexDir, ",");
            } catch (Exception e) {
                info.setValue("Failed to create an index!");
                e.printStackTrace();
                return 0;
            }
        }
    }

    /**
     * Receives the upload and keeps the last target file so the finished listener can index it.
     */
    class FileUploadReceiver implements Upload.Receiver {
        private static final long serialVersionUID = 7019903643377366507L;

        File file;
        FileOutputStream fos;

        public OutputStream receiveUpload(String filename, String MIMEType) {

            // keep only the base name so the client cannot choose the target directory
            file = new File(new File(filename).getName());

            try {
                fos = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                return null;
            }
            return fos;
        }

        /**
         * Null until an upload has started.
         */
        public File getFile() {
            return file;
        }
    }

    /** Handler */
    public Action[] getActions(final Object target, final Object sender) {
        // The same one-action array is offered for every target.
        return actions;
    }

    /**
     * Event handler
     */
    public void handleAction(final Action action, final Object sender, final Object target) {

        // Runs only for the Enter action and only when the field has a value.
        if (action == ACTION_SEARCH && searchField.getValue() != null) {
            String query = searchField.getValue().toString();

            // An empty query becomes "*".
            if (query == null || query.length() == 0) query = "*";

            // A query without a field name searches titles. For example, "top gun" becomes
            // "title:top gun". A query such as "code:123" is passed unchanged.
            if (query.indexOf(":") == -1) query = "title:" + query;

            // The table is detached while search replaces the container's contents, and reattached
            // afterwards so it rereads every row.
            table.setContainerDataSource(null);
            
            // query the original data source
            long st = System.currentTimeMillis();
            // search replaces the container's contents, so size afterwards gives the hit count.
            dataSource.search(query, null, false);
            long time = System.currentTimeMillis() - st;
            int hits = dataSource.size();
            info.setValue("Found " + hits + " docs in " + time + "ms");

            table.setContainerDataSource(dataSource);

        }
    }

    /**
     * Looks up "jdbc/LuceneTestDB" in the JNDI environment on the first call and caches it in
     * datasource. Every call opens a new connection. If the lookup fails, it returns null after
     * printing the error.
     */
    private Connection getConnection() throws Exception {
        try {
            if (datasource == null) {
                Context envCtx = (Context) new InitialContext().lookup("java:comp/env");
                datasource = (DataSource) envCtx.lookup("jdbc/LuceneTestDB");
            }
            return datasource.getConnection();
        } catch (NamingException e) {
            e.printStackTrace();
        }
        return null;
    }
}
