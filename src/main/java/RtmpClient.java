import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Random;

/**
 * One RTMP connection and its I/O thread. Outgoing messages wait in chunkStreams, one list per
 * chunk stream, until they are sent; incoming chunks are joined into messages and handed to
 * handleControlChunk.
 */
public class RtmpClient extends Thread {
	public static final long RESULT_OK = 0;
	// a frame dropped on purpose, not an error
	public static final long RESULT_CONTINUE = 1;
	public static final long RESULT_NULL_PACKET = -1;
	public static final long RESULT_INVALID_CHANNEL = -2;
	public static final long RESULT_TIMEOUT = -3;

	protected Object stateLock = new Object();
	protected Object queueLock = new Object();
	// streams: the queue of each chunk stream; entries: the incoming state of each chunk stream
	// (offset = bytes so far, extendedTime = 1 when the timestamp is extended); buffer: bytes read
	// but not yet parsed
	protected BufferPool chunkStreams = new BufferPool();

	protected Socket socket = null;
	protected volatile boolean stopRequested = false;
	protected long transactionId = 1;
	protected int inChunkSize = 128;
	protected int outChunkSize = 128;

	/**
	 * Connect to rtmp://host[:port]/app, send the connect command and start the I/O thread.
	 */
	public long connect(String url) {
		if (url == null) return (RESULT_NULL_PACKET);
		int s = url.indexOf('/', 7);
		if (!url.startsWith("rtmp://") || s < 0) return (RESULT_INVALID_CHANNEL);
		String host = url.substring(7, s);
		int port = 1935;
		int f = host.indexOf(':');
		if (f >= 0) {
			port = Integer.parseInt(host.substring(f + 1));
			host = host.substring(0, f);
		}

		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), 5000);
			socket.setTcpNoDelay(true);
			socket.setSoTimeout(5000);
			handshake();
		} catch (IOException e) {
			logEvent("connect", "NetConnection.Connect.Failed", String.format("%s: %s", url, e.getMessage()));
			close();
			return (RESULT_TIMEOUT);
		}

		stopRequested = false;
		transactionId = 1;
		inChunkSize = 128;
		chunkStreams.buffer = ByteBuffer.allocate(0x10000);
		chunkStreams.buffer.limit(0);

		AmfPayload p = new AmfPayload();
		p.values.add(new AmfValue("connect"));
		p.values.add(new AmfValue((double)1));
		AmfValue v = new AmfValue(AmfType.ValObject);
		v.children.add(new AmfValue(url.substring(s + 1), "app"));
		v.children.add(new AmfValue("LNX 10,0,0,0", "flashVer"));
		v.children.add(new AmfValue(url, "tcUrl"));
		p.values.add(v);
		sendPacket(p);

		start();
		return (RESULT_OK);
	}

	// plain handshake: C0/C1, S0/S1/S2, then C2 echoes S1
	protected void handshake() throws IOException {
		byte[] c1 = new byte[1 + 1536];
		new Random().nextBytes(c1);
		c1[0] = 3;
		for (int i = 1; i < 9; i++) c1[i] = 0; // time and zero fields
		OutputStream out = socket.getOutputStream();
		out.write(c1);
		byte[] s = new byte[1 + 2 * 1536];
		new DataInputStream(socket.getInputStream()).readFully(s);
		out.write(s, 1, 1536);
	}

	protected long sendPacket(AmfPayload p) {
		Chunk c = new Chunk();
		c.index = 3;
		c.messageType = 20;
		c.data = p.encode();
		enqueueChunk(c);
		return (RESULT_OK);
	}

	public void enqueueChunk(Chunk c) {
		synchronized(queueLock) {
			chunkStreams.streams.get(c.index).add(c);
		}
	}

	public long nextTransactionId() {
		return (++transactionId);
	}

	public long close() {
		stopRequested = true;
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		synchronized(queueLock) {
			chunkStreams.reset();
		}
		return (RESULT_OK);
	}

	@Override
	public void run() {
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			socket.setSoTimeout(10);
			while (!stopRequested) {
				// send what is queued, unless the server has something to read
				Chunk c = nextQueued();
				while (c != null && in.available() == 0) {
					out.write(encodeMessage(c));
					synchronized(queueLock) {
						chunkStreams.streams.get(c.index).remove(c);
					}
					c = nextQueued();
				}

				ByteBuffer b = chunkStreams.buffer;
				if (b.capacity() < inChunkSize + 18) {
					chunkStreams.buffer = ByteBuffer.allocate(inChunkSize + 18);
					chunkStreams.buffer.put(b);
					chunkStreams.buffer.flip();
					b = chunkStreams.buffer;
				}
				b.compact();
				int n = 0;
				try {
					n = in.read(b.array(), b.position(), b.remaining());
				} catch (SocketTimeoutException e) {
				}
				if (n < 0) break;
				b.position(b.position() + n);
				b.flip();
				while (readChunk(b));
			}
		} catch (IOException e) {
			if (!stopRequested) e.printStackTrace();
		}
		if (!stopRequested) logEvent("close", "NetConnection.Connect.Closed", "the server closed the connection");
	}

	// the first message of the lowest chunk stream that has one
	protected Chunk nextQueued() {
		synchronized(queueLock) {
			for (ArrayList<Chunk> c : chunkStreams.streams) {
				if (c.size() > 0) return (c.get(0));
			}
		}
		return (null);
	}

	// a type-0 header, then type-3 headers between the pieces of outChunkSize bytes
	protected byte[] encodeMessage(Chunk c) {
		int len = c.data.limit();
		boolean extended = c.time >= 0xFFFFFF;
		int pieces = Math.max(1, (len + outChunkSize - 1) / outChunkSize);
		ByteBuffer b = ByteBuffer.allocate(len + 11 + pieces * (extended ? 5 : 1));
		b.put((byte)c.index);
		put24(b, extended ? 0xFFFFFF : c.time);
		put24(b, len);
		b.put((byte)c.messageType);
		b.putInt(Integer.reverseBytes((int)c.messageStreamId));
		for (int i = 0; i < pieces; i++) {
			if (i > 0) b.put((byte)(0xC0 | c.index));
			if (extended) b.putInt((int)c.time);
			int n = Math.min(outChunkSize, len - i * outChunkSize);
			b.put(c.data.array(), c.data.arrayOffset() + i * outChunkSize, n);
		}
		return (b.array());
	}

	/**
	 * Takes one whole chunk from b into its chunk stream's entry; returns false, leaving b as it
	 * was, when b does not hold the whole chunk yet. A finished message goes to handleControlChunk.
	 */
	protected boolean readChunk(ByteBuffer b) {
		int end = b.limit();
		int p = b.position();
		if (p + 1 > end) return (false);
		int fmt = (b.get(p) & 0xff) >> 6;
		int index = b.get(p++) & 0x3f;
		if (index < 2) { // 2 or 3 byte basic header
			int extra = index + 1;
			if (p + extra > end) return (false);
			index = 64 + (b.get(p) & 0xff) + (extra == 2 ? (b.get(p + 1) & 0xff) << 8 : 0);
			p += extra;
		}
		int h = p;
		p += new int[] {11, 7, 3, 0}[fmt];
		if (p > end) return (false);

		Chunk e = entryFor(index);
		long stamp = fmt < 3 ? get24(b, h) : 0;
		long length = fmt < 2 ? get24(b, h + 3) : e.messageLength;
		boolean extended = fmt < 3 ? stamp == 0xFFFFFF : e.extendedTime == 1;
		if (extended) {
			if (p + 4 > end) return (false);
			stamp = b.getInt(p) & 0xFFFFFFFFL;
			p += 4;
		}
		long offset = fmt < 3 ? 0 : e.offset;
		int n = (int)Math.min(inChunkSize, length - offset);
		if (p + n > end) return (false);

		if (fmt < 2) {
			e.messageLength = length;
			e.messageType = (short)(b.get(h + 6) & 0xff);
		}
		if (fmt == 0) {
			e.messageStreamId = Integer.reverseBytes(b.getInt(h + 7)) & 0xFFFFFFFFL;
			e.time = stamp;
			e.timeDelta = 0;
		} else if (fmt < 3) {
			e.time += stamp;
			e.timeDelta = stamp;
		} else if (offset == 0) {
			e.time += e.timeDelta;
		}
		if (fmt < 3) e.extendedTime = (short)(extended ? 1 : 0);
		if (offset == 0) e.data = ByteBuffer.allocate((int)length);
		e.data.put(b.array(), b.arrayOffset() + p, n);
		e.offset = offset + n;
		b.position(p + n);

		if (e.offset >= length) {
			Chunk m = new Chunk();
			m.index = index;
			m.messageType = e.messageType;
			m.time = e.time;
			m.messageStreamId = e.messageStreamId;
			m.data = e.data;
			m.data.flip();
			e.data = null;
			e.offset = 0;
			handleControlChunk(m);
		}
		return (true);
	}

	// the entry of an incoming chunk stream, reusing one that reset freed
	protected Chunk entryFor(int index) {
		Chunk free = null;
		for (Object o : chunkStreams.entries) {
			Chunk e = (Chunk)o;
			if (e.index == index) return (e);
			if (e.index < 0 && free == null) free = e;
		}
		if (free == null) {
			free = new Chunk();
			chunkStreams.entries.add(free);
		}
		free.index = index;
		return (free);
	}

	protected static long get24(ByteBuffer b, int i) {
		return ((b.get(i) & 0xff) << 16 | (b.get(i + 1) & 0xff) << 8 | (b.get(i + 2) & 0xff));
	}

	protected static void put24(ByteBuffer b, long v) {
		b.put((byte)(v >> 16));
		b.put((byte)(v >> 8));
		b.put((byte)v);
	}

	/**
	 * Handles the protocol itself: chunk size, ping and the reply to connect. v.data is left at
	 * position 0 for the subclasses.
	 */
	protected long handleControlChunk(Chunk v) {
		ByteBuffer d = v.data;
		if (v.messageType == 1) { // set chunk size
			if (d.limit() < 4) return (RESULT_NULL_PACKET);
			inChunkSize = d.getInt(0) & 0x7FFFFFFF;
		} else if (v.messageType == 4) { // user control
			if (d.limit() < 2) return (RESULT_NULL_PACKET);
			if (d.getShort(0) == 6 && d.limit() >= 6) { // ping request: answer with a ping response
				Chunk c = new Chunk();
				c.index = 2;
				c.messageType = 4;
				c.data = ByteBuffer.allocate(6);
				c.data.putShort((short)7);
				c.data.putInt(d.getInt(2));
				enqueueChunk(c);
			}
		} else if (v.messageType == 20) { // command message
			AmfPayload p = new AmfPayload();
			long result = p.parse(d);
			d.position(0);
			if (result < 0) return (RESULT_NULL_PACKET);

			// reply to connect (transaction 1)
			if (p.values.size() >= 4 &&
				p.values.get(0).type == AmfType.ValString &&
				(p.values.get(0).stringValue.compareTo("_result") == 0 || p.values.get(0).stringValue.compareTo("_error") == 0) &&
				p.values.get(1).type == AmfType.ValNumber &&
				p.values.get(1).number == 1) {
				AmfValue code = p.values.get(3).getChild("code");
				AmfValue desc = p.values.get(3).getChild("description");
				logEvent("connect", code != null ? code.stringValue : "", desc != null ? desc.stringValue : "");
			}
		}
		return (RESULT_OK);
	}

	protected void logPacket(String sOp, Chunk c) {
		System.out.println(String.format("%s - index: %d, type: %d, time: %d, stream: %d, size: %d",
				sOp, c.index, c.messageType, c.time, c.messageStreamId, c.data != null ? c.data.limit() : 0));
	}

	protected void logEvent(String sOp, String sCode, String sDesc) {
	}
}
