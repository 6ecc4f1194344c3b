/*
 * Pairs a parameter declaration with a value; the name is not stored here but read from the
 * declaration on each call.
 */
package ixvarex.worklist.model;

import java.io.Serializable;

/**
 * Value of a declared parameter of a work list entry
 */
public class ParameterInstance implements Serializable
{
	static final private long serialVersionUID = 6473014928450117343L;

	private ParameterDeclaration declaration;

	private Object value;

	public ParameterInstance(ParameterDeclaration declaration, Object value)
	{
		this.declaration = declaration;
		this.value = value;
	}

	/**
	 * Throws NullPointerException when the instance was built with a null declaration.
	 */
	public String getParameterName()
	{
		return declaration.getName();
	}

	public Object getValue()
	{
		return value;
	}
}
