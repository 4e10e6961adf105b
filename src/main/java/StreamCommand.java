/**
 * Commands that the applet enqueues for the streaming thread.
 */
public enum StreamCommand {
	start,
	stop,
	movearea,
	exit
}
