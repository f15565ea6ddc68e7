// Class: Listserv. 
public class Listserv extends Extension implements Runnable {
    dixie log;
    String thisDomain;
    String to;
    String from;
    String letter;
    String data;
    /**
     * Written into each extend entry made by create, so mail to a new list is handled by the
     * ListFwd extension.
     */
    String fwdExtension = "ListFwd";

    public void execute(dixie log, String thisDomain, String 
			to, String from, String letter, String data) {

	this.log = log;
	this.thisDomain = thisDomain;
	this.to = to;
	this.from = from;
	this.letter = letter;
	this.data = data;
			
	new Thread(this).start();
    }

    public void run() {
	StringBuffer output = new StringBuffer();
	boolean isUser = false;

	int counter = 0;
	String line;
	String extendFile;
	String listservFile;
	String usersFile;
	
	// Both lines are inserted at position 0, so From ends up above To; the Subject line and a
	// blank line are appended after them to close the header.
	output.insert(0,"To: " + from + cr);
	output.insert(0,"From: " + to + cr);
	output.append("Subject: Listserv Results (Auto Response)" + cr + cr);

	try {
	    // This for prohibits infinite loops!
	    for(counter=0; counter < numberOfLines(letter); counter++) {
				
			// The files are reread for every letter line, so a later command sees changes saved by
			// earlier commands in the same letter.
			listservFile = getFile("listserv");
			extendFile = getFile("extend");
			usersFile = getFile("users");
			line = getLine(letter, counter);

			// HELP message
			if( line.startsWith("help") ) {
			    output.append(getFile("listserv.hlp"));

			// Authorization
			} else if( line.startsWith("user") ) {
			    output.append(">" + argument(line) + "<" + cr);
	
			    // A successful user line sets isUser, which create and remove need later in the
			    // same letter.
			    if(lineInFile("users", argument(line))) {
						output.append("Authorization accepted" + cr);
						isUser = true;
			    } else {
						output.append("Authorization denied!" + cr);
						output.append("Remainder of letter will be ignored." + cr);
						// Setting counter to the line count ends the loop after this pass, so the
						// rest of the letter is ignored.
						counter = numberOfLines(letter);
			    }
			
			// trying to subscribe	
			} else if( line.startsWith("subscribe") ) {
			    output.append(">" + getLine(letter,counter) + cr);
			    
			    // A group exists when extend contains its name followed by a comma, which is the
			    // form create writes.
			    if(inFile("extend", argument(line) + ",")) {
					output.append("You are now subscribed to " + 
							  argument(line) + cr);

					StringBuffer listservBuff = new StringBuffer(listservFile);
		
					// A subscription line is "group address"; unsubscribe and ListFwd match it by
					// the group name followed by a space.
					listservBuff.append(argument(line) + " " + from + cr);
					
					saveFile("listserv", listservBuff.toString());
		
					String welcomeMsg = getFile("subscrib.txt");
					
					// The welcome letter is sent only when subscrib.txt is not empty.
					if(welcomeMsg.length() > 0)
					    new Forwarder(thisDomain,
								  from,
								  to, 
								  welcomeMsg,
								  log,
								  "Listserv to " + from +
								  "(welcome)",
								  null,false);
			    }
			    else //No such group
					output.append("Could not subscribe you to " +
								  argument(line) + 
								  ": no such group." +
								  cr);
			    
			// trying to unsubscribe
			} else if( line.startsWith("unsubscribe")) {
			    output.append(">" + getLine(letter,counter) + cr);

			    if(removeFrom("listserv",argument(line) + " " + from))	
					output.append("You are now unsubscribed from " +
								  argument(line) + cr);
			    else
					output.append("Could not unsubscribe you from " +
								  argument(line) + ": no such group." +
								  cr);
							
			// trying to create
			} else if( line.startsWith("create")) {
			    if(isUser) {
					boolean oops = false;
	
					output.append(">" + getLine(letter,counter) + cr);
					
					if(inFile("extend", argument(line) + ",")) {
						output.append("Could not create " + argument(line) +
								  			": Already exists in extend." + cr);
					    oops = true;
					}
	
					if(inFile("users", argument(line) + "=")) {
					    output.append("Could not create " + argument(line) +
								  ": Already exists in users." + cr);
					    oops = true;
					}	
	
					// The name must be word characters, dots or hyphens. If it passes but either
					// check above set oops, the "Already exists" reply is added as well.
					if(!argument(line).matches("[\\w.-]+"))
					    output.append("Could not create " + argument(line) +
							  ": Not a plain name." + cr);
					else if(!oops) {
					    StringBuffer extendFileBuff=new StringBuffer(extendFile);
						
					    // For a name such as news the entry is "news,ListFwd,news".
					    extendFileBuff.append(argument(line).trim()+
								  "," + fwdExtension + "," +  argument(line) +
								  cr);
		
					    saveFile("extend", extendFileBuff.toString());
					    
					    StringBuffer usersFileBuff=new StringBuffer(usersFile);
			
					    usersFileBuff.append(argument(line) + "=dead\n");
					    
					    saveFile("users", usersFileBuff.toString());

					    output.append("Created " + argument(line) + cr);
					}
					else	
					    output.append("Could not create " + argument(line) +
							  		  ": Already exists." + cr);
			    }
			    else // Not a user
					output.append("Sorry, need authorization." + cr);

			// trying to remove
			} else if( line.startsWith("remove")) {
			    if(isUser) {
					output.append(">" + getLine(letter,counter) + cr);
	
					// Subscriptions and the users entry are removed only when an extend entry for
					// the group was found and removed.
					if(removeFrom("extend",argument(line) + ",")) {
					    removeFrom("listserv",argument(line) + " ");
					    removeFrom("users", argument(line) + "=");
					    output.append("Removed " + argument(line) + cr);
						} else 
					    output.append("Could not remove " + argument(line) + "." +
							  			  cr);
			    }
			    else // Not a user
					output.append("Sorry, need authorization." + cr);
			}
	    }
       	}
	catch(Exception e) {
		// An exception stops command processing, but the reply gathered so far is still sent
		// below.
		;
	}	

	// The reply goes back to the sender, with the list address as its from.
	new Forwarder(thisDomain, from, to, output.toString(), log, 
				  "Listserv to " + from, null, false);
    }
}
