/*
 * Reads and writes a tree of typed values in a length-prefixed, big-endian binary format, with one
 * AmfValue per node. parse reads one value from a heap ByteBuffer, optionally preceded by a
 * 2-byte-length name, and recurses into objects and arrays. It returns the position just after the
 * value, or -1 when the bytes run short. encode walks the same tree and returns a new buffer
 * holding the caller's bytes followed by this value's bytes, built up with ensureCapacity and
 * concat. getChild looks up a member by name.
 */
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class AmfValue
{
	/**
	 * Members of objects and ECMA arrays, or elements of strict arrays, in stream order. parse
	 * only appends to this list, so parsing twice into one node adds the members twice.
	 */
	public ArrayList<AmfValue> children = new ArrayList<AmfValue>();
	
	public AmfType type;
	
	/**
	 * Holds the value of a number, and the double part of a date.
	 */
	public double number;
	/**
	 * Holds the 2-byte index of a reference, and also the trailing 2-byte field of a date.
	 */
	public int reference;
	public boolean boolValue;
	public String stringValue;
	public String name;
	
	/**
	 * Set by parse: startPos is where the value began, name included, and typePos is where its
	 * type byte sits. Both stay -1 on values built in code.
	 */
	public int startPos;
	public int typePos;
	
	public boolean parsed;	
	
	AmfValue()
	{
		reset();
	}
	
	/**
	 * A null value leaves the node as ValNull with empty text. A null name keeps the empty name,
	 * so name stays non-null.
	 */
	AmfValue(final String value, final String name)
	{
		reset();
		if (value != null)
		{
			this.type = AmfType.ValString;
			this.stringValue = value;
			
			if (name != null)
				this.name = name;
		}
	}
	
	AmfValue(final String value)
	{
		reset();
		if (value != null)
		{
			this.type = AmfType.ValString;
			this.stringValue = value;
		}
	}
	
	AmfValue(final double value, final String name)
	{
		reset();
		this.type = AmfType.ValNumber;
		this.number = value;
		
		if (name != null)
			this.name = name;
	}
	
	AmfValue(final double value)
	{
		reset();
		this.type = AmfType.ValNumber;
		this.number = value;
	}
	
	AmfValue(final AmfType type)
	{
		reset();
		this.type = type;
	}
	
	/**
	 * Restores the defaults shared by every constructor. name and stringValue start empty rather
	 * than null because encode calls getBytes on both.
	 */
	protected void reset()
	{
		this.type = AmfType.ValNull;
		this.number = 0;
		this.reference = 0;
		this.boolValue = false;
		this.startPos = -1;
		this.typePos = -1;
		this.parsed = false;
		this.name = "";
		this.stringValue = "";
	}
	
	/**
	 * Each read checks the bytes left against the limit first and returns -1 instead of throwing.
	 * A -1 from a nested value aborts the whole parse. On success the buffer stands just after the
	 * value, and that position is returned.
	 */
	public int parse(final ByteBuffer buf, final boolean readName)
	{
		this.startPos = buf.position();
		
		if (readName)
		{
			// A name is a 2-byte big-endian length followed by that many bytes, decoded with the
			// platform default charset. For example, 00 03 and then three ASCII bytes give a
			// 3-character name.
			if (buf.position() > buf.limit() - 2)
				return -1;
			
			int len = (buf.get() & 0xff) << 8 | (buf.get() & 0xff);
			if (buf.position() > buf.limit() - len)
				return -1;
			
			this.name = new String(buf.array(), buf.position(), len);
			buf.position(buf.position() + len);
		}
		
		if (buf.position() > buf.limit() - 1)
			return -1;
		
		this.typePos = buf.position();
		int typeIndex = buf.get() & 0xff;
		// The type byte is used as an index into AmfType.values(); an index past the last constant
		// fails.
		if (typeIndex >= AmfType.values().length)
			return -1;
		this.type = AmfType.values()[typeIndex];
		
		if (type == AmfType.ValNumber)
		{
			if (buf.position() > buf.limit() - 8)
				return -1;
			
			// Numbers are read big-endian. The caller's byte order is restored afterwards, so the
			// buffer's order is left as it came.
			ByteOrder currentOrder = buf.order();
			buf.order(ByteOrder.BIG_ENDIAN);
			
			this.number = buf.getDouble();
			
			buf.order(currentOrder);
		}
		else if (type == AmfType.ValBool)
		{
			if (buf.position() > buf.limit() - 1)
				return -1;
			
			this.boolValue = buf.get() != 0;
		}
		else if (type == AmfType.ValString || type == AmfType.ValLongString || type == AmfType.ValMovieClip)
		{
			if (buf.position() > buf.limit() - 2)
				return -1;
			
			int len = (buf.get() & 0xff) << 8 | (buf.get() & 0xff);
			
			if (type == AmfType.ValLongString)
			{
				if (buf.position() > buf.limit() - 2)
					return -1;
				
				// Long strings carry a 4-byte length, read as two 2-byte halves; the bytes 00 01
				// 00 00 give 65536.
				len = len << 16 | (buf.get() & 0xff) << 8 | (buf.get() & 0xff);
			}
			
			if (buf.position() > buf.limit() - len)
				return -1;
			
			this.stringValue = new String(buf.array(), buf.position(), len);
			buf.position(buf.position() + len);
			
			// Stored as an ordinary string. Encode picks the long form again when the text exceeds
			// 0xffff bytes.
			if (type == AmfType.ValLongString)
				type = AmfType.ValString;
		}
		else if (type == AmfType.ValObject)
		{
			// Object members are named values, read until a member of type ValDataEnd, which ends
			// the object and is not kept.
			while (true)
			{
				AmfValue value = new AmfValue();
				int result = value.parse(buf, true);
				
				if (result < 0)
					return -1;
				
				buf.position(result);
				
				if (value.type == AmfType.ValDataEnd)
					break;
				this.children.add(value);
			}
		}
		else if (type == AmfType.ValECMAarray)
		{
			if (buf.position() > buf.limit() - 4)
				return -1;
			
			int count = (buf.get() & 0xff) << 24 | (buf.get() & 0xff) << 16 | (buf.get() & 0xff) << 8 | (buf.get() & 0xff);
			
			// The count is checked against the bytes left as a quick bound, since every entry
			// takes at least one byte.
			if (count > buf.limit() - buf.position())
				return -1;
			
			int c = 0;
			
			// The declared count does not drive this loop: members are read up to the ValDataEnd
			// marker, however many there are.
			while (true)
			{
				AmfValue value = new AmfValue();
				int result = value.parse(buf, true);
				
				if (result < 0)
					return -1;
				
				buf.position(result);
				
				if (value.type == AmfType.ValDataEnd)
					break;
				this.children.add(value);
				
				c++;
			}
			
			// When fewer members arrived than the count says, ValUndefined entries pad children up
			// to the count. For count 5 with 3 members read, two entries are added.
			while (c < count)
			{
				this.children.add(new AmfValue(AmfType.ValUndefined));
				c++;
			}
		}
		else if (type == AmfType.ValStrictArray)
		{
			if (buf.position() > buf.limit() - 4)
				return -1;
			
			int count = (buf.get() & 0xff) << 24 | (buf.get() & 0xff) << 16 | (buf.get() & 0xff) << 8 | (buf.get() & 0xff);
			
			if (count > buf.limit() - buf.position())
				return -1;
			
			// Elements carry no names, and encode writes them the same way.
			for (int c = 0; c < count; c++)
			{
				AmfValue value = new AmfValue();
				int result = value.parse(buf, false);
				
				if (result < 0)
					return -1;

				buf.position(result);
				this.children.add(value);
			}
		}
		else if (type == AmfType.ValReference)
		{
			if (buf.position() > buf.limit() - 2)
				return -1;
			
			// The reference is only stored as an index; it is not resolved here.
			this.reference = (buf.get() & 0xff) << 8 | (buf.get() & 0xff);
		}
		else if (type == AmfType.ValDate)
		{
			// A date is an 8-byte big-endian double followed by a 2-byte field, which is kept in
			// reference.
			if (buf.position() > buf.limit() - 10)
				return -1;
			
			ByteOrder currentOrder = buf.order();
			buf.order(ByteOrder.BIG_ENDIAN);
			
			this.number = buf.getDouble();
			
			buf.order(currentOrder);
			
			this.reference = (buf.get() & 0xff) << 8 | (buf.get() & 0xff);
		}
		
		return buf.position();
	}
	
	/**
	 * Writes into a scratch buffer grown by ensureCapacity, then returns concat(dest, scratch). So
	 * dest may be null, and the result's position equals its length, ready to pass as dest to the
	 * next encode. Children are written through the same chain, with each call returning a new
	 * buffer.
	 */
	public ByteBuffer encode(final ByteBuffer dest, final boolean writeName)
	{
		ByteBuffer buf = ByteBuffer.allocate(128);
		
		if (writeName)
		{
			// The extra byte is room for the type code. Lengths count the encoded bytes.
			byte[] nameBytes = this.name.getBytes();
			buf = ensureCapacity(buf, buf.position() + 2 + nameBytes.length + 1);
			// The name length goes first, big-endian: the name "ab" is written as 00 02 61 62,
			// followed by the type byte.
			buf.put((byte)((nameBytes.length >> 8) & 0xff));
			buf.put((byte)((nameBytes.length >> 0) & 0xff));
			
			if (nameBytes.length > 0)
				buf.put(nameBytes);
		}
		else
			buf = ensureCapacity(buf, buf.position() + 1);
		
		AmfType localType = type;
		byte[] stringBytes = this.stringValue.getBytes();
		
		// Text over 0xffff encoded bytes cannot fit a 2-byte length, so it is written as a long
		// string with a 4-byte length.
		if (type == AmfType.ValString && stringBytes.length > 0xffff)
			localType = AmfType.ValLongString;
		
		// getCode() supplies this byte, while parse indexes values() by it, so the two must agree
		// for a value to read back as the same type.
		buf.put((byte)localType.getCode());
		
		if (localType == AmfType.ValNumber)
		{
			buf = ensureCapacity(buf, buf.position() + 8);
			buf.order(ByteOrder.BIG_ENDIAN);
			buf.putDouble(this.number);
		}
		else if (localType == AmfType.ValBool)
		{
			buf = ensureCapacity(buf, buf.position() + 1);
			buf.put((byte)(this.boolValue ? 1 : 0));
		}
		else if (localType == AmfType.ValString || localType == AmfType.ValLongString || localType == AmfType.ValMovieClip)
		{
			buf = ensureCapacity(buf, buf.position() + stringBytes.length + (localType == AmfType.ValLongString ? 4 : 2));
			
			if (localType == AmfType.ValLongString)
			{
				buf.put((byte)((stringBytes.length >> 24) & 0xff));
				buf.put((byte)((stringBytes.length >> 16) & 0xff));
			}
			
			buf.put((byte)((stringBytes.length >> 8) & 0xff));
			buf.put((byte)((stringBytes.length >> 0) & 0xff));
			
			if (stringBytes.length > 0)
				buf.put(stringBytes);
		}
		else if (type == AmfType.ValObject)
		{
			for (int c = 0; c < this.children.size(); c++)
				buf = this.children.get(c).encode(buf, true);
			// Ends the member list with an empty name (00 00) followed by the ValDataEnd type
			// byte, which is where parse stops.
			buf = new AmfValue(AmfType.ValDataEnd).encode(buf, true);
		}
		else if (type == AmfType.ValECMAarray)
		{
			// The count written includes every child, even the ValUndefined padding with empty
			// text that the loop below leaves out; parse rebuilds that padding from the count.
			buf = ensureCapacity(buf, buf.position() + 4);
			buf.put((byte)((this.children.size() >> 24) & 0xff));
			buf.put((byte)((this.children.size() >> 16) & 0xff));
			buf.put((byte)((this.children.size() >> 8) & 0xff));
			buf.put((byte)((this.children.size() >> 0) & 0xff));
			
			for (int c = 0; c < this.children.size(); c++)
			{
				if (this.children.get(c).type == AmfType.ValUndefined && this.children.get(c).stringValue.length() == 0)
					continue;
				buf = this.children.get(c).encode(buf, true);
			}
			
			buf = new AmfValue(AmfType.ValDataEnd).encode(buf, true);
		}
		else if (type == AmfType.ValStrictArray)
		{
			buf = ensureCapacity(buf, buf.position() + 4);
			buf.put((byte)((this.children.size() >> 24) & 0xff));
			buf.put((byte)((this.children.size() >> 16) & 0xff));
			buf.put((byte)((this.children.size() >> 8) & 0xff));
			buf.put((byte)((this.children.size() >> 0) & 0xff));
			
			for (int c = 0; c < this.children.size(); c++)
				buf = this.children.get(c).encode(buf, false);
		}
		else if (type == AmfType.ValReference)
		{
			buf = ensureCapacity(buf, buf.position() + 2);
			buf.put((byte)((this.reference >> 8) & 0xff));
			buf.put((byte)((this.reference >> 0) & 0xff));
		}
		else if (type == AmfType.ValDate)
		{
			buf = ensureCapacity(buf, buf.position() + 10);
			buf.order(ByteOrder.BIG_ENDIAN);
			buf.putDouble(this.number);
			
			buf.put((byte)((this.reference >> 8) & 0xff));
			buf.put((byte)((this.reference >> 0) & 0xff));
		}
		
		return concat(dest, buf);
	}
	
	/**
	 * Joins the written parts of two buffers. Each input's limit is set to its position and it is
	 * rewound, so both inputs are left flipped. For inputs of 5 and 3 bytes, the result is 8 bytes
	 * long with position 8. A null input adds nothing.
	 */
	static protected ByteBuffer concat(final ByteBuffer buf1, final ByteBuffer buf2)
	{
		int len = 0;
		
		if (buf1 != null)
		{
			len += buf1.position();
			buf1.limit(buf1.position());
			buf1.position(0);
		}
		
		if (buf2 != null)
		{
			len += buf2.position();
			buf2.limit(buf2.position());
			buf2.position(0);
		}
		
		ByteBuffer buf = ByteBuffer.allocate(len);
		if (buf1 != null)
			buf.put(buf1);
		if (buf2 != null)
			buf.put(buf2);
		
		return buf;
	}
	
	/**
	 * Returns buf when it can already hold capacity bytes, with its limit set to that. Otherwise
	 * it returns a new buffer of exactly capacity, with the bytes before buf's position copied in.
	 * Buffers from concat have no spare room, so appending to one always reallocates.
	 */
	static protected ByteBuffer ensureCapacity(final ByteBuffer buf, final int capacity)
	{
		if (buf == null || buf.capacity() < capacity)
		{
			ByteBuffer out = ByteBuffer.allocate(capacity);
			if (buf != null)
			{
				out.put(buf.array(), 0, buf.position());
			}
			return out;
		}
		
		buf.limit(capacity);
		
		return buf;
	}
	
	/**
	 * A linear search that returns the first child whose name matches exactly, or null. Padding
	 * entries and strict-array elements have the empty name, so an empty key matches them.
	 */
	public AmfValue getChild(final String name)
	{
		for (int c = 0; c < this.children.size(); c++)
		{
			if (this.children.get(c) != null && this.children.get(c).name.compareTo(name) == 0)
				return this.children.get(c);
		}
		
		return null;
	}
}
