import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * The publish and play jobs through the RTMP server of stubs/rtmp-server, under a display.
 */
public class PublishTest {
	static final String SERVER = "rtmp://127.0.0.1/live";

	// a player that keeps every message it receives
	static class Recorder extends RtmpPlayer {
		final List<Chunk> received = new ArrayList<Chunk>();

		@Override
		protected long handleControlChunk(Chunk v) {
			long result = super.handleControlChunk(v);
			synchronized (received) {
				received.add(v);
			}
			return (result);
		}
	}

	// the first two bytes of each message of this type
	static List<Integer> heads(List<Chunk> chunks, int type) {
		List<Integer> heads = new ArrayList<Integer>();
		synchronized (chunks) {
			for (Chunk c : chunks) {
				if (c.messageType == type && c.data.limit() >= 2) heads.add((c.data.get(0) & 0xff) << 8 | (c.data.get(1) & 0xff));
			}
		}
		return (heads);
	}

	// a publisher that keeps every message it queues
	static RtmpPublisher recording(List<Chunk> sent) {
		return (new RtmpPublisher() {
			@Override
			public void enqueueChunk(Chunk c) {
				synchronized (sent) {
					sent.add(c);
				}
				super.enqueueChunk(c);
			}
		});
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}

	static String text(Chunk c) {
		return (new String(c.data.array(), 0, c.data.limit(), StandardCharsets.ISO_8859_1));
	}

	// publishes a small area with this codec; returns what a player of the stream received
	static Recorder publish(String codec, String stream, List<Chunk> sent) throws Exception {
		StreamPublisher pub = new StreamPublisher();
		pub.serverUrl = SERVER + "+" + stream;
		pub.codecName = codec;
		pub.captureArea = new Rectangle(0, 0, 64, 48);
		// the server passes on no data messages but the metadata, so onMouseData is seen on its way out
		pub.streamer.publisher = recording(sent);
		pub.start();
		Recorder player = new Recorder();
		assertEquals(RtmpClient.RESULT_OK, player.connectStream(SERVER + "+" + stream));
		waitFor(() -> heads(player.received, 9).size() >= 5);
		assertTrue(player.playing);
		pub.shutdown();
		player.reset();
		return (player);
	}

	@Test
	public void screenVideoIsPublishedAndPlayed() throws Exception {
		List<Chunk> sent = new ArrayList<Chunk>();
		for (int head : heads(publish("svc1", "svc1test", sent).received, 9)) assertEquals(3, (head >> 8) & 0xf);
		// the first frame codes every block, the next ones of the unchanged area are inter frames
		assertEquals(0x13, heads(sent, 9).get(0) >> 8);
		assertEquals(0x23, heads(sent, 9).get(1) >> 8);
		boolean mouse = false;
		for (Chunk c : sent) mouse |= c.messageType == 18 && text(c).contains("onMouseData") && text(c).contains("mouseX");
		assertTrue(mouse);
	}

	@Test
	public void h264IsPublishedAndPlayed() throws Exception {
		List<Chunk> sent = new ArrayList<Chunk>();
		List<Integer> heads = heads(publish("h264", "h264test", sent).received, 9);
		assertEquals(0x1700, (int)heads.get(0));
		for (int head : heads.subList(1, heads.size())) assertEquals(0x0701, head & 0x0fff);
		// the decoder configuration, the key frame, then inter frames
		assertEquals(List.of(0x1700, 0x1701, 0x2701), heads(sent, 9).subList(0, 3));
		// frames carry the encoder's timestamps
		long last = 0;
		for (Chunk c : sent) if (c.messageType == 9) last = c.time;
		assertTrue(last > 0);
	}

	@Test
	public void captureGoesOnWhenTheEncoderGivesNoFrame() throws Exception {
		List<Chunk> sent = new ArrayList<Chunk>();
		ScreenStreamer streamer = new ScreenStreamer();
		streamer.encoder = new VideoEncoder();
		streamer.publisher = recording(sent);
		streamer.captureArea = new Rectangle(0, 0, 16, 16);
		streamer.startCapture();
		// the metadata, then the mouse position of each frame
		waitFor(() -> heads(sent, 18).size() >= 3);
		streamer.stopCapture();
	}

	@Test
	public void badUrlsAreRefused() {
		assertEquals(RtmpClient.RESULT_INVALID_CHANNEL, new RtmpPlayer().connectStream(SERVER));
		assertTrue(new RtmpPlayer().connectStream("rtmp://127.0.0.1:1/live+test") < 0);

		List<String> events = new ArrayList<String>();
		StreamPublisher pub = new StreamPublisher();
		pub.serverUrl = SERVER;
		pub.listener = (type, code, desc) -> events.add(code);
		pub.run();
		assertEquals(List.of(String.format("%d", RtmpClient.RESULT_INVALID_CHANNEL)), events);
	}
}
