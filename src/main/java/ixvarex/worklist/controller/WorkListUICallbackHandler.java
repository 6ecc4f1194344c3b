package ixvarex.worklist.controller;

import emds.epi.impl.context.ContextExec;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.context.TransactionAdapter;
import emds.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.model.WorkListEntry;
import ixvarex.worklist.model.WorkListEntryType;

/**
 * This class provides methods to execute the callback-methods of the
 * registered {@link WorkListChangeListener} instances.
 */
public class WorkListUICallbackHandler {

	private WorkListServiceImpl worklistService;

	/**
	 * The service supplies the listener list, the group lookups and the allowed credentials per
	 * type.
	 */
	public WorkListUICallbackHandler(WorkListServiceImpl worklistService){
		this.worklistService = worklistService;
	}
	
    /**
     * Searches the worklist listeners which should be notified of a worklist change
     * for a specific entry. A listener is notified if
     * (a) the credential of the listener is equal to the credential of the entry, or
     * (b) the groups of the entry credential contain the listener credential or,
     *     the other way round, the groups of the listener credential contain
     *     the entry credential.
     * @param action the signal to send
     * @param entry the changed entry
     * @param otherPage passed on to each created action
     * @return the actions for the matching listeners
     */
	private List<EntryDelegationAction> findListenersByCredential(
			SignalAction action, WorkListEntry entry,
			boolean otherPage) {
		// A listener gets at most one action here. A failed group lookup counts as "no relation",
		// so an entry is still delivered to a listener whose credential matches it exactly.
		List<EntryDelegationAction> result = new ArrayList<EntryDelegationAction>();
		for (WorkListChangeListener listener: 
			this.worklistService.getCopyOfListeners()){
			boolean groupContains = false;
			try {
				groupContains = this.worklistService.getUserGroups(entry.getCredential()).
						contains(listener.getCredential());
			} catch (WorkListException e){}
			// The reverse lookup runs only when the entry's groups did not already contain the
			// listener credential.
			if (!groupContains){
				try {
					groupContains = this.worklistService.getUserGroups(listener.getCredential()).
							contains(entry.getCredential());
				} catch (WorkListException e){}
			}
			if (entry.getCredential().equals(listener.getCredential()) ||
					groupContains){
				result.add(
						new EntryDelegationAction(action, listener, otherPage));
			}
		}
		return result;
	}
	
	/**
	 * All actions run in one new context, after the current work is done. They commit together or
	 * roll back together. The first action that throws stops the rest, and the failure is only
	 * logged.
	 */
	public void executeAsPostProcessingStep(final WorkListEntry entry,
			final List<EntryDelegationAction> entryActions){
		//run the listener calls as a post-processing step
		RuntimeContext.obtainContext().addPostProcessing(new ContextExec() {
			@Override
			public void executeMethod() throws Exception {
				//create a context
				RuntimeContextHandle handle = RuntimeContext.createContext(false);
				try {
					for (EntryDelegationAction action : entryActions){
						action.executeListenerMethod(entry);
					}
					handle.commit();
				} catch (Exception ex){
					handle.rollback();
					LogHelper.logError("WorkListServer: Failed to call the listeners of work item " + entry.getIdentifier(), ex);
				} finally {
					handle.close();
				}
			}
		});
	}
	
	/**
	 * The listener list is collected now, when the change happens, but it is executed only when
	 * the registered transaction member is closed.
	 */
	private void executeAtTransactionEnd(final WorkListEntry entry,
			final List<EntryDelegationAction> entryActions){
		//execute at transaction end, only if the protocol state is 1
		RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
			@Override
			public void close() {
				if (getProtocollState() == 1){
					WorkListUICallbackHandler.this.executeAsPostProcessingStep(entry, entryActions);
				}
			}
		});
	}
	
	/**
	 * Unlike the credential-based search, a failing allowed-credentials lookup is not swallowed
	 * here. It propagates to the caller.
	 */
	public List<EntryDelegationAction> collectCallbacksForStartTypeChange(WorkListEntryType typeToNotify) throws WorkListException{
		List<EntryDelegationAction> result = new ArrayList<EntryDelegationAction>();
		// A type that cannot start processes yields an empty list, so no listener is called.
		if (!typeToNotify.isCanStartProcess()){
			return result;
		}
		for (WorkListChangeListener listener: 
			this.worklistService.getCopyOfListeners()){
			if (this.worklistService.getAllowedCredentialsForType(typeToNotify.getIdentifier()).
					contains(listener.getCredential())){
				result.add(
						new EntryDelegationAction(SignalAction.TYPECHANGED, listener, false));
			}
		} //for-listenerloop
		return result;
	}
	
	/**
	 * Fires an event which signals that the start-permission for this entrytype changed,
	 * to all listeners whose credential is allowed for this type.
	 * @param typeToNotify if this type is not able to start processes, no listener is notified
	 * @throws WorkListException
	 */
	public void sendStartTypeChangeSignalAtTransactionEnd(final WorkListEntryType typeToNotify) 
			throws WorkListException {
		// Null is passed as the entry because a type change has no entry. Every action then
		// receives null.
		executeAtTransactionEnd(null, collectCallbacksForStartTypeChange(typeToNotify));
	}
	
	public void sendDeletedSignalAtTransactionEnd(final WorkListEntry entry,
			boolean otherPage){
		executeAtTransactionEnd(entry,
				findListenersByCredential(SignalAction.DELETED, entry, otherPage));
	}
	
	public void sendAddedSignalAtTransactionEnd(final WorkListEntry entry){
		executeAtTransactionEnd(entry,
				findListenersByCredential(SignalAction.ADDED, entry, false));
	}

	public void sendDelegatedSignalAtTransactionEnd(final WorkListEntry entry,
			final String oldCredential){
		executeAtTransactionEnd(entry, collectListenersForDelegatedSignal(entry, oldCredential));
	}

	/**
	 * Creates and returns the listener-list which receives a delegated-signal.
	 * The listeners of the old AND the new credential are used.
	 * @param entry the delegated entry, carrying the new credential
	 * @param oldCredential the credential before the delegation
	 * @return the actions for the matching listeners
	 */
	private List<EntryDelegationAction> collectListenersForDelegatedSignal(WorkListEntry entry,
			String oldCredential) {
		// One listener can receive two actions: DELETED, marked as other page, followed by ADDED.
		List<EntryDelegationAction> result = new ArrayList<EntryDelegationAction>();
		//a) Listeners of the old credential, or whose groups contain the old credential,
		//receive the entry as "deleted".
		//b) Listeners of the new credential, or related to it (or to the old credential)
		//by group, receive the entry as "added".
		for (WorkListChangeListener listener: 
			this.worklistService.getCopyOfListeners()){
			//get the groups of the listener
			boolean groupContains = false;
			boolean isInOldCredentialGroup = false;
			List<String> listenerGroups = null;
			// If this lookup fails, listenerGroups stays null, the contains calls below throw, and
			// those exceptions are swallowed.
			try {
				listenerGroups = this.worklistService.getUserGroups(listener.getCredential());
			} catch (WorkListException e){}
			try {
				groupContains = this.worklistService.getUserGroups(entry.getCredential()).
						contains(listener.getCredential());
			} catch (WorkListException e){}
			if (!groupContains){ //this didn't work
				try {
					groupContains = listenerGroups.contains(entry.getCredential());
					if (!groupContains){
						// A listener whose groups contain the old credential also counts for
						// ADDED. Example: old "g", new "u", listener "x" with groups ["g"].
						// Listener "x" gets DELETED and then ADDED.
						groupContains = listenerGroups.contains(oldCredential);
					}
				} catch (Exception e){}
			}
			// The null check is needed because the lookup above may have failed.
			isInOldCredentialGroup = listenerGroups != null && listenerGroups.contains(oldCredential);
			if (oldCredential.equals(listener.getCredential()) ||
					//old credential was group, and new user was member of group
					isInOldCredentialGroup){
				result.add(
						new EntryDelegationAction(SignalAction.DELETED, listener, true));
			}
			if (entry.getCredential().equals(listener.getCredential()) || groupContains){
				result.add(new EntryDelegationAction(SignalAction.ADDED, listener, false));
			}
		} //for
		return result;
	}
	
}
