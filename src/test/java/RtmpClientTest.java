/*
 * Encodes a set-chunk-size message and a 300-byte video message with an extended timestamp, then
 * feeds the bytes to readChunk behind a limit that grows by one byte at a time. This checks that
 * partial chunks stay unread and that the video message is rebuilt intact.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The chunk rules on the wire, which the server tests reach only in part.
 */
public class RtmpClientTest {
	@Test
	public void messagesSurviveChunkSizeAndExtendedTimestamps() {
		List<Chunk> received = new ArrayList<Chunk>();
		RtmpClient client = new RtmpClient() {
			@Override
			protected long handleControlChunk(Chunk v) {
				received.add(v);
				return (super.handleControlChunk(v));
			}
		};
		Chunk size = new Chunk();
		size.index = 2;
		size.messageType = 1;
		size.data = ByteBuffer.allocate(4).putInt(0, 200);
		Chunk video = new Chunk();
		video.index = 4;
		video.messageType = 9;
		// 0x1234567 is above 0xFFFFFF, so the header carries 0xFFFFFF and each piece carries the
		// 4-byte extended time.
		video.time = 0x1234567;
		video.messageStreamId = 1;
		video.data = ByteBuffer.allocate(300);
		for (int i = 0; i < 300; i++) video.data.put((byte)i);
		byte[] first = client.encodeMessage(size);
		// Raised only after the first message is encoded. The video then goes out as 200- and
		// 100-byte pieces, matching the inChunkSize of 200 that the first message sets on the
		// reading side.
		client.outChunkSize = 200;
		byte[] second = client.encodeMessage(video);

		// fed a byte at a time, as reads may cut the stream anywhere
		ByteBuffer wire = ByteBuffer.allocate(first.length + second.length).put(first).put(second);
		wire.flip();
		for (int end = 1; end <= wire.capacity(); end++) {
			// Until a whole chunk lies below the limit, readChunk returns false and leaves the
			// position unchanged.
			wire.limit(end);
			while (client.readChunk(wire));
		}
		assertEquals(wire.capacity(), wire.position());
		assertEquals(200, client.inChunkSize);
		assertEquals(2, received.size());
		Chunk v = received.get(1);
		assertEquals(4, v.index);
		assertEquals(9, v.messageType);
		// The second piece has a type-3 header in mid-message, so its time is not added again.
		assertEquals(0x1234567, v.time);
		assertEquals(1, v.messageStreamId);
		assertArrayEquals(video.data.array(), v.data.array());
	}
}
