/**
 * A frame buffer: framepic holds the JPEG bytes, len how many of them are in use.
 */
public final class Picture
{
	public byte[] framepic;
	public int len = 0;

	public Picture(int size)
	{
		framepic = new byte[size];
	}
}
