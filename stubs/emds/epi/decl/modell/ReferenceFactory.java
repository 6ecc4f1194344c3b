// Stand-in for the Orchestra server's API (emds.*): builds references from names of the form "scenario:name".
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.ConfigurationException;

public class ReferenceFactory
{
	/**
	 * A reference by unique name. A name without scenario part stays as it is and matches nothing scenario-bound.
	 */
	public static <T> NamedReference<T> createNamedReferenceUniqueName(String uniqueName, Class<T> type)
	{
		int idx = uniqueName.indexOf(':');
		if (idx < 0)
		{
			return new NamedReference<T>(uniqueName, null, uniqueName);
		}
		return new NamedReference<T>(uniqueName, uniqueName.substring(0, idx), uniqueName.substring(idx + 1));
	}

	/**
	 * A reference from a name "scenario:name".
	 */
	public static <T> Reference<T> createReferenceFromStringName(String stringName, Class<T> type)
			throws ConfigurationException
	{
		int idx = stringName == null ? -1 : stringName.indexOf(':');
		if (idx <= 0 || idx == stringName.length() - 1)
		{
			throw new ConfigurationException("Not a reference of the form scenario:name for a "
					+ type.getSimpleName() + ": " + stringName);
		}
		return new Reference<T>(stringName.substring(0, idx), stringName.substring(idx + 1));
	}
}
