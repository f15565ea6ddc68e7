import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

// Class: Forwarder
// Sends one letter to the SMTP server on port 25 of server, in the thread
// that creates it. While that server greets with 421 (too many connections -
// try later), it waits for the server's savers to end and connects again, for
// about a minute. When sending fails and it was handed the Letters with bounce
// set, the letter goes back into the sender's mailbox.
public class Forwarder {
	String server;
	String to;
	String from;
	String letter;
	dixie log;
	String description;
	Letters letters;
	boolean bounce;
	String cr = "\r\n";

	// Method: Forwarder Constructor
	// Called: by the SMTP servers and the extensions
	public Forwarder(String server, String to, String from, String letter, dixie log,
			 String description, Letters letters, boolean bounce) {
		this.server = server;
		this.to = to;
		this.from = from;
		this.letter = letter;
		this.log = log;
		this.description = description;
		this.letters = letters;
		this.bounce = bounce;
		run();
	}

	// Method: reply
	// Reads the server's reply; anything but 2xx or 3xx fails
	void reply(BufferedReader in) throws IOException {
		String line = in.readLine();
		while (line != null && line.length() > 3 && line.charAt(3) == '-')
			line = in.readLine(); // a reply of several lines
		if (line == null || !(line.startsWith("2") || line.startsWith("3")))
			throw new IOException("server said " + line);
	}

	void send(PrintWriter out, BufferedReader in, String line) throws IOException {
		out.print(line + cr);
		out.flush();
		reply(in);
	}

	public void run() {
		try {
			Socket sock;
			BufferedReader in;
			for (int tries = 1; ; tries++) {
				sock = new Socket(server, 25);
				in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
				try {
					reply(in);
					break;
				} catch (IOException e) {
					sock.close();
					if (tries == 12 || !e.toString().contains("server said 421"))
						throw e;
					Thread.sleep(5000); // the 5 seconds of Letters.save
				}
			}
			PrintWriter out = new PrintWriter(new OutputStreamWriter(sock.getOutputStream()), true);
			send(out, in, "HELO " + InetAddress.getLocalHost().getHostName());
			send(out, in, "MAIL FROM:<" + from + ">");
			send(out, in, "RCPT TO:<" + to + ">");
			send(out, in, "DATA");
			out.print(letter);
			send(out, in, (letter.endsWith("\n") ? "" : cr) + ".");
			send(out, in, "QUIT");
			sock.close();
			log.write(description + ": Delivered");
		} catch (Exception e) {
			log.write(description + ": Could not deliver: " + e);
			if (bounce && letters != null) {
				letters.add(smtp.user(from), "Subject: Could not deliver to " + to + " by way of " +
					    server + cr + cr + letter);
			}
		}
	}
}
