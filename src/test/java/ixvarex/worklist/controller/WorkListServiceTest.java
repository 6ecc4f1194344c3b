/*
 * Tests the worklist service on a database-backed test host that is started once for the class and
 * stopped after it. The areas covered are entry types, handling permissions, item creation,
 * delegation, queries, listener locks, table settings, resource bundles, cleanup, owner state and
 * external URLs. Changes that listeners should hear about run through commit, and assertions made
 * inside the lambda check that nothing is announced before the context ends. Listeners created by
 * a test register with the service and are removed after every test.
 */
package ixvarex.worklist.controller;

import static ixvarex.worklist.controller.WorkListFixtures.commit;
import static ixvarex.worklist.controller.WorkListFixtures.entry;
import static ixvarex.worklist.controller.WorkListFixtures.install;
import static ixvarex.worklist.controller.WorkListFixtures.item;
import static ixvarex.worklist.controller.WorkListFixtures.param;
import static ixvarex.worklist.controller.WorkListFixtures.refused;
import static ixvarex.worklist.controller.WorkListFixtures.service;
import static ixvarex.worklist.controller.WorkListFixtures.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import emds.epi.decl.server.security.PrincipalReferenceImpl;
import emds.epi.decl.server.state.ServerLifecycle;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ixvarex.worklist.TestHost;
import ixvarex.worklist.controller.WorkListFixtures.Callback;
import ixvarex.worklist.controller.WorkListFixtures.Listener;
import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.model.ColumnMetaData;
import ixvarex.worklist.model.HandlingPermission;
import ixvarex.worklist.model.ParameterInstance;
import ixvarex.worklist.model.ParameterType;
import ixvarex.worklist.model.Resource;
import ixvarex.worklist.model.ResourceBundle;
import ixvarex.worklist.model.ResourceFormular;
import ixvarex.worklist.model.WorkListEntry;
import ixvarex.worklist.model.WorkListEntryType;
import ixvarex.worklist.repositories.RepositoryManager;

public class WorkListServiceTest
{
	/**
	 * The assertions rely on the host's user data, in which ANNA and BEN are members of CLERKS, so
	 * group items reach both of them, while CARL hears nothing of the groups used here.
	 */
	private static final String ANNA = "WORKLIST:anna", BEN = "WORKLIST:ben", CARL = "WORKLIST:carl", DORA = "WORKLIST:dora",
			CLERKS = "WORKLIST:clerks";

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

	@After
	public void removeListeners()
	{
		Listener.removeAll();
	}

	/**
	 * Keeps only the entries of the given type and returns their identifiers as a set, so entries
	 * of other types or tests are ignored and order does not matter.
	 */
	private static Set<String> ids(List<WorkListEntry> entries, String typeID)
	{
		return entries.stream().filter(e -> e.getWorkListEntryTypeID().equals(typeID)).map(WorkListEntry::getIdentifier)
				.collect(Collectors.toSet());
	}

	/**
	 * Must run inside a context, as in the commit lambdas that call it.
	 */
	private static void permit(String credential, String typeID) throws Exception
	{
		service().addHandlingPermission(new HandlingPermission(true, null, credential, typeID));
	}

	@Test
	public void b1TypesInstallReadUpdateRemoveAndTellStartListenersAfterCommit() throws Exception
	{
		// B1 is a start type (fifth argument true) with a resource formular, one input parameter
		// and one escalation rule id.
		WorkListEntryType type = new WorkListEntryType("Approve", "approve it", "B1", true, true,
				new ResourceFormular("html", "forms", "index.html", "done.html"), "Approval");
		type.getParameters().add(param("amount", true, ParameterType.Integer));
		type.addEscalationRuleID("rule1");
		// CARL gets no permission for B1, so his listener must stay silent to the end.
		Listener anna = new Listener(ANNA), carl = new Listener(CARL);
		commit(() -> {
			permit(ANNA, "B1");
			service().installWorklistEntryType(type);
			// Still inside the uncommitted context, the start-type change is not announced yet.
			assertEquals(List.of(), anna.heard);
		});
		assertEquals(List.of("types"), anna.heard);
		commit(() -> permit(ANNA, "B1"));
		// The update keeps the id and activation type but flips canComplete and swaps parameters
		// and escalation ids. The reads below show these are replaced, not merged: one Boolean
		// parameter and exactly rule2.
		WorkListEntryType changed = new WorkListEntryType("Approve", "approve now", "B1", false, true, type.getActivationType(), "Approval");
		changed.getParameters().add(param("ok", false, ParameterType.Boolean));
		changed.setEscalationIDs(List.of("rule2"));
		commit(() -> service().updateWorklistEntryType(changed));
		WorkListEntryType read = TestHost.inContext(() -> service().getWorkListEntryType("B1"));
		assertEquals("approve now", read.getDescription());
		assertFalse(read.getCanComplete());
		assertEquals("index.html", ((ResourceFormular) read.getActivationType()).getRootResource());
		assertEquals(ParameterType.Boolean, read.getParameters().get(0).getType());
		assertEquals(List.of("rule2"), read.getEscalationIDs());
		commit(() -> service().removeWorklistEntryType("B1"));
		// Two announcements after install, update and remove show that removal announces again
		// while the update did not.
		assertEquals(List.of("types", "types"), anna.heard);
		// Reading a removed type raises WorkListException.
		refused(() -> service().getWorkListEntryType("B1"));
		assertEquals(List.of(), carl.heard);
	}

	@Test
	public void b2Permissions() throws Exception
	{
		install(type("B2", false), DORA, CLERKS);
		// The false flag on CARL's permission keeps him out of the allowed credentials checked
		// below, though the permission is still counted.
		commit(() -> service().addHandlingPermission(new HandlingPermission(false, null, CARL, "B2")));
		// Three permissions: DORA and CLERKS from install plus CARL's.
		assertEquals(3, TestHost.inContext(() -> service().obtainAllHandlingPermissions("B2")).size());
		// CLERKS is expanded to its members ANNA and BEN next to the group itself.
		assertEquals(Set.of(DORA, CLERKS, ANNA, BEN), Set.copyOf(TestHost.inContext(() -> service().getAllowedCredentialsForType("B2"))));
		// The plain name "dora" resolves to the unique name DORA.
		String id = item("dora", "B2", "none", Map.of());
		// Passes as long as the check throws nothing for the permitted principal; its answer is
		// not asserted.
		commit(() -> service().canHandleWorkItem(new PrincipalReferenceImpl(DORA, "Dora", true), service().getWorkListEntry(id)));
	}

	@Test
	public void b3CreateItemsForUsersAndGroupsTellingListenersAfterCommit() throws Exception
	{
		install(type("B3", false, param("amount", true, ParameterType.Integer), param("ok", false, ParameterType.Boolean)), ANNA,
				CLERKS);
		Listener anna = new Listener(ANNA), ben = new Listener(BEN), carl = new Listener(CARL);
		String byName = TestHost.inContext(() -> {
			// "other" is not declared by the type and the output parameter "ok" gets no value. The
			// entry therefore keeps one parameter instance, amount with 5.
			String id = service().createWorklistEntry("anna", "B3", "check it", 2, Map.of("amount", 5, "other", 1),
					new Callback("cb"), "Check", null);
			assertEquals(List.of(), anna.heard);
			return id;
		});
		// The plain name "clerks" becomes CLERKS, and a unique name is kept as given.
		String byGroup = item("clerks", "B3", "cb", Map.of()), byUniqueName = item(ANNA, "B3", "cb", Map.of());
		// With a null credential, the credential comes from the principal, here CLERKS.
		String byPrincipal = TestHost.inContext(() -> service().createWorklistEntry(null, "B3", "d", 1, Map.of(), null, "n",
				new PrincipalReferenceImpl(CLERKS, "clerks", false)));
		WorkListEntry entry = entry(byName);
		assertEquals(List.of(ANNA, "B3", "check it", 2, "Check", "cb"), List.of(entry.getCredential(),
				entry.getWorkListEntryTypeID(), entry.getDescription(), entry.getPriority(), entry.getName(),
				entry.getCallbackInfo().getCallbackIdentifier()));
		ParameterInstance amount = entry.getParameters().get(0);
		assertEquals(List.of(1, "amount", 5), List.of(entry.getParameters().size(), amount.getParameterName(), amount.getValue()));
		assertEquals(List.of(CLERKS, ANNA, CLERKS), List.of(entry(byGroup).getCredential(), entry(byUniqueName).getCredential(),
				entry(byPrincipal).getCredential()));
		// ANNA, as a clerk, hears all four additions in creation order, group items included.
		assertEquals(List.of("added:" + byName, "added:" + byGroup, "added:" + byUniqueName, "added:" + byPrincipal), anna.heard);
		assertEquals(List.of("added:" + byGroup, "added:" + byPrincipal), ben.heard);
		assertEquals(List.of(), carl.heard);
		// rolled back: nothing heard, nothing kept
		refused(() -> {
			// item opens its own context inside the one from refused. The checks below show that
			// its creation is undone with the outer rollback.
			item("anna", "B3", "cb", Map.of());
			throw new WorkListException("rolled back on purpose", false);
		});
		assertEquals(4, anna.heard.size());
		// Two pending items: byName and byUniqueName. Items of her group are not pending for ANNA.
		assertEquals(2, ids(service().getPendingWorklistEntries(ANNA), "B3").size());
	}

	@Test
	public void b4Queries() throws Exception
	{
		install(type("B4", true), ANNA, CLERKS);
		install(type("B4n", false), ANNA);
		String own = item("anna", "B4", "cb", Map.of()), groups = item("clerks", "B4", "cb", Map.of());
		// Pending entries hold only items addressed to the credential itself, while
		// getAllEntriesForUser adds the items of the user's groups.
		assertEquals(Set.of(own), ids(service().getPendingWorklistEntries(ANNA), "B4"));
		assertEquals(Set.of(own, groups), ids(service().getAllEntriesForUser(ANNA), "B4"));
		assertEquals(Set.of(groups), ids(service().getAllEntriesForUser(BEN), "B4"));
		assertEquals("B4", entry(own).getWorkListEntryTypeID());
		assertEquals(List.of(CLERKS), service().getUserGroups(ANNA));
		Set<String> startTypes = service().getStartProcessTypesForUser(ANNA).stream().map(WorkListEntryType::getIdentifier)
				.collect(Collectors.toSet());
		// Both types are permitted to ANNA, so only the start flag separates them. contains is
		// used because start types of other tests may also be listed.
		assertTrue(startTypes.contains("B4") && !startTypes.contains("B4n"));
	}

	@Test
	public void b5DelegateTellsListenersOfOldAndNewCredential() throws Exception
	{
		install(type("B5", false), ANNA, DORA);
		String id = item("anna", "B5", "cb", Map.of());
		// The listeners are registered after the item is created, so they hear only the
		// delegation.
		Listener anna = new Listener(ANNA), dora = new Listener(DORA);
		commit(() -> {
			service().delegateItemToOtherCredential(id, DORA);
			assertEquals(List.of(), dora.heard);
		});
		assertEquals(DORA, entry(id).getCredential());
		// The old credential hears a deletion and the new one an addition.
		assertEquals(List.of("deleted:" + id), anna.heard);
		assertEquals(List.of("added:" + id), dora.heard);
	}

	@Test
	public void b13DecodeRequestTokenAnswersNullForGarbage()
	{
		// Both a string that is no token and null give null rather than an exception.
		assertNull(service().decodeRequestToken("garbage"));
		assertNull(service().decodeRequestToken(null));
	}

	@Test
	public void b14ListenersAndLocks() throws Exception
	{
		install(type("B14", false), CLERKS);
		String id = item("clerks", "B14", "cb", Map.of());
		WorkListEntry entry = entry(id);
		// Only ben and anna are clerks; carl is not.
		Listener anna = new Listener(ANNA), ben = new Listener(BEN), carl = new Listener(CARL);
		anna.locked.add(id);
		carl.locked.add(id);
		// The locks of ANNA herself and of CARL, who cannot see the CLERKS item, give false.
		assertFalse(service().checkItemIsLocked(anna, entry));
		ben.locked.add(id);
		// A lock held by another listener whose credential sees the item, here BEN, makes it
		// locked.
		assertTrue(service().checkItemIsLocked(anna, entry));
		service().removeListener(ben);
		// Once BEN's listener is removed, his lock no longer counts.
		assertFalse(service().checkItemIsLocked(anna, entry));
	}

	@Test
	public void b15TableSettingsPerUserAndTable()
	{
		service().storeTableSettings(List.of(new ColumnMetaData(true, 120, 2, 7)), "items", ANNA);
		// The second store replaces the first for the same user and table: two columns are read
		// back, the first being (false, 80, 1, 3).
		service().storeTableSettings(List.of(new ColumnMetaData(false, 80, 1, 3), new ColumnMetaData(true, 5, 2, 4)), "items", ANNA);
		List<ColumnMetaData> read = service().getTableSettings("items", ANNA);
		assertEquals(2, read.size());
		ColumnMetaData first = read.get(0);
		assertEquals(List.of(false, 80, 1, 3), List.of(first.isCollapsed(), first.getColumnWidth(), first.getOrder(), first.getColumnIdent()));
		// Another user or another table gives null, not an empty list.
		assertNull(service().getTableSettings("items", BEN));
		assertNull(service().getTableSettings("types", ANNA));
	}

	@Test
	public void b16ResourceBundles() throws Exception
	{
		commit(() -> service().installResourceBundle(new ResourceBundle("B16", "forms", List.of(new Resource("index.html", "text/html", new byte[] { 1, 2 })))));
		ResourceBundle read = TestHost.inContext(() -> RepositoryManager.getInstance().getResourceRepository().getResourceBundle("B16"));
		assertEquals("text/html", read.findResource("index.html").getContentType());
		commit(() -> service().removeResourceBundle("B16"));
		// After removal the repository refuses the bundle.
		refused(() -> RepositoryManager.getInstance().getResourceRepository().getResourceBundle("B16"));
	}

	@Test
	public void b17CleanUpForGroupThenAll() throws Exception
	{
		WorkListEntryType a = type("B17a", false), b = type("B17b", false);
		a.setGroupID("G17");
		b.setGroupID("G17");
		install(a, ANNA);
		install(b, ANNA);
		install(type("B17c", false), ANNA);
		String gone = item("anna", "B17a", "cb", Map.of()), kept = item("anna", "B17c", "cb", Map.of());
		// Both types of group G17 and their items go away, while the ungrouped B17c and its item
		// stay.
		commit(() -> service().cleanUpAllForGroup("G17"));
		refused(() -> service().getWorkListEntryType("B17b"));
		refused(() -> service().getWorkListEntry(gone));
		assertEquals("B17c", entry(kept).getWorkListEntryTypeID());
		commit(() -> service().cleanUpAll());
		refused(() -> service().getWorkListEntryType("B17c"));
		// After cleanUpAll ANNA has no pending items of any type, not only B17's.
		assertTrue(service().getPendingWorklistEntries(ANNA).isEmpty());
		// The permissions of B17c are gone as well.
		assertTrue(TestHost.inContext(() -> service().getAllowedCredentialsForType("B17c")).isEmpty());
	}

	@Test
	public void b18IsOwnerActive()
	{
		// While the server runs, only WORKLIST among these three owners is active.
		assertTrue(service().isOwnerActive("WORKLIST"));
		assertFalse(service().isOwnerActive("SLEEPING"));
		assertFalse(service().isOwnerActive("NOWHERE"));
		ServerLifecycle lifecycle = TestHost.service("ServerLifecycle", ServerLifecycle.class);
		// With the lifecycle stopped even WORKLIST is inactive; finally sets it running again for
		// the later tests on the same host.
		lifecycle.setRunning(false);
		try
		{
			assertFalse(service().isOwnerActive("WORKLIST"));
		}
		finally
		{
			lifecycle.setRunning(true);
		}
	}

	@Test
	public void b19ExternalUrlFromHumanInteractionAndLandscape() throws Exception
	{
		// The $(INT:...) placeholders come back unresolved; an unknown credential is refused.
		assertEquals("http://localhost:9/app/approve?token=$(INT:RESPONSE.ID)&back=$(INT:RESPONSE.URL)",
				service().getWorklistURLResover().getExternalURL("WORKLIST:external"));
		refused(() -> service().getWorklistURLResover().getExternalURL("WORKLIST:unknown"));
	}
}
