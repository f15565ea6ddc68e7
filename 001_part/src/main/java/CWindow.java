import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;

public class CWindow extends Window  {

	CWindow (Frame f) { super (f); }

	public void center () {
	Dimension screenSize = getSize();
	Dimension centerSize = getToolkit().getScreenSize();
		setLocation((centerSize.width - screenSize.width) / 2, (centerSize.height - screenSize.height) / 2);
	}
}
