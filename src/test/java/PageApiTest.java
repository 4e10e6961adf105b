import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Frame;

import org.junit.Test;

/**
 * The page API through CScreenShareStarter's own methods, with its command thread started.
 */
public class PageApiTest {
	@Test
	public void startMoveAndStopStreaming() throws Exception {
		// a red square away from the black screen's corner, for move_area to bring into view
		Frame square = new Frame();
		square.setUndecorated(true);
		square.setBackground(Color.RED);
		square.setBounds(200, 200, 64, 64);
		square.setVisible(true);

		PublishTest.Recorder player = new PublishTest.Recorder();
		assertEquals(RtmpClient.RESULT_OK, player.connectStream(PublishTest.SERVER + "+pagetest"));

		CScreenShareStarter page = new CScreenShareStarter();
		page.streamer.start();
		// 40 ms a frame, and no full frame but the first for 100 s
		page.start_streaming(PublishTest.SERVER + "+pagetest,40,100000", "0,0,64,64");
		PublishTest.waitFor(() -> PublishTest.heads(player.received, 9).size() >= 5);

		// an unchanged 64x64 frame is 7 bytes; the square changes the block
		int before;
		synchronized (player.received) {
			before = player.received.size();
		}
		page.move_area("200,200");
		PublishTest.waitFor(() -> {
			synchronized (player.received) {
				return (player.received.stream().skip(before).anyMatch(c -> c.messageType == 9 && c.data.limit() > 7));
			}
		});

		page.stop_streaming();
		// the server tells the player: stream EOF (user control event 1)
		PublishTest.waitFor(() -> PublishTest.heads(player.received, 4).contains(1));
		player.reset();
		page.destroy();
		square.dispose();
	}
}
