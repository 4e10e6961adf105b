import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Publishes one stream over an RtmpClient connection. After the server's window-size message it
 * queues releaseStream, FCPublish and createStream, then queues publish once the matching
 * createStream _result arrives.
 */
public class RtmpPublisher extends RtmpClient {
	public JsCallback listener = null;
	
	protected String connectUrl;
	protected String streamName;
	protected long createStreamTransactionId = -1;
	
	public long messageStreamId = 0;

	protected boolean published = false;
	
	/**
	 * Connect to rtmp channel
	 */
	public long connectStream(String sURL) {
		if (sURL == null) return (RESULT_NULL_PACKET);

		reset();
		connectUrl = sURL;

		// detect stream name from url
		int f = connectUrl.indexOf("+");
		if (f < 0) return (RESULT_INVALID_CHANNEL);
		streamName = connectUrl.substring(f + 1);
		if (streamName.length() <= 0) return (RESULT_INVALID_CHANNEL);
		// Cleared so a _result left over from an earlier createStream cannot match.
		createStreamTransactionId = -1;

		return (connect(connectUrl.substring(0, f)));
	}

	public long reset() {
		return (close());
	}
	
	@Override
	protected long handleControlChunk(Chunk v) {
		long result = super.handleControlChunk(v);
		if (result < 0) return (result);

		if (v.messageType == 5) { // ack. window size
			// echo a copy of the received chunk
			Chunk c = new Chunk();
			c.index = v.index;
			c.messageType = v.messageType;
			c.data = ByteBuffer.allocate(v.data.limit());
			c.data.put(v.data);
			enqueueChunk(c);
			
			AmfPayload p = new AmfPayload();
			// releaseStream
			p.values.add(new AmfValue("releaseStream")); // string
			p.values.add(new AmfValue(nextTransactionId())); // number
			p.values.add(new AmfValue(AmfType.ValNull)); // null
			p.values.add(new AmfValue(streamName)); // string
			c = new Chunk(); 
			c.index = 3;
			c.messageType = 20;
			c.data = p.encode();
			enqueueChunk(c);

			p = new AmfPayload(); 
			// FCPublish
			p.values.add(new AmfValue("FCPublish")); // string
			p.values.add(new AmfValue(nextTransactionId())); // number
			p.values.add(new AmfValue(AmfType.ValNull)); // null
			p.values.add(new AmfValue(streamName)); // string
			c = new Chunk();
			c.index = 3;
			c.messageType = 20;
			c.data = p.encode();
			enqueueChunk(c);

			p = new AmfPayload();
			// Kept as the createStream transaction id so its _result can be told apart from
			// replies to the other commands.
			createStreamTransactionId = nextTransactionId();
			// createStream
			p.values.add(new AmfValue("createStream"));
			p.values.add(new AmfValue(createStreamTransactionId));
			p.values.add(new AmfValue(AmfType.ValNull));
			c = new Chunk();
			c.index = 3;
			c.messageType = 20;
			c.data = p.encode();
			enqueueChunk(c);
		} 
		else if (v.messageType == 20) { // command message
			AmfPayload p = new AmfPayload();
			result = p.parse(v.data);
			if (result < 0) return (result);

			if (p.values.size() <= 0 || 
				p.values.get(0).type != AmfType.ValString) return (RESULT_OK);

			if (p.values.get(0).stringValue.compareTo("_result") == 0) {
				// Only the reply whose transaction id equals createStreamTransactionId is used, and
				// its fourth value is taken as the new message stream id.
				if (p.values.size() >= 4 &&
					p.values.get(1).type == AmfType.ValNumber &&
					p.values.get(2).type == AmfType.ValNull &&
					p.values.get(3).type == AmfType.ValNumber &&
					createStreamTransactionId > 0 &&
					p.values.get(1).number == createStreamTransactionId) {
					// new stream id
					messageStreamId = (long)p.values.get(3).number;

					// send publish
					AmfPayload sp = new AmfPayload();
					sp.values.add(new AmfValue("publish"));
					sp.values.add(new AmfValue((double)0));
					sp.values.add(new AmfValue(AmfType.ValNull));
					sp.values.add(new AmfValue(streamName));
					sp.values.add(new AmfValue("live"));
					Chunk c = new Chunk();
					// Stream-level commands go on chunk index 4, tagged with the
					// message stream id just received.
					c.index = 4;
					c.messageType = 20;
					c.messageStreamId = messageStreamId;
					c.data = sp.encode();
					enqueueChunk(c);
				}
			} else if (p.values.get(0).stringValue.compareTo("onStatus") == 0) {
				if(p.values.size() >= 4 &&
						p.values.get(1).type == AmfType.ValNumber &&
						(p.values.get(2).type == AmfType.ValNull ||						
						 p.values.get(2).type == AmfType.ValObject ) &&
						 p.values.get(3).type == AmfType.ValObject) {
					AmfValue state = p.values.get(3);
					AmfValue code = state.getChild("code");
					AmfValue desc = state.getChild("description");
					String sCode = "", sDesc = "";
					if(code != null && code.type == AmfType.ValString)
						sCode = code.stringValue;
					if(desc != null && desc.type == AmfType.ValString)
						sDesc = desc.stringValue;
					logEvent("publish status", sCode, sDesc);
				}

				// Any onStatus sets published, whatever its code and even when the shape check
				// above fails.
				synchronized(stateLock) {
					published = true;
				}
			}				
		} 

		return (RESULT_OK);
	}

	public boolean isPublished() {
		boolean isPublished;
		synchronized(stateLock) {
			isPublished = published;
		}
		return (isPublished);
	}

	public long getFirstVideoTime() {
		synchronized(queueLock) {
			// Returns the time of the first queued video chunk (type 9) on chunk index 4, or -1
			// when none is queued; the capture loop uses it to measure lag.
			ArrayList<Chunk> c = chunkStreams.streams.get(4);
			for(int j = 0; j < c.size(); j++) {
				Chunk v = c.get(j);
				if (v.messageType == 9) {
					return (v.time);
				}
			}
		}
		
		return (-1);
	}
	
	@Override
	protected void logEvent(String sOp, String sCode, String sDesc) {
		// Without a listener, events go to standard output; both paths still pass them on to the
		// base class.
		if(listener != null)
			listener.VHEvent(sOp, sCode, sDesc);
		else
			System.out.println(String.format("connection - op: %s, code: %s, desc: %s", sOp, sCode, sDesc));

		super.logEvent(sOp, sCode, sDesc);
	}
}
