/*
 * Holds one named, typed block of bytes; ResourceBundle.findResource looks resources up by this
 * name.
 */
package ixvarex.worklist.model;

import java.io.Serializable;

/**
 * A named piece of content of a resource bundle
 */
public class Resource implements Serializable
{
	static final private long serialVersionUID = 8135527019665481236L;

	private String name;

	private String contentType;

	private byte[] content;

	public Resource(String name, String contentType, byte[] content)
	{
		this.name = name;
		this.contentType = contentType;
		this.content = content;
	}

	public String getName()
	{
		return name;
	}

	public String getContentType()
	{
		return contentType;
	}

	/**
	 * Returns the stored array itself, so changes to that array change the resource.
	 */
	public byte[] getContent()
	{
		return content;
	}
}
