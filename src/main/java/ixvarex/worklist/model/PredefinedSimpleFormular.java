/*
 * Immutable activation that describes a form by its caption, its info text and three button
 * labels, all fixed in the constructor.
 */
package ixvarex.worklist.model;

/**
 * Activation through a simple predefined form with up to three buttons
 */
public class PredefinedSimpleFormular implements ActivationType
{
	static final private long serialVersionUID = 1740380921556730412L;

	private String caption;

	private String infoText;

	/**
	 * The buttons are three separate strings rather than a list, so a form has exactly three
	 * slots.
	 */
	private String button1;

	private String button2;

	private String button3;

	public PredefinedSimpleFormular(String caption, String infoText, String button1, String button2, String button3)
	{
		this.caption = caption;
		this.infoText = infoText;
		this.button1 = button1;
		this.button2 = button2;
		this.button3 = button3;
	}

	public String getCaption()
	{
		return caption;
	}

	public String getInfoText()
	{
		return infoText;
	}

	public String getButton1()
	{
		return button1;
	}

	public String getButton2()
	{
		return button2;
	}

	public String getButton3()
	{
		return button3;
	}
}
