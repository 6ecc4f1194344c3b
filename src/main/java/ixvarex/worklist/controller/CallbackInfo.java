package ixvarex.worklist.controller;

import java.io.Serializable;

/**
 * Given by whoever creates a worklist item: names the callback to tell when the item ends ("all": every registered one).
 */
public interface CallbackInfo extends Serializable {
	String getCallbackIdentifier();
}
