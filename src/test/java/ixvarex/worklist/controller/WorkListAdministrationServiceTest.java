/*
 * Tests the administration service against the database configuration through the monitor beans.
 * It covers handling permissions, escalation rules and their links to types, listing types and
 * items, delegating and aborting, the conversion of every rule kind and time unit, and a failing
 * abort. All tests share one host and database, so each names its data with its own prefix and
 * filters lists with texts. Items created with callback "monitor" report failures into the
 * failures list.
 */
package ixvarex.worklist.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static ixvarex.worklist.controller.WorkListFixtures.install;
import static ixvarex.worklist.controller.WorkListFixtures.item;
import static ixvarex.worklist.controller.WorkListFixtures.rule;
import static ixvarex.worklist.controller.WorkListFixtures.type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ixvarex.worklist.TestHost;
import ixvarex.worklist.controller.listener.SOAPCallBackDemoImpl;
import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.monitor.EscalationRuleWorklist;
import ixvarex.worklist.monitor.HandlingPermissionWorklist;
import ixvarex.worklist.monitor.ItemWorklist;
import ixvarex.worklist.monitor.TimeUnitWorklist;
import ixvarex.worklist.monitor.TypeWorklist;

public class WorkListAdministrationServiceTest
{
	/**
	 * A synchronized list, filled by the callback's onFailure when abortItem ends an item.
	 */
	private static final List<String> failures = new Vector<String>();
	private static WorkListAdministrationService admin;
	private static WorkListService worklist;

	@BeforeClass
	public static void start() throws Exception
	{
		TestHost.start(TestHost.DATABASE);
		admin = TestHost.service("WorkListAdministrationService", WorkListAdministrationService.class);
		worklist = TestHost.service("WorkListService", WorkListService.class);
		// Only onFailure is overridden; successes go to SOAPCallBackDemoImpl unchanged.
		TestHost.service("WorkListActionService", WorkListActionServiceImpl.class).registerCallback("monitor", new SOAPCallBackDemoImpl()
		{
			public void onFailure(String id, String description, Exception e, CallbackInfo i)
			{
				failures.add(id + ": " + description + " " + e);
			}
		});
	}

	@AfterClass
	public static void stop() throws Exception
	{
		TestHost.stop();
	}

	/**
	 * Turns a bean into one comparable line. A rule gives identifier, type, time, unit, receiver
	 * and delegate; a permission gives mode, credential and type; an item gives id, credential and
	 * type. Any other bean is cast to TypeWorklist and gives its id.
	 */
	private static String text(Object bean)
	{
		if (bean instanceof EscalationRuleWorklist)
		{
			EscalationRuleWorklist r = (EscalationRuleWorklist) bean;
			return r.getIdentifier() + " " + r.getType() + " " + r.getExpirationTime() + " " + r.getUnit() + " " + r.getReceiver() + " " + r.getDelegate();
		}
		if (bean instanceof HandlingPermissionWorklist)
		{
			HandlingPermissionWorklist p = (HandlingPermissionWorklist) bean;
			return p.getMode() + " " + p.getCredentialID() + " " + p.getWorkListEntryTypeID();
		}
		ItemWorklist i = bean instanceof ItemWorklist ? (ItemWorklist) bean : null;
		return i != null ? i.getId() + " " + i.getCredential() + " " + i.getTypeID() : ((TypeWorklist) bean).getId();
	}

	// the texts holding a word that starts with part (the tests share the database)
	private static List<String> texts(List<?> beans, String part)
	{
		// The leading space makes part match only at the start of a word: part "c1" matches "true
		// WORKLIST:anna c1", and an empty part keeps every text. The order of the beans is kept.
		return beans.stream().map(b -> text(b)).filter(t -> (" " + t).contains(" " + part)).collect(Collectors.toList());
	}

	@Test
	public void c1Permissions() throws Exception
	{
		// One bean is reused: it is first created for clerks without an identifier, then as
		// c1-anna for anna.
		HandlingPermissionWorklist permission = new HandlingPermissionWorklist();
		permission.setMode(true);
		permission.setCredentialID("WORKLIST:clerks");
		permission.setWorkListEntryTypeID("c1");
		admin.createHandlingPermission(permission);
		permission.setIdentifier("c1-anna");
		permission.setCredentialID("WORKLIST:anna");
		admin.createHandlingPermission(permission);
		assertEquals(Arrays.asList("true WORKLIST:anna c1"), texts(admin.getPermissionsForCredential("WORKLIST:anna"), "c1"));
		// Both permissions of type c1, with anna's listed before clerks'.
		assertEquals(Arrays.asList("true WORKLIST:anna c1", "true WORKLIST:clerks c1"), texts(admin.getPermissionsForType("c1"), ""));
		// updatePermission acts on c1-anna and turns it into a denying permission for ben, so anna
		// no longer holds a permission for c1.
		permission.setMode(false);
		permission.setCredentialID("WORKLIST:ben");
		admin.updatePermission(permission);
		assertEquals(Arrays.asList("false WORKLIST:ben c1"), texts(admin.getPermissionsForCredential("WORKLIST:ben"), "c1"));
		// Deletes the updated c1-anna, now ben's, which leaves only the clerks permission.
		admin.deleteHandlingPermission("c1-anna");
		assertEquals(Arrays.asList("true WORKLIST:clerks c1"), texts(admin.getAllHandlingPermissions(), "c1"));
	}

	@Test
	public void c2EscalationRules() throws Exception
	{
		// Type c2 gets no permissions.
		install(type("c2", false));
		admin.createEscalationRule(rule("c2-abort", "ABORT", 2, TimeUnitWorklist.DAY, null));
		admin.createEscalationRule(rule("c2-mail", "EMAIL", 3, TimeUnitWorklist.HOUR, "boss@localhost"));
		admin.registerEscalationRuleForWorklistType("c2-abort", "c2");
		admin.registerEscalationRuleForWorklistType("c2-mail", "c2");
		// An ABORT rule keeps neither receiver nor delegate; an EMAIL rule keeps its receiver.
		assertEquals(Arrays.asList("c2-abort ABORT 2 DAY null null", "c2-mail EMAIL 3 HOUR boss@localhost null"), texts(admin.getEscalationRulesForType("c2"), ""));
		assertEquals(Arrays.asList("c2"), admin.getTypeIDsForEscalation("c2-mail"));

		// Once the rule is a DELEGATE rule, the fifth argument is the delegate and the receiver
		// reads null.
		admin.updateEscalationRule(rule("c2-mail", "DELEGATE", 4, TimeUnitWorklist.MINUTE, "WORKLIST:ben"));
		assertEquals(Arrays.asList("c2-abort ABORT 2 DAY null null", "c2-mail DELEGATE 4 MINUTE null WORKLIST:ben"), texts(admin.getEscalationRulesForType("c2"), ""));
		admin.removeEscalationRuleForWorklistType("c2-mail", "c2");
		assertEquals(Arrays.asList("c2-abort ABORT 2 DAY null null"), texts(admin.getEscalationRulesForType("c2"), ""));

		// deleting a rule removes its links to types
		admin.deleteEscalationRule("c2-abort");
		assertEquals(Arrays.asList(), texts(admin.getAllEscalationRules(), "c2-abort"));
		assertEquals(Arrays.asList(), admin.getTypeIDsForEscalation("c2-abort"));
		assertEquals(Arrays.asList(), admin.getEscalationRulesForType("c2"));
		// The type's own escalation ids are read in a runtime context and must be empty as well.
		assertEquals(Arrays.asList(), TestHost.inContext(() -> worklist.getWorkListEntryType("c2").getEscalationIDs()));
	}

	@Test
	public void c3TypesAndItems() throws Exception
	{
		install(type("c3-task", false), "WORKLIST:clerks", "WORKLIST:carl");
		// The second argument true marks c3-start as a start type, as the getAllTypes(true) check
		// expects.
		install(type("c3-start", true));
		assertEquals(Arrays.asList("c3-start", "c3-task"), texts(admin.getAllTypes(), "c3"));
		assertEquals(Arrays.asList("c3-start"), texts(admin.getAllTypes(true), "c3"));
		assertEquals(Arrays.asList("c3-task"), texts(admin.getAllTypes(false), "c3"));
		// anna and ben are expected before the two credentials given to install.
		assertEquals(Arrays.asList("WORKLIST:anna", "WORKLIST:ben", "WORKLIST:clerks", "WORKLIST:carl"), admin.getAllowedCredentials("c3-task"));

		String first = item("anna", "c3-task", "monitor", Map.of());
		String second = item("clerks", "c3-task", "monitor", Map.of());
		// Compared as sets, so the order of active items does not matter.
		assertEquals(new HashSet<String>(Arrays.asList(first + " WORKLIST:anna c3-task", second + " WORKLIST:clerks c3-task")),
				new HashSet<String>(texts(admin.getAllActiveItems(), "c3-")));

		admin.delegateItem(first, "WORKLIST:carl");
		admin.abortItem(second);
		// abortItem reports through the monitor callback's onFailure with this description and a
		// null exception.
		assertEquals(Arrays.asList(second + ": Administrator aborted item from monitor null"), failures);
		// The delegated item stays active under carl; the aborted one is gone.
		assertEquals(Arrays.asList(first + " WORKLIST:carl c3-task"), texts(admin.getAllActiveItems(), "c3-"));
	}

	@Test
	public void everyRuleKindAndTimeUnitConvertsBothWaysAndBadRulesAreRefused() throws Exception
	{
		String[] kinds = { "ABORT", "EMAIL", "DELEGATE" };
		List<String> expected = new ArrayList<String>();
		for (TimeUnitWorklist unit : TimeUnitWorklist.values())
		{
			// The kind cycles by ordinal: SECOND gives ABORT with time 1, MINUTE EMAIL 2, HOUR
			// DELEGATE 3, DAY ABORT 4, MONTH EMAIL 5, YEAR DELEGATE 6. The expected line comes
			// from the bean as sent, so reading it back must give the same fields.
			EscalationRuleWorklist rule = rule("u-" + unit, kinds[unit.ordinal() % 3], unit.ordinal() + 1, unit, "x@localhost");
			admin.createEscalationRule(rule);
			expected.add(text(rule));
		}
		// Sorted because the service's list is expected in identifier order, which is the order of
		// the texts.
		Collections.sort(expected);
		assertEquals(expected, texts(admin.getAllEscalationRules(), "u-"));
		// A lower-case kind and a missing unit must each be refused with WorkListException; the
		// repeated check below shows that neither left a rule behind.
		for (EscalationRuleWorklist bad : Arrays.asList(rule("u-bad", "abort", 1, TimeUnitWorklist.DAY, null), rule("u-bad", "ABORT", 1, null, null)))
		{
			try
			{
				admin.createEscalationRule(bad);
				fail(text(bad));
			}
			catch (WorkListException e)
			{
			}
		}
		assertEquals(expected, texts(admin.getAllEscalationRules(), "u-"));
	}

	@Test
	public void abortFailingInTheCallbackRollsBackAndTheItemStaysActive() throws Exception
	{
		// dora may handle the type. The item names the callback "unknown", which is not
		// registered, so the abort is expected to fail.
		install(type("abort", false), "WORKLIST:dora");
		String id = item("dora", "abort", "unknown", Map.of());
		try
		{
			admin.abortItem(id);
			fail();
		}
		catch (WorkListException e)
		{
		}
		// The failed abort is rolled back, so the item is still active under dora.
		assertEquals(Arrays.asList(id + " WORKLIST:dora abort"), texts(admin.getAllActiveItems(), "abort"));
	}
}
