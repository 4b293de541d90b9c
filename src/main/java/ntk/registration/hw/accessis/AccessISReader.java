/*
 * Reads text records from a reader on a serial port and passes each one to the hosting web page.
 * The applet constructs it and calls run(), which reads the applet parameters, opens the port and
 * registers this object as its listener. After that the serial library calls serialEvent() when
 * data arrives; that method collects a record, strips its framing and calls the page's fillInput
 * function and an optional action. The port stays open in serialPort until close().
 */
package ntk.registration.hw.accessis;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.TooManyListenersException;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import ntk.registration.hw.ReadCardsApplet;

public class AccessISReader implements SerialPortEventListener
{

	private ReadCardsApplet applet;

	private String portName;

	private SerialPort serialPort;

	private InputStream inputStream = null;

	private String inputFieldID = null;

	private String actionToRun = null;

	/**
	 * When true, carriage returns in a record reach the page as the two characters backslash and
	 * n.
	 */
	private boolean replaceNewLines = false;

	private static final ntk.registration.logging.WrapperLogger log = new ntk.registration.logging.WrapperLogger();

	public AccessISReader(ReadCardsApplet applet)
	{
		log.setLevel(java.util.logging.Level.FINEST);
		this.applet = applet;
	}

	/**
	 * Must run once before any data can arrive. Every failure is reported only through
	 * displayAlert, which the applet just logs, so nothing is thrown to the caller.
	 */
	public void run()
	{
		inputFieldID = this.getParameter("MRZFillField", "inputCardRecord");
		actionToRun = this.getParameter("MRZAction", "");
		// Any value other than true, after trimming and ignoring case, turns replacement off; '
		// TRUE ' keeps it on and 'yes' turns it off.
		this.replaceNewLines = this.getParameter("MRZReplaceNewLines", "true").trim().toLowerCase().equals("true");
		portName = this.getParameter("MRZPortName", "COM6");

		try
		{
			Thread.sleep(1000);
		}
		catch (InterruptedException e)
		{
			log.severe("interrupted exception: " + e.getMessage());
		}
		try
		{
			CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(portName);
			log.fine("MRZ ctecka: oteviram port: " + portName);
			// The second argument is the open timeout in milliseconds; a port still owned
			// elsewhere after 2000 ms raises PortInUseException.
			serialPort = (SerialPort) portId.open("NTK - registrace", 2000);
			inputStream = serialPort.getInputStream();
			log.fine("MRZ ctecka: pridavam event listener");
			// The listener is added before the line settings, so if those fail the port is already
			// open and close() still releases it.
			serialPort.addEventListener(this);
			serialPort.notifyOnDataAvailable(true);

			log.fine("MRZ ctecka: nastavuji parametry serioveho portu");

			serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);

			serialPort.setRTS(true);
		}
		catch (NoSuchPortException e)
		{
			displayAlert("s\u00e9riov\u00fd port '" + portName + "' nebyl nalezen.");
			// The existing serial port names are logged so the configured port name can be checked
			// against them.
			Enumeration portList = CommPortIdentifier.getPortIdentifiers();
			String ports = "";
			while (portList.hasMoreElements())
			{
				CommPortIdentifier portId = (CommPortIdentifier) portList.nextElement();
				if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL)
				{
					ports = ports + portId.getName();
				}
			}
			log.severe("MRZ ctecka: dostupne seriove porty: " + ports);
		}
		catch (PortInUseException piue)
		{
			displayAlert("s\u00e9riov\u00fd port '" + portName + "' je blokov\u00e1n jinou aplikac\u00ed: " + piue.getMessage());
		}
		catch (IOException ioe)
		{
			displayAlert("IOException: " + ioe.getMessage());
		}
		catch (TooManyListenersException tmle)
		{
			displayAlert("TooManyListenersException: " + tmle.getMessage());
		}
		catch (UnsupportedCommOperationException ucoe)
		{
			displayAlert("UnsupportedCommOperationException: " + ucoe.getMessage());
		}
	}

	/**
	 * Only data-available events are handled, and a record reaches the page only if it has at
	 * least four bytes and no asterisk.
	 */
	public void serialEvent(SerialPortEvent event)
	{
		if (event.getEventType() != SerialPortEvent.DATA_AVAILABLE)
		{
			return;
		}
		String cardRecord = null;
		try
		{
			byte[] buffer = new byte[256];
			int nBytes;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// At 9600 baud a record arrives over several events, so reading goes on until no byte has
			// come for 100 ms.
			do
			{
				while (inputStream.available() > 0)
				{
					nBytes = inputStream.read(buffer);
					baos.write(buffer, 0, nBytes);
				}
				Thread.sleep(100);
			}
			while (inputStream.available() > 0);

			// strip the first two and the last two bytes of the record
			byte[] byteRecord = baos.toByteArray();
			if (byteRecord.length < 4)
			{
				// Too short to hold the four framing bytes, so there is no record.
				return;
			}
			baos = new ByteArrayOutputStream();
			// Example: 20 bytes received keeps bytes 2 to 17, a 16-byte record.
			baos.write(byteRecord, 2, byteRecord.length - 4);
			cardRecord = baos.toString("ASCII");
		}
		catch (IOException e)
		{
			log.severe("MRZ ctecka: IOException pri cteni ze serioveho portu: " + e.getMessage());
			return;
		}
		catch (InterruptedException e)
		{
			log.severe("interrupted exception: " + e.getMessage());
			return;
		}
		if (cardRecord == null)
		{
			return;
		}
		// A record containing an asterisk is treated as a failed read and dropped without the page
		// being told.
		if (cardRecord.contains("*"))
		{
			log.info("MRZ ctecka: zaznam nebyl spravne nacten, nepouziji jej");
			return;
		}
		log.info("MRZ ctecka: nacten zaznam:\n" + cardRecord);
		if (replaceNewLines)
		{
			// replace new lines with escaped version
			cardRecord = cardRecord.replace("\r", "\\n");
		}
		try
		{
			// fillInput gets the field id and the record, then the action, if not blank, is called
			// with no arguments; a JavaScript error is logged and the record is lost.
			JSObject win = JSObject.getWindow(applet);
			win.call("fillInput", inputFieldID, cardRecord);
			if (actionToRun != null && !actionToRun.trim().isEmpty())
			{
				win.call(actionToRun, null);
			}
		}
		catch (JSException e)
		{
			log.severe("JS exception: " + e.getMessage());
		}
	}

	public void close()
	{
		// Does nothing when the port was never opened.
		if (serialPort != null)
		{
			log.fine("MRZ ctecka: zaviram seriovy port");
			serialPort.close();
		}
	}

	private void displayAlert(String msg)
	{
		applet.displayAlert(msg, "Do\u0161lo k chyb\u011b p\u0159i pr\u00e1ci se \u010dte\u010dkou MRZ", "MRZ ctecka");
	}

	private String getParameter(String name, String defaultValue)
	{
		return applet.getParameter(name, defaultValue, "MRZ ctecka");
	}
}
