import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.CheckboxMenuItem;
import java.awt.Menu;
import java.awt.event.ItemEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenusTest {

	@BeforeClass
	public static void open() {
		Mail.start();
	}

	@AfterClass
	public static void close() {
		Mail.stop();
	}

	// a checkbox of the Monitor menu, as AWT hands it to dixie
	static void toggle(String entry, boolean on) {
		Menu monitor = Mail.program.getMenuBar().getMenu(0);
		for (int i = 0; i < monitor.getItemCount(); i++)
			if (monitor.getItem(i).getLabel().equals(entry)) {
				CheckboxMenuItem box = (CheckboxMenuItem) monitor.getItem(i);
				box.setState(on);
				Mail.program.itemStateChanged(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, entry,
					on ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
			}
	}

	@Test
	public void monitorLogsProtocolLinesAndConnectionsAndClears() throws Exception {
		toggle("Debug", true);
		toggle("Monitor Connect", true);
		Mail.talk(110, "noop", "quit");
		toggle("Debug", false);
		toggle("Monitor Connect", false);
		assertTrue(Mail.log().contains("Pop3: /127.0.0.1 connected"));
		assertTrue(Mail.log().contains("Pop3: noop"));
		assertTrue(Mail.file("mail.log").contains("Pop3: +OK"));
		Mail.menu("Clear Log");
		assertEquals("", Mail.log());
		Mail.talk(110, "noop", "quit");
		assertEquals("", Mail.log());
	}

	@Test
	public void usersAreAddedListedAndDeleted() throws Exception {
		Mail.addUser("uma", "secret");
		Mail.addUser("uma", "other");
		assertTrue(Mail.file("users").contains("uma=other"));
		Mail.menu("List Users");
		assertEquals("uma\n", Mail.output());
		Mail.menu("Delete User");
		Mail.answer("uma");
		assertFalse(Mail.file("users").contains("uma"));
	}

	@Test
	public void forwardingAddressesAreAddedListedAndDeleted() throws Exception {
		Mail.menu("Add Extension");
		Mail.answer("kay,Listserv,");
		for (String address : new String[] {"gus@127.1.1.1", "hal@127.1.1.1"}) {
			Mail.menu("Add/Change Forwarding Address");
			Mail.answer("fay");
			Mail.answer(address);
		}
		assertEquals("kay,Listserv,\nfay,Fwd,hal@127.1.1.1\n", Mail.file("extend"));
		Mail.menu("List Forwarding Addresses");
		assertEquals("fay = hal@127.1.1.1\n", Mail.output());
		Mail.menu("Delete Forwarding Address");
		Mail.answer("fay");
		Mail.menu("Remove Extension");
		Mail.answer("kay");
		assertEquals("", Mail.file("extend"));
	}

	@Test
	public void extensionsAreAddedListedAndRemoved() throws Exception {
		Mail.menu("Add Extension");
		Mail.answer("eve,Listserv,");
		Mail.menu("Add Extension");
		Mail.answer("ida,ListFwd,ida");
		Mail.menu("List Extensions");
		assertEquals("eve,Listserv,\nida,ListFwd,ida\n", Mail.output());
		Mail.menu("Remove Extension");
		Mail.answer("eve");
		assertEquals("ida,ListFwd,ida\n", Mail.file("extend"));
		Mail.menu("Remove Extension");
		Mail.answer("ida");
	}

	@Test
	public void settingsAreShownChangedAndKept() throws Exception {
		Mail.menu("Change Gateway SMTP Server");
		Mail.answer("gw.test");
		Mail.menu("Change Phantom Domain");
		Mail.answer("ph.test");
		Mail.send("x@127.1.1.1", "pia@ph.test", "Subject: phantom", "", "to the phantom");
		assertTrue(Mail.mailbox("pia").contains("to the phantom"));
		Mail.menu("Show Settings");
		assertTrue(Mail.output().contains("Version: DixieMail v1.5"));
		assertTrue(Mail.output().contains("Outgoing SMTP: gw.test"));
		assertTrue(Mail.output().contains("SMTP Phantom Domain: ph.test"));
		assertTrue(Mail.file("DixieMail.cfg").contains("outgoing=gw.test"));
		Mail.menu("Change Phantom Domain");
		Mail.answer("");
		assertTrue(Mail.file("DixieMail.cfg").contains("phantom=<none>"));
		Mail.menu("Show Splash Screen");
		assertNotNull(Mail.newest(Splash.class));
	}
}
