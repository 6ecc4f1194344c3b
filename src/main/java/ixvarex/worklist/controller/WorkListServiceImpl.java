/*
 * Manages worklist entries, their types, resource bundles and handling permissions, storing them
 * in repositories obtained from RepositoryManager and resolving users and groups through the
 * platform SecurityService. loadConfiguration must run before most other methods, because it fills
 * the repository fields and the URL resolver. startup then registers a periodic timer job that
 * calls doCheckEscalations, which applies the overdue abort, delegation or mail rules and stores
 * each entry's next escalation time. Creating, delegating and removing entries or types queue
 * change signals through a UI callback handler. Registered change listeners are consulted to
 * decide whether another client holds a lock on an item.
 */
package ixvarex.worklist.controller;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.ScenarioInfo;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.SecGroup;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.decl.server.security.PrincipalReference;
import emds.epi.decl.server.security.PrincipalReferenceImpl;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.decl.server.state.ServerLifecycle;
import emds.epi.decl.server.timer.PeriodicallyTimer;
import emds.epi.decl.server.timer.TimerFactory;
import emds.epi.decl.server.timer.TimerJob;
import emds.epi.decl.server.timer.TimerService;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.timer.TimerJobIDGenerator;
import emds.epi.impl.util.ClassLoaderHelper;
import emds.util.Duration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.model.AbortRule;
import ixvarex.worklist.model.ColumnMetaData;
import ixvarex.worklist.model.DelegationRule;
import ixvarex.worklist.model.EMailRule;
import ixvarex.worklist.model.EscalationRule;
import ixvarex.worklist.model.HandlingPermission;
import ixvarex.worklist.model.ParameterDeclaration;
import ixvarex.worklist.model.ParameterInstance;
import ixvarex.worklist.model.ResourceBundle;
import ixvarex.worklist.model.WorkListEntry;
import ixvarex.worklist.model.WorkListEntryType;
import ixvarex.worklist.repositories.EscalationRepository;
import ixvarex.worklist.repositories.PermissionRepository;
import ixvarex.worklist.repositories.RepositoryManager;
import ixvarex.worklist.repositories.ResourceRepository;
import ixvarex.worklist.repositories.WorkListItemRepository;
import ixvarex.worklist.repositories.WorkListTypeRepository;
import ixvarex.worklist.util.DateWrapper;
import ixvarex.worklist.util.TimeUtil;

/**
 * Facade to the worklist management components
 */
public class WorkListServiceImpl implements WorkListService {
	private static Logger logger=Logger.getLogger("emds.runtime");
	/**
	 * Polling interval in milliseconds for the escalation timer, 60000 by default. It is static,
	 * so a value read by any constructor applies to every instance, and startup reads it when it
	 * builds the timer.
	 */
	private static int WORK_PAUSE=60000;
	/**
	 * Stays null when no securityController element is configured, and getSecurityHandler then
	 * returns null.
	 */
	private SecurityController securityController;
	private MailNotification notification=new MailNotification();
	private WorkListItemRepository repository;
	private WorkListTypeRepository config;
	private ResourceRepository resourceRep;
	private PermissionRepository permissionRepo;
	/**
	 * Mandatory: loadConfiguration throws a ConfigurationException when it is not configured.
	 */
	private WorklistURLResolver urlCallback;
	private WorkListUICallbackHandler callbackManager;
	
	/**
	 * Shared by registering, removing and snapshot code, which all synchronize on this list object
	 * itself.
	 */
	private List<WorkListChangeListener> currentListeners;

	public WorkListServiceImpl() throws WorkListException {
		if (this.currentListeners==null) this.currentListeners=new ArrayList<WorkListChangeListener>();
		this.callbackManager=new WorkListUICallbackHandler(this);
		// Reads the optional interval setting, for example " 30000 ", trimmed to 30000 ms. Any
		// failure, such as a missing service or a non-numeric value, is swallowed and the previous
		// WORK_PAUSE is kept.
		try{
			EnvironmentSettingsService service=(EnvironmentSettingsService) ServiceRegistry.getServiceInstance("EnvironmentSettingsService", EnvironmentSettingsService.class);
			String retry=service.getParameterValue("Worklist.escalation.timer_wait");
			if (retry!=null){
				WORK_PAUSE=Integer.parseInt(retry.trim());
			}
		}catch(Exception e){}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void loadConfiguration(ConfigurationElement configurationElement)
			throws Exception {
		// Must run before the getInstance calls below, which read the repositories built from this
		// configuration.
		RepositoryManager.initialize(configurationElement);
		this.repository=RepositoryManager.getInstance().getWorkListItemRepository();
		this.config=RepositoryManager.getInstance().getWorkListTypeRepository();
		this.resourceRep=RepositoryManager.getInstance().getResourceRepository();
		this.permissionRepo=RepositoryManager.getInstance().getPermissionRepository();
		//setup security controller
		ConfigurationElement securityConfig=configurationElement.getChild("securityController");
		if (securityConfig!=null){
			this.securityController=ClassLoaderHelper.loadTypedClassFromConfiguration(securityConfig, SecurityController.class);
		}
		
		ConfigurationElement urlCallbackConfig=configurationElement.getChild("urlCallbackResolver");
		// The repository fields are already assigned when this check throws, so a failed load
		// still leaves them set.
		if (urlCallbackConfig!=null){
			this.urlCallback=ClassLoaderHelper.loadTypedClassFromConfiguration(urlCallbackConfig, WorklistURLResolver.class);
		}else{
			throw new ConfigurationException("Failed to start worklist service. urlCallbackResolver not configured");
		}
	}

	@Override
	public WorklistURLResolver getWorklistURLResover() {
		return this.urlCallback;
	}
	
	@Override
	public void startup() throws WorkListException {
		// When no timer service is registered, escalation polling is skipped silently, but the
		// action service below is still started.
		TimerFactory timerFactory=(TimerFactory) ServiceRegistry.getServiceInstance("TimerService", TimerFactory.class);
		if (timerFactory!=null){
			TimerJob timerJob=new EscalationPollingJob();
			TimerService timerService=timerFactory.lookupService(QualityOfService.VOLATILE);
			// The period comes from WORK_PAUSE, so the interval setting must be read by a
			// constructor before startup to take effect.
			PeriodicallyTimer timer=new PeriodicallyTimer("Escalation job", -1, Duration.fromMillis(WORK_PAUSE));
			try {
				timerService.registerTimerJob(timerJob, timer);
			} catch (EpiBaseException e) {
				throw new WorkListException(e,true);
			}
		}
		// Cast to the implementation class because startup is called on it directly.
		WorkListActionServiceImpl worklistActionServiceImpl=(WorkListActionServiceImpl) ServiceRegistry.getServiceInstance("WorkListActionService", WorkListActionServiceImpl.class);
		worklistActionServiceImpl.startup();
	}
	
	
	/**
	 * Returns a snapshot taken under the lock, so callers can iterate while other threads register
	 * or remove listeners without holding the lock.
	 */
	List<WorkListChangeListener> getCopyOfListeners(){
		synchronized (this.currentListeners) {
			return new ArrayList<WorkListChangeListener>(this.currentListeners);
		}
	}
	

	@Override
	public void installWorklistEntryType(WorkListEntryType typeToInstall)
			throws WorkListException {
		// Queues the type change signal through the callback handler before the repository write.
		this.callbackManager.sendStartTypeChangeSignalAtTransactionEnd(typeToInstall);
		this.config.createWorkListEntryType(typeToInstall,true);
	}
	
	/**
	 * Unlike install and remove, an update queues no type change signal.
	 */
	@Override
	public void updateWorklistEntryType(WorkListEntryType type)
			throws WorkListException {
		this.config.updateWorkListEntryType(type);
	}
	
	public void installResourceBundle(ResourceBundle bundle) throws WorkListException {
		this.resourceRep.createResourceBundle(bundle,true);
	}
	
	/**
	 * Removes a given resource bundle from the worklist runtime. Does not remove
	 * or undeploy the resource itself.
	 * 
	 * @param identifier
	 *            Bundle-ID to remove
	 * @throws WorkListException
	 */
	public void removeResourceBundle(String identifier)
			throws WorkListException{
		this.resourceRep.deleteResourceBundle(identifier);
	}
	
	@Override
	public void removeWorklistEntryType(String identifier)
			throws WorkListException {
		// Loads the type before deleting it, so the queued signal carries the full type object.
		WorkListEntryType toDelete=this.getWorkListEntryType(identifier);
		this.callbackManager.sendStartTypeChangeSignalAtTransactionEnd(toDelete);
		this.config.deleteWorkListEntryType(identifier);

	}

	/**
	 * Only checks for an '@' character; a null address is rejected.
	 */
	private boolean isValidMail(String mailAdress){
		if (mailAdress!=null && mailAdress.contains("@")) return true;
		return false;
	}
	
	/**
	 * Collects mail recipients, using a credential's or group's description as its address. A
	 * found credential yields at most itself. Otherwise the identifier is tried as a group, which
	 * adds the group itself, with no unique name, plus each member whose description holds an '@'.
	 * Entries without a valid address are dropped, so the list may be empty.
	 */
	private List<MailRecipient> getDescriptionOfSecurity(String credentialIdentifier) throws WorkListException {
		SecurityService service = (SecurityService) ServiceRegistry
				.getServiceInstance("SecurityService", SecurityService.class);
		NamedReference<Credential> ref=ReferenceFactory.createNamedReferenceUniqueName(credentialIdentifier, Credential.class);
		List<MailRecipient> result=new ArrayList<MailRecipient>();
		try {
			Credential cred = service.lookupCredential(ref);
			if (cred != null) {
				if (isValidMail(cred.getDescription())) result.add(new MailRecipient(cred.getNamedReference().getUniqueName(), cred.getName(), cred.getDescription()));
			} else if (cred == null || cred.getDescription() == null) {
				SecGroup group = service.getGroup(credentialIdentifier);
				if (group != null) {
					if (isValidMail(group.getDescription())) result.add(new MailRecipient(null, group.getName(), group.getDescription()));
					NamedReference<SecGroup> groupRef=ReferenceFactory.createNamedReferenceUniqueName(credentialIdentifier, SecGroup.class);
					for (Credential credential:service.getMembersOfGroup(groupRef)){
						if (isValidMail(credential.getDescription())) result.add(new MailRecipient(credential.getNamedReference().getUniqueName(), credential.getName(), credential.getDescription()));
					}
				}
			}
		} catch (EpiBaseException e) {
			throw new WorkListException("Failed to load mail recipients", e, true);
		}
		return result;
	}

	/**
	 * No security lookup is done at all while notification is disabled.
	 */
	private void notifyRecipientOfItem(String credentialID, WorkListEntry entry) throws WorkListException {
		if (this.notification.isNotificationEnabled()){
			this.notification.sendEmailAtTransactionEnd(getDescriptionOfSecurity(credentialID), entry);
		}
	}
	
	
	/**
	 * Resolves a name to a principal. A name without the "WORKLIST:" prefix is looked up as a user
	 * in the WORKLIST scenario, then as a group. A prefixed name is taken as a full user unique
	 * name, then as a group named by the part after the first colon. For example "WORKLIST:sales"
	 * with no such user resolves to group "sales" with identifier "<scenarioID>:sales" and the
	 * user flag false. Every failure, including a null name, ends in a WorkListException.
	 */
	private PrincipalReference obtainCredentialIdentifier(String credentialID) throws WorkListException {
		SecurityService service=(SecurityService) ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
		//try to interpret as user:
		try{
			if (!credentialID.startsWith("WORKLIST:")){
				NamedReference<Credential> credentialReference= service.lookupCredential("WORKLIST", credentialID);
				if (credentialReference!=null){
					Credential cred=service.lookupCredential(credentialReference);
					return new PrincipalReferenceImpl(credentialReference.getUniqueName(),cred.getName(),true);
				}
				//try as group:
				SecGroup secGroup=service.lookupGroup("WORKLIST",credentialID);
				if (secGroup!=null){
					return new PrincipalReferenceImpl(secGroup.getProcessScenarioID()+":"+secGroup.getName(), secGroup.getName(), false);
				}	
			}else{
				NamedReference<Credential> credentialReference= ReferenceFactory.createNamedReferenceUniqueName(credentialID,Credential.class);
				Credential cred=service.lookupCredential(credentialReference);
				if (cred!=null){
					return new PrincipalReferenceImpl(credentialReference.getUniqueName(),cred.getName(),true);
				}

				//try as group:
				SecGroup secGroup=service.lookupGroup("WORKLIST",credentialID.substring(credentialID.indexOf(":")+1));
				if (secGroup!=null){
					return new PrincipalReferenceImpl(secGroup.getProcessScenarioID()+":"+secGroup.getName(), secGroup.getName(), false);
				}	
			}
			
		}catch(Exception e){
			throw new WorkListException("Failed to infer credential "+credentialID, e, true);
		}
		// Reached when neither a user nor a group matched.
		throw new WorkListException("Failed to infer credential "+credentialID, true);
	}
	
	/**
	 * Verifies that a principal still exists. Users are looked up by their full unique name. A
	 * group is only checked when its identifier contains a colon, using the name after the first
	 * colon in the WORKLIST scenario; a group identifier without a colon passes unchecked.
	 */
	private void checkPrincipalReferenceValid(PrincipalReference principalReference) throws WorkListException {
		SecurityService service=(SecurityService) ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
		if (principalReference==null){
			throw new WorkListException("Invalid principal reference. It is null.", true);
		}
		try{
			if (principalReference.isUser()){
				//lookup user:
				Credential cred= service.lookupCredential(
						ReferenceFactory.createNamedReferenceUniqueName(principalReference.getPrincipalIdentifier(), Credential.class)
				);
				if (cred==null){
					throw new WorkListException("Invalid user reference. User not found.", true);
				}
			}else{
				//lookup group:
				String groupName=principalReference.getPrincipalIdentifier();
				int idx=groupName.indexOf(':');
				if (groupName.contains(":")){
					groupName=groupName.substring(idx+1);
					SecGroup group= service.lookupGroup("WORKLIST", groupName);
					if (group==null){
						throw new WorkListException("Invalid group reference. Group not found.", true);
					}
				}
			}
		}catch(EpiBaseException e){
			throw new WorkListException("Failed to verify principal reference", e, true);
		}
	}
	
	/**
	 * Draws the next identifier from the HILO strategy and replaces every '/' with '-', so "12/7"
	 * becomes "12-7".
	 */
	private String getNextUniqueIdentifier() throws WorkListException{
		IdentityService sequenceService=(IdentityService)ServiceRegistry.getServiceInstance("IdentityService", IdentityService.class);
		try {
			String id=sequenceService.getStrategy("HILO").getStringIdentifier("HUMAN", "HUMAN");
			return id.replaceAll("/", "-");
		} catch (EpiBaseException e) {
			throw new WorkListException(e,true);
		}
	}

	/**
	 * Compute the earliest escalation time for the entry that is not before the given reference time.
	 * 
	 * @param entry The worklist entry
	 * @param referenceTimeForEscalation Escalation times before this timestamp are ignored
	 * @return The next escalation timestamp, or null 
	 * @throws WorkListException
	 */
	private DateWrapper computeNextExpiration(WorkListEntry entry, long referenceTimeForEscalation) throws WorkListException {
		// Each rule expires at creation time plus its expiration converted to milliseconds. Rules
		// earlier than the reference are skipped and the earliest remaining time wins. Example:
		// created at t, rules of 10 and 30 minutes, reference t+15min: the 10 minute rule is
		// skipped and t+30min is returned. The result is null when the type lists no escalations
		// or all have passed.
		List<String> escalationIDs=RepositoryManager.getInstance().getWorkListTypeRepository().getWorkListType(entry.getWorkListEntryTypeID()).getEscalationIDs();
		List<EscalationRule> escalations=new ArrayList<EscalationRule>();
		EscalationRepository repository=RepositoryManager.getInstance().getEscalationRepository();
		if (escalationIDs==null){
			return null;
		}
		for (String escalationID:escalationIDs){
			escalations.add(repository.getEscalationRule(escalationID));
		}
		if (escalations!=null && !escalations.isEmpty()){
			DateWrapper creationDate = entry.getCreationDate();
			DateWrapper nextEscalation=null;
			for (EscalationRule rule:escalations){
				DateWrapper currentRuleEscalationDate=new DateWrapper(creationDate.getTime()+TimeUtil.getTimeInMillis( rule.getExpirationTime(), rule.getUnit()));
				if ( currentRuleEscalationDate.getTime() <referenceTimeForEscalation){
					continue; //rule already expired before the reference time
				}
				if (nextEscalation==null || currentRuleEscalationDate.getUtilDate().before(nextEscalation.getUtilDate())){
					nextEscalation=currentRuleEscalationDate;
				}
			}
			return nextEscalation;	
		}
		return null;
	}

	
	/**
	 * Allocates the identifier first, so it is consumed even when a later check throws. The
	 * principal is resolved from userName only when none is passed. It must be valid and appear in
	 * the allowed list of the type. The entry is stored together with its first escalation time
	 * measured from now; then the mail is queued and the added signal is sent.
	 */
	@Override
	public String createWorklistEntry(String userName,
			String typeID, String description, int priority, Map<String,Object> parameters,CallbackInfo callbackInfo,	String itemName, PrincipalReference principal) throws WorkListException {
		String identifier=getNextUniqueIdentifier();
		String credentialID=null;
		if (principal==null){
			principal=obtainCredentialIdentifier(userName);
		}
		checkPrincipalReferenceValid(principal);
		credentialID=principal.getPrincipalIdentifier();
		if (!getAllowedCredentialsForType(typeID).contains(credentialID)){
			throw new WorkListException("Credential is not allowed to handle this type! Item can not be created",true);
		}
		
		List<ParameterDeclaration> paramDecls=this.config.getWorkListType(typeID).getParameters();
		List<ParameterInstance> paramInst=new ArrayList<ParameterInstance>();
		if (paramDecls!=null){
			// Only declarations whose direction flag is true get an instance, valued from
			// parameters by declaration name; a missing key yields a null value. parameters must
			// be non-null when any such declaration exists.
			for (ParameterDeclaration decl:paramDecls){
				if (decl.getDirection() == true){
					paramInst.add(new ParameterInstance(decl, parameters.get(decl.getName())));
				}
			}
		}
		WorkListEntry entry=new WorkListEntry(identifier, description,priority,credentialID,typeID,paramInst,itemName);
		entry.setCallbackInfo(callbackInfo);
		repository.createWorkListEntry(entry, computeNextExpiration(entry, System.currentTimeMillis()));
		notifyRecipientOfItem(credentialID,entry);
		
		signalizeAdded(entry);
		return identifier;
	}

	
	@Override
	public List<WorkListEntry> getPendingWorklistEntries(String credentialID)
			throws WorkListException {
		// Runs the read in its own runtime context: commit on success, rollback on any exception,
		// close in every case. WorkListExceptions are rethrown unchanged and other exceptions are
		// wrapped.
		RuntimeContextHandle handle=RuntimeContext.createContext(true);
		List<WorkListEntry> result=null;
		try{
			result=this.repository.getWorkListEntriesForCredential(credentialID);
			handle.commit();
		}catch(Exception e){
			handle.rollback();
			if (e instanceof WorkListException){
				throw ((WorkListException)e);
			}
			throw new WorkListException(e,true);
		}finally{
			handle.close();
		}
		return result;
	}

	@Override
	public WorkListEntryType getWorkListEntryType(String identifier) throws WorkListException {
		return this.config.getWorkListType(identifier);
	}

	/**
	 * Returns the unique names of the user's groups. Throws when the identifier names no
	 * credential, for example a group identifier; checkItemIsLocked depends on catching that.
	 */
	@Override
	public List<String> getUserGroups(String userID) throws WorkListException {
		SecurityService service=(SecurityService) ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
		List<String> result=new ArrayList<String>();
		Credential credential;
		try {
			credential = service.lookupCredential(ReferenceFactory.createNamedReferenceUniqueName(userID, Credential.class));
		} catch (Exception e) {
			throw new WorkListException(e,true);
		}
		if (credential==null){
			throw new WorkListException("Credential not found or not a user", true);
		}
		for (NamedReference<SecGroup> name:credential.getGroups()){
			result.add(name.getUniqueName());
		}
		return result;
	}

	/**
	 * Returns the identifiers of all principals allowed to handle the given type: the credentials
	 * and groups holding a handling permission, plus all worklist credentials that are members
	 * of a permitted group.
	 * @see ixvarex.worklist.controller.WorkListService#getAllowedCredentialsForType(java.lang.String)
	 */
	@Override
	public List<String> getAllowedCredentialsForType(String identifier)
			throws WorkListException {
		SecurityService service=(SecurityService) ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
		RepositoryManager manager=RepositoryManager.getInstance();
		PermissionRepository permissionrep=manager.getPermissionRepository();
		List<HandlingPermission> permissions=permissionrep.getHandlingPermissionsForType(identifier);
		List<String> names= new ArrayList<String>();
		List<String> resultNames= new ArrayList<String>();
		// Only permissions whose mode is true count.
		for (HandlingPermission hp:permissions){
			if (hp.getMode()){
				names.add(hp.getCredentialID());
			}
		}
		List<Credential> credentials;
		try {
			credentials = service.getCredentials("WORKLIST");
		} catch (EpiBaseException e) {
			throw new WorkListException(e,true);
		}
		// A member is added once for each permitted group it belongs to, so duplicates are
		// possible. Example: permissions for group G and user U, with credential A in G, give [A,
		// G, U]; the direct identifiers are appended last.
		for (Credential credential:credentials){
			if (credential.getGroups()!=null){
				for (NamedReference<SecGroup> group:credential.getGroups()){
					if (names.contains(group.getUniqueName())){
						resultNames.add(credential.getNamedReference().getUniqueName());
					}
				}
			}
		}
		resultNames.addAll(names);
		return resultNames;
	}

	@Override
	public List<WorkListEntry> getAllEntriesForUser(String userName)
			throws WorkListException {
		// Combines the user's own entries with each group's entries; every lookup opens its own
		// runtime context.
		List<WorkListEntry> result = new ArrayList<WorkListEntry>(getPendingWorklistEntries(userName));
		for (String g : getUserGroups(userName)) {
			result.addAll(getPendingWorklistEntries(g));
		}
		return result;
	}

	@Override
	public void delegateItemToOtherCredential(String entryID,
			String credentialName) throws WorkListException {
		WorkListEntry entry = this.repository.getWorkListEntry(entryID);
		// Captured before the change so the delegated signal can name the previous holder.
		String oldCredential = entry.getCredential();
		// A target outside the allowed list throws and leaves the entry unchanged.
		if (getAllowedCredentialsForType(entry.getWorkListEntryTypeID()).contains(credentialName)) {
			entry.setCredential(credentialName);
			this.repository.updateWorkListEntry(entry);
			signalizeDelegated(entry, oldCredential);
		} else {
			throw new WorkListException("Credential " + credentialName + " not allowed to handle item of type "
					+ entry.getWorkListEntryTypeID(), true);
		}

	}


	@Override
	public boolean checkItemIsLocked(WorkListChangeListener owner, WorkListEntry entry) throws WorkListException {
		// An item counts as locked when any other listener with a related credential reports a
		// lock. Related means the same credential, or one is a group of the other. Example: entry
		// held by group G, listener for user U in G. The first lookup fails because G is not a
		// user and counts as no match; U's groups then contain G, so that listener is asked.
		for (WorkListChangeListener listener : getCopyOfListeners()) {
			if (listener==owner) continue; //skip own handle: if the item is locked, it is locked by somebody else! 
			boolean groupContains = false;
			try {
				groupContains = getUserGroups(entry.getCredential()).contains(listener.getCredential());
			} catch (WorkListException e) {
				groupContains = false;
			}
			if (!groupContains) {
				try {
					groupContains = getUserGroups(listener.getCredential()).contains(entry.getCredential());
				} catch (WorkListException e) {
					groupContains = false;
				}
			}
			if (entry.getCredential().equals(listener.getCredential()) || groupContains) {
				if (listener.isWorkitemLocked(entry.getIdentifier())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The three signal methods only queue the signal with the callback handler.
	 */
	@Override
	public void signalizeAdded(WorkListEntry entry) {
		this.callbackManager.sendAddedSignalAtTransactionEnd(entry);
	}

	@Override
	public void signalizeDeleted(WorkListEntry entry, boolean showOtherPage) {
		this.callbackManager.sendDeletedSignalAtTransactionEnd(entry,showOtherPage);
	}

	@Override
	public void signalizeDelegated(WorkListEntry entry, String oldCredential) {
		this.callbackManager.sendDelegatedSignalAtTransactionEnd(entry,oldCredential);
	}

	@Override
	public void removeListener(WorkListChangeListener listener) {
		synchronized (currentListeners) {
			this.currentListeners.remove(listener);
		}
	}

	@Override
	public void registerListener(WorkListChangeListener listener) {
		synchronized (currentListeners) {
			this.currentListeners.add(listener);
		}
		
	}

	/**
	 * userName must be in the same form as the identifiers returned by
	 * getAllowedCredentialsForType, or no type matches. The whole scan runs in one runtime context
	 * with the same commit and rollback handling as getPendingWorklistEntries.
	 */
	@Override
	public List<WorkListEntryType> getStartProcessTypesForUser(String userName)
	throws WorkListException {
		RuntimeContextHandle handle=RuntimeContext.createContext(true);
		List<WorkListEntryType> allTypes= null;
		List<WorkListEntryType> result= new ArrayList<WorkListEntryType>();
		try{
			allTypes=this.config.getWorkListEntryTypes();
			for (WorkListEntryType type:allTypes){
				if (type.isCanStartProcess() && getAllowedCredentialsForType(type.getIdentifier()).contains(userName)){
					result.add(type);
				}
			}
			handle.commit();
		}catch(Exception e){
			handle.rollback();
			if (e instanceof WorkListException){
				throw ((WorkListException)e);
			}
			throw new WorkListException(e,true);
		}finally{
			handle.close();
		}
		return result;
	}

	
	
	
	/**
	 * Plain repository read; it opens no runtime context of its own.
	 */
	@Override
	public WorkListEntry getWorkListEntry(String identifier)
			throws WorkListException {
		return this.repository.getWorkListEntry(identifier);
	}
	
	
	@Override
	public void doCheckEscalations() throws WorkListException {
		// One timestamp serves both the query and every rule window, so a rule expiring exactly at
		// this time is skipped by performEscalation and by computeNextExpiration alike. It is then
		// stored as the next time and handled by the following poll.
		long escalationTime=System.currentTimeMillis();
		List<String> escalationId=this.repository.getEscalatedItems(escalationTime);
		for (String worklistEntryId:escalationId){
			performEscalation(worklistEntryId, escalationTime);
			// Reloaded with the null-tolerant lookup, because an abort rule may already have
			// removed the entry.
			WorkListEntry entry=this.repository.getWorkListEntryWithNull(worklistEntryId);
			if (entry!=null){ //null may happen if the escalation already removed the entry
				// Stores the earliest rule time not before this poll, or null when no rule
				// remains.
				this.repository.updateEscalationTime(worklistEntryId,computeNextExpiration(entry, escalationTime));
			}
		}
	}
	
	/**
	 * Process the escalation rules of the entry's type that have expired before the reference time and not before the
	 * entry's stored escalation time; the rules that expired earlier ran at an earlier escalation
	 * @param entryID
	 * @param referenceTimeForEscalation
	 * @throws WorkListException
	 */
	private void performEscalation(String entryID, long referenceTimeForEscalation) throws WorkListException{
		// Runs rules whose time lies in the window from the stored escalation time, inclusive, up
		// to the reference, exclusive. Example: stored t+10min, reference t+35min, rules of 10, 30
		// and 60 minutes: the 10 and 30 minute rules run, and the 60 minute rule is left for
		// later.
		WorkListEntry entry=getWorkListEntry(entryID);
		DateWrapper escalationTime=this.repository.getEscalationTime(entryID);
		List<String> escalationIDs=RepositoryManager.getInstance().getWorkListTypeRepository().getWorkListType(entry.getWorkListEntryTypeID()).getEscalationIDs();
		List<EscalationRule> escalations=new ArrayList<EscalationRule>();
		EscalationRepository repository=RepositoryManager.getInstance().getEscalationRepository();
		for (String escalationID:escalationIDs){
			escalations.add(repository.getEscalationRule(escalationID));
		}
		for (EscalationRule rule:escalations){
			long ruleEscalationTime=entry.getCreationDate().getTime()+TimeUtil.getTimeInMillis(rule.getExpirationTime(),rule.getUnit());
			if (ruleEscalationTime>=escalationTime.getTime() && ruleEscalationTime <referenceTimeForEscalation){
				doEscalation(rule,entry);
			}
		}
	}

	
	/**
	 * Abort rules report the item as failed to the action service. Delegation goes through the
	 * registered WorkListService, not this object directly, and so applies the allowed credential
	 * check. Any other rule must be an EMailRule, or the cast fails.
	 */
	private void doEscalation(EscalationRule rule, WorkListEntry entry) throws WorkListException{
		if (rule instanceof AbortRule){
			WorkListActionService service=(WorkListActionService) ServiceRegistry.getServiceInstance("WorkListActionService", WorkListActionService.class);
			service.onWorklistItemFailed(entry.getIdentifier(), "Abort rule executed for this entry",null);
		}else if (rule instanceof DelegationRule){
			WorkListService service=(WorkListService) ServiceRegistry.getServiceInstance("WorkListService", WorkListService.class);
			service.delegateItemToOtherCredential(entry.getIdentifier(), ((DelegationRule)rule).getDelegate());
		}else{
			MailNotification mailNotification=new MailNotification();
			mailNotification.sendEscalationMail((EMailRule)rule, entry);
		}
	}

	@Override
	public void releaseService() {
		//nothing to do yet...		
	}
	
	/**
	 * Timer job that runs one escalation check per tick and wraps WorkListException in a
	 * TechnicalException. It reports no re-execution on error, no binding to the original node, no
	 * target node, and global uniqueness. Each instance gets its own generated identifier with the
	 * ESCALATION_POLLING_ prefix.
	 */
	private class EscalationPollingJob implements TimerJob{
		private static final long serialVersionUID = 1L;
		String ID=TimerJobIDGenerator.generateID("ESCALATION_POLLING_");
		
		EscalationPollingJob() {
			
		}
		
		@Override
		public void execute() throws EpiBaseException {
			try{
				doCheckEscalations();
			}catch(WorkListException e){
				throw new TechnicalException(e,true);
			}
		}

		@Override
		public String getIdentifier() {
			return ID;
		}

		@Override
		public String getDescription() {
			return "Escalation listener job";
		}

		@Override
		public boolean reExecuteOnError() {
			return false;
		}

		@Override
		public boolean isBoundToOriginalNode() {
			return false;
		}

		@Override
		public String inferTargetNode() {
			return null;
		}

		@Override
		public boolean isGloballyUniqueTimer() {
			return true;
		}
	}

	/**
	 * Writes the entry as given; no change signal is sent.
	 */
	@Override
	public void updateWorklistEntry(WorkListEntry entry )
			throws WorkListException {
		this.repository.updateWorkListEntry(entry);
	}

	@Override
	public void cleanUpAllForGroup(String groupID) throws WorkListException {
		// Removes each type through removeWorklistEntryType, so every removal also queues a type
		// change signal.
		for (String typeID:this.config.getTypeIDsForGroup(groupID)){
			this.removeWorklistEntryType(typeID);
		}		
	}

	@Override
	public void cleanUpAll() throws WorkListException {
		// Types are removed one by one first so their signals are queued. The bulk deletes that
		// follow then clear resources, types, escalation rules, permissions and items.
		for (WorkListEntryType type:this.config.getWorkListEntryTypes()){
			this.removeWorklistEntryType(type.getIdentifier());
		}
		this.resourceRep.deleteAll();
		this.config.deleteAll();
		RepositoryManager.getInstance().getEscalationRepository().deleteAll();
		RepositoryManager.getInstance().getPermissionRepository().deleteAll();
		RepositoryManager.getInstance().getWorkListItemRepository().deleteAll();
	}
	
	/**
	 * Returns null instead of throwing when the token cannot be decoded.
	 */
	@Override
	public Map<String, String> decodeRequestToken(String requestToken) {
		try {
			return RequestTokenManager.decodeRequestToken(requestToken);
		} catch (WorkListException e) {
			return null;
		}
	}
	
	@Override
	public SecurityController getSecurityHandler() {
		return this.securityController;
	}
	
	@Override
	public void addHandlingPermission(HandlingPermission permission) throws WorkListException {
		this.permissionRepo.createHandlingPermission(permission);
	}
	
	/**
	 * Returns the permissions stored for the type as they come from the repository, including
	 * those whose mode is false.
	 */
	@Override
	public List<HandlingPermission> obtainAllHandlingPermissions(String worklistType) throws WorkListException {
		return this.permissionRepo.getHandlingPermissionsForType(worklistType);
	}

	/**
	 * Returns the identifiers of the type's escalation rules, or an empty list when the repository
	 * returns null.
	 */
	@Override
	public List<String> obtainAllEscalationRules(String worklistType) throws WorkListException {
		List<String> assocEscalations= new ArrayList<String>();
		List<EscalationRule> escalations=RepositoryManager.getInstance().getEscalationRepository().getEscalationRulesForType(worklistType);
		if (escalations==null) return assocEscalations;
		for (EscalationRule rule:escalations){
			assocEscalations.add(rule.getIdentifier());
		}
		return assocEscalations;
	}
	
	@Override
	public List<ColumnMetaData> getTableSettings(String tableName, String userCredential) {
		// A failure is logged and rolled back, and null is returned instead of throwing.
		RuntimeContextHandle handle=RuntimeContext.createContext(true);
		List<ColumnMetaData> result=null;
		try{
			result=RepositoryManager.getInstance().getTableSettingsRepository().getTableSettings(tableName, userCredential);
			handle.commit();
		}catch(Exception e){
			handle.rollback();
			logger.log(Level.SEVERE,"Failed to store table settings",e);
		}finally{
			handle.close();
		}
		return result;
	}

	@Override
	public void storeTableSettings(List<ColumnMetaData> columnDefinition, String tableName, String userCredential) {
		// A failure is logged and rolled back, and it is not reported to the caller.
		RuntimeContextHandle handle=RuntimeContext.createContext(true);
		try{
			RepositoryManager.getInstance().getTableSettingsRepository().storeTableSettings(columnDefinition, tableName, userCredential);
			handle.commit();
		}catch(Exception e){
			logger.log(Level.SEVERE,"Failed to store table settings",e);
			handle.rollback();
		}finally{
			handle.close();
		}
	}

   @Override
   public boolean isOwnerActive(String ownerScenario) {
      // Answers false when the server lifecycle service is present but not running, or when the
      // scenario lookup fails. Without a lifecycle service, only the scenario's active flag
      // decides.
      PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService",
            PersistenceService.class);
      ServerLifecycle serverLifecycle=(ServerLifecycle) ServiceRegistry.getServiceInstance("ServerLifecycle",
            ServerLifecycle.class);
      ScenarioInfo info;
      try {
         if (serverLifecycle!=null && !serverLifecycle.isRunning()) return false;
         info = persistenceService.getScenarioInfo(ownerScenario);
      } catch (EpiBaseException e) {
         return false;
      }
      return info.isActive();
   }
   
   /**
    * Requires a "WORKLIST:" prefix and throws otherwise. The answer is true only when a credential
    * with exactly this unique name exists.
    */
   private boolean isOwnedByUser(WorkListEntry entry) throws WorkListException{
	   SecurityService service=(SecurityService) ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
	   String credentialRef=entry.getCredential();
	   if (!credentialRef.startsWith("WORKLIST:")){
		   throw new WorkListException("Invalid credential identifier", true);
	   }
	   try {
		   NamedReference<Credential> ref=ReferenceFactory.createNamedReferenceUniqueName(credentialRef,Credential.class);
		   return service.lookupCredential(ref)!=null;
	   } catch (EpiBaseException e) {
		   throw new WorkListException("Failed to lookup credential",e,true);
	   }
   }
   

   /**
    * Returns normally when access is allowed and throws otherwise. For a user-owned entry, only
    * the exact holder may handle it. For any other entry, the principal must appear in the allowed
    * list of the entry's type.
    */
   @Override
   public void canHandleWorkItem(PrincipalReference principal, WorkListEntry entry) throws WorkListException {
	   if (isOwnedByUser(entry)){
	   	   if (!entry.getCredential().equals(principal.getPrincipalIdentifier())){
	   		   throw new WorkListException("Current client is not allowed to access the given entry", true);
	   	   }   
	   }else{
		   List<String> allowedCredentials=getAllowedCredentialsForType(entry.getWorkListEntryTypeID());
		   if (!allowedCredentials.contains(principal.getPrincipalIdentifier())){
	   		   throw new WorkListException("Current client is not allowed to access the given entry", true);
	   	   }
	   }
   }

	/**
	 * Stores the link between a rule and a type in the type repository. computeNextExpiration and
	 * performEscalation read it through the type's escalation IDs.
	 */
	@Override
	public void registerEscalationRuleForWorklistType(String escalationID, String worklistTypeID)
			throws WorkListException {
		this.config.addEscalationToType(escalationID, worklistTypeID);
	}

	
}
