// Stand-in for the Orchestra server's API (emds.*): a job that a timer service runs.
package emds.epi.decl.server.timer;

import java.io.Serializable;

import emds.epi.decl.exceptions.EpiBaseException;

public interface TimerJob extends Serializable
{
	void execute() throws EpiBaseException;

	String getIdentifier();

	String getDescription();

	/**
	 * Whether a failed run is to be repeated (it then does not count as one of the timer's repetitions).
	 */
	boolean reExecuteOnError();

	boolean isBoundToOriginalNode();

	String inferTargetNode();

	boolean isGloballyUniqueTimer();
}
