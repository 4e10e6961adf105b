/*
 * Plays a named RTMP stream. connectStream splits the URL at '+' into a server part and a stream
 * name, then connects. When the server sends a type 5 chunk, the player echoes that chunk and
 * sends createStream. The _result that matches createStream supplies the message stream id; the
 * player then sends play on chunk index 4 and sets playing under stateLock. sendPacket appends
 * capability fields to the object in each packet it sends.
 */
import java.nio.ByteBuffer;

public class RtmpPlayer extends RtmpClient {
	protected String connectUrl;
	protected String streamName;
	protected long createStreamTransactionId = -1;
	
	public long messageStreamId = 0;

	protected boolean playing = false;
	
	/**
	 * Connect to rtmp channel
	 */
	public long connectStream(String sURL) {
		// A null URL is rejected before reset, so any open connection stays as it is.
		if (sURL == null) return (RESULT_NULL_PACKET);

		reset();
		connectUrl = sURL;

		// detect stream name from url
		int f = connectUrl.indexOf("+");
		// For example, "srv/app+cam" connects to "srv/app" and plays "cam"; a URL with no '+', or
		// one that ends in '+', is rejected after the reset.
		if (f < 0) return (RESULT_INVALID_CHANNEL);
		streamName = connectUrl.substring(f + 1);
		if (streamName.length() <= 0) return (RESULT_INVALID_CHANNEL);
		// No _result can match until createStream is sent again, because the match needs an id
		// above zero.
		createStreamTransactionId = -1;

		return (connect(connectUrl.substring(0, f)));
	}

	public long reset() {
		return (close());
	}
	
	// connect override to send additional data
	@Override
	protected long sendPacket(AmfPayload p) {
		// Needs at least three values with an object third, or get(2) throws.
		p.values.get(2).children.add(new AmfValue((double)15, "capabilities"));
		p.values.get(2).children.add(new AmfValue((double)3191, "audioCodecs"));
		p.values.get(2).children.add(new AmfValue((double)252, "videoCodecs"));
		p.values.get(2).children.add(new AmfValue((double)1, "videoFunction"));
		
		return (super.sendPacket(p));
	}
	
	@Override
	protected long handleControlChunk(Chunk v) {
		logPacket("process", v);
		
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

			AmfPayload p = new AmfPayload(); // createStream
			// Saved so that the reply carrying this transaction id can be told apart from other
			// _result messages.
			createStreamTransactionId = nextTransactionId();
			p.values.add(new AmfValue("createStream"));
			p.values.add(new AmfValue(createStreamTransactionId));
			p.values.add(new AmfValue(AmfType.ValNull));
			c = new Chunk();
			c.index = 3;
			c.messageType = 20;
			c.data = p.encode();
			enqueueChunk(c);
		} else if (v.messageType == 20) { // command message
			AmfPayload p = new AmfPayload();
			result = p.parse(v.data);
			if (result < 0) return (result);

			if (p.values.size() <= 0 
					|| p.values.get(0).type != AmfType.ValString) return (RESULT_OK);

			if (p.values.get(0).stringValue.compareTo("_result") == 0) {
				// Only a _result shaped as number, null, number whose first number equals the
				// saved createStream id is used; any other reply is ignored and the method returns
				// RESULT_OK.
				if (p.values.size() >= 4 &&
					p.values.get(1).type == AmfType.ValNumber &&
					p.values.get(2).type == AmfType.ValNull &&
					p.values.get(3).type == AmfType.ValNumber &&
					createStreamTransactionId > 0 &&
					p.values.get(1).number == createStreamTransactionId) {
					// new stream id
					messageStreamId = (long)p.values.get(3).number;

					// send play
					AmfPayload sp = new AmfPayload();
					sp.values.add(new AmfValue("play"));
					// Sent with transaction id 0.
					sp.values.add(new AmfValue((double)0));
					sp.values.add(new AmfValue(AmfType.ValNull));
					sp.values.add(new AmfValue(streamName));
					sp.values.add(new AmfValue((double)-1000));
					sp.values.add(new AmfValue((double)-1000));
					Chunk c = new Chunk();
					// Stream-level commands travel on chunk index 4, tagged with the stream id
					// that was just received.
					c.index = 4;
					c.messageType = 20;
					c.messageStreamId = messageStreamId;
					c.data = sp.encode();
					enqueueChunk(c);

					// Set under stateLock, the lock used elsewhere for state flags.
					synchronized(stateLock) {
						playing = true;
					}
				}
			} 
		} 

		return (RESULT_OK);
	}

	@Override
	protected void logEvent(String sOp, String sCode, String sDesc) {
		// Printed first, then passed on to the base handler.
		System.out.println(String.format("connection - op: %s, code: %s, desc: %s", sOp, sCode, sDesc));
		super.logEvent(sOp, sCode, sDesc);
	}
}
