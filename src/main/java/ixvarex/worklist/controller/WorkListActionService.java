/*
 * Declares the three entry points for reporting a process start, a completed item and a failed
 * item, each named by an identifier string and each able to throw WorkListException.
 */
package ixvarex.worklist.controller;

import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.security.PrincipalReference;

import java.util.Map;

import ixvarex.worklist.failure.WorkListException;

/**
 * Starts processes and completes or fails worklist items, telling the registered callbacks.
 */
public interface WorkListActionService extends Service {
	void onWorklistStarted(String identifier, Map<String, Object> params, PrincipalReference principal)
			throws WorkListException;

	/**
	 * The result and control maps have the same types as the resultParameters and
	 * controlProperties arguments of WorkListItemStateListener.onSuccess.
	 */
	void onWorklistItemCompleted(String identifier, Map<String, Object> resultVariables,
			Map<String, String> controlProps, PrincipalReference principal, int resultCode, String resultLabel)
			throws WorkListException;

	/**
	 * Unlike the other two methods, this one takes no principal.
	 */
	void onWorklistItemFailed(String identifier, String description, Exception e) throws WorkListException;
}
