// Class: smtp
// Addresses as the SMTP servers and the extensions take them apart
public class smtp {

	// Method: wholeUser
	// The address of a MAIL or RCPT line: between < and >, else what follows the colon
	static String wholeUser(String line) {
		int start = line.indexOf('<');
		int end = line.indexOf('>', start + 1);
		if (start >= 0 && end > start)
			return line.substring(start + 1, end).trim();
		return line.substring(line.indexOf(':') + 1).trim();
	}

	// Method: user
	// The part of an address before the @
	static String user(String address) {
		int at = address.indexOf('@');
		return at < 0 ? address : address.substring(0, at);
	}

	// Method: domain
	// The part of an address after the @, "" when there is none (a local name)
	static String domain(String address) {
		int at = address.indexOf('@');
		return at < 0 ? "" : address.substring(at + 1);
	}

	// Method: subnetUser
	// The mailbox's own name, which an extension signs its replies with
	static String subnetUser(String address) {
		return user(address);
	}
}
