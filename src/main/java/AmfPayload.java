/*
 * Holds an ordered list of AMF values: parse appends values read from the buffer until it is used
 * up or one fails, and encode writes them all, in order, into one buffer.
 */
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class AmfPayload {
	// encoding
	public ArrayList<AmfValue> values = new ArrayList<AmfValue>();

	// parsing	
	public long parse(ByteBuffer b) {
		int result = 0;
		while(b.position() < b.limit()) {
			AmfValue v = new AmfValue();
			result = v.parse(b, false);
			if(result < 0) break;
			
			values.add(v);
		}
		
		// Values parsed before a failure stay in the list.
		if(result < 0) return(-1);
		return(0);
	}

	public ByteBuffer encode() {
		// Starts as null, so the first value's encode call receives null.
		ByteBuffer b = null;
		for(int i = 0; i < values.size(); i++) {
			b = values.get(i).encode(b, false);
		}
		
		return (b);
	}
}
