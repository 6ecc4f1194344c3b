/*
 * Tests the H2-backed repositories by writing in one host context and reading back in another.
 * Whole object graphs are compared as strings built by reflection in text. fromDatabase clears
 * each repository's static cache before opening its context, while a plain TestHost.inContext read
 * can be served from the cache. caughtThenCommitted expects a WorkListException inside a context
 * that still commits, to show that a failed create keeps what was stored before. The retry test
 * also reads and changes item columns directly through sql.
 */
package ixvarex.worklist.repositories.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import emds.util.FifoCache;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ixvarex.worklist.TestHost;
import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.model.AbortRule;
import ixvarex.worklist.model.ActivationType;
import ixvarex.worklist.model.DelegationRule;
import ixvarex.worklist.model.EMailRule;
import ixvarex.worklist.model.ExternalHTTPType;
import ixvarex.worklist.model.HandlingPermission;
import ixvarex.worklist.model.ParameterDeclaration;
import ixvarex.worklist.model.ParameterType;
import ixvarex.worklist.model.PredefinedSimpleFormular;
import ixvarex.worklist.model.Resource;
import ixvarex.worklist.model.ResourceBundle;
import ixvarex.worklist.model.ResourceFormular;
import ixvarex.worklist.model.TimeUnit;
import ixvarex.worklist.model.WorkListEntry;
import ixvarex.worklist.model.WorkListEntryType;
import ixvarex.worklist.repositories.ConnectionManager;
import ixvarex.worklist.repositories.EscalationRepository;
import ixvarex.worklist.repositories.RepositoryManager;
import ixvarex.worklist.repositories.WorkListTypeRepository;
import ixvarex.worklist.util.DateWrapper;

/**
 * The JDBC repositories on H2 as the host hands them out. Writes also go into the repositories' static caches,
 * so reads that check the database drop the caches first (fromDatabase).
 */
public class RepositoriesTest
{
	/**
	 * All tests share one database, so each test uses its own ids (kind…, upd, del, esc…, retry…,
	 * forms) to stay apart.
	 */
	private static WorkListTypeRepository types;
	private static EscalationRepository rules;

	@BeforeClass
	public static void start() throws Exception
	{
		// A retry limit of 1 and a delay of 10000 ms shape the retry test: each increment adds
		// 10000 to NEXT_RETRY, and two retries exceed the limit.
		TestHost.start(TestHost.DATABASE, "Worklist.completion.max_retries", "1", "Worklist.completion.retry_delay", "10000");
		types = RepositoryManager.getInstance().getWorkListTypeRepository();
		rules = RepositoryManager.getInstance().getEscalationRepository();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		TestHost.stop();
	}

	// under B1, C2
	@Test
	public void typeOfEachActivationKindStoredAndReadBack() throws Exception
	{
		// One type for each activation kind: kindHttp links three rules, kindSimple none, and
		// kindResource only the mail rule.
		var kinds = List.of(type("kindHttp", new ExternalHTTPType("http://localhost/x", 2), "kindAbort", "kindDelegate", "kindMail"),
				type("kindSimple", new PredefinedSimpleFormular("Caption", "Info", "Yes", "No", null)),
				type("kindResource", new ResourceFormular("model", "bundle", "root.html", "end.html"), "kindMail"));
		// The rules are created first, in the same context, so the types' escalation links refer
		// to rules that exist.
		var escalations = List.of(new AbortRule("kindAbort", 2, TimeUnit.DAY),
				new DelegationRule("kindDelegate", 3, TimeUnit.HOUR, "WORKLIST:ben"), new EMailRule("kindMail", 4, TimeUnit.MINUTE, "boss@localhost"));
		inContext(() ->
		{
			for (var rule : escalations)
			{
				rules.createEscalationRule(rule);
			}
			for (WorkListEntryType type : kinds)
			{
				types.createWorkListEntryType(type, false);
			}
		});
		fromDatabase(() ->
		{
			for (WorkListEntryType type : kinds)
			{
				assertEquals(text(type), text(types.getWorkListType(type.getIdentifier())));
			}
			// The rules linked to kindHttp come back in the order of its escalation list.
			assertEquals(text(escalations), text(rules.getEscalationRulesForType("kindHttp")));
			// The reverse lookup lists every type linking the mail rule.
			assertEquals(List.of("kindHttp", "kindResource"), rules.getTypeIDsForEscalation("kindMail"));
			return null;
		});
		// a create that fails leaves the stored type, in the cache too
		caughtThenCommitted(() -> types.createWorkListEntryType(type("kindSimple", new ExternalHTTPType("http://localhost/y", 1)), false));
		// This read does not clear the caches, so it shows that the cache also still holds the
		// simple formular.
		assertEquals(text(kinds.get(1)), TestHost.inContext(() -> text(types.getWorkListType("kindSimple"))));
	}

	// under B1
	@Test
	public void updateReplacesActivationParametersAndEscalationLinks() throws Exception
	{
		// The first update also changes the parameter list and swaps the updOld link for updNew.
		WorkListEntryType simple = type("upd", new PredefinedSimpleFormular("Caption", "Info", "A", "B", "C"), "updNew");
		simple.setParameters(List.of(new ParameterDeclaration("other", "Other", true, ParameterType.String)));
		inContext(() ->
		{
			rules.createEscalationRule(new AbortRule("updOld", 1, TimeUnit.DAY));
			rules.createEscalationRule(new AbortRule("updNew", 1, TimeUnit.DAY));
			types.createWorkListEntryType(type("upd", new ExternalHTTPType("http://localhost/old", 1), "updOld"), false);
		});
		// each kind replaced and coming back: its old row is gone, the new values are read
		for (WorkListEntryType update : List.of(simple, type("upd", new ExternalHTTPType("http://localhost/new", 3)),
				type("upd", new ResourceFormular("m", "b", "r", "f")), type("upd", new PredefinedSimpleFormular("C", "I", "A", null, null)),
				type("upd", new ResourceFormular("m2", "b2", "r2", "f2"))))
		{
			// Each update commits in its own context before the database read, so every kind is
			// checked replacing each other kind.
			inContext(() -> types.updateWorkListEntryType(update));
			assertEquals(text(update), fromDatabase(() -> text(types.getWorkListType("upd"))));
		}
	}

	// under B1, B17
	@Test
	public void deleteTypeRemovesItemsParametersEscalationLinksPermissionsAndActivation() throws Exception
	{
		// A permission and an item are created for the type, so the delete can be checked against
		// both.
		var repos = RepositoryManager.getInstance();
		inContext(() ->
		{
			rules.createEscalationRule(new AbortRule("delRule", 1, TimeUnit.DAY));
			types.createWorkListEntryType(type("del", new ExternalHTTPType("http://localhost/old", 1), "delRule"), false);
			repos.getPermissionRepository().createHandlingPermission(new HandlingPermission(true, "delPermission", "WORKLIST:anna", "del"));
			repos.getWorkListItemRepository().createWorkListEntry(item("delItem", "del"), null);
		});
		inContext(() -> types.deleteWorkListEntryType("del"));
		WorkListEntryType again = type("del", new ExternalHTTPType("http://localhost/new", 2));
		// The type is recreated with the same id and no parameters, so any parameter row left from
		// the old type would show in the comparison.
		again.getParameters().clear();
		fromDatabase(() ->
		{
			assertFalse(types.getTypeIDsForGroup("group").contains("del"));
			assertNull(repos.getWorkListItemRepository().getWorkListEntryWithNull("delItem"));
			assertEquals(0, repos.getPermissionRepository().getHandlingPermissionsForType("del").size());
			// the same id again: no parameter, link or activation of the old type shows
			types.createWorkListEntryType(again, false);
			return null;
		});
		assertEquals(text(again), fromDatabase(() -> text(types.getWorkListType("del"))));
	}

	// under B11, B6, B7
	@Test
	public void escalatedItemsAndRetryStatements() throws Exception
	{
		var items = RepositoryManager.getInstance().getWorkListItemRepository();
		// The escalation query matches items whose time is before the given moment: at time none
		// match, at time+1 escA does, and at time+11 both do.
		long time = 1000000;
		inContext(() ->
		{
			items.createWorkListEntry(item("escA", "escType"), new DateWrapper(time));
			items.createWorkListEntry(item("escB", "escType"), new DateWrapper(time + 10));
			assertEquals("[]", items.getEscalatedItems(time).toString());
			assertEquals("[escA]", items.getEscalatedItems(time + 1).toString());
			assertEquals("[escA, escB]", items.getEscalatedItems(time + 11).toString());
			// Moving escA to time+20 drops it at time+11. A null escalation time means never
			// escalating, even at Long.MAX_VALUE.
			items.updateEscalationTime("escA", new DateWrapper(time + 20));
			assertEquals("[escB]", items.getEscalatedItems(time + 11).toString());
			items.updateEscalationTime("escB", null);
			assertEquals("[escA]", items.getEscalatedItems(Long.MAX_VALUE).toString());

			for (String id : List.of("retryA", "retryB"))
			{
				items.createWorkListEntry(item(id, "retryType"), null);
				// The state is set before initRetryColumns, so both items are pending
				// "waiting_success" retries.
				items.setItemState("waiting_success", id);
			}
			items.initRetryColumns("retryA");
			items.initRetryColumns("retryB");
			assertEquals("[retryA, retryB]", ids(items.getPendingItemsWithState("waiting_success")));
			assertEquals("[]", ids(items.getPendingItemsWithState("waiting_failure")));
			// NEXT_RETRY is read once after init, as the base for the two increments below.
			long nextRetry = Long.parseLong(sql("SELECT NEXT_RETRY FROM ORC_WORKLIST_ITEM WHERE ID = 'retryB'"));
			items.incrementRetriesAndNextRetry("retryA");
			items.incrementRetriesAndNextRetry("retryB");
			items.incrementRetriesAndNextRetry("retryB");
			// Two increments give RETRIES 2 and NEXT_RETRY base + 2 × 10000.
			assertEquals("2 " + (nextRetry + 20000), sql("SELECT RETRIES || ' ' || NEXT_RETRY FROM ORC_WORKLIST_ITEM WHERE ID = 'retryB'"));
			// Both next retries now lie in the future, so neither item is pending.
			assertEquals("[]", ids(items.getPendingItemsWithState("waiting_success")));
			// at most 1 retry: retryB (2) turns to error, retryA (1) stays; both due now, retryB beyond the bound
			items.changeStateOfMaxRetriedItems();
			// NEXT_RETRY is set to 0 so that both items are due again.
			sql("UPDATE ORC_WORKLIST_ITEM SET NEXT_RETRY = 0 WHERE ID LIKE 'retry%'");
			assertEquals("[retryA]", ids(items.getPendingItemsWithState("waiting_success")));
			assertEquals("[]", ids(items.getPendingItemsWithState("error")));
			items.initRetryColumns("retryB");
			// The item moved to "error" is listed as pending only after its retry columns are
			// initialised again.
			assertEquals("[retryB]", ids(items.getPendingItemsWithState("error")));
		});
		// an entry read from the database is not the cached one, as on a cache hit
		fromDatabase(() ->
		{
			// The credential is changed on the database copy without storing it, and the later
			// cached read still shows the original value.
			items.getWorkListEntry("escA").setCredential("WORKLIST:ben");
			return null;
		});
		assertEquals("WORKLIST:anna", TestHost.inContext(() -> items.getWorkListEntry("escA").getCredential()));
	}

	// under B16
	@Test
	public void resourceBundleStoredReadOverwrittenDeleted() throws Exception
	{
		var resources = RepositoryManager.getInstance().getResourceRepository();
		// Both bundles share the id "forms"; the second is created with the overwrite flag, so its
		// single resource replaces the first bundle's two.
		for (var bundle : List.of(new ResourceBundle("forms", "Forms", List.of(new Resource("a.html", "text/html", "<p>$(x)</p>".getBytes()),
				new Resource("b.png", "image/png", new byte[] {-119, 80, 0}))),
				new ResourceBundle("forms", "Forms 2", List.of(new Resource("c.css", "text/css", "p{}".getBytes())))))
		{
			inContext(() -> resources.createResourceBundle(bundle, true));
			assertEquals(text(bundle), fromDatabase(() -> text(resources.getResourceBundle("forms"))));
		}
		// a create that fails leaves the stored bundle, in the cache too
		String stored = TestHost.inContext(() -> text(resources.getResourceBundle("forms")));
		// The overwrite flag is false and the id exists, so this create must throw.
		caughtThenCommitted(() -> resources.createResourceBundle(new ResourceBundle("forms", "Other", List.of()), false));
		assertEquals(stored, TestHost.inContext(() -> text(resources.getResourceBundle("forms"))));
		inContext(() -> resources.deleteResourceBundle("forms"));
		assertEquals("[]", fromDatabase(() -> resources.getResourceBundles()).toString());
	}

	/**
	 * Lets lambdas that throw checked exceptions and return nothing be passed to inContext.
	 */
	private interface Step
	{
		void run() throws Exception;
	}

	/**
	 * Adapts a void Step to TestHost.Work by returning null.
	 */
	private static void inContext(Step step) throws Exception
	{
		TestHost.inContext(() ->
		{
			step.run();
			return null;
		});
	}

	/** The step throws a WorkListException, which is caught, and the context commits */
	private static void caughtThenCommitted(Step step) throws Exception
	{
		inContext(() ->
		{
			try
			{
				step.run();
				// fail throws an AssertionError, which the catch below does not take, so a step
				// that does not throw fails the test.
				fail();
			}
			catch (WorkListException expected)
			{
			}
		});
	}

	/** A new context after the repositories' caches were dropped */
	private static <T> T fromDatabase(TestHost.Work<T> work) throws Exception
	{
		// Each of the five repository classes must declare a static FifoCache field named cache,
		// or getDeclaredField throws.
		for (Class<?> repository : List.of(WorkListTypeRepositoryImpl.class, WorkListItemRepositoryImpl.class,
				EscalationRepositoryImpl.class, PermissionRepositoryImpl.class, ResourceRepositoryImpl.class))
		{
			Field cache = repository.getDeclaredField("cache");
			cache.setAccessible(true);
			((FifoCache<?, ?>) cache.get(null)).clear();
		}
		return TestHost.inContext(work);
	}

	private static String sql(String statement) throws Exception
	{
		try (Statement stmt = ConnectionManager.getConnection().createStatement())
		{
			// Only a query yields a result set; an UPDATE returns null here.
			ResultSet rs = stmt.execute(statement) ? stmt.getResultSet() : null;
			// Returns the first column of the first row, or null when there is no row.
			return rs != null && rs.next() ? rs.getString(1) : null;
		}
	}

	private static WorkListEntryType type(String id, ActivationType activation, String... escalations)
	{
		// Name, text and label are derived from the id, and the fifth argument is true only for
		// ids containing "Simple", such as kindSimple.
		WorkListEntryType type = new WorkListEntryType(id + " name", id + " text", id, true, id.contains("Simple"), activation, id + " label");
		type.setGroupName("Group");
		type.setGroupID("group");
		type.setImage(new byte[] {1, 2, 3});
		// Every type gets the same two parameter declarations; the list must be mutable, since the
		// delete test clears it.
		type.getParameters().add(new ParameterDeclaration("amount", "Amount", true, ParameterType.Integer));
		type.getParameters().add(new ParameterDeclaration("approved", "Approved", false, ParameterType.Boolean));
		// A mutable copy of the escalation ids.
		type.setEscalationIDs(new ArrayList<>(List.of(escalations)));
		return type;
	}

	private static WorkListEntry item(String id, String typeID)
	{
		// Each test item belongs to the credential WORKLIST:anna, which the cached read in the
		// escalation test expects back.
		return new WorkListEntry(id, "description", 1, "WORKLIST:anna", typeID, null, id);
	}

	private static String ids(List<WorkListEntry> items)
	{
		// Gives the ids as a list string, such as "[retryA, retryB]".
		return items.stream().map(WorkListEntry::getIdentifier).collect(Collectors.toList()).toString();
	}

	/** Every field of a model object and its parts, as one string. */
	private static String text(Object value) throws Exception
	{
		if (value instanceof List)
		{
			List<String> texts = new ArrayList<String>();
			for (Object element : (List<?>) value)
			{
				texts.add(text(element));
			}
			return texts.toString();
		}
		if (value instanceof byte[])
		{
			return Arrays.toString((byte[]) value);
		}
		// Null, JDK types and enums print through String.valueOf and end the recursion; other
		// objects are opened field by field.
		if (value == null || value.getClass().getName().startsWith("java.") || value instanceof Enum)
		{
			return String.valueOf(value);
		}
		StringBuilder text = new StringBuilder(value.getClass().getSimpleName()).append('(');
		// Walks up to Object to include inherited fields. Static fields are skipped, so the
		// repositories' caches and constants stay out of the text.
		for (Class<?> c = value.getClass(); c != Object.class; c = c.getSuperclass())
		{
			for (Field field : c.getDeclaredFields())
			{
				if (!Modifier.isStatic(field.getModifiers()))
				{
					field.setAccessible(true);
					text.append(field.getName()).append('=').append(text(field.get(value))).append(' ');
				}
			}
		}
		return text.append(')').toString();
	}
}
