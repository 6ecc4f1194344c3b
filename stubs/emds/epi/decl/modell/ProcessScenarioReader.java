// Stand-in for the Orchestra server's API (emds.*): reads the model objects of one process scenario.
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;

public interface ProcessScenarioReader
{
	HumanInteraction load(Reference<HumanInteraction> reference) throws EpiBaseException;
}
