package ixvarex.worklist.controller;

import ixvarex.worklist.model.WorkListEntry;

/**
 * A client (UI) watching the worklist of one credential.
 */
public interface WorkListChangeListener {
	String getCredential();

	boolean isWorkitemLocked(String identifier);

	void somethingAdded(WorkListEntry entry);

	void somethingDeleted(WorkListEntry entry, boolean showOtherPage);

	void processStartTypesChanged();
}
