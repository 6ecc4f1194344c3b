/*
 * Bean-style summary of an entry type for the monitor, with identifier, name, group name and group
 * identifier, as the getAllTypes methods return it.
 */
package ixvarex.worklist.monitor;

import java.io.Serializable;

/**
 * Work list entry type as the monitor shows it
 */
public class TypeWorklist implements Serializable
{
	static final private long serialVersionUID = 2571093384120576482L;

	/**
	 * Called id here, while WorkListEntryType calls the same kind of value identifier.
	 */
	private String id;

	private String name;

	private String groupName;

	private String groupID;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	public String getGroupID()
	{
		return groupID;
	}

	public void setGroupID(String groupID)
	{
		this.groupID = groupID;
	}
}
