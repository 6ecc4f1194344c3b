package ixvarex.worklist.controller;

import java.io.Serializable;
import java.util.Map;

/**
 * A callback told when a worklist item is completed or fails.
 */
public interface WorkListItemStateListener extends Serializable {
	String getIdentifier();

	void onSuccess(String entryIdentifier, Map<String, Object> resultParameters, CallbackInfo callbackInfo,
			int resultCode, String resultLabel, Map<String, String> controlProperties) throws Exception;

	void onFailure(String entryIdentifier, String description, Exception e, CallbackInfo callbackInfo)
			throws Exception;
}
