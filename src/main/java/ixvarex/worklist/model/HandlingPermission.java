/*
 * Mutable permission record that links a credential to a work list entry type under an identifier
 * and a boolean mode. It can be built empty and filled through setters, built from all four
 * values, or copied from another permission.
 */
package ixvarex.worklist.model;

import java.io.Serializable;

/**
 * Permits a credential to handle the entries of a work list entry type
 */
public class HandlingPermission implements Serializable
{
	static final private long serialVersionUID = 3507268613040957812L;

	private boolean mode;

	private String identifier;

	private String credentialID;

	private String workListEntryTypeID;

	/**
	 * Leaves mode false and all strings null until the setters run.
	 */
	public HandlingPermission()
	{
	}

	public HandlingPermission(boolean mode, String identifier, String credentialID, String workListEntryTypeID)
	{
		this.mode = mode;
		this.identifier = identifier;
		this.credentialID = credentialID;
		this.workListEntryTypeID = workListEntryTypeID;
	}

	/**
	 * Copies through the getters into the four-value constructor; the strings are shared, and they
	 * are immutable.
	 */
	public HandlingPermission(HandlingPermission permission)
	{
		this(permission.getMode(), permission.getIdentifier(), permission.getCredentialID(), permission.getWorkListEntryTypeID());
	}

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
