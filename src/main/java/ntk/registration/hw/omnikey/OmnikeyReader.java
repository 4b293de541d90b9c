/*
 * Reads the UID of an RFID card from a javax.smartcardio terminal and returns it as a hex string.
 * getUID() takes the first attached terminal whose name matches a configured name and waits
 * briefly for a card. It then connects and sends a fixed command through sendCommand(), which
 * checks the status word, and formats the reply with convertUid(). The card field holds the
 * connection only during one getUID() call, and disconnect() in its finally block always releases
 * it.
 */
package ntk.registration.hw.omnikey;

import java.nio.ByteBuffer;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import ntk.registration.hw.util.ByteArray;

/**
 * This class is responsible for connection to the RFID reader and obtaining the UID.
 *
 */
public class OmnikeyReader
{

	private Card card = null;

	/**
	 * list of names of readers to be used
	 */
	private String[] readerNames = null;

	private static final ntk.registration.logging.WrapperLogger log = new ntk.registration.logging.WrapperLogger();

	public OmnikeyReader(String readerName)
	{
		// Only the whole string is trimmed: 'A;B' gives A and B, but 'A; B' gives A and ' B',
		// which cannot match a terminal named B since terminal names are trimmed and compared as
		// written.
		this.readerNames = readerName.trim().split(";");
		log.setLevel(java.util.logging.Level.FINEST);
		log.finest("reader(s) configured in main config file: " + readerName);
	}

	/**
	 * This method connects to the card and obtains the UID. Is is then converted to string and returned.
	 *
	 * @return the card UID or null if it could not be obtained
	 */
	public String getUID()
	{
		ByteArray uid = null;
		String uidStr = null;
		String readerName = null;
		try
		{
			CardTerminal terminal = null;

			TerminalFactory factory = TerminalFactory.getDefault();
			log.finest("default factory: " + factory.toString());

			log.finest("listing terminals...");
			java.util.List<CardTerminal> terminals = factory.terminals().list();
			log.finest("found " + terminals.size() + " readers");
			// Terminals are scanned in list order, trying every configured name case-insensitively
			// against each; the first match wins and readerName keeps that name for the final log
			// line.
			for (int i = 0; i < terminals.size(); i++)
			{
				String reader = terminals.get(i).getName().trim();
				log.finest("found reader: " + reader);
				for (int j = 0; j < this.readerNames.length; j++)
				{
					readerName = this.readerNames[j];
					if (reader.equalsIgnoreCase(readerName))
					{
						terminal = terminals.get(i);
						log.finest("using reader: " + readerName);
						break;
					}
				}
				if (terminal != null)
				{
					break;
				}
			}
			if (terminal == null)
			{
				log.severe("did not find any suitable reader; set the appropriate reader in the main config file");
				return null;
			}

			log.finest("waiting for card present (500ms)...");
			// Returns false after 500 ms without a card, so the call ends quickly with null.
			boolean present = terminal.waitForCardPresent(500);
			if (!present)
			{
				log.finest("no card present found, returning");
				return null;
			}

			log.finest("connecting...");
			card = terminal.connect("T=0");

			log.finest("getting channel...");
			CardChannel channel = card.getBasicChannel();

			// Fixed command whose reply, minus its two status bytes, is taken as the UID.
			byte[] uidBytes = { (byte) 0xFF, (byte) 0xCA, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
			log.finest("sending command...");
			uid = sendCommand(uidBytes, channel);
		}
		catch (Exception e)
		{
			// A cause reporting no readers, or an exception with a cause and the message list()
			// failed, is logged only at the finest level; anything else is logged as severe.
			// Either way the result is null.
			boolean caught = false;
			Throwable cause = e.getCause();
			if (cause != null)
			{
				if (cause.getMessage().equals("SCARD_E_NO_READERS_AVAILABLE"))
				{
					log.finest("ignoring error (no readers available)...");
					caught = true;
				}
				else if (e.getMessage().equals("list() failed"))
				{
					log.finest("ignoring error (list() failed)...");
					caught = true;
				}
			}
			if (!caught)
			{
				log.severe(e.getMessage());
			}
			uid = null;
		}
		finally
		{
			// Runs on every path, including the early returns, so no connection outlives the call.
			this.disconnect();
		}

		if (uid == null)
		{
			log.finest("returning null uid...");
			return null;
		}

		uidStr = this.convertUid(uid);
		if (uidStr != null)
		{
			log.info("read Omnikey RFID uid: " + uidStr + " from: " + readerName);
		}
		return uidStr;
	}

	public void disconnect()
	{
		if (card != null)
		{
			try
			{
				// Passing false ends the session without resetting the card; a failure is only
				// logged, and card is cleared either way.
				card.disconnect(false);
			}
			catch (Exception e)
			{
				log.severe("exception when disconnecting card: " + e.getMessage());
			}
		}
		card = null;
	}

	/**
	 * Returns the reply without its status bytes, or null when transmission fails or the status is
	 * not 90 00, the ISO 7816 success code.
	 */
	public ByteArray sendCommand(byte[] cmd, CardChannel channel)
	{
		ByteArray ret = null;
		// 258 bytes hold up to 256 data bytes plus the two status bytes.
		byte[] retBytes = new byte[258];
		ByteBuffer bufCmd = ByteBuffer.wrap(cmd);
		ByteBuffer bufResp = ByteBuffer.wrap(retBytes);

		int retLength = 0;
		try
		{
			retLength = channel.transmit(bufCmd, bufResp);
		}
		catch (CardException e)
		{
			log.severe("transmit command failed: " + e.getMessage());
			return null;
		}

		String debug = "";
		for (int i = 0; i < retLength; i++)
		{
			debug += String.format("%02X", retBytes[i]);
		}
		log.finest(debug);

		if (retBytes[retLength - 2] == (byte) 0x90 && retBytes[retLength - 1] == (byte) 0x00)
		{
			// Example: seven UID bytes followed by 90 00 make a 9-byte reply and a ByteArray of
			// length 7.
			ret = new ByteArray(retBytes, retLength - 2);
		}
		else
		{
			log.warning("wrong response code: " + String.format("%02X", retBytes[retLength - 2])
					+ String.format("%02X", retBytes[retLength - 1]));
			ret = null;
		}

		return ret;
	}

	/**
	 * This method converts the array of bytes containing UID into a string
	 * containing hexadecimal bytes of the UID which are in the reversed order.
	 *
	 * @param uid
	 *            the UID array of bytes
	 *
	 * @return the converted UID as a string
	 */
	public String convertUid(ByteArray uid)
	{
		String ret = null;

		if (uid == null)
			return null;
		byte[] b = uid.getBytes();
		// Only 4- and 7-byte UIDs are accepted; the bytes 04 A1 B2 C3 give C3B2A104.
		if (uid.getLength() == 7)
		{
			ret = String.format("%02X%02X%02X%02X%02X%02X%02X", b[6], b[5], b[4], b[3], b[2], b[1], b[0]);
		}
		else if (uid.getLength() == 4)
		{
			ret = String.format("%02X%02X%02X%02X", b[3], b[2], b[1], b[0]);
		}
		else
		{
			log.severe("invalid uid length: " + b.length + " bytes, returning null");
		}
		return ret;
	}
}
