// Stand-in for the Orchestra server's API (emds.*): the reference of a signed-in user.
package emds.epi.decl.server.security;

public class UserInfo extends PrincipalReferenceImpl
{
	private static final long serialVersionUID = 1L;

	public UserInfo(String principalIdentifier, String displayName, boolean user)
	{
		super(principalIdentifier, displayName, user);
	}
}
