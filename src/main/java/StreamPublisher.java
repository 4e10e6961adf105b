import java.awt.Rectangle;
import java.awt.Toolkit;

/**
 * Runs one publish: connects, waits until the server has started the publish, then captures
 * captureArea until shutdown is called or the connection ends.
 */
public class StreamPublisher extends Thread {
	protected ScreenStreamer streamer = new ScreenStreamer();

	public String serverUrl = "";
	// frame time, ms
	public int msPerFrame = streamer.msPerFrame;
	// keyframe time, ms
	public int msBetweenKeyFrames = streamer.msBetweenKeyFrames;
	// max delay, ms
	public int maxLagMs = streamer.maxLagMs;
	// max bitrate, bits/s
	public int maxBitrate = 1000000;
	public String codecName = "svc1";
	public int[] extraData = null;
	public Rectangle captureArea = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
	public JsCallback listener = null;

	protected volatile boolean stopRequested = false;

	@Override
	public void run() {
		RtmpPublisher publisher = streamer.publisher;
		publisher.listener = listener;
		streamer.msPerFrame = msPerFrame;
		streamer.msBetweenKeyFrames = msBetweenKeyFrames;
		streamer.maxLagMs = maxLagMs;
		streamer.maxBitrate = maxBitrate;
		streamer.extraData = extraData;
		streamer.captureArea = captureArea;
		if (codecName.compareTo("h264") == 0) streamer.encoder = new CH264Codec();

		long result = publisher.connectStream(serverUrl);
		if (result < 0) {
			publisher.logEvent("connect", String.format("%d", result), serverUrl);
			return;
		}

		// metadata and video must follow the publish
		while (!stopRequested && publisher.isAlive() && !publisher.isPublished()) pause();
		if (publisher.isPublished()) {
			result = streamer.startCapture();
			if (result < 0) publisher.logEvent("capture", String.format("%d", result), codecName);
			else while (!stopRequested && publisher.isAlive()) pause();
		}

		streamer.stopCapture();
		publisher.reset();
	}

	public void shutdown() {
		stopRequested = true;
		try {
			join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void setOrigin(int x, int y) {
		synchronized (captureArea) {
			captureArea.x = x;
			captureArea.y = y;
		}
	}

	protected void pause() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
