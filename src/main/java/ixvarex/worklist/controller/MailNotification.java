package ixvarex.worklist.controller;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.security.TwoWayPassword;
import emds.util.LogHelper;
import emds.util.ParameterParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.model.EMailRule;
import ixvarex.worklist.model.WorkListEntry;

/**
 * Helper class which implements email notification 
 * for used work list messages.
 * The mail message is sent if the transaction which creates the new work list
 * item is commit; otherwise in rollback situations false messages could 
 * be delivered.
 *
 */
public class MailNotification {

	/**
	 * Notification is on only when Worklist.email.enabled equals "true", ignoring case. A missing
	 * setting disables it.
	 */
	public boolean isNotificationEnabled() {
		EnvironmentSettingsService settingsService = (EnvironmentSettingsService)ServiceRegistry.getServiceInstance(
				"EnvironmentSettingsService", EnvironmentSettingsService.class);
		String enabledMail = settingsService.getParameterValue("Worklist.email.enabled");
		if ( (enabledMail != null) && enabledMail.equalsIgnoreCase("true")) {
			return true;
		}
		return false;
	}

	/**
	 * Assigns all values which should be stored into the map for the string replacement.
	 * @param item
	 * @param targetURL
	 * @param requestToken
	 * @return
	 */
	private Map<String, String> prepareMapForString(WorkListEntry item, String targetURL, String requestToken) {
		Map<String, String> result = new HashMap<String, String>();
		result.put("WORKITEM.NAME", item.getName());
		result.put("WORKITEM.ID", item.getIdentifier());
		result.put("WORKITEM.DESC", item.getDescription());
		// A null creation date throws a NullPointerException here.
		result.put("WORKITEM.DATE", item.getCreationDate().getUtilDate().toString());
		result.put("WORKITEM.PRIO", ""+item.getPriority());
		// The token is appended with '?' as the first query parameter, so the configured URL must
		// not already carry a query. Escalation mails pass an empty token, so their URL ends in
		// "REQUESTTOKEN=".
		result.put("WORKITEM.URL", targetURL+"?REQUESTTOKEN="+requestToken);

		return result;
	}

	/**
	 * Builds the request token for the specified user.
	 * @param credentialIdentifier
	 * @param userName
	 * @param enteryIdentifier
	 * @return
	 * @throws WorkListException
	 * @throws EpiBaseException 
	 */
	private String buildRequestToken(String credentialIdentifier, String userName, String enteryIdentifier) 
		throws WorkListException, EpiBaseException {
		
		Map<String, String> props = new HashMap<String, String>();
		// CRED and USR are put into the token only when present. ID is always put, even when null.
		if ((credentialIdentifier != null)) {
			props.put("CRED", credentialIdentifier);
		}
		if ((userName != null) ) {
			props.put("USR", userName);
		}
		props.put("ID", enteryIdentifier);
		
		return RequestTokenManager.createRequestToken(props);
	}

	public void sendEmailAtTransactionEnd(final List<MailRecipient> mailRecipients,
			final WorkListEntry entry) {
		// An empty recipient list registers nothing with the transaction.
		if (mailRecipients.size() == 0) {
			return;
		}

		// Registering with the current runtime context defers sending until that transaction
		// closes, so an entry that is rolled back never produces a mail.
		RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
			public void close() {
				// only send when the transaction has been committed
				if (getProtocollState() == 1) {
					internalSendEmail(mailRecipients, entry);
				}
			}
		});

	}

	/**
	 * Sends the notification mail for the created work item
	 * to every recipient.
	 * @param mailRecipients
	 * @param entry
	 */
	private void internalSendEmail(final List<MailRecipient> mailRecipients,
			final WorkListEntry entry) {

		EnvironmentSettingsService settingsService = (EnvironmentSettingsService)ServiceRegistry.getServiceInstance(
				"EnvironmentSettingsService", EnvironmentSettingsService.class);
		if (mailRecipients.size() == 0) {
			return;
		}

		String smtpHost = settingsService.getParameterValue("Worklist.email.smtphost");
		String smtpPort = settingsService.getParameterValue("Worklist.email.smtpport");
		String smtpUser = settingsService.getParameterValue("Worklist.email.smtpuser");
		String smtpPwd = settingsService.getParameterValue("Worklist.email.smtppwd");
		String smtpUseSSL = settingsService.getParameterValue("Worklist.email.usessl");
		String smtpFrom = settingsService.getParameterValue("Worklist.email.from");
		String targetURL = settingsService.getParameterValue("Worklist.server.entry.url");
		String mailSubject = settingsService.getParameterValue("Worklist.email.subject");
		String mailBody = settingsService.getParameterValue("Worklist.email.body");

		// A missing or empty subject or body falls back to a built-in template. Its $(WORKITEM.*)
		// placeholders are filled from prepareMapForString.
		if ((mailSubject == null) || (mailSubject.length() == 0)) {
			mailSubject = "A new work item is available $(WORKITEM.NAME)";
		}
		if ((mailBody == null) || (mailBody.length() == 0)) {
			mailBody = "The Work List Server informs you about a newly created item:\n\n" +
			  "Item Name: $(WORKITEM.NAME)\n" +
			  "Item Id: $(WORKITEM.ID)\n" +
			  "Item Description: $(WORKITEM.DESC)\n" +
			  "Item Creation: $(WORKITEM.DATE)\n" +
			  "Item Priority: $(WORKITEM.PRIO)\n" +
			  "Please open to following link $(WORKITEM.URL)";
		}

		// string body/message contain possibly string "\n", because 
		// the text cannot represent here a real new line.
		// In this case, replace the text to get a real new line.
		mailSubject = mailSubject.replace("\\n", "\n");
		mailBody = mailBody.replace("\\n", "\n");

		Properties mailProps = new Properties();
		SMTPAuthenticator authenticator = null;
		
		mailProps.put("mail.smtp.host", smtpHost);
		// The port defaults to 25 when not configured. The default is stored as an Integer, while
		// a configured port stays a String.
		mailProps.put("mail.smtp.port", (smtpPort == null) || (smtpPort.length() == 0) ? Integer.valueOf(25) : smtpPort);
		if ((smtpUseSSL != null) && smtpUseSSL.equalsIgnoreCase("true")) {
			mailProps.put("mail.smtp.ssl.enable", "true");
		} 

		// Without an SMTP user no authenticator is created and the session sends unauthenticated.
		if((smtpUser == null) || (smtpUser.length() == 0)) {
			mailProps.put("mail.smtp.auth", "false");
		} else {
			try {
				// An encrypted password is decrypted. If decoding fails for any reason, the raw
				// setting is used as the password.
				smtpPwd = TwoWayPassword.createFromEncryptedData(smtpPwd).getPassword();
			} catch (Exception ex) {
				// not encrypted, the password is used as given
			}
			mailProps.put("mail.smtp.auth", "true");
			authenticator = new SMTPAuthenticator(smtpUser, smtpPwd);
			mailProps.setProperty("mail.user", smtpUser);
			mailProps.setProperty("mail.password", smtpPwd);
		}
		
		try {
			// Subject and body templates are parsed once and reused for every recipient.
			ParameterParser paramSubject = new ParameterParser(mailSubject);
			ParameterParser paramBody = new ParameterParser(mailBody);
			Session session = null;
			if (authenticator == null) {
				session = Session.getInstance(mailProps);
			} else {
				session = Session.getInstance(mailProps, authenticator);
			}

			// Each recipient has its own try block, so a bad address or failed send is logged and
			// the remaining recipients still get their mail.
			for (MailRecipient recipient : mailRecipients) {
				try {
					String requestToken = buildRequestToken(recipient.getRecipientIdentifier(), 
							recipient.getRecipientName(), entry.getIdentifier());

					// build the replacement values for every recipient; the url
					// carries a request token of its own for each recipient.
					Map<String, String> params = prepareMapForString(entry, targetURL, requestToken);
			
					Message msg = new MimeMessage(session);
					InternetAddress addressFrom = new InternetAddress(smtpFrom);
					InternetAddress addressTo = new InternetAddress(recipient.getRecipientMail());
					msg.setFrom(addressFrom);
					msg.setRecipient(Message.RecipientType.TO, addressTo);
					msg.setSubject(paramSubject.buildTextString(params));
					msg.setText(paramBody.buildTextString(params));
	
					Transport.send(msg);
				} catch (Exception ex) {
					LogHelper.logError("WorkListServer: Failed to send email notification to " + recipient.getRecipientMail(), ex);
				}
			}
		} catch (Exception ex) {
			// A failure before the loop, such as a template parse or session error, stops all
			// sending. It is only logged, because this runs at transaction close.
			LogHelper.logError("WorkListServer: Failed to send email notification", ex);
		}
	}

	/**
	 * Returns the configured user and password whenever the mail session asks for authentication.
	 */
	private class SMTPAuthenticator extends Authenticator {

		private String smtpUser;
		private String smtpPwd;

		public SMTPAuthenticator(String smtpUser, String smtpPwd) {
			this.smtpUser = smtpUser;
			this.smtpPwd = smtpPwd;
		}

		public PasswordAuthentication getPasswordAuthentication() {
			return new PasswordAuthentication(this.smtpUser, this.smtpPwd);
		}
	}

	/**
	 * Call which shall send a mail after an eMail escalation rule is applied
	 * to a work list entry. The recipient is determined given the data in the 
	 * escalation rule.
	 * @param rule
	 * @param entry
	 */
	public void sendEscalationMail(EMailRule rule, WorkListEntry entry) {
		// Unlike the notification mail, the escalation mail is sent at once rather than at
		// transaction end. It goes to the single receiver of the rule, with its own subject and
		// body settings but the same SMTP settings.
		EnvironmentSettingsService settingsService = (EnvironmentSettingsService)ServiceRegistry.getServiceInstance(
				"EnvironmentSettingsService", EnvironmentSettingsService.class);
		if ((rule.getReceiver() == null) || (rule.getReceiver().length() == 0)) {
			// if there is no receiver, skip this call
			return;
		}

		String smtpHost = settingsService.getParameterValue("Worklist.email.smtphost");
		String smtpPort = settingsService.getParameterValue("Worklist.email.smtpport");
		String smtpUser = settingsService.getParameterValue("Worklist.email.smtpuser");
		String smtpPwd = settingsService.getParameterValue("Worklist.email.smtppwd");
		String smtpUseSSL = settingsService.getParameterValue("Worklist.email.usessl");
		String smtpFrom = settingsService.getParameterValue("Worklist.email.from");
		String targetURL = settingsService.getParameterValue("Worklist.server.entry.url");
		String mailSubject = settingsService.getParameterValue("Worklist.email.escalationsubject");
		String mailBody = settingsService.getParameterValue("Worklist.email.escalationbody");

		if ((mailSubject == null) || (mailSubject.length() == 0)) {
			mailSubject = "Work List Handler: Item $(WORKITEM.NAME) escalated";
		}
		if ((mailBody == null) || (mailBody.length() == 0)) {
			mailBody = "The Work List Server informs you about the escalated item:\n\n" +
			  "Item Name: $(WORKITEM.NAME)\n" +
			  "Item Id: $(WORKITEM.ID)\n" +
			  "Item Description: $(WORKITEM.DESC)\n" +
			  "Item Creation: $(WORKITEM.DATE)\n" +
			  "Item Priority: $(WORKITEM.PRIO)\n" +
			  "Please open to following link $(WORKITEM.URL)";
		}

		// string body/message contain possibly string "\n", because 
		// the text cannot represent here a real new line.
		// In this case, replace the text to get a real new line.
		mailSubject = mailSubject.replace("\\n", "\n");
		mailBody = mailBody.replace("\\n", "\n");

		Properties mailProps = new Properties();
		SMTPAuthenticator authenticator = null;
		
		mailProps.put("mail.smtp.host", smtpHost);
		mailProps.put("mail.smtp.port", (smtpPort == null) || (smtpPort.length() == 0) ? Integer.valueOf(25) : smtpPort);
		if ((smtpUseSSL != null) && smtpUseSSL.equalsIgnoreCase("true")) {
			mailProps.put("mail.smtp.ssl.enable", "true");
		} 

		if((smtpUser == null) || (smtpUser.length() == 0)) {
			mailProps.put("mail.smtp.auth", "false");
		} else {
			try {
				smtpPwd = TwoWayPassword.createFromEncryptedData(smtpPwd).getPassword();
			} catch (Exception ex) {
				// not encrypted, the password is used as given
			}
			mailProps.put("mail.smtp.auth", "true");
			authenticator = new SMTPAuthenticator(smtpUser, smtpPwd);
			mailProps.setProperty("mail.user", smtpUser);
			mailProps.setProperty("mail.password", smtpPwd);
		}
		
		try {
			ParameterParser paramSubject = new ParameterParser(mailSubject);
			ParameterParser paramBody = new ParameterParser(mailBody);
			Session session = null;
			if (authenticator == null) {
				session = Session.getInstance(mailProps);
			} else {
				session = Session.getInstance(mailProps, authenticator);
			}

			// Escalation mails carry no request token.
			Map<String, String> params = prepareMapForString(entry, targetURL, "");

			Message msg = new MimeMessage(session);
			InternetAddress addressFrom = new InternetAddress(smtpFrom);
			InternetAddress addressTo = new InternetAddress(rule.getReceiver());
			msg.setFrom(addressFrom);
			msg.setRecipient(Message.RecipientType.TO, addressTo);
			msg.setSubject(paramSubject.buildTextString(params));
			msg.setText(paramBody.buildTextString(params));

			Transport.send(msg);
			
		} catch (Exception ex) {
			// Any failure, including an invalid receiver or sender address, is logged and not
			// thrown.
			LogHelper.logError("WorkListServer: Failed to send email notification", ex);
		}
	}

}
