package ixvarex.worklist.controller;

import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

import java.util.ArrayList;
import java.util.List;

import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.model.EscalationRule;
import ixvarex.worklist.model.HandlingPermission;
import ixvarex.worklist.model.WorkListEntry;
import ixvarex.worklist.model.WorkListEntryType;
import ixvarex.worklist.monitor.EscalationRuleWorklist;
import ixvarex.worklist.monitor.HandlingPermissionWorklist;
import ixvarex.worklist.monitor.ItemWorklist;
import ixvarex.worklist.monitor.TypeWorklist;
import ixvarex.worklist.repositories.EscalationRepository;
import ixvarex.worklist.repositories.PermissionRepository;
import ixvarex.worklist.repositories.RepositoryManager;
import ixvarex.worklist.repositories.WorkListItemRepository;
import ixvarex.worklist.repositories.WorkListTypeRepository;

/**
 * Implementiert das WorklistAdministrationService Interface.
 * 
 *
 */
public class WorkListAdministrationServiceImpl implements WorkListAdministrationService {

	/**
	 * All four repositories are fetched when the instance is built, so RepositoryManager must be
	 * usable before this service is constructed.
	 */
	private PermissionRepository permissionRepo = RepositoryManager.getInstance().getPermissionRepository();
	private EscalationRepository escalationRepo = RepositoryManager.getInstance().getEscalationRepository();
	private WorkListTypeRepository typeRepo = RepositoryManager.getInstance().getWorkListTypeRepository();
	private WorkListItemRepository itemRepo = RepositoryManager.getInstance().getWorkListItemRepository();
	
	
	/**
	 * Konfiguriert diesen Service. Momentan nicht benutzt.
	 */
	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
		
	}
	
	/**
	 * Liefert alle HandlingPermissionWorklist-Objekte für einen bestimmten
	 * Benutzer/Credential-Wert zurück.
	 * 
	 * @param credential Der Credential-Wert
	 * @return List<HandlingPermissionWorklist> Alle verfügbaren Permissions
	 * @throws WorkListException
	 */
	public List<HandlingPermissionWorklist> getPermissionsForCredential(
			String credential) throws WorkListException {
		// Every method here follows one pattern: open a context, commit on success, roll back on
		// any exception, and always close. A WorkListException passes through unchanged; any other
		// exception is wrapped with the flag true.
		RuntimeContextHandle contextHandle  = RuntimeContext.createContext(true);
		try {
			List<HandlingPermissionWorklist> result = new ArrayList<HandlingPermissionWorklist>();
			// If converting any permission fails, the context is rolled back and no list is
			// returned, not even the converted part.
			for (HandlingPermission permission : permissionRepo.getHandlingPermissionsForCredential(credential)) {
				result.add(MonitorConverter.convertPermission(permission));
			}
			contextHandle.commit();
			return result;
		} catch (Exception e) {
			contextHandle.rollback();
			if (e instanceof WorkListException) {
				throw (WorkListException)e;
			} else {
				throw new WorkListException(e, true);
			}
		} finally {
			contextHandle.close();
		}
	}


	/**
	 * Liefert alle HandlingPermissionWorklist-Objekte für einen bestimmten Typ
	 * zurück.
	 * 
	 * @param type Der Ziel-Typ
	 * @return List<HandlingPermissionWorklist> Alle verfügbaren Permissions
	 * @throws WorkListException
	 */
	public List<HandlingPermissionWorklist> getPermissionsForType(String type)
			throws WorkListException {
		RuntimeContextHandle contextHandle  = RuntimeContext.createContext(true);
		try {
			List<HandlingPermissionWorklist> result = new ArrayList<HandlingPermissionWorklist>();
			// Same pattern as the lookup by credential, filtered by type id instead.
			for (HandlingPermission permission : permissionRepo.getHandlingPermissionsForType(type)) {
				result.add(MonitorConverter.convertPermission(permission));
			}
			contextHandle.commit();
			return result;
		} catch (Exception e) {
			contextHandle.rollback();
			if (e instanceof WorkListException) {
				throw (WorkListException)e;
			} else {
				throw new WorkListException(e, true);
			}
		} finally {
			contextHandle.close();
		}

	}

	/**
	 * Legt eine neue HandlingPermission an.
	 * 
	 * @param permission Die HandlingPermissionWorklist, die angelegt wird
	 * @throws WorkListException
	 */
	public void createHandlingPermission(HandlingPermissionWorklist permission)
			throws WorkListException {
		RuntimeContextHandle contextHandle  = RuntimeContext.createContext(true);
		try {
			// The monitor object is converted to the repository model before it is stored; a
			// conversion failure rolls back the context like a storage failure.
			permissionRepo.createHandlingPermission(MonitorConverter.convertPermissionWorklist(permission));
			contextHandle.commit();
		} catch (Exception e) {
			contextHandle.rollback();
			if (e instanceof WorkListException) {
				throw (WorkListException)e;
			} else {
				throw new WorkListException(e, true);
			}
		} finally {
			contextHandle.close();
		}
	}

	/**
	 * Löscht eine existierende HandlingPermission.
	 * 
	 * @param id Die ID der HandlingPermission
	 * @throws WorkListException
	 */
	public void deleteHandlingPermission(String id) throws WorkListException {
		RuntimeContextHandle contextHandle  = RuntimeContext.createContext(true);
		try {
			// The id is handed to the repository unchanged.
			permissionRepo.deletePermission(id);
			contextHandle.commit();
		} catch (Exception e) {
			contextHandle.rollback();
			if (e instanceof WorkListException) {
				throw (WorkListException)e;
			} else {
				throw new WorkListException(e, true);
			}
		} finally {
			contextHandle.close();
		}
	}


	/**
	 * Liefert alle verfügbaren EscalationRules zurück.
	 * 
	 * @return List<EscalationRuleWorklist> all EscalationRules
	 * @throws WorkListException
	 */
	public List<EscalationRuleWorklist> getAllEscalationRules()
			throws WorkListException {
		RuntimeContextHandle contextHandle  = RuntimeContext.createContext(true);
		try {
			List<EscalationRuleWorklist> result = new ArrayList<EscalationRuleWorklist>();
			// Each rule is converted to its monitor form; a single failed conversion discards the
			// whole list.
			for (EscalationRule esc : escalationRepo.getAllEscalationRules()) {
				result.add(MonitorConverter.convertEscalation(esc));
			}
			contextHandle.commit();
			return result;
		} catch (Exception e) {
			contextHandle.rollback();
			if (e instanceof WorkListException) {
				throw (WorkListException)e;
			} else {
				throw new WorkListException(e, true);
			}
		} finally {
			contextHandle.close();
		}

	}

	/**
	 * Legt eine neue EscalationRule an.
	 * 
	 * @param escalation Die EscalationRuleWorklist, die angelegt wird
	 * @throws WorkListException
	 */
	public void createEscalationRule(EscalationRuleWorklist escalation)
			throws WorkListException {
		RuntimeContextHandle contextHandle  = RuntimeContext.createContext(true);
		try {
			// Converted to the repository model first, as for permissions.
			escalationRepo.createEscalationRule(MonitorConverter.convertEscalationWorklist(escalation));
			contextHandle.commit();
		} catch (Exception e) {
			contextHandle.rollback();
			if (e instanceof WorkListException) {
				throw (WorkListException)e;
			} else {
				throw new WorkListException(e, true);
			}
		} finally {
			contextHandle.close();
		}
	}

	/**
	 * Löscht eine existierende EscalationRule.
	 * 
	 * @param id Die ID der EscalationRule
	 * @throws WorkListException
	 */
	public void deleteEscalationRule(String id) throws WorkListException {
		RuntimeContextHandle contextHandle  = RuntimeContext.createContext(true);
		try {
			escalationRepo.deleteEscalationRule(id);
			contextHandle.commit();
		} catch (Exception e) {
			contextHandle.rollback();
			if (e instanceof WorkListException) {
				throw (WorkListException)e;
			} else {
				throw new WorkListException(e, true);
			}
		} finally {
			contextHandle.close();
		}

	}

	/**
	 * Weist einem existierenden Typ eine Escalation zu.
	 * 
	 * @param escalationID Die ID der anzuhängenden Escalation
	 * @param worklistTypeID Die ID des Typs
	 */
	public void registerEscalationRuleForWorklistType(String escalationID, String worklistTypeID)
			throws WorkListException {
		RuntimeContextHandle contextHandle  = RuntimeContext.createContext(true);
		try {
			// The escalation id comes first, the type id second.
			typeRepo.addEscalationToType(escalationID, worklistTypeID);
			contextHandle.commit();
		} catch (Exception e) {
			contextHandle.rollback();
			if (e instanceof WorkListException) {
				throw (WorkListException)e;
			} else {
				throw new WorkListException(e, true);
			}
		} finally {
			contextHandle.close();
		}
	}

	/**
	 * Löst die Verknüpfung einer Escalation und eines Typs.
	 * 
	 * @param escalationID Die ID der zu lösenden Escalation
	 * @param worklistTypeID Die ID des Typs
	 */
	public void removeEscalationRuleForWorklistType(String escalationID,
			String worklistTypeID) throws WorkListException {
		RuntimeContextHandle contextHandle  = RuntimeContext.createContext(true);
		try {
			// Same argument order as for adding.
			typeRepo.removeEscalationFromType(escalationID, worklistTypeID);
			contextHandle.commit();
		} catch (Exception e) {
			contextHandle.rollback();
			if (e instanceof WorkListException) {
				throw (WorkListException)e;
			} else {
				throw new WorkListException(e, true);
			}
		} finally {
			contextHandle.close();
		}
	}

	public void releaseService() {
		
	}

	/**
	 * Liefert alle HandlingPermissions zurück.
	 * 
	 * @return List<HandlingPermissionWorklist> Alle verfügbaren Permissions
	 * @throws WorkListException
	 */
	public List<HandlingPermissionWorklist> getAllHandlingPermissions() throws WorkListException {
		RuntimeContextHandle contextHandle  = RuntimeContext.createContext(true);
		try {
			List<HandlingPermissionWorklist> result = new ArrayList<HandlingPermissionWorklist>();
			// Unlike the two lookups above, this returns permissions without any filter.
			for (HandlingPermission perm : permissionRepo.getAllHandlingPermissions()) {
				result.add(MonitorConverter.convertPermission(perm));
			}
			contextHandle.commit();
			return result;
		} catch (Exception e) {
			contextHandle.rollback();
			if (e instanceof WorkListException) {
				throw (WorkListException)e;
			} else {
				throw new WorkListException(e, true);
			}
		} finally {
			contextHandle.close();
		}
	}

	/**
	 * Liefert alle Worklistentypen zurück.
	 * 
	 * @return List<TypeWorklist> Alle verfügbaren Typen.
	 * @throws WorkListException
	 */
	public List<TypeWorklist> getAllTypes() throws WorkListException {
		RuntimeContextHandle contextHandle  = RuntimeContext.createContext(true);
		try {
			List<TypeWorklist> result = new ArrayList<TypeWorklist>();
			// Returns start types and the other types alike; the overload below filters them.
			for (WorkListEntryType type : typeRepo.getWorkListEntryTypes()) {
				result.add(MonitorConverter.convertType(type));
			}
			contextHandle.commit();
			return result;
		} catch (Exception e) {
			contextHandle.rollback();
			if (e instanceof WorkListException) {
				throw (WorkListException)e;
			} else {
				throw new WorkListException(e, true);
			}
		} finally {
			contextHandle.close();
		}
	}

	/**
	 * Liefert alle Worklisteentyp-Informationen zurück, gefiltert anhand der
	 * Boolean-Variable. Ist diese true, so bekommt man nur Typen, welche einen
	 * Prozess starten können, sonst nur die übrigen.
	 * 
	 * @param isStartType Boolean, ob nur StartType gefragt ist
	 * @return List<TypeWorklist> Alle verfügbaren Typen
	 * @throws WorkListException
	 */
	public List<TypeWorklist> getAllTypes(boolean isStartType)
			throws WorkListException {
		RuntimeContextHandle contextHandle  = RuntimeContext.createContext(true);
		try {
			List<TypeWorklist> result = new ArrayList<TypeWorklist>();
			for (WorkListEntryType type : typeRepo.getWorkListEntryTypes()) {
				// true keeps only types that can start a process, false keeps only the others, so
				// the two calls never return the same type.
				if (type.isCanStartProcess() == isStartType)
					result.add(MonitorConverter.convertType(type));
			}
			contextHandle.commit();
			return result;
		} catch (Exception e) {
			contextHandle.rollback();
			if (e instanceof WorkListException) {
				throw (WorkListException)e;
			} else {
				throw new WorkListException(e, true);
			}
		} finally {
			contextHandle.close();
		}
	}

	
	/**
	 * Aktualisiert eine existierende Permission
	 * 
	 * @param permission Objekt mit Update
	 * @throws WorkListException
	 */
	public void updatePermission(HandlingPermissionWorklist permission) throws WorkListException {
		RuntimeContextHandle contextHandle  = RuntimeContext.createContext(true);
		try {
			// The whole object is converted and handed on; which fields change is left to the
			// repository.
			permissionRepo.updateHandlingPermission(MonitorConverter.convertPermissionWorklist(permission));
			contextHandle.commit();
		} catch (Exception e) {
			contextHandle.rollback();
			if (e instanceof WorkListException) {
				throw (WorkListException)e;
			} else {
				throw new WorkListException(e, true);
			}
		} finally {
			contextHandle.close();
		}
	}

	/**
	 * Aktualisiert eine existierende Escalation.
	 * 
	 * @param rule Objekt mit Update
	 * @throws WorkListException
	 */
	public void updateEscalationRule(EscalationRuleWorklist rule) throws Exception {
		// Although declared to throw Exception, anything thrown inside the try block leaves as a
		// WorkListException.
		RuntimeContextHandle contextHandle  = RuntimeContext.createContext(true);
		try {
			escalationRepo.updateEscalationRule(MonitorConverter.convertEscalationWorklist(rule));
			contextHandle.commit();
		} catch (Exception e) {
			contextHandle.rollback();
			if (e instanceof WorkListException) {
				throw (WorkListException)e;
			} else {
				throw new WorkListException(e, true);
			}
		} finally {
			contextHandle.close();
		}
	}

	/**
	 * Liefert die einem Typ zugeordneten Eskalationen.
	 * 
	 * @param typeID ID des Typs
	 * @return List<EscalationRuleWorklist> Alle verfügbaren Eskalationen
	 * @throws WorkListException
	 */
	public List<EscalationRuleWorklist> getEscalationRulesForType(String typeID) throws WorkListException {
		RuntimeContextHandle contextHandle  = RuntimeContext.createContext(true);
		try {
			List<EscalationRuleWorklist> result = new ArrayList<EscalationRuleWorklist>();
			for (EscalationRule escalation : escalationRepo.getEscalationRulesForType(typeID)) {
				// The inner catch wraps a conversion failure the same way; the outer catch then
				// rolls back and rethrows it unchanged.
				try {
					result.add(MonitorConverter.convertEscalation(escalation));
				} catch (Exception e) {
					if (e instanceof WorkListException) {
						throw (WorkListException)e;
					} else {
						throw new WorkListException(e, true);
					}
				}
			}
			contextHandle.commit();
			return result;
		} catch (Exception e) {
			contextHandle.rollback();
			if (e instanceof WorkListException) {
				throw (WorkListException)e;
			} else {
				throw new WorkListException(e, true);
			}
		} finally {
			contextHandle.close();
		}
	}

	/**
	 * Liefert alle Typen hinter einer Eskalation.
	 * 
	 * @param escalationID ID der Escalation
	 * @return List<String> Liste an Typ-IDs
	 * @throws WorkListException
	 */
	public List<String> getTypeIDsForEscalation(String escalationID) throws WorkListException {
		RuntimeContextHandle contextHandle  = RuntimeContext.createContext(true);
		try {
			// The repository's list is returned as it is, not copied into a new one.
			List<String> result = escalationRepo.getTypeIDsForEscalation(escalationID);
			contextHandle.commit();
			return result;
		} catch (Exception e) {
			contextHandle.rollback();
			if (e instanceof WorkListException) {
				throw (WorkListException)e;
			} else {
				throw new WorkListException(e, true);
			}
		} finally {
			contextHandle.close();
		}
	}

	/**
	 * Liefert alle aktiven Items (Zustand "created").
	 * 
	 * @return List<ItemWorklist> Alle aktiven Items.
	 * @throws WorkListException
	 */
	public List<ItemWorklist> getAllActiveItems() throws WorkListException {
		RuntimeContextHandle contextHandle  = RuntimeContext.createContext(true);
		try {
			List<ItemWorklist> result = new ArrayList<ItemWorklist>();
			// Only items in state "created" are listed; items in waiting_success or
			// waiting_failure do not appear.
			for (WorkListEntry item : itemRepo.getPendingItemsWithState("created")) {
				result.add(MonitorConverter.convertItem(item));
			}
			contextHandle.commit();
			return result;
		} catch (Exception e) {
			contextHandle.rollback();
			if (e instanceof WorkListException) {
				throw (WorkListException)e;
			} else {
				throw new WorkListException(e, true);
			}
		} finally {
			contextHandle.close();
		}
	}

	/**
	 * Bricht eine Ausführung ab.
	 * 
	 * @param id ID des Items
	 * @throws WorkListException
	 */
	public void abortItem(String id) throws WorkListException {
		RuntimeContextHandle contextHandle  = RuntimeContext.createContext(true);
		try {
			// Runs the full failure path with a null exception: failure callbacks, state finished
			// and deletion. A failure anywhere in it rolls back this context.
			WorkListActionService service = (WorkListActionService)ServiceRegistry.getServiceInstance("WorkListActionService", WorkListActionService.class);
			service.onWorklistItemFailed(id, "Administrator aborted item from monitor", null);
			contextHandle.commit();
		} catch (Exception e) {
			contextHandle.rollback();
			if (e instanceof WorkListException) {
				throw (WorkListException)e;
			} else {
				throw new WorkListException(e, true);
			}
		} finally {
			contextHandle.close();
		}
	}

	/**
	 * Delegiert ein Item an einen anderen Benutzer.
	 * 
	 * @param itemID ID des Items
	 * @param credential Credential, an den die Ausführung delegiert wird
	 * @throws WorkListException
	 */
	public void delegateItem(String itemID, String credential)
			throws WorkListException {
		RuntimeContextHandle contextHandle  = RuntimeContext.createContext(true);
		try {
			WorkListService service = (WorkListService)ServiceRegistry.getServiceInstance("WorkListService", WorkListService.class);
			// Permission rules for the new credential are left to WorkListService.
			service.delegateItemToOtherCredential(itemID, credential);
			contextHandle.commit();
		} catch (Exception e) {
			contextHandle.rollback();
			if (e instanceof WorkListException) {
				throw (WorkListException)e;
			} else {
				throw new WorkListException(e, true);
			}
		} finally {
			contextHandle.close();
		}
	}

	/**
	 * Liefert alle Credentials, die für den angegebenen Typ zugelassen sind.
	 * 
	 * @param typeID ID des Typs
	 * @return List<String> Liste der Credential-IDs
	 * @throws WorkListException
	 */
	public List<String> getAllowedCredentials (String typeID)throws WorkListException {
		RuntimeContextHandle contextHandle  = RuntimeContext.createContext(true);
		// result is assigned only so it can be returned after the commit.
		List<String> result=null;
		try {
			WorkListService service = (WorkListService)ServiceRegistry.getServiceInstance("WorkListService", WorkListService.class);
			result = service.getAllowedCredentialsForType(typeID);
			contextHandle.commit();
			return result;
		} catch (Exception e) {
			contextHandle.rollback();
			if (e instanceof WorkListException) {
				throw (WorkListException)e;
			} else {
				throw new WorkListException(e, true);
			}
		} finally {
			contextHandle.close();
		}
	}

}
