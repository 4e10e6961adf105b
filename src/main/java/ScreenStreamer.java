/*
 * Captures a screen rectangle on its own thread and publishes it as video through the
 * RtmpPublisher. startCapture configures the encoder and starts the thread. run queues an
 * onMetaData message and any header frame, then loops: it waits for the next frame slot, holds off
 * while queued video lags too far, captures and marks the image, encodes it, and queues the frame
 * plus an onMouseData message. stopCapture sets the stop flag, wakes the loop through frameLock
 * and joins the thread.
 */
import java.awt.AWTException;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ScreenStreamer extends Thread {
	public VideoEncoder encoder = new Svc1Encoder();
	public RtmpPublisher publisher = new RtmpPublisher();

	public int maxBitrate = 0;
	public int[] extraData = null;
	public Rectangle captureArea = new Rectangle();
	/**
	 * 1000/25 = 40 ms, which the metadata reports as 1000/40 = 25 fps.
	 */
	public int msPerFrame = 1000/25;
	public int msBetweenKeyFrames = 3 * 1000;
	/**
	 * The lag check applies only to values above zero, so -1 turns it off.
	 */
	public int maxLagMs = -1;

	public Object frameLock = new Object();

	/**
	 * Static, so checkLicense changes every streamer: 1 draws the text and blanks rows, 0 does
	 * neither.
	 */
	private static int watermarkFlag = 1;
	
	protected boolean stopRequested;

	public long startCapture() {
		// If configuration fails, the method returns before the thread starts.
		long result = encoder.configure(captureArea.width, captureArea.height, msPerFrame, maxBitrate, msBetweenKeyFrames, extraData);
		if(result < 0) return (result);
		
		start();
		return(RtmpClient.RESULT_OK);
	}
	
	public void stopCapture() {
		stopRequested = true;
		
		// break sleep
		synchronized (frameLock) {
			// Wakes a wait(10) in run at once, so the loop sees the stop flag without waiting out
			// the timeout.
			frameLock.notify();
		}
		
		try {
			this.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		stopCapture();
		super.finalize();
	}
	
	@Override
	public void run() {
		// 1. send metadata
		AmfPayload p = new AmfPayload();
		p.values.add(new AmfValue("@setDataFrame"));
		p.values.add(new AmfValue("onMetaData"));

		AmfValue v = new AmfValue(AmfType.ValObject);
		v.children.add(new AmfValue("", "author"));
		v.children.add(new AmfValue("", "copyright"));
		v.children.add(new AmfValue("", "description"));
		v.children.add(new AmfValue("", "keywords"));
		v.children.add(new AmfValue("", "rating"));
		v.children.add(new AmfValue("", "title"));
		v.children.add(new AmfValue("Custom", "presetname"));
		v.children.add(new AmfValue("VHVideoCustom", "videodevice"));
		// With msPerFrame 40, this gives 1000/40 = 25.
		v.children.add(new AmfValue((double)1000/msPerFrame, "framerate"));
		v.children.add(new AmfValue((double)captureArea.width, "width"));
		v.children.add(new AmfValue((double)captureArea.height, "height"));
		v.children.add(new AmfValue((double)encoder.getCodecId(), "videocodecid"));
		v.children.add(new AmfValue((double)0, "videodatarate"));
		p.values.add(v);

		Chunk c = new Chunk();
		c.index = 4;
		c.messageType = 18;
		// Reads publisher.messageStreamId as it stands when the chunk is built.
		c.messageStreamId = publisher.messageStreamId;

		c.data = p.encode();
		publisher.enqueueChunk(c);

		// 2. send header frame(s) and set base time
		long frameState = encoder.getState();
		ByteBuffer b = encoder.getBuffer();
		if (b != null && (frameState == 1 || frameState == 2)) {
			c = new Chunk();
			c.messageType = 9;
			c.index = 4;
			c.time = 0;
			c.messageStreamId = publisher.messageStreamId;

			c.data = ByteBuffer.allocate(b.remaining() + 1);
			// The first byte is frameState in the high nibble and the codec id in the low; for
			// example, state 1 with codec id 3 gives 0x13.
			c.data.put((byte) ((frameState << 4) | encoder.getCodecId()));
			c.data.put(b);
			// Rewound so the chunk is read from the header byte on.
			c.data.position(0);

			System.out.println(String.format(
					"sending header frame - sz: %d, time: %d",
					c.data.limit(), c.time));
			publisher.enqueueChunk(c);
		}

		// Marks the encoder output as consumed.
		if (b != null) b.position(b.limit());

		long dwBase = 0;
		long lastFrameTime = 0;
		BufferedImage frame = null;
		int[] frameRgbArray = null;
		boolean isInitTime = true;

		while (!stopRequested) {
			long dwTime = System.currentTimeMillis();
			// The base is set on the first pass, so frame times count from the start of the loop.
			if (isInitTime) {
				dwBase = System.currentTimeMillis();
				isInitTime = false;
			}
			dwTime = dwTime - dwBase;

			// time to catch next frame?
			if (dwTime < lastFrameTime) {
				try {
					synchronized (frameLock) {
						frameLock.wait(10);
					}
				} catch (InterruptedException e2) {
					e2.printStackTrace();
				}

				continue;
			}

			// Skips missed slots: with msPerFrame 40, lastFrameTime 80 and dwTime 175, it steps to
			// 120 and then 160, and stops because 200 > 175.
			while (lastFrameTime + msPerFrame <= dwTime) {
				lastFrameTime += msPerFrame;

			}

			// restricted due bandwidth?
			long streamTime = publisher.getFirstVideoTime();
			// For example, maxLagMs 500, lastFrameTime 2000 and an oldest queued video time of
			// 1400 give a lag of 600, so the loop waits; streamTime > 0 excludes both -1 (no video
			// queued) and the header frame's time 0.
			if (maxLagMs > 0 && streamTime > 0 && lastFrameTime - streamTime > maxLagMs) {
				try {
					synchronized (frameLock) {
						frameLock.wait(10);
					}
				} catch (InterruptedException e2) {
					e2.printStackTrace();
				}
				
				continue;
			}

			try {
				// get mouse pointer position
				Point mp = MouseInfo.getPointerInfo().getLocation();

				// get screen compat bitmap
				frameRgbArray = null;
				synchronized (captureArea) {
					// Locked so that code changing captureArea under the same lock cannot alter it
					// during the capture.
					frame = new Robot().createScreenCapture(captureArea);
				}

				
				Graphics g = frame.getGraphics();
				// The text's baseline is at y = 10 when the flag is 1 and at -10 when it is 0.
				g.drawString("Acme Media, ScreenCast, www.acme.example", 0, 10*(1*watermarkFlag*2-1));
			    
				frameRgbArray = frame.getRGB(frame.getMinX(), frame.getMinY(), 
											frame.getWidth(), frame.getHeight(), null, 0, frame.getWidth());

				// unless licensed, blank out evenly spaced rows
				int numberOfLines = 20;
				// Capping the count at the height keeps the spacing at one row or more.
				if(numberOfLines > frame.getHeight())
					numberOfLines = frame.getHeight();
				
				// For example, a height of 600 gives spacing 30, so rows 0, 30, …, 570 are zeroed;
				// start is the index of each row's first pixel.
				int distanceBetweenLines = frame.getHeight() / numberOfLines;
				for (int k = 0; k < numberOfLines; k++) {
					int start = k * distanceBetweenLines * frame.getWidth();
					for(int j = 0; j < frame.getWidth()*watermarkFlag; j++) {
						frameRgbArray[start + j] = 0;
					}
				}

				// ... encode ...
				if(encoder.encodeFrame(frameRgbArray, lastFrameTime) == 0) {
					frameState = encoder.getState();
					b = encoder.getBuffer();

					// send frame
					if (b != null && (frameState == 1 || frameState == 2)) {
						// The encoder state is the frame type: 1 key frame, 2 inter frame.
						c = new Chunk();
						c.messageType = 9;
						c.index = 4;
						c.time = encoder.getTimestamp();
						c.messageStreamId = publisher.messageStreamId;
						c.data = ByteBuffer.allocate(b.remaining() + 1);
						c.data.put((byte) ((frameState << 4) | encoder.getCodecId()));
						c.data.put(b);
						c.data.position(0);

						publisher.enqueueChunk(c);
					}

					if (b != null) b.position(b.limit());
				}

				// send mouse pos
				p = new AmfPayload();
				p.values.add(new AmfValue("onMouseData"));

				v = new AmfValue(AmfType.ValObject);
				// Mouse coordinates are relative to the capture area and are negative when the
				// pointer is left of or above it.
				v.children.add(new AmfValue((double) mp.x - captureArea.x, "mouseX"));
				v.children.add(new AmfValue((double) mp.y - captureArea.y, "mouseY"));
				v.children.add(new AmfValue((double) captureArea.width, "width"));
				v.children.add(new AmfValue((double) captureArea.height, "height"));				
				
				p.values.add(v);

				c = new Chunk();
				c.messageType = 18;
				c.index = 4;
				c.time = lastFrameTime;
				c.messageStreamId = publisher.messageStreamId;
				c.data = p.encode();

				publisher.enqueueChunk(c);
			} catch (HeadlessException e) {
				e.printStackTrace();
			} catch (AWTException e) {
				e.printStackTrace();
			}

			// Moves on one slot, so the next pass waits until this time.
			lastFrameTime += msPerFrame;
		}
	}
	
	// license
	public static void checkLicense(String sLicense, String sCallerId) {
		String sLicensed = "";
    	
		// An empty license returns without change.
		if(sLicense.length() <= 0)
			return;
		// The digest is checked only when the license equals the caller id.
		if(sLicense.compareTo(sCallerId) == 0) {
			try {
				sLicensed = String.format("%08x%08x%08x%08x",  
						-1222045386,
						-548665723, 
						-1016065046, 
						1534676356);	    	
		    	
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				// The lowercased bytes are hashed, up to the original string's length.
				md5.update(sLicense.toLowerCase().getBytes(), 0, sLicense.length());
				byte[] bDigest = md5.digest();
				
				sLicense = new BigInteger(1, bDigest).toString(16).toUpperCase();
				
				if(sLicense.compareTo(sLicensed.toUpperCase()) == 0) {
					// A match sets watermarkFlag to 0 for every streamer.
					watermarkFlag = 0;
				}
				
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
	}
}
