// Stand-in for the Orchestra server's API (emds.*): a plain user or group reference.
package emds.epi.decl.server.security;

import java.io.Serializable;

public class PrincipalReferenceImpl implements PrincipalReference, Serializable
{
	private static final long serialVersionUID = 1L;

	private final String principalIdentifier;
	private final String displayName;
	private final boolean user;

	public PrincipalReferenceImpl(String principalIdentifier, String displayName, boolean user)
	{
		this.principalIdentifier = principalIdentifier;
		this.displayName = displayName;
		this.user = user;
	}

	@Override
	public String getPrincipalIdentifier()
	{
		return principalIdentifier;
	}

	@Override
	public String getDisplayName()
	{
		return displayName;
	}

	@Override
	public boolean isUser()
	{
		return user;
	}
}
