/*
 * Bean-style summary of a work list item for the monitor, holding only identifier, credential,
 * name, priority and type identifier; getAllActiveItems returns it.
 */
package ixvarex.worklist.monitor;

import java.io.Serializable;

/**
 * Work list item as the monitor shows it
 */
public class ItemWorklist implements Serializable
{
	static final private long serialVersionUID = 8730355210984621673L;

	private String id;

	private String credential;

	private String name;

	/**
	 * A primitive int, so an item whose priority was never set reads as 0.
	 */
	private int priority;

	private String typeID;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getCredential()
	{
		return credential;
	}

	public void setCredential(String credential)
	{
		this.credential = credential;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getPriority()
	{
		return priority;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	public String getTypeID()
	{
		return typeID;
	}

	public void setTypeID(String typeID)
	{
		this.typeID = typeID;
	}
}
