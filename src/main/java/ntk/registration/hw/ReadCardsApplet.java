package ntk.registration.hw;

import java.applet.Applet;

public class ReadCardsApplet extends Applet
{

	private ntk.registration.hw.omnikey.OmnikeyThread omnikeyThread;

	private ntk.registration.hw.accessis.AccessISReader accessisReader;

	private static final ntk.registration.logging.WrapperLogger log = new ntk.registration.logging.WrapperLogger();

	public ReadCardsApplet()
	{
		log.setLevel(java.util.logging.Level.FINE);
	}

	@Override
	public void init()
	{
		log.fine("ReadCardsApplet init");
		// Both readers are on by default, because a missing parameter yields "true" and is logged
		// as severe. The match ignores case, so any value other than "true" turns a reader off.
		if (this.getParameter("RFIDReaderSupport", "true", "ReadCardsApplet").equalsIgnoreCase("true"))
		{
			log.info("startuji podporu pro ctecku RFID");
			omnikeyThread = new ntk.registration.hw.omnikey.OmnikeyThread();
			omnikeyThread.setApplet(this);
			// The RFID reader polls on its own thread, so init does not wait for it.
			omnikeyThread.start();
		}
		if (this.getParameter("MRZReaderSupport", "true", "ReadCardsApplet").equalsIgnoreCase("true"))
		{
			log.info("startuji podporu pro ctecku MRZ");
			accessisReader = new ntk.registration.hw.accessis.AccessISReader(this);
			// run() is called directly, so init waits through its one-second sleep and the port
			// setup. Records then arrive through serial events.
			accessisReader.run();
		}

		log.fine("ReadCardsApplet inited");
	}

	@Override
	public void start()
	{
		log.fine("ReadCardsApplet started");
	}

	@Override
	public void stop()
	{
		if (omnikeyThread != null)
		{
			// This only clears the flag. The thread ends after its current sleep or read and
			// disconnects the card itself.
			omnikeyThread.setShouldRun(false);
			// Nulling the field makes a repeated stop skip the RFID part.
			omnikeyThread = null;
		}
		if (accessisReader != null)
		{
			accessisReader.close();
		}
		log.fine("ReadCardsApplet stop finished");
	}

	/**
	 * This method will return a applet parameter for a given name or default
	 * value provided when the parameter is not retrievable
	 *
	 * @param name
	 *            the name of the parameter to get from the HTML
	 * @param defaultValue
	 *            the default value
	 * @param prefix
	 *            the prefix which will be printed with the error message
	 * @return the value found for the given name or the provided default value
	 */
	public String getParameter(String name, String defaultValue, String prefix)
	{
		String ret = this.getParameter(name);
		if (ret == null)
		{
			log.severe(prefix + ": neni definovan parametr appletu: '" + name + "'. Vracim default hodnotu: '"
					+ defaultValue + "'");
			return defaultValue;
		}
		return ret;
	}

	/**
	 * This method logs the alert message as severe.
	 *
	 * @param msg
	 *            the message to be logged
	 * @param displayPrefix
	 *            the prefix intended for a displayed message (not used)
	 * @param logPrefix
	 *            the prefix to be printed with the message to the log
	 */
	public void displayAlert(final String msg, final String displayPrefix, final String logPrefix)
	{
		log.severe(logPrefix + ": " + msg);
	}
}
