/*
 * Bean-style copy of the four HandlingPermission fields for the monitor, with a default
 * constructor and setters. The administration service's permission methods take and return it.
 */
package ixvarex.worklist.monitor;

import java.io.Serializable;

/**
 * Handling permission as the monitor shows it
 */
public class HandlingPermissionWorklist implements Serializable
{
	static final private long serialVersionUID = 4469023750826146229L;

	private String identifier;

	/**
	 * Carries the same boolean mode as HandlingPermission and defaults to false.
	 */
	private boolean mode;

	private String credentialID;

	private String workListEntryTypeID;

	public String getIdentifier()
	{
		return identifier;
	}

	public void setIdentifier(String identifier)
	{
		this.identifier = identifier;
	}

	public boolean getMode()
	{
		return mode;
	}

	public void setMode(boolean mode)
	{
		this.mode = mode;
	}

	public String getCredentialID()
	{
		return credentialID;
	}

	public void setCredentialID(String credentialID)
	{
		this.credentialID = credentialID;
	}

	public String getWorkListEntryTypeID()
	{
		return workListEntryTypeID;
	}

	public void setWorkListEntryTypeID(String workListEntryTypeID)
	{
		this.workListEntryTypeID = workListEntryTypeID;
	}
}
