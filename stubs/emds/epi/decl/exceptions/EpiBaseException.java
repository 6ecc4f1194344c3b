// Stand-in for the Orchestra server's API (emds.*): the common checked exception of the host's services.
package emds.epi.decl.exceptions;

public class EpiBaseException extends Exception
{
	private static final long serialVersionUID = 1L;

	public EpiBaseException(String message)
	{
		super(message);
	}

	public EpiBaseException(Throwable cause)
	{
		super(cause);
	}
}
