/*
 * Keeps work list entries in memory together with per-entry bookkeeping held in separate maps
 * keyed by entry identifier: a state string, the next escalation time, a retry count and the next
 * retry time. Creating an entry stores it with state created and an optional escalation time, and
 * the state then decides which entries the credential and state queries return. Retries start only
 * after initRetryColumns and are advanced by incrementRetriesAndNextRetry.
 * changeStateOfMaxRetriedItems moves entries whose count passes the limit to state error. All maps
 * are built in loadConfiguration, which must run first.
 */
package ixvarex.worklist.repositories.nodb;

import emds.epi.decl.server.baseservices.ConfigurationElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.failure.WorkListItemNotFoundException;
import ixvarex.worklist.model.WorkListEntry;
import ixvarex.worklist.repositories.WorkListItemRepository;
import ixvarex.worklist.util.DateWrapper;

public class WorkListItemRepositoryImpl implements WorkListItemRepository {
	/**
	 * Milliseconds added to an entry's next retry time on each increment.
	 */
	private static int RETRY_DELAY = 10000;
	/**
	 * An entry is marked error only once its retry count is above this, so at 11 retries but not
	 * at 10.
	 */
	private static int RETRIES = 10;
	private Map<String,WorkListEntry> storage;
	private Map<String,String> states;
	private Map<String,Long> nextEscalation;
	private Map<String,Integer> retries;
	private Map<String,Long> nextRetry;
	
	public void releaseService() {
		storage.clear();
	}

	public void loadConfiguration(ConfigurationElement configurationElement)
			throws Exception {
		storage = new HashMap<String,WorkListEntry>();
		states = new HashMap<String,String>();
		nextEscalation = new HashMap<String,Long>();
		retries = new HashMap<String, Integer>();
		nextRetry = new HashMap<String,Long>();
	}

	@Override
	public void deleteAll() throws WorkListException {
		storage.clear();
		states.clear();
		retries.clear();
	}

	@Override
	public WorkListEntry getWorkListEntry(String id) throws WorkListException {
		if(!storage.containsKey(id)) {
			// Unlike the two null-returning lookups below, a missing identifier here raises
			// WorkListItemNotFoundException.
			throw new WorkListItemNotFoundException("No work list item with id "+id+" found",false);
		}
		return storage.get(id);
	}

	@Override
	public WorkListEntry getWorkListEntryWithNull(String id)
			throws WorkListException {
		return storage.get(id);
	}

	public WorkListEntry getWorkListEntryWithoutException(String id)
			throws WorkListException {
		return storage.get(id);
	}

	@Override
	public void updateWorkListEntry(WorkListEntry entry) throws WorkListException {
		if(storage.containsKey(entry.getIdentifier())) {
			storage.remove(entry.getIdentifier());
		}
		storage.put(entry.getIdentifier(), entry);
	}

	@Override
	public void createWorkListEntry(WorkListEntry entry, DateWrapper escalationTime)
			throws WorkListException {
		storage.put(entry.getIdentifier(), entry);
		// A null escalation time leaves the entry out of the escalation map, so getEscalatedItems
		// never reports it.
		if(escalationTime != null) {
			nextEscalation.put(entry.getIdentifier(), escalationTime.getTime());
		}
		states.put(entry.getIdentifier(),"created");
	}

	@Override
	public void deleteWorkListEntry(String id) throws WorkListException {
		storage.remove(id);
		states.remove(id);
		retries.remove(id);
	}

	@Override
	public List<WorkListEntry> getWorkListEntriesForCredential(
			String credentialID) throws WorkListException {
		List<WorkListEntry> result = new ArrayList<WorkListEntry>();
		for(WorkListEntry entry : storage.values()) {
			if (entry.getCredential().equals(credentialID)) {
				String state = states.get(entry.getIdentifier());
				// Only entries still in state created count, so an entry whose state was changed
				// by setItemState drops out of the result.
				if (state != null && state.equals("created")) {
					result.add(entry);
				}
				
			}
		}
		return result;
	}

	@Override
	public List<String> getEscalatedItems(long referenceTimeForEscalation)
			throws WorkListException {
		List<String> result = new ArrayList<String>();
		for(WorkListEntry item : storage.values()) {
			// Entries without an escalation time are skipped. The comparison is strict, so an item
			// due exactly at the reference time is not yet returned.
			if(nextEscalation.containsKey(item.getIdentifier())) {
				if(nextEscalation.get(item.getIdentifier()) < referenceTimeForEscalation) {
					result.add(item.getIdentifier());
				}
			}
		}
		return result;
	}

	@Override
	public void setItemState(String state, String itemID)
			throws WorkListException {
		states.remove(itemID);
		states.put(itemID,state);
	}

	@Override
	public List<WorkListEntry> getPendingItemsWithState(String state)
			throws WorkListException {
		List<WorkListEntry> result = new ArrayList<WorkListEntry>();
		for(String itemID : states.keySet()) {
			if(states.get(itemID).equals(state)) {
				// Goes through getWorkListEntry, so a state kept for an identifier with no stored
				// entry makes the whole call throw.
				result.add(getWorkListEntry(itemID));
			}
		}
		return result;
	}

	@Override
	public void incrementRetriesAndNextRetry(String entryID)
			throws WorkListException {
		Integer retry = this.retries.get(entryID);
		// Both values change only if initRetryColumns has set them; for an entry never initialized
		// this does nothing. Example: initialized at time t, three calls give count 3 and next
		// retry t plus 30000.
		if(retry != null) {
			retry++;
			retries.remove(entryID);
			retries.put(entryID, retry);
		}
		Long nextRetryItem = nextRetry.get(entryID);
		if(nextRetryItem != null) {
			nextRetryItem += RETRY_DELAY;
			nextRetry.remove(entryID);
			nextRetry.put(entryID, nextRetryItem);
		}
	}

	@Override
	public void initRetryColumns(String entryID) throws WorkListException {
		if(nextRetry.containsKey(entryID)) {
			nextRetry.remove(entryID);
		}
		// Restarts the retry cycle whatever the old values were: next retry is now and the count
		// is zero.
		nextRetry.put(entryID, System.currentTimeMillis());
		if(retries.containsKey(entryID)) {
			retries.remove(entryID);
		}
		retries.put(entryID, 0);
	}

	@Override
	public void changeStateOfMaxRetriedItems() throws WorkListException {
		for(String itemID : retries.keySet()) {
			if(retries.containsKey(itemID)) {
				if(retries.get(itemID) > RETRIES) {
					if(states.containsKey(itemID)) {
						states.remove(itemID);
					}
					states.put(itemID, "error");
				}
			}
		}
		
	}
	
	@Override
	public void updateEscalationTime(String entryid, DateWrapper dw) throws WorkListException {
		if(nextEscalation.containsKey(entryid)) {
			nextEscalation.remove(entryid);
		}
		// The old escalation time is always removed, so passing null leaves the entry with no
		// escalation time.
		if(dw != null) {
			nextEscalation.put(entryid, dw.getTime());
		}
	}

	@Override
	public DateWrapper getEscalationTime(String entryid) throws WorkListException {
		Long time = nextEscalation.get(entryid);
		// Wraps the stored milliseconds, or returns null when no escalation time is set.
		return time == null ? null : new DateWrapper(time);
	}

}
