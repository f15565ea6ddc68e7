/*
 * Runs a POP3 service on port 110 over a shared Letters store, and runServer handles one client
 * socket at a time. It sends a greeting holding a serverID, then reads lines until QUIT or an
 * empty line and answers each command with +OK or -ERR. USER/PASS or APOP set the session user,
 * checked against the properties from loadUsers. STAT, UIDL, LIST, DELE, TOP and RETR run only
 * once isUser is set, and they find messages by their 1-based position among that user's letters.
 * DELE only marks a letter; QUIT removes the marked letters and saves, while RSET clears the
 * marks.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;
import java.util.Properties;
import java.util.zip.CRC32;

public class Pop3Server extends Server {
    Letters letters;

    void transmitMail(PrintWriter out, String letter) throws IOException {
	// The octet count is the letter's length in chars; the letter is followed by a line holding
	// only a dot.
	sendAndDebug(out,"+OK " + letter.length() + " octets");
	out.print(letter + cr + "." + cr);
	out.flush();
    }

    void result(PrintWriter out, boolean success)
	 throws IOException {
	if(success)
	    sendAndDebug(out,"+OK");
	else
	    sendAndDebug(out,"-ERR Try Again");
    }

    /**
     * With a null user or argument it returns null without replying. A non-numeric or out-of-range
     * number sends -ERR and returns null, so callers just skip on null. Only the first word
     * counts, so "2 5" selects message 2.
     */
    Letters locateLetter(PrintWriter out, String user, 
		    	 String messageNum) throws IOException {
	if((user == null) ||
	   (messageNum == null))
	    return null;

	Letters letter = null;
	try {
	    letter = letters.messageNumber(user,
					    Integer.parseInt(firstWord(messageNum)));
	} catch(NumberFormatException e) {
	}

	if(letter == null)
	    result(out,false);

	return letter;
    }

    /**
     * Builds the same string as Letters.getUid for the same input.
     */
    String uid(String inData) {
	CRC32 crc = new CRC32();
	crc.reset();

	for(int i=0; i<inData.length(); i++) {
	    crc.update(inData.charAt(i));
	}

	StringBuffer hexBuff = new StringBuffer();
	hexBuff.append(Long.toHexString(crc.getValue()));
	hexBuff.append(Integer.toHexString(inData.hashCode()));
	
	return hexBuff.toString();
    }

    public void runServer(Socket client)
			  throws IOException, SocketException {

	String thisUser = "nobody";
	boolean isUser = false;
	boolean done = false;

	String serverID;
	
	BufferedReader inSock = new BufferedReader(new
			    InputStreamReader(client.getInputStream()));

	PrintWriter outSock = new PrintWriter(new OutputStreamWriter(
					      client.getOutputStream()),true);

	Properties users = loadUsers();

	client.setSoTimeout(socketTimeout);
	String clientIP = client.getInetAddress().toString();

	if(Server.monitorConnect)
			log.write(serverName + ": " + clientIP + " connected");
	
	else
			debugLog(serverName + ": " + clientIP + " connected");

	// The greeting's timestamp tag; APOP digests are checked against it together with the stored
	// password.
	serverID = "<" + new Date().toString() + "@" + 
			InetAddress.getLocalHost().toString() + ">";

	sendAndDebug(outSock,"+OK " + 
		 	     InetAddress.getLocalHost().toString() + " " +
			     serverID);

	while( done != true ) {
	    // The whole line is lowercased, so user names, passwords and APOP digests are all compared
	    // in lowercase.
	    String line = inSock.readLine().toLowerCase();

	    // The empty line is still handled below as a command with an empty name, which gets -ERR
	    // before the loop ends.
	    if( line.length() == 0 ) {
		done = true;
	    }

	    debugLog(line);

	    String command = firstWord(line).toLowerCase();
	    String argument = notFirstWord(line).toLowerCase();

	    // User authentication
	    if(command.equals("user")) {
		result(outSock,true);
		thisUser = argument;
		// A new USER clears any earlier login, so PASS must succeed again.
		isUser = false;
	    }

	    // Password authentication
	    else if(command.equals("pass")) {
	        if(users.containsKey(thisUser) && users.getProperty(thisUser,".").toLowerCase().equals(argument)) {
		    result(outSock,true);
		    isUser = true;
		}
		else {
		    result(outSock,false);
		    log.write(serverName + ": Illegal user: " + 
			      thisUser);
		}
	    }

	    // APOP secure authentication
	    else if(command.equals("apop")) {
		thisUser=firstWord(argument);
		isUser = false;
		// An unknown user is hashed with "." as the password, but the containsKey check below
		// still rejects it.
		md5 digest = new md5(serverID + users.getProperty(thisUser,"."));
		digest.calc();

		if(users.containsKey(thisUser) && digest.toString().toLowerCase().equals(notFirstWord(argument).toLowerCase())) {
		    result(outSock,true);
		    isUser = true;
		}
		else {
		    result(outSock, false);
		    log.write(serverName + ": Illegal user: " + 
			      thisUser + " " + argument);
		}
	    }

	    // Read/unread state is not kept, always report 0
	    else if(command.equals("last")) {
		sendAndDebug(outSock,"+OK 0" );
	    }
	    
	    // reset functionality, unmark messages marked for delete
	    else if(command.equals("rset")) {
		letters.unmarkDelete(thisUser);
		result(outSock,true);
	    }

	    // done, delete messages, etc.
	    else if(command.equals("quit")) {
		result(outSock,true);
		// delete already calls save; the extra save schedules one more rewrite.
		letters.delete(thisUser);
		letters.save();
		done = true;
	    }

	    else if(command.equals("noop")) {
		result(outSock,true);
	    }

	    // Without a valid login, every other command is refused
	    else if( !isUser ) {
		log.write(serverName + ": " + thisUser + " tried: " +
			  line);
		result(outSock,false);
	    }

	    // Now the REAL commands start...above was processing & screening

	    else if(command.equals("stat")) {
		Letters letter = letters.first(thisUser);
		int totalOctets = 0;

		while(letter != null) {
		    // getBody(true) has CRLF line ends, so STAT and LIST count each line break as two
		    // octets, which matches what RETR sends.
		    totalOctets += letter.getBody(true).length();
		    letter = letter.nextLetter(thisUser);
		}

		sendAndDebug(outSock,"+OK " + letters.number(thisUser) + " " + 
			totalOctets + " messages/octets");
	    }

			// Unique ID
			else if(command.equals("uidl")) {
				// A bare "uidl" lists every letter's uid and ends with a dot line; with an
				// argument only that message's uid is sent.
				if( line.equals( "uidl" )) {
					result(outSock,true);
					Letters letter = letters.first(thisUser);
					int msgNo = 1;
				    
				    while(letter != null) {
						sendAndDebug(outSock, msgNo + " " +
						letter.uid);
							
						letter=letter.nextLetter(thisUser);
						msgNo++;
				    }
				    
				    sendAndDebug(outSock, ".");
				}	
				else {
				    Letters letter = locateLetter(outSock, thisUser, argument);
				    if(letter != null)
					sendAndDebug(outSock,"+OK " + argument + " " + letter.uid);
				}
			}
	    
	    // Show the number & length of a given message
	    else if(command.equals("list")) {
		if( line.equals( "list" ) ) {
		    result(outSock,true);
		    Letters letter = letters.first(thisUser);
		    int msgNo = 1;

		    while( letter != null ) {
			sendAndDebug(outSock, msgNo + " " +
				     letter.getBody(true).length());
			
			letter = letter.nextLetter(thisUser);
			msgNo++;
		    }

		    sendAndDebug(outSock, ".");
		}
		else {
		    Letters letter = locateLetter(outSock, 
						  thisUser,
						  argument);
		    if(letter != null) {
			sendAndDebug(outSock,"+OK " + argument + " " +
					     letter.getBody(true).length());
		    } 
		}
	    }

	    // Delete a message
	    else if(command.equals("dele")) {
		Letters letter = locateLetter(outSock, thisUser, argument);

		if(letter != null) {
		    letter.markDelete();
		    result(outSock, true);
		}
	    }

	    // Show the top part of a message
	    else if(command.equals("top")) {
		Letters letter = locateLetter(outSock, thisUser, argument);

		if(letter != null) {
		    // For "top 2 5", message 2 is sent with its header and the first 5 body lines.
		    transmitMail(outSock, 
						 letter.top(Integer.parseInt(notFirstWord(argument))));
		}
	    }

	    // Send a whole message
	    else if(command.equals("retr")) {
		Letters letter = locateLetter(outSock, thisUser, argument);

		if(letter != null) {
		    transmitMail(outSock, letter.getBody(true));
		}
	    }

	    // Unknown command from a logged-in user
	    else {
		log.write(serverName + ": " + clientIP + " " +
			  thisUser + " tried: " + line);
		result(outSock,false);
	    }


	}
    }

    public Pop3Server(Letters lettersIn, dixie logIn) {
		letters = lettersIn;
		log = logIn;
		port = 110;
		serverName = "Pop3";
		// Called last, after letters, log, port and serverName are set.
		startServer();
    }
}
