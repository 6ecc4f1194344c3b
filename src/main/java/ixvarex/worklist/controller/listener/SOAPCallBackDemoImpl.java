/*
 * Gives the worklist item state and start listener interfaces bodies that do nothing under one
 * fixed identifier, so configuration, release, start, success and failure calls are all accepted
 * and ignored.
 */
package ixvarex.worklist.controller.listener;

import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.security.PrincipalReference;

import java.util.Map;

import ixvarex.worklist.controller.CallbackInfo;
import ixvarex.worklist.controller.WorkListItemStartListener;
import ixvarex.worklist.controller.WorkListItemStateListener;

/**
 * Empty implementation of the worklist item state and start listeners.
 */
public class SOAPCallBackDemoImpl implements WorkListItemStateListener, WorkListItemStartListener {

	private static final long serialVersionUID = -637417872010812945L;

	public void releaseService() {
	}

	public void loadConfiguration(ConfigurationElement configurationElement)
			throws Exception {
	}

	@Override
	public String getIdentifier() {
		// A constant, so every instance reports the same identifier whatever configuration was
		// loaded.
		return "SOAPDemo";
	}

	@Override
	public void onFailure(String entryIdentifier, String description,
			Exception e, CallbackInfo callbackInfo) throws Exception {
	}

	@Override
	public void onStart(String entryIdentifier,
			Map<String, Object> resultParameters, PrincipalReference principal) {
	}

	/**
	 * Declares Exception but never throws; the result code, label and control map passed in are
	 * dropped.
	 */
	@Override
	public void onSuccess(String entryIdentifier,
			Map<String, Object> resultParameters, CallbackInfo callbackInfo,
			int resultcode, String resultLabel, Map<String, String> controlPropy) throws Exception {
	}

}
