import java.net.Socket;

// Class: ServerKiller
// Stops a Server whose stopping is set: wakes its thread blocked in accept,
// closes its server socket and marks it stopped, in a thread of its own
public class ServerKiller implements Runnable {
	Server server;
	String serverName;
	String thisDomain;
	int port;

	// Method: ServerKiller Constructor
	// Called: by Server.stopServer
	public ServerKiller(Server server, String serverName, String thisDomain, int port) {
		this.server = server;
		this.serverName = serverName;
		this.thisDomain = thisDomain;
		this.port = port;
		new Thread(this).start();
	}

	public void run() {
		try {
			new Socket(thisDomain, port).close();
		} catch (Exception e) {
		}
		try {
			server.server.close();
		} catch (Exception e) {
			server.log.write(serverName + ": Could not close server");
		}
		server.stopped = true;
		server.log.write(serverName + ": Stopped");
	}
}
