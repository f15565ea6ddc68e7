/*
 * Checks one startup: window title, five menus, a splash screen, and each server's start message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends Mail {

	@Test
	public void startShowsTheWindowAndStartsTheServers() throws Exception {
		assertEquals("DixieMail v1.5", program.getTitle());
		assertEquals(5, program.getMenuBar().getMenuCount());
		assertNotNull(newest(Splash.class));
		// Each server's start line must reach both the in-memory log and mail.log.
		for (String server : new String[] {"Smtp", "Pop3", "Epass"}) {
			assertTrue(log().contains(server + ": Started"));
			assertTrue(file("mail.log").contains(server + ": Started"));
		}
	}
}
