package ixvarex.worklist.controller;

/**
 * The class implements an enumeration for different 
 * signal actions.
 *
 */
public enum SignalAction {

	/**
	 * Someting has been added.
	 */
	ADDED,
	/**
	 * Something has been deleted.
	 */
	DELETED,

	/**
	 * The types of the used start processes
	 * have been changed.
	 */
	TYPECHANGED,
	
}
