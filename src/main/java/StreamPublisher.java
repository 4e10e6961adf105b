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
	public int qualityLevel = streamer.frameRate;
	// keyframe time, ms
	public int maxDelay = streamer.bufferMs;
	// max delay, ms
	public int minDelay = streamer.maxLagMs;
	// max bitrate, bits/s
	public int bitrate = 1000000;
	public String codecName = "svc1";
	public int[] extraData = null;
	public Rectangle captureArea = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
	public JsCallback videoConfig = null;

	protected volatile boolean stopRequested = false;

	@Override
	public void run() {
		RtmpPublisher publisher = streamer.publisher;
		publisher.listener = videoConfig;
		streamer.frameRate = qualityLevel;
		streamer.bufferMs = maxDelay;
		streamer.maxLagMs = minDelay;
		streamer.captureMode = bitrate;
		streamer.sourceOptions = extraData;
		streamer.captureArea = captureArea;
		if (codecName.compareTo("h264") == 0) streamer.frameSource = new CH264Codec();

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
