import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Stand-in for the browser's Java plug-in and the page's script: shows CScreenShareStarter in a
 * window, calls init() and start() as a browser does, prints the JavaScript that the applet asks
 * the page to run, and takes one page call a line from standard input, for example
 * "start_streaming rtmp://127.0.0.1/live+demo 0,0,320,240", "move_area 40,40",
 * "get_mousepointer", "get_desktoprect", "set_EventEnable 0" or "stop_streaming".
 *
 * xvfb-run -a java -cp target/screenshare-1.0.jar stubs/applet-host/AppletHost.java
 */
@SuppressWarnings("removal")
public class AppletHost {
	public static void main(String[] args) throws Exception {
		// the browser runs javascript: URLs; without a handler new URL("javascript:...") throws
		URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("javascript") ? null : new URLStreamHandler() {
			@Override protected URLConnection openConnection(URL u) {
				return null;
			}
		});

		CScreenShareStarter applet = new CScreenShareStarter();
		AppletContext context = (AppletContext)java.lang.reflect.Proxy.newProxyInstance(AppletHost.class.getClassLoader(),
				new Class<?>[] {AppletContext.class}, (proxy, method, arguments) -> {
					if (method.getName().equals("showDocument"))
						System.out.println(((URL)arguments[0]).toString().substring("javascript:".length()));
					return null;
				});
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return page("index.html"); }
			public URL getCodeBase() { return page(""); }
			public String getParameter(String name) { return null; }
			public AppletContext getAppletContext() { return context; }
			public void appletResize(int width, int height) { }
		});

		Frame frame = new Frame("applet host");
		frame.add(applet);
		frame.setSize(320, 120);
		frame.setVisible(true);
		applet.init();
		applet.start();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			String[] call = line.trim().split("\\s+");
			switch (call[0]) {
			case "start_streaming":
				if (call.length >= 3) applet.start_streaming(call[1], call[2]);
				else applet.start_streaming(call[1]);
				break;
			case "stop_streaming": applet.stop_streaming(); break;
			case "move_area": applet.move_area(call[1]); break;
			case "get_desktoprect": System.out.println(applet.get_desktoprect()); break;
			case "get_mousepointer": System.out.println(applet.get_mousepointer()); break;
			case "set_EventEnable": applet.set_EventEnable(Integer.parseInt(call[1])); break;
			default: System.out.println(String.format("no such call: %s", call[0]));
			}
		}
		applet.stop();
		applet.destroy();
		System.exit(0);
	}

	static URL page(String file) {
		try {
			return new URL("http://localhost/" + file);
		} catch (java.net.MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}
}
