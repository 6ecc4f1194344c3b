/*
 * Declares the central worklist operations: installing and changing entry types, creating and
 * looking up entries, telling the registered WorkListChangeListener clients about changes through
 * the signalize methods, checking escalations, and reading handling permissions and per-user table
 * settings. Entries and types are passed as model classes, while users, groups, credentials and
 * types are named by strings. Most methods throw WorkListException. The ones that only notify,
 * register or remove listeners, decode tokens, handle table settings, check an owner or return the
 * resolver or security handler declare no checked exception.
 */
package ixvarex.worklist.controller;

import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.security.PrincipalReference;

import java.util.List;
import java.util.Map;

import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.model.ColumnMetaData;
import ixvarex.worklist.model.HandlingPermission;
import ixvarex.worklist.model.WorkListEntry;
import ixvarex.worklist.model.WorkListEntryType;

/**
 * The worklist service: types, items, permissions, listeners and escalations of the worklist.
 */
public interface WorkListService extends Service {
	WorklistURLResolver getWorklistURLResover();

	void startup() throws WorkListException;

	void installWorklistEntryType(WorkListEntryType typeToInstall) throws WorkListException;

	void updateWorklistEntryType(WorkListEntryType type) throws WorkListException;

	void removeWorklistEntryType(String identifier) throws WorkListException;

	/**
	 * Creates an item for the principal, or (principal null) for the user or group named userName.
	 * 
	 * @return the identifier of the new item
	 */
	String createWorklistEntry(String userName, String typeID, String description, int priority,
			Map<String, Object> parameters, CallbackInfo callbackInfo, String itemName, PrincipalReference principal)
			throws WorkListException;

	List<WorkListEntry> getPendingWorklistEntries(String credentialID) throws WorkListException;

	WorkListEntryType getWorkListEntryType(String identifier) throws WorkListException;

	List<String> getUserGroups(String userID) throws WorkListException;

	List<String> getAllowedCredentialsForType(String identifier) throws WorkListException;

	List<WorkListEntry> getAllEntriesForUser(String userName) throws WorkListException;

	void delegateItemToOtherCredential(String entryID, String credentialName) throws WorkListException;

	boolean checkItemIsLocked(WorkListChangeListener owner, WorkListEntry entry) throws WorkListException;

	void signalizeAdded(WorkListEntry entry);

	/**
	 * Its showOtherPage flag matches the flag that WorkListChangeListener.somethingDeleted takes.
	 */
	void signalizeDeleted(WorkListEntry entry, boolean showOtherPage);

	/**
	 * The previous credential is passed separately from the entry because WorkListEntry stores
	 * only one credential.
	 */
	void signalizeDelegated(WorkListEntry entry, String oldCredential);

	void removeListener(WorkListChangeListener listener);

	void registerListener(WorkListChangeListener listener);

	List<WorkListEntryType> getStartProcessTypesForUser(String userName) throws WorkListException;

	WorkListEntry getWorkListEntry(String identifier) throws WorkListException;

	void doCheckEscalations() throws WorkListException;

	void updateWorklistEntry(WorkListEntry entry) throws WorkListException;

	void cleanUpAllForGroup(String groupID) throws WorkListException;

	void cleanUpAll() throws WorkListException;

	/**
	 * @return the token's properties, or null when the token is invalid
	 */
	Map<String, String> decodeRequestToken(String requestToken);

	SecurityController getSecurityHandler();

	void addHandlingPermission(HandlingPermission permission) throws WorkListException;

	/**
	 * Permissions come back as model HandlingPermission objects and escalation rules only as
	 * identifier strings, not as the monitor classes of the administration service.
	 */
	List<HandlingPermission> obtainAllHandlingPermissions(String worklistType) throws WorkListException;

	List<String> obtainAllEscalationRules(String worklistType) throws WorkListException;

	/**
	 * Settings are keyed by table name and user credential together; storeTableSettings takes the
	 * same pair.
	 */
	List<ColumnMetaData> getTableSettings(String tableName, String userCredential);

	void storeTableSettings(List<ColumnMetaData> columnDefinition, String tableName, String userCredential);

	boolean isOwnerActive(String ownerScenario);

	/**
	 * Returns nothing, so a refusal can only be signalled by throwing WorkListException.
	 */
	void canHandleWorkItem(PrincipalReference principal, WorkListEntry entry) throws WorkListException;

	/**
	 * Same signature as the administration service's method: escalation identifier first, type
	 * identifier second.
	 */
	void registerEscalationRuleForWorklistType(String escalationID, String worklistTypeID) throws WorkListException;
}
