/*
 * Default encoder whose methods do nothing and return 0 or null. Svc1Encoder overrides each one to
 * configure, encode frames and report the result.
 */
import java.nio.ByteBuffer;

public class VideoEncoder
{
	public long configure(int width, int height, int msPerFrame, int maxBitrate, int msBetweenKeyFrames, int[] parameters)
	{
		return 0;
	}

	public long encodeFrame(int[] pixels, long timestamp)
	{
		return 0;
	}

	public long getState()
	{
		return 0;
	}

	public ByteBuffer getBuffer()
	{
		return null;
	}

	public long getTimestamp()
	{
		return 0;
	}

	public int getCodecId()
	{
		return 0;
	}
}
