// Class: OutputDialog
// Generic class for cFrames that implement a text output.
class OutputDialog extends CFrame {
	private dixie thisParent; //The dixie that initiated the dialog
	private String whyString; //Why dixie wanted the dialog created
	private Form outData;	

	public void append (String dataLine) {
		outData.append(dataLine);
	}
	
	// Method: OutputDialog Constructor
	// Called: by dixie
	public OutputDialog(dixie thisParent, String whyString) {
		setTitle(whyString);
		this.thisParent = thisParent;
		this.whyString = whyString;
		add(outData=new Form(thisParent));
		pack();
		center();
		show();
		addWindowListener(this);
	}
	
	public void done(String option) {
		thisParent.commandResponse(whyString,option);
		dispose();
	}
}
