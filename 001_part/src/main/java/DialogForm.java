import java.awt.Button;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Class: DialogForm
// The body of an InputDialog: the prompt, a text field and an OK button
class DialogForm extends Panel implements ActionListener {
	private InputDialog thisParent; //The dialog that gets the text
	private TextField input = new TextField(30);

	// Method: DialogForm Constructor
	// Called: by InputDialog
	public DialogForm(InputDialog thisParent, String prompt) {
		this.thisParent = thisParent;
		Button ok = new Button("OK");
		add(new Label(prompt));
		add(input);
		add(ok);
		input.addActionListener(this); // Enter in the field
		ok.addActionListener(this);
	}

	// Method: actionPerformed
	// Called: by AWT, when OK is pressed
	public void actionPerformed(ActionEvent ae) {
		thisParent.done(input.getText());
	}
}
