import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;

// Base of the tests that run the program: the program as a user starts it, its menus and dialogs, and
// its servers over real sockets. Tests run in the module's target/ folder.
public class Mail {
	static dixie program;
	static Set<Thread> older; // threads from before this program, such as a stopped one's

	interface Check { boolean ok() throws Exception; }

	// a fresh program for each test class, with none of the files an earlier one wrote
	@BeforeClass
	public static void startProgram() {
		for (String name : new String[] {"users", "extend", "mail", "listserv", "fwd", "DixieMail.cfg"})
			new File(name).delete();
		older = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		program = new dixie();
	}

	@AfterClass
	public static void stopProgram() {
		program.stop();
		for (Window w : Window.getWindows())
			w.dispose();
	}

	// a menu entry, as AWT hands it to dixie
	static void menu(String entry) {
		program.actionPerformed(new ActionEvent(program, ActionEvent.ACTION_PERFORMED, entry));
	}

	// types text into the newest input dialog and presses Enter
	static void answer(String text) {
		TextField field = (TextField) find(newest(InputDialog.class), TextField.class);
		field.setText(text);
		field.dispatchEvent(new ActionEvent(field, ActionEvent.ACTION_PERFORMED, text));
	}

	static void addUser(String name, String password) {
		menu("Add/Change User Information");
		answer(name);
		answer(password);
	}

	// what the newest output dialog shows, and the main window's log
	static String output() {
		return ((TextArea) find(newest(OutputDialog.class), TextArea.class)).getText();
	}

	static String log() {
		return ((TextArea) find(program, TextArea.class)).getText();
	}

	static Window newest(Class<?> kind) {
		Window found = null;
		for (Window w : Window.getWindows())
			if (kind.isInstance(w) && w.isShowing())
				found = w;
		return found;
	}

	static Component find(Container c, Class<?> kind) {
		for (Component child : c.getComponents()) {
			if (kind.isInstance(child))
				return child;
			if (child instanceof Container && find((Container) child, kind) != null)
				return find((Container) child, kind);
		}
		return null;
	}

	// sends the lines to a server on this machine, and reads all it says until it hangs up
	static String talk(int port, String... lines) throws Exception {
		Socket s = new Socket("127.0.0.1", port);
		s.setSoTimeout(20000);
		PrintWriter out = new PrintWriter(s.getOutputStream());
		for (String line : lines)
			out.print(line + "\r\n");
		out.flush();
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
		StringBuffer said = new StringBuffer();
		for (String line = in.readLine(); line != null; line = in.readLine())
			said.append(line + "\n");
		s.close();
		return said.toString();
	}

	// The threads that a letter starts (extensions, saving the mail file for 5 seconds)
	// count toward the most SMTP connections: a letter waits until they are done
	static String send(String from, String to, String... body) throws Exception {
		waitFor(() -> {
			int busy = 0;
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (!older.contains(t) && t.getThreadGroup() != null && t.getThreadGroup().getName().equals("Smtp"))
					busy++;
			return busy <= 1;
		});
		String[] lines = {"HELO test", "MAIL FROM:<" + from + ">", "RCPT TO:<" + to + ">", "DATA"};
		lines = Arrays.copyOf(lines, lines.length + body.length + 2);
		System.arraycopy(body, 0, lines, 4, body.length);
		lines[lines.length - 2] = ".";
		lines[lines.length - 1] = "QUIT";
		return talk(25, lines);
	}

	// the letters stored for a user
	static String mailbox(String user) {
		StringBuffer all = new StringBuffer();
		for (Letters l = program.getLetters().first(user); l != null; l = l.nextLetter(user))
			all.append(l.getBody(false));
		return all.toString();
	}

	static String file(String name) {
		StringBuffer all = new StringBuffer();
		try {
			BufferedReader in = new BufferedReader(new FileReader(name));
			for (String line = in.readLine(); line != null; line = in.readLine())
				all.append(line + "\n");
			in.close();
		} catch (Exception e) {
		}
		return all.toString();
	}

	static void waitFor(Check check) throws Exception {
		for (int i = 0; i < 200 && !check.ok(); i++)
			Thread.sleep(100);
		assertTrue(check.ok());
	}
}
