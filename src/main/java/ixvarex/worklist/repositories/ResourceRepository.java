package ixvarex.worklist.repositories;

import emds.epi.decl.server.baseservices.Service;

import java.util.List;

import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.model.ResourceBundle;

/**
 * Repository for storing and reading {@link ResourceBundle}s
 * 
 *
 */
public interface ResourceRepository extends Service
{

	/**
	 * Fixed name constant for this repository type. Its value does not depend on which
	 * implementation the configuration selects.
	 */
	static final public String NAME = "ResourceRepository";

	/**
	 * Delete every resource bundle stored in the {@link Repository}
	 * 
	 * @throws WorkListException
	 *             will be thrown instead of every {@link SQLException}. Every cause of {@link WorkListException} will be set as root cause
	 */
	void deleteAll() throws WorkListException;

	/**
	 * Create a resourcebundle with data from <code>resourceBundle</code>.
	 * 
	 * @param resourceBundle
	 *            the resourcebundle which should be created
	 * @param overwrite
	 *            if a resource bundle with the same file name exists if <code>true</code> than it will be overwritten, otherwise no action will be
	 *            done
	 * @throws WorkListException
	 *             will be thrown instead of every {@link SQLException}. Every cause of {@link WorkListException} will be set as root cause
	 */
	void createResourceBundle(ResourceBundle resourceBundle, boolean overwrite) throws WorkListException;

	/**
	 * Updates the resource bundle <code>bundle</code>
	 * 
	 * @param bundle
	 *            the resource bundle to update
	 * @throws WorkListException
	 */
	void updateResourceBundle(ResourceBundle bundle) throws WorkListException;

	/**
	 * Returns a list of all {@link ResourceBundle} stored into the repository
	 * 
	 * @return a list of all {@link ResourceBundle} stored into the repository or an empty list if no such {@link ResourceBundle} exist
	 * @throws WorkListException
	 *             will be thrown instead of every {@link SQLException}. Every cause of {@link WorkListException} will be set as root cause
	 */
	List<ResourceBundle> getResourceBundles() throws WorkListException;

	/**
	 * Deletes the resrouce bundle with ID specified by <code>resourceBundleID</code>
	 * 
	 * @param resourceBundleID
	 *            the ID of the {@link ResourceBundle} which should be deleted
	 * @throws WorkListException
	 *             will be thrown instead of every {@link SQLException}. Every cause of {@link WorkListException} will be set as root cause
	 */
	void deleteResourceBundle(String resourceBundleID) throws WorkListException;

	/**
	 * Loads the resource bundle with ID specified by <code>resourceBundleID</code>
	 * 
	 * @param resourceBundleID
	 *            the ID of the {@link ResourceBundle} to load
	 * @return a resource bundle if such a resource bundle with ID specified by <code>resourceBundleID</code> exists, otherwise <code>null</code>
	 *         will be returned
	 * @throws WorkListException
	 *             will be thrown instead of every {@link SQLException}. Every cause of {@link WorkListException} will be set as root cause
	 */
	ResourceBundle getResourceBundle(String resourceBundleID) throws WorkListException;
}
