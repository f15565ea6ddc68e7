// Class: Fwd
// Forwarding extension: sends the letter on to the address in data, by way
// of this server, which stores a local one and sends another domain's on
// to the gateway. dixie's Forward menu writes its extend lines user,Fwd,address.

public class Fwd extends Extension {

	// Method: execute
	public void execute(dixie log, String thisDomain, String to,
			    String from, String letter, String data) {
		new Forwarder(thisDomain, data, from, letter, log,
			      "Fwd to " + data, null, false);
	}
}
