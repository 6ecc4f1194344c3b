// Stand-in for the Orchestra server's API (emds.*): a step run after a runtime context has closed.
package emds.epi.impl.context;

public interface ContextExec
{
	void executeMethod() throws Exception;
}
