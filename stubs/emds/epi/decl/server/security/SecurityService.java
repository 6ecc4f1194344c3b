// Stand-in for the Orchestra server's API (emds.*): the users and groups of scenario "WORKLIST", held in memory.
package emds.epi.decl.server.security;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.SecGroup;

public class SecurityService
{
	private static final String SCENARIO = "WORKLIST";

	private static class User
	{
		final String name;
		final String displayName;
		final String mail;
		final List<String> groupUniqueNames;

		User(String name, String displayName, String mail, List<String> groupUniqueNames)
		{
			this.name = name;
			this.displayName = displayName;
			this.mail = mail;
			this.groupUniqueNames = groupUniqueNames;
		}
	}

	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, SecGroup> groups = new LinkedHashMap<String, SecGroup>();

	/**
	 * Adds (or replaces) the group "WORKLIST:name".
	 * @param mail the group's mail address, or null
	 */
	public synchronized void addGroup(String name, String mail)
	{
		groups.put(uniqueName(name), new SecGroup(SCENARIO, name, mail));
	}

	/**
	 * Adds (or replaces) the user "WORKLIST:name".
	 * @param displayName the name shown for the user (its Credential's name); the name when null
	 * @param mail the user's mail address, or null
	 * @param groupNames names of the user's groups, plain or "WORKLIST:group"; groups not yet known are added without mail
	 */
	public synchronized void addUser(String name, String displayName, String mail, List<String> groupNames)
	{
		List<String> memberOf = new ArrayList<String>();
		if (groupNames != null)
		{
			for (String group : groupNames)
			{
				String plain = group.startsWith(SCENARIO + ":") ? group.substring(SCENARIO.length() + 1) : group;
				String unique = uniqueName(plain);
				if (!groups.containsKey(unique))
				{
					groups.put(unique, new SecGroup(SCENARIO, plain, null));
				}
				if (!memberOf.contains(unique))
				{
					memberOf.add(unique);
				}
			}
		}
		users.put(uniqueName(name), new User(name, displayName != null ? displayName : name, mail, memberOf));
	}

	/**
	 * The user with the reference's unique name, or null when there is none.
	 */
	public synchronized Credential lookupCredential(NamedReference<Credential> reference) throws EpiBaseException
	{
		return reference == null ? null : toCredential(reference.getUniqueName());
	}

	/**
	 * The reference of the user with the name in the scenario, or null when there is none.
	 */
	public synchronized NamedReference<Credential> lookupCredential(String scenario, String name) throws EpiBaseException
	{
		String unique = scenario + ":" + name;
		if (!users.containsKey(unique))
		{
			return null;
		}
		return ReferenceFactory.createNamedReferenceUniqueName(unique, Credential.class);
	}

	/**
	 * The group with the unique name "scenario:name", or null when there is none.
	 */
	public synchronized SecGroup getGroup(String uniqueName) throws EpiBaseException
	{
		return groups.get(uniqueName);
	}

	/**
	 * The group with the name in the scenario, or null when there is none.
	 */
	public synchronized SecGroup lookupGroup(String scenario, String name) throws EpiBaseException
	{
		return groups.get(scenario + ":" + name);
	}

	public synchronized List<Credential> getMembersOfGroup(NamedReference<SecGroup> group) throws EpiBaseException
	{
		List<Credential> result = new ArrayList<Credential>();
		for (Map.Entry<String, User> user : users.entrySet())
		{
			if (user.getValue().groupUniqueNames.contains(group.getUniqueName()))
			{
				result.add(toCredential(user.getKey()));
			}
		}
		return result;
	}

	public synchronized List<Credential> getCredentials(String scenario) throws EpiBaseException
	{
		List<Credential> result = new ArrayList<Credential>();
		for (String unique : users.keySet())
		{
			if (unique.startsWith(scenario + ":"))
			{
				result.add(toCredential(unique));
			}
		}
		return result;
	}

	private static String uniqueName(String name)
	{
		if (name == null || name.isEmpty())
		{
			throw new IllegalArgumentException("User or group name is empty");
		}
		return SCENARIO + ":" + name;
	}

	private Credential toCredential(String uniqueName)
	{
		User user = users.get(uniqueName);
		if (user == null)
		{
			return null;
		}
		List<NamedReference<SecGroup>> memberOf = new ArrayList<NamedReference<SecGroup>>();
		for (String group : user.groupUniqueNames)
		{
			memberOf.add(ReferenceFactory.createNamedReferenceUniqueName(group, SecGroup.class));
		}
		return new Credential(ReferenceFactory.createNamedReferenceUniqueName(uniqueName, Credential.class),
				user.displayName, user.mail, memberOf);
	}
}
