/*
 * Keeps escalation rules in memory in a map keyed by rule identifier, created by
 * loadConfiguration, so that call must come before any other. Rules are linked to work list types
 * through the escalation ID list held on each type, which lives in the type repository reached
 * through RepositoryManager. Deleting a rule and the type-based lookups walk those lists. Lists
 * returned to callers are fresh copies of the map's values, so changing them does not change
 * storage.
 */
package ixvarex.worklist.repositories.nodb;

import emds.epi.decl.server.baseservices.ConfigurationElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.model.DelegationRule;
import ixvarex.worklist.model.EscalationRule;
import ixvarex.worklist.model.WorkListEntryType;
import ixvarex.worklist.repositories.EscalationRepository;
import ixvarex.worklist.repositories.RepositoryManager;
import ixvarex.worklist.repositories.WorkListTypeRepository;

public class EscalationRepositoryImpl implements EscalationRepository{
	/**
	 * Rule identifier to rule; null until loadConfiguration runs.
	 */
	private Map<String,EscalationRule> storage;

	public void releaseService() {
		storage.clear();
	}

	public void loadConfiguration(ConfigurationElement configurationElement)
			throws Exception {
		storage = new HashMap<String,EscalationRule>();
	}

	@Override
	public void deleteAll() throws WorkListException {
		storage.clear();
	}

	@Override
	public EscalationRule getEscalationRule(String escalationID)
			throws WorkListException {
		return storage.get(escalationID);
	}

	@Override
	public void createEscalationRule(EscalationRule escalationRule)
			throws WorkListException {
		// Put replaces any rule already stored under the same identifier, so creating twice keeps
		// the later one.
		storage.put(escalationRule.getIdentifier(), escalationRule);
		
	}

	@Override
	public void deleteEscalationRule(String escalationID)
			throws WorkListException {
		storage.remove(escalationID);
		// After the rule is removed, every type whose escalation list holds its ID is unlinked, so
		// no type keeps pointing at a deleted rule.
		WorkListTypeRepository repo = RepositoryManager.getInstance().getWorkListTypeRepository();
		for(WorkListEntryType type : repo.getWorkListEntryTypes()) {
			if (type.getEscalationIDs().contains(escalationID)) {
				repo.removeEscalationFromType(escalationID, type.getIdentifier());
			}
		}
		
	}

	@Override
	public List<EscalationRule> getAllEscalationRules()
			throws WorkListException {
		return new ArrayList<EscalationRule>(storage.values());
	}

	@Override
	public void deleteRulesWithDelegate(String delegateName)
			throws WorkListException {
		// remove through the iterator so the map can be modified while iterating
		Iterator<EscalationRule> iterator = storage.values().iterator();
		while(iterator.hasNext()) {
			EscalationRule rule = iterator.next();
			// Only delegation rules carry a delegate; other escalation rules are always kept.
			if (rule instanceof DelegationRule) {
				DelegationRule delegationRule = (DelegationRule) rule;
				if (delegationRule.getDelegate().equals(delegateName)) {
					iterator.remove();
				}
			}
		}
		
	}

	@Override
	public void updateEscalationRule(EscalationRule escalationRule)
			throws WorkListException {
		// Adds the rule if its identifier is new, otherwise replaces the stored one.
		if(storage.containsKey(escalationRule.getIdentifier())) {
			storage.remove(escalationRule.getIdentifier());
		}
		storage.put(escalationRule.getIdentifier(), escalationRule);
		
	}

	@Override
	public List<EscalationRule> getEscalationRulesForType(
			String typeID) throws WorkListException {
		WorkListEntryType type = RepositoryManager.getInstance().getWorkListTypeRepository().getWorkListType(typeID);
		List<EscalationRule> result = new ArrayList<EscalationRule>();
		// Follows the type's own escalation ID list in order; an ID with no stored rule adds null
		// to the result.
		for(String ruleID : type.getEscalationIDs()) {
			result.add(getEscalationRule(ruleID));
			
		}
		return result;
	}

	@Override
	public List<String> getTypeIDsForEscalation(String escalationID)
			throws WorkListException {
		List<String> result = new ArrayList<String>();
		List<WorkListEntryType> allTypes = RepositoryManager.getInstance().getWorkListTypeRepository().getWorkListEntryTypes();
		// Scans every type, so the result order follows the list the type repository returns.
		for(WorkListEntryType type : allTypes) {
			if (type.getEscalationIDs().contains(escalationID)) {
				result.add(type.getIdentifier());
			}
		}
		return result;
	}

}
