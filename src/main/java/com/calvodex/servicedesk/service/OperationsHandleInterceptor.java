/*
 * Watches persistence change messages, works out which configured modules a create, update or
 * delete touches, and passes the operation and those module names to Dispatcher. The constructor
 * parses OperationHandler.xml from the conf folder under server.home into static maps keyed by
 * table, module and column. It then queries TableDetails and ColumnDetails for the columns watched
 * for updates and groups their column IDs into ranges. start subscribes the instance to
 * PersistenceTopic so that onMessage receives each OperationInfo, and onMessage only reads the
 * maps, so loading must finish before messages arrive.
 */
package com.calvodex.servicedesk.service;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.OperationInfo;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OperationsHandleInterceptor implements OperationsHandleInterceptorMBean, MessageListener {
	private static final String CLASS_NAME = OperationsHandleInterceptor.class.getName();
	private static Logger logger = Logger.getLogger(CLASS_NAME);
	private Persistence proxy = null;
	/**
	 * Parsed root of the configuration file, kept across instances; once a parse succeeds the file
	 * is not read again.
	 */
	private static Element rootElement = null;
	/**
	 * Name of each Module element in document order; onMessage stops scanning when counter reaches
	 * this size.
	 */
	private static ArrayList<String> moduleNames = null;
	/**
	 * Table name to a map of column name to comma-separated module names, e.g. STATUS mapped to
	 * "A,B" when modules A and B both watch it for updates.
	 */
	private static HashMap<String, HashMap<String, String>> initialUpdateColumnMap = null;
	/**
	 * Table name to the union of the operation codes of all Module elements on that table; tables
	 * that appear only in SubModule elements get no entry.
	 */
	private static HashMap<String, Set<Integer>> operationMap = null;
	/**
	 * Module name to the operation codes of its own Module element; checkModulesVisited checks
	 * every candidate module here, including modules reached through sub-module or column entries.
	 */
	private static HashMap<String, Set<Integer>> moduleMap = null;
	/**
	 * Scratch set that is reassigned for each Module and SubModule element; operationMap keeps
	 * references to the sets it held earlier.
	 */
	private static Set<Integer> operationsConfigured = null;
	private static HashMap<String, String> moduleCreateDeleteMap = null;
	/**
	 * Sub-module table to comma-separated owning module names, filled only for sub-modules whose
	 * operations exclude update.
	 */
	private static HashMap<String, String> subModuleCreateDeleteMap = null;
	/**
	 * Column ID or Range of IDs to comma-separated module names; the tree map holds the same
	 * entries ordered by RangeComparator and is the one onMessage queries.
	 */
	private static HashMap<Object, String> finalUpdateColumnMap = null;
	/**
	 * OR of one criterion per watched table and its columns, built during parsing and used as the
	 * filter of the metadata query.
	 */
	private static Criteria baseCriteria = null;
	private static DataObject table_column_details = null;
	private static TreeMap<Object, String> finalUpdateColumnTreeMap = null;
	/**
	 * Codes compared with OperationInfo.getOperation and produced from the letters C, U and D.
	 */
	private static int create, update, delete;
	
	static {
		create=1;update=2;delete=3;
	}
	
	public OperationsHandleInterceptor(){
		try {
			// If loading throws, Dispatcher.init and the Persistence lookup are skipped because
			// they follow in the same try block.
			loadToMemory();
			com.calvodex.servicedesk.service.Dispatcher.init();
			if(proxy == null) 
				proxy = (Persistence) BeanUtil.lookup("Persistence");
		} catch (CommunicationException e) {
			logger.log(Level.INFO, "Have encountered CommunicationException....");
			e.printStackTrace();
		} catch (Exception e) {
			logger.log(Level.INFO, "Failed when loading xml to memory...");
			e.printStackTrace();
		}
	}
	
	public void start() {
		logger.log(Level.INFO, "Inside OperationsHandlerInterceptor startService...");
		try {
			// After subscribing, each message on the topic reaches onMessage, which relies on the
			// maps the constructor loaded.
			registerListener();
		} catch (Exception e) {
			logger.info("Exception while registering the listener...");
			e.printStackTrace();
		}
	}

	public void stop() {
		logger.log(Level.INFO, "Inside OperationsHandlerInterceptor stopService...");
	}

	public void create() {
		logger.log(Level.INFO, "Inside OperationsHandlerInterceptor createService...");
	}

	public void create(DataObject serviceDO){}

	public void destroy() {
		logger.log(Level.INFO, "Inside OperationsHandlerInterceptor destroyService....");

	}
	
	private void registerListener() throws NamingException, Exception {
		Messenger.subscribe("PersistenceTopic", this, true, null);
	}
	
	private boolean checkModulesVisited(String module, Set<String> moduleVisited, int operation) {
		// True is returned, and the module added, only when it is not yet in the set and its own
		// configured operations include this operation.
		if(!moduleVisited.contains(module)){
			// Names reaching this point were taken from Module elements when the maps were built,
			// which is why moduleMap is expected to hold them.
			if(moduleMap.get(module).contains(operation)){
				moduleVisited.add(module);
				logger.log(Level.FINE,"*** MODULE "+module+" HAS BEEN UPDATED ***");
				return true;
			}
		}
		return false;
	}
	
	private boolean checkModulesVisited(String[] modules, Set<String> moduleVisited, int operation) {
		boolean visited = false;
		for(String module:modules){
			// The call comes before the OR so that every module in the list is checked and
			// recorded even after an earlier one has returned true.
			visited = checkModulesVisited(module,moduleVisited, operation) || visited;
		}
		return visited;
	}
	
	private boolean checkModulesVisited(HashMap map, String name, Set<String> moduleVisited, int operation) {
		// The stored value is a list such as "A,B", which is split into single module names.
		return checkModulesVisited(((String)map.get(name)).split(","),moduleVisited, operation);
		
	}
	private boolean checkModulesVisited(TreeMap map, Long name, Set<String> moduleVisited, int operation) {
		// The key is a column ID looked up in the TreeMap, so RangeComparator, not equals, decides
		// which entry matches.
		return checkModulesVisited(((String)map.get(name)).split(","),moduleVisited, operation);
		
	}
	
	/**
	 * Used when a message has no original table names: the set filters out repeats and the list
	 * keeps first-seen order, e.g. actions on T1, T2, T1 give [T1, T2].
	 */
	private ArrayList<String> getTableListForDelete(DataObject dObj) throws DataAccessException, Exception {
		HashSet<String> tableSet = new HashSet<String>();
		ArrayList<String> tableList = new ArrayList<String>();
		String tableName=null;
		ArrayList<ActionInfo> actionInfoList=(ArrayList<ActionInfo>)dObj.getOperations();
		for(int j=0;j<actionInfoList.size();j++) {
			ActionInfo actionInfo=actionInfoList.get(j);
			tableName=actionInfo.getValue().getTableName();
			if(!tableSet.contains(tableName)) {
				tableSet.add(tableName);
		        tableList.add(tableName);
			}
		}
		return tableList;
	}
	
	public void onMessage(Object message){
		try{
			// The linked set keeps modules in the order they were first matched, and that order is
			// passed to Dispatcher.
			LinkedHashSet<String> moduleVisited= new LinkedHashSet<String>();
			// Counts calls that added at least one module; when it equals the number of modules,
			// the scan ends early.
			int counter=0;
			Boolean visitedAll = false,isModuleCreateDeleteOperation = false;
			OperationInfo operationsInfo = (OperationInfo) message;
			int operation = operationsInfo.getOperation();
			ArrayList<String> tables = (ArrayList<String>)operationsInfo.getOrigTableNames();
			if(tables == null)
				tables = getTableListForDelete(operationsInfo.getDataObject());
			for(int i=0; i<tables.size() && !visitedAll; i++){
				String tableName = tables.get(i);
				// Tables that appear in none of the three maps are ignored.
				if(initialUpdateColumnMap.containsKey(tableName) || subModuleCreateDeleteMap.containsKey(tableName) || moduleCreateDeleteMap.containsKey(tableName)){
					// A missing operationMap entry, as for a table known only from a SubModule,
					// lets the operation through to the per-module check in moduleMap.
					if((operation == create || operation == delete) && (operationMap.get(tableName) == null || operationMap.get(tableName).contains(operation))){
						if(moduleCreateDeleteMap.containsKey(tableName)){
							logger.log(Level.FINE,"*** ELEMENT OF "+ moduleCreateDeleteMap.get(tableName)+" MODULE HAS BEEN CREATED ***");
							if(checkModulesVisited(moduleCreateDeleteMap,tableName, moduleVisited, operation)) counter++;
							// A module's own table is decisive: the flags end the table loop and
							// stop the counter-based recomputation of visitedAll for the rest of
							// the message.
							visitedAll = isModuleCreateDeleteOperation = true;
						}
						if((subModuleCreateDeleteMap.containsKey(tableName))){
							if(checkModulesVisited(subModuleCreateDeleteMap, tableName, moduleVisited, operation)) counter++;
							// Reset so that other tables are still scanned; for a table that is
							// both a module and a sub-module table, this overrides the stop set
							// just above.
							visitedAll = false;
						}
					}
					else if(operation == update && (operationMap.get(tableName) == null || operationMap.get(tableName).contains(operation))){
						DataObject dObj = operationsInfo.getDataObject();
						Iterator rows = dObj.getRows(tableName);
						// Names are translated into IDs through the cached metadata; a table
						// missing from it gives a null ID, and the row loop is then skipped.
						Criteria crit = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableName, 0);
						Long tableID = (Long) table_column_details.getValue("TableDetails", "TABLE_ID", crit);
						while((tableID != null) && rows.hasNext() && !visitedAll){
							Row row = (Row) rows.next();
				            ArrayList<Integer> changedColumnIndices = (ArrayList<Integer>) row.getChangedColumnIndices();
				            for(int j=0; j<changedColumnIndices.size() && !visitedAll; j++){
				            	int index = changedColumnIndices.get(j);
				            	// Changed indices are used as 1-based positions in the table
				            	// definition's column list, hence the minus one.
				            	String columnName = MetaDataUtil.getTableDefinitionByName(tableName).getColumnNames().get(index-1);
				            	crit = new Criteria(Column.getColumn("ColumnDetails", "TABLE_ID"), tableID, 0);
				            	crit = crit.and(new Criteria(Column.getColumn("ColumnDetails", "COLUMN_NAME"), columnName, 0));
				            	Long columnID = (Long) table_column_details.getValue("ColumnDetails", "COLUMN_ID", crit);
				            	// Only columns covered by a finalUpdateColumnTreeMap key count;
				            	// other changed columns of a watched table have no effect.
				            	if((columnID != null) && (finalUpdateColumnTreeMap.get(columnID) != null)){
				            		if(checkModulesVisited(finalUpdateColumnTreeMap, columnID, moduleVisited, operation)) counter++;
				            	}
				            	// Checked again after every column so that the nested loops stop
				            	// as soon as all modules are counted.
				            	visitedAll = (moduleNames.size() == counter) ? true : false;
				            }
						}
					}
					// For create or delete on a module table the stop flag set above is kept;
					// otherwise it follows the counter.
					if(!isModuleCreateDeleteOperation) visitedAll = (moduleNames.size() == counter) ? true : false;
				}
			}
			if(moduleVisited != null && !moduleVisited.isEmpty()){
				Dispatcher.dispatch(operationsInfo,moduleVisited, isModuleCreateDeleteOperation);
			}
		}catch(Exception e){
			// Any failure, including a failed cast of the message, is logged and the message is
			// dropped.
			logger.log(Level.INFO,"Exception in onMessage method...");
			e.printStackTrace();
		}
	}
	
	private Element getRootElement() throws Exception{
		if(rootElement != null) return rootElement;
		FileInputStream fileStream = null;
		try{
			StringBuffer path = new StringBuffer(System.getProperty("server.home"));
			path.append(File.separator);
			path.append("conf");
			path.append(File.separator);
			path.append("OperationHandler.xml");
			fileStream = new FileInputStream(path.toString());
			final DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
			final Document document = builder.parse(fileStream);
			rootElement= document.getDocumentElement();
			return rootElement;
		}
		finally{
			fileStream.close();
		}
	}
	
	private Set<Integer> loadOperationFromXML(String operations){
		Set<Integer> opArray = new HashSet<Integer>();
		// Tokens must match exactly: "C,U" gives create and update, while unknown letters or
		// padded tokens such as " U" are skipped.
		for(String operation:operations.split(",")){
			if(operation.equals("C")) opArray.add(create);
			else if(operation.equals("U")) opArray.add(update);
			else if(operation.equals("D")) opArray.add(delete);
		}
		return opArray;
	}
	
	private void loadToMemory() throws Exception{
		Element moduleElement = null;
		// Each load replaces these maps, while the cached rootElement means a later instance
		// reuses the file parsed the first time.
		moduleNames = new ArrayList<String>();
		initialUpdateColumnMap = new HashMap<String, HashMap<String,String>>();
		moduleCreateDeleteMap = new HashMap<String, String>();
		subModuleCreateDeleteMap = new HashMap<String, String>();
		operationMap = new HashMap<String, Set<Integer>>();
		moduleMap = new HashMap<String, Set<Integer>>();
		operationsConfigured = new HashSet<Integer>();
		String operations = null,tableName = null;
		String modules=null,moduleName = null;
		// getElementsByTagName returns Module elements at any depth, in document order.
		NodeList moduleList = getRootElement().getElementsByTagName("Module");
		if(moduleList.getLength() > 0){
			for(int i=0;i<moduleList.getLength();i++){
				moduleElement = (Element) moduleList.item(i);
				moduleName = moduleElement.getAttribute("name");
				tableName = moduleElement.getAttribute("table");
				operations = moduleElement.getAttribute("operation");
				operationsConfigured=loadOperationFromXML(operations);
				// moduleMap gets a freshly parsed set because the set in operationsConfigured is
				// merged with other modules' operations and stored in operationMap.
				moduleMap.put(moduleName, loadOperationFromXML(operations));
				modules = "";
				if(moduleCreateDeleteMap.containsKey(tableName)){
					modules = moduleCreateDeleteMap.get(tableName);
					modules = modules + ",";
				}
				// Modules that share a table are appended, e.g. A and then B give "A,B".
				modules = modules + moduleName;
				moduleCreateDeleteMap.put(tableName,modules);
				//a table shared by several modules gets the union of their configured operations
				if(operationMap.containsKey(tableName)){
					operationsConfigured.addAll(operationMap.get(tableName));
				}
				operationMap.put(tableName,operationsConfigured);
				// When the operations include update, the Module element's own table and column
				// attributes are recorded here.
				checkAndAddToInitialColumnUpdateMap(operationsConfigured,moduleName,moduleElement);
				parseThroughSubModules(moduleElement);
			}
		}
		logger.log(Level.FINE, "Printing moduleMap"+moduleMap);
		// The query filters on baseCriteria built in the loop above, and the grouping reads the
		// query result, so these calls must stay last and in this order.
		retrieveSpecifiedTableColumnData();
		addToFinalUpdateColumnMap(); 
		
	}
	
	
	
	private void addToMap(Long min, Long max, String lastAddedValue){
		Object key = null;
		// A min of -1 means no run is pending, so nothing is stored; a max of -1 means a run of
		// one column, stored under a plain Long key rather than a Range.
		if(!(min == -1l)){
	        if(!(max == -1l))
	        	key = new Range(min, max);
	        else
	        	key = new Long(min);
	        finalUpdateColumnTreeMap.put(key, lastAddedValue);
	        finalUpdateColumnMap.put(key, lastAddedValue);
	    }
	}
	
	// Groups consecutive column IDs mapped to the same modules into single ranges
	private void addToFinalUpdateColumnMap() throws Exception {
		finalUpdateColumnMap = new HashMap<Object, String>();
		Comparator comparator = new RangeComparator();
		finalUpdateColumnTreeMap = new TreeMap<Object, String>(comparator);
		String lastAddedValue = "";
		Long max = -1l, min = -1l;
		Boolean newEntry = true;
		// Rows arrive in the query's COLUMN_ID order, and a run continues while the module list is
		// unchanged and the ID follows the last one. Example: IDs 10, 11 and 12 map to "A" and 13
		// maps to "A,B"; when 13 arrives, Range(10, 12) is stored for "A", and Long 13 is stored
		// for "A,B" after the loop.
		Iterator column_rows = table_column_details.getRows("ColumnDetails");
		while(column_rows.hasNext()){
			Row row = (Row) column_rows.next();
			Long columnID = (Long) row.get("COLUMN_ID"); 
			Long tableID = (Long) row.get("TABLE_ID");
			String columnName = (String) row.get("COLUMN_NAME");
			String tableName = (String) table_column_details.getValue("TableDetails", "TABLE_NAME", new Criteria(Column.getColumn("TableDetails", "TABLE_ID"), tableID, 0));
			if(initialUpdateColumnMap.get(tableName) != null){
				String newvalue = initialUpdateColumnMap.get(tableName).get(columnName);
				// While max is -1 the run holds one column, so min+1 is the test that matches;
				// after that, max+1 is.
				if(lastAddedValue.equals(newvalue) && ( (columnID == min+1l) || (columnID == max+1l)) ){
	                max = columnID;
	            }
	            else{
	                // A break in the run stores the previous run; on the first row min is still
	                // -1, so nothing is stored.
	                addToMap(min, max, lastAddedValue);
	                newEntry = true;
	            }
	            if(newEntry){
	                min = columnID;
	                lastAddedValue = newvalue;
	                max = -1l;
	                newEntry = false;
	            }
			}
		}
		// Stores the final run, which the loop never stores itself.
		addToMap(min, max, lastAddedValue);
	}
	
	private void parseThroughSubModules(Element moduleElement) throws DataAccessException, Exception{
		Element subModuleElement;
		String operations;
		String modules = "";
		String moduleName = moduleElement.getAttribute("name");
		// One name is added per Module element, so the size counts elements, repeated names
		// included.
		moduleNames.add(moduleName);
		NodeList subModuleList = moduleElement.getElementsByTagName("SubModule");
		if(subModuleList.getLength() > 0){
			for(int i=0;i<subModuleList.getLength();i++){
				subModuleElement = (Element) subModuleList.item(i);
				operations = subModuleElement.getAttribute("operation");
				operationsConfigured=loadOperationFromXML(operations);
				// Sub-module columns are recorded under the parent module's name.
				checkAndAddToInitialColumnUpdateMap(operationsConfigured,moduleName,subModuleElement);
				// Only sub-modules without update are registered for create and delete;
				// sub-modules with update are tracked through their columns alone.
				if(!operationsConfigured.contains(update)){
					modules = "";
					if(subModuleCreateDeleteMap.containsKey(subModuleElement.getAttribute("table"))){
						modules = subModuleCreateDeleteMap.get(subModuleElement.getAttribute("table"));
						modules = modules + ",";
					}
					modules = modules + moduleName;
					subModuleCreateDeleteMap.put(subModuleElement.getAttribute("table"),modules);
				}
			}
		}
	}
	
	private void retrieveSpecifiedTableColumnData() throws DataAccessException, Exception{
		table_column_details = DataAccessUtil.getInstance().constructDataObject();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TableDetails"));
	    // Pairs each ColumnDetails row with its TableDetails row through TABLE_ID.
	    Join join = new Join("TableDetails", "ColumnDetails", new String[] { "TABLE_ID" }, new String[] { "TABLE_ID" }, 2);
	    sql.addJoin(join);
	    sql.setCriteria(baseCriteria);
	    sql.addSelectColumn(Column.getColumn("TableDetails", "TABLE_ID"));
	    sql.addSelectColumn(Column.getColumn("TableDetails", "TABLE_NAME"));
	    sql.addSelectColumn(Column.getColumn("ColumnDetails", "COLUMN_ID"));
	    sql.addSelectColumn(Column.getColumn("ColumnDetails", "COLUMN_NAME"));
	    sql.addSelectColumn(Column.getColumn("ColumnDetails", "TABLE_ID"));
	    // Ascending COLUMN_ID order is what lets addToFinalUpdateColumnMap detect consecutive IDs.
	    sql.addSortColumn(new SortColumn(Column.getColumn("ColumnDetails", "COLUMN_ID"), true));
	    table_column_details = DataAccessUtil.getInstance().get(sql);
	}
	
	/**
	 * Returning the existing map lets several modules on one table add to a single column map.
	 */
	private HashMap getInitializedColumnMap(String tableName){
		HashMap<String, String> columnMap = null;
		if(initialUpdateColumnMap.containsKey(tableName))
			columnMap = initialUpdateColumnMap.get(tableName);
		else
			columnMap = new HashMap<String, String>();
		return columnMap;
	}
	
	private HashMap getColumnMapAndSetBaseCriteria(String moduleName, String tableName, String columns){
		String value;
		Criteria crit, crit_column = null;
		crit = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableName, 0); 
		HashMap<String, String> columnMap = getInitializedColumnMap(tableName);
		
		// Names are trimmed and their module lists grow by appending, e.g. STATUS holding "A"
		// becomes "A,B" for module B; the column criteria are ORed together and then ANDed with
		// the table criterion.
		for(String column:columns.split(",")){
			column = column.trim();
			value = "";
			if(columnMap.containsKey(column)){
				value = columnMap.get(column);
				value = value + ",";
			}
			value = value + moduleName;
			columnMap.put(column, value);
			if(crit_column == null)
				crit_column = new Criteria(Column.getColumn("ColumnDetails", "COLUMN_NAME"), column, 0);
			else
				crit_column = crit_column.or(new Criteria(Column.getColumn("ColumnDetails", "COLUMN_NAME"), column, 0));
		}
		crit = crit.and(crit_column);
		// The first call starts baseCriteria, and each later call ORs its table criterion onto it.
		if(baseCriteria == null) baseCriteria = crit;
		else baseCriteria = baseCriteria.or(crit);
		return columnMap;
	}
	
	private void populateInitialUpdateColumnMap(String moduleName, Element subModuleElement) throws DataAccessException, Exception{
		String tableName = subModuleElement.getAttribute("table");
		String considerColumns = subModuleElement.getAttribute("consider-columns");
		String ignoreColumns = subModuleElement.getAttribute("ignore-columns");
		HashMap<String, String> columnMap = null;
		// consider-columns takes precedence, then ignore-columns, and otherwise every column of
		// the table definition is used.
		if(considerColumns != "")
			columnMap = getColumnMapAndSetBaseCriteria(moduleName, tableName, considerColumns);
		else if(ignoreColumns != ""){
			// Removal is done on a new list rather than on the list returned by the table
			// definition.
			ArrayList<String> keptColumnList = new ArrayList<String>(MetaDataUtil.getTableDefinitionByName(tableName).getColumnNames());
			for(String column:ignoreColumns.split(",")) keptColumnList.remove(column.trim());
			// Arrays.toString gives "[A, B]"; stripping the brackets leaves "A, B", which is later
			// split on commas and trimmed.
			String keptColumns = Arrays.toString(keptColumnList.toArray());
			columnMap = getColumnMapAndSetBaseCriteria(moduleName, tableName, keptColumns.substring(1, keptColumns.length()-1)); 
		}
		else{
			ArrayList<String> columnList = (ArrayList<String>)MetaDataUtil.getTableDefinitionByName(tableName).getColumnNames();
			String starColumns = Arrays.toString(columnList.toArray());
			columnMap = getColumnMapAndSetBaseCriteria(moduleName, tableName, starColumns.substring(1, starColumns.length()-1)); 
		}
		initialUpdateColumnMap.put(tableName, columnMap);
	}
	
	private void checkAndAddToInitialColumnUpdateMap(Set<Integer> operation, String moduleName, Element element) throws DataAccessException, Exception{
		if(operation.contains(update))
			populateInitialUpdateColumnMap(moduleName, element);
	}
	
}
