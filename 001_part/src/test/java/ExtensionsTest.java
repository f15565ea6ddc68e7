import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ExtensionsTest {

	@BeforeClass
	public static void open() throws Exception {
		Mail.start();
		Files.copy(Paths.get("../../listserv.hlp"), Paths.get("listserv.hlp"), StandardCopyOption.REPLACE_EXISTING);
		Mail.menu("Add Extension");
		Mail.answer("lists,Listserv,");
		Mail.addUser("lee", "pw");
	}

	@AfterClass
	public static void close() {
		Mail.stop();
	}

	@Test
	public void fwdSendsALetterOnToTheForwardingAddress() throws Exception {
		Mail.menu("Add/Change Forwarding Address");
		Mail.answer("fred");
		Mail.answer("gina@127.1.1.1");
		Mail.send("x@far.test", "fred@127.1.1.1", "Subject: pass on", "", "forward this");
		Mail.waitFor(() -> Mail.mailbox("gina").contains("forward this"));
	}

	@Test
	public void listservRunsTheCommandsOfALetterAndMailsTheResults() throws Exception {
		Mail.send("lou@127.1.1.1", "lists@127.1.1.1", "Subject: commands", "", "create early", "help",
			"user lee=pw", "create band", "create band", "subscribe band", "subscribe none");
		Mail.waitFor(() -> Mail.mailbox("lou").contains("no such group"));
		String reply = Mail.mailbox("lou");
		assertTrue(reply.contains("From: lists@127.1.1.1\nTo: lou@127.1.1.1\nSubject: Listserv Results"));
		assertTrue(reply.contains("Sorry, need authorization.\nListserv commands"));
		assertTrue(reply.contains("unsubscribe LIST ADDRESS"));
		assertTrue(reply.contains(">lee=pw<\nAuthorization accepted\n>create band\nCreated band\n"));
		assertTrue(reply.contains("Could not create band: Already exists in extend."));
		assertTrue(reply.contains("You are now subscribed to band\n"));
		assertTrue(reply.contains("Could not subscribe you to none: no such group."));
		assertTrue(Mail.file("extend").contains("band,ListFwd,band\n"));
		assertTrue(Mail.file("users").contains("band=dead\n"));
		assertTrue(Mail.file("listserv").contains("band lou@127.1.1.1\n"));

		Mail.send("lou@127.1.1.1", "lists@127.1.1.1", "Subject: more", "", "unsubscribe band lou@127.1.1.1",
			"unsubscribe band", "remove band", "user lee=pw", "remove band", "remove band");
		Mail.waitFor(() -> Mail.mailbox("lou").contains("Could not remove band."));
		reply = Mail.mailbox("lou");
		assertTrue(reply.contains("You are now unsubscribed from band lou@127.1.1.1\n>unsubscribe band\n"
			+ "Could not unsubscribe you from band: no such group."));
		assertTrue(reply.contains("Sorry, need authorization.\n>lee=pw<"));
		assertTrue(reply.contains("Removed band\n"));
		assertFalse(Mail.file("extend").contains("band"));
		assertFalse(Mail.file("users").contains("band"));
	}

	@Test
	public void listservIgnoresTheRestOfALetterWhenAuthorizationFails() throws Exception {
		Mail.send("liz@127.1.1.1", "lists@127.1.1.1", "Subject: commands", "", "user lee=wrong", "create sly");
		Mail.waitFor(() -> Mail.mailbox("liz").contains("Authorization denied!\nRemainder of letter will be ignored.\n"));
		assertFalse(Mail.mailbox("liz").contains("create"));
		assertFalse(Mail.file("extend").contains("sly"));
	}

	@Test
	public void listFwdSendsALetterToEverySubscriber() throws Exception {
		Mail.menu("Add Extension");
		Mail.answer("club,ListFwd,club");
		FileWriter subscribers = new FileWriter("listserv", true);
		subscribers.write("club ned@127.1.1.1\r\nclub nia@127.1.1.1\r\n");
		subscribers.close();
		Mail.send("xia@127.1.1.1", "club@127.1.1.1", "Subject: news", "", "club news");
		Mail.waitFor(() -> Mail.mailbox("ned").contains("club news") && Mail.mailbox("nia").contains("club news"));
		assertEquals("", Mail.mailbox("xia"));
	}
}
