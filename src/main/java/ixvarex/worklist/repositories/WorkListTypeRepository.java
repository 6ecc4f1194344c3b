package ixvarex.worklist.repositories;

import emds.epi.decl.server.baseservices.Service;

import java.util.List;

import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.model.WorkListEntryType;

/**
 * Repository for storing and reading {@link WorkListEntryType}s
 * 
 * 
 */
public interface WorkListTypeRepository extends Service
{

	/**
	 * Delete every {@link WorkListEntryType} stored in the repository
	 * 
	 * @throws WorkListException
	 *             will be thrown instead of a {@link SQLException}
	 */
	void deleteAll() throws WorkListException;

	/**
	 * reads the {@link WorkListEntryType} with the specified ID from the repository
	 * 
	 * @param id
	 *            ID of the {@link WorkListEntryType} to load
	 * @return the loaded {@link WorkListEntryType} with the specified ID, null else
	 * @throws WorkListException
	 *             will be thrown instead of a {@link SQLException}
	 */
	WorkListEntryType getWorkListType(String id) throws WorkListException;

	/**
	 * Updates the {@link WorkListEntryType}. No validation will be done!
	 * 
	 * @param workListEntryType
	 *            value to use for update
	 * @throws WorkListException
	 *             will be thrown instead of a {@link SQLException}
	 */
	void updateWorkListEntryType(WorkListEntryType workListEntryType) throws WorkListException;

	/**
	 * Creates a {@link WorkListEntryType}
	 * 
	 * @param workListEntryType
	 *            the value to use for creation
	 * @param update
	 *            if a worklist entry type with the same id exists already, then the type is updated
	 * @throws WorkListException
	 *             will be thrown instead of a {@link SQLException}
	 */
	void createWorkListEntryType(WorkListEntryType workListEntryType, boolean update) throws WorkListException;

	/**
	 * deletes a {@link WorkListEntryType};
	 * 
	 * @param workListEntryTypeId
	 *            ID of the {@link WorkListEntryType} to delete
	 * @throws WorkListException
	 *             will be thrown instead of a {@link SQLException}
	 */
	void deleteWorkListEntryType(String workListEntryTypeId) throws WorkListException;

	/**
	 * Returns a list of all {@link WorkListEntryType}s
	 * 
	 * @return a list of all {@link WorkListEntryType}s
	 * @throws WorkListException
	 *             will be thrown instead of a {@link SQLException}
	 */
	List<WorkListEntryType> getWorkListEntryTypes() throws WorkListException;

	/**
	 * Adds the escalation rule specified by <code>escalationRuleID</code> to the {@link WorkListEntryType} specified by <code>typeID</code>
	 * 
	 * @param escalationRuleID
	 *            ID of the escalation rule to add to the type
	 * @param typeID
	 *            the {@link WorkListEntryType} to add the escalation rule to
	 * @throws WorkListException
	 *             will be thrown instead of a {@link SQLException}
	 */
	void addEscalationToType(String escalationRuleID, String typeID) throws WorkListException;

	/**
	 * Removes the specified escalation rule from the specified type
	 * 
	 * @param escalationRuleID
	 *            the escalation rule ID to remove the type group
	 * @param typeID
	 *            the {@link WorkListEntryType} ID to remove the specified escalation rule from
	 */
	void removeEscalationFromType(String escalationRuleID, String typeID) throws WorkListException;

	/**
	 * returns a list of every {@link WorkListEntryType} ID where the <code>groupID</code> can access.
	 * 
	 * @param groupID
	 *            ID of the group to get accessible {@link WorkListEntryType}s from
	 * @return a list of every {@link WorkListEntryType} ID where the <code>groupID</code> can access
	 * @throws WorkListException
	 *             will be thrown instead of a {@link SQLException}
	 */
	List<String> getTypeIDsForGroup(String groupID) throws WorkListException;
}
