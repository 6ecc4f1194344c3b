// Stand-in for the Orchestra server's API (emds.*): a user or group, by its identifier "scenario:name".
package emds.epi.decl.server.security;

public interface PrincipalReference
{
	String getPrincipalIdentifier();

	String getDisplayName();

	boolean isUser();
}
