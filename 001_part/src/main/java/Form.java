import java.awt.BorderLayout;
import java.awt.Panel;
import java.awt.TextArea;

// Class: Form
// A panel of text lines: the log of the main window and the body of an OutputDialog
class Form extends Panel {
	private TextArea lines = new TextArea(20, 80);

	// Method: Form Constructor
	// Called: by dixie and OutputDialog
	public Form(dixie thisParent) {
		setLayout(new BorderLayout());
		lines.setEditable(false);
		add(lines, BorderLayout.CENTER);
	}

	// Method: append
	// Adds one line
	public void append(String line) {
		lines.append(line + "\n");
	}

	// Method: clearLog
	// Called: by dixie, Monitor > Clear Log
	public void clearLog() {
		lines.setText("");
	}
}
