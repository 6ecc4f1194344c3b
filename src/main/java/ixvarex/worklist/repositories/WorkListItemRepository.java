package ixvarex.worklist.repositories;

import emds.epi.decl.server.baseservices.Service;

import java.util.List;

import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.model.WorkListEntry;
import ixvarex.worklist.util.DateWrapper;

/**
 * Repository for storing and reading {@link WorkListEntry}s
 * 
 * 
 */
public interface WorkListItemRepository extends Service
{

	/**
	 * Deletes every {@link WorkListEntry}
	 * 
	 * @throws WorkListException
	 *             instead of an {@link SQLException} a {@link WorkListException} will be thrown
	 */
	void deleteAll() throws WorkListException;

	/**
	 * returns a worklist entry with the specified ID<br>
	 * If no such worklist entry declared in the repository, then null will be returned
	 * 
	 * @param id
	 *            the id of the wanted worklist entry
	 * @return the wanted worklist entry or null if the worklist entry with ID doesn't exists
	 * @throws WorkListException
	 *             instead of an {@link SQLException} a {@link WorkListException} will be thrown
	 */
	WorkListEntry getWorkListEntryWithNull(String id) throws WorkListException;
	
	/**
	 * returns a worklist entry with the specified ID<br>
	 * If no such worklist entry declared in the repository <code>null</code> will be thrown.
	 * 
	 * @param workListItemID
	 *            the id of the wanted worklist entry
	 * @return the worklist entry with the specified ID or if such a worklist item doesn't exists no one will be returned.
	 * @throws WorkListException
	 *             instead of an {@link SQLException} a {@link WorkListException} will be thrown
	 */
	WorkListEntry getWorkListEntry(String workListItemID) throws WorkListException;

	/**
	 * Updates the values stored in <code>workListEntry</code> into the worklist with the same ID as <code>workListEntry</code>
	 * 
	 * @param workListEntry
	 *            worklist entry which should be updated
	 * @throws WorkListException
	 *             instead of an {@link SQLException} a {@link WorkListException} will be thrown
	 */
	void updateWorkListEntry(WorkListEntry workListEntry) throws WorkListException;

	/**
	 * Creates the worklist entry with <code>itemID</code>
	 * 
	 * @param workListEntry
	 *            the worklistentry which should be created
	 * @param expirationTime
	 *            the expiration time of the worklist entry
	 * @throws WorkListException
	 *             instead of an {@link SQLException} a {@link WorkListException} will be thrown
	 */
	void createWorkListEntry(WorkListEntry workListEntry, DateWrapper expirationTime) throws WorkListException;

	/**
	 * Deletes the worklist entry with ID specified by <code>itemID</code>
	 * 
	 * @param itemID
	 *            the ID of the worklist entry which should be deleted
	 * @throws WorkListException
	 *             instead of an {@link SQLException} a {@link WorkListException} will be thrown
	 */
	void deleteWorkListEntry(String itemID) throws WorkListException;

	/**
	 * Returns a list of {@link WorkListEntry}s which are accessible by a given credential<br>
	 * For example if the credential is a user then all worklist items handleable by the user will be returned. If the credential is a group, then
	 * all worklist items handleable by members of the group will be returned.
	 * 
	 * @param credentialID
	 *            ID of a user or group
	 * @return a list of {@link WorkListEntry}s
	 * @throws WorkListException
	 *             instead of an {@link SQLException} a {@link WorkListException} will be thrown
	 */
	List<WorkListEntry> getWorkListEntriesForCredential(String credentialID) throws WorkListException;

	/**
	 * Returns a list of worklist items IDs where</br> <code>escalationTime &gt; 0 && escalationTime - currentTime &lt; 0</code>
	 * 
	 * @param currentTime
	 *            the current system time
	 * @return returns a list of worklist items IDs where</br> <code>escalationTime &gt; 0 && escalationTime - currentTime &lt; 0</code>
	 * @throws WorkListException
	 *             instead of an {@link SQLException} a {@link WorkListException} will be thrown
	 */
	List<String> getEscalatedItems(long currentTime) throws WorkListException;

	/**
	 * set a new ecalationTime for the item with the ID <code>itemID</code>
	 * 
	 * @param itemID
	 *            the item to set the escalationTime for
	 * @param escalationTime
	 *            the new escalation time
	 * @throws WorkListException
	 *             instead of an {@link SQLException} a {@link WorkListException} will be thrown
	 */
	void updateEscalationTime(String itemID, DateWrapper escalationTime) throws WorkListException;

	/**
	 * Returns the escalation time of the item with the ID <code>itemID</code>
	 * 
	 * @param itemID
	 *            the item to get the escalationTime for
	 * @return the escalation time, or null when none is set
	 * @throws WorkListException
	 *             instead of an {@link SQLException} a {@link WorkListException} will be thrown
	 */
	DateWrapper getEscalationTime(String itemID) throws WorkListException;

	/**
	 * Sets the state for the worklist item with the ID of <code>itemID</code>. The states can be defined by somebody who want's to use this method
	 * 
	 * @param state
	 *            the new state
	 * @param itemID
	 *            the worklistitems ID which's state should be changed
	 * @throws WorkListException
	 *             instead of an {@link SQLException} a {@link WorkListException} will be thrown
	 */
	void setItemState(String state, String itemID) throws WorkListException;

	/**
	 * Returns a list of all worklist items that have a state of <code>state</code> and nextRetry &lt; current time
	 * 
	 * @param state
	 *            the state of the worklist items to return
	 * @throws WorkListException
	 *             instead of an {@link SQLException} a {@link WorkListException} will be thrown
	 */
	List<WorkListEntry> getPendingItemsWithState(String state) throws WorkListException;

	/**
	 * Works with getPendingItemsWithState, which only returns items whose nextRetry lies before
	 * the current time. Call this after a failed attempt so the retry counter grows and the item's
	 * next retry time is updated.
	 */
	void incrementRetriesAndNextRetry(String id) throws WorkListException;

	/**
	 * Puts the retry columns of the item back to their initial values. Call it when an item enters
	 * a state that is retried, so earlier attempts do not count against it.
	 */
	void initRetryColumns(String id) throws WorkListException;

	/**
	 * Works on every item at once rather than on one ID. It changes the state of items whose retry
	 * count has reached the maximum, so getPendingItemsWithState stops returning them.
	 */
	void changeStateOfMaxRetriedItems() throws WorkListException;
}
