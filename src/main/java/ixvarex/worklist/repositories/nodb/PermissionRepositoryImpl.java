/*
 * Holds handling permissions in memory, keyed by permission identifier, in a map that
 * loadConfiguration creates and that must exist before any other call. Lookups by credential or by
 * work list type scan every stored permission and keep those whose field equals the argument
 * exactly. With no match they return an empty list. Returned lists are new copies, so callers can
 * change them without touching storage.
 */
package ixvarex.worklist.repositories.nodb;

import emds.epi.decl.server.baseservices.ConfigurationElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.model.HandlingPermission;
import ixvarex.worklist.repositories.PermissionRepository;

public class PermissionRepositoryImpl implements PermissionRepository{

	private Map<String,HandlingPermission> storage;

	public void releaseService() {
		storage.clear();
	}

	public void loadConfiguration(ConfigurationElement configurationElement)
			throws Exception {
		storage = new HashMap<String, HandlingPermission>();
		
	}

	@Override
	public void deleteAll() throws WorkListException {
		storage.clear();
		
	}

	@Override
	public HandlingPermission getHandlingPermission(String id)
			throws WorkListException {
		return storage.get(id);
	}

	@Override
	public void createHandlingPermission(HandlingPermission permission)
			throws WorkListException {
		// A permission whose identifier is already stored replaces the earlier one.
		storage.put(permission.getIdentifier(), permission);
	}

	@Override
	public List<HandlingPermission> getHandlingPermissionsForCredential(
			String credential) throws WorkListException {
		List<HandlingPermission> result = new ArrayList<HandlingPermission>();
		for(HandlingPermission permission : storage.values()) {
			// The stored credential ID is the receiver of equals, so a null argument matches
			// nothing.
			if(permission.getCredentialID().equals(credential)) {
				result.add(permission);
			}
		}
		return result;
	}

	@Override
	public List<HandlingPermission> getHandlingPermissionsForType(String typeID)
			throws WorkListException {
		List<HandlingPermission> result = new ArrayList<HandlingPermission>();
		for(HandlingPermission permission : storage.values()) {
			if(permission.getWorkListEntryTypeID().equals(typeID)) {
				result.add(permission);
			}
		}
		return result;
	}

	@Override
	public List<HandlingPermission> getAllHandlingPermissions()
			throws WorkListException {
		return new ArrayList<HandlingPermission>(storage.values());
	}

	@Override
	public void deletePermission(String identifier) throws WorkListException {
		// Removing an unknown identifier leaves storage unchanged and raises no error.
		storage.remove(identifier);
		
	}

	@Override
	public void updateHandlingPermission(HandlingPermission permission)
			throws WorkListException {
		// Behaves as a plain put: a new identifier is added, a known one is replaced.
		if(storage.containsKey(permission.getIdentifier())) {
			storage.remove(permission.getIdentifier());
		}
		storage.put(permission.getIdentifier(), permission);
		
	}

}
