package ixvarex.worklist.controller;

import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.PrincipalReference;
import emds.epi.impl.util.ClassLoaderHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import ixvarex.worklist.controller.listener.SOAPCallBackHandler;
import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.model.ParameterDeclaration;
import ixvarex.worklist.model.ParameterInstance;
import ixvarex.worklist.model.ParameterType;
import ixvarex.worklist.model.WorkListEntry;
import ixvarex.worklist.model.WorkListEntryType;
import ixvarex.worklist.repositories.RepositoryManager;
import ixvarex.worklist.repositories.WorkListItemRepository;
import ixvarex.worklist.repositories.WorkListTypeRepository;

/**
 * Implementiert das WorklistActionService Interface
 *
 */
public class WorkListActionServiceImpl implements WorkListActionService {

	private static Logger logger = Logger.getLogger("emds.epi");
	
	private WorkListItemRepository repository;

	/**
	 * Shared by every instance because both are static; callbacks maps a listener identifier to
	 * its listener, and a later put under the same key replaces the earlier listener.
	 */
	private static Map<String , WorkListItemStateListener> callbacks;
	private static WorkListItemStartListener startListener;
	
	/**
	 * Standardkonstruktor. Initialisiert wichtige Datenstrukturen.
	 */
	public WorkListActionServiceImpl() throws WorkListException {
		// Created only on the first construction, so later instances keep the listeners that are
		// already registered.
		if(callbacks == null){
			callbacks = new HashMap<String , WorkListItemStateListener>();
		}
	}
	
	public void startup() throws WorkListException {

		
	}

	
	/**
	 * Konfiguriert das Service
	 */
	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
		// Must run before any onWorklist method, since those read the repository through this
		// field.
		repository = RepositoryManager.getInstance().getWorkListItemRepository();
		
		ConfigurationElement startCallbackElement = configurationElement.getChild("start-callback");
		// Replaces any start listener set earlier through setStartCallback, for all instances.
		startListener = ClassLoaderHelper.loadTypedClassFromConfiguration(startCallbackElement, WorkListItemStartListener.class);
		
		for(ConfigurationElement elem : configurationElement.getChildElements("callback")){
			WorkListItemStateListener callback = ClassLoaderHelper.loadTypedClassFromConfiguration(elem, WorkListItemStateListener.class);
			// Keyed by the listener's own identifier; a second listener with the same identifier
			// replaces the first.
			callbacks.put(callback.getIdentifier(), callback);
		}
	}

	
	/**
	 * Reagiert auf das Starten eines Worklisteneintrags und delegiert an den
	 * registrierten Start-Listener.
	 */
	@Override
	public void onWorklistStarted(String identifier,Map<String, Object> params, PrincipalReference principal)
			throws WorkListException {
		// Without a start listener the call fails with the flag false, whereas the completion path
		// below passes true where it allows a retry.
		if(startListener != null){
			startListener.onStart(identifier,params, principal);
		}else{
			throw new WorkListException("No start listener was registered", false);
		}

	}

	/**
	 * Reagiert auf den erfolgreichen Abschluss eines Worklisteneintrags.
	 */
	@Override
	public void onWorklistItemCompleted(String identifier, Map<String, Object> resultVariables, Map<String, String> controlProps,
			PrincipalReference principal, int resultCode, String resultLabel) throws WorkListException {
		// Entry and type are loaded first and the permission check follows, so nothing is written
		// for a principal that may not handle the item.
		WorkListEntry entry = repository.getWorkListEntry(identifier);
		WorkListTypeRepository typeRepo = RepositoryManager.getInstance().getWorkListTypeRepository();
		WorkListEntryType type = typeRepo.getWorkListType(entry.getWorkListEntryTypeID());
		//Prüfe, ob der User dieses Item bearbeiten darf.
		WorkListService worklistService = (WorkListService) ServiceRegistry.getServiceInstance( "WorkListService", WorkListService.class);
		worklistService.canHandleWorkItem(principal, entry); //wirft eine Exception
		// Replaced by an empty map so the credential keys below can still be stored.
		if(controlProps==null)
			controlProps = new HashMap<String, String>();
		//Bei Boolean, Integer und Double setzen wir einen Default-Wert (false, 0, 0.0), damit
		//entweder der gesetzte Wert oder mindestens der Default-Wert mitgegeben wird.
		List<ParameterDeclaration> parameters = type.getParameters();
		if (parameters != null) {
				for (ParameterDeclaration paramDecl : parameters) {
					// Only declarations whose direction is false are read from resultVariables;
					// all others are left out of the entry here.
					if (paramDecl.getDirection() == false) {
						String parName  = paramDecl.getName();
						Object value = resultVariables.get(parName);
						ParameterType parType = paramDecl.getType();
						// A missing Boolean, Integer or Double gets its default written back into
						// resultVariables too, so the callbacks see it; a missing value of any
						// other type stays absent and is not added to the entry.
						if (value == null) {
							if (parType == ParameterType.Boolean) {
								value = Boolean.FALSE;
								resultVariables.put(parName, value);
							} else if (parType == ParameterType.Integer) {
								value = new Integer(0);
								resultVariables.put(parName, value);
							} else if (parType == ParameterType.Double) {
								value = new Double(0.00);
								resultVariables.put(parName, value);
							}
						} else {
							//wenn wir einen String finden, versuchen wir diesen in einen Boolean, Integer oder Double
							//umzuwandeln, wenn dies für den Parameter vorgesehen ist.
							if (value instanceof String) {
								try {
									// parseBoolean never throws: only "true" in any letter case
									// gives true, so "yes" becomes false.
									if (parType == ParameterType.Boolean) {
										String strVal = ((String)value).trim();
										value = Boolean.parseBoolean(strVal);
										resultVariables.put(parName, value);
									} else if (parType == ParameterType.Integer) {
										String strVal = ((String)value).trim();
										// Blank becomes 0 and " 42 " becomes 42; "1.5" throws and
										// ends in the catch below.
										if(strVal.isEmpty()){
											value = new Integer(0);
										}else{
											value = new Integer(strVal);
										}
										resultVariables.put(parName, value);
									} else if (parType == ParameterType.Double) {
										String strVal = ((String)value).trim();
										if(strVal.isEmpty()){
											value = new Double(0.00);
										}else{
											// A decimal comma is accepted, so "3,5" gives 3.5;
											// "1.234,5" becomes "1.234.5", throws and ends in the
											// catch below.
											strVal = strVal.replace(',', '.');
											value = new Double(strVal);
										}
										resultVariables.put(parName, value);
									}
								} catch (Exception e) {
									// A value that cannot be parsed is logged, removed from
									// resultVariables and not added to the entry; the remaining
									// parameters are still processed.
									logger.log(Level.WARNING, "Parameter " + parName + " has invalid value " + value, e);
									resultVariables.remove(parName);
									value = null;
								}
							}
						}
						// Non-string values of any type reach the entry unconverted.
						if (value != null)
							entry.addParameter(new ParameterInstance(paramDecl, value));
					}
				}
		}
		// Overwrites any CREDENTIAL_ID or CREDENTIAL_NAME the caller put into controlProps.
		if(principal!=null){
			controlProps.put("CREDENTIAL_ID", principal.getPrincipalIdentifier());
			controlProps.put("CREDENTIAL_NAME", principal.getDisplayName());
		}
		//controlProps speichern
		entry.setResponseProperties(controlProps);
		entry.setResultCode(resultCode);
		entry.setResultLabel(resultLabel);
		// Entry data is stored and the state set to waiting_success before any callback runs.
		repository.updateWorkListEntry(entry);

		//Zustandsübergang auf waiting_success, um zu markieren, dass die Analyse noch nicht abgeschlossen ist
		repository.setItemState("waiting_success", identifier);
		//Retry Spalten initialisieren
		repository.initRetryColumns(identifier);
		
		// trySuccess reloads the entry by its identifier, so it sees the update stored above; if
		// it throws, signalizeDeleted is not reached.
		try {
			//Callbacks zum Versenden der Erfolgsmeldung aufrufen
			trySuccess(entry.getIdentifier(), resultVariables,
					entry.getResultCode(), entry.getResultLabel(), entry.getResponseProperties());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Failed to complete worklist entry", e);
			//wir erlauben immer einen Retry
			throw new WorkListException("Completion of worklist item failed. ", e, true);
		}

		//Worklisteneintrag als gelöscht signalisieren
		WorkListService service = (WorkListService) ServiceRegistry.getServiceInstance( "WorkListService", WorkListService.class);
		// By now trySuccess has set the entry to finished and deleted it; false marks the success
		// path, the failure path passes true.
		service.signalizeDeleted(entry, false);
		
	}

	
	/**
	 * Reagiert auf den fehlerhaften Abschluss eines Worklisteneintrags.
	 */
	@Override
	public void onWorklistItemFailed(String identifier, String description, Exception e) throws WorkListException {
		
		//Worklisteneintrag suchen
		WorkListEntry entry = repository.getWorkListEntry(identifier);
		//Fehlergrund mitspeichern
		entry.setFailureCause(e);
		// The exception may be null; the administrative abort passes none.
		entry.setErrorDescription(description);
		repository.updateWorkListEntry(entry);
		//Zustandsübergang auf waiting_failure, um zu markieren,
		//dass die Analyse noch nicht abgeschlossen ist
		repository.setItemState("waiting_failure", identifier);
		//Retry Spalten initialisieren
		repository.initRetryColumns(identifier);
		
		try {
			//Callbacks zum Versenden der Fehlermeldung aufrufen
			tryFailure(identifier, description, e);
		} catch (Exception x) {
			logger.log(Level.SEVERE, "Failed to complete worklist entry", x);
			throw new WorkListException("Completion of worklist item failed. ", x, true);
		}

		//Merkmal wird gesetzt, dass der Worklisteneintrag gelöscht ist
		WorkListService service = (WorkListService) ServiceRegistry.getServiceInstance( "WorkListService", WorkListService.class);
		service.signalizeDeleted(entry, true);
	}

	/**
	 * Meldet ein Callback für einen Worklistentyp an
	 */
	public void registerCallback(String callbackID, WorkListItemStateListener callback) throws WorkListException {
		// A null id or listener is rejected; an existing id is replaced without notice.
		if(callback==null || callbackID==null)
			throw new WorkListException("Can not register callback: callback or callbackID is null!",false);
		callbacks.put(callbackID, callback);
	}

	/**
	 * registriert einen Anwendungsspezifischen Soap-Verbindungspunkt
	 */
	public void registerSoapCallback(String applicationID, String endpoint, String userName, String password)
			throws WorkListException {
		// A null or empty application id or endpoint returns without registering anything and
		// without an exception.
		if((applicationID==null)||(applicationID.isEmpty()))
			return;
		if((endpoint==null)||(endpoint.isEmpty()))
			return;
		try{
			SOAPCallBackHandler soapCallback = new SOAPCallBackHandler(endpoint, userName, password, applicationID);
			// Stored in the same map as the configured listeners, so an application id equal to a
			// configured listener's identifier replaces that listener.
			callbacks.put(applicationID, soapCallback);
		}catch(Exception e){
			throw new WorkListException(e, false);
		}
		
	}
	
	/**
	 * Führt ein Callback für einen Worklistenintrag bei erfolgreichem
	 * Abschluss aus
	 */
	private void trySuccess(String entryID, Map<String , Object> resultVariables, int resultCode, String resultLabel, Map<String , String> controlProps)
			throws Exception {

		// Callback rules: "all" calls every registered listener in HashMap order; an unregistered
		// id throws before the state changes; a null or empty id calls no listener, but the entry
		// is still finished and deleted. If a listener throws, the listeners after it are not
		// called and the entry is neither finished nor deleted.
		WorkListEntry entry = repository.getWorkListEntry(entryID);
		CallbackInfo callbackInfo = entry.getCallbackInfo();
		String callbackID = callbackInfo.getCallbackIdentifier();
		
		//Wenn All gesetzt wurde, werden alle gebunden Callbacks aufgerufen
		//Ist ein angegebenes Callback nicht registriert, wird eine Exception geworfen
		if("all".equals(callbackID)){
			for(WorkListItemStateListener cb:callbacks.values())
				cb.onSuccess(entryID, resultVariables, callbackInfo, resultCode, resultLabel, controlProps);
		}else if(callbackID!=null && !callbackID.isEmpty()){
			WorkListItemStateListener callback = callbacks.get(callbackID);
			if(callback==null){
				throw new WorkListException("No callback with id " + callbackID + " was registered", true);
			}
			callback.onSuccess(entryID, resultVariables, callbackInfo, resultCode, resultLabel, controlProps);
		}
		
		//Erfolgreich abgearbeiteten Zustand zurückmelden
		repository.setItemState("finished", entryID);

		// Runs only after the state has been set to finished.
		repository.deleteWorkListEntry(entryID);

	}

	
	/**
	 * Führt die Fehlerbehandlung bei fehlgeschlagener Ausführung eines
	 * Worklisteneintrags durch
	 */
	private void tryFailure(String entryID, String description, Exception e) throws Exception {

		// Same callback rules as trySuccess, applied to onFailure.
		WorkListEntry entry = repository.getWorkListEntry(entryID);
		CallbackInfo callbackInfo = entry.getCallbackInfo();
		String callbackIdent = callbackInfo.getCallbackIdentifier();
	
		//Wenn All gesetzt wurde, werden alle gebunden Callbacks aufgerufen
		//Ist ein angegebenes Callback nicht registriert, wird eine Exception geworfen
		if("all".equals(callbackIdent)){
			for(WorkListItemStateListener cb:callbacks.values())
				cb.onFailure(entryID, description, e, callbackInfo);
		}else if(callbackIdent!=null && !callbackIdent.isEmpty()){
			WorkListItemStateListener callback = callbacks.get(callbackIdent);
			if(callback==null){
				throw new WorkListException("No callback with id " + callbackIdent + " was registered", true);
			}
			callback.onFailure(entryID, description, e, callbackInfo);
		}
		
		//Abgearbeiteten Zustand zurückmelden
		repository.setItemState("finished", entryID);
		
		repository.deleteWorkListEntry(entryID);
	}
	
	public void releaseService() {
		
	}


	/**
	 * Shared by all instances; null is accepted, after which onWorklistStarted throws.
	 */
	public void setStartCallback(WorkListItemStartListener callback)
			throws WorkListException {
		startListener = callback;
		
	}

}
