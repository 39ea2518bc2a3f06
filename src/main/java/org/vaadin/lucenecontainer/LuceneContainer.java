package org.vaadin.lucenecontainer;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.util.Version;

/**
 * Vaadin container over an on-disk Lucene index. Item ids are Integer row positions 0 to size()-1
 * in the current search result, not Lucene document numbers, so the same id names a different row
 * after each search. Every property is a String field. Only one window of hits is held in memory.
 */
public class LuceneContainer implements Container.Ordered, Container.Indexed {
    /**
     * The Lucene version that will be used
     */
    public static final Version LUCENE_VERSION = Version.LUCENE_30;
    /**
     * Automatically generated unique document identifier for use when one is not specified by the documents being indexed
     */
    public final static String DEFAULT_UNIQUE_DOC_ID = "UNIQUE_DOC_IDFR";
    /**
     * The unique document identifier that will be used for document updates, deletions, and to assign identifiers to new documents. 
     */
    private String uniqueDocIdentifier = DEFAULT_UNIQUE_DOC_ID;
    private static final long serialVersionUID = -7098827954488865887L;
    private IndexReader reader;
    private IndexSearcher searcher;
    private Directory index;
    private String indexPath;
    /**
     * cache[k] holds the hit at result row indexOfFirstCachedDoc + k.
     */
    private ScoreDoc cache[];
    /**
     * Total hit count of the last search, which can be far larger than cache.length; 0 until a
     * search has run.
     */
    private int size;
    private int indexOfFirstCachedDoc;
    private Map<String, Field> fields;
    private String queryString;
    private String sortField;
    private Collection<String> propertyIds;
    private boolean reverse;
    /**
     * Window size for each search; a change takes effect on the next search.
     */
    private int pageLength = 100;
    
    /**
     * Creates a searchable document container
     * @param directory The directory containing the previously created Lucene search index
     */
    public LuceneContainer (String directory) {
        try {
            // This is a JVM-wide static setting, so it applies to every BooleanQuery in the
            // process, not just this container's.
            BooleanQuery.setMaxClauseCount(Integer.MAX_VALUE);
            indexPath = directory;
            index = new NIOFSDirectory(new File(directory));
            reader = IndexReader.open(index, true);

            // Property ids are the names of all indexed fields, fixed at construction; fields
            // added to the index later do not appear.
            this.propertyIds = Collections.unmodifiableCollection(reader.getFieldNames(IndexReader.FieldOption.INDEXED));

            // The reader is only needed for the field names here; search() opens its own. close()
            // also resets cache and size.
            this.close();
            
            fields = new HashMap<String, org.apache.lucene.document.Field> ();
            for (String name : this.propertyIds) {
                fields.put(name, new org.apache.lucene.document.Field(name, "", Field.Store.YES, Field.Index.ANALYZED));
            }
        }
        catch (IOException e) {
            // Without a readable index there are no property ids, so the container is not made.
            throw new RuntimeException(e);
        }
    }

    /**
     * Executes a search against the container
     * @param queryString The query in Lucene's query language
     * @param sortField The name of the field that the result set will be sorted on. Default behavior is to order by relevance
     * @param reverse Whether the results will be sorted in reverse
     */
    public void search (String queryString, String sortField, boolean reverse) {
    	// Always starts the window at row 0.
    	this.search(queryString, sortField, reverse, 0);
    }
    /**
     * Executes a search against the container beginning at the specified startIndex
     * @param queryString The query in Lucene's query language
     * @param sortField The name of the field that the result set will be sorted on. Default behavior is to order by relevance
     * @param reverse Whether the results will be sorted in reverse
     * @param startIndex the index of the first row to be returned
     */
    private void search (String queryString, String sortField, boolean reverse, int startIndex) {
    	// Runs the query and fills the cache with a window around startIndex. With pageLength 100
    	// and startIndex 250, Lucene returns the top 300 hits and the cache holds rows 200 to 299.
    	// With startIndex 0 it returns the top 50, and the window is clamped to rows 0 to 49.
    	try {
            this.queryString = queryString;
            this.sortField = sortField;
            this.reverse = reverse;
            
            int cacheSize = pageLength;

            if (reader != null) {
                this.close();
            }

            cache = new ScoreDoc[cacheSize];

            // Terms without an explicit field name are searched in the field named "id" only.
            QueryParser parser = new MultiFieldQueryParser(LUCENE_VERSION, new String[] {"id"}, new StandardAnalyzer(LUCENE_VERSION));
            parser.setAllowLeadingWildcard(true);
            Query query = parser.parse(queryString);
            Sort sort = null;
            if (sortField != null && !sortField.isEmpty()) {
                sort = new Sort(new SortField(sortField, SortField.STRING, reverse));
            } else {
                sort = null;
            }

            // The index is reopened on every search so that documents written by update, addItem
            // or removeItem become visible.
            reader = IndexReader.open(index, true);
            searcher = new IndexSearcher(reader);

            int ind = 0;
            
            // Cache half a page before and half a page ahead of startIndex
            int searchSize = startIndex + cacheSize/2;
            int firstIndex = startIndex - cacheSize/2;
            
            
            TopDocs hits = null;
            
            if (sort == null) {
                // A null sort orders the hits by relevance; otherwise they are ordered by the
                // string value of sortField.
                hits = searcher.search(query, searchSize);
            }
            else {
                hits = searcher.search(query, null, searchSize, sort);
            }
            
            // totalHits counts every match, not only the searchSize hits returned, so row ids can
            // point past the cache.
            size = hits.totalHits;
            indexOfFirstCachedDoc = Math.max(0, firstIndex);
            for (int i = Math.max(0, firstIndex); i < Math.min(searchSize, size); i++) { 
                cache[ind] = hits.scoreDocs[i];
                ind++;
            }

            // Resize cache if result size is less than requested size
            if (ind < cache.length-1) {
                cache = Arrays.copyOf(cache, ind);
            }
            
            // Closing a searcher built on a given reader leaves the reader open, which getDoc
            // still needs to load stored fields.
            searcher.close();
        }
    	catch (Exception e) {
            // On failure the query, sort and reverse settings are still stored, so later refreshes
            // rerun the same query.
            e.printStackTrace();
        }
    }
    
    /**
     * Updates a document in the container. The update will use the current unique document identifier.
     * @param item The item to be updated. 
     */
    public void update(Item item) {
        update(item, this.getUniqueDocIdentifier());
    }
    
    /**
     * Updates a document in the container using the passed unique document identifier.
     * @param item The item to be updated
     * @param uniqueDocIdentifier The name of the field used as the unique identifier of the document
     */
    public void update(Item item, String uniqueDocIdentifier) {
        Document doc = new Document();
    	// The value of the identifier field picks the documents to replace. The identifier must
    	// have a non-null value on the item, otherwise this throws before the index is touched.
    	Term term = new Term(uniqueDocIdentifier, item.getItemProperty(uniqueDocIdentifier).getValue().toString());
        for (String pid : propertyIds) {
            // A null value is a field that the document lacks, and it stays out.
            if (item.getItemProperty(pid).getValue() == null) {
                continue;
            }
            org.apache.lucene.document.Field field = new org.apache.lucene.document.Field(pid, item.getItemProperty(pid).getValue().toString(), Field.Store.YES, Field.Index.ANALYZED);
            doc.add(field);
        }
        
        synchronized (this) {
        	IndexWriter writer = null;
        	try {
	            writer = this.getIndexWriter(false);
	            // Deletes every document matching the term, then adds the new one, so duplicate
	            // identifiers collapse into a single document.
	            writer.deleteDocuments(identifierQuery(term));
	            writer.addDocument(doc);
	            writer.close();
        	}
            catch (Exception e) {
            	rollback(writer);
            	throw new RuntimeException(e);
            }
        }
        // Runs outside the lock. It reruns the stored query from row 0.
        refreshContainer();
    }
    
    private void refreshContainer() {
        // Before the first search there is nothing to refresh.
        if (queryString != null) {
            search(queryString, sortField, reverse);
        }        
    }
    
    /**
     * Function gets a search result from the cache at position index. If the document is not within the current cache, a new cache is built from the current search query 
     * to ensure the document is available in the cache
     * @param index The index of the document to be retrieved
     * @return The document at position 'index' in the current search result
     */
    private Document getDoc(int index) {
        // Returns null when the last search found nothing.
        Document doc = null;
        if (cache.length != 0) {
        	// Check to see if requested document is in cache
            if (index < indexOfFirstCachedDoc || index > indexOfFirstCachedDoc + cache.length-1) {
            	// Document isn't in cache, rebuild cache before getting the requested document
            	synchronized (this) {
            		search(queryString, sortField, reverse, index);
            	}
            }
            try {
                // Converts the result row to a cache slot, for example row 230 with
                // indexOfFirstCachedDoc 200 reads cache[30].
                doc = reader.document(cache[index-indexOfFirstCachedDoc].doc);
            }
            catch (Exception e) {
            	e.printStackTrace();
            }            
        }
        return doc;
    }

    /**
     * Returns the value of a field in a row of the current search result
     * @param rowNumber The row to get data from
     * @param fieldName The field within the row to get data from
     * @return The data from the specified field at the specified row position
     */
    public String getFieldForRow(Integer rowNumber, String fieldName) {
        String value = null;
        // Rows outside 0 to size-1 give null instead of throwing.
        if (rowNumber < size && rowNumber >= 0 && size != 0) {
            Document doc = getDoc(rowNumber);
            value = (doc != null) ? doc.get(fieldName) : null;
        }
        return value;
    }
    
    public com.vaadin.data.Item getItem(Object id) {	
    	if (id == null) {
    		return null;
    	}
    	
    	// Ids must be Integer row positions; any other type ends in IllegalArgumentException.
    	Integer iid = -1;
		try {            
            iid = (Integer) id; 
        }
        catch (Exception e) {
            throw new IllegalArgumentException(
            "LuceneContainerItem property id's must be of type String");
        }
		
		com.vaadin.data.Item item = null;
        if (iid < size && iid >= 0 && size != 0) {
            Document d = getDoc(iid);
            // The item holds its own copies of the field values, so edits to it change the index
            // only through update().
            item = new LuceneContainerItem(propertyIds.toArray(new String[1]), d);
        }
        return item; 
    }

    public void clear() {
    	cache = null;
    	size = 0;
    }

    public void close() {
        try {
            // cache and size are cleared even when closing the reader fails. Before the first
            // search no reader is open.
            if (reader != null) {
                reader.close();
            }
            reader = null;
            searcher = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.clear();
    }

    /**
     * returns a Collection<Integer> object which contains Integer objects representing the ID values of the query result
     */
    public Collection<Integer> getItemIds() {
        // Ids are just 0 to size-1; no document is read.
        Collection<Integer> c = new ArrayList<Integer>(size);
        for (int i=0; i<size; i++) {
        	c.add(i);
        }
        return c;
    }

    public Property<String> getContainerProperty(Object itemId, Object propertyId) {
    	try {
            // Unknown ids and property ids give null rather than an exception.
            return (Property<String>) getItem(itemId).getItemProperty(propertyId);
    	}
    	catch (Exception e) {
    		return null;
    	}
    }

    public Class<String> getType(Object id) {	
        return String.class;			// All fields/properties in the LuceneContainer are of type String
    }

    public int size() {
        return size;
    }
    
    /**
     * @param id must be an Integer
     */
    public boolean containsId(Object id) {
    	try {
    		int i = (Integer) id;
    		if (i < 0) {
	    		return false;
	    	}	
	    	else if (i < size) {
	    		return true;
	    	}
	    	return false;
    	}
    	catch (ClassCastException e) {
    		return false;
    	}	
    }
    
    public Object firstItemId() {
    	if (size < 1) {
    		return null;
    	}
        return 0;
    }

    public boolean isFirstId(Object id) {
    	try {
			if (size > 0 && (Integer)id == 0) {
			    return true;
			}
			return false;
    	}
    	catch (ClassCastException e) {
    		return false;
    	}	
    }

    public boolean isLastId(Object id) {
    	try {
	    	if (size > 0 && (Integer)id == size-1) {
	    	    return true;
	    	}
	    	return false;
    	}
    	catch (ClassCastException e) {
    		return false;
    	}	
    }

    public Object lastItemId() {
    	if (size < 1) {
    		return null;
    	}
    	return size-1;
    }
    
    public Object nextItemId(Object id) {
    	
    	if (size < 1) {
    		return null;
    	}
    	
    	try {
    		int i = (Integer)id;
	    	if (i >= size - 1) {
	    		return null;
	    	}
	    	
	        return i+1;
    	}
    	catch (ClassCastException e) {
    		return null;
    	}
        
    }

    public Object prevItemId(Object id) {
    	try {
	    	if (size < 1) {
	    		return null;
	    	}
	    	
	        int i = (Integer)id;
	        if (i < 1) {
	            return null;
	        }
	        return i-1;
    	}
    	catch (Exception e) {
    		return null;
    	}
    }
    
    public Object getIdByIndex(int index) {
    	if (size < 1 || index < 0 || index >= size) {
    		return null;
    	}
    	return index;
    }

    public int indexOfId(Object itemId) {
    	
    	try {
	    	if (size < 1) {
	    		return -1;
	    	}
	    	
	        int i = (Integer)itemId;
	        if (i >= size ||i < 0) {
	            return -1;
	        }
	        return i;
    	}
        catch (ClassCastException e) {
            return -1;
        }
    }

    public Collection<String> getContainerPropertyIds() {
        return propertyIds;
    }
    
    public String getQueryString() {
        return queryString;
    }
    
    public String getSortField() {
        return sortField;
    }
    
    public boolean isReverse() {
        return reverse;
    }
    
    /**
     * Adds a new document to the index whose fields are blank except for the field specified as the unique identifier,
     * which is set to the next available Long value. All field values will be of type String.
     * 
     * @return LuceneContainerItem of the new document
     */
    public Object addItem() {
    	Document doc = new Document();
        for (String pid : propertyIds) {
            org.apache.lucene.document.Field field = new org.apache.lucene.document.Field(pid, "", Field.Store.YES, Field.Index.ANALYZED);
            if (pid.equals(this.getUniqueDocIdentifier())) {
                // Scans the whole index for the largest numeric identifier and uses the next
                // value.
                field.setValue(Long.toString(getFirstAvailableIdentifier(indexPath, this.getUniqueDocIdentifier())));
            }
            doc.add(field);
        }
    	// The item is built from the new document itself, not from a search row, so it does not
    	// depend on the new document matching the current query.
    	com.vaadin.data.Item item = new LuceneContainerItem(propertyIds.toArray(new String[1]), doc);
    	
    	synchronized (this) {
    		IndexWriter writer = null;
    		try {
    			writer = this.getIndexWriter(false);
	    		writer.addDocument(doc);
	    		writer.close();
	    		// Before the first search there are no rows, so the count stays 0. After one,
	    		// refreshContainer replaces this count with the new hit total.
	    		if (queryString != null) {
	    			size++;
	    		}
    		}
    		catch (Exception e) {
    			rollback(writer);
    			throw new RuntimeException(e);
    		}
    	}
    	refreshContainer();    			

    	return item;
    }

    
    public boolean removeItem(Object itemId) {    	
    	if (indexOfId(itemId) < 0) {
    		return false;
    	}
    	
        IndexWriter writer = null;
        try {
        	synchronized (this) {
		        writer = this.getIndexWriter(false);
		        
		        // getDoc can rebuild the cache window before the identifier is read. Every
		        // document sharing that identifier value is deleted.
		        Term term = new Term(this.getUniqueDocIdentifier(), getDoc((Integer)itemId).get(this.getUniqueDocIdentifier()));
		        writer.deleteDocuments(identifierQuery(term));
		        writer.close();
		        // As in addItem, the refresh that follows recomputes size from the query when one
		        // exists.
		        size--;
        	}
        }
        catch (Exception e) {
        	rollback(writer);
        	throw new RuntimeException(e);
        }
	    refreshContainer();
	    return true;
    }
    
    public com.vaadin.data.Item addItem(Object itemId) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public Object addItemAfter(Object previousItemId) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public com.vaadin.data.Item addItemAfter(Object previousItemId, Object newItemId) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public boolean addContainerProperty(Object propertyId, Class<?> type, Object defaultValue) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public boolean removeAllItems() throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public boolean removeContainerProperty(Object propertyId) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }
    
    public Object addItemAt(int index) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public com.vaadin.data.Item addItemAt(int index, Object newItemId) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }
    
    
    /**
     * Stores the results of the passed SQL query in the specified Lucene index. All fields within the index will be of type org.apache.lucene.document.Field,
     * named after the upper-cased column names of the query result.
     * @param indexDir The directory of the Lucene index.
     * @param sql    A String which contains the SQL query which will be used to retrieve the data.
     * @param conn   JDBC Connection Object.
     * @param hasUniqueIdentifier Whether the query result already contains a unique identifier. If false, a field named DEFAULT_UNIQUE_DOC_ID
     *               is added to each document, holding a running sequence number.
     * @param create A boolean which which is set to true will cause the specified Lucene index to be created with the query result data and all documents already existing
     *               in the index to be destroyed. If this parameter is set to false then no creation of a new Lucene index will occur, documents from the query
     *               result will be appended to the existing index instead.
     * @param uniqueId The name of the unique identifier, taken into account only when hasUniqueIdentifier is true.
     * @param sqlParameters The values of the query's parameters, in the order they are specified in the query.
     */
    public static void importFromDatabaseQuery(String indexDir, String sql, Connection conn, boolean hasUniqueIdentifier, boolean create, String uniqueId, Object ... sqlParameters) throws Exception {
        Directory index = new NIOFSDirectory(new File(indexDir));
        // With create true, any existing index in indexDir is replaced; otherwise the documents
        // are appended.
        IndexWriter writer = new IndexWriter(index, new StandardAnalyzer(LuceneContainer.LUCENE_VERSION), create, IndexWriter.MaxFieldLength.LIMITED);

        PreparedStatement ps = null;
        ResultSet rs = null;
        String uniqueIdentifier = DEFAULT_UNIQUE_DOC_ID;            
        if (hasUniqueIdentifier && uniqueId != null) {
            uniqueIdentifier = uniqueId;
        }
        
        try {
            ps = conn.prepareStatement(sql);
            if (sqlParameters != null) {
	            for (int i = 0; i < sqlParameters.length; i++) {
                    // JDBC parameters are 1-based, so sqlParameters[0] binds to the first
                    // placeholder.
                    ps.setObject(i + 1, sqlParameters[i]);
	            }
            }
            rs = ps.executeQuery();

            ResultSetMetaData metadata = rs.getMetaData();

            String[] fieldNames = new String[metadata.getColumnCount()];
            for (int i = 0; i < fieldNames.length; i++) {
                // Field names are the upper-cased column names, so queries and property ids must
                // use upper case.
                fieldNames[i] = metadata.getColumnName(i+1).toUpperCase();
            }

            long sequence = 0;
            if (!create && !hasUniqueIdentifier) {
                // When appending with generated identifiers, numbering continues after the largest
                // identifier already in the index. A new index starts at 0.
                sequence = getFirstAvailableIdentifier(indexDir, uniqueIdentifier);
            }
            
            int fieldCountAddition = 0;
            if (!hasUniqueIdentifier) {
                fieldCountAddition = 1;
            }
            
            // When identifiers are generated, slot 0 holds the identifier and the column fields
            // are shifted up by one.
            Field[] fields = new Field[fieldNames.length + fieldCountAddition];
            if (!hasUniqueIdentifier) {
	            fields[0] = new Field(uniqueIdentifier, "", Field.Store.YES, Field.Index.ANALYZED);
            }
            for (int i = 0; i < fieldNames.length; i++) {
                fields[i + fieldCountAddition] = new Field(fieldNames[i], "", Field.Store.YES, Field.Index.ANALYZED);
            }


            while (rs.next()) {
                String[] fieldsData = new String[fieldNames.length];
                for (int i = 0; i < fieldNames.length; i++) {
                    fieldsData[i] = rs.getString(i+1);
                }

                Document document = new Document();
                if (!hasUniqueIdentifier) {
	                // The same Field objects are reused for every row. This works because
	                // addDocument consumes the values before the next row overwrites them.
	                fields[0].setValue(Long.toString(sequence));
	                document.add(fields[0]);				// Adding DocId field to document
                }
                
                for (int i = 0; i < fieldNames.length; i++) {
                    // A NULL column value is indexed as an empty field, as addItem leaves its fields.
                    fields[i + fieldCountAddition].setValue(fieldsData[i] != null ? fieldsData[i] : "");
                    document.add(fields[i + fieldCountAddition]);		// Adding query result values to index
                }                           
                writer.addDocument(document);
                sequence++;
            }

            // Merges the index segments before closing, which can take a while on large indexes.
            writer.optimize();
            writer.close();
        }
        catch (Exception e) {
            // A failed import is dropped, so the index stays as it was and its write lock is freed.
            rollback(writer);
            throw e;
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            }
            catch (Exception e) {}
            try {
                if (ps != null) {
                    ps.close();
                }
            }
            catch (Exception e) {}			
        }
    }
    
    /**
     * Returns one more than the largest identifier found. The loop ends only when reading or
     * parsing throws, including on a missing or non-numeric identifier, and keeps the maximum seen
     * so far. With no readable document the result is Long.MIN_VALUE + 1.
     */
    private static long getFirstAvailableIdentifier(String directory, String uniqueId) {
        long identifier = java.lang.Long.MIN_VALUE;
        IndexReader reader = null;
        
        try {
            Directory index = new NIOFSDirectory(new File(directory));
            reader = IndexReader.open(index, true);
            
            // Reads documents until the reader throws past the last one
            for (int i = 0; i < Integer.MAX_VALUE; i++) {
                long tmp = java.lang.Long.parseLong(reader.document(i).get(uniqueId));
                if (tmp > identifier) {
                    identifier = tmp;
                }
            }
        }
        catch (Exception e) {
        }
        finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            }
            catch (Exception e) {}
        }
            
        return identifier+1;
    }

    /**
     * Exports the current result in the container into a database table.
     * @param conn JDBC Connection Object
     * @param table Table where the entries will be added
     * @param classes Types (in the order specified) of data the table contains. java.lang.Integer is the only type explicitly recognized. All other types are treated as java.lang.String. 
     * @param cfields Fields in the database table where the entries will be added
     * @return true; failures are thrown as exceptions
     */
    public boolean exportResultsIntoDatabaseTable(Connection conn, String table, Class<?>[] classes, String[] cfields) throws Exception {   	
        // Builds INSERT INTO table (a,b) VALUES (?,?) from cfields. classes must have at least as
        // many entries as cfields.
        StringBuilder sql = new StringBuilder("INSERT INTO " + table + " (");
        for (int i = 0; i < cfields.length; i++) {
            sql.append(cfields[i]);
            if (i < cfields.length-1) {
                sql.append (',');
            }
        }
        sql.append(") VALUES (");
        for (int i = 0; i < cfields.length; i++) {
            sql.append("?");
            if (i < cfields.length-1) {
                sql.append (',');
            }
        }		
        sql.append(')');

        System.out.println(sql.toString());
        PreparedStatement ps = conn.prepareStatement(sql.toString());
        
        // Walks every result row. Rows outside the cached window cause getDoc to search again, and
        // each row is a separate executeUpdate.
        try {
            for (int i = 0; i < size; i++) {
                for (int j = 0; j < cfields.length; j++) {
                    if (classes[j] == Integer.class) {
                        // A missing field value gives null here, and Integer.parseInt(null) throws
                        // NumberFormatException.
                        ps.setInt(j+1, Integer.parseInt(getFieldForRow(i, cfields[j])));
                    }
                    else {
                        ps.setString(j+1, getFieldForRow(i, cfields[j]));
                    }
                }
                ps.executeUpdate();
            }
        }
        finally {
            ps.close();
        }
        return true;
    }

    /**
     * Builds a new index from a delimited text file whose first line holds the field names. The
     * delimiter is a regular expression, because String.split is used. An existing index in
     * indexDir is replaced. Returns the number of data lines indexed.
     */
    public static int createIndex(File file, String indexDir, String delimeter) throws Exception{
        Directory index = new NIOFSDirectory(new File(indexDir));
        BufferedReader buffReader = new BufferedReader(new FileReader(file));
        IndexWriter writer = new IndexWriter(index, new StandardAnalyzer(LUCENE_VERSION), true, IndexWriter.MaxFieldLength.LIMITED);

        int count = 0;
        try {
            String line = buffReader.readLine();
            // An empty file leaves line null, and this throws NullPointerException.
            String fieldNames[] = line.split(delimeter);
            Field[] fields = new Field[fieldNames.length + 1];
            fields[0] = new Field(DEFAULT_UNIQUE_DOC_ID, "", Field.Store.YES, Field.Index.ANALYZED);
            for (int i = 0; i < fieldNames.length; i++) {
                fields[i+1] = new Field(fieldNames[i], "", Field.Store.YES, Field.Index.ANALYZED);
            }

            while ((line = buffReader.readLine()) != null) {
                String[] fieldsData = line.split(delimeter);

                Document document = new Document();
                // Identifiers are generated as 0, 1, 2 and so on, in file order.
                fields[0].setValue(Integer.toString(count));
                document.add(fields[0]);
                for (int i = 0; i < fieldNames.length; i++) {
                    // A line with fewer values than the header throws ArrayIndexOutOfBoundsException.
                    // Extra values are ignored.
                    fields[i+1].setValue(fieldsData[i]);
                    document.add(fields[i+1]);
                }
                writer.addDocument(document);
                count++;
            }
            writer.optimize();
            writer.close();
        }
        catch (Exception e) {
            // A failed build is dropped, so the old index stays and its write lock is freed.
            rollback(writer);
            throw e;
        }
        finally {
            buffReader.close();
        }
        return count;
    }

    /**
     * Matches the documents whose identifier field holds the term's text, analyzed the same way
     * as the field was when indexed.
     */
    private static Query identifierQuery(Term term) throws ParseException {
        QueryParser parser = new QueryParser(LUCENE_VERSION, term.field(), new StandardAnalyzer(LUCENE_VERSION));
        return parser.parse("\"" + QueryParser.escape(term.text()) + "\"");
    }

    /**
     * Drops what the writer has not committed and releases its write lock. A null writer, one
     * that failed to open, is skipped.
     */
    private static void rollback(IndexWriter writer) {
        try {
            if (writer != null) {
                writer.rollback();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only if a reader can be opened on dir.
     */
    public static boolean checkIndex(String dir) {
        try {
            Directory index = new NIOFSDirectory(new File(dir));
            IndexReader reader = IndexReader.open(index, true);
            reader.close();
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }
    
    public int getPageLength() {
        return pageLength;
    }

    public void setPageLength(int pageLength) {
        this.pageLength = pageLength;
    }
    
    /**
     * Opens a writer on the existing index and never creates one. After the first attempt fails on
     * the write lock, it retries with no pause. After six failed attempts in total, the
     * LockObtainFailedException of the last one is thrown.
     */
    private IndexWriter getIndexWriter(boolean create) throws Exception {
    	IndexWriter writer = null;
    	
    	try {
    		writer = new IndexWriter(index, new StandardAnalyzer(LUCENE_VERSION), false, IndexWriter.MaxFieldLength.UNLIMITED);	
    	}
        catch (LockObtainFailedException e) {
            
            boolean lockObtainFailed = true;
            int tryCount = 1;
            
            while (lockObtainFailed) {
                try {
                    tryCount++;
                    lockObtainFailed = false;
                    writer = new IndexWriter(index, new StandardAnalyzer(LUCENE_VERSION), false, IndexWriter.MaxFieldLength.UNLIMITED);
                }
                catch (LockObtainFailedException e1) {
                    // After several failed attempts the failure is thrown. The lock is never
                    // broken, since another writer may still hold it.
                    if (tryCount > 5) {
                        throw e1;
                    }
                    lockObtainFailed = true;
                }
            }
        }
    	return writer;
    }

    /**
     * Used by update(Item), addItem and removeItem to find the field that identifies a document.
     */
    public void setUniqueDocIdentifier(String uniqueDocIdentifier) {
        this.uniqueDocIdentifier = uniqueDocIdentifier;
    }
    
    public String getUniqueDocIdentifier() {
        return uniqueDocIdentifier;
    }
}
