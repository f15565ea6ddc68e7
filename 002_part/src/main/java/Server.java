/*
 * Base for a threaded TCP server. startServer opens a ServerSocket on port and starts an acceptor
 * thread in a group named after the server. run accepts one connection, starts the next acceptor
 * unless stopped, then hands the socket to runServer, which subclasses override. stopServer closes
 * the socket and probes the port until connections fail. The class also holds string parsing and
 * file helpers, plus static debug and monitor switches shared by all servers.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;

public class Server implements Runnable {

	boolean stopped = true;
	int port;
	String thisDomain = "127.1.1.1";
	String serverName = "";
	ThreadGroup tg;
	dixie log;
	ServerSocket server;
	/**
	 * Read timeout in milliseconds applied by subclasses to client sockets; 120000 is two minutes.
	 */
	int socketTimeout = 120000;
	String cr = "\r\n";
	/**
	 * Static, so one setting covers every server instance.
	 */
	static boolean monitorConnect, debug;

	public void run () {

	Socket sock = null;

	try {
	// Blocks until a client connects; only one acceptor waits at a time because each thread starts
	// the next one only after its own accept returns.
	sock = server.accept();
	if(! stopped) {
		new Thread(tg, this).start();
		}
		runServer(sock);
		}
		catch (Exception e) {}

		// Runs whether runServer finished normally or threw, so each accepted socket gets closed.
		try { sock.close(); }
		catch (Exception e) {}
	}

	public void runServer(Socket sock) throws IOException, SocketException { }


	/**
	 * Returns the previous value so a caller can restore it later.
	 */
	public boolean setDebug(boolean newValue) {
		boolean temp = debug;
		debug = newValue;
		return temp;
		}

	public boolean setMonitorConnect(boolean newValue) {
		boolean temp = monitorConnect;
		monitorConnect = newValue;
		return temp;
		}

	/**
	 * Appends the CRLF line ending and flushes at once, so the client sees each reply before the
	 * server reads its next line.
	 */
	public void sendAndDebug(PrintWriter p, String whatToSend) {
		p.print(whatToSend + cr);
		p.flush();
		debugLog(whatToSend);
		}

	public void debugLog(String whatToSend) {
		if(debug) log.write(serverName + ": " + whatToSend);
	}

	/**
	 * Does nothing when already stopped, so repeated calls are harmless.
	 */
	public void stopServer() {
		boolean accepting = true;
		if (! stopped) {
			stopped = true;
			try { server.close(); }
			catch (Exception e) { log.write(serverName + ": Could not close server"); }
			// keep connecting until nothing accepts any more
			while(accepting) {
			// Keeps opening and closing connections until an attempt throws, which means nothing
			// is listening on the port any more.
			try { new Socket(thisDomain, port).close(); }
			catch (Exception e) { accepting = false; }
		}
			log.write(serverName + ": Stopped");
		}
	}

	public void startServer() {

		if (stopped) {
			try {
			server = new ServerSocket(port);
			log.write(serverName + ": Started");
			}
			catch (Exception e) { log.write(serverName +": Cannot create server socket"); }
			tg = new ThreadGroup(serverName);
			stopped = false;
			new Thread(tg, this).start();
		}
	}

	/**
	 * Returns the characters before the first space, e.g. "MAIL FROM:<x>" gives "MAIL"; an empty
	 * string gives "".
	 */
	String firstWord (String whatToParse) {

		StringBuffer f = new StringBuffer();
		int i = 0;

		while ((whatToParse.length() > i) && (whatToParse.charAt(i) != ' ')) {
			f.append(whatToParse.charAt(i));
			i++;
		}
		return f.toString();
	}

	/**
	 * Skips the first word and any run of spaces after it, e.g. "RCPT  TO:<x>" gives "TO:<x>".
	 */
	String notFirstWord (String whatToParse) {

		StringBuffer f = new StringBuffer();
		int i = 0;

		while ((whatToParse.length() > i) && (whatToParse.charAt(i) != ' ')) {
			i++;
		}

		while ((whatToParse.length() > i) && (whatToParse.charAt(i) == ' ')) {
			i++;
		}

		while ((whatToParse.length() > i)) {
			f.append(whatToParse.charAt(i));
			i++;
		}

		return f.toString();
	}

	void saveProps(Properties props, String filename, String title) {
		try {
			try {
			File f = new File(filename);
			FileOutputStream fo = new FileOutputStream(f);
			props.save(fo, title);
			fo.close();
			}
			catch (FileNotFoundException fnfe) { }
		}
		catch (IOException e) { }
	}

	/**
	 * A missing file yields an empty Properties object instead of an error.
	 */
	Properties loadProps(String filename) {
		Properties props = new Properties();
		try {
			try {
				File f = new File(filename);
				FileInputStream fi = new FileInputStream(f);
				props.load(fi);
				fi.close();
			}
			catch (FileNotFoundException fnfe) { }
		}
		catch (IOException e) { }
		return props;
	}

	void saveUsers(Properties props) {
		saveProps(props, "users", "User Information");
	}

	Properties loadUsers() {
		return loadProps("users");
	}

	Properties loadForwarding() {
		return loadProps("fwd");
	}

	Properties loadAutoReply() {
		return loadProps("autorepl");
	}

	/**
	 * Appends CRLF after every line read; a missing or unreadable file gives the text read so far,
	 * which may be empty.
	 */
	String getFile(String filename) {
		StringBuffer result = new StringBuffer();
		try {
			BufferedReader br = new BufferedReader(new FileReader(filename));
			while(br.ready()) {
				String line = br.readLine();
				result.append(line+cr);
			}
			br.close();
		} catch (Exception e) { }
		return result.toString();
	}
}
