package ixvarex.worklist.repositories;

import emds.epi.decl.server.baseservices.Service;

import java.util.List;

import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.model.HandlingPermission;

/**
 * Permission Repository for Storing and Reading {@link HandlingPermission}s
 * 
 * 
 */
public interface PermissionRepository extends Service
{

	/**
	 * Delete every worklist entry group and every credential 2 group connection.
	 * 
	 * @throws WorkListException
	 */
	void deleteAll() throws WorkListException;

	/**
	 * Loads a handling permission with a given ID
	 * 
	 * @param handlingPermissionID
	 *            ID of the handling permission which should be loaded.
	 * @return a {@link HandlingPermission} with the specified ID, <code>null</code> if there's no such {@link HandlingPermission} declared
	 * @throws WorkListException
	 */
	HandlingPermission getHandlingPermission(String handlingPermissionID) throws WorkListException;

	/**
	 * Stores a new handling permission. Loading it back goes through getHandlingPermission by its
	 * ID, which returns null when nothing is stored under that ID.
	 */
	void createHandlingPermission(HandlingPermission handlingPermission) throws WorkListException;

	/**
	 * Returns a list of all {@link HandlingPermission}s a credential has
	 * 
	 * @param credentialID
	 *            ID of the credential
	 * @return a list of all {@link HandlingPermission}s a credential has
	 * @throws WorkListException
	 */
	List<HandlingPermission> getHandlingPermissionsForCredential(String credentialID) throws WorkListException;

	/**
	 * Returns a list of {@link HandlingPermission}s which are valid for all users and roles having a specified {@link WorkListEntryType}
	 * 
	 * @param typeID
	 *            ID of a worklist type
	 * @return a list of {@link HandlingPermission}s for a worklist type
	 * @throws WorkListException
	 */
	List<HandlingPermission> getHandlingPermissionsForType(String typeID) throws WorkListException;

	/**
	 * Returns a list of every {@link HandlingPermission}s declared
	 * 
	 * @return a list of every {@link HandlingPermission}s declared
	 * @throws WorkListException
	 */
	List<HandlingPermission> getAllHandlingPermissions() throws WorkListException;

	/**
	 * Deletes a handling permission for a user and a group.
	 * 
	 * @param handlingPermissionID
	 *            ID of the handling permission to delete
	 * @throws WorkListException
	 */
	void deletePermission(String handlingPermissionID) throws WorkListException;

	/**
	 * Updates the {@link HandlingPermission} with the ID as the specified {@link HandlingPermission}
	 * 
	 * @param handlingPermission
	 *            the {@link HandlingPermission} to modify and also the updated values as {@link HandlingPermission}
	 * @throws WorkListException
	 */
	void updateHandlingPermission(HandlingPermission handlingPermission) throws WorkListException;
}
