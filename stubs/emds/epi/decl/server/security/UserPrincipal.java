// Stand-in for the Orchestra server's API (emds.*): a signed-in user, as the sign-in puts it into the HTTP session.
package emds.epi.decl.server.security;

import java.io.Serializable;

public class UserPrincipal implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final UserInfo userInfo;

	public UserPrincipal(UserInfo userInfo)
	{
		this.userInfo = userInfo;
	}

	public UserInfo getUserInfo()
	{
		return userInfo;
	}

	/**
	 * The user's identifier, "WORKLIST:name".
	 */
	public String getUserReference()
	{
		return userInfo.getPrincipalIdentifier();
	}

	/**
	 * The name shown for the user.
	 */
	public String getUserName()
	{
		return userInfo.getDisplayName();
	}
}
