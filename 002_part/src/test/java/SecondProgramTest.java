import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileWriter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// What only this program's Server, SmtpServer and Listserv do, and Dog
public class SecondProgramTest {

	@BeforeClass
	public static void open() {
		Mail.start();
	}

	@AfterClass
	public static void close() {
		Mail.stop();
	}

	@Test
	public void aUserInTheForwardingTableHasLettersForwardedInsteadOfStored() throws Exception {
		FileWriter fwd = new FileWriter("fwd");
		fwd.write("vic=wes@127.1.1.1\n");
		fwd.close();
		Mail.send("x@far.test", "vic@127.1.1.1", "Subject: for vic", "", "pass it on");
		Mail.waitFor(() -> Mail.mailbox("wes").contains("pass it on"));
		assertEquals("", Mail.mailbox("vic"));
	}

	@Test
	public void listservKeepsTheForwardingTableInStep() throws Exception {
		Mail.menu("Add Extension");
		Mail.answer("lists,Listserv,");
		Mail.addUser("lee", "pw");
		Mail.send("lou@127.1.1.1", "lists@127.1.1.1", "Subject: create", "", "user lee=pw", "create crew");
		Mail.waitFor(() -> Mail.mailbox("lou").contains("Created crew"));
		assertTrue(Mail.file("fwd").contains("crew=dead\n"));
		Mail.send("lou@127.1.1.1", "lists@127.1.1.1", "Subject: remove", "", "user lee=pw", "remove crew");
		Mail.waitFor(() -> Mail.mailbox("lou").contains("Removed crew"));
		assertFalse(Mail.file("fwd").contains("crew"));
	}

	@Test
	public void dogAnswersALetterWithADogsReply() throws Exception {
		Mail.menu("Add Extension");
		Mail.answer("rex,Dog,");
		Mail.send("kim@127.1.1.1", "rex@127.1.1.1", "Subject: walk", "", "sit rex", "nice dog");
		Mail.waitFor(() -> Mail.mailbox("kim").contains("    rex\n"));
		assertTrue(Mail.mailbox("kim").endsWith("To: kim@127.1.1.1\nFrom: rex@127.1.1.1\nSubject: rex's reply\n\n"
			+ "> sit rex\n(rex sits up) WOOF!! \n> nice dog\nWoof!  WOOF!!  Wooof! WOOF!! \n\n    rex\n"));
	}
}
