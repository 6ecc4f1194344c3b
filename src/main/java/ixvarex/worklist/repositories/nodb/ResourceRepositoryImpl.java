/*
 * Stores resource bundles in memory by identifier, in a map that loadConfiguration creates and
 * that must exist before any other call. Creating and updating differ only in how an existing
 * identifier is treated: creation can refuse it, while update always replaces it.
 */
package ixvarex.worklist.repositories.nodb;

import emds.epi.decl.server.baseservices.ConfigurationElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.model.ResourceBundle;
import ixvarex.worklist.repositories.ResourceRepository;

public class ResourceRepositoryImpl implements ResourceRepository{

	private Map<String,ResourceBundle> storage;

	public void releaseService() {
		storage.clear();
	}

	public void loadConfiguration(ConfigurationElement configurationElement)
			throws Exception {
		storage = new HashMap<String,ResourceBundle>();
		
	}

	@Override
	public void deleteAll() throws WorkListException {
		storage.clear();
		
	}

	@Override
	public void createResourceBundle(ResourceBundle resource, boolean overwrite)
			throws WorkListException {
		// Without overwrite, a bundle whose identifier is already stored is rejected with a
		// WorkListException, and storage is left as it was.
		if(!overwrite && storage.containsKey(resource.getIdentifier())) {
			throw new WorkListException("Resource bundle "+resource.getIdentifier()+" already exists",false);
		}
		// With overwrite, the old bundle is dropped first, so the new one replaces it. With an
		// unknown identifier, either flag simply adds it.
		if(overwrite && storage.containsKey(resource.getIdentifier())) {
			storage.remove(resource.getIdentifier());
		}
		storage.put(resource.getIdentifier(), resource);
		
	}

	@Override
	public void updateResourceBundle(ResourceBundle resource)
			throws WorkListException {
		if(storage.containsKey(resource.getIdentifier())) {
			storage.remove(resource.getIdentifier());
		}
		storage.put(resource.getIdentifier(), resource);
		
	}

	@Override
	public List<ResourceBundle> getResourceBundles()
			throws WorkListException {
		return new ArrayList<ResourceBundle>(storage.values());
	}

	@Override
	public void deleteResourceBundle(String identifier)
			throws WorkListException {
		storage.remove(identifier);
		
	}

	@Override
	public ResourceBundle getResourceBundle(String id) throws WorkListException {
		// Returns null for an unknown identifier rather than throwing.
		return storage.get(id);
	}

}
