/*
 * Holds work list entry types in memory by identifier, in a map that loadConfiguration creates and
 * that must exist before any other call. Besides plain create, update and delete, it edits the
 * escalation ID list carried by each stored type. The escalation repository reads and changes
 * those lists when rules are looked up or removed. Stored types are returned as the same objects,
 * so escalation edits act on the very instances callers got from getWorkListType.
 */
package ixvarex.worklist.repositories.nodb;

import emds.epi.decl.server.baseservices.ConfigurationElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.model.WorkListEntryType;
import ixvarex.worklist.repositories.WorkListTypeRepository;

public class WorkListTypeRepositoryImpl implements WorkListTypeRepository {

	private Map<String,WorkListEntryType> storage;

	public void releaseService() {
		
	}

	public void loadConfiguration(ConfigurationElement configurationElement)
			throws Exception {
		storage = new HashMap<String,WorkListEntryType>();
		
	}

	@Override
	public void deleteAll() throws WorkListException {
		storage.clear();
		
	}

	@Override
	public WorkListEntryType getWorkListType(String id)
			throws WorkListException {
		return storage.get(id);
	}

	@Override
	public void updateWorkListEntryType(WorkListEntryType type)
			throws WorkListException {
		if(storage.containsKey(type.getIdentifier())) {
			storage.remove(type.getIdentifier());
		}
		storage.put(type.getIdentifier(), type);
	}

	@Override
	public void createWorkListEntryType(WorkListEntryType type,
			boolean overwrite) throws WorkListException {
		// Without overwrite, an existing identifier is rejected with a WorkListException; with
		// overwrite, the old type is replaced.
		if(!overwrite && storage.containsKey(type.getIdentifier())) {
			throw new WorkListException("Work list type "+type.getIdentifier()+" already exists",false);
		}
		if(overwrite && storage.containsKey(type.getIdentifier())) {
			storage.remove(type.getIdentifier());
		}
		storage.put(type.getIdentifier(), type);
	}

	@Override
	public void deleteWorkListEntryType(String id) throws WorkListException {
		storage.remove(id);
	}

	@Override
	public List<WorkListEntryType> getWorkListEntryTypes()
			throws WorkListException {
		return new ArrayList<WorkListEntryType>(storage.values());
	}

	@Override
	public void addEscalationToType(String escalationID, String worklistTypeID)
			throws WorkListException {
		WorkListEntryType type = storage.get(worklistTypeID);
		// Changes the stored type object in place, so no put back into the map is needed.
		type.addEscalationRuleID(escalationID);
	}

	@Override
	public void removeEscalationFromType(String escalationID,
			String worklistTypeID) throws WorkListException {
		WorkListEntryType type = storage.get(worklistTypeID);
		List<String> escalations = type.getEscalationIDs();
		// Removing by String object drops only the first matching ID and does nothing if it is
		// absent; the list is then set back on the type.
		escalations.remove(escalationID);
		type.setEscalationIDs(escalations);
		
	}

	@Override
	public List<String> getTypeIDsForGroup(String groupID)
			throws WorkListException {
		List<String> result = new ArrayList<String>();
		for(WorkListEntryType type : storage.values()) {
			// Matches group IDs exactly, with the stored group ID as the receiver of equals.
			if (type.getGroupID().equals(groupID)) {
				result.add(type.getIdentifier());
			}
		}
		return result;
	}

}
