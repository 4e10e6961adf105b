/*
 * Holds per-stream chunk state: 64 chunk lists in streams, a list of Chunk entries, a shared
 * buffer and a timestamp. reset returns all of these to empty or zero.
 */
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Vector;

public class BufferPool {

    public ByteBuffer buffer;
    public int count;
    public Vector<ArrayList<Chunk>> streams;
    public Vector entries;
    public long timestamp;

    BufferPool() {
        this.timestamp = 0L;
        // The Vectors start with room for 64 and grow by one at a time. streams is filled with 64
        // empty lists so that indexes 0 to 63 can be used at once, while entries starts empty.
        this.streams = new Vector(64, 1);
        for (int i = 0; i < 64; i++) {
            this.streams.add(new ArrayList());
        }
        this.entries = new Vector(64, 1);
        if (this.buffer != null) {
            this.buffer.position(0);
            this.buffer.limit(0);
        }
    }

    /**
     * Empties the buckets and the buffer and zeroes every entry, including the incoming-state
     * fields that Chunk.reset leaves alone.
     */
    public void reset() {
        for (int i = 0; i < this.streams.size(); i++) {
            this.streams.get(i).clear();
        }
        if (this.buffer != null) {
            this.buffer.position(0);
            this.buffer.limit(0);
        }
        this.timestamp = 0L;
        for (int i = 0; i < this.entries.size(); i++) {
            ((Chunk) this.entries.get(i)).reset();
            ((Chunk) this.entries.get(i)).timeDelta = 0L;
            ((Chunk) this.entries.get(i)).messageLength = 0L;
            ((Chunk) this.entries.get(i)).extendedTime = 0;
            ((Chunk) this.entries.get(i)).offset = 0L;
        }
    }
}
