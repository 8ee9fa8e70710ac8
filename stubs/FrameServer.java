// Stand-in for the frame server that iViewer watches; the real one can't be had here.
// Run: java stubs/FrameServer.java a.jpg b.jpg ...
// Listens on port 6600 and takes one viewer, until it leaves. For each 'A' it sends the next file as
// 'D', its length as an int, its bytes and 'L'; at the 'A' after the last file it sends 'E' and closes.
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FrameServer
{
	public static void main(String[] args) throws Exception
	{
		try (ServerSocket server = new ServerSocket(6600); Socket viewer = server.accept())
		{
			InputStream in = viewer.getInputStream();
			DataOutputStream out = new DataOutputStream(viewer.getOutputStream());
			int next = 0;
			while(true)
			{
				int request = in.read();
				if(request == -1)
				{
					break;
				}
				if(request != 'A')
				{
					continue;
				}
				if(next == args.length)
				{
					out.writeByte('E');
					out.flush();
					break;
				}
				byte[] frame = Files.readAllBytes(Paths.get(args[next++]));
				out.writeByte('D');
				out.writeInt(frame.length);
				out.write(frame);
				out.writeByte('L');
				out.flush();
			}
		}
	}
}
