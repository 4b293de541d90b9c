/*
 * Stand-in for the Java Plug-in's LiveConnect bridge (netscape.javascript.JSObject) and the
 * registration page behind it. No browser with a Java plug-in can be had, so this is the one page
 * window: fillInput(id, value) sets that page input, isFocused answers the page's focus, and any
 * other name is a page action. Every call is printed to standard output and its name recorded.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class JSObject
{

	private static final JSObject window = new JSObject();

	private final Map<String, Object> inputs = Collections.synchronizedMap(new HashMap<String, Object>());

	private final List<String> calls = new CopyOnWriteArrayList<String>();

	private volatile boolean focused = true;

	public static JSObject getWindow(Applet applet)
	{
		return window;
	}

	/**
	 * @param args
	 *            the function's arguments; null means none
	 */
	public Object call(String name, Object... args)
	{
		System.out.println("page: " + name + Arrays.toString(args == null ? new Object[0] : args));
		calls.add(name);
		if (name.equals("fillInput"))
		{
			inputs.put((String) args[0], args[1]);
			return null;
		}
		if (name.equals("isFocused"))
		{
			return focused;
		}
		return null;
	}

	/**
	 * @return the value of the page input, or null while nothing has been filled in
	 */
	public Object getInput(String id)
	{
		return inputs.get(id);
	}

	/**
	 * @return the names of the functions called so far, page actions among them, in order
	 */
	public List<String> getCalls()
	{
		return calls;
	}

	public void setFocused(boolean focused)
	{
		this.focused = focused;
	}
}
