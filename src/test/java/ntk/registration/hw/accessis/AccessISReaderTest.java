package ntk.registration.hw.accessis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gnu.io.CommPortIdentifier;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import ntk.registration.hw.Page;
import ntk.registration.hw.ReadCardsApplet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.AppletHost;

/**
 * The MRZ reader is a pty pair from socat: the applet opens port A, and what is written to B
 * arrives as the reader's bytes.
 */
public class AccessISReaderTest
{

	private static Path folder;

	private static Process socat;

	@BeforeClass
	public static void startReader() throws Exception
	{
		folder = Files.createTempDirectory("mrz");
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + folder.resolve("A"),
				"pty,raw,echo=0,link=" + folder.resolve("B")).inheritIO().start();
		Page.waitFor("socat's ptys", () -> Files.exists(folder.resolve("B")));
		// nrjavaserial finds a port outside its /dev/tty* names only when this names it
		System.setProperty("gnu.io.rxtx.SerialPorts", folder.resolve("A").toString());
	}

	@AfterClass
	public static void stopReader()
	{
		socat.destroy();
	}

	private static ReadCardsApplet startApplet(String port, String replaceNewLines)
	{
		return AppletHost.start(Page.parameters("RFIDReaderSupport", "false", "MRZPortName", port,
				"MRZFillField", "inputCardRecord", "MRZAction", "onCardRecord", "MRZReplaceNewLines", replaceNewLines));
	}

	/**
	 * Writes a record as the reader sends it: 2 framing bytes, the lines, 2 framing bytes.
	 */
	private static void read(String lines) throws IOException
	{
		try (FileOutputStream reader = new FileOutputStream(folder.resolve("B").toFile()))
		{
			reader.write(("\u0002\u0002" + lines + "\u0003\u0003").getBytes(StandardCharsets.US_ASCII));
		}
	}

	private static int calls(String name)
	{
		return Collections.frequency(Page.window().getCalls(), name);
	}

	@Test
	public void recordsReachThePage() throws Exception
	{
		ReadCardsApplet applet = startApplet(folder.resolve("A").toString(), "true");
		int actions = calls("onCardRecord");
		read("P<CZEDOE<<JOHN\rL898902C36CZE7408122F1204159");
		Page.waitFor("first record", () -> "P<CZEDOE<<JOHN\\nL898902C36CZE7408122F1204159"
				.equals(Page.window().getInput("inputCardRecord")));
		Page.waitFor("first action", () -> calls("onCardRecord") == actions + 1);
		read("I<CZE123\rROE<<ANNA");
		Page.waitFor("second record", () -> "I<CZE123\\nROE<<ANNA".equals(Page.window().getInput("inputCardRecord")));
		Page.waitFor("second action", () -> calls("onCardRecord") == actions + 2);
		AppletHost.stop(applet);
		CommPortIdentifier.getPortIdentifier(folder.resolve("A").toString()).open("test", 2000).close();
	}

	@Test
	public void badReadIsDroppedAndCarriageReturnsCanStay() throws Exception
	{
		ReadCardsApplet applet = startApplet(folder.resolve("A").toString(), "false");
		int fills = calls("fillInput");
		read("P<CZE*OE\rL898");
		Thread.sleep(1000);
		read("P<CZEDOE\rL898");
		Page.waitFor("record with its CR", () -> "P<CZEDOE\rL898".equals(Page.window().getInput("inputCardRecord")));
		assertEquals(fills + 1, calls("fillInput"));
		AppletHost.stop(applet);
	}

	/**
	 * At 9600 baud the bytes come about one a millisecond.
	 */
	@Test
	public void recordInPiecesIsOneRecord() throws Exception
	{
		ReadCardsApplet applet = startApplet(folder.resolve("A").toString(), "true");
		int fills = calls("fillInput");
		try (FileOutputStream reader = new FileOutputStream(folder.resolve("B").toFile()))
		{
			for (byte b : "\u0002\u0002P<CZEROE<<ANNA\rL898\u0003\u0003".getBytes(StandardCharsets.US_ASCII))
			{
				reader.write(b);
				Thread.sleep(1);
			}
		}
		Page.waitFor("whole record", () -> "P<CZEROE<<ANNA\\nL898".equals(Page.window().getInput("inputCardRecord")));
		Thread.sleep(500);
		assertEquals(fills + 1, calls("fillInput"));
		AppletHost.stop(applet);
	}

	@Test
	public void missingPortLetsInitFinish()
	{
		List<LogRecord> alerts = Page.listen(ReadCardsApplet.class);
		List<LogRecord> log = Page.listen(AccessISReader.class);
		AppletHost.stop(startApplet(folder.resolve("missing").toString(), "true"));
		assertTrue(alerts.stream().anyMatch(r -> r.getLevel() == Level.SEVERE && r.getMessage().contains("nebyl nalezen")));
		assertTrue(log.stream().anyMatch(r -> r.getLevel() == Level.SEVERE
				&& r.getMessage().endsWith("dostupne seriove porty: " + folder.resolve("A"))));
	}
}
