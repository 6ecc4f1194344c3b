package ixvarex.worklist.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A set of resources, e.g. the pages of a resource formular
 */
public class ResourceBundle implements Serializable
{
	static final private long serialVersionUID = 5911742836620518190L;

	private String identifier;

	private String description;

	private List<Resource> resources;

	public ResourceBundle(String identifier, String description, List<Resource> resources)
	{
		this.identifier = identifier;
		this.description = description;
		this.resources = resources != null ? resources : new ArrayList<Resource>();
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public String getDescription()
	{
		return description;
	}

	public List<Resource> getResources()
	{
		return resources;
	}

	/**
	 * Returns the resource with the given name or null when absent
	 */
	public Resource findResource(String name)
	{
		for (Resource resource : resources)
		{
			if (resource.getName() != null && resource.getName().equals(name))
			{
				return resource;
			}
		}
		return null;
	}
}
