/**
 * One queued command with its url and rect strings and the ScreenShareThread it belongs to.
 */
class StreamRequest {
	public StreamCommand command = StreamCommand.start;
	public String url;
	public String rect;
	final ScreenShareThread owner;
	StreamRequest(ScreenShareThread owner, StreamCommand command, String url, String rect) {
		this.owner = owner;
		this.command = command;
		this.url = url;
		this.rect = rect;
	}
}
