/*
 * Wraps a native H.264 encoder loaded through JNI and turns its output into byte buffers with a
 * four-byte prefix. A static block copies the platform library from the class path to a temp file
 * and loads it. configure must run first: it opens the native encoder and builds an AVC decoder
 * configuration record from the encoder's header data. encodeFrame then fetches each encoded
 * frame, rewriting Annex B start codes into four-byte NAL lengths when needed. getState, getBuffer
 * and getTimestamp expose the result of the latest configure or encodeFrame call.
 */
import java.nio.ByteBuffer;

public class CH264Codec extends VideoEncoder {
	static { // load native codec library
		// extract the platform library to the temp folder and load it from there
		String os_name = System.getProperty("os.name").toUpperCase();
		String res_name = "";
		java.net.URL res_url = null;
		if (os_name.startsWith("WINDOWS")) {
			res_name = "jsc264.dll";
		} else if (os_name.startsWith("MAC")) {
			res_name = "libjsc264.jnilib";
		} else if (os_name.startsWith("LINUX")) {
			res_name = "libjsc264.so";
		}
		if (res_name.length() > 0){
			res_url = CH264Codec.class.getResource("h264/" + res_name);
		}
		if (res_url != null) {
			System.out.println(String.format("libsrc: %s", res_url.toString()));
	
			int err = 0;
			java.io.InputStream in = null;
			java.io.File fdst = null;
			java.io.FileOutputStream out = null;
			try {
				in = res_url.openStream();
				String spath = System.getProperty("java.io.tmpdir");
				// The temp file name starts with jsc and ends with the library name, so the
				// platform suffix is kept, and deleteOnExit removes the file when the JVM exits.
				fdst = java.io.File.createTempFile("jsc", res_name, new java.io.File(spath));
				fdst.deleteOnExit();
			} catch (java.io.IOException e) {
				err = -1;
				e.printStackTrace();
			}
	
			// open output file
			if (0 == err) {
				try {
					out = new java.io.FileOutputStream(fdst);
				} catch (java.io.IOException e) {
					err = -1;
					e.printStackTrace();
				}
			}
			if (0 == err) { // copy resource to file
				try {
					byte[] buffer = new byte[1024];
					// Copies in 1024-byte chunks until read returns -1 at end of stream.
					int cnt = in.read(buffer);
					while (cnt != -1) { // until end of file
						out.write(buffer, 0, cnt);
						cnt = in.read(buffer);
					}
					out.close();
					in.close();
				} catch (java.io.IOException e) {
					err = -1;
					e.printStackTrace();
				}
			}
			// Runs on every path, so streams opened before a failure get closed too; on success
			// they were already closed above.
			try { // release both on the failed paths too
				if (out != null) out.close();
				if (in != null) in.close();
			} catch (java.io.IOException e) {
				e.printStackTrace();
			}
			// err is only ever 0 or -1, so the library is loaded only when every step above
			// succeeded.
			if (err >= 0) { // can load library
				  System.load(fdst.getAbsolutePath());
			 }
		} else {
			System.out.println("H264 encoding not available, please contact author to compile version for your platform");
		}
		
	}
	
	/**
	 * Zero means no native encoder is open; configure and finalize both test it before closing.
	 */
	protected long nativeHandle = 0;
	/**
	 * Reported by getState: 1 after configure, then whatever nativeEncode returned for the last
	 * frame.
	 */
	protected int encodedSize = 0;
	protected long timestamp = 0;
	/**
	 * Set by configure when the encoder output uses start codes rather than a configuration
	 * record, so encodeFrame knows to convert each frame.
	 */
	protected boolean annexB = false;
	protected ByteBuffer outputBuffer = null;
	
	private native long nativeInit(int width, int height, int msPerFrame, int maxBitrate, int maxKeyFrameInt, int profileLevel, int threads);
	private native int nativeEncode(long handle, int[] pixels, long timestamp);
	private native byte[] nativeGetData(long handle);
	private native long nativeGetTimestamp(long handle);
	private native void nativeClose(long handle);
	
	@Override
	protected void finalize() {
		if (nativeHandle != 0) {
			nativeClose(nativeHandle);
			// Zeroing the handle after closing stops a later call from closing it twice.
			nativeHandle = 0;
		}
	}

	@Override
	public long configure(int width, int height, int msPerFrame, 
			int maxBitrate, int msBetweenKeyFrames, int[] param) {
		// Closing any earlier encoder first lets configure be called again with new settings.
		if (nativeHandle != 0) {
			nativeClose(nativeHandle);
			nativeHandle = 0;
		}
		// param[0] and param[1], when present, override these defaults; a null or shorter array
		// keeps them.
		int profileLevel = -1; // H.264 profile and level
		int maxNumberOfThreads = 0; // max number of threads
		if (param != null) {
			if (param.length >= 1) profileLevel = param[0];
			if (param.length >= 2) maxNumberOfThreads = param[1];
		}
		nativeHandle = nativeInit(width, height, msPerFrame, maxBitrate, msBetweenKeyFrames, profileLevel, maxNumberOfThreads);
		if (nativeHandle == 0) return RtmpClient.RESULT_TIMEOUT;
		byte[] convData = nativeGetData(nativeHandle);
		
		// check format
		annexB = false;
		// A configuration record begins with version byte 1, so any other first byte is taken as
		// Annex B data.
		if (convData.length > 0 && convData[0] != 1) {
			annexB = true; 
		}
		
		// save decoder configuration
		outputBuffer = ByteBuffer.allocate(4+11+convData.length);
		outputBuffer.put((byte)0);
		outputBuffer.put((byte)0);
		outputBuffer.put((byte)0);
		outputBuffer.put((byte)0);
		writeAvcDecoderConfig(outputBuffer, convData);
		// Setting the limit at the written end and the position to zero lets readers see exactly
		// the bytes written.
		outputBuffer.limit(outputBuffer.position());
		outputBuffer.position(0);
		// A nonzero state tells callers the configuration buffer is ready to fetch.
		encodedSize = 1;
				
		return 0;
	}
	
	@Override
	public long encodeFrame(int[] pixels, long timestamp) {
		encodedSize = nativeEncode(nativeHandle, pixels, timestamp);
		if (encodedSize > 0) {
			byte[] convData = nativeGetData(nativeHandle);
			if (annexB) {
				// Four prefix bytes and one spare, plus a third more than the input as room for
				// four-byte lengths replacing start codes.
				outputBuffer = ByteBuffer.allocate(1 + 4+convData.length*4/3);
			} else {
				outputBuffer = ByteBuffer.allocate(4 + convData.length);
			}
			// Frames begin with 1 and three zero bytes, where the configuration buffer began with
			// 0.
			outputBuffer.put((byte)1);
			outputBuffer.put((byte)0);
			outputBuffer.put((byte)0);
			outputBuffer.put((byte)0);
			if (annexB) {
				writeNalUnits(outputBuffer, convData);
			} else {
				outputBuffer.put(convData);
			}
			outputBuffer.limit(outputBuffer.position());
			outputBuffer.position(0);
			// The timestamp comes from the encoder for the data just fetched, not from the
			// argument.
			this.timestamp = nativeGetTimestamp(nativeHandle);
		} else {
			// With no encoded data the previous buffer is dropped, so getBuffer returns null until
			// a frame produces output.
			outputBuffer = null;
		}
		return 0;
	}

	@Override
	public long getState() {
		return encodedSize;
	}

	@Override
	public ByteBuffer getBuffer() {
		return outputBuffer;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	protected int writeAvcDecoderConfig(ByteBuffer destBuf, byte[] data) {
		// Input of six bytes or fewer writes nothing.
		if (data.length > 6) {
			// detect Annex B start code
			long abcd = data[0] << 24 | data[1] << 16 | data[2] << 8 | data[3];
			long abc = data[0] << 16 | data[1] << 8 | data[2];
			// A three- or four-byte start code at the front marks Annex B data; anything else is
			// copied unchanged.
			if (abcd == 1 || abc == 1) {
				// convert to MP4
				ByteBuffer bb = ByteBuffer.allocate(1+data.length*4/3);
				int spsLength = 0;
				int ppsLength = 0;
				int spsOffset = 0;
				int ppsOffset = 0;
				// After conversion each NAL sits behind a four-byte big-endian length, which the
				// loop below walks.
				writeNalUnits(bb, data);
				bb.limit(bb.position());
				bb.position(0);
				while (bb.position() < bb.limit()) {
					int cnt = 4;
					int lenNAL = ((bb.get(bb.position()+0)&0x000000FF)<<24)|
						((bb.get(bb.position()+1)&0x000000FF)<<16)|
						((bb.get(bb.position()+2)&0x000000FF)<<8)|
						((bb.get(bb.position()+3)&0x000000FF)<<0);
					// The low five bits of the NAL header byte give the unit type.
					byte headerByte = (byte)(bb.get(bb.position()+4) & 0x1F);
					// SPS 
					if (headerByte == 7) {
						spsLength = lenNAL;
						// Offsets point at the NAL header byte, so spsOffset+1 to +3 below are the
						// profile, constraint and level bytes of the SPS.
						spsOffset = bb.position() + 4;
					}
					else 
					// PPS 
					if (headerByte == 8) {
						ppsLength = lenNAL;
						ppsOffset = bb.position() + 4;
					}
					// move to next NAL
					bb.position(Math.min(bb.position()+lenNAL+cnt, bb.limit()));
				}
				// convert SPS and PPS to decoder configuration
				if (spsOffset == 0) {
					System.out.println("no sps");
				}
				if (ppsOffset == 0) {
					System.out.println("no pps");
				}
				// header
				destBuf.put((byte)1);
				// profile and level
				destBuf.put(bb.get(spsOffset+1));
				destBuf.put(bb.get(spsOffset+2));
				destBuf.put(bb.get(spsOffset+3));
				// length size 0..3 translate to 1..4
				destBuf.put((byte)0xFF);
				// num SPS
				destBuf.put((byte)0xE1);
				// The 0xFF written above sets length size 4, matching writeNalUnits, and 0xE1
				// declares one SPS; lengths are 16-bit big-endian.
				destBuf.put((byte)((spsLength >> 8) & 0xFF));
				destBuf.put((byte)(spsLength & 0xFF));
				destBuf.put(bb.array(), spsOffset, spsLength);
				// num PPS
				destBuf.put((byte)1);
				destBuf.put((byte)((ppsLength >> 8) & 0xFF));
				destBuf.put((byte)(ppsLength & 0xFF));
				destBuf.put(bb.array(), ppsOffset, ppsLength);
			} else {
				destBuf.put(data);
			}
		}
		
		return 0;
	}
	
	int findStartCode(byte[] data, int offset) {
		// Matches only the pattern 0 0 1; one starting in the last three bytes is not found, and
		// data.length is returned when none is.
		while (offset < data.length-3) {
			if (data[offset+0] == 0 && data[offset+1] == 0 && data[offset+2] == 1) return offset; 
			offset++;
		}
		return data.length;
	}
	
	/**
	 * For 00 00 00 01 67 AA BB 00 00 01 68 CC: the first match is at 1, skipping gives start 4,
	 * the next match is at 7, so 00 00 00 03 67 AA BB is written; then start 10 finds none, end
	 * 12, giving 00 00 00 02 68 CC.
	 */
	void writeNalUnits(ByteBuffer destBuffer, byte[] data) {
		int start = findStartCode(data, 0);
		while (start < data.length) {
			// search NAL
			byte dataByte;
			// Skips the zero bytes and the 1 of the start code, leaving start on the NAL header
			// byte.
			do {
				dataByte = data[start];
				start++;
			} while (dataByte == 0);
			
			// find next NAL
			int end = findStartCode(data, start);
			int nalLength = end - start;
			//(NAL length,NAL unit) 
			destBuffer.put((byte)((nalLength>>24)&0xFF));
			destBuffer.put((byte)((nalLength>>16)&0xFF));
			destBuffer.put((byte)((nalLength>> 8)&0xFF));
			destBuffer.put((byte)(nalLength&0xFF));
			destBuffer.put(data, start, end - start);
			
			start = end;
		}
		
	}

	@Override
	public int getCodecId() {
		return 7;
	}
}
