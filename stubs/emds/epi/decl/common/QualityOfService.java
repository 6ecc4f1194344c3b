// Stand-in for the Orchestra server's API (emds.*): how durable a timer service's jobs are (volatile: in memory only).
package emds.epi.decl.common;

public enum QualityOfService
{
	VOLATILE
}
