/*
 * Checks that a card's UID read from the named PC/SC reader reaches the shared page window, and
 * calls OmnikeyReader's reader lookup, UID conversion and command sending directly. Each test
 * places a VirtualCard with a known hex UID on the virtual reader and removes it at the end.
 */
package ntk.registration.hw.omnikey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import ntk.registration.hw.Page;
import ntk.registration.hw.ReadCardsApplet;
import ntk.registration.hw.util.ByteArray;
import org.junit.Test;
import standin.AppletHost;
import standin.VirtualCard;

/**
 * Needs pcscd running with the virtual reader of vsmartcard-vpcd.
 */
public class OmnikeyTest
{

	private static final String READER = "Virtual PCD 00 00";

	private static ReadCardsApplet startApplet(String field)
	{
		// MRZ reading is off. Each test names its own input because inputs persist in the shared
		// page window.
		return AppletHost.start(Page.parameters("MRZReaderSupport", "false", "RFIDReaderName", READER,
				"RFIDUidFillField", field, "RFIDUidAction", "onRFIDUid"));
	}

	@Test
	public void cardUidReachesThePage() throws Exception
	{
		ReadCardsApplet applet = startApplet("inputRFIDUid");
		VirtualCard card = new VirtualCard("04A1B2C3");
		card.place();
		// The bytes 04 A1 B2 C3 arrive reversed as C3B2A104, and the 7-byte UID below likewise
		// becomes 66554433221104.
		Page.waitFor("4-byte UID filled in", () -> "C3B2A104".equals(Page.window().getInput("inputRFIDUid")));
		assertTrue(Page.window().getCalls().contains("onRFIDUid"));
		card.remove();
		card = new VirtualCard("04112233445566");
		card.place();
		Page.waitFor("7-byte UID filled in", () -> "66554433221104".equals(Page.window().getInput("inputRFIDUid")));
		card.remove();
		AppletHost.stop(applet);
	}

	@Test
	public void unfocusedPageGetsNothingUntilFocused() throws Exception
	{
		Page.window().setFocused(false);
		ReadCardsApplet applet = startApplet("inputUnfocused");
		VirtualCard card = new VirtualCard("04A1B2C3");
		card.place();
		// This gives the card time to be read, and the input must stay unfilled while the page
		// reports no focus.
		Thread.sleep(3000);
		assertNull(Page.window().getInput("inputUnfocused"));
		Page.window().setFocused(true);
		Page.waitFor("UID filled in once focused", () -> "C3B2A104".equals(Page.window().getInput("inputUnfocused")));
		card.remove();
		AppletHost.stop(applet);
	}

	@Test
	public void readerIsChosenByName() throws Exception
	{
		VirtualCard card = new VirtualCard("04A1B2C3");
		card.place();
		// Names are separated by semicolons, and the second entry differs from the reader's name
		// only in case.
		OmnikeyReader fromList = new OmnikeyReader("Other Reader;virtual pcd 00 00");
		String[] uid = new String[1];
		// getUID is polled until it is non-null, and the array keeps the value the lambda saw.
		Page.waitFor("read from the reader in the list", () -> (uid[0] = fromList.getUID()) != null);
		assertEquals("C3B2A104", uid[0]);
		assertNull(new OmnikeyReader("Other Reader").getUID());
		card.remove();
	}

	@Test
	public void uidOfOtherLengthGivesNull()
	{
		assertNull(new OmnikeyReader(READER).convertUid(new ByteArray(new byte[] { 1, 2, 3, 4, 5 }, 5)));
	}

	@Test
	public void statusOtherThanSuccessGivesNull() throws Exception
	{
		VirtualCard card = new VirtualCard("04A1B2C3");
		card.place();
		CardTerminal terminal = TerminalFactory.getDefault().terminals().getTerminal(READER);
		assertTrue(terminal.waitForCardPresent(10000));
		Card connected = terminal.connect("T=0");
		// READ BINARY is not Get Data, so VirtualCard answers with status 6D00, and sendCommand is
		// expected to return null.
		byte[] readBinary = { 0x00, (byte) 0xB0, 0x00, 0x00, 0x00 };
		assertNull(new OmnikeyReader(READER).sendCommand(readBinary, connected.getBasicChannel()));
		connected.disconnect(false);
		card.remove();
	}
}
