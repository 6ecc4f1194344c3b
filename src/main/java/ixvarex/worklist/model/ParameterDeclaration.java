package ixvarex.worklist.model;

import java.io.Serializable;

/**
 * Declares a parameter of a work list entry type
 */
public class ParameterDeclaration implements Serializable
{
	static final private long serialVersionUID = 2966135418372079514L;

	private String name;

	private String description;

	/** true = input shown to the user, false = result */
	private boolean direction;

	private ParameterType type;

	public ParameterDeclaration(String name, String description, boolean direction, ParameterType type)
	{
		this.name = name;
		this.description = description;
		this.direction = direction;
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public boolean getDirection()
	{
		return direction;
	}

	public ParameterType getType()
	{
		return type;
	}
}
