/**
 * Receives streamer events as a type and two string values.
 */
public interface JsCallback {
	public void VHEvent(String type, String value1, String value2);
}
