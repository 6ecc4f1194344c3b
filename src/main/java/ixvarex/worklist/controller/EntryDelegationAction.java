package ixvarex.worklist.controller;

import ixvarex.worklist.model.WorkListEntry;

/**
 * Helper class, representing a delegated entry.
 * The delegated entry has to be buffered; when the execution 
 * of the handler method is possible, the handling can take place.
 *
 */
public class EntryDelegationAction {

	private SignalAction signalAction;
	private WorkListChangeListener listener;
	private boolean showOtherPage;
	
	public EntryDelegationAction(SignalAction signalAction, WorkListChangeListener listener, 
			boolean showOtherPage) {
		this.signalAction = signalAction;
		this.listener = listener;
		this.showOtherPage = showOtherPage;
	}

	/**
	 * Calls the listener method matching the signal action
	 * with the given entry.
	 * @param entry
	 */
	public void executeListenerMethod(WorkListEntry entry) {
		// The action is fixed at construction. TYPECHANGED ignores the entry, and showOtherPage is
		// passed on only for DELETED.
		switch (this.signalAction) {
		case ADDED:
			this.listener.somethingAdded(entry);
			break;
		case DELETED:
			this.listener.somethingDeleted(entry, showOtherPage);
			break;
		case TYPECHANGED:
			this.listener.processStartTypesChanged();
			break;
		default:
			break;
		}
	}

}
