/*
 * Checks escalation end to end against the database configuration, with a short escalation timer
 * wait and a GreenMail SMTP server whose dynamic port goes into the host settings. The first test
 * registers an ABORT, an EMAIL, a DELEGATE and a one-hour ABORT rule on two types. It polls until
 * their effects show, then checks the failure callback, the delegated item, the single mail and
 * the stored next escalation time. The second test checks that two EMAIL rules on one type mail
 * each receiver once. Failures reach the static list through the Callback registered as "esc".
 */
package ixvarex.worklist.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ixvarex.worklist.controller.WorkListFixtures.rule;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ixvarex.worklist.TestHost;
import ixvarex.worklist.model.HandlingPermission;
import ixvarex.worklist.model.PredefinedSimpleFormular;
import ixvarex.worklist.model.WorkListEntryType;
import ixvarex.worklist.monitor.TimeUnitWorklist;
import ixvarex.worklist.repositories.RepositoryManager;

public class EscalationTest
{
	/**
	 * Written by the escalation run through Callback.onFailure while the test thread polls it, so
	 * the list must be readable during writes.
	 */
	private static final List<String> failures = new CopyOnWriteArrayList<String>();
	private static GreenMail smtp;

	/**
	 * Items created with the callback info () -> "esc" report here. Only failures are kept, since
	 * the abort rule is expected to end its item through onFailure.
	 */
	public static class Callback implements WorkListItemStateListener
	{
		public String getIdentifier()
		{
			return "esc";
		}

		public void onSuccess(String id, Map<String, Object> result, CallbackInfo info, int code, String label, Map<String, String> control)
		{
		}

		public void onFailure(String id, String description, Exception e, CallbackInfo info)
		{
			failures.add(id + ": " + description);
		}
	}

	@BeforeClass
	public static void start() throws Exception
	{
		// dynamicPort lets GreenMail take a free port; the host learns it through the
		// Worklist.email.smtpport setting below.
		smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		// mail on new items stays off (the default)
		TestHost.start(TestHost.DATABASE, "Worklist.escalation.timer_wait", "200", "Worklist.email.smtphost", "localhost",
				"Worklist.email.smtpport", "" + smtp.getSmtp().getPort());
	}

	@AfterClass
	public static void stop() throws Exception
	{
		TestHost.stop();
		smtp.stop();
	}

	@Test
	public void b11PollingJobAbortsDelegatesMailsAndStoresTheNextTime() throws Exception
	{
		WorkListService service = TestHost.service("WorkListService", WorkListService.class);
		WorkListAdministrationService admin = TestHost.service("WorkListAdministrationService", WorkListAdministrationService.class);
		// Registered before any item exists, so the abort rule finds the "esc" callback when it
		// fires.
		TestHost.service("WorkListActionService", WorkListActionServiceImpl.class).registerCallback("esc", new Callback());
		TestHost.inContext(() ->
		{
			// Both types are installed with anna allowed, in one runtime context that commits when
			// the lambda returns.
			for (String type : new String[] { "abortable", "delegable" })
			{
				service.installWorklistEntryType(new WorkListEntryType(type, "", type, true, false, new PredefinedSimpleFormular("c", "i", "OK", null, null), type));
				service.addHandlingPermission(new HandlingPermission(true, type + "-anna", "WORKLIST:anna", type));
			}
			// ben must be allowed for the delegable type too, since delegating to a credential
			// without permission is refused, as WorkListActionServiceTest expects.
			service.addHandlingPermission(new HandlingPermission(true, "delegable-ben", "WORKLIST:ben", "delegable"));
			return null;
		});
		// The fifth argument is the receiver for an EMAIL rule and the delegate for a DELEGATE
		// rule; ABORT takes none. The one-second rules fall due during the test, the one-hour rule
		// does not.
		admin.createEscalationRule(rule("abort", "ABORT", 1, TimeUnitWorklist.SECOND, null));
		admin.createEscalationRule(rule("mail", "EMAIL", 1, TimeUnitWorklist.SECOND, "boss@localhost"));
		admin.createEscalationRule(rule("delegate", "DELEGATE", 1, TimeUnitWorklist.SECOND, "WORKLIST:ben"));
		admin.createEscalationRule(rule("later", "ABORT", 1, TimeUnitWorklist.HOUR, null));
		admin.registerEscalationRuleForWorklistType("abort", "abortable");
		for (String rule : new String[] { "mail", "delegate", "later" })
		{
			admin.registerEscalationRuleForWorklistType(rule, "delegable");
		}
		Map<String, Object> none = new HashMap<String, Object>();
		// Each item is created in its own committed context so the escalation run can see it;
		// "anna" is given without the WORKLIST: prefix.
		String aborted = TestHost.inContext(() -> service.createWorklistEntry("anna", "abortable", "", 1, none, () -> "esc", "Alpha", null));
		String delegated = TestHost.inContext(() -> service.createWorklistEntry("anna", "delegable", "", 1, none, () -> "esc", "Beta", null));

		// Polls every 50 ms for at most 5 seconds until all three effects show: a failure, an item
		// in ben's list and a received mail.
		long end = System.currentTimeMillis() + 5000;
		while ((failures.isEmpty() || service.getPendingWorklistEntries("WORKLIST:ben").isEmpty() || smtp.getReceivedMessages().length == 0)
				&& System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
		}
		// Only the abortable item fails. The delegable one also carries the one-hour abort rule,
		// which is not due yet.
		assertEquals(List.of(aborted + ": Abort rule executed for this entry"), failures);
		assertTrue(service.getPendingWorklistEntries("WORKLIST:anna").isEmpty());
		// anna's list is empty because one item was aborted and the other moved to ben.
		assertEquals(delegated, service.getPendingWorklistEntries("WORKLIST:ben").get(0).getIdentifier());
		// the escalation mail only: none for the new items
		MimeMessage[] mails = smtp.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals("boss@localhost", mails[0].getAllRecipients()[0].toString());
		// The subject carries the item's name, Beta, given at creation.
		assertEquals("Work List Handler: Item Beta escalated", mails[0].getSubject());
		// Body lines are expected to end in CRLF.
		assertTrue(((String) mails[0].getContent()).contains("Item Id: " + delegated + "\r\n"));
		// the next escalation time is the later rule's: an hour after creation
		long next = TestHost.inContext(() -> service.getWorkListEntry(delegated).getCreationDate().getTime()) + 3600000;
		// One hour is 3600000 ms. The item is not returned when asked at exactly that time but is
		// returned one millisecond later. So the stored time is creation plus 3600000, and
		// getEscalatedItems is expected to return only times before its argument.
		assertFalse(TestHost.inContext(() -> RepositoryManager.getInstance().getWorkListItemRepository().getEscalatedItems(next)).contains(delegated));
		assertTrue(TestHost.inContext(() -> RepositoryManager.getInstance().getWorkListItemRepository().getEscalatedItems(next + 1)).contains(delegated));
	}

	@Test
	public void b11EachRuleRunsOnceAndMailsWithoutSmtpUser() throws Exception
	{
		WorkListAdministrationService admin = TestHost.service("WorkListAdministrationService", WorkListAdministrationService.class);
		// Purged first because the other test may have left its mail in the shared server; the
		// test order is not fixed.
		smtp.purgeEmailFromAllMailboxes();
		try
		{
			// The lambda runs with the SMTP user left out and only the port setting given, so
			// mailing has to work without authentication.
			WorkListFixtures.withoutSmtpUser(() ->
			{
				WorkListFixtures.install(WorkListFixtures.type("twice", false), "WORKLIST:anna");
				admin.createEscalationRule(rule("first", "EMAIL", 1, TimeUnitWorklist.SECOND, "first@localhost"));
				// The first rule is due after 1 second, the second after 2.
				admin.createEscalationRule(rule("second", "EMAIL", 2, TimeUnitWorklist.SECOND, "second@localhost"));
				admin.registerEscalationRuleForWorklistType("first", "twice");
				admin.registerEscalationRuleForWorklistType("second", "twice");
				WorkListFixtures.item("anna", "twice", null, new HashMap<String, Object>());
				// when the second rule is due, the first does not run again
				assertTrue(smtp.waitForIncomingEmail(5000, 2));
				// Waits a further 500 ms so that a repeated mail from the first rule would have
				// arrived before the receivers are checked.
				Thread.sleep(500);
				TreeSet<String> receivers = new TreeSet<String>();
				for (MimeMessage mail : smtp.getReceivedMessages())
				{
					// TreeSet.add returns false for a receiver seen before, so a second mail to
					// the same address fails here.
					assertTrue(receivers.add(mail.getAllRecipients()[0].toString()));
				}
				assertEquals("[first@localhost, second@localhost]", receivers.toString());
			}, "Worklist.email.smtpport", "" + smtp.getSmtp().getPort());
		}
		finally
		{
			// Purged again so no mail from this test reaches the other.
			smtp.purgeEmailFromAllMailboxes();
		}
	}
}
