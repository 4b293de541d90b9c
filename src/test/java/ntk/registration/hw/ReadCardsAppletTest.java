/*
 * Starts ReadCardsApplet through AppletHost with different reader switches, then checks through
 * the shared page window and the applet's log which readers come up, and that stopping ends the
 * RFID reader thread.
 */
package ntk.registration.hw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import ntk.registration.hw.omnikey.OmnikeyThread;
import org.junit.Test;
import standin.AppletHost;

public class ReadCardsAppletTest
{

	/**
	 * JUnit makes a new instance for each test, so each test collects only the records logged
	 * after its own handler is added.
	 */
	private final List<LogRecord> log = Page.listen(ReadCardsApplet.class);

	private static boolean rfidReaderRunning()
	{
		// The RFID reader counts as running while any live thread is an OmnikeyThread.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof OmnikeyThread);
	}

	@Test
	public void startsBothReadersWhenTheirParametersAreAbsentAndStopsThem() throws Exception
	{
		// The page window is one static object for all tests, so calls left by earlier tests are
		// cleared first.
		Page.window().getCalls().clear();
		ReadCardsApplet applet = AppletHost.start(Page.parameters("RFIDReaderName", "Virtual PCD 00 00"));
		assertTrue(rfidReaderRunning());
		Page.waitFor("the page is asked isFocused", () -> Page.window().getCalls().contains("isFocused"));
		assertTrue(log.stream().anyMatch(r -> r.getLevel() == Level.SEVERE
				&& r.getMessage().equals("MRZ ctecka: s\u00e9riov\u00fd port 'COM6' nebyl nalezen.")));
		AppletHost.stop(applet);
		Page.waitFor("the RFID reader ends", () -> !rfidReaderRunning());
	}

	@Test
	public void startsNoReaderForAnyValueButTrue() throws Exception
	{
		Page.window().getCalls().clear();
		ReadCardsApplet applet = AppletHost.start(Page.parameters("RFIDReaderSupport", "yes", "MRZReaderSupport", "false"));
		// Nothing should start, so a fixed wait takes the place of polling.
		Thread.sleep(1000);
		assertFalse(rfidReaderRunning());
		assertEquals(0, Page.window().getCalls().size());
		assertTrue(log.stream().noneMatch(r -> r.getLevel() == Level.SEVERE));
		AppletHost.stop(applet);
	}
}
