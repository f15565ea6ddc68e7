/*
 * Exercises the program's three servers over sockets on this machine: SMTP on port 25, POP3 on 110
 * and the password server on 106. Conversations are compared mostly through codes, the first word
 * of each reply line, and stored letters through the program's Letters. One test feeds the SMTP
 * server a Socket subclass posing as a client on a public address, to check which recipients it
 * takes from outside.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ServersTest extends Mail {

	// the reply codes of a conversation, one a line
	static String codes(String said) {
		StringBuffer codes = new StringBuffer();
		// For instance, "220 hi\n250 ok\n" gives "220 250".
		for (String line : said.split("\n"))
			codes.append(line.split(" ")[0]).append(' ');
		return codes.toString().trim();
	}

	@Test
	public void smtpStoresLettersForLocalRecipients() throws Exception {
		// RSET drops the first recipient, so that mailbox stays empty; a RCPT without brackets
		// still names a recipient; EXPN gets 502 and is logged with a !.
		String said = talk(25, "HELO test", "NOOP", "MAIL FROM:<sam@far.test>", "RCPT TO:<ron@127.1.1.1>", "RSET",
			"MAIL FROM:<sam@far.test>", "RCPT TO:<sid@127.1.1.1>", "RCPT TO:sue", "DATA", "Subject: hello", "",
			"body text", ".", "MAIL FROM:<sam@far.test>", "RCPT TO:<tom@127.1.1.1>", "DATA", "Subject: again", "",
			"second", ".", "EXPN sid", "QUIT");
		assertEquals("220 250 250 250 250 250 250 250 250 354 250 250 250 354 250 502 221", codes(said));
		for (String user : new String[] {"sid", "sue"}) {
			assertTrue(mailbox(user).startsWith("Received: from "));
			assertTrue(mailbox(user).endsWith("Subject: hello\n\nbody text\n"));
		}
		assertEquals("", mailbox("ron"));
		assertTrue(mailbox("tom").endsWith("Subject: again\n\nsecond\n"));
		assertTrue(log().contains("Smtp: !/127.0.0.1: EXPN sid"));
		// The mail file is written later than the letter is stored, so it is polled.
		waitFor(() -> file("mail").contains("sue\nReceived: from "));
	}

	@Test
	public void smtpRefusesPastTheMostConnections() throws Exception {
		List<Socket> open = new ArrayList<Socket>();
		String greeting = "";
		try {
			// Opens connections until a greeting is 421 or twenty are open; more than five must
			// have been greeted normally first.
			while (open.size() < 20 && !greeting.startsWith("421")) {
				Socket s = new Socket("127.0.0.1", 25);
				open.add(s);
				greeting = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
			}
		} finally {
			// Closed in finally so the connection count drops again for the tests that follow.
			for (Socket s : open)
				s.close();
		}
		assertEquals("421 Too many connections - try later.", greeting);
		assertTrue(open.size() > 5);
	}

	@Test
	public void mailForAnotherDomainGoesToTheGatewayAndComesBackWhenThatFails() throws Exception {
		menu("Change Gateway SMTP Server");
		// A .invalid name never resolves, so forwarding fails and the letter comes back to the
		// sender with a Subject naming the recipient and gateway.
		answer("gw.invalid");
		send("rae@127.1.1.1", "zed@far.test", "Subject: away", "", "for far");
		waitFor(() -> mailbox("rae").contains("for far"));
		assertTrue(mailbox("rae").startsWith("Subject: Could not deliver to zed@far.test by way of gw.invalid"));
		assertEquals("", mailbox("zed"));
		assertTrue(log().contains("Outbound to far.test: Could not deliver"));
	}

	@Test
	public void smtpTakesMailForOtherDomainsOnlyFromTheLocalNetwork() throws Exception {
		// a client out on the internet, as the server's socket shows it
		InetAddress far = InetAddress.getByAddress(new byte[] {(byte) 203, 0, (byte) 113, 9});
		ByteArrayInputStream sent = new ByteArrayInputStream(("HELO far\r\nMAIL FROM:<ads@far.test>\r\n"
			+ "RCPT TO:<zoe@far.test>\r\nRCPT TO:<ned@127.1.1.1>\r\nDATA\r\nbuy\r\n.\r\nQUIT\r\n").getBytes());
		ByteArrayOutputStream said = new ByteArrayOutputStream();
		Socket outside = new Socket() {
			public InetAddress getInetAddress() { return far; }
			public InputStream getInputStream() { return sent; }
			public OutputStream getOutputStream() { return said; }
			public void setSoTimeout(int timeout) { }
		};
		// The SMTP server is read from dixie's mailTask field by reflection.
		Field mailTask = dixie.class.getDeclaredField("mailTask");
		mailTask.setAccessible(true);
		Server smtp = (Server) mailTask.get(program);
		// Run in the server's thread group tg, so the session is counted with the Smtp threads
		// Mail.send waits on.
		Thread session = new Thread(smtp.tg, () -> {
			try {
				smtp.runServer(outside);
			} catch (Exception e) {
			}
		});
		session.start();
		session.join();
		assertEquals("220 250 250 550 250 354 250 221", codes(said.toString()));
		assertTrue(mailbox("ned").endsWith("buy\n"));
	}

	@Test
	public void pop3ReadsMarksAndDeletesLetters() throws Exception {
		addUser("pat", "Word");
		send("x@127.1.1.1", "pat@127.1.1.1", "Subject: one", "", "first");
		send("x@127.1.1.1", "pat@127.1.1.1", "Subject: two", "", "second", "more");
		// PASS word matches the stored Word, so the comparison ignores case; LIST sizes must equal
		// getBody(true) lengths and UIDL must give each letter's uid.
		String said = talk(110, "USER pat", "PASS word", "STAT", "LIST", "UIDL", "RETR 2", "LAST",
			"NOOP", "QUIT");
		assertTrue(said.contains("\n+OK 2 "));
		assertTrue(said.contains("\n1 " + program.getLetters().first("pat").getBody(true).length() + "\n"));
		assertTrue(said.contains("\n2 " + program.getLetters().messageNumber("pat", 2).uid + "\n"));
		assertTrue(said.contains("Subject: two\n\nsecond\nmore\n"));
		assertTrue(said.contains("\n+OK 0\n"));
		// TOP 2 1 gives one body line, RSET undoes DELE 1, and DELE 3 of two letters gets -ERR, so
		// both letters remain.
		said = talk(110, "USER pat", "PASS word", "TOP 2 1", "DELE 1", "RSET", "DELE 3", "QUIT");
		assertTrue(said.contains("second\n"));
		assertFalse(said.contains("more"));
		assertTrue(said.contains("-ERR"));
		assertTrue(mailbox("pat").contains("first"));
		assertTrue(mailbox("pat").contains("second"));
		// DELE followed by QUIT does remove the letter.
		talk(110, "USER pat", "PASS word", "DELE 1", "QUIT");
		assertFalse(mailbox("pat").contains("first"));
		assertTrue(mailbox("pat").contains("second"));
	}

	@Test
	public void pop3RefusesABadPasswordAndCommandsBeforeLogin() throws Exception {
		addUser("pia", "right");
		// A wrong password and an unknown user give the same codes; STAT before login is refused
		// and logged as tried.
		assertEquals("+OK +OK -ERR -ERR +OK", codes(talk(110, "USER pia", "PASS wrong", "STAT", "QUIT")));
		assertTrue(log().contains("Pop3: Illegal user: pia"));
		assertTrue(log().contains("Pop3: pia tried: stat"));
		assertEquals("+OK +OK -ERR -ERR +OK", codes(talk(110, "USER nobody", "PASS .", "STAT", "QUIT")));
	}

	// what APOP sends for a password: the MD5 of the greeting's <...> and the password, in hex
	static String digest(String greeting, String password) throws Exception {
		StringBuffer digest = new StringBuffer();
		for (byte b : MessageDigest.getInstance("MD5").digest(
			(greeting.substring(greeting.indexOf('<')) + password).getBytes("ISO-8859-1")))
			digest.append(String.format("%02x", b));
		return digest.toString();
	}

	@Test
	public void apopLogsInWithTheDigestOfTheGreeting() throws Exception {
		addUser("abe", "Sesame");
		Socket s = new Socket("127.0.0.1", 110);
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
		PrintWriter out = new PrintWriter(s.getOutputStream(), true);
		String greeting = in.readLine();
		// Sent in one go: a wrong digest, STAT before login, an unknown user, then the right
		// digest; the STAT after it shows an empty mailbox.
		out.print("APOP abe 0123456789abcdef0123456789abcdef\r\nSTAT\r\nAPOP nobody " + digest(greeting, ".")
			+ "\r\nAPOP abe " + digest(greeting, "Sesame") + "\r\nSTAT\r\n");
		out.flush();
		assertEquals("-ERR Try Again", in.readLine());
		assertEquals("-ERR Try Again", in.readLine());
		assertEquals("-ERR Try Again", in.readLine());
		assertEquals("+OK", in.readLine());
		assertTrue(in.readLine().startsWith("+OK 0 0"));
		s.close();
	}

	@Test
	public void passwordServerChangesAPasswordThatPop3ThenTakes() throws Exception {
		addUser("pam", "old");
		// Eight codes: greeting, user, wrong pass 500, newpass without a match 500, OLD accepted
		// for old, newpass, bogus 500, quit.
		String said = talk(106, "user pam", "pass wrong", "newpass x", "pass OLD", "newpass New1",
			"bogus", "quit");
		assertEquals("200 200 500 500 200 200 500 200", codes(said));
		assertTrue(log().contains("Epass: Illegal user: pam"));
		// POP3 then accepts new1 for the stored New1.
		assertEquals("+OK +OK +OK +OK +OK", codes(talk(110, "user pam", "pass new1", "stat", "quit")));
		assertTrue(talk(106, "user nobody", "pass .", "quit").contains("\n500"));
	}
}
