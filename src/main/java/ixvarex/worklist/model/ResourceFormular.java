/*
 * Immutable activation that refers to a resource bundle and to resources inside it by string names
 * rather than holding the objects.
 */
package ixvarex.worklist.model;

/**
 * Activation through the resources of a resource bundle
 */
public class ResourceFormular implements ActivationType
{
	static final private long serialVersionUID = 8852109446218071935L;

	private String modelType;

	/**
	 * This is a name, not a ResourceBundle object, so the bundle is looked up elsewhere; the root
	 * and finish names are the kind of string ResourceBundle.findResource takes.
	 */
	private String resourceBundle;

	private String rootResource;

	private String finishResource;

	public ResourceFormular(String modelType, String resourceBundle, String rootResource, String finishResource)
	{
		this.modelType = modelType;
		this.resourceBundle = resourceBundle;
		this.rootResource = rootResource;
		this.finishResource = finishResource;
	}

	public String getModelType()
	{
		return modelType;
	}

	public String getResourceBundle()
	{
		return resourceBundle;
	}

	public String getRootResource()
	{
		return rootResource;
	}

	public String getFinishResource()
	{
		return finishResource;
	}
}
