// Stand-in for the Orchestra server's API (emds.*): a missing or wrong configuration, or an unknown name.
package emds.epi.decl.exceptions;

public class ConfigurationException extends EpiBaseException
{
	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message)
	{
		super(message);
	}

	public ConfigurationException(Throwable cause)
	{
		super(cause);
	}
}
