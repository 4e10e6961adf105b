/*
 * Runs a worker thread that takes start, stop, move-area and exit requests from other threads and
 * drives one StreamPublisher at a time. enqueue appends a request under the queue's monitor and
 * wakes the worker through lock. run takes requests in arrival order, waiting up to 100 ms when
 * none is queued. Each pass also samples the mouse pointer into pointerLocation, guarded by this,
 * which formatPointerLocation reads.
 */
import java.awt.MouseInfo;
import java.awt.Point;
import java.util.ArrayList;

class ScreenShareThread extends Thread
{
	ScreenShareThread(final CScreenShareStarter starter)
	{
		this.starter = starter;
	}
	
	/**
	 * Callable from any thread. If the notify lands before run starts waiting, the request is
	 * still picked up when the 100 ms wait runs out.
	 */
	public void enqueue(final StreamCommand command, final String videoParameters, final String captureArea)
	{
		synchronized (this.queue)
		{
			this.queue.add(new StreamRequest(this, command, videoParameters, captureArea));
		}

		synchronized (this.lock)
		{
			this.lock.notify();
		}
	}
	
	/**
	 * Returns the last sampled pointer position as "x,y", for example "120,45". It is refreshed
	 * once per loop pass, so while idle it can lag by up to one wait.
	 */
	public String formatPointerLocation()
	{
		synchronized (this)
		{
			return String.format("%d,%d", this.pointerLocation.x, this.pointerLocation.y);
		}
	}
	
	@Override public void run()
	{
		System.out.println(String.format("java.library.path: %s", System.getProperty("java.library.path")));
		System.out.println(String.format("os.name: %s", System.getProperty("os.name")));
		System.out.println("");

		StreamPublisher pub = null;

		while (true)
		{
			synchronized (this)
			{
				this.pointerLocation = MouseInfo.getPointerInfo().getLocation();
			}

			StreamRequest rq = null;

			synchronized (this.queue)
			{
				if (this.queue.size() > 0)
				{
					rq = this.queue.get(0);
					this.queue.remove(rq);
				}
			}

			if (rq == null)
			{
				try
				{
					synchronized (this.lock)
					{
						this.lock.wait(100);
					}
				}
				catch (Exception ex)
				{
					System.out.println("exception in sleep");
					ex.printStackTrace();
				}

				continue;
			}

			// Starting always shuts down any running publisher first, so at most one publisher is
			// live.
			if (rq.command == StreamCommand.start)
			{
				if (pub != null)
					pub.shutdown();
				pub = null;

				pub = new StreamPublisher();
				pub.listener = this.sink;

				// Comma-separated fields are url, msPerFrame, msBetweenKeyFrames, maxBitrate,
				// maxLagMs and codecName, then any number of integers for extraData. A field that is
				// not an integer throws NumberFormatException, which nothing here catches, so this
				// thread ends.
				String[] paramsParts = rq.url.split(",");

				if (paramsParts.length >= 1)
					pub.serverUrl = paramsParts[0];
				if (paramsParts.length >= 2)
					pub.msPerFrame = Integer.parseInt(paramsParts[1]);
				if (paramsParts.length >= 3)
					pub.msBetweenKeyFrames = Integer.parseInt(paramsParts[2]);
				if (paramsParts.length >= 4)
					pub.maxBitrate = Integer.parseInt(paramsParts[3]);
				if (paramsParts.length >= 5)
					pub.maxLagMs = Integer.parseInt(paramsParts[4]);
				if (paramsParts.length >= 6)
					pub.codecName = paramsParts[5];
				if (paramsParts.length >= 7)
				{
					pub.extraData = new int[paramsParts.length - 6];
					
					for (int c = 0; c < pub.extraData.length; c++)
						pub.extraData[c] = Integer.parseInt(paramsParts[6 + c]);
				}

				paramsParts = rq.rect.split(",");

				// The capture area is set only from exactly four integers: x, y, width and height.
				// Any other count leaves the new publisher's own area unchanged.
				if (paramsParts.length == 4)
				{
					pub.captureArea.x = Integer.parseInt(paramsParts[0]);
					pub.captureArea.y = Integer.parseInt(paramsParts[1]);
					pub.captureArea.width = Integer.parseInt(paramsParts[2]);
					pub.captureArea.height = Integer.parseInt(paramsParts[3]);
				}
				
				// Builds the extraData list for logging: 3, 3, 9 becomes "3, 3, 9, " and the
				// trailing separator is then cut.
				String extraDataString = "";
				
				if (pub.extraData != null)
				{
					for (int c = 0; c < pub.extraData.length; c++)
						extraDataString += String.format("%d, ", pub.extraData[c]);
				}
				
				if (extraDataString.length() > 2)
					extraDataString = extraDataString.substring(0, extraDataString.length() - 2);

				System.out.println(String.format("URL: %s", pub.serverUrl));
				System.out.println(String.format("frame time: %d ms, keyframe time: %d ms, max delay: %d ms", pub.msPerFrame, pub.msBetweenKeyFrames, pub.maxLagMs));
				System.out.println(String.format("max bitrate: %d bits/sec", pub.maxBitrate));
				System.out.println(String.format("codec name (params): %s (%s)", pub.codecName, extraDataString));
				System.out.println(String.format("x, y; w x h: %d, %d; %d x %d", pub.captureArea.x, pub.captureArea.y, pub.captureArea.width, pub.captureArea.height));

				pub.start();
			} else if (rq.command == StreamCommand.stop)
			{
				if (pub != null)
				{
					System.out.println("trying to stop thread...");
					pub.shutdown();
					System.out.println("trying to stop thread -> Finished");
				}
				pub = null;
			} else if (rq.command == StreamCommand.movearea)
			{
				if (pub != null)
				{
					// A move-area request reads its new origin from the url field as "x,y"; with
					// fewer than two fields it does nothing.
					String[] paramsParts = rq.url.split(",");

					if (paramsParts.length >= 2)
						pub.setOrigin(Integer.parseInt(paramsParts[0]), Integer.parseInt(paramsParts[1]));

				}
			} else if (rq.command == StreamCommand.exit)
			{
				if (pub != null)
				{
					System.out.println("trying to stop thread...");
					pub.shutdown();
					System.out.println("trying to stop thread -> Finished");
				}
				pub = null;
				
				// Returning ends run and with it the thread, so requests enqueued later are never
				// processed.
				return;
			}
		}
	}
	
	protected Object lock = new Object();
	protected ArrayList<StreamRequest> queue = new ArrayList<StreamRequest>();
	
	/**
	 * Sampled once at construction, so formatPointerLocation has a value before run starts.
	 */
	Point pointerLocation = MouseInfo.getPointerInfo().getLocation();
	final CScreenShareStarter starter;
	public JsCallback sink = null;
}
