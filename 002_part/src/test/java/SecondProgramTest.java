/*
 * Drives the running program through Mail's helpers, waiting with waitFor until expected text
 * reaches a mailbox or file before checking exact contents.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileWriter;

import org.junit.Test;

// What only this program's Server, SmtpServer and Listserv do, and Dog
public class SecondProgramTest extends Mail {

	@Test
	public void aUserInTheForwardingTableHasLettersForwardedInsteadOfStored() throws Exception {
		// Each fwd line maps a local user to an address, so vic's letter should reach wes instead.
		FileWriter fwd = new FileWriter("fwd");
		fwd.write("vic=wes@127.1.1.1\n");
		fwd.close();
		send("x@far.test", "vic@127.1.1.1", "Subject: for vic", "", "pass it on");
		waitFor(() -> mailbox("wes").contains("pass it on"));
		// Empty means nothing was stored for vic.
		assertEquals("", mailbox("vic"));
	}

	@Test
	public void listservKeepsTheForwardingTableInStep() throws Exception {
		menu("Add Extension");
		answer("lists,Listserv,");
		addUser("lee", "pw");
		send("lou@127.1.1.1", "lists@127.1.1.1", "Subject: create", "", "user lee=pw", "create crew");
		waitFor(() -> mailbox("lou").contains("Created crew"));
		// Creating a list adds a crew=dead entry to fwd; removing it must leave no crew entry.
		assertTrue(file("fwd").contains("crew=dead\n"));
		send("lou@127.1.1.1", "lists@127.1.1.1", "Subject: remove", "", "user lee=pw", "remove crew");
		waitFor(() -> mailbox("lou").contains("Removed crew"));
		assertFalse(file("fwd").contains("crew"));
	}

	@Test
	public void dogAnswersALetterWithADogsReply() throws Exception {
		menu("Add Extension");
		answer("rex,Dog,");
		send("kim@127.1.1.1", "rex@127.1.1.1", "Subject: walk", "", "sit rex", "nice dog");
		// Waiting for the closing signature ensures the whole reply arrived before its exact text
		// is compared.
		waitFor(() -> mailbox("kim").contains("    rex\n"));
		assertTrue(mailbox("kim").endsWith("To: kim@127.1.1.1\nFrom: rex@127.1.1.1\nSubject: rex's reply\n\n"
			+ "> sit rex\n(rex sits up) WOOF!! \n> nice dog\nWoof!  WOOF!!  Wooof! WOOF!! \n\n    rex\n"));
	}
}
