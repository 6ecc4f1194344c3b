// Stand-in for the Orchestra server's API (emds.*): a user of a process scenario, its description the mail address.
package emds.epi.decl.modell.security;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import emds.epi.decl.modell.NamedReference;

public class Credential
{
	private final NamedReference<Credential> namedReference;
	private final String name;
	private final String description;
	private final List<NamedReference<SecGroup>> groups;

	/**
	 * @param name the name shown for the user
	 * @param description the user's mail address, or null
	 */
	public Credential(NamedReference<Credential> namedReference, String name, String description,
			List<NamedReference<SecGroup>> groups)
	{
		this.namedReference = namedReference;
		this.name = name;
		this.description = description;
		this.groups = Collections.unmodifiableList(new ArrayList<NamedReference<SecGroup>>(groups));
	}

	public NamedReference<Credential> getNamedReference()
	{
		return namedReference;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public List<NamedReference<SecGroup>> getGroups()
	{
		return groups;
	}
}
