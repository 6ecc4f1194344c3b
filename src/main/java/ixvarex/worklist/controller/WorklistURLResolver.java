package ixvarex.worklist.controller;

import ixvarex.worklist.failure.WorkListException;

/**
 * Resolves the external URL of a human interaction.
 */
public interface WorklistURLResolver {
	String getExternalURL(String identifier) throws WorkListException;
}
