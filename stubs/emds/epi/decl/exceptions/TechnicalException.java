// Stand-in for the Orchestra server's API (emds.*): a technical failure (the flag, whether a retry may help, is not read here).
package emds.epi.decl.exceptions;

public class TechnicalException extends EpiBaseException
{
	private static final long serialVersionUID = 1L;

	public TechnicalException(Throwable cause, boolean retryAllowed)
	{
		super(cause);
	}
}
