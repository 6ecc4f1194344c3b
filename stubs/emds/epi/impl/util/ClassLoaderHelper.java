// Stand-in for the Orchestra server's API (emds.*): instantiates the class a configuration element names in its "class" attribute.
package emds.epi.impl.util;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;

public final class ClassLoaderHelper
{
	private ClassLoaderHelper()
	{
	}

	/**
	 * Creates an instance of the class named by the element's "class" attribute with its no-arg constructor
	 * and, when it is a ConfigurableObject, configures it with the element.
	 */
	public static <T> T loadTypedClassFromConfiguration(ConfigurationElement element, Class<T> type) throws Exception
	{
		if (element == null)
		{
			throw new ConfigurationException("No configuration element given for a " + type.getName());
		}
		String className = element.getAttribute("class");
		if (className == null || className.trim().length() == 0)
		{
			throw new ConfigurationException("The configuration element for a " + type.getName() + " has no \"class\" attribute");
		}
		className = className.trim();
		Class<?> loaded;
		try
		{
			loaded = Class.forName(className, true, classLoader());
		}
		catch (ClassNotFoundException e)
		{
			throw new ConfigurationException("Class not found: " + className);
		}
		if (!type.isAssignableFrom(loaded))
		{
			throw new ConfigurationException("The class " + className + " is not a " + type.getName());
		}
		Object instance;
		try
		{
			instance = loaded.getDeclaredConstructor().newInstance();
		}
		catch (NoSuchMethodException e)
		{
			throw new ConfigurationException("The class " + className + " has no no-arg constructor");
		}
		catch (java.lang.reflect.InvocationTargetException e)
		{
			Throwable cause = e.getCause();
			if (cause instanceof Exception)
			{
				throw (Exception) cause;
			}
			throw e;
		}
		if (instance instanceof ConfigurableObject)
		{
			((ConfigurableObject) instance).loadConfiguration(element);
		}
		return type.cast(instance);
	}

	private static ClassLoader classLoader()
	{
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return loader != null ? loader : ClassLoaderHelper.class.getClassLoader();
	}
}
