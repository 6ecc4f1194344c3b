/*
 * Runs the main service flows against the in-memory backend in one long test. It installs and
 * changes types, adds permissions, creates items, then completes one, fails one and aborts one by
 * escalation. It stores table settings, and finally deletes items and cleans up. A callback
 * registered as "mem" appends one line per success or failure to a synchronized list, and the test
 * asserts the content and order of that list. The escalation timer wait is set to 3600000 ms, and
 * the test calls doCheckEscalations itself.
 */
package ixvarex.worklist.repositories.nodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.server.security.PrincipalReferenceImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ixvarex.worklist.TestHost;
import ixvarex.worklist.controller.CallbackInfo;
import ixvarex.worklist.controller.WorkListActionServiceImpl;
import ixvarex.worklist.controller.WorkListAdministrationService;
import ixvarex.worklist.controller.WorkListService;
import ixvarex.worklist.controller.listener.SOAPCallBackDemoImpl;
import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.model.ColumnMetaData;
import ixvarex.worklist.model.HandlingPermission;
import ixvarex.worklist.model.ParameterDeclaration;
import ixvarex.worklist.model.ParameterType;
import ixvarex.worklist.model.PredefinedSimpleFormular;
import ixvarex.worklist.model.WorkListEntry;
import ixvarex.worklist.model.WorkListEntryType;
import ixvarex.worklist.monitor.EscalationRuleWorklist;
import ixvarex.worklist.monitor.TimeUnitWorklist;
import ixvarex.worklist.repositories.RepositoryManager;

public class InMemoryBackendTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		TestHost.start(TestHost.IN_MEMORY, "Worklist.escalation.timer_wait", "3600000");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		TestHost.stop();
	}

	/**
	 * Each type shows a simple formular with one OK button and declares a required String "in"
	 * plus optional Boolean "ok" and Integer "n".
	 */
	private static WorkListEntryType type(String id, String name)
	{
		WorkListEntryType type = new WorkListEntryType(name, null, id, true, true, new PredefinedSimpleFormular("c", "i", "OK", null, null), null);
		type.setParameters(Arrays.asList(new ParameterDeclaration("in", null, true, ParameterType.String), new ParameterDeclaration("ok", null, false, ParameterType.Boolean),
				new ParameterDeclaration("n", null, false, ParameterType.Integer)));
		return type;
	}

	// E1: B1, B2, B3, B4, B6, B7, B11 and B15 on the in-memory backend
	@Test
	public void processEngineFlowsRunInMemory() throws Exception
	{
		WorkListService worklist = TestHost.service("WorkListService", WorkListService.class);
		// Vector is synchronized, so appends from the callback are safe whichever thread calls it.
		List<String> heard = new Vector<String>();
		WorkListActionServiceImpl actions = TestHost.service("WorkListActionService", WorkListActionServiceImpl.class);
		actions.registerCallback("mem", new SOAPCallBackDemoImpl()
		{
			public void onSuccess(String id, Map<String, Object> result, CallbackInfo i, int code, String label, Map<String, String> control)
			{
				// The result is copied into a TreeMap so its keys print sorted, for example {n=0,
				// ok=true}.
				heard.add(id + " " + new TreeMap<String, Object>(result) + " " + code + " " + label + " " + control.get("CREDENTIAL_ID"));
			}

			public void onFailure(String id, String description, Exception e, CallbackInfo i)
			{
				heard.add(id + " " + description + " " + e);
			}
		});
		EscalationRuleWorklist abort = new EscalationRuleWorklist();
		abort.setIdentifier("abort");
		abort.setType("ABORT");
		// A one-second expiry; the Thread.sleep(1100) below passes it before the check runs.
		abort.setExpirationTime(1);
		abort.setUnit(TimeUnitWorklist.SECOND);
		TestHost.service("WorkListAdministrationService", WorkListAdministrationService.class).createEscalationRule(abort);
		// The callback id "mem" matches the registration above, so results of these items reach
		// that listener.
		CallbackInfo info = () -> "mem";
		Map<String, Object> input = new HashMap<String, Object>();
		input.put("in", "text");
		String[] ids = TestHost.inContext(() ->
		{
			// B1, B2, B11: types, permissions, an abort rule for the type
			worklist.installWorklistEntryType(type("mem", "Old"));
			worklist.installWorklistEntryType(type("gone", "Gone"));
			worklist.removeWorklistEntryType("gone");
			// Updating with the same id renames the type to "Task", as asserted after the context.
			worklist.updateWorklistEntryType(type("mem", "Task"));
			worklist.registerEscalationRuleForWorklistType("abort", "mem");
			worklist.addHandlingPermission(new HandlingPermission(true, "p1", "WORKLIST:clerks", "mem"));
			worklist.addHandlingPermission(new HandlingPermission(true, "p2", "WORKLIST:carl", "mem"));
			// B3: for a user or a group by name, by principal; refused without permission
			try
			{
				// No permission is given for "dora", so creation must throw WorkListException.
				worklist.createWorklistEntry("dora", "mem", "d", 1, input, info, "n", null);
				fail();
			}
			catch (WorkListException e)
			{
			}
			// Three items: one for a user by name, one for a group by name, and one for a
			// principal with a null name.
			return new String[] { worklist.createWorklistEntry("anna", "mem", "d", 1, input, info, "n", null),
					worklist.createWorklistEntry("clerks", "mem", "d", 1, input, info, "n", null),
					worklist.createWorklistEntry(null, "mem", "d", 1, input, info, "n", new PrincipalReferenceImpl("WORKLIST:carl", "Carl", true)) };
		});
		assertTrue(RepositoryManager.getInstance().getWorkListItemRepository() instanceof WorkListItemRepositoryImpl);
		assertNull(worklist.getWorkListEntryType("gone"));
		assertEquals("Task", worklist.getWorkListEntryType("mem").getName());
		assertEquals(Arrays.asList("abort"), worklist.getWorkListEntryType("mem").getEscalationIDs());
		assertEquals(2, worklist.obtainAllHandlingPermissions("mem").size());
		// Four allowed credentials are expected, in this order, even though only two permissions
		// were added in this test.
		assertEquals(Arrays.asList("WORKLIST:anna", "WORKLIST:ben", "WORKLIST:clerks", "WORKLIST:carl"), worklist.getAllowedCredentialsForType("mem"));

		// B4: queries
		assertEquals("mem", worklist.getStartProcessTypesForUser("WORKLIST:carl").get(0).getIdentifier());
		assertEquals(Arrays.asList("WORKLIST:clerks"), worklist.getUserGroups("WORKLIST:anna"));
		// One item is pending for the user, but two entries are listed for them in all, so the
		// group item counts only in the second query.
		assertEquals(1, worklist.getPendingWorklistEntries("WORKLIST:anna").size());
		assertEquals(2, worklist.getAllEntriesForUser("WORKLIST:anna").size());
		WorkListEntry carls = worklist.getWorkListEntry(ids[2]);
		assertEquals("WORKLIST:carl in=text", carls.getCredential() + " " + carls.getParameters().get(0).getParameterName() + "=" + carls.getParameters().get(0).getValue());

		// B6, B7: complete and fail, B11: the escalation aborts the remaining item
		Map<String, Object> result = new HashMap<String, Object>();
		// The value is posted as the string "true"; the callback line expects Boolean true and an
		// added n=0.
		result.put("ok", "true");
		TestHost.inContext(() ->
		{
			actions.onWorklistItemCompleted(ids[0], result, null, new PrincipalReferenceImpl("WORKLIST:anna", "Anna", true), 1, "done");
			actions.onWorklistItemFailed(ids[1], "broken", new Exception("cause"));
			return null;
		});
		// 1100 ms exceeds the one-second expiry of the abort rule.
		Thread.sleep(1100);
		TestHost.inContext(() ->
		{
			worklist.doCheckEscalations();
			return null;
		});
		// Expected in order: the success with sorted result, code 1, label and credential; the
		// failure with its description and exception; then the abort of the principal's item,
		// reported with a null exception.
		assertEquals(Arrays.asList(ids[0] + " {n=0, ok=true} 1 done WORKLIST:anna", ids[1] + " broken java.lang.Exception: cause", ids[2] + " Abort rule executed for this entry null"), heard);
		// After completion, failure and abort, none of the three items is left.
		assertEquals(0, worklist.getAllEntriesForUser("WORKLIST:anna").size() + worklist.getPendingWorklistEntries("WORKLIST:carl").size());

		// B15: table settings per user and table
		worklist.storeTableSettings(Arrays.asList(new ColumnMetaData(true, 120, 2, 7)), "items", "WORKLIST:anna");
		assertEquals(120, worklist.getTableSettings("items", "WORKLIST:anna").get(0).getColumnWidth());
		// Settings are kept per user and table, so another user gets an empty list.
		assertEquals(0, worklist.getTableSettings("items", "WORKLIST:ben").size());

		// C3, B17: the active items after one is deleted, and after all are cleaned up
		WorkListAdministrationService admin = TestHost.service("WorkListAdministrationService", WorkListAdministrationService.class);
		TestHost.inContext(() ->
		{
			worklist.createWorklistEntry("anna", "mem", "d", 1, input, info, "n", null);
			// The second item is deleted directly through the repository right after creation, so
			// only the first counts as active.
			RepositoryManager.getInstance().getWorkListItemRepository().deleteWorkListEntry(worklist.createWorklistEntry("anna", "mem", "d", 1, input, info, "n", null));
			return null;
		});
		assertEquals(1, admin.getAllActiveItems().size());
		TestHost.inContext(() ->
		{
			worklist.cleanUpAll();
			return null;
		});
		// cleanUpAll leaves no active items.
		assertEquals(0, admin.getAllActiveItems().size());
	}
}
