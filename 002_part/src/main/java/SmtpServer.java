/*
 * SMTP server on port 25 built on Server; the constructor starts listening at once. runServer
 * handles one client session with HELO, NOOP, RSET, QUIT, MAIL, RCPT and DATA. Recipients are
 * collected until the end of DATA. Local recipients, whose domain matches thisDomain or the
 * phantom domain, first trigger any extensions listed in the "extend" file. Their mail is then
 * stored in letters or forwarded according to "fwd". Other recipients are relayed through
 * outgoingSmtp. The phantom domain, outgoing server and connection limit are static and shared by
 * every instance.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;

public class SmtpServer extends Server  {

	static int maxMailServers = 10;
	Letters letters;
	static String outgoingSmtp;
	static String phantomDomain;

	String getPhantomDomain () {
		return phantomDomain; }
	void setPhantomDomain (String newDomain) {
		phantomDomain = newDomain;
		log.write(serverName + ": New phantom domain: " + newDomain);
		}

	int getMaxMailServers () {
		return maxMailServers; }
	void setMaxMailServers (int newMaxMailServers) {
		maxMailServers = newMaxMailServers;
		log.write(serverName + ": New maximum # mail servers: " + newMaxMailServers);
		}

	public static String getOutgoingSmtp () {
		return outgoingSmtp;
		}
	void setOutgoingSmtp (String whichSmtp) {
		outgoingSmtp = whichSmtp;
		log.write(serverName + ": New outgoing server: " + outgoingSmtp);
		}

	/**
	 * Returns field number which, counting from zero, of a comma-separated line, e.g.
	 * ("bob,Dog,x", 1) gives "Dog"; a missing field gives "".
	 */
	String commaParser (String whatToParse, int which) {

		int g = 0; int count = 0;
		StringBuffer result = new StringBuffer();

		while (which > count) {
			while ((whatToParse.length() > g) && (whatToParse.charAt(g) != ',')) {
				g++; }
			g++;
			count++;
		}

		while ((whatToParse.length() > g) && (whatToParse.charAt(g) != ',')) {
			result.append(whatToParse.charAt(g)); g++;
		}

		return result.toString(); }

	public void runServer(Socket sock) throws IOException, SocketException {

	boolean active = true;
	int toCount = 0, maxTo = 30;
	String[] to = new String[maxTo];
	String from = "nobody";
	// Version and homepage text from the log object, placed in the Received header.
	String connectMessage = " - " + log.getVersionString() + " " + log.getHomepageString() + cr;

	BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
	PrintWriter out = new PrintWriter(new OutputStreamWriter(sock.getOutputStream()), true);
	sock.setSoTimeout(socketTimeout);
	String remoteIp = sock.getInetAddress().toString();
	InetAddress addr = sock.getInetAddress();
	String localIp = InetAddress.getLocalHost().toString();
	StringBuffer header = new StringBuffer();

	header.append("Received: from " + localIp + connectMessage);

	if(monitorConnect) log.write(serverName + ": " + remoteIp + " connected");
	else {
		debugLog(serverName + ": " + remoteIp);
		debugLog(serverName + ": " + localIp);
	}

	// Counts threads in this thread's group, which includes the acceptor waiting for the next
	// client, so the limit covers connections plus that one waiting thread.
	if (Thread.activeCount() <= maxMailServers) sendAndDebug(out, "220 Welcome!");
	else {
		sendAndDebug(out, "421 Too many connections - try later.");
		log.write(serverName + ": " + remoteIp + " too many connections");
		active = false;
	}

	while(active) {

		String whatYouSaid = in.readLine();

		// An empty line ends the session after this pass; firstWord is then "", so no 502 reply is
		// sent for it.
		if (whatYouSaid.length() == 0) active = false;

		String whatYouSaidFirstWord = firstWord(whatYouSaid).toLowerCase();
		String whatYouSaidRest = notFirstWord(whatYouSaid).toLowerCase();

		if (whatYouSaidFirstWord.equals("helo")) {
			sendAndDebug(out, "250 ok: " + whatYouSaid);
		}

		else if ((whatYouSaidFirstWord.equals("noop")) || (whatYouSaidFirstWord.equals("rset"))) {
			sendAndDebug(out, "250 ok: " + whatYouSaid);
			// RSET clears only the recipient list; the sender from MAIL is kept.
			if (whatYouSaidFirstWord.equals("rset")) toCount = 0;
		}

		else if (whatYouSaidFirstWord.equals("quit")) {
			sendAndDebug(out, "221 ok, later dude: " + whatYouSaid);
			active = false;
		}

		else if (whatYouSaidFirstWord.equals("mail")) {
			sendAndDebug(out, "250 ok: " + whatYouSaid);
			// The sender is taken from the lowercased text after the command word.
			from = smtp.wholeUser(whatYouSaidRest);
		}

		// mail for other domains only from clients on this machine or its local network
		else if (whatYouSaidFirstWord.equals("rcpt") && ! (addr.isLoopbackAddress() || addr.isSiteLocalAddress() || thisDomain.toLowerCase().startsWith(smtp.domain(smtp.wholeUser(whatYouSaid)).toLowerCase()) || (smtp.domain(smtp.wholeUser(whatYouSaid)).equalsIgnoreCase(phantomDomain)) && (! phantomDomain.equals(log.getNullProperty())))) {
			// Reached when the client is neither loopback nor site-local and the recipient domain
			// matches neither thisDomain nor a set phantom domain.
			sendAndDebug(out, "550 Relaying denied: " + whatYouSaid);
		}

		else if (whatYouSaidFirstWord.equals("rcpt")) {
			sendAndDebug(out, "250 ok: " + whatYouSaid);
			// Recipients past the thirtieth still get 250 but are dropped.
			if (toCount < maxTo) {
				to[toCount] = smtp.wholeUser(whatYouSaid);
				toCount++;
			}
		}

		else if (whatYouSaidFirstWord.equals("data")) {
			sendAndDebug(out, "354 Enter your mail.");
			boolean dataActive = true;
			StringBuffer data = new StringBuffer();
			while (dataActive) {
				String dataLine = in.readLine();
				// A single "." ends the message; the Received header is then prepended once before
				// delivery to every recipient.
				if (dataLine.equals(".")) {
					sendAndDebug(out, "250 ok");
					dataActive = false;
					data.insert(0, header.toString());
					String theUser, theDomain, fwd;
					Properties fwdTab = loadForwarding();

					for(int g = 0; g < toCount; g++) {

						theUser = smtp.user(to[g]);
						theDomain = smtp.domain(to[g]);
						// Users without an entry in "fwd" get the null property, which means store
						// locally.
						fwd = fwdTab.getProperty(theUser, log.getNullProperty()).toLowerCase();

						if(thisDomain.toLowerCase().startsWith(theDomain.toLowerCase()) || (theDomain.equalsIgnoreCase(phantomDomain)) && (! phantomDomain.equals(log.getNullProperty()))) {

							String autoReply = loadAutoReply().getProperty(theUser, ".").toLowerCase();

							try {

								BufferedReader brExtend = new BufferedReader(new FileReader("extend"));

								// each line: user,extension class,extension data
								while(brExtend.ready()) {
								String exLine = brExtend.readLine();
									if (theUser.equals(commaParser(exLine, 0))) {
										// Instantiates the class named in the second field and
										// passes the full message plus the third field. Any
										// exception, such as a missing file or bad class name, is
										// ignored and delivery continues.
										Extension extended = (Extension)Class.forName(commaParser(exLine, 1)).newInstance();
										extended.execute (log,
											thisDomain,
											to[g],
											from,
											data.toString(),
											commaParser(exLine, 2));}
										}

								brExtend.close();

							} catch (Exception e) {
							}

							if(fwd.equals(log.getNullProperty())) {
								letters.add(theUser, data.toString());
								// Saves after each stored letter, so every local delivery is
								// written right away.
								letters.save();
							}
							else {
								new Forwarder(thisDomain, fwd, from, data.toString(), log, "Forwarded to " + fwd, letters, true);}
						}

						else {
							log.write(serverName + ": Forwarding to " + outgoingSmtp);
							// Non-local recipients go through the configured outgoing server.
							new Forwarder(outgoingSmtp, to[g], from, data.toString(), log, "Outbound to " + theDomain, letters, true);
						}
					}
					// Clears the body and recipients so a new message can follow in the same
					// session with the same sender.
					data = new StringBuffer();
					toCount = 0;
				}
				else {
					// Keeps CRLF line endings in the stored body.
					data.append(dataLine+cr);
				}
			}
		}

		else {
			if(! firstWord(whatYouSaid).equals("")) {
				// Unknown commands are logged with a "!" marker and the client address.
				log.write(serverName + ": !" + remoteIp + ": " + whatYouSaid);
				sendAndDebug(out, "502 Command not implemented");
			}
		}
	}
}

	/**
	 * Phantom domain and outgoing server start as the null property, which turns phantom matching
	 * off until a setter changes it.
	 */
	public SmtpServer(Letters aLetters, dixie aLogfile) {
		letters = aLetters;
		log = aLogfile;
		port = 25;
		serverName = "Smtp";
		phantomDomain = log.getNullProperty();
		outgoingSmtp = log.getNullProperty();
		startServer();
		}
}
