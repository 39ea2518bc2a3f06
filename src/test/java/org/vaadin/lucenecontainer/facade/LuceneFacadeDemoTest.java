/*
 * Tests LuceneFacadeDemo through its SearchView and the UPCEditor inside it. Setup runs once for
 * the class: it copies the CSV to where the demo reads it, runs the context listener, makes the
 * demo the current Root and calls init, so all tests share one stored data set and one index, and
 * later tests see earlier edits. Each test reads the view's table and editor by reflection,
 * searches by setting the search field and firing the view's first action, and checks the facade's
 * stored POJOs or the info label.
 */
package org.vaadin.lucenecontainer.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.vaadin.lucenecontainer.Components.field;
import static org.vaadin.lucenecontainer.Components.find;

import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.Root;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.vaadin.appfoundation.persistence.facade.FacadeFactory;
import org.vaadin.lucenecontainer.LuceneContainer;

/**
 * Drives the LuceneFacade demo on the server side: the listener registers the JPA facade, and the
 * demo stores /home/dev/items.csv and indexes it at /home/dev/index2.
 */
public class LuceneFacadeDemoTest {
    private static LuceneFacadeDemo demo;
    private static SearchView view;
    private Table table;
    private UPCEditor editor;

    @BeforeClass
    public static void start() throws Exception {
        new File("/home/dev").mkdirs();
        // REPLACE_EXISTING lets a rerun overwrite the copy left by the previous one.
        Files.copy(new File("data/items.csv").toPath(), new File("/home/dev/items.csv").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // A null event is enough here; this registers the default facade before the demo uses
        // FacadeFactory.
        new LuceneDemoContextListener().contextInitialized(null);
        demo = new LuceneFacadeDemo();
        Root.setCurrentRoot(demo);
        demo.init(null);
        // A null label matches the SearchView that has no caption.
        view = find(demo, SearchView.class, null);
    }

    @Before
    public void setUp() throws Exception {
        table = field(view, "table");
        editor = field(view, "editor");
    }

    private String search(String query) throws Exception {
        ((TextField) field(view, "searchField")).setValue(query);
        view.handleAction(view.getActions(null, null)[0], view, view);
        return ((Label) field(view, "info")).getValue().toString();
    }

    private TextField title() {
        return find(editor, TextField.class, "Title");
    }

    @Test
    public void startStoresAndIndexesTheItems() throws Exception {
        assertEquals(40, FacadeFactory.getFacade().list(UPCPojo.class).size());
        assertTrue(view.isEnabled());
        // A second init must not store the items again, so the count stays 40.
        new LuceneFacadeDemo().init(null);
        assertEquals(40, FacadeFactory.getFacade().list(UPCPojo.class).size());

        // A build that fails on a field without a getter leaves the index free for the next one.
        String dir = Files.createTempDirectory("index").toString();
        // No exception reaches the test, so the failing build over the missing colour getter ends
        // inside createIndex, and the next build in the same folder succeeds.
        demo.getLuceneFacade().createIndex(dir, FacadeFactory.getFacade(), UPCPojo.class, "id", "colour");
        demo.getLuceneFacade().createIndex(dir, FacadeFactory.getFacade(), UPCPojo.class, "id", "title");
        LuceneContainer container = new LuceneContainer(dir);
        container.search("title:apple", null, false);
        assertEquals(8, container.size());
    }

    @Test
    public void searchOnEnterFindsTitles() throws Exception {
        assertTrue(search("apple").startsWith("Found 8 docs"));
    }

    @Test
    public void selectingARowLoadsThePojo() throws Exception {
        search("vinegar");
        table.setValue(0);
        assertEquals("APPLE CIDER VINEGAR", title().getValue());
        // The code confirms that row 0 of the vinegar search loaded the right POJO.
        assertEquals("0041190000518", editor.pojo.getCode());
    }

    @Test
    public void saveStoresThePojoAndUpdatesTheIndex() throws Exception {
        search("honey");
        table.setValue(0);
        // Kept to reload the POJO from the facade after the save.
        Long id = editor.pojo.getId();
        title().setValue("WILDFLOWER NECTAR");
        find(editor, Button.class, "Save changes").click();
        assertEquals("WILDFLOWER NECTAR", FacadeFactory.getFacade().find(UPCPojo.class, id).getTitle());
        assertTrue(search("wildflower").startsWith("Found 1 docs"));
        // The old title no longer matches, so the index document was replaced, not duplicated.
        assertTrue(search("honey").startsWith("Found 0 docs"));
    }

    @Test
    public void revertRestoresTheStoredValues() throws Exception {
        search("canola");
        table.setValue(0);
        title().setValue("SOMETHING ELSE");
        find(editor, Button.class, "Revert changes").click();
        // Revert brings back the stored title in place of the unsaved edit.
        assertEquals("CANOLA OIL", title().getValue());
    }
}
