/*
 * Checks that AmfPayload and AmfValue encode and parse back without loss. Payloads are encoded,
 * rewound and parsed again through roundTrip, and then their values, types and named children are
 * compared. A strict array must parse from hand-written bytes and re-encode to exactly those
 * bytes. A payload cut short must make parse return -1.
 */
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * The AMF0 rules that the connection rests on.
 */
public class AmfTest {
	/**
	 * Rewinds to position 0 first, because parse reads from the buffer's position. Compares
	 * parse's result code with expected, which every caller here sets to 0.
	 */
	static AmfPayload roundTrip(AmfPayload p, long expected) {
		ByteBuffer b = p.encode();
		b.position(0);
		AmfPayload q = new AmfPayload();
		assertEquals(expected, q.parse(b));
		return (q);
	}

	@Test
	public void valuesRoundTrip() {
		AmfPayload p = new AmfPayload();
		p.values.add(new AmfValue("connect"));
		p.values.add(new AmfValue(1.5));
		p.values.add(new AmfValue(AmfType.ValNull));
		AmfValue o = new AmfValue(AmfType.ValObject);
		o.children.add(new AmfValue("live", "app"));
		// Non-ASCII text in both the name and the value checks that multi-byte characters survive
		// encoding and decoding.
		o.children.add(new AmfValue("gr\u00f6\u00dfe", "ma\u00df"));
		p.values.add(o);
		AmfValue a = new AmfValue(AmfType.ValECMAarray);
		a.children.add(new AmfValue(320, "width"));
		p.values.add(a);

		AmfPayload q = roundTrip(p, 0);
		assertEquals(5, q.values.size());
		assertEquals("connect", q.values.get(0).stringValue);
		assertEquals(1.5, q.values.get(1).number, 0);
		assertEquals(AmfType.ValNull, q.values.get(2).type);
		assertEquals("live", q.values.get(3).getChild("app").stringValue);
		assertEquals("gr\u00f6\u00dfe", q.values.get(3).getChild("ma\u00df").stringValue);
		assertEquals(AmfType.ValECMAarray, q.values.get(4).type);
		assertEquals(320, q.values.get(4).getChild("width").number, 0);
	}

	@Test
	public void longStringsRoundTrip() {
		// 0x10001 characters is more than a 16-bit length field can count, so this round trip
		// reaches past the short-string size that 200 stays within.
		for (int length : new int[] {200, 0x10001}) {
			AmfPayload p = new AmfPayload();
			p.values.add(new AmfValue("x".repeat(length)));
			// A value after the string proves that parsing stops exactly where the string ends.
			p.values.add(new AmfValue(7));
			AmfPayload q = roundTrip(p, 0);
			assertEquals(length, q.values.get(0).stringValue.length());
			assertEquals(7, q.values.get(1).number, 0);
		}
	}

	@Test
	public void strictArraysCarryNoNames() {
		// [1, true] as AMF0 writes it: count, then bare values
		byte[] data = {10, 0, 0, 0, 2, 0, 0x3f, (byte)0xf0, 0, 0, 0, 0, 0, 0, 1, 1};
		AmfValue a = new AmfValue();
		// parse must report how many bytes it consumed, here the whole array.
		assertEquals(data.length, a.parse(ByteBuffer.wrap(data), false));
		assertEquals(1, a.children.get(0).number, 0);
		assertEquals(true, a.children.get(1).boolValue);
		ByteBuffer b = a.encode(null, false);
		// Getting identical bytes back shows that the children are written as bare values, with no
		// names.
		assertEquals(ByteBuffer.wrap(data), b.flip());
	}

	@Test
	public void dataCutShortFails() {
		AmfPayload p = new AmfPayload();
		p.values.add(new AmfValue("onStatus"));
		ByteBuffer b = p.encode();
		b.position(0);
		// Dropping the last 3 bytes leaves the string incomplete.
		b.limit(b.limit() - 3);
		assertEquals(-1, new AmfPayload().parse(b));
	}
}
