/*
 * Maps between the worklist monitor beans and the server's model beans using stateless static
 * methods that copy fields one by one. Escalation rules are identified by a type string on the
 * monitor side and by subclass on the model side. Both escalation methods pass the time unit to
 * the matching unit converter.
 */
package ixvarex.worklist.controller;

import ixvarex.worklist.model.AbortRule;
import ixvarex.worklist.model.DelegationRule;
import ixvarex.worklist.model.EMailRule;
import ixvarex.worklist.model.EscalationRule;
import ixvarex.worklist.model.HandlingPermission;
import ixvarex.worklist.model.TimeUnit;
import ixvarex.worklist.model.WorkListEntry;
import ixvarex.worklist.model.WorkListEntryType;
import ixvarex.worklist.monitor.EscalationRuleWorklist;
import ixvarex.worklist.monitor.HandlingPermissionWorklist;
import ixvarex.worklist.monitor.ItemWorklist;
import ixvarex.worklist.monitor.TimeUnitWorklist;
import ixvarex.worklist.monitor.TypeWorklist;

/**
 * The class implements static methods to convert
 * the Web-Handler-Worklist-Beans to Worklistserver internal
 * beans and vise versa.
 *
 */
public class MonitorConverter {

	/**
	 * Copies credential, mode, identifier and entry type ID into a new model permission.
	 * convertPermission below is the exact reverse, so a field added to one should be added to
	 * both.
	 */
	public static HandlingPermission convertPermissionWorklist(HandlingPermissionWorklist permission) {
		HandlingPermission result = new HandlingPermission();
		result.setCredentialID(permission.getCredentialID());
		result.setMode(permission.getMode());	
		result.setIdentifier(permission.getIdentifier());
		result.setWorkListEntryTypeID(permission.getWorkListEntryTypeID());
		return result;
	}

	public static HandlingPermissionWorklist convertPermission(HandlingPermission permission) {
		HandlingPermissionWorklist result = new HandlingPermissionWorklist();
		result.setCredentialID(permission.getCredentialID());
		result.setMode(permission.getMode());	
		result.setIdentifier(permission.getIdentifier());
		result.setWorkListEntryTypeID(permission.getWorkListEntryTypeID());
		return result;
	}

	
	/**
	 * The type string picks the rule subclass: "EMAIL" also carries the receiver, "DELEGATE" the
	 * delegate, and "ABORT" neither. Any other string gives null, and a null type throws a
	 * NullPointerException from equals.
	 */
	public static EscalationRule convertEscalationWorklist(EscalationRuleWorklist escalation) throws Exception{
		EscalationRule result = null;
		if(escalation.getType().equals("ABORT")) {
			result = new AbortRule(escalation.getIdentifier(), escalation.getExpirationTime(), convertTimeUnitWorklist(escalation.getUnit()));
		} else if (escalation.getType().equals("EMAIL")) {
			result = new EMailRule(escalation.getIdentifier(), escalation.getExpirationTime(), convertTimeUnitWorklist(escalation.getUnit()), escalation.getReceiver());
		} else if (escalation.getType().equals("DELEGATE")) {
			result = new DelegationRule(escalation.getIdentifier(), escalation.getExpirationTime(), convertTimeUnitWorklist(escalation.getUnit()), escalation.getDelegate());
		}
		return result;
	}
	
	/**
	 * Reverse of the method above, so an EMailRule becomes type "EMAIL" with its receiver and
	 * converts back to an EMailRule. A rule of none of the three subclasses keeps a null type. The
	 * unit must not be null, because convertTimeUnit calls equals on it.
	 */
	public static EscalationRuleWorklist convertEscalation(EscalationRule escalation) throws Exception {
		EscalationRuleWorklist result = new EscalationRuleWorklist();
		result.setExpirationTime(escalation.getExpirationTime());
		result.setIdentifier(escalation.getIdentifier());
		result.setUnit(convertTimeUnit(escalation.getUnit()));
		if(escalation instanceof AbortRule) {
			result.setType("ABORT");
		} else if (escalation instanceof EMailRule) {
			result.setType("EMAIL");
			result.setReceiver(((EMailRule)escalation).getReceiver());
		} else if(escalation instanceof DelegationRule) {
			result.setType("DELEGATE");
			result.setDelegate(((DelegationRule)escalation).getDelegate());
		}
		return result;
	}
	
	/**
	 * Null maps to null, as does any unit outside the six checked, so a caller cannot tell a
	 * missing unit from an unmatched one.
	 */
	public static TimeUnit convertTimeUnitWorklist(TimeUnitWorklist timeUnit) {
		if(timeUnit == null) {
			return null;
		}
		if(timeUnit.equals(TimeUnitWorklist.DAY)) {
			return TimeUnit.DAY;
		} else if(timeUnit.equals(TimeUnitWorklist.HOUR)) {
			return TimeUnit.HOUR;
		} else if(timeUnit.equals(TimeUnitWorklist.MINUTE)) {
			return TimeUnit.MINUTE;
		} else if(timeUnit.equals(TimeUnitWorklist.MONTH)) {
			return TimeUnit.MONTH;
		} else if(timeUnit.equals(TimeUnitWorklist.SECOND)) {
			return TimeUnit.SECOND;
		} else if(timeUnit.equals(TimeUnitWorklist.YEAR)) {
			return TimeUnit.YEAR;
		}
		return null;
	}
	
	/**
	 * Unlike the method above, there is no null check, so a null unit throws a
	 * NullPointerException at the first equals.
	 */
	public static TimeUnitWorklist convertTimeUnit(TimeUnit timeUnit) {
		if(timeUnit.equals(TimeUnit.DAY)) {
			return TimeUnitWorklist.DAY;
		} else if(timeUnit.equals(TimeUnit.HOUR)) {
			return TimeUnitWorklist.HOUR;
		} else if(timeUnit.equals(TimeUnit.MINUTE)) {
			return TimeUnitWorklist.MINUTE;
		} else if(timeUnit.equals(TimeUnit.MONTH)) {
			return TimeUnitWorklist.MONTH;
		} else if(timeUnit.equals(TimeUnit.SECOND)) {
			return TimeUnitWorklist.SECOND;
		} else if(timeUnit.equals(TimeUnit.YEAR)) {
			return TimeUnitWorklist.YEAR;
		}
		return null;
	}
	
	public static TypeWorklist convertType(WorkListEntryType type) {
		TypeWorklist result = new TypeWorklist(); 
		result.setId(type.getIdentifier());
		result.setName(type.getName());
		result.setGroupName(type.getGroupName());
		result.setGroupID(type.getGroupID());
		return result;
	}

	
	/**
	 * Only identifier, credential, name, priority and entry type ID are copied; the entry's
	 * description and creation date are not carried over.
	 */
	public static ItemWorklist convertItem (WorkListEntry item) {
		ItemWorklist result = new ItemWorklist();
		result.setId(item.getIdentifier());
		result.setCredential(item.getCredential());
		result.setName(item.getName());
		result.setPriority(item.getPriority());
		result.setTypeID(item.getWorkListEntryTypeID());
		return result;
	}
	
	
}
