/**
 * Lists the AMF value types, each tied to the numeric code that getCode returns; ValDataEnd marks
 * the end of an object.
 */
public enum AmfType {
	ValNumber(0),  // (double)
	ValBool(1), // (unsigned char)
	ValString(2), // (std:string)
	ValObject(3), // (ArrayList<AmfValue>)
	ValMovieClip(4), 
	ValNull(5),
	ValUndefined(6),
	ValReference(7),
	ValECMAarray(8), 
	ValDataEnd(9), // Object end marker
	ValStrictArray(10), 
	ValDate(11),
	ValLongString(12);

	private final int code;

	final int getCode() {
		return code;
	}

	AmfType(int code) {
		this.code = code;
	}
}
