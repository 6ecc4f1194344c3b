// Stand-in for the Orchestra server's API (emds.*): instantiates the class a configuration element names in its "class" attribute.
package emds.epi.impl.util;

import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;

public final class ClassLoaderHelper
{
	/**
	 * Creates an instance of the class named by the element's "class" attribute with its no-arg constructor
	 * and, when it is a ConfigurableObject, configures it with the element.
	 */
	public static <T> T loadTypedClassFromConfiguration(ConfigurationElement element, Class<T> type) throws Exception
	{
		Object instance = Class.forName(element.getAttribute("class")).getDeclaredConstructor().newInstance();
		if (instance instanceof ConfigurableObject)
		{
			((ConfigurableObject) instance).loadConfiguration(element);
		}
		return type.cast(instance);
	}
}
