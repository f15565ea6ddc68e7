/*
 * Works dixie's menus as a user would: entries go through actionPerformed, dialog answers through
 * the newest input dialog, and Monitor checkboxes through itemStateChanged. Results are read from
 * output dialogs, the main window's log, and the users, extend, mail.log and DixieMail.cfg files.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.CheckboxMenuItem;
import java.awt.Menu;
import java.awt.event.ItemEvent;

import org.junit.Test;

public class MenusTest extends Mail {

	// a checkbox of the Monitor menu, as AWT hands it to dixie
	static void toggle(String entry, boolean on) {
		// Menu 0 is taken as the Monitor menu; the item is found by label, its state set, and the
		// event handed to dixie, since setState alone sends no item event in AWT.
		Menu monitor = program.getMenuBar().getMenu(0);
		for (int i = 0; i < monitor.getItemCount(); i++)
			if (monitor.getItem(i).getLabel().equals(entry)) {
				CheckboxMenuItem box = (CheckboxMenuItem) monitor.getItem(i);
				box.setState(on);
				program.itemStateChanged(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, entry,
					on ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
			}
	}

	@Test
	public void monitorLogsProtocolLinesAndConnectionsAndClears() throws Exception {
		toggle("Debug", true);
		toggle("Monitor Connect", true);
		talk(110, "noop", "quit");
		toggle("Debug", false);
		toggle("Monitor Connect", false);
		// With both boxes on, the connect line and each received line show in the log, and the
		// server's +OK reply reaches mail.log.
		assertTrue(log().contains("Pop3: /127.0.0.1 connected"));
		assertTrue(log().contains("Pop3: noop"));
		assertTrue(file("mail.log").contains("Pop3: +OK"));
		menu("Clear Log");
		assertEquals("", log());
		talk(110, "noop", "quit");
		// After Clear Log, with both boxes off, a second session adds nothing to the log.
		assertEquals("", log());
	}

	@Test
	public void usersAreAddedListedAndDeleted() throws Exception {
		addUser("uma", "secret");
		// A second add for the same name replaces the password, and neither password may show in
		// the log or mail.log.
		addUser("uma", "other");
		assertTrue(file("users").contains("uma=other"));
		assertFalse(log().contains("secret"));
		assertFalse(file("mail.log").contains("other"));
		menu("List Users");
		assertEquals("uma\n", output());
		menu("Delete User");
		answer("uma");
		assertFalse(file("users").contains("uma"));
	}

	@Test
	public void forwardingAddressesAreAddedListedAndDeleted() throws Exception {
		menu("Add Extension");
		answer("kay,Listserv,");
		for (String address : new String[] {"gus@127.1.1.1", "hal@127.1.1.1"}) {
			menu("Add/Change Forwarding Address");
			answer("fay");
			answer(address);
		}
		// Forwarding addresses are name,Fwd,address lines in extend; adding one for the same name
		// again replaces its line, after the other extension's line.
		assertEquals("kay,Listserv,\nfay,Fwd,hal@127.1.1.1\n", file("extend"));
		menu("List Forwarding Addresses");
		assertEquals("fay = hal@127.1.1.1\n", output());
		menu("Delete Forwarding Address");
		answer("fay");
		menu("Remove Extension");
		answer("kay");
		assertEquals("", file("extend"));
	}

	@Test
	public void extensionsAreAddedListedAndRemoved() throws Exception {
		menu("Add Extension");
		answer("eve,Listserv,");
		menu("Add Extension");
		answer("ida,ListFwd,ida");
		menu("List Extensions");
		assertEquals("eve,Listserv,\nida,ListFwd,ida\n", output());
		menu("Remove Extension");
		answer("eve");
		assertEquals("ida,ListFwd,ida\n", file("extend"));
		menu("Remove Extension");
		answer("ida");
	}

	@Test
	public void settingsAreShownChangedAndKept() throws Exception {
		menu("Change Gateway SMTP Server");
		answer("gw.test");
		menu("Change Phantom Domain");
		answer("ph.test");
		// A letter for the phantom domain must land in the local mailbox of that name.
		send("x@127.1.1.1", "pia@ph.test", "Subject: phantom", "", "to the phantom");
		assertTrue(mailbox("pia").contains("to the phantom"));
		menu("Show Settings");
		assertTrue(output().contains("Version: DixieMail v1.5"));
		assertTrue(output().contains("Outgoing SMTP: gw.test"));
		assertTrue(output().contains("SMTP Phantom Domain: ph.test"));
		assertTrue(file("DixieMail.cfg").contains("outgoing=gw.test"));
		menu("Change Phantom Domain");
		answer("");
		assertTrue(file("DixieMail.cfg").contains("phantom=<none>"));
		menu("Show Splash Screen");
		assertNotNull(newest(Splash.class));
	}
}
