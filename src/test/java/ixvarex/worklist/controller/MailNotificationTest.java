/*
 * Checks the mail sent when an item is created, with mail enabled, a subject template and a
 * GreenMail server on a free port. One type, "mail", is installed once for all tests and allowed
 * for four credentials. The tests expect one mail for a group and one for each member, each with
 * its own request token link. They expect no mail for a rolled-back creation or for a credential
 * without an address, and mailing to go on past a refused address.
 */
package ixvarex.worklist.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ixvarex.worklist.TestHost;
import ixvarex.worklist.model.HandlingPermission;
import ixvarex.worklist.model.PredefinedSimpleFormular;
import ixvarex.worklist.model.WorkListEntryType;

public class MailNotificationTest
{
	private static GreenMail smtp;
	private static WorkListService service;

	@BeforeClass
	public static void start() throws Exception
	{
		smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		// the subject from the settings, the body the default
		TestHost.start(TestHost.DATABASE, "Worklist.email.enabled", "true", "Worklist.email.smtphost", "localhost",
				"Worklist.email.smtpport", "" + smtp.getSmtp().getPort(), "Worklist.email.subject", "Work: $(WORKITEM.NAME)");
		service = TestHost.service("WorkListService", WorkListService.class);
		TestHost.inContext(() ->
		{
			service.installWorklistEntryType(new WorkListEntryType("Mail", "", "mail", true, false, new PredefinedSimpleFormular("c", "i", "OK", null, null), "Mail"));
			for (String credential : new String[] { "clerks", "carl", "dora", "auditors" })
			{
				service.addHandlingPermission(new HandlingPermission(true, "mail-" + credential, "WORKLIST:" + credential, "mail"));
			}
			return null;
		});
	}

	@AfterClass
	public static void stop() throws Exception
	{
		TestHost.stop();
		smtp.stop();
	}

	/**
	 * Emptied before each test so that waits and counts see only that test's mail.
	 */
	@Before
	public void purge() throws Exception
	{
		smtp.purgeEmailFromAllMailboxes();
	}

	private static String create(String credential) throws Exception
	{
		// Creates an item named Invoice 7 without callback info, in its own committed context, and
		// returns its identifier.
		return TestHost.inContext(() -> service.createWorklistEntry(credential, "mail", "Check it", 3, new HashMap<String, Object>(), null, "Invoice 7", null));
	}

	@Test
	public void b12MailsTheGroupAndItsMembersATokenEach() throws Exception
	{
		String id = create("clerks");
		// Three mails: one to the clerks group and one to each of its members, anna and ben.
		assertTrue(smtp.waitForIncomingEmail(5000, 3));
		Map<String, String> tokens = new HashMap<String, String>();
		for (MimeMessage mail : smtp.getReceivedMessages())
		{
			// $(WORKITEM.NAME) in the configured subject becomes the item's name.
			assertEquals("Work: Invoice 7", mail.getSubject());
			String body = (String) mail.getContent();
			assertTrue(body, body.contains("Item Id: " + id + "\r\n"));
			// The link is expected on port 8080, whatever port the test host uses.
			Matcher link = Pattern.compile("http://localhost:8080/worklist/\\?REQUESTTOKEN=(\\S+)").matcher(body);
			assertTrue(body, link.find());
			Map<String, String> token = RequestTokenManager.decodeRequestToken(link.group(1));
			assertEquals(id, token.get("ID"));
			// Keyed by receiver: the token's CRED and USR values, joined by a space.
			tokens.put(mail.getAllRecipients()[0].toString(), token.get("CRED") + " " + token.get("USR"));
		}
		Map<String, String> expected = new HashMap<String, String>();
		// The group's own mail carries no credential and the group name as user; a member's mail
		// carries its full credential and display name.
		expected.put("clerks@localhost", "null clerks");
		expected.put("anna@localhost", "WORKLIST:anna Anna Berg");
		expected.put("ben@localhost", "WORKLIST:ben Ben Kurz");
		assertEquals(expected, tokens);
	}

	@Test
	public void noMailAfterRollbackNorWithoutAddress() throws Exception
	{
		try
		{
			// The exception makes inContext roll back and rethrow; fail() is reached only if
			// inContext returned normally.
			TestHost.inContext(() ->
			{
				service.createWorklistEntry("carl", "mail", "Check it", 3, new HashMap<String, Object>(), null, "Rolled back", null);
				throw new IllegalStateException("roll back");
			});
			fail();
		}
		catch (IllegalStateException expected)
		{
		}
		// dora is expected to get no mail and carl one, so a single mail to carl shows that
		// neither the rollback nor dora sent anything.
		create("dora");
		create("carl");
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		MimeMessage[] mails = smtp.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals("carl@localhost", mails[0].getAllRecipients()[0].toString());
		assertEquals("Work: Invoice 7", mails[0].getSubject());
	}

	@Test
	public void b12RecipientsMailedPastAFailingAddressAndWithoutSmtpUser() throws Exception
	{
		// the group's address is refused; its member is mailed all the same
		create("auditors");
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		// The one mail received is carl's.
		assertEquals("carl@localhost", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
		smtp.purgeEmailFromAllMailboxes();
		// Repeated with the SMTP user left out; only mail enabled and the port are set for that
		// run.
		WorkListFixtures.withoutSmtpUser(() ->
		{
			create("carl");
			assertTrue(smtp.waitForIncomingEmail(5000, 1));
		}, "Worklist.email.enabled", "true", "Worklist.email.smtpport", "" + smtp.getSmtp().getPort());
	}
}
