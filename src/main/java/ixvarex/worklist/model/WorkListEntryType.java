/*
 * Describes a work list entry type. The constructor fixes the identity, name, flags, activation
 * and label, while the group, image, escalation rule identifiers and parameter declarations are
 * set later. Both list fields start empty and their setters turn null into a new empty list, so
 * getEscalationIDs and getParameters never return null.
 */
package ixvarex.worklist.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Describes a type of work list entries
 */
public class WorkListEntryType implements Serializable
{
	static final private long serialVersionUID = 4120930153837546521L;

	private String name;

	private String description;

	private String identifier;

	private boolean canComplete;

	private boolean canStartProcess;

	/**
	 * Held through the ActivationType interface; it may be an ExternalHTTPType, a
	 * PredefinedSimpleFormular or a ResourceFormular.
	 */
	private ActivationType activationType;

	private String label;

	private String groupName;

	private String groupID;

	private byte[] image;

	private List<String> escalationIDs = new ArrayList<String>();

	private List<ParameterDeclaration> parameters = new ArrayList<ParameterDeclaration>();

	public WorkListEntryType(String name, String description, String identifier, boolean canComplete, boolean canStartProcess,
			ActivationType activationType, String label)
	{
		this.name = name;
		this.description = description;
		this.identifier = identifier;
		this.canComplete = canComplete;
		this.canStartProcess = canStartProcess;
		this.activationType = activationType;
		this.label = label;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public boolean getCanComplete()
	{
		return canComplete;
	}

	public boolean isCanStartProcess()
	{
		return canStartProcess;
	}

	public ActivationType getActivationType()
	{
		return activationType;
	}

	/**
	 * Returns the activation when it is an external HTTP one, else null
	 */
	public ExternalHTTPType getExtHttp()
	{
		// instanceof is false for null, so a type with no activation also returns null here.
		if (activationType instanceof ExternalHTTPType)
		{
			return (ExternalHTTPType) activationType;
		}
		return null;
	}

	public String getLabel()
	{
		return label;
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

	public byte[] getImage()
	{
		return image;
	}

	public void setImage(byte[] image)
	{
		this.image = image;
	}

	public List<String> getEscalationIDs()
	{
		return escalationIDs;
	}

	public void setEscalationIDs(List<String> escalationIDs)
	{
		// Keeps the given list itself rather than a copy, so later changes by the caller show
		// through; null becomes a new empty list.
		this.escalationIDs = escalationIDs != null ? escalationIDs : new ArrayList<String>();
	}

	public void addEscalationRuleID(String escalationID)
	{
		// Skips an identifier that is already present, so registering the same rule twice leaves a
		// single entry; the check is a linear contains scan.
		if (!escalationIDs.contains(escalationID))
		{
			escalationIDs.add(escalationID);
		}
	}

	public List<ParameterDeclaration> getParameters()
	{
		return parameters;
	}

	public void setParameters(List<ParameterDeclaration> parameters)
	{
		// Same rule as the escalation setter: the list is kept as given, and null is replaced by
		// an empty list.
		this.parameters = parameters != null ? parameters : new ArrayList<ParameterDeclaration>();
	}
}
