import java.nio.ByteBuffer;

public class Chunk {

    public ByteBuffer data;
    public long messageStreamId;
    public long time;
    public int index;
    public short messageType;
    public long timeDelta = 0;
    public long messageLength = 0;
    public short extendedTime = 0;
    public long offset = 0;

    Chunk() {
        this.reset();
    }

    /**
     * Clears only the payload fields; timeDelta, messageLength, extendedTime and offset stay as set.
     */
    void reset() {
        this.data = null;
        this.messageStreamId = 0;
        this.time = 0;
        this.index = -1;
        this.messageType = 0;
    }
}
