/*
 * Polls the RFID reader in a loop and pushes each UID read to the web page. setApplet() must come
 * before start(), since it stores the applet and the field id, action and reader names that run()
 * uses. While the page is not focused each pass waits one second. Otherwise it reads a UID, fills
 * the field and runs the optional action, then waits two seconds after a delivered UID or half a
 * second otherwise. setShouldRun(false) ends the loop at its next check, after which the reader is
 * disconnected.
 */
package ntk.registration.hw.omnikey;

import java.applet.Applet;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class OmnikeyThread extends Thread
{
	private String uid = null;

	private OmnikeyReader reader;

	private Applet applet;

	/**
	 * Volatile because the applet's stop() writes it from another thread.
	 */
	private volatile boolean shouldRun = true;

	private String inputFieldID = null;

	private String actionToRun = null;

	private String RFIDReaderName = null;

	private static final ntk.registration.logging.WrapperLogger log = new ntk.registration.logging.WrapperLogger();

	public OmnikeyThread()
	{
		log.setLevel(java.util.logging.Level.FINEST);
	}

	/**
	 * Any JavaScript error counts as not focused, so the loop waits instead of reading.
	 */
	private boolean isMainWindowFocused()
	{
		boolean ret = false;
		try
		{
			JSObject win = JSObject.getWindow(applet);
			ret = (Boolean) win.call("isFocused");
		}
		catch (JSException e)
		{
			log.severe("JS exception: " + e.getMessage());
			return false;
		}
		log.finest("main window focused: " + ret);
		return ret;
	}

	@Override
	public void run()
	{
		reader = new OmnikeyReader(RFIDReaderName);
		while (shouldRun)
		{
			if (!this.isMainWindowFocused())
			{
				try
				{
					Thread.sleep(1000);
					continue;
				}
				catch (InterruptedException e)
				{
					log.info("omnikey thread interrupted: " + e.getMessage());
					break;
				}
			}
			log.finest("trying to read uid...");
			uid = reader.getUID();
			if (uid != null)
			{
				try
				{
					JSObject win = JSObject.getWindow(applet);
					win.call("fillInput", inputFieldID, uid);
					if (actionToRun != null && !actionToRun.trim().isEmpty())
					{
						win.call(actionToRun, null);
					}
				}
				catch (JSException e)
				{
					log.severe("JS exception: " + e.getMessage());
					uid = null;
				}
			}
			try
			{
				if (uid != null)
				{
					Thread.sleep(2000);
				}
				else
				{
					Thread.sleep(500);
				}
			}
			catch (InterruptedException e)
			{
				log.info("omnikey thread interrupted: " + e.getMessage());
				break;
			}
		}
		reader.disconnect();
	}

	public void setShouldRun(boolean shouldRun)
	{
		this.shouldRun = shouldRun;
	}

	public String getUid()
	{
		return uid;
	}

	public void setApplet(Applet applet)
	{
		this.applet = applet;
		inputFieldID = applet.getParameter("RFIDUidFillField");
		actionToRun = applet.getParameter("RFIDUidAction");
		RFIDReaderName = applet.getParameter("RFIDReaderName");
	}
}
