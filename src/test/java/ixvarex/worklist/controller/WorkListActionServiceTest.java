/*
 * Drives the action service through WorkListFixtures helpers on the database configuration. It
 * covers completing an item with result conversion, failing it, starting from a start type,
 * routing to callbacks by identifier, and the refusals that leave an item untouched. Each Recorder
 * keeps its calls as Object arrays that begin with "success", "failure" or "start", and the tests
 * check them by position. Type names and callback ids differ per test because all tests of the
 * class share one host and database.
 */
package ixvarex.worklist.controller;

import static ixvarex.worklist.controller.WorkListFixtures.actions;
import static ixvarex.worklist.controller.WorkListFixtures.commit;
import static ixvarex.worklist.controller.WorkListFixtures.entry;
import static ixvarex.worklist.controller.WorkListFixtures.install;
import static ixvarex.worklist.controller.WorkListFixtures.item;
import static ixvarex.worklist.controller.WorkListFixtures.param;
import static ixvarex.worklist.controller.WorkListFixtures.refused;
import static ixvarex.worklist.controller.WorkListFixtures.service;
import static ixvarex.worklist.controller.WorkListFixtures.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emds.epi.decl.server.security.PrincipalReference;
import emds.epi.decl.server.security.PrincipalReferenceImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ixvarex.worklist.TestHost;
import ixvarex.worklist.controller.WorkListFixtures.Recorder;
import ixvarex.worklist.model.ParameterType;
import ixvarex.worklist.model.WorkListEntryType;

public class WorkListActionServiceTest
{
	private static final String ANNA = "WORKLIST:anna", BEN = "WORKLIST:ben", CARL = "WORKLIST:carl", CLERKS = "WORKLIST:clerks";
	private static final PrincipalReference ANNA_BERG = new PrincipalReferenceImpl(ANNA, "Anna Berg", true);

	@BeforeClass
	public static void start() throws Exception
	{
		TestHost.start(TestHost.DATABASE);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		TestHost.stop();
	}

	/**
	 * Completes as user, who is both identifier and display name, with result code 0, label "done"
	 * and no control properties.
	 */
	private static void complete(String id, String user, Map<String, Object> result) throws Exception
	{
		actions().onWorklistItemCompleted(id, result, null, new PrincipalReferenceImpl(user, user, true), 0, "done");
	}

	/**
	 * Registered under callbackID, so items created with that id report to this recorder.
	 */
	private static Recorder recorder(String callbackID) throws Exception
	{
		Recorder recorder = new Recorder();
		actions().registerCallback(callbackID, recorder);
		return recorder;
	}

	/**
	 * Looking up a removed item has to be refused.
	 */
	private static void assertGone(String id) throws Exception
	{
		refused(() -> service().getWorkListEntry(id));
	}

	@Test
	public void b6CompleteConvertsResultsTellsTheCallbackAndRemovesTheItem() throws Exception
	{
		// amount is an input of type Integer, ok a result of type Boolean.
		install(type("B6", false, param("amount", true, ParameterType.Integer), param("ok", false, ParameterType.Boolean)), ANNA);
		Recorder recorder = recorder("b6");
		String id = item("anna", "B6", "b6", Map.of("amount", 3));
		// The string "true" for ok reaches the callback as Boolean true, and the control map gains
		// CREDENTIAL_ID and CREDENTIAL_NAME from the principal.
		commit(() -> actions().onWorklistItemCompleted(id, new HashMap<>(Map.of("ok", "true")), new HashMap<>(Map.of("k", "v")),
				ANNA_BERG, 7, "approved"));
		Object[] call = recorder.calls.get(0);
		assertEquals("b6", ((CallbackInfo) call[3]).getCallbackIdentifier());
		// The CallbackInfo is checked by its identifier above and cleared, so assertArrayEquals
		// can compare the rest by equals: tag, item id, results, info, code, label, control.
		call[3] = null;
		assertArrayEquals(new Object[] { "success", id, Map.of("ok", true), null, 7, "approved",
				Map.of("k", "v", "CREDENTIAL_ID", ANNA, "CREDENTIAL_NAME", "Anna Berg") }, call);
		assertGone(id);
	}

	@Test
	public void b7FailTellsTheCallbackAndRemovesTheItem() throws Exception
	{
		install(type("B7", false), ANNA);
		Recorder recorder = recorder("b7");
		String id = item("anna", "B7", "b7", Map.of());
		Exception cause = new IllegalStateException("no answer");
		commit(() -> actions().onWorklistItemFailed(id, "timed out", cause));
		Object[] call = recorder.calls.get(0);
		assertEquals("b7", ((CallbackInfo) call[4]).getCallbackIdentifier());
		// The info sits at index 4, after tag, id, description and cause; copyOf drops it so the
		// rest compares by equals.
		assertArrayEquals(new Object[] { "failure", id, "timed out", cause }, Arrays.copyOf(call, 4));
		assertGone(id);
	}

	@Test
	public void b8StartHandsTypeParametersAndPrincipalToTheStartListener() throws Exception
	{
		// With no start callback set, starting is refused. Afterwards the recorder gets the type,
		// the same parameter map and the principal.
		actions().setStartCallback(null);
		refused(() -> actions().onWorklistStarted("B8", Map.of(), ANNA_BERG));
		Recorder recorder = new Recorder();
		actions().setStartCallback(recorder);
		Map<String, Object> parameters = Map.of("amount", 4);
		commit(() -> actions().onWorklistStarted("B8", parameters, ANNA_BERG));
		assertArrayEquals(new Object[] { "start", "B8", parameters, ANNA_BERG }, recorder.calls.get(0));
	}

	@Test
	public void b9CallbacksRegisteredConfiguredAndAll() throws Exception
	{
		install(type("B9", false), ANNA);
		// one and two differ only in their identifiers; null as an identifier is refused.
		Recorder one = recorder("b9one"), two = recorder("b9two");
		refused(() -> actions().registerCallback(null, one));
		// SOAPDemo is not registered here, yet completing its item succeeds; "all" goes to every
		// registered callback.
		String configured = item("anna", "B9", "SOAPDemo", Map.of()), all = item("anna", "B9", "all", Map.of());
		commit(() -> complete(configured, ANNA, new HashMap<>()));
		assertGone(configured);
		assertTrue(one.calls.isEmpty());
		commit(() -> complete(all, ANNA, new HashMap<>()));
		// one has no call from the SOAPDemo completion, so index 0 of both recorders is the "all"
		// item.
		assertEquals(List.of(all, all), List.of(one.calls.get(0)[1], two.calls.get(0)[1]));
		assertGone(all);
	}

	@Test
	public void resultsAreConvertedByTheirDeclaredType() throws Exception
	{
		// The letter a name starts with picks its declared result type: b Boolean, i Integer, d
		// Double, s String; "in" is the input.
		WorkListEntryType conv = type("CONV", false, param("in", true, ParameterType.Integer));
		Map<Character, ParameterType> types = Map.of('b', ParameterType.Boolean, 'i', ParameterType.Integer, 'd', ParameterType.Double,
				's', ParameterType.String);
		for (String name : "b1 b2 b3 b4 i1 i2 i3 i4 i5 d1 d2 d3 d4 s1 s2".split(" "))
		{
			conv.getParameters().add(param(name, false, types.get(name.charAt(0))));
		}
		install(conv, ANNA);
		Recorder recorder = recorder("conv");
		String id = item("anna", "CONV", "conv", Map.of("in", 1));
		// Traced against expected: " TRUE " gives true, while "" and "yes" give false. " 42 "
		// gives 42, "" gives 0 and "4x" is dropped, while 9, already an Integer, stays. "1,5"
		// gives 1.5, "" gives 0.0 and "x" is dropped.
		Map<String, Object> result = new HashMap<>(Map.of("b1", " TRUE ", "b2", "", "b3", "yes", "i1", " 42 ", "i2", "",
				"i3", "4x", "i5", 9, "d1", "1,5", "d2", "", "d3", "x"));
		result.putAll(Map.of("s1", "", "in", "5", "extra", "e"));
		commit(() -> complete(id, ANNA, result));
		// Declared results that were not sent get defaults (b4 false, i4 0, d4 0.0), except s2,
		// which stays out. The input "in" stays the string "5" and the undeclared "extra" passes
		// unchanged.
		Map<String, Object> expected = new HashMap<>(Map.of("b1", true, "b2", false, "b3", false, "b4", false, "i1", 42,
				"i2", 0, "i4", 0, "i5", 9, "d1", 1.5, "d2", 0.0));
		expected.putAll(Map.of("d4", 0.0, "s1", "", "in", "5", "extra", "e"));
		assertEquals(expected, recorder.calls.get(0)[2]);
	}

	@Test
	public void refusalsLeaveTheItemInPlace() throws Exception
	{
		// REF is allowed for anna and the clerks group; carl has no permission.
		install(type("REF", false), ANNA, CLERKS);
		Recorder recorder = recorder("ref");
		// B3: a credential without permission
		refused(() -> item("carl", "REF", "ref", Map.of()));
		assertTrue(service().getPendingWorklistEntries(CARL).isEmpty());
		// B5: delegation to a credential without permission
		String id = item("anna", "REF", "ref", Map.of()), lost = item("anna", "REF", "nobody", Map.of());
		refused(() -> service().delegateItemToOtherCredential(id, CARL));
		// B6: completion by another user, though allowed for the type through the group
		refused(() -> complete(id, BEN, new HashMap<>()));
		// Both refusals leave the item with anna.
		assertEquals(ANNA, entry(id).getCredential());
		// a group's item: by a member, not by others
		String ofGroup = item("clerks", "REF", "ref", Map.of());
		// carl is not a member of clerks, so his completion is refused and nothing reaches the
		// recorder; ben, a member, may complete it.
		refused(() -> complete(ofGroup, CARL, new HashMap<>()));
		assertTrue(recorder.calls.isEmpty());
		commit(() -> complete(ofGroup, BEN, new HashMap<>()));
		assertEquals(ofGroup, recorder.calls.get(0)[1]);
		// B9: an unknown callback id fails the completion
		refused(() -> complete(lost, ANNA, new HashMap<>()));
		// The refused completion leaves lost in place with its callback id.
		assertEquals("nobody", entry(lost).getCallbackInfo().getCallbackIdentifier());
	}
}
