package org.vaadin.lucenecontainer.facade;

import com.vaadin.data.Item;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.util.Version;
import org.vaadin.appfoundation.persistence.data.AbstractPojo;
import org.vaadin.appfoundation.persistence.facade.IFacade;
import org.vaadin.lucenecontainer.LuceneContainer;

/**
 * Links an IFacade data store with a Lucene index. Documents are built from POJO getters and
 * refreshed when a POJO is stored.
 */
public class LuceneFacade {
	private Version lucene_version = null;
	private String index_dir = null;
	private String unique_id = null;

	/**
	 * Simple Facade-implementation for text-search against POJOs utilizing the {@link LuceneContainer}
	 * 
	 * @param lucene_version to use with index operations
	 * @param index_dir to use with indexing
	 * @param unique_id to use as an unique identifier
	 */
	public LuceneFacade(Version lucene_version, String index_dir, String unique_id) {
		this.lucene_version = lucene_version;
		this.index_dir = index_dir;
		setUnique_id(unique_id);
	}

	/**
	 * Initiates the indexing of POJOs handled by the given IFacade.
	 * 
	 * @param indexDir name of the Lucene index directory
	 * @param facade which handles the POJOs which are to be indexed.
	 * @param type of POJO which are to be indexed.
	 * @param fieldNames which will be included in the index.
	 * */
	public void createIndex(String indexDir, IFacade facade, Class<? extends AbstractPojo> type, String... fieldNames) {
		IndexWriter writer = null;
		try {
			Directory index = new NIOFSDirectory(new File(indexDir));
			// The true flag creates a new index and replaces any existing one in indexDir.
			writer = new IndexWriter(index, new StandardAnalyzer(
					lucene_version), true,
					IndexWriter.MaxFieldLength.LIMITED);

			// One Field per name is reused across all documents; setValue replaces its text before
			// each add.
			Field fields[] = new Field[fieldNames.length];
			Method getters[] = new Method[fieldNames.length];
			for (int i = 0; i < fieldNames.length; i++) {
				fields[i] = new Field(fieldNames[i], "", Field.Store.YES,    // The stored values can be retrieved
						Field.Index.ANALYZED);								// Index this field
				// The getter comes from the field name, e.g. "title" gives getTitle(). A missing
				// getter throws, and no index is written.
				getters[i] = type.getMethod("get"
					+ Character.toUpperCase(fieldNames[i].charAt(0))
					+ fieldNames[i].substring(1), null);
			}
			List<? extends AbstractPojo> list = facade.list(type);

			for (int i = 0; i < list.size(); i++) {
				Document document = new Document();
				AbstractPojo pojo = list.get(i);

				for (int j = 0; j < fieldNames.length; j++) {
					// Each getter must return non-null, since toString is called on the result.
					Object val = getters[j].invoke(pojo, null);
					fields[j].setValue(val.toString());
					document.add(fields[j]);
				}
				writer.addDocument(document);
			}
			writer.optimize();
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
			// A failed build is dropped, which also releases the index's write lock.
			try {
				if (writer != null)
					writer.rollback();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Simple method for retrieving a matching POJO instance from data store
	 * 
	 * @param facade which handles the POJOs which are to be indexed.
	 * @param type of POJO which is to find.
	 * @param id identifier of the POJO to find 
	 */
	public AbstractPojo findPojo(IFacade facade, Class<? extends AbstractPojo> type, String id) {
		// id must be decimal long text, e.g. "42"; other text throws NumberFormatException.
		return facade.find(type, Long.parseLong(id));
	}

	/**
	 * Stores the given POJO to data store and updates the related index document.
	 * 
	 * @param facade which handles the POJOs which are to be indexed.
	 * @param pojo to store which inherits {@link org.vaadin.appfoundation.persistence.data.AbstractPojo}
	 */
	public void storePojo(IFacade facade, AbstractPojo pojo) {
		facade.store(pojo);
		// The POJO is stored first and then indexed, so the document matches what was stored.
		updateIndex(this.index_dir, pojo);
	}

	/**
	 * Synchronizes the given POJO with the related index document
	 * Method assumes that the index is already created and contains already the given POJO
	 * 
	 * @param indexDir index directory where the documents to be updated are
	 * @param pojo to synchronize. 
	 */
	public void updateIndex(String indexDir, AbstractPojo pojo) {
		try {
			LuceneContainer container = new LuceneContainer(indexDir);
			container.setUniqueDocIdentifier(getUnique_id());
			// Builds a query such as "id:42" that finds the POJO's document.
			container.search(getUnique_id() + ":" + pojo.getId(), null, false);

			// NOTE: assuming that primary-keys are unique, only item at position 0 will processed
			Item itemToUpdate = container.getItem(0);

			synchorizeAbstractPojoWithItem(itemToUpdate, pojo);
			container.update(itemToUpdate);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void synchorizeAbstractPojoWithItem(Item item, AbstractPojo pojo) {
		for (Object pid : item.getItemPropertyIds()) {
			try {
				String id = (String) pid;
				// Property ids map to getters the same way as in createIndex. A property without a
				// getter is left unchanged, and its error is printed.
				Method getter = pojo.getClass().getMethod("get" + Character.toUpperCase(id.charAt(0)) + id.substring(1), null);
				item.getItemProperty(id).setValue(getter.invoke(pojo, null));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setUnique_id(String unique_id) {
		this.unique_id = unique_id;
	}

	public String getUnique_id() {
		return unique_id;
	}
}
