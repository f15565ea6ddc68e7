// Class: InputDialog
// Generic class to create a dialog box which gets a text input
class InputDialog extends CFrame {
	private dixie thisParent; //The dixie that initiated the dialog
	private String whyString; //Why dixie wanted the dialog created	
	
	// Method: InputDialog Constructor
	// Called: by dixie
	public InputDialog(dixie thisParent, String whyString) {
		setTitle(whyString);
		this.thisParent = thisParent; //Set up for the return value
		this.whyString=whyString;
		add(new DialogForm(this, whyString)); //What'll go on the window
		pack();
		center();
		show();
	}
	
	// Method: done
	// Called: by DialogForm
	public void done(String inputString) {
		thisParent.commandResponse(whyString, inputString);
		dispose();
	}
}
