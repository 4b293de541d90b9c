package ntk.registration.hw;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import netscape.javascript.JSObject;

/**
 * What the tests share: the page, the applet tag's parameters, a class's log and waiting.
 */
public class Page
{

	public static JSObject window()
	{
		return JSObject.getWindow(null);
	}

	/**
	 * @param namesAndValues
	 *            a parameter's name followed by its value, for each parameter
	 */
	public static Properties parameters(String... namesAndValues)
	{
		Properties parameters = new Properties();
		for (int i = 0; i < namesAndValues.length; i += 2)
		{
			parameters.setProperty(namesAndValues[i], namesAndValues[i + 1]);
		}
		return parameters;
	}

	/**
	 * @return the records that the class logs from now on
	 */
	public static List<LogRecord> listen(Class<?> owner)
	{
		final List<LogRecord> records = new CopyOnWriteArrayList<LogRecord>();
		Logger.getLogger(owner.getName()).addHandler(new Handler()
		{
			@Override
			public void publish(LogRecord record)
			{
				records.add(record);
			}

			@Override
			public void flush()
			{
			}

			@Override
			public void close()
			{
			}
		});
		return records;
	}

	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(100);
		}
		assertTrue(what, condition.getAsBoolean());
	}
}
