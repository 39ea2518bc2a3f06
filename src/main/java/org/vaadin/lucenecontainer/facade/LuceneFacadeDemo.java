package org.vaadin.lucenecontainer.facade;

import com.vaadin.terminal.WrappedRequest;
import com.vaadin.ui.Label;
import com.vaadin.ui.Root;
import com.vaadin.ui.VerticalLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.util.Version;
import org.vaadin.appfoundation.persistence.data.AbstractPojo;
import org.vaadin.appfoundation.persistence.facade.FacadeFactory;

/**
 * Demo root: stores up to 1000 CSV rows through the facade and indexes them, while the data base
 * is empty, then shows a SearchView.
 */
public class LuceneFacadeDemo extends Root {

	public static final String UNIQUE_ID = "id";

	private static final long serialVersionUID = -3404187660037408586L;

	// 1. Define Lucene and hsqldb -related constants
	private static final Version LUCENE_VERSION = Version.LUCENE_30;
	private static final String DATA_LOCATION = "/home/dev/items.csv";  // lines with this format "B000000PZE,"CASTLE AQUARIUM
																	   // WALL JWL BOX 6IN","WPA961"
	private static final String INDEX_DIR = "/home/dev/index2";
	// UNIQUE_ID is mandatory as a mapping between POJO and indexd document -> correct method getter must exist:    getId()
	private static final String[] FIELD_NAMES = new String[] { UNIQUE_ID, "title", "code", "size" };

	private LuceneFacade luceneFacade;

	// ---------- Vaadin App initialization here ----------

	@Override
	public void init(WrappedRequest request) {
		
        // 2. Insert data into data base (takes a while)
        try
        {
	        // Rows are stored and indexed only into an empty data base, so that a reload or a new
	        // tab adds no duplicates.
	        boolean empty = FacadeFactory.getFacade().list(UPCPojo.class).isEmpty();
	        // At most 1000 data rows are read, after the header line.
	        if (empty)
	        	createDataBaseFromUPCData(new File(DATA_LOCATION), 1000);
	        
        	// 3. Create LuceneFacade 
	        setLuceneFacade(new LuceneFacade(LUCENE_VERSION, INDEX_DIR, UNIQUE_ID));

	        // 4. Index POJOs and fields specified in fieldNames which we want to use in search
	        if (empty)
	        	getLuceneFacade().createIndex(INDEX_DIR, FacadeFactory.getFacade(), UPCPojo.class, FIELD_NAMES);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Lets render the UI
        final VerticalLayout vlo = new VerticalLayout();
        vlo.setWidth("1000px");
		vlo.setSpacing(true);
		vlo.addComponent(new Label(
				"<h3>LuceneFacade demo</h3>"
				+ "<br /><b>Stored 1000 UPC Pojos into hsqldb data base. Try to search e.g. \"apple\".</b>",
				Label.ContentMode.XHTML));
		vlo.addComponent(new SearchView(INDEX_DIR));

		setContent(vlo);
	}

	public LuceneFacade getLuceneFacade() {
		return luceneFacade;
	}

    public void setLuceneFacade(LuceneFacade facade) {
        luceneFacade = facade;
    }

	// Populate data base with sample data read from CSV data
    private static void createDataBaseFromUPCData(File file, int maxSize) throws Exception
    {
        // count is the number of rows since the last flush; size is the total number of rows read.
        int count = 0;
        int size = 0;
        final int maxCount = 5000;
        List<AbstractPojo> entities = new ArrayList<AbstractPojo>(maxCount+1);
        BufferedReader buffReader = new BufferedReader(new FileReader(file));
        // The first line is a header and is discarded.
        String line = buffReader.readLine(); // skip header
        while((line = buffReader.readLine()) != null)
        {
            // Each line is split on every comma and must yield at least three parts.
            String[] fieldsData = line.split(",");

            UPCPojo pojo = new UPCPojo(fieldsData[0],fieldsData[1],fieldsData[2]);
            entities.add(pojo);

            count++;
            size++;

            // Commit data to data base periodically to avoid OutOfMemoryErrors
            if (count >= maxCount)
            {
                // Stores a batch of 5000 rows. With maxSize 1000 the loop stops first, so only the
                // final storeAll runs.
                FacadeFactory.getFacade().storeAll(entities);
                entities = new ArrayList<AbstractPojo>(maxCount+1);
                count = 0;

                System.out.println("*");
            }

            // break after end of max size
            if (size >= maxSize)
                break;
        }
        buffReader.close();

        // store rest
        FacadeFactory.getFacade().storeAll(entities);
    }
}
