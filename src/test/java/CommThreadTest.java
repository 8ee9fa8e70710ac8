/*
 * Plays the frame server on a local socket and drives the MIDlet through Go!: the login form's
 * gauge, the switch to MonitoringCanvas, which frames get painted, and how 'E' or Exit end socket
 * and MIDlet. After each test the sockets close, every CommThread must have ended, and none may
 * have thrown. Painting is checked by rendering the canvas off-screen and sampling its centre
 * pixel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.DisplayableUI;

/**
 * Go! on the Login form, with the test playing the frame server on 127.0.0.1:6600.
 */
public class CommThreadTest
{
	/**
	 * Exceptions that escaped a CommThread, filled by the default handler and required to be empty
	 * after each test.
	 */
	private final Vector uncaught = new Vector();
	private ServerSocket server;
	private Socket viewer;

	@Before
	public void startApp() throws Exception
	{
		Thread.setDefaultUncaughtExceptionHandler((thread, e) ->
		{
			if(thread instanceof CommThread)
			{
				uncaught.addElement(e);
			}
		});
		iViewerTest.start();
	}

	@After
	public void stopServer() throws Exception
	{
		if(server != null)
		{
			server.close();
		}
		if(viewer != null)
		{
			viewer.close();
		}
		// Waiting for every CommThread to end before quitting lets a late exception reach uncaught
		// before it is checked.
		iViewerTest.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof CommThread));
		iViewerTest.quit();
		assertEquals("exceptions thrown by CommThread", "[]", uncaught.toString());
		assertNotNull("the host's launcher runs", MIDletBridge.getMIDletContext(MIDletBridge.getCurrentMIDlet()));
	}

	private void listen() throws Exception
	{
		server = new ServerSocket();
		// Lets each test bind port 6600 again while the previous test's closed connection may
		// still hold the address.
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", 6600));
	}

	/** Presses Go!, accepts the viewer and waits for the canvas. */
	private DataOutputStream connect() throws Exception
	{
		listen();
		iViewerTest.press("Go!");
		viewer = server.accept();
		viewer.setSoTimeout(10000);
		iViewerTest.waitFor(() -> iViewerTest.current() instanceof MonitoringCanvas);
		return new DataOutputStream(viewer.getOutputStream());
	}

	/** Reads what the viewer sends until it closes the socket. */
	private void assertViewerCloses() throws Exception
	{
		InputStream in = viewer.getInputStream();
		// A read of -1 means the viewer closed the socket; the ten-second timeout fails a viewer
		// that never does.
		while(in.read() != -1)
		{
		}
	}

	private static byte[] jpeg(Color color) throws Exception
	{
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 16, 16);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", bytes);
		return bytes.toByteArray();
	}

	/** The JPEG grown to length bytes by a comment segment after its start marker. */
	private static byte[] padded(byte[] jpeg, int length)
	{
		// Example: length 9000 and an N-byte JPEG give comment = 9000 - N. Bytes 0-1 keep the
		// start marker, 2-3 are the JPEG comment marker, 4-5 hold comment - 2 big-endian because
		// the length counts itself but not the marker, zeros follow, then the JPEG's last N - 2
		// bytes. Needs comment from 4 to 65537.
		byte[] frame = new byte[length];
		int comment = length - jpeg.length;
		frame[0] = jpeg[0];
		frame[1] = jpeg[1];
		frame[2] = (byte) 0xff;
		frame[3] = (byte) 0xfe;
		frame[4] = (byte) ((comment - 2) >> 8);
		frame[5] = (byte) (comment - 2);
		System.arraycopy(jpeg, 2, frame, 2 + comment, jpeg.length - 2);
		return frame;
	}

	private static void sendFrame(DataOutputStream out, byte[] frame, char end) throws Exception
	{
		// Frame layout: 'D', a big-endian int length, the bytes, then an end byte; 'L' marks
		// frames that should be shown.
		out.writeByte('D');
		out.writeInt(frame.length);
		out.write(frame);
		out.writeByte(end);
		out.flush();
	}

	/** The colour painted at the canvas's centre. */
	private static int centre()
	{
		MonitoringCanvas canvas = (MonitoringCanvas) iViewerTest.current();
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(image.getGraphics());
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, canvas.getWidth() / 2, canvas.getHeight() / 2, 1, 1);
		return pixel[0] & 0xffffff;
	}

	private static boolean near(int rgb, Color color)
	{
		// Each channel may be up to 39 off, since JPEG does not keep the painted colour exact.
		return Math.abs((rgb >> 16) - color.getRed()) < 40 && Math.abs((rgb >> 8 & 0xff) - color.getGreen()) < 40
			&& Math.abs((rgb & 0xff) - color.getBlue()) < 40;
	}

	@Test
	public void goShowsGaugeThenCanvas() throws Exception
	{
		Form form = (Form) iViewerTest.current();
		// Taken before connect, while the form is current, so its Go! command can be checked
		// afterwards.
		DisplayableUI ui = iViewerTest.ui();
		connect();
		assertEquals(1, form.size());
		assertTrue(form.get(0) instanceof Gauge);
		assertNull(iViewerTest.command(ui, "Go!"));
	}

	@Test
	public void goWithNothingListeningEndsMidlet() throws Exception
	{
		iViewerTest.press("Go!");
		iViewerTest.waitFor(() -> !iViewerTest.running());
	}

	@Test
	public void framesEndingInLWithGoodLengthArePainted() throws Exception
	{
		DataOutputStream out = connect();
		// The viewer sends 'A' first, before any frame arrives.
		assertEquals('A', viewer.getInputStream().read());
		sendFrame(out, jpeg(Color.RED), 'L');
		iViewerTest.waitFor(() -> near(centre(), Color.RED));

		// A frame ending in 'X', a 10240-byte header with no data, and a zero-length header must
		// leave red showing.
		sendFrame(out, jpeg(Color.BLUE), 'X');
		out.writeByte('D');
		out.writeInt(10240);
		out.writeByte('D');
		out.writeInt(0);
		out.flush();
		Thread.sleep(500);
		assertTrue(near(centre(), Color.RED));

		sendFrame(out, jpeg(Color.GREEN), 'L');
		iViewerTest.waitFor(() -> near(centre(), Color.GREEN));

		// A frame cut to 100 bytes must not stop the following whole blue frame from being
		// painted.
		sendFrame(out, Arrays.copyOf(jpeg(Color.BLUE), 100), 'L');
		sendFrame(out, jpeg(Color.BLUE), 'L');
		iViewerTest.waitFor(() -> near(centre(), Color.BLUE));
		// A 9000-byte frame, grown with a comment segment, must still decode and show red.
		sendFrame(out, padded(jpeg(Color.RED), 9000), 'L');
		iViewerTest.waitFor(() -> near(centre(), Color.RED));
	}

	@Test
	public void serverEndClosesSocketAndEndsMidlet() throws Exception
	{
		DataOutputStream out = connect();
		out.writeByte('E');
		out.flush();
		assertViewerCloses();
		iViewerTest.waitFor(() -> !iViewerTest.running());
	}

	@Test
	public void exitOnCanvasClosesSocketAndEndsMidlet() throws Exception
	{
		connect();
		iViewerTest.press("Exit");
		assertViewerCloses();
		iViewerTest.waitFor(() -> !iViewerTest.running());
	}
}
