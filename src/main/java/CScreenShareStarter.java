/*
 * Browser applet and command-line entry point for screen streaming. The JavaScript-callable
 * methods turn calls into StreamCommand entries enqueued on a ScreenShareThread, which init starts
 * and destroy stops with an exit command and a join. Events come back through VHEvent, which calls
 * a page function via a javascript: URL unless disabled. From the command line, main either keeps
 * an RtmpPlayer connected to a URL in check mode or fills a StreamPublisher from positional
 * arguments and runs it on the calling thread.
 */
import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;

@SuppressWarnings("serial")
public class CScreenShareStarter  extends Applet implements JsCallback {

	// public API for JavaScript
	public void start_streaming(String server_url)
	{
		// A Rectangle built from the screen size sits at 0,0, so a 1920x1080 screen gives
		// "0,0,1920,1080".
		Rectangle entire = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
		start_streaming(server_url, String.format("%d,%d,%d,%d", entire.x, entire.y, entire.width, entire.height));
	}
	public void start_streaming(String server_url, String rect)
	{
		streamer.enqueue(StreamCommand.start, server_url, rect);
	}
	public void stop_streaming()
	{
		streamer.enqueue(StreamCommand.stop, "", "");
	}
	public void move_area(String rect)
	{
		// movearea carries the rectangle in the url slot and leaves rect empty.
		streamer.enqueue(StreamCommand.movearea, rect, "");
	}
	public String get_desktoprect()
	{
		Rectangle entire = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
		return String.format("%d,%d,%d,%d", entire.x, entire.y, entire.width, entire.height);
	}
	public String get_mousepointer()
	{
		return streamer.formatPointerLocation();
	}
	
	// event handlers which can disabled from js
	private Integer eventEnabled = 1;
	public void set_EventEnable(int enabled)
	{
		synchronized(this){
			this.eventEnabled = enabled;
		}
	}
	// helper routine to call JScrCap_Event(type, value1, value2) of root page
	public void VHEvent(String eventType, String eventValue1, String eventValue2)
	{
		// Holding the lock while posting makes set_EventEnable wait for an event in progress.
		synchronized(this){
			if (this.eventEnabled != 0) try {
				getAppletContext().showDocument(new java.net.URL(String.format("javascript:JScrCap_Event(\"%s\", \"%s\", \"%s\");", escapeJs(eventType), escapeJs(eventValue1), escapeJs(eventValue2))));
			} catch (java.net.MalformedURLException e) {
				e.printStackTrace();
			}
		}
	}

	// escape a value for use inside a double-quoted JavaScript string
	private static String escapeJs(String value) {
		// Backslashes are doubled before quotes are escaped so the added backslashes are not
		// doubled again: a"b\ becomes a\"b\\.
		if (value == null) return null;
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	ScreenShareThread streamer = new ScreenShareThread(this);

    public static void main(String[] args) {

		System.out.println(String.format("java.library.path: %s", System.getProperty("java.library.path")));
		System.out.println(String.format("os.name: %s", System.getProperty("os.name")));
		System.out.println();
		
    	// "check URL" runs a receive-only loop instead of publishing.
    	if (args.length >= 2 && args[0].compareTo("check") == 0) {
    		RtmpPlayer receiver = null;
    		Object sync = new Object();
    		// Never ends; every 100 ms a receiver whose thread has died is reset and replaced by a
    		// new connection.
    		while (true) {
	    		if (receiver != null && !receiver.isAlive()) {
					System.out.println("stop receive");
					receiver.reset();
	    			receiver = null;
	    		}
	    		if (receiver == null) {
	    			receiver = new RtmpPlayer();
	    			receiver.connectStream(args[1]);
	    		}
	    		try {
					synchronized(sync) {
						// Nothing notifies this private object, so the wait acts as a 100 ms
						// pause.
						sync.wait(100);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    		}
    	} else {
    		StreamPublisher pub = new StreamPublisher();
    		if (args.length >= 1) pub.serverUrl = args[0];
    		if (args.length >= 2) pub.msPerFrame = Integer.parseInt(args[1]);
    		if (args.length >= 3) pub.msBetweenKeyFrames = Integer.parseInt(args[2]);
    		if (args.length >= 4) pub.maxBitrate = Integer.parseInt(args[3]);
    		if (args.length >= 5) pub.maxLagMs = Integer.parseInt(args[4]);
    		if (args.length >= 6) {
    			// "h264,3,2" gives codecName h264 and extraData [3, 2]; a name alone sets
    			// extraData to null.
    			String[] codec = args[5].split(",");
    			if (codec.length >= 1) pub.codecName = codec[0];
    			if (codec.length >= 2) {
    				pub.extraData = new int[codec.length-1];
    				for (int i = 0; i < pub.extraData.length; i++) {
    					pub.extraData[i] = Integer.parseInt(codec[i+1]);
    				}
    			} else
    				pub.extraData = null;
    		}
    		if (args.length >= 7) {
    			String[] rect = args[6].split(",");
    			// The rectangle is applied only when it has exactly four parts.
    			if (rect.length == 4) {
    				pub.captureArea.x = Integer.parseInt(rect[0]);
    				pub.captureArea.y = Integer.parseInt(rect[1]);
    				pub.captureArea.width = Integer.parseInt(rect[2]);
    				pub.captureArea.height = Integer.parseInt(rect[3]);
    			}
    		}
    		
    		String param = "";
    		if (pub.extraData != null) {
	    		for (int i = 0; i < pub.extraData.length; i++) {
	    			param += String.format("%d, ", pub.extraData[i]);
	    		}
    		}
    		// Drops the trailing ", ", so [3, 2] prints as "3, 2".
    		if (param.length() > 2) param = param.substring(0, param.length()-2);
    		
    		System.out.println(String.format("URL: %s", pub.serverUrl));
    		System.out.println(String.format("frame time: %d ms, keyframe time: %d ms, max delay: %d ms", 
    				pub.msPerFrame, pub.msBetweenKeyFrames, pub.maxLagMs));
    		System.out.println(String.format("max bitrate: %d bits/sec", pub.maxBitrate));
    		System.out.println(String.format("codec name (params): %s (%s)", pub.codecName, param));
    		System.out.println(String.format("x, y; w x h: %d, %d; %d x %d", 
    				pub.captureArea.x, pub.captureArea.y, 
    				pub.captureArea.width, pub.captureArea.height));
    		
    	    pub.run();
    	}
    }

    // Applet overloads
	@Override
	public void paint(Graphics g) {
		g.drawString("RTMP streaming", 0, 0);
	}
    @Override public void init() {
  		// check license
		{
			String host1 = (!this.getDocumentBase().getHost().toString().startsWith("www.")) ? this.getDocumentBase().getHost().toString() : this.getDocumentBase().getHost().toString().substring(4);
			String host2 = (!this.getCodeBase().getHost().toString().startsWith("www.")) ? this.getCodeBase().getHost().toString() : this.getCodeBase().getHost().toString().substring(4);
			
			ScreenStreamer.checkLicense(host1, host2);
		}
		// intercept possible iframe usage, can be not self viewable
		try {
			// Navigates the top window to this page when it is loaded inside a frame.
			getAppletContext().showDocument(new java.net.URL("javascript:if (self != top) top.location = document.location;"));
		} catch (java.net.MalformedURLException e) {
			e.printStackTrace();
		}

		// The sink is set before the thread starts so events can be delivered from its first
		// command.
		this.streamer.sink = this;
		this.streamer.start(); // process Java commands
    }        
    @Override public void start() {
    }        
    @Override public void destroy() {
		// Exit is queued behind any pending commands, and join waits for the thread to finish
		// before references are cleared.
		streamer.enqueue(StreamCommand.exit, "", "");
		try {
			this.streamer.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		this.streamer.sink = null;
		this.streamer = null;
    }
}
