/*
 * Runs the program as a separate Java process in the close folder, seeded with a users table, a
 * mail file holding one letter and a settings file, then checks over POP3 and the mail log that
 * all three were loaded. A newline on the child's standard input makes CloseWindow post a
 * window-closing event. The test then expects a zero exit within 30 seconds, a Stopped line from
 * each server, and port 25 refusing connections.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

// The program in a process of its own, started in a folder where an earlier
// run left its letters and settings
public class CloseTest {

	static void write(String name, String text) throws Exception {
		FileWriter out = new FileWriter("close/" + name);
		out.write(text);
		out.close();
	}

	static String where(Class<?> c) throws Exception {
		return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	@Test
	public void nextStartLoadsLettersAndSettingsAndClosingTheWindowEndsTheProgram() throws Exception {
		// The old log goes first so the Started line waited for comes from this run; on a first
		// run the folder is absent and the delete just returns false.
		new File("close/mail.log").delete();
		new File("close").mkdir();
		write("users", "carol=pw\n");
		write("mail", "carol\nSubject: kept\n\nstill here\n.\n");
		write("DixieMail.cfg", "outgoing=gw.test\nphantom=ph.test\n");
		// Joins the code-source locations of the test classes, Server and dixie, which may be
		// separate output folders.
		String classPath = where(CloseWindow.class) + File.pathSeparator + where(Server.class)
			+ File.pathSeparator + where(dixie.class);
		Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath,
			"CloseWindow").directory(new File("close")).redirectErrorStream(true)
			.redirectOutput(new File("close/output")).start();
		try {
			Mail.waitFor(() -> Mail.file("close/mail.log").contains("Epass: Started"));
			assertTrue(Mail.talk(110, "user carol", "pass pw", "retr 1", "quit").contains("Subject: kept\n\nstill here\n"));
			assertTrue(Mail.file("close/mail.log").contains("Smtp: New outgoing server: gw.test"));
			assertTrue(Mail.file("close/mail.log").contains("Smtp: New phantom domain: ph.test"));

			program.getOutputStream().write('\n');
			program.getOutputStream().flush();
			assertTrue(program.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, program.exitValue());
			for (String server : new String[] {"Smtp", "Pop3", "Epass"})
				assertTrue(Mail.file("close/mail.log").contains(server + ": Stopped"));
		} finally {
			// In finally, so a failed assertion does not leave the child holding the mail ports.
			program.destroy();
		}
		try {
			new Socket("127.0.0.1", 25).close();
			fail("port 25 still open");
		} catch (ConnectException e) {
		}
	}
}
