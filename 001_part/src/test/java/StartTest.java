import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartTest {

	@After
	public void close() {
		Mail.stop();
	}

	@Test
	public void startShowsTheWindowAndStartsTheServers() throws Exception {
		Mail.start();
		assertEquals("DixieMail v1.5", Mail.program.getTitle());
		assertEquals(5, Mail.program.getMenuBar().getMenuCount());
		assertNotNull(Mail.newest(Splash.class));
		for (String server : new String[] {"Smtp", "Pop3", "Epass"}) {
			assertTrue(Mail.log().contains(server + ": Started"));
			assertTrue(Mail.file("mail.log").contains(server + ": Started"));
		}
	}
}
