import java.awt.Toolkit;
import java.awt.event.WindowEvent;

// Starts the program as its main does, and closes its window, as a user
// would, when a line comes in on standard input
public class CloseWindow {
	public static void main(String[] args) throws Exception {
		dixie program = new dixie();
		System.in.read();
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
			new WindowEvent(program, WindowEvent.WINDOW_CLOSING));
	}
}
