/*
 * Immutable activation that holds a target URL and an int request type, both set once in the
 * constructor.
 */
package ixvarex.worklist.model;

/**
 * Activation through an external HTTP application
 */
public class ExternalHTTPType implements ActivationType
{
	static final private long serialVersionUID = 5208861373542694417L;

	private String url;

	private int requestType;

	public ExternalHTTPType(String url, int requestType)
	{
		this.url = url;
		this.requestType = requestType;
	}

	public String getUrl()
	{
		return url;
	}

	public int getRequestType()
	{
		return requestType;
	}
}
