package ixvarex.worklist.controller;

import emds.epi.decl.server.security.PrincipalReference;

import java.io.Serializable;
import java.util.Map;

import ixvarex.worklist.failure.WorkListException;

/**
 * A callback told when a user starts a process from a start type.
 */
public interface WorkListItemStartListener extends Serializable {
	void onStart(String typeIdentifier, Map<String, Object> parameters, PrincipalReference principal)
			throws WorkListException;
}
