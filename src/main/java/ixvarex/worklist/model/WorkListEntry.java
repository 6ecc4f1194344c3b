/*
 * Mutable work list entry. Identity, creation time, description, priority, type, name and input
 * parameters are set at construction. The holding credential, the callback info and the outcome
 * fields (failure cause, error description, result code and label, response properties) are set
 * later through setters. One constructor stamps the current time. The copy constructor duplicates
 * the list and the map so that each copy can change its own.
 */
package ixvarex.worklist.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ixvarex.worklist.controller.CallbackInfo;
import ixvarex.worklist.util.DateWrapper;

/**
 * An entry of the work list
 */
public class WorkListEntry implements Serializable
{
	static final private long serialVersionUID = 1593366071470224908L;

	private String identifier;

	private DateWrapper creationDate;

	private String description;

	private int priority;

	private String credential;

	private String workListEntryTypeID;

	private List<ParameterInstance> parameters;

	private String name;

	private CallbackInfo callbackInfo;

	private Exception failureCause;

	private String errorDescription;

	/**
	 * This defaults to 0 until setResultCode runs, so an unset code reads the same as a code of 0.
	 */
	private int resultCode;

	private String resultLabel;

	private Map<String, String> responseProperties;

	public WorkListEntry(String identifier, DateWrapper creationDate, String description, int priority, String credential,
			String workListEntryTypeID, List<ParameterInstance> parameters, String name)
	{
		this.identifier = identifier;
		this.creationDate = creationDate;
		this.description = description;
		this.priority = priority;
		this.credential = credential;
		this.workListEntryTypeID = workListEntryTypeID;
		this.parameters = parameters;
		this.name = name;
	}

	/**
	 * Creates an entry created now
	 */
	public WorkListEntry(String identifier, String description, int priority, String credential, String workListEntryTypeID,
			List<ParameterInstance> parameters, String name)
	{
		// Takes the creation date from the system clock at the moment of construction.
		this(identifier, new DateWrapper(System.currentTimeMillis()), description, priority, credential, workListEntryTypeID,
				parameters, name);
	}

	public WorkListEntry(WorkListEntry entry)
	{
		// The parameter list is copied into a new ArrayList, but the ParameterInstance objects in
		// it are shared with the original; a null list stays null.
		this(entry.getIdentifier(), entry.getCreationDate(), entry.getDescription(), entry.getPriority(), entry.getCredential(),
				entry.getWorkListEntryTypeID(), entry.getParameters() != null ? new ArrayList<ParameterInstance>(entry.getParameters())
						: null, entry.getName());
		// These fields are copied as references, so the copy shares the same CallbackInfo and
		// exception objects.
		this.callbackInfo = entry.getCallbackInfo();
		this.failureCause = entry.getFailureCause();
		this.errorDescription = entry.getErrorDescription();
		this.resultCode = entry.getResultCode();
		this.resultLabel = entry.getResultLabel();
		// Copies the response map in the same way as the parameter list, and keeps null as null.
		this.responseProperties = entry.getResponseProperties() != null ? new HashMap<String, String>(entry.getResponseProperties())
				: null;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public DateWrapper getCreationDate()
	{
		return creationDate;
	}

	public String getDescription()
	{
		return description;
	}

	public int getPriority()
	{
		return priority;
	}

	public String getCredential()
	{
		return credential;
	}

	public void setCredential(String credential)
	{
		this.credential = credential;
	}

	public String getWorkListEntryTypeID()
	{
		return workListEntryTypeID;
	}

	public String getName()
	{
		return name;
	}

	public List<ParameterInstance> getParameters()
	{
		return parameters;
	}

	public void setParameters(List<ParameterInstance> parameters)
	{
		this.parameters = parameters;
	}

	/**
	 * Adds a parameter value, replacing an earlier value of the same parameter
	 */
	public void addParameter(ParameterInstance parameter)
	{
		// Creates the list on first use, so an entry built with a null parameter list can still
		// take parameters.
		if (parameters == null)
		{
			parameters = new ArrayList<ParameterInstance>();
		}
		for (int i = 0; i < parameters.size(); i++)
		{
			// Matches by name using equals on the stored element's name. For example, with
			// parameters [a, b], adding a new b overwrites index 1 and returns, while adding c
			// falls through and appends at index 2.
			if (parameters.get(i).getParameterName().equals(parameter.getParameterName()))
			{
				parameters.set(i, parameter);
				return;
			}
		}
		parameters.add(parameter);
	}

	public CallbackInfo getCallbackInfo()
	{
		return callbackInfo;
	}

	public void setCallbackInfo(CallbackInfo callbackInfo)
	{
		this.callbackInfo = callbackInfo;
	}

	public Exception getFailureCause()
	{
		return failureCause;
	}

	public void setFailureCause(Exception failureCause)
	{
		this.failureCause = failureCause;
	}

	public String getErrorDescription()
	{
		return errorDescription;
	}

	public void setErrorDescription(String errorDescription)
	{
		this.errorDescription = errorDescription;
	}

	public int getResultCode()
	{
		return resultCode;
	}

	public void setResultCode(int resultCode)
	{
		this.resultCode = resultCode;
	}

	public String getResultLabel()
	{
		return resultLabel;
	}

	public void setResultLabel(String resultLabel)
	{
		this.resultLabel = resultLabel;
	}

	public Map<String, String> getResponseProperties()
	{
		return responseProperties;
	}

	public void setResponseProperties(Map<String, String> responseProperties)
	{
		this.responseProperties = responseProperties;
	}
}
