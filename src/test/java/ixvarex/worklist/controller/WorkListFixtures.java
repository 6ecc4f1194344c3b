package ixvarex.worklist.controller;

import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.PrincipalReference;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import ixvarex.worklist.TestHost;
import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.model.HandlingPermission;
import ixvarex.worklist.model.ParameterDeclaration;
import ixvarex.worklist.model.ParameterType;
import ixvarex.worklist.model.PredefinedSimpleFormular;
import ixvarex.worklist.model.WorkListEntry;
import ixvarex.worklist.model.WorkListEntryType;
import ixvarex.worklist.monitor.EscalationRuleWorklist;
import ixvarex.worklist.monitor.TimeUnitWorklist;

/**
 * Small fixtures for tests of the worklist services: types, permissions, callbacks and a recording listener.
 */
public class WorkListFixtures
{
	public static WorkListServiceImpl service()
	{
		return TestHost.service("WorkListService", WorkListServiceImpl.class);
	}

	public static WorkListActionServiceImpl actions()
	{
		return TestHost.service("WorkListActionService", WorkListActionServiceImpl.class);
	}

	public static ParameterDeclaration param(String name, boolean input, ParameterType type)
	{
		return new ParameterDeclaration(name, "about " + name, input, type);
	}

	/**
	 * A type with a simple formular and the given parameters.
	 */
	public static WorkListEntryType type(String id, boolean startType, ParameterDeclaration... parameters)
	{
		WorkListEntryType type = new WorkListEntryType("name of " + id, "description", id, true, startType,
				new PredefinedSimpleFormular("caption", "info", "OK", null, null), "label");
		// Copied into an ArrayList so tests can add parameters afterwards.
		type.setParameters(new ArrayList<ParameterDeclaration>(Arrays.asList(parameters)));
		return type;
	}

	/**
	 * Installs the type, then permits the credentials to handle it; committed.
	 */
	public static void install(WorkListEntryType type, String... credentials) throws Exception
	{
		// The type and its permissions commit or roll back together.
		commit(() -> {
			service().installWorklistEntryType(type);
			for (String credential : credentials)
			{
				// Each permission is allowed and left without an identifier.
				service().addHandlingPermission(new HandlingPermission(true, null, credential, type.getIdentifier()));
			}
		});
	}

	/**
	 * Creates an item for the user or group name; committed.
	 */
	public static String item(String credential, String typeID, String callbackID, Map<String, Object> parameters) throws Exception
	{
		return TestHost.inContext(() -> service().createWorklistEntry(credential, typeID, "to do", 1, parameters,
				new Callback(callbackID), "item", null));
	}

	/**
	 * An escalation rule; the target is the receiver of an EMAIL rule, the delegate of a DELEGATE rule.
	 */
	public static EscalationRuleWorklist rule(String id, String kind, int time, TimeUnitWorklist unit, String target)
	{
		EscalationRuleWorklist rule = new EscalationRuleWorklist();
		rule.setIdentifier(id);
		rule.setType(kind);
		rule.setExpirationTime(time);
		rule.setUnit(unit);
		// Only EMAIL keeps the receiver and only DELEGATE the delegate; for ABORT the target is
		// ignored.
		rule.setReceiver(kind.equals("EMAIL") ? target : null);
		rule.setDelegate(kind.equals("DELEGATE") ? target : null);
		return rule;
	}

	/**
	 * Runs the step with the settings of config/worklist_settings.properties, set as given, without Worklist.email.smtpuser;
	 * then the host's settings again.
	 */
	public static void withoutSmtpUser(Step step, String... settings) throws Exception
	{
		EnvironmentSettingsService host = TestHost.service("EnvironmentSettingsService", EnvironmentSettingsService.class);
		Properties properties = new Properties();
		// A missing resource yields a null stream, and Properties.load then throws
		// NullPointerException.
		try (InputStream in = WorkListFixtures.class.getResourceAsStream("/config/worklist_settings.properties"))
		{
			properties.load(in);
		}
		for (int i = 0; i < settings.length; i += 2)
		{
			// Given pairs override the file's values; an odd count fails on the last name.
			properties.setProperty(settings[i], settings[i + 1]);
		}
		// Removed after the overrides, so no setting can bring the smtp user back.
		properties.remove("Worklist.email.smtpuser");
		// Replaces the settings service for the whole host; the finally restores it even when the
		// step fails.
		ServiceRegistry.getInstance().register("EnvironmentSettingsService", new EnvironmentSettingsService(properties));
		try
		{
			step.run();
		}
		finally
		{
			ServiceRegistry.getInstance().register("EnvironmentSettingsService", host);
		}
	}

	public interface Step
	{
		void run() throws Exception;
	}

	/**
	 * Runs the step in a context that commits.
	 */
	public static void commit(Step step) throws Exception
	{
		TestHost.inContext(() -> {
			step.run();
			return null;
		});
	}

	/**
	 * Runs the step in a context and answers the WorkListException it must throw.
	 */
	public static WorkListException refused(Step step) throws Exception
	{
		try
		{
			// Other exceptions pass through, and success ends in an AssertionError.
			commit(step);
		}
		catch (WorkListException e)
		{
			return e;
		}
		throw new AssertionError("not refused");
	}

	/**
	 * A state and start callback recording each call as its arguments, the first being "success", "failure" or "start".
	 */
	public static class Recorder implements WorkListItemStateListener, WorkListItemStartListener
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Public and unsynchronized, read by the test after the calls.
		 */
		public final List<Object[]> calls = new ArrayList<Object[]>();

		@Override
		public String getIdentifier()
		{
			return "recorder";
		}

		@Override
		public void onSuccess(String entryID, Map<String, Object> result, CallbackInfo info, int code, String label,
				Map<String, String> control)
		{
			calls.add(new Object[] { "success", entryID, result, info, code, label, control });
		}

		@Override
		public void onFailure(String entryID, String description, Exception e, CallbackInfo info)
		{
			calls.add(new Object[] { "failure", entryID, description, e, info });
		}

		@Override
		public void onStart(String typeID, Map<String, Object> parameters, PrincipalReference principal)
		{
			calls.add(new Object[] { "start", typeID, parameters, principal });
		}
	}

	public static WorkListEntry entry(String id) throws Exception
	{
		return TestHost.inContext(() -> service().getWorkListEntry(id));
	}

	public static class Callback implements CallbackInfo
	{
		private static final long serialVersionUID = 1L;
		private final String id;

		public Callback(String id)
		{
			this.id = id;
		}

		@Override
		public String getCallbackIdentifier()
		{
			return id;
		}
	}

	/**
	 * A UI client of one credential: records what it hears as "added:ID", "deleted:ID", "types"; locks the ids in locked.
	 */
	public static class Listener implements WorkListChangeListener
	{
		/**
		 * Kept so removeAll can unregister every listener created by earlier tests.
		 */
		private static final List<Listener> registered = new ArrayList<Listener>();
		public final List<String> heard = new ArrayList<String>();
		public final List<String> locked = new ArrayList<String>();
		private final String credential;

		public Listener(String credential)
		{
			this.credential = credential;
			service().registerListener(this);
			registered.add(this);
		}

		public static void removeAll()
		{
			for (Listener listener : registered)
			{
				service().removeListener(listener);
			}
			registered.clear();
		}

		@Override
		public String getCredential()
		{
			return credential;
		}

		@Override
		public boolean isWorkitemLocked(String identifier)
		{
			// A test adds ids to locked to have the service treat those items as locked for this
			// client.
			return locked.contains(identifier);
		}

		@Override
		public void somethingAdded(WorkListEntry entry)
		{
			heard.add("added:" + entry.getIdentifier());
		}

		@Override
		public void somethingDeleted(WorkListEntry entry, boolean showOtherPage)
		{
			heard.add("deleted:" + entry.getIdentifier());
		}

		@Override
		public void processStartTypesChanged()
		{
			heard.add("types");
		}
	}
}
