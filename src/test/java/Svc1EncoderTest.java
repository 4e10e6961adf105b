/*
 * Checks the Svc1Encoder output that the publish job relies on. A first frame of random pixels
 * must decode, block by block, to its 4-bit colours. An unchanged frame must code as empty blocks.
 * A zero keyframe interval must not force a key frame. A frame over a tiny budget must be dropped,
 * and the sent rate must track a high bitrate.
 */
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.Random;
import java.util.zip.Inflater;

import org.junit.Test;

/**
 * Svc1Encoder's rules, as the publish job relies on them.
 */
public class Svc1EncoderTest {
	/**
	 * A fixed seed makes each frame reproducible, and different seeds give frames that differ
	 * everywhere.
	 */
	static int[] noise(int size, long seed) {
		int[] pixels = new int[size];
		Random random = new Random(seed);
		for (int i = 0; i < size; i++) pixels[i] = random.nextInt(0x1000000);
		return (pixels);
	}

	@Test
	public void blocksCodeTheFrameAndItsChanges() throws Exception {
		int width = 100, height = 70;
		Svc1Encoder encoder = new Svc1Encoder();
		encoder.configure(width, height, 40, 10000000, 3000, null);
		int[] pixels = noise(width * height, 1);
		assertEquals(RtmpClient.RESULT_OK, encoder.encodeFrame(pixels, 0));
		assertEquals(1, encoder.getState());

		// 64x64 blocks, bottom-up then left to right; rows bottom-up, pixels BGR to 4 bits
		ByteBuffer b = encoder.getBuffer();
		// For 100x70 the four header bytes are 0x30, 0x64, 0x30, 0x46.
		assertEquals(0x30 << 24 | width << 16 | 0x30 << 8 | height, b.getInt());
		// 100x70 gives 2x2 blocks: columns start at 0 and 64 (widths 64 and 36), rows at 0 and 64
		// (heights 64 and 6).
		for (int y = 0; y < height; y += 64) {
			for (int x = 0; x < width; x += 64) {
				byte[] block = new byte[b.getShort()];
				b.get(block);
				Inflater inflater = new Inflater();
				inflater.setInput(block);
				byte[] raw = new byte[64 * 64 * 3];
				int n = inflater.inflate(raw);
				int i = 0;
				// For y=0 this walks image rows 69 down to 6; for y=64, rows 5 down to 0.
				for (int row = height - 1 - y; row >= Math.max(0, height - 64 - y); row--) {
					for (int column = x; column < Math.min(width, x + 64); column++) {
						int pixel = pixels[row * width + column];
						// Each pixel gives three bytes, lowest byte first, each masked to its top
						// 4 bits.
						for (int shift = 0; shift <= 16; shift += 8) assertEquals((pixel >> shift) & 0xf0, raw[i++] & 0xff);
					}
				}
				// The inflated size equals 3 bytes per pixel of the block, so an edge block
				// carries no padding.
				assertEquals(i, n);
			}
		}
		assertEquals(b.limit(), b.position());

		// an unchanged frame codes every block as length 0
		assertEquals(RtmpClient.RESULT_OK, encoder.encodeFrame(pixels.clone(), 40));
		assertEquals(2, encoder.getState());
		b = encoder.getBuffer();
		// The 4-byte header plus four 2-byte zero lengths makes 12 bytes.
		assertEquals(4 + 4 * 2, b.limit());
		for (int i = 4; i < b.limit(); i++) assertEquals(0, b.get(i));
	}

	/**
	 * The timeout turns a hang with interval 0 into a failure.
	 */
	@Test(timeout = 10000)
	public void keyframeIntervalZeroForcesNone() {
		Svc1Encoder encoder = new Svc1Encoder();
		encoder.configure(64, 64, 40, 10000000, 0, null);
		int[] pixels = noise(64 * 64, 1);
		assertEquals(RtmpClient.RESULT_OK, encoder.encodeFrame(pixels, 0));
		assertEquals(RtmpClient.RESULT_OK, encoder.encodeFrame(pixels.clone(), 40));
		// This is the same state as the unchanged frame in the first test, so no key frame was
		// forced.
		assertEquals(2, encoder.getState());
	}

	@Test
	public void framesOverTheBudgetAreDropped() {
		Svc1Encoder encoder = new Svc1Encoder();
		// At 1000 bits/s a noise frame cannot fit, yet the first frame is still accepted.
		encoder.configure(64, 64, 40, 1000, 3000, null);
		assertEquals(RtmpClient.RESULT_OK, encoder.encodeFrame(noise(64 * 64, 1), 0));
		assertEquals(RtmpClient.RESULT_CONTINUE, encoder.encodeFrame(noise(64 * 64, 2), 40));
		assertEquals(0, encoder.getState());
	}

	@Test
	public void sentRateFollowsHighBitrates() {
		int bitrate = 3000000;
		Svc1Encoder encoder = new Svc1Encoder();
		encoder.configure(320, 240, 40, bitrate, 3000, null);
		long bits = 0;
		for (int time = 0; time < 10000; time += 40) {
			if (encoder.encodeFrame(noise(320 * 240, time), time) == RtmpClient.RESULT_OK) bits += encoder.getBuffer().limit() * 8;
		}
		// bits/10 is the mean bits per second over 10 s, and it must lie within a tenth of the
		// target, 2.7 to 3.3 Mbit/s.
		assertEquals(bitrate, bits / 10, bitrate / 10);
	}
}
