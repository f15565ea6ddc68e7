/*
 * AWT window owned by a frame that can center itself on the screen.
 */
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;

public class CWindow extends Window  {

	CWindow (Frame f) { super (f); }

	public void center () {
	Dimension windowSize = getSize();
	Dimension screenSize = getToolkit().getScreenSize();
		// Uses the current size, so size the window first; e.g. (1920-400)/2 gives x=760.
		setLocation((screenSize.width - windowSize.width) / 2, (screenSize.height - windowSize.height) / 2);
	}
}
