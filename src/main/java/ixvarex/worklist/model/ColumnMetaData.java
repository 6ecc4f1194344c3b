/*
 * Immutable record of one column's display settings: the constructor sets all four values and
 * there are no setters.
 */
package ixvarex.worklist.model;

import java.io.Serializable;

/**
 * A user's settings of one column of a table
 */
public class ColumnMetaData implements Serializable
{
	static final private long serialVersionUID = 2284610537196314458L;

	private boolean collapsed;

	private int columnWidth;

	private int order;

	/**
	 * Identifies the column by a number rather than by a name.
	 */
	private int columnIdent;

	public ColumnMetaData(boolean collapsed, int columnWidth, int order, int columnIdent)
	{
		this.collapsed = collapsed;
		this.columnWidth = columnWidth;
		this.order = order;
		this.columnIdent = columnIdent;
	}

	public boolean isCollapsed()
	{
		return collapsed;
	}

	public int getColumnWidth()
	{
		return columnWidth;
	}

	public int getOrder()
	{
		return order;
	}

	public int getColumnIdent()
	{
		return columnIdent;
	}
}
