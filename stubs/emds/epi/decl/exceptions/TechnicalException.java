// Stand-in for the Orchestra server's API (emds.*): a technical failure, with a flag whether a retry may help.
package emds.epi.decl.exceptions;

public class TechnicalException extends EpiBaseException
{
	private static final long serialVersionUID = 1L;

	private final boolean retryAllowed;

	public TechnicalException(Throwable cause, boolean retryAllowed)
	{
		super(cause);
		this.retryAllowed = retryAllowed;
	}

	public boolean isRetryAllowed()
	{
		return retryAllowed;
	}
}
