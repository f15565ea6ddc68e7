import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

// Class: CFrame
// A Frame that can center itself and handle its own window events.
// Closing it disposes it; dixie closes the whole program instead.
public class CFrame extends Frame implements WindowListener {

	// Method: center
	// Called: by subclasses once they are packed
	public void center () {
	Dimension frameSize = getSize();
	Dimension screenSize = getToolkit().getScreenSize();
		setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
	}

	public void windowClosing(WindowEvent we) { dispose(); }
	public void windowOpened(WindowEvent we) { }
	public void windowClosed(WindowEvent we) { }
	public void windowIconified(WindowEvent we) { }
	public void windowDeiconified(WindowEvent we) { }
	public void windowActivated(WindowEvent we) { }
	public void windowDeactivated(WindowEvent we) { }
}
