/*
 * Stores work list entries through SQL statements looked up by key, with a static FIFO cache
 * shared by all instances in front of the reads. A read checks the cache first and otherwise
 * rebuilds the entry in getFromItemTable. That method reads the row's columns and two
 * Java-serialized blobs: the callback info, and a map holding the failure cause, response
 * properties and parameters. Create and update serialize the same blobs, bind them into INSERT or
 * UPDATE on the ConnectionManager connection, and then cache a copy. Deletes remove parameter rows
 * before item rows and then evict from the cache. Escalation, state and retry methods write
 * columns directly, using a retry delay and limit read from environment settings when an instance
 * is built.
 */
package ixvarex.worklist.repositories.impl;

import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.util.ResourceHelper;
import emds.util.ContextManagedFifoCache;
import emds.util.FifoCache;
import emds.util.SQLStatementRepository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ixvarex.worklist.controller.CallbackInfo;
import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.failure.WorkListItemNotFoundException;
import ixvarex.worklist.model.ParameterDeclaration;
import ixvarex.worklist.model.ParameterInstance;
import ixvarex.worklist.model.ParameterType;
import ixvarex.worklist.model.WorkListEntry;
import ixvarex.worklist.repositories.ConnectionManager;
import ixvarex.worklist.repositories.WorkListItemRepository;
import ixvarex.worklist.util.DateWrapper;

/**
 * Instances hold no fields of their own; the cache and retry settings are static, so every
 * instance reads and changes the same state.
 */
public class WorkListItemRepositoryImpl implements WorkListItemRepository {
	
	/**
	 * Each SQL text is resolved once, when the class loads. The positional parameters bound below
	 * must match the placeholders of the statement fetched under the same key.
	 */
	private final static String INSERT_ENTRY = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.WorkListItemRepository.INSERT_ENTRY");
	private final static String UPDATE_ENTRY = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.WorkListItemRepository.UPDATE_ENTRY");
	private final static String DELETE_PARAMETERS = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.WorkListItemRepository.DELETE_PARAMETERS");
	private final static String DELETE = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.WorkListItemRepository.DELETE");
	private final static String GET_USER_ITEMS = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.WorkListItemRepository.GET_USER_ITEMS");
	private final static String GET_PARAMETERS = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.WorkListItemRepository.GET_PARAMETERS");
	private final static String GET_ITEM = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.WorkListItemRepository.GET_ITEM");
	private final static String ESCALATE_ITEMS = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.WorkListItemRepository.ESCALATE_ITEMS");
	private final static String UPDATE_ESCALATION = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.WorkListItemRepository.UPDATE_ESCALATION");
	private final static String UPDATE_ESCALATION_DEFAULT = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.WorkListItemRepository.UPDATE_ESCALATION_DEFAULT");
	private final static String GET_ESCALATION = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.WorkListItemRepository.GET_ESCALATION");
	private final static String UPDATE_ITEM_STATE = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.WorkListItemRepository.UPDATE_ITEM_STATE");
	private final static String GET_WITH_STATE_CREATED = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.WorkListItemRepository.GET_WITH_STATE_CREATED");
	private final static String GET_WITH_STATE = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.WorkListItemRepository.GET_WITH_STATE");
	private final static String UPDATE_NEXT_RETRY = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.WorkListItemRepository.UPDATE_NEXT_RETRY");
	private final static String INIT_RETRY = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.WorkListItemRepository.INIT_RETRY");
	private final static String SET_MAX_RETRIED_STATE = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.WorkListItemRepository.SET_MAX_RETRIED_STATE");
	private final static String DELETE_PARAMETER = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.WorkListItemRepository.DELETE_PARAMETER");
	private final static String DELETE_ALL = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.WorkListItemRepository.DELETE_ALL");
	/**
	 * Default retry delay, bound into UPDATE_NEXT_RETRY. Because the field is static, each new
	 * instance that reads the setting successfully overwrites it for all instances.
	 */
	private static int RETRY_DELAY = 10000;
	/**
	 * Default retry limit: GET_WITH_STATE binds RETRIES + 1, and SET_MAX_RETRIED_STATE binds
	 * RETRIES itself.
	 */
	private static int RETRIES = 10;
	/**
	 * Holds the stored copy of each entry by identifier. Callers only ever get copies of it, so
	 * their changes never reach the cached object.
	 */
	private static FifoCache<String, WorkListEntry> cache = null;
	
	public WorkListItemRepositoryImpl(){
		// Only the first instance creates the cache; later instances reuse it and keep its
		// contents.
		if(cache == null) {
			cache = new ContextManagedFifoCache();
		}
		// Defaults are kept when the settings service or parameters are unavailable
		try{
			EnvironmentSettingsService service = (EnvironmentSettingsService) ServiceRegistry.getServiceInstance("EnvironmentSettingsService", EnvironmentSettingsService.class);
			// Both settings share one try block. If the delay fails to parse, the retry limit is
			// never read. If the delay parses but the limit does not, the new delay is kept and
			// RETRIES keeps its previous value.
			RETRY_DELAY = Integer.parseInt(service.getParameterValue("Worklist.completion.retry_delay"));
			RETRIES = Integer.parseInt(service.getParameterValue("Worklist.completion.max_retries"));
		}catch(Exception e){}
	}

	@Override
	public WorkListEntry getWorkListEntry(String id) throws WorkListException {
		// Turns the null result of the lookup into a not-found exception, so this method never
		// returns null.
		WorkListEntry entry = getWorkListEntryWithNull(id);
		if (entry == null) {
			throw new WorkListItemNotFoundException(
					"No work list item with id "+id+" found",true);
		}
		return entry;
	}
	
	@Override
	public WorkListEntry getWorkListEntryWithNull(String id) throws WorkListException {
		// A cache hit is returned as a copy made by the copy constructor, and the database is not
		// touched.
		if(cache.containsKey(id)) {
			WorkListEntry entry = cache.get(id);
			return new WorkListEntry(entry);
		}
		WorkListEntry entry = getFromItemTable(id);
		if (entry != null) {
			// The freshly loaded instance goes into the cache and the caller gets a separate copy
			// of it.
			cache.put(id,entry);			
			return new WorkListEntry(entry);
		}
		
		// Only reached when no row exists, so null is returned and nothing is cached for this id.
		return entry;
	}

	@Override
	public void updateWorkListEntry(WorkListEntry entry) throws WorkListException {
		Connection con = ConnectionManager.getConnection();
		PreparedStatement stmt = null;
		// Eviction comes before the UPDATE. If the UPDATE throws, no cached copy is left, and the
		// next read reloads the row from the table.
		if(cache.containsKey(entry.getIdentifier())){
			cache.remove(entry.getIdentifier());
		}
		try{
			stmt = con.prepareStatement(UPDATE_ENTRY);
			// Parameters 1 to 12 carry the new column values; the identifier is bound last, as
			// parameter 13.
			stmt.setTimestamp(1,entry.getCreationDate().getTimestamp());
			stmt.setString(2,entry.getDescription());
			stmt.setInt(3,entry.getPriority());
			stmt.setString(4,entry.getWorkListEntryTypeID());
			stmt.setString(5,entry.getCredential());
			// A null callback is written as SQL NULL, which createCallbackInfoFromData reads back
			// as null.
			stmt.setBytes(6,createBlobForCallbackInfo(entry));
			// Every update writes the state "created", whatever state the row held before.
			stmt.setString(7, "created");
			stmt.setString(8, entry.getName());
			stmt.setBytes(9, createBlobFromEntry(entry));
			stmt.setString(10, entry.getErrorDescription());
			stmt.setInt(11, entry.getResultCode());
			stmt.setString(12, entry.getResultLabel());
			stmt.setString(13,entry.getIdentifier());
			stmt.execute();
		}catch(Exception e){
			throw new WorkListException(e,true);
		}finally{
			ResourceHelper.close(stmt);
		}
		// The cache is refilled only after a successful UPDATE, with a copy, so later changes the
		// caller makes to the entry do not reach the cache.
		cache.put(entry.getIdentifier(),new WorkListEntry(entry));
	}
	
	/**
	 * The three map keys must match the ones initFromData reads. Every value must be serializable,
	 * or writeObject throws, and create and update wrap that in WorkListException.
	 */
	private byte[] createBlobFromEntry(WorkListEntry entry) throws IOException {
		Map<String,Object> containerMap = new HashMap<String,Object>();
		containerMap.put("FailureCause",entry.getFailureCause());
		containerMap.put("ResponseProperties",entry.getResponseProperties());
		containerMap.put("ParameterInstances", entry.getParameters());
		ByteArrayOutputStream containerOut = new ByteArrayOutputStream();
		ObjectOutputStream containerOos = new ObjectOutputStream(containerOut);
		containerOos.writeObject(containerMap);	
		return containerOut.toByteArray();
	}

	private byte[] createBlobForCallbackInfo(WorkListEntry entry) throws IOException {		
		// Without callback info, no bytes are produced and the column is stored as NULL.
		if (entry.getCallbackInfo() == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();						
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(entry.getCallbackInfo());			
		return baos.toByteArray();			
	}

	@Override
	public void createWorkListEntry(WorkListEntry entry, DateWrapper escalationDate) throws WorkListException {
		Connection con = ConnectionManager.getConnection();
		PreparedStatement stmt = null;
		try{
			stmt = con.prepareStatement(INSERT_ENTRY);
			stmt.setString(1,entry.getIdentifier());
			stmt.setTimestamp(2,entry.getCreationDate().getTimestamp());
			stmt.setString(3,entry.getDescription());
			stmt.setInt(4,entry.getPriority());
			stmt.setString(5,entry.getWorkListEntryTypeID());
			stmt.setString(6,entry.getCredential());
			stmt.setBytes(7,createBlobForCallbackInfo(entry));
			// The escalation time is stored as a long. A missing date becomes SQL NULL, which
			// getEscalationTime detects through wasNull and reports as null.
			if (escalationDate != null) {
				stmt.setLong(8, escalationDate.getTime());
			} else {
				stmt.setNull(8, Types.INTEGER);
			}
			// New entries always start in the state "created", which GET_USER_ITEMS and
			// getPendingItemsWithState filter on.
			stmt.setString(9, "created");
			stmt.setString(10, entry.getName());
			stmt.setBytes(11, createBlobFromEntry(entry));
			stmt.setString(12, entry.getErrorDescription());
			stmt.setInt(13, entry.getResultCode());
			stmt.setString(14, entry.getResultLabel());
			stmt.execute();
		}catch(Exception e){
			throw new WorkListException(e,true);
		}finally{
			ResourceHelper.close(stmt);
		}
		// The entry is cached only after the INSERT succeeds. A failed insert leaves the cache
		// unchanged.
		cache.put(entry.getIdentifier(),new WorkListEntry(entry));
	}

	@Override
	public void deleteWorkListEntry(String id) throws WorkListException {
		Connection con = ConnectionManager.getConnection();
		PreparedStatement stmt = null;
		try{
			// Parameter rows are removed before the item row. If this first statement fails, the
			// item row and its cached copy both stay.
			stmt = con.prepareStatement(DELETE_PARAMETERS);
			stmt.setString(1,id);
			stmt.execute();
			// The first statement is closed here because the variable is then reused. The finally
			// block closes only the second statement.
			ResourceHelper.close(stmt);

			stmt = con.prepareStatement(DELETE);
			stmt.setString(1,id);
			stmt.execute();
			// Eviction happens only after both deletes succeed.
			if(cache.containsKey(id)){
				cache.remove(id);
			}
		}catch(SQLException e){
			throw new WorkListException(e,true);
		}finally{
			ResourceHelper.close(stmt);
		}
	}

	@Override
	public List<WorkListEntry> getWorkListEntriesForCredential(String credentialID) throws WorkListException {
		// Runs one query for the ids, then one lookup per id through the cache. An id whose row
		// vanished in between makes getWorkListEntry throw not-found. The result keeps the query's
		// order.
		List<String> ids = getItemIdsForUser(credentialID);
		List<WorkListEntry> items = new ArrayList<WorkListEntry>();
		for(String id : ids){ 
			items.add(getWorkListEntry(id));
		}
		return items;
	}
	
	private List<String> getItemIdsForUser(String id) throws WorkListException{
		Connection con = ConnectionManager.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<String> ids = new ArrayList<String>();
		try{
			stmt = con.prepareStatement(GET_USER_ITEMS);
			stmt.setString(1,id);
			// Only items in the state "created" are listed for the user.
			stmt.setString(2, "created");
			rs = stmt.executeQuery();
			while(rs.next()){
				ids.add(rs.getString(1));
			}
		}catch(SQLException e){
			throw new WorkListException(e,true);
		}finally{
			 ResourceHelper.close(rs);
			 ResourceHelper.close(stmt);
		}
		return ids;
	}
	
	
	private List<ParameterInstance> getParameterInstances(String id) throws WorkListException{
		Connection con = ConnectionManager.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ParameterInstance> result = new ArrayList<ParameterInstance>();
		try{
			stmt = con.prepareStatement(GET_PARAMETERS);
			stmt.setString(1,id);
			rs = stmt.executeQuery();
			while(rs.next()){
				// The declaration is found from column 4, and its type chooses the getter for
				// column 2. For example, an Integer parameter yields
				// Integer.valueOf(rs.getInt(2)); a SQL NULL there reads as 0, or as false for
				// Boolean.
				ParameterDeclaration decl = WorkListTypeRepositoryImpl.getParameterDeclaration(rs.getString(4));
				if(decl.getType().equals(ParameterType.Boolean)){
					result.add(new ParameterInstance(decl,Boolean.valueOf(rs.getBoolean(2))));
				}else if(decl.getType().equals(ParameterType.Double)){
					result.add(new ParameterInstance(decl,Double.valueOf(rs.getDouble(2))));
				}else if(decl.getType().equals(ParameterType.Integer)){
					result.add(new ParameterInstance(decl,Integer.valueOf(rs.getInt(2))));
				}else if(decl.getType().equals(ParameterType.String)){
					result.add(new ParameterInstance(decl,rs.getString(2)));
				}else{
					con.close();
					stmt.close();
					rs.close();
					throw new WorkListException("Parameter type "+decl.getType()+" not existing",true);
				}
			}
		}catch(SQLException e){
			throw new WorkListException(e,true);
		}finally{
			ResourceHelper.close(rs);
			ResourceHelper.close(stmt);
		}
		return result;
	}
	
	/**
	 * Null bytes give a null callback; otherwise the bytes must deserialize to a CallbackInfo, or
	 * the cast throws.
	 */
	private CallbackInfo createCallbackInfoFromData(byte[] data) throws IOException, ClassNotFoundException {
		CallbackInfo callbackInfo = null;
		if (data != null) {
			ByteArrayInputStream inputBytes = new ByteArrayInputStream(data);	  
			ObjectInputStream objectIn = new ObjectInputStream(inputBytes);	
			callbackInfo = (CallbackInfo) objectIn.readObject();
		}
		return callbackInfo;		
	}
	
	private void initFromData(byte[] data,WorkListEntry entry) throws IOException, ClassNotFoundException{
		if(data != null){
			ByteArrayInputStream inputBytes = new ByteArrayInputStream(data);	  
			ObjectInputStream objectIn = new ObjectInputStream(inputBytes);	
			// The map keys mirror createBlobFromEntry. A missing key sets that field to null, and
			// null parameters trigger the table fallback in getFromItemTable.
			Map<String,Object> containerMap = (Map<String, Object>) objectIn.readObject();
			entry.setFailureCause((Exception) containerMap.get("FailureCause"));
			entry.setResponseProperties((Map) containerMap.get("ResponseProperties"));
			entry.setParameters((List) containerMap.get("ParameterInstances"));
		}
	}


	private WorkListEntry getFromItemTable(String id) throws WorkListException{
		Connection con = ConnectionManager.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			stmt = con.prepareStatement(GET_ITEM);
			stmt.setString(1,id);
			rs = stmt.executeQuery();
			if(rs.next()){
				// Columns are read by position, so GET_ITEM's select list must keep this order.
				// Columns 6 and 5 are passed to the constructor in that order. A null creation
				// timestamp throws here, and the catch wraps it.
				WorkListEntry entry = new WorkListEntry(id, new DateWrapper(rs.getTimestamp(2).getTime()), rs.getString(3), rs.getInt(4), rs.getString(6), rs.getString(5), null,rs.getString(12));
				entry.setErrorDescription(rs.getString(14));
				entry.setResultCode(rs.getInt(15));
				entry.setResultLabel(rs.getString(16));
				// Both blobs are decoded after the column fields are set. Deserialization failures
				// are wrapped by the general catch below.
				entry.setCallbackInfo(createCallbackInfoFromData(rs.getBytes(7)));
				initFromData(rs.getBytes(13), entry);
				// Older rows keep their parameters in the parameter table instead of the blob
				if(entry.getParameters() == null){
					entry.setParameters(getParameterInstances(id));
				}
				return entry;
			}
		}catch(Exception e){
			throw new WorkListException(e,true);
		}finally{
			ResourceHelper.close(rs);
			ResourceHelper.close(stmt);
		}
		// No matching row gives null, which getWorkListEntryWithNull returns without caching.
		return null;
	}
	
	/**
	 * Does nothing; the static cache is not cleared here.
	 */
	public void releaseService() {
		
	}

	/**
	 * Ignores the element; the retry settings come from the constructor instead.
	 */
	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
		
	}



	@Override
	public List<String> getEscalatedItems(long referenceTimeForEscalation) throws WorkListException {
		Connection con = ConnectionManager.getConnection();
		List<String> result = new ArrayList<String>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(ESCALATE_ITEMS);
			// The caller's reference time is bound as a long. Only ids are returned, and neither
			// the cache nor the entries are loaded.
			stmt.setLong(1, referenceTimeForEscalation);
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(rs.getString(1));
			}
		} catch (SQLException e) {
			throw new WorkListException(e, true);
		} finally {
			ResourceHelper.close(rs);
			ResourceHelper.close(stmt);
		}
		return result;
	}

	@Override
	public void updateEscalationTime(String entryid, DateWrapper escalationTime) throws WorkListException {

		Connection con = ConnectionManager.getConnection();
		PreparedStatement stmt = null;

		try {			
			// With a time, UPDATE_ESCALATION binds the time and then the id. Without one,
			// UPDATE_ESCALATION_DEFAULT binds only the id, as parameter 1.
			if (escalationTime != null) {				
				stmt = con.prepareStatement(UPDATE_ESCALATION);
				stmt.setLong(1, escalationTime.getTime());
				stmt.setString(2, entryid);				
				
			} else {
				stmt = con.prepareStatement(UPDATE_ESCALATION_DEFAULT);
				stmt.setString(1, entryid);				
			}
				
			stmt.execute();
								
		} catch (SQLException e) {
			throw new WorkListException(e, true);
		} finally {
			ResourceHelper.close(stmt);
		}
	
		
	}

	@Override
	public DateWrapper getEscalationTime(String entryid) throws WorkListException {
		Connection con = ConnectionManager.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(GET_ESCALATION);
			stmt.setString(1, entryid);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// getLong returns 0 for SQL NULL, so wasNull tells a stored zero apart from no
				// value. Both a missing row and a NULL column give null.
				long time = rs.getLong(1);
				if (!rs.wasNull()) {
					return new DateWrapper(time);
				}
			}
			return null;
		} catch (SQLException e) {
			throw new WorkListException(e, true);
		} finally {
			ResourceHelper.close(rs);
			ResourceHelper.close(stmt);
		}
	}

	@Override
	public void setItemState(String state, String itemID) throws WorkListException {
		Connection con = ConnectionManager.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(UPDATE_ITEM_STATE);
			stmt.setString(1, state);
			stmt.setString(2, itemID);
			stmt.execute();					
		} catch (SQLException e) {
			throw new WorkListException(e, true);
		} finally {
			ResourceHelper.close(stmt);
		}
	}

	@Override
	public List<WorkListEntry> getPendingItemsWithState(String state) throws WorkListException {
		Connection con = ConnectionManager.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<WorkListEntry> result = new ArrayList<WorkListEntry>();
		
		try {
			// The state "created" uses a query with one parameter. Every other state also binds
			// the retry limit and a time bound.
			if (state.equals("created")){
				stmt = con.prepareStatement(GET_WITH_STATE_CREATED);
				stmt.setString(1, state);
				rs = stmt.executeQuery();
			} else {
				stmt = con.prepareStatement(GET_WITH_STATE);
				stmt.setString(1, state);
				// With the default RETRIES of 10, this binds 11. The time bound is the current
				// time plus one millisecond.
				stmt.setInt(2, RETRIES + 1);
				stmt.setLong(3, System.currentTimeMillis() + 1);
				rs = stmt.executeQuery();
			}
				
			while(rs.next()) {
				// Each id is loaded through the cache-backed lookup. An id whose row was deleted
				// meanwhile throws not-found and aborts the whole list.
				WorkListEntry entry = getWorkListEntry(rs.getString(1));
				result.add(entry);						
			}			
		} catch (SQLException e) {
			throw new WorkListException(e, true);
		} finally {
			ResourceHelper.close(rs);
			ResourceHelper.close(stmt);
		}
		
		return result;
	}

	@Override
	public void incrementRetriesAndNextRetry(String entryID) throws WorkListException {
		Connection con = ConnectionManager.getConnection();
		PreparedStatement stmt = null;
		try { 
			stmt = con.prepareStatement(UPDATE_NEXT_RETRY);
			// The current RETRY_DELAY is bound as an int, together with the entry id.
			stmt.setInt(1, RETRY_DELAY);
			stmt.setString(2, entryID);
			stmt.execute();					
		} catch (SQLException e) {
			throw new WorkListException(e, true);
		} finally {
			ResourceHelper.close(stmt);
		}		
	}

	@Override
	public void initRetryColumns(String entryID) throws WorkListException {
		Connection con = ConnectionManager.getConnection();
		PreparedStatement stmt = null;
		try { 
			stmt = con.prepareStatement(INIT_RETRY);
			// The current system time is bound as the first parameter.
			stmt.setLong(1, System.currentTimeMillis());
			stmt.setString(2, entryID);
			stmt.execute();			
		} catch (SQLException e) {
			throw new WorkListException(e, true);
		} finally {
			ResourceHelper.close(stmt);
		}				
	}

	@Override
	public void changeStateOfMaxRetriedItems() throws WorkListException {
		Connection con = ConnectionManager.getConnection();
		PreparedStatement stmt = null;
		try { 
			stmt = con.prepareStatement(SET_MAX_RETRIED_STATE);
			// Binds the state "error" and the retry limit; with the defaults, this binds 10.
			stmt.setString(1, "error");
			stmt.setInt(2, RETRIES);
			stmt.execute();			
		} catch (SQLException e) {
			throw new WorkListException(e, true);
		} finally {
			ResourceHelper.close(stmt);
		}		
	}

	@Override
	public void deleteAll() throws WorkListException {
		Connection con = ConnectionManager.getConnection();
		PreparedStatement stmt = null;
		try{
			// All parameter rows are removed before all item rows. The cache is cleared only once
			// both statements have succeeded.
			stmt = con.prepareStatement(DELETE_PARAMETER);
			stmt.execute();
			// The first statement is closed before the variable is reused, so the finally block
			// closes only the second.
			ResourceHelper.close(stmt);

			stmt = con.prepareStatement(DELETE_ALL);
			stmt.execute();
			cache.clear();
		}catch(SQLException e){
			throw new WorkListException(e,true);
		}finally{
			ResourceHelper.close(stmt);
		}	
		
	}

}
