/*
 * Starts the MIDlet headless in MicroEmulator within this JVM and waits for LoginForm; the static
 * helpers, used by the other test classes too, read the current screen, press commands by label,
 * and poll conditions. Its own tests check the login form's defaults and that Exit ends the
 * MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.DisplayableUI;

/**
 * Starts the MIDlet in MicroEmulator, headless, in this JVM; the helpers serve the other tests too.
 */
public class iViewerTest
{
	static iViewer midlet;

	@Before
	public void startApp() throws Exception
	{
		start();
	}

	@After
	public void quitIfRunning()
	{
		quit();
	}

	static void start() throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "iViewer"});
		// Read after Headless.main returns; the iViewer constructor stores each new instance
		// there.
		midlet = iViewer.instance;
		waitFor(() -> current() instanceof LoginForm);
	}

	static void quit()
	{
		// Skips quitApp once the MIDlet has already ended, as after Exit.
		if(running())
		{
			iViewer.quitApp();
		}
	}

	static Displayable current()
	{
		return Display.getDisplay(midlet).getCurrent();
	}

	static boolean running()
	{
		// Counts as running as long as the bridge holds a context for the MIDlet.
		return MIDletBridge.getMIDletContext(midlet) != null;
	}

	static DisplayableUI ui()
	{
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrentUI();
	}

	/** The command the emulator shows for that screen under that label, or null. */
	static Command command(DisplayableUI ui, String label)
	{
		Enumeration e = ui.getCommandsUI().elements();
		while(e.hasMoreElements())
		{
			Command c = ((CommandUI) e.nextElement()).getCommand();
			if(c.getLabel().equals(label))
			{
				return c;
			}
		}
		return null;
	}

	static void press(String label)
	{
		// Calls the screen's listener directly with the command found by label, or null if the
		// screen shows none.
		Displayable screen = current();
		((javax.microedition.lcdui.CommandListener) screen).commandAction(command(ui(), label), screen);
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	static void waitFor(Condition condition) throws Exception
	{
		// Polls every 20 ms and fails with "timed out" once ten seconds pass without the condition
		// holding.
		long end = System.currentTimeMillis() + 10000;
		while(!condition.holds())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	@Test
	public void startShowsLoginForm()
	{
		Form form = (Form) current();
		assertEquals("Test", ((TextField) form.get(0)).getString());
		assertEquals("Test", ((TextField) form.get(1)).getString());
		assertEquals("127.0.0.1", ((TextField) form.get(2)).getString());
	}

	@Test
	public void exitOnLoginFormEndsMidlet() throws Exception
	{
		press("Exit");
		waitFor(() -> !running());
	}
}
