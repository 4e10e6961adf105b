/*
 * Encodes screen frames as a grid of blocks. Each block is stored either as a zlib-compressed copy
 * of its pixels or as an empty entry meaning it is unchanged since the previous frame. configure
 * sets the sizes and allocates the buffers, and must come first. encodeFrame fills outBuffer with
 * a 4-byte size header and then, per block, a 2-byte length followed by the deflated bytes. A bit
 * budget tracked across calls can drop whole frames, and getState, getBuffer and getTimestamp
 * report the last frame's result.
 */
import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZStream;

import java.nio.ByteBuffer;

public class Svc1Encoder extends VideoEncoder
{
	protected int zRate = 9;
	protected int width = 0, height = 0;
	protected int blockWidthCode = 0, blockHeightCode = 0;
	protected int maxBitrate = 0;
	protected int keyframeInterval = 0;
	protected int bitrateDelay = 200;
	protected int colorBits = 4;
	
	protected ByteBuffer outBuffer;
	protected ByteBuffer rawBuffer;
	protected int blockWidth = 0, blockHeight = 0;
	protected int blocksPerRow = 0, blockRows = 0;
	
	protected boolean keyframe = false;
	protected long lastTimestamp = 0;
	
	protected boolean started = false;
	protected long startTime = 0;
	protected long bitDebt = 0;
	
	protected int[] previousFrame = null;
	
	protected long nextKeyframeTime = 0;
	
	Svc1Encoder()
	{
	}
	
	/**
	 * parameters are, in order: block width code, block height code, zlib level, bitrate delay in
	 * ms and color bits. Each block side is (code + 1) * 16 pixels after the code is clamped to
	 * 0..15, so the default 3 gives 64.
	 */
	@Override public long configure(int width, int height, int msPerFrame, int maxBitrate, int msBetweenKeyFrames, int[] parameters)
	{
		this.width = width;
		this.height = height;
		this.maxBitrate = maxBitrate;
		this.keyframeInterval = msBetweenKeyFrames;
		
		this.blockWidthCode = 3;
		this.blockHeightCode = 3;
		this.zRate = 9;
		this.bitrateDelay = 1000;
		this.colorBits = 4;
		
		if (parameters != null)
		{
			if (parameters.length >= 1)
				this.blockWidthCode = parameters[0];
			if (parameters.length >= 2)
				this.blockHeightCode = parameters[1];
			if (parameters.length >= 3)
				this.zRate = parameters[2];
			if (parameters.length >= 4)
				this.bitrateDelay = parameters[3];
			if (parameters.length >= 5)
				this.colorBits = parameters[4];
		}
		
		if (this.blockWidthCode < 0)
			this.blockWidthCode = 0;
		if (this.blockHeightCode < 0)
			this.blockHeightCode = 0;
		if (this.blockWidthCode > 15)
			this.blockWidthCode = 15;
		if (this.blockHeightCode > 15)
			this.blockHeightCode = 15;
		
		if (this.colorBits < 2)
			this.colorBits = 2;
		if (this.colorBits > 8)
			this.colorBits = 8;
		
		System.out.println(String.format("svc1 init. block size: %d x %d pixels, zrate: %d, bitrate delay: %d, bits: %d", (this.blockWidthCode + 1) * 16, (this.blockHeightCode + 1) * 16, this.zRate, this.bitrateDelay, this.colorBits));
		
		this.keyframe = false;
		
		this.started = false;
		this.startTime = 0;
		this.bitDebt = 0;
		
		this.blockWidth = (this.blockWidthCode + 1) * 16;
		this.blockHeight = (this.blockHeightCode + 1) * 16;
		// Blocks per row round up: a width of 1366 with 64-pixel blocks gives 22 blocks, the last
		// one only 22 pixels wide.
		this.blocksPerRow = (this.width + this.blockWidth - 1) / this.blockWidth;
		this.blockRows = (this.height + this.blockHeight - 1) / this.blockHeight;
		int pixelsPerBlock = this.blockWidth * 3 * this.blockHeight;
		
		this.rawBuffer = ByteBuffer.allocate(pixelsPerBlock);
		// outBuffer is sized for the worst case: every block stored at deflate's growth bound plus
		// its 2 length bytes, plus the 4-byte header. Setting position to limit leaves nothing
		// remaining, so getState reports 0 until a frame is encoded.
		this.outBuffer = ByteBuffer.allocate((pixelsPerBlock + pixelsPerBlock / 1000 + 12 + 2) * this.blocksPerRow * this.blockRows + 4);
		this.outBuffer.position(this.outBuffer.limit());
		
		this.previousFrame = null;
		
		return 0;
	}
	
	@Override public long encodeFrame(int[] pixels, long timestamp)
	{
		if (this.outBuffer == null)
			return RtmpClient.RESULT_NULL_PACKET;

		if (this.started)
		{
			// Budget of bits earned since startTime, at maxBitrate bits per second. For example,
			// 500 ms at maxBitrate 200000 gives 100000.
			double bitBudget = (double)(timestamp - startTime) / 1000 * maxBitrate;
			
			// Dropping a frame leaves an empty buffer, so getState returns 0. previousFrame stays
			// as it was, so the next frame is compared with the last one sent.
			if (bitBudget < bitDebt)
			{
				// bit rate exceeded
				outBuffer.limit(0);
				keyframe = false;
				return RtmpClient.RESULT_CONTINUE;
			}
			
			if (bitrateDelay >= 0)
			{
				// Unused budget is capped at bitrateDelay milliseconds' worth by raising bitDebt,
				// and a negative bitrateDelay lifts the cap. With maxBitrate 200000 and delay 1000
				// the cap is 200000 bits.
				if (bitBudget - bitDebt > (long)maxBitrate * bitrateDelay / 1000)
					bitDebt += bitBudget - bitDebt - (long)maxBitrate * bitrateDelay / 1000;
			}
			
			// For example, 2500 ms after startTime the window moves forward by 2000 ms and bitDebt
			// drops by twice maxBitrate; a gap of exactly 1000 ms does not move it.
			while (timestamp - startTime > 1000)
			{
				// move the bit budget window forward one second at a time
				startTime += 1000;
				bitDebt -= maxBitrate;
			}
			
			while (keyframeInterval > 0 && nextKeyframeTime + keyframeInterval <= timestamp)
			{
				// force a full frame once per keyframe interval; an interval of 0 or less forces none
				previousFrame = null;
				nextKeyframeTime += keyframeInterval;
			}
		}
		else
		{
			startTime = timestamp;
			nextKeyframeTime = timestamp;
			bitDebt = 0;
			started = true;
			previousFrame = null;
		}
		
		// mask keeps the top colorBits bits of each of the three low bytes. With 4 bits it is
		// 0xf0, then 0xf0f0f0, so changes only in the dropped bits leave a block clean.
		int mask = (0xff << (8 - colorBits)) & 0xff;
		mask |= mask << 8;
		mask |= mask << 8;
		
		outBuffer.limit(outBuffer.capacity());
		outBuffer.position(0);
		
		// Each header pair holds the block code in the high nibble with the top 4 bits of the
		// 12-bit size, then the size's low byte. Width 1366 (0x556) with code 3 gives 0x35, 0x56.
		outBuffer.put((byte) (blockWidthCode << 4 | (width >> 8) & 0xf << 0));
		outBuffer.put((byte) (width & 0xff));
		outBuffer.put((byte) (blockHeightCode << 4 | (height >> 8) & 0xf << 0));
		outBuffer.put((byte) (height & 0xff));

		for (int y = 0; y < blockRows; y++)
		{
			int realBlockHeight = y + 1 < blockRows ? blockHeight : height - blockHeight * y;
			
			for (int x = 0; x < blocksPerRow; x++)
			{
				// Block rows start at the last row of the pixel array and step back by width per
				// line, so the first block covers rows height-1 downwards.
				int offset = ((height - 1) - y * blockHeight) * width + x * blockWidth;
				int realBlockWidth = x + 1 < blocksPerRow ? blockWidth : width - blockWidth * x;
				int dirty = 0;
				
				// A block is dirty as soon as one masked pixel differs; without a previous frame,
				// every block is dirty.
				if (previousFrame != null)
				{
					for (int ix = 0; ix < realBlockHeight; ix++)
					{
						if (dirty == 1)
							break;
						
						int b = offset - ix * width;
						
						for (int jx = 0; jx < realBlockWidth; jx++)
						{
							if (((pixels[b] ^ previousFrame[b]) & mask) != 0)
							{
								dirty = 1;
								break;
							}
							b++;
						}
					}
				}
				else
					dirty = 1;
				
				if (dirty == 1)
				{
					rawBuffer.limit(rawBuffer.capacity());
					rawBuffer.position(0);

					for (int i = 0; i < realBlockHeight; i++)
					{
						int b = offset - i * width;

						if (colorBits == 2)
						{
							for (int j = 0; j < realBlockWidth; j++)
							{
								int clr = pixels[b];

								// With 2 bits, each channel's top two bits are scaled by 0x55 to
								// span 0 to 255. With 3 bits, the factor 0x24 spans 0 to 252.
								rawBuffer.put((byte)(((clr >> (6)) & 3) * 0x55));
								rawBuffer.put((byte)(((clr >> (14)) & 3) * 0x55));
								rawBuffer.put((byte)(((clr >> (22)) & 3) * 0x55));
								b++;
							}
						}
						else if (colorBits == 3)
						{
							for (int j = 0; j < realBlockWidth; j++)
							{
								int clr = pixels[b];

								rawBuffer.put((byte)(((clr >> (5)) & 7) * 0x24));
								rawBuffer.put((byte)(((clr >> (13)) & 7) * 0x24));
								rawBuffer.put((byte)(((clr >> (21)) & 7) * 0x24));
								b++;
							}
						}
						else
						{
							for (int j = 0; j < realBlockWidth; j++)
							{
								int clr = pixels[b];

								// Other depths keep the masked bytes as they are, three bytes per
								// pixel, from the low byte to the high byte.
								rawBuffer.put((byte)((clr >> 0) & mask));
								rawBuffer.put((byte)((clr >> 8) & mask));
								rawBuffer.put((byte)((clr >> 16) & mask));
								b++;
							}
						}
					}

					rawBuffer.limit(rawBuffer.position());
					rawBuffer.position(0);

					int destLen = rawBuffer.limit() + rawBuffer.limit() / 1000 + 12;
					ZStream zStream = new ZStream();

					zStream.deflateInit(zRate);
					zStream.next_in = rawBuffer.array();
					zStream.next_in_index = 0;

					zStream.next_out = outBuffer.array();
					// Compressed bytes go two past the current position, leaving room for the
					// length, which is written once deflate reports how much it produced.
					zStream.next_out_index = outBuffer.position() + 2;

					zStream.avail_in = rawBuffer.limit();
					zStream.avail_out = destLen;

					zStream.deflate(JZlib.Z_FINISH);

					int zResult = zStream.next_out_index - outBuffer.position() - 2;

					outBuffer.put((byte)((zResult & 0x0000ff00) >> 8));
					outBuffer.put((byte)((zResult & 0x000000ff) >> 0));

					outBuffer.position(outBuffer.position() + zResult);
				}
				else
				{
					// A zero length marks a block that is not resent.
					outBuffer.put((byte)0);
					outBuffer.put((byte)0);
				}
			}
		}
		
		this.bitDebt += outBuffer.position() * 8;
		outBuffer.limit(outBuffer.position());
		outBuffer.position(0);
		
		// The frame counts as a keyframe only when every block was written. pixels is kept by
		// reference, so the next frame must arrive in a different array, or every block will
		// compare as unchanged.
		keyframe = previousFrame == null;
		lastTimestamp = timestamp;
		previousFrame = pixels;

		return RtmpClient.RESULT_OK;
	}
	
	/**
	 * 0 means there is no data to send, 1 a keyframe, and 2 a frame encoded against the previous
	 * one.
	 */
	@Override public long getState()
	{
		if (this.outBuffer == null)
			return 0;
		if (this.outBuffer.remaining() == 0)
			return 0;
		
		return keyframe ? 1 : 2;
	}
	
	@Override public ByteBuffer getBuffer()
	{
		return this.outBuffer;
	}
	
	@Override public long getTimestamp()
	{
		return this.lastTimestamp;
	}
	
	@Override public int getCodecId()
	{
		return 3;
	}
}
