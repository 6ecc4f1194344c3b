package ixvarex.worklist.util;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

/**
 * A point in time in milliseconds, given out as java.util.Date or java.sql.Timestamp
 */
public class DateWrapper implements Serializable
{
	static final private long serialVersionUID = 6609425132858127305L;

	private final long time;

	public DateWrapper(long time)
	{
		this.time = time;
	}

	public long getTime()
	{
		return time;
	}

	public Timestamp getTimestamp()
	{
		return new Timestamp(time);
	}

	public Date getUtilDate()
	{
		return new Date(time);
	}
}
