/*
 * Tests LuceneContainerTestApplication by creating the root, calling init and then acting on its
 * components directly. Private fields are read by reflection through Components.field, buttons are
 * found by caption and clicked, and a search is run by calling handleAction with the root's first
 * action, as the Enter key would. The index at /home/dev/index is rebuilt from data/items.csv
 * before every test, and the info label's text is what most tests check. TestNaming is installed
 * once so JNDI lookups go to one shared in-memory H2 database, used by the export and import
 * tests.
 */
package org.vaadin.lucenecontainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.vaadin.lucenecontainer.Components.field;
import static org.vaadin.lucenecontainer.Components.find;

import com.vaadin.ui.Button;
import com.vaadin.ui.Field;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Upload;

import java.io.File;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the LuceneContainer demo on the server side, over its fixed index folder /home/dev/index.
 */
public class LuceneContainerTestApplicationTest {
    private static final File INDEX = new File("/home/dev/index");

    private LuceneContainerTestApplication root;

    @BeforeClass
    public static void bindDatabase() {
        // Sets a process-wide system property, so doing it once for the class is enough for every
        // new InitialContext.
        TestNaming.install();
    }

    @Before
    public void createIndex() throws Exception {
        // Runs before each test, so each starts from the 40 CSV rows whatever an earlier test
        // added, removed or uploaded.
        LuceneContainer.createIndex(new File("data/items.csv"), INDEX.getPath(), ",");
    }

    private static void deleteIndex() {
        // listFiles gives null when the folder is absent, which the loop allows; the files go
        // first because File.delete cannot remove a non-empty folder.
        File[] files = INDEX.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        INDEX.delete();
    }

    private void start() {
        root = new LuceneContainerTestApplication();
        root.init(null);
    }

    private String search(String query) throws Exception {
        TextField searchField = field(root, "searchField");
        searchField.setValue(query);
        // Passing the root as both sender and target runs the search for the search field's value.
        root.handleAction(root.getActions(null, null)[0], root, root);
        return info();
    }

    private String info() throws Exception {
        return ((Label) field(root, "info")).getValue().toString();
    }

    /** The number of rows that the table holds to show, after its last refresh. */
    private int rowsShown() throws Exception {
        // The table keeps rows along the second index of pageBuffer, so cells[0].length counts
        // them.
        Object[][] cells = field(field(root, "table"), "pageBuffer");
        return cells[0].length;
    }

    private static int sessions(Connection conn) throws Exception {
        // H2 lists every open connection in INFORMATION_SCHEMA.SESSIONS; comparing the count
        // before and after a click shows whether the application closed its own connection.
        ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
        rs.next();
        return rs.getInt(1);
    }

    private void click(String caption) {
        find(root, Button.class, caption).click();
    }

    @Test
    public void startsWithoutAnIndexAskingForAnUpload() throws Exception {
        deleteIndex();
        start();
        assertTrue(info().startsWith("Please upload"));
        assertFalse(((TextField) field(root, "searchField")).isEnabled());

        // With the index restored, a new root finds it at init.
        createIndex();
        start();
        assertTrue(info().startsWith("Index loaded"));
    }

    @Test
    public void uploadRebuildsTheIndexShownInTheSameTable() throws Exception {
        start();
        Upload upload = field(root, "upload");
        File file = new File("upload-test.csv");
        try {
            // Writes a two-row CSV with the header name,code through the receiver's stream, as an
            // upload would.
            OutputStream out = upload.getReceiver().receiveUpload("/tmp/upload-test.csv", "text/csv");
            out.write("name,code\nPLUM JAM,1\nPLUM TART,3\n".getBytes("UTF-8"));
            out.close();
            // Calls each finished listener directly; the event carries the base name and the
            // length of upload-test.csv in the working folder, which the finally block deletes.
            for (Object listener : upload.getListeners(Upload.FinishedEvent.class)) {
                ((Upload.FinishedListener) listener).uploadFinished(
                        new Upload.FinishedEvent(upload, file.getName(), "text/csv", file.length()));
            }
        } finally {
            file.delete();
        }
        assertEquals("Indexed 2 documents, ready to make queries!", info());
        // After the rebuild the form has a field for the new header's name column; adding PLUM PIE
        // makes a third plum document.
        find(root, TextField.class, "name").setValue("PLUM PIE");
        click("Add document");
        assertTrue(search("name:plum").startsWith("Found 3 docs"));

        Table table = field(root, "table");
        // Selecting a row is what enables Remove.
        table.setValue(0);
        assertTrue(find(root, Button.class, "Remove").isEnabled());
    }

    @Test
    public void searchOnEnterSearchesTitlesOrAllWhenEmpty() throws Exception {
        start();
        // A bare word searches titles (8 apples, as title:apple does in the container test), a
        // field-qualified query is taken as it is, and an empty one returns all 40.
        assertTrue(search("apple").startsWith("Found 8 docs"));
        assertTrue(search("code:0041190000501").startsWith("Found 1 docs"));
        assertTrue(search("").startsWith("Found 40 docs"));
    }

    /** Edit, a new value in the cell's field, bound as the table binds it, and Save. */
    @SuppressWarnings("unchecked")
    private void editCell(int row, String column, String value) throws Exception {
        click("Edit");
        Table table = field(root, "table");
        // Builds the field the table's factory would make for that cell and binds it to the
        // container property, so setValue writes into the item as an edit in the table would,
        // before Save.
        Field<String> cell = (Field<String>) table.getTableFieldFactory().createField(
                table.getContainerDataSource(), row, column, table);
        cell.setPropertyDataSource(table.getContainerProperty(row, column));
        cell.setValue(value);
        click("Save");
    }

    @Test
    public void editedCellIsWrittenToTheIndex() throws Exception {
        start();
        search("juice");
        editCell(0, "title", "APPLE NECTAR");
        assertTrue(search("nectar").startsWith("Found 1 docs"));
    }

    @Test
    public void removeDeletesTheSelectedRow() throws Exception {
        start();
        search("juice");
        ((Table) field(root, "table")).setValue(1);
        click("Remove");
        // After removal the table holds only the apple juice row.
        assertEquals(1, rowsShown());
        assertTrue(search("juice").startsWith("Found 1 docs"));
        assertTrue(search("orange").startsWith("Found 0 docs"));
    }

    @Test
    public void addDocumentIndexesTheTextFields() throws Exception {
        start();
        search("nectarines");
        // Fields are found by caption or prompt, named after the index fields.
        find(root, TextField.class, "title").setValue("FRESH NECTARINES");
        find(root, TextField.class, "code").setValue("0041190000999");
        find(root, TextField.class, "size").setValue("2 LB");
        click("Add document");
        // The table refreshes with the current nectarines search, which now matches the new
        // document.
        assertEquals(1, rowsShown());
        assertTrue(search("title:nectarines AND code:0041190000999").startsWith("Found 1 docs"));
    }

    @Test
    public void exportWritesTheResultIntoTableTest() throws Exception {
        // The same in-memory database the application reaches, kept alive between connections by
        // DB_CLOSE_DELAY=-1; DELETE clears rows left by other tests.
        Connection conn = TestNaming.DATA_SOURCE.getConnection();
        conn.createStatement().execute("DELETE FROM TEST");
        start();
        search("juice");
        int open = sessions(conn);
        click("Export");
        assertEquals(open, sessions(conn));
        // The two juice rows are exported; ordered by identifier, the apple juice (1) comes first.
        ResultSet rs = conn.createStatement().executeQuery("SELECT title FROM TEST ORDER BY UNIQUE_DOC_IDFR");
        assertTrue(rs.next());
        assertEquals("APPLE JUICE UNSWEETENED", rs.getString(1));
        assertTrue(rs.next());
        assertFalse(rs.next());
        conn.close();
    }

    @Test
    public void importAppendsTheRowsOfTableTest() throws Exception {
        Connection conn = TestNaming.DATA_SOURCE.getConnection();
        conn.createStatement().execute("DELETE FROM TEST");
        conn.createStatement().execute("INSERT INTO TEST VALUES ('QUINCE PASTE', 'Q1', '9 OZ', 77)");
        start();
        int open = sessions(conn);
        click("Import");
        assertEquals(open, sessions(conn));
        conn.close();
        // The imported fields keep the table's upper-case column names, so the query uses TITLE.
        assertTrue(search("TITLE:quince").startsWith("Found 1 docs"));

        // After a reload the imported fields are columns too, and rows that lack them stay editable.
        start();
        search("juice");
        editCell(0, "TITLE", "APPLE NECTAR");
        // Matching both TITLE and title shows the document kept its CSV title and gained the
        // imported TITLE field.
        assertTrue(search("TITLE:nectar AND title:juice").startsWith("Found 1 docs"));
    }
}
