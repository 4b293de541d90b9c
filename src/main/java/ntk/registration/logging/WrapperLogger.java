package ntk.registration.logging;

import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps the java.util.logging Logger named after the class that creates this wrapper. What passes
 * the level set on it is shown on the console.
 */
public class WrapperLogger
{

	private final Logger logger;

	public WrapperLogger()
	{
		Class<?> owner = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
		logger = Logger.getLogger(owner.getName());
		ConsoleHandler console = new ConsoleHandler();
		// The logger's own level decides what is shown.
		console.setLevel(Level.ALL);
		logger.addHandler(console);
		logger.setUseParentHandlers(false);
	}

	public void setLevel(Level level)
	{
		logger.setLevel(level);
	}

	public void finest(String msg)
	{
		log(Level.FINEST, msg);
	}

	public void fine(String msg)
	{
		log(Level.FINE, msg);
	}

	public void info(String msg)
	{
		log(Level.INFO, msg);
	}

	public void warning(String msg)
	{
		log(Level.WARNING, msg);
	}

	public void severe(String msg)
	{
		log(Level.SEVERE, msg);
	}

	private void log(Level level, String msg)
	{
		// Names the owner class as the source, not this wrapper.
		logger.logp(level, logger.getName(), null, msg);
	}
}
