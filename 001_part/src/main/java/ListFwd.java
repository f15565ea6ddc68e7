// Class: ListFwd
// e-mail forwarding/reflecting extension

public class ListFwd extends Extension implements Runnable {
	dixie log;
	String thisDomain;
	String to;
	String from;
	String letter;
	String data;

	// Method: execute
	public void execute(dixie log, String thisDomain, String to, 
							  String from, String letter, String data) {

		this.log = log;
		this.thisDomain = thisDomain;
		this.to = to;
		this.from = from;
		this.letter = letter;
		this.data = data;

			// Arguments go into fields that run reads, so a second execute on the same instance
			// before run finishes would overwrite them.
			new Thread(this).start();
	}

	public void run() {
	    String listservFile = getFile("listserv");

	    try {
		for(int counter=0; 
		    counter<numberOfLines(listservFile); 
		    counter++) {

		    String line = getLine(listservFile, counter);
		    
		    // Each listserv line starting with data and a space gets its own Forwarder addressed
		    // to argument(line). An exception part way through ends the loop and skips the
		    // remaining lines.
		    if(line.startsWith(data + " "))
		        new Forwarder(thisDomain,
							argument(line),
							from,
							letter,
							log,
							"ListFwd to " + argument(line),
							null,false);
		}
	    }
	    catch(Exception e) {
		// Something wrong in the file
		return;
	    }
	}
}
