/*
 * Drives the mail extensions through the running program. The setup copies the listserv help text
 * into the working folder, registers a Listserv extension under the name lists and adds a user
 * whose name and password authorize list commands. Each test mails commands or a letter over SMTP,
 * then polls the mailboxes and the extend, users and listserv files until the expected results
 * appear.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.BeforeClass;
import org.junit.Test;

public class ExtensionsTest extends Mail {

	@BeforeClass
	public static void open() throws Exception {
		// Copied from two folders above the working folder, replacing any earlier copy.
		Files.copy(Paths.get("../../listserv.hlp"), Paths.get("listserv.hlp"), StandardCopyOption.REPLACE_EXISTING);
		menu("Add Extension");
		answer("lists,Listserv,");
		addUser("lee", "pw");
	}

	@Test
	public void fwdSendsALetterOnToTheForwardingAddress() throws Exception {
		// The two answers are the local name and the address its letters are sent on to; the
		// letter then has to reach the far mailbox by way of Fwd.
		menu("Add/Change Forwarding Address");
		answer("fred");
		answer("gina@127.1.1.1");
		send("x@far.test", "fred@127.1.1.1", "Subject: pass on", "", "forward this");
		waitFor(() -> mailbox("gina").contains("forward this"));
	}

	@Test
	public void listservRunsTheCommandsOfALetterAndMailsTheResults() throws Exception {
		// One letter covers the command set: commands before user are refused, creating an
		// existing list or a name with commas fails, and subscribing to an unknown list is
		// reported. Waiting for "no such group", the last reply, means the whole result letter is
		// stored before its parts are checked.
		send("lou@127.1.1.1", "lists@127.1.1.1", "Subject: commands", "", "create early", "help",
			"user lee=pw", "create bandits", "create band", "create band", "create x,Dog,y", "subscribe band",
			"subscribe none");
		waitFor(() -> mailbox("lou").contains("no such group"));
		String reply = mailbox("lou");
		assertTrue(reply.contains("From: lists@127.1.1.1\nTo: lou@127.1.1.1\nSubject: Listserv Results"));
		assertTrue(reply.contains("Sorry, need authorization.\nListserv commands"));
		assertTrue(reply.contains("unsubscribe LIST - takes the sender off LIST"));
		assertTrue(reply.contains(">lee=pw<\nAuthorization accepted\n>create bandits\nCreated bandits\n>create band\n"
			+ "Created band\n"));
		assertTrue(reply.contains("Could not create band: Already exists in extend."));
		assertTrue(reply.contains("Could not create x,Dog,y: Not a plain name."));
		assertFalse(file("extend").contains("Dog"));
		assertTrue(reply.contains("You are now subscribed to band\n"));
		assertTrue(reply.contains("Could not subscribe you to none: no such group."));
		// A created list appears as a ListFwd line in extend, a users entry with password dead
		// and, once subscribed, a listserv line of list name and address.
		assertTrue(file("extend").contains("band,ListFwd,band\n"));
		assertTrue(file("users").contains("band=dead\n"));
		assertTrue(file("listserv").contains("band lou@127.1.1.1\n"));

		send("lyn@127.1.1.1", "lists@127.1.1.1", "Subject: join", "", "subscribe band", "subscribe bandits");
		waitFor(() -> mailbox("lyn").contains("You are now subscribed to bandits"));
		// Unsubscribing needs no authorization, but a second try fails, and remove without user is
		// refused.
		send("lou@127.1.1.1", "lists@127.1.1.1", "Subject: more", "", "unsubscribe band", "unsubscribe band",
			"remove band");
		waitFor(() -> mailbox("lou").contains("You are now unsubscribed from band\n"));
		assertTrue(mailbox("lou").contains("You are now unsubscribed from band\n>unsubscribe band\n"
			+ "Could not unsubscribe you from band: no such group.\nSorry, need authorization."));
		assertFalse(file("listserv").contains("band lou@127.1.1.1"));
		assertTrue(file("listserv").contains("band lyn@127.1.1.1\n"));

		send("lou@127.1.1.1", "lists@127.1.1.1", "Subject: end", "", "user lee=pw", "remove band", "remove band");
		// A second remove of the same list fails; the lines of bandits, whose name begins with
		// band, must stay.
		waitFor(() -> mailbox("lou").contains("Could not remove band."));
		assertTrue(mailbox("lou").contains("Removed band\n"));
		assertFalse(file("extend").contains("band,"));
		assertFalse(file("users").contains("band="));
		assertFalse(file("listserv").contains("band lyn@127.1.1.1"));
		assertTrue(file("listserv").contains("bandits lyn@127.1.1.1\n"));
		assertTrue(file("extend").contains("bandits,ListFwd,bandits\n"));
		assertTrue(file("users").contains("bandits=dead\n"));
	}

	@Test
	public void listservIgnoresTheRestOfALetterWhenAuthorizationFails() throws Exception {
		send("liz@127.1.1.1", "lists@127.1.1.1", "Subject: commands", "", "user lee=wrong", "create sly");
		// Once a user line fails, the rest is ignored, so create sly never runs.
		waitFor(() -> mailbox("liz").contains("Authorization denied!\nRemainder of letter will be ignored.\n"));
		assertFalse(mailbox("liz").contains("create"));
		assertFalse(file("extend").contains("sly"));
	}

	@Test
	public void listFwdSendsALetterToEverySubscriber() throws Exception {
		menu("Add Extension");
		answer("club,ListFwd,club");
		// more subscribers than the most SMTP connections: the list's letters wait their turn
		FileWriter subscribers = new FileWriter("listserv", true);
		// This line's list name begins with club, so nx getting nothing shows that subscribers are
		// matched by the whole list name.
		subscribers.write("clubs nx@127.1.1.1\r\n"); // of another list
		for (int i = 0; i < 12; i++)
			subscribers.write("club n" + i + "@127.1.1.1\r\n");
		subscribers.close();
		send("xia@127.1.1.1", "club@127.1.1.1", "Subject: news", "", "club news");
		for (int i = 0; i < 12; i++) {
			String subscriber = "n" + i;
			waitFor(() -> mailbox(subscriber).contains("club news"));
		}
		// The sender is not a subscriber, so it gets no copy.
		assertEquals("", mailbox("xia"));
		assertEquals("", mailbox("nx"));
	}
}
