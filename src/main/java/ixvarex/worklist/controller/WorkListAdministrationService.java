/*
 * Declares the monitor's administration operations, which work on the monitor's own classes
 * (HandlingPermissionWorklist, EscalationRuleWorklist, TypeWorklist, ItemWorklist) rather than the
 * model classes. Permissions, rules, types and items are named by string identifiers. Escalation
 * rules are linked to types through a separate registration, and getEscalationRulesForType and
 * getTypeIDsForEscalation read that link from either side.
 */
package ixvarex.worklist.controller;

import emds.epi.decl.server.baseservices.Service;

import java.util.List;

import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.monitor.EscalationRuleWorklist;
import ixvarex.worklist.monitor.HandlingPermissionWorklist;
import ixvarex.worklist.monitor.ItemWorklist;
import ixvarex.worklist.monitor.TypeWorklist;

/**
 * The monitor's administration of permissions, escalation rules, types and items.
 */
public interface WorkListAdministrationService extends Service {
	List<HandlingPermissionWorklist> getPermissionsForCredential(String credential) throws WorkListException;

	List<HandlingPermissionWorklist> getPermissionsForType(String type) throws WorkListException;

	void createHandlingPermission(HandlingPermissionWorklist permission) throws WorkListException;

	void deleteHandlingPermission(String id) throws WorkListException;

	List<EscalationRuleWorklist> getAllEscalationRules() throws WorkListException;

	void createEscalationRule(EscalationRuleWorklist escalation) throws WorkListException;

	void deleteEscalationRule(String id) throws WorkListException;

	/**
	 * The rule identifier comes first and the type identifier second; both are plain strings, so
	 * swapping them still compiles.
	 */
	void registerEscalationRuleForWorklistType(String escalationID, String worklistTypeID) throws WorkListException;

	void removeEscalationRuleForWorklistType(String escalationID, String worklistTypeID) throws WorkListException;

	List<HandlingPermissionWorklist> getAllHandlingPermissions() throws WorkListException;

	List<TypeWorklist> getAllTypes() throws WorkListException;

	/**
	 * @param isStartType true: only the types that start a process; false: only the others
	 */
	List<TypeWorklist> getAllTypes(boolean isStartType) throws WorkListException;

	void updatePermission(HandlingPermissionWorklist permission) throws WorkListException;

	/**
	 * This is the only method here that declares the broad Exception instead of WorkListException,
	 * so callers must catch Exception.
	 */
	void updateEscalationRule(EscalationRuleWorklist rule) throws Exception;

	List<EscalationRuleWorklist> getEscalationRulesForType(String typeID) throws WorkListException;

	List<String> getTypeIDsForEscalation(String escalationID) throws WorkListException;

	List<ItemWorklist> getAllActiveItems() throws WorkListException;

	void abortItem(String id) throws WorkListException;

	/**
	 * Both arguments are plain strings: the item identifier comes first and the credential second.
	 */
	void delegateItem(String itemID, String credential) throws WorkListException;

	List<String> getAllowedCredentials(String typeID) throws WorkListException;
}
