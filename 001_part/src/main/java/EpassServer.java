/*
 * Serves one password-change session per client socket: it greets with a 200 line, then loops over
 * command lines, remembering the named user and whether that user's old password matched, until
 * quit. The user table is loaded once per connection and handed to saveUsers after each accepted
 * newpass. Every reply starts with 200 on success or 500 on failure or an unknown line.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;

// Class: EpassServer
// The password change server that mail clients use on port 106:
// user NAME, pass OLD, newpass NEW, quit

public class EpassServer extends Server {

    public void runServer(Socket client)
			  throws IOException, SocketException {

	String thisUser = "nobody";
	boolean isUser = false;
	boolean done = false;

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

	sendAndDebug(outSock,"200 " + log.getVersionString() + " password server");

	while( done != true ) {
	    String line = inSock.readLine();

	    debugLog(line);

	    // Only the command word is lowercased; the argument keeps its case, so a new password is
	    // stored exactly as typed.
	    String command = firstWord(line).toLowerCase();
	    String argument = notFirstWord(line);

	    if(command.equals("user")) {
		thisUser = argument.toLowerCase();
		// A new user line clears any earlier match, so newpass needs a fresh matching pass for
		// this name.
		isUser = false;
		sendAndDebug(outSock,"200 Your password please");
	    }

	    // the old password, compared as the POP3 server does
	    else if(command.equals("pass")) {
		String password = users.getProperty(thisUser);

		// An unknown user finds no entry and fails like a wrong password; a stored "old" accepts
		// "OLD".
		if(password != null && password.toLowerCase().equals(argument.toLowerCase())) {
		    sendAndDebug(outSock,"200 Your new password please");
		    isUser = true;
		}
		else {
		    sendAndDebug(outSock,"500 Old password is incorrect");
		    log.write(serverName + ": Illegal user: " + thisUser);
		}
	    }

	    else if(command.equals("newpass") && isUser) {
		users.put(thisUser, argument);
		saveUsers(users);
		sendAndDebug(outSock,"200 Password changed");
	    }

	    else if(command.equals("quit")) {
		sendAndDebug(outSock,"200 Bye");
		done = true;
	    }

	    else {
		// A newpass before a matching pass also lands here and is echoed back, as in "500 newpass
		// x".
		sendAndDebug(outSock,"500 " + line);
	    }
	}
    }

    /**
     * The fields are set before startServer, which is called last.
     */
    public EpassServer(dixie logIn) {
		log = logIn;
		port = 106;
		serverName = "Epass";
		startServer();
    }
}
