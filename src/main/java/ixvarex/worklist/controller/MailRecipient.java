package ixvarex.worklist.controller;

/**
 * The task of this class is to preserve
 * user information which is used to
 * generate a request token, which is connected 
 * to the work list item.
 */
public class MailRecipient {

	/**
	 * Values are kept as given. A null identifier or name is left out of the request token, while
	 * the mail address is parsed only when sending.
	 */
	private String recipientIdentifier;
	private String recipientName;
	private String recipientMail;
	
	public MailRecipient(String recipientIdentifier, String recipientName, String recipientMail) {
		this.recipientIdentifier = recipientIdentifier;
		this.recipientName = recipientName;
		this.recipientMail = recipientMail;
	}

	/**
	 * An identifier for the user, for which they will
	 * receive an email. Will be used to generate a request
	 * token.
	 * @return
	 */
	public String getRecipientIdentifier() {
		return recipientIdentifier;
	}

	/**
	 * The name of the target user, which will be
	 * put into the request token.
	 * 
	 * @return
	 */
	public String getRecipientName() {
		return recipientName;
	}

	/**
	 * An identifier presenting the email address, to which the
	 * notification will be sent.
	 * 
	 * @return
	 */
	public String getRecipientMail() {
		return recipientMail;
	}

}
