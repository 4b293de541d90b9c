/*
 * Stand-in for the browser's part of loading the applet: the applet tag's parameters come from a
 * properties file, and the applet is created, initialised, started, stopped and destroyed.
 */
package standin;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Properties;

import ntk.registration.hw.ReadCardsApplet;

public class AppletHost implements AppletStub
{

	private final Properties parameters;

	public AppletHost(Properties parameters)
	{
		this.parameters = parameters;
	}

	/**
	 * Starts the applet with the parameters in the file named by the first argument and stops it
	 * when a line is entered or standard input ends.
	 */
	public static void main(String[] args) throws IOException
	{
		Properties parameters = new Properties();
		try (Reader reader = new FileReader(args[0]))
		{
			parameters.load(reader);
		}
		ReadCardsApplet applet = start(parameters);
		new BufferedReader(new InputStreamReader(System.in)).readLine();
		stop(applet);
	}

	public static ReadCardsApplet start(Properties parameters)
	{
		ReadCardsApplet applet = new ReadCardsApplet();
		applet.setStub(new AppletHost(parameters));
		applet.init();
		applet.start();
		return applet;
	}

	public static void stop(ReadCardsApplet applet)
	{
		applet.stop();
		applet.destroy();
	}

	@Override
	public String getParameter(String name)
	{
		return parameters.getProperty(name);
	}

	@Override
	public boolean isActive()
	{
		return true;
	}

	@Override
	public URL getDocumentBase()
	{
		return null;
	}

	@Override
	public URL getCodeBase()
	{
		return null;
	}

	@Override
	public AppletContext getAppletContext()
	{
		return null;
	}

	@Override
	public void appletResize(int width, int height)
	{
	}
}
