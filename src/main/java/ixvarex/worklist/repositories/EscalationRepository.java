package ixvarex.worklist.repositories;

import emds.epi.decl.server.baseservices.Service;

import java.util.List;

import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.model.EscalationRule;

/**
 * Repository for storing and reading {@link EscalationRule}s
 * 
 * 
 */
public interface EscalationRepository extends Service
{

	/**
	 * Deletes every rule and every group 2 rule connection.
	 * 
	 * @throws WorkListException
	 */
	void deleteAll() throws WorkListException;

	/**
	 * Loads an {@link EscalationRule} with a specified id.<br>
	 * If no such rule declared in the {@link Repository} then <code>null</code> is returned
	 * 
	 * @param ruleID
	 *            id of the {@link EscalationRule} to load
	 * @return the {@link EscalationRule} if such an {@link EscalationRule} with the specified id declared, else <code>null</code>
	 * @throws WorkListException
	 */
	EscalationRule getEscalationRule(String ruleID) throws WorkListException;

	/**
	 * Creates a new escalation rule
	 * 
	 * @param rule
	 *            {@link EscalationRule} which should be created
	 * @throws WorkListException
	 */
	void createEscalationRule(EscalationRule rule) throws WorkListException;

	/**
	 * Deletes an escalation rule.
	 * 
	 * @param ruleID
	 *            id of the escalation rule to delete
	 * @throws WorkListException
	 */
	void deleteEscalationRule(String ruleID) throws WorkListException;

	/**
	 * returns a list of all {@link EscalationRule}s.
	 * 
	 * @return a list of all {@link EscalationRule}s
	 * @throws WorkListException
	 */
	List<EscalationRule> getAllEscalationRules() throws WorkListException;

	/**
	 * Deletes every Delegation Rule with delegateID as delegate.
	 * 
	 * @param delegateID
	 *            the delegations which has this ID as delegate to delete
	 * @throws WorkListException
	 */
	void deleteRulesWithDelegate(String delegateID) throws WorkListException;

	/**
	 * Updates the {@link EscalationRule} with the specified ID with the values from <code>rule</code>
	 * 
	 * @param rule
	 *            ID of the {@link EscalationRule} to modify and the values to use for the updates
	 * @throws WorkListException
	 */
	void updateEscalationRule(EscalationRule rule) throws WorkListException;

	/**
	 * Returns a list of {@link EscalationRule}s for a given group
	 * 
	 * @param groupID
	 *            the group to get the {@link EscalationRule}s from
	 * @return a list of {@link EscalationRule}s for a given group
	 * @throws WorkListException
	 */
	List<EscalationRule> getEscalationRulesForType(String groupID) throws WorkListException;

	/**
	 * Returns a list of {@link WorkListEntryType}s having a specified escalation rule
	 * 
	 * @param escalationRuleID
	 *            ID of the escalation rule all {@link WorkListEntryType}s IDs should be returned which have such a escalation rule
	 * @return a list of {@link WorkListEntryType}s IDs which have a specified escalation rule
	 * @throws WorkListException
	 */
	List<String> getTypeIDsForEscalation(String escalationRuleID) throws WorkListException;
}
