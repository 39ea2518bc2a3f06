/*
 * Tests LuceneContainer against an index built fresh for each test from data/items.csv in a
 * temporary folder, together with a private in-memory H2 connection for the import and export
 * tests. setUp builds the 40-document index, opens a container on it and creates table ITEM with
 * two rows. Each test then runs a search to fill the container's rows before it reads, edits,
 * removes or exports them. column reads one field from every current row by position, so a result
 * can be compared as a list in result order.
 */
package org.vaadin.lucenecontainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vaadin.data.Item;
import com.vaadin.data.Property;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LuceneContainerTest {
    /**
     * Used both as a property id and as the field name in identifier queries such as ID + ":40".
     */
    private static final String ID = LuceneContainer.DEFAULT_UNIQUE_DOC_ID;
    private static final File ITEMS = new File("data/items.csv");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String dir;
    private LuceneContainer container;
    private Connection conn;

    @Before
    public void setUp() throws Exception {
        // A new folder per test, so edits and removals in one test never reach another;
        // TemporaryFolder deletes it afterwards.
        dir = tmp.newFolder().getPath();
        // createIndex returns the number of documents indexed, one per data line of the file.
        assertEquals(40, LuceneContainer.createIndex(ITEMS, dir, ","));
        container = new LuceneContainer(dir);
        // An unnamed mem database is private to this connection and is dropped when tearDown
        // closes it; INIT runs the classpath script as the connection opens.
        conn = DriverManager.getConnection("jdbc:h2:mem:;INIT=RUNSCRIPT FROM 'classpath:LuceneTestDB.sql'");
        conn.createStatement().execute("CREATE TABLE ITEM (CODE VARCHAR, TITLE VARCHAR, NUM INTEGER)");
        // NUM values 7 and 8 let the import test's NUM > 7 filter keep only P2 (and the P3 row it
        // adds).
        conn.createStatement().execute("INSERT INTO ITEM VALUES ('P1', 'PEAR HALVES', 7), ('P2', 'PEAR JUICE', 8)");
    }

    @After
    public void tearDown() throws Exception {
        conn.close();
    }

    /**
     * Reads rows 0 to size() - 1, so the result follows whatever the last search returned.
     */
    private List<String> column(String field) {
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < container.size(); i++) {
            values.add(container.getFieldForRow(i, field));
        }
        return values;
    }

    @Test
    public void createIndexListsTheFileFieldsAsPropertyIds() {
        // The built folder passes and a path that was never created does not.
        assertTrue(LuceneContainer.checkIndex(dir));
        assertFalse(LuceneContainer.checkIndex(new File(dir, "missing").getPath()));
        // The CSV header fields plus the identifier field; the sets make the comparison ignore
        // order.
        assertEquals(new HashSet<String>(Arrays.asList(ID, "code", "title", "size")),
                new HashSet<String>(container.getContainerPropertyIds()));
    }

    @Test
    public void searchGivesSortedRowsAndNavigation() {
        // Arguments are query, sort field and reverse flag; the 8 apple rows come sorted by code
        // ascending, and item ids are row positions, so ids run 0 to 7 and prevItemId(7) is 6.
        container.search("title:apple", "code", false);
        assertEquals(8, container.size());
        assertEquals("APPLE JUICE UNSWEETENED", container.getFieldForRow(0, "title"));
        assertEquals("0041190000518", container.getItem(1).getItemProperty("code").getValue());
        assertEquals("APPLE CIDER VINEGAR", container.getContainerProperty(1, "title").getValue());
        assertEquals(0, container.firstItemId());
        assertEquals(1, container.nextItemId(0));
        assertEquals(6, container.prevItemId(7));
        assertEquals(7, container.lastItemId());
        assertEquals(7, container.indexOfId(7));
        assertEquals(8, container.getItemIds().size());
    }

    @Test
    public void updateWritesTheEditedItemBack() {
        // Two rows match, APPLE JUICE UNSWEETENED and ORANGE JUICE PULP FREE (see the remove
        // test), sorted by code.
        container.search("title:juice", "code", false);
        Item item = container.getItem(0);
        List<Object> told = new ArrayList<Object>();
        ((Property.ValueChangeNotifier) item.getItemProperty("title")).addListener(event -> told.add(event.getProperty().getValue()));
        item.getItemProperty("title").setValue("APPLE NECTAR");
        assertEquals(Arrays.asList("APPLE NECTAR"), told);
        container.update(item);
        // The edited row no longer matches title:juice, so the refreshed result holds only the
        // orange juice row.
        assertEquals(1, container.size());
        container.search("title:nectar", null, false);
        // 0041190000501 is the apple juice code, so the edit replaced that document instead of
        // adding a second one.
        assertEquals(Arrays.asList("0041190000501"), column("code"));

        // An identifier of several upper-case words replaces its own document, and no other.
        item = container.getItem(0);
        item.getItemProperty("size").setValue("2 L");
        container.update(item, "title");
        // Exactly one row with the new size shows the title-keyed update left no duplicate.
        assertEquals(Arrays.asList("2 L"), column("size"));
    }

    @Test
    public void addItemWritesADocumentWithTheNextIdentifier() {
        // Counts this process's open file descriptors through Linux's /proc; compared again after
        // addItem.
        int open = new File("/proc/self/fd").list().length;
        Item item = (Item) container.addItem();
        // With documents numbered up to 39, the next identifier is 40; the generated-identifier
        // import test likewise continues at 40.
        assertEquals("40", item.getItemProperty(ID).getValue());
        // Before any search there are no rows to count, and the identifier scan keeps no file open.
        assertEquals(0, container.size());
        assertEquals(open, new File("/proc/self/fd").list().length);
        // Finding it by identifier shows addItem wrote the document to the index, not just to
        // memory.
        container.search(ID + ":40", null, false);
        assertEquals(1, container.size());
    }

    @Test
    public void removeItemDeletesTheRowsDocument() {
        container.search("title:juice", "code", false);
        assertTrue(container.removeItem(0));
        assertEquals(Arrays.asList("ORANGE JUICE PULP FREE"), column("title"));
        // With title as the identifier, row 0 (now the orange juice) is deleted by matching its
        // title.
        container.setUniqueDocIdentifier("title");
        assertTrue(container.removeItem(0));
        assertEquals(0, container.size());
        // Identifier 1 is the apple juice document (see the export test), so it is gone from the
        // index, not just from the rows.
        container.search(ID + ":1", null, false);
        assertEquals(0, container.size());
    }

    @Test
    public void importFromDatabaseQueryIndexesTheRows() throws Exception {
        // A separate folder, so the new container sees only the imported columns.
        String newDir = tmp.newFolder().getPath();
        // A row with a NULL title is still indexed: CODE:p3 finds it below.
        conn.createStatement().execute("INSERT INTO ITEM VALUES ('P3', NULL, 9)");
        // Identifier column NUM and parameter 7 for the ? placeholder: P1 (NUM 7) is left out, P2
        // and P3 are imported.
        LuceneContainer.importFromDatabaseQuery(newDir, "SELECT * FROM ITEM WHERE NUM > ?", conn, true, true, "NUM", 7);
        container = new LuceneContainer(newDir);
        // The property ids are just the query's columns as H2 names them, in upper case, with no
        // default identifier field.
        assertEquals(new HashSet<String>(Arrays.asList("CODE", "TITLE", "NUM")),
                new HashSet<String>(container.getContainerPropertyIds()));
        container.search("TITLE:pear", null, false);
        // Only P2 matches, since PEAR HALVES has NUM 7 and was filtered out; the lower-case term
        // matches the upper-case title.
        assertEquals(Arrays.asList("8"), column("NUM"));
        container.search("CODE:p3", null, false);
        assertEquals(Arrays.asList("9"), column("NUM"));
    }

    @Test
    public void exportWritesTheCurrentResultIntoATable() throws Exception {
        container.search("title:juice", "code", false);
        // Types pair with field names by position; the identifier is written as an Integer and
        // read back below from column UNIQUE_DOC_IDFR.
        container.exportResultsIntoDatabaseTable(conn, "TEST", new Class<?>[] { String.class, String.class, Integer.class },
                new String[] { "title", "code", ID });
        ResultSet rs = conn.createStatement().executeQuery("SELECT title, code, UNIQUE_DOC_IDFR FROM TEST ORDER BY code");
        assertTrue(rs.next());
        // The apple juice document has identifier 1; the orange juice row follows by code with
        // identifier 9, and there are exactly two rows.
        assertEquals("APPLE JUICE UNSWEETENED 0041190000501 1", rs.getString(1) + " " + rs.getString(2) + " " + rs.getInt(3));
        assertTrue(rs.next());
        assertEquals(9, rs.getInt(3));
        assertFalse(rs.next());
    }

    @Test
    public void rowsOutsideTheCachedWindowFollowTheSortOrderBothWays() throws Exception {
        List<String> codes = new ArrayList<String>();
        for (String line : Files.readAllLines(ITEMS.toPath()).subList(1, 41)) {
            codes.add(line.split(",")[0]);
        }
        Collections.sort(codes);
        // A page length of 4 keeps the cached window small, so most of the 40 rows are fetched
        // outside it and must still follow the sort.
        container.setPageLength(4);
        container.search("*:*", "code", false);
        assertEquals(codes, column("code"));
        // Row 3 is read again after reaching row 39, so the first window must be refilled in the
        // same order.
        assertEquals(codes.get(3), container.getFieldForRow(3, "code"));

        Collections.reverse(codes);
        // reverse true gives the same codes in descending order.
        container.search("*:*", "code", true);
        assertEquals(codes, column("code"));
    }

    @Test
    public void idsOfTheWrongTypeOrOutOfRangeGiveNothing() {
        container.search("title:apple", null, false);
        // Item ids are Integer positions, so null, 8 (one past the 8 rows) and -1 give null, false
        // or -1.
        assertNull(container.getItem(null));
        assertNull(container.getItem(8));
        assertNull(container.getFieldForRow(-1, "title"));
        // A String id gives null here and false from containsId, but getItem rejects it by
        // throwing.
        assertNull(container.getContainerProperty("0", "title"));
        assertNull(container.nextItemId(7));
        assertNull(container.prevItemId(0));
        assertFalse(container.containsId("0"));
        assertEquals(-1, container.indexOfId(8));
        assertFalse(container.removeItem(8));
        try {
            container.getItem("0");
            throw new AssertionError("a String id was taken");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void importWithGeneratedIdentifiersAppendsAfterTheLargestOne() throws Exception {
        // No identifier column (null), so identifiers are generated after the largest existing
        // one, 39: PEAR HALVES (NUM 7) gets 40 and PEAR JUICE gets 41.
        LuceneContainer.importFromDatabaseQuery(dir, "SELECT TITLE FROM ITEM ORDER BY NUM", conn, false, false, null);
        container.search("TITLE:pear", ID, false);
        assertEquals(Arrays.asList("40", "41"), column(ID));
    }
}
