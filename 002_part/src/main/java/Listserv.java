/**
 * Runs mailed list commands on its own thread and mails the results back to the sender. execute
 * stores its arguments and starts run, which reads the letter line by line. "help" appends
 * listserv.hlp. "user" checks its argument against users and either authorizes the rest of the
 * letter or ends the loop. "subscribe" and "unsubscribe" add or remove a "group sender" line in
 * listserv, and subscribe only works for groups listed in extend. "create" and "remove" need prior
 * authorization and edit extend, fwd and users. Create rejects duplicates and names outside
 * [\w.-]+. An exception ends processing, but the reply built so far is still sent.
 */
public class Listserv extends Extension implements Runnable {

	dixie log;
	String thisDomain, to, from, letter, data;

	public void execute(dixie i_log, String s_thisDomain, String s_to, String s_from, String s_letter, String s_data) {
		log = i_log; thisDomain = s_thisDomain; to = s_to;
		from = s_from; letter = s_letter; data = s_data;
		new Thread(this).start();
	}

	public void run() {

		StringBuffer result = new StringBuffer();
		int x = 0;
		boolean bAuthorized = false;

		result.insert(0, "To: " + from + cr);
		result.insert(0, "From: " + to + cr);
		result.append("Subject: Listserv Results (Auto Response)" + cr + cr);

		try {

			for(x = 0; x < numberOfLines(letter); x++) {

				String file_listserv = getFile("listserv");
				String file_extend = getFile("extend");
				String file_users = getFile("users");
				String file_fwd = getFile("fwd");
				String line = getLine(letter, x);

				if (line.startsWith("help")) {
					result.append(getFile("listserv.hlp"));
				}

				else if (line.startsWith("user")) {
					result.append(">" + argument(line) + "<" + cr);
					if (lineInFile("users", argument(line))) {
						bAuthorized = true;
						result.append("Authorization accepted" + cr);
					} else {
						result.append("Authorization denied!" + cr);
						result.append("Remainder of letter will be ignored." + cr);
						x = numberOfLines(letter);
					}
				}

				else if (line.startsWith("subscribe")) {
					result.append(">" + getLine(letter, x) + cr);
					if(inFile("extend", argument(line) + ",")) {
						result.append("You are now subscribed to " + argument(line) + cr);
						StringBuffer update_listserv = new StringBuffer(file_listserv);
						update_listserv.append(argument(line) + " " + from + cr);
						saveFile("listserv", update_listserv.toString());
						String welcome = getFile("subscrib.txt");
						if (welcome.length() > 0) {
							new Forwarder(thisDomain, from, to, welcome, log,
							"Listserv to " + from + "(welcome)", null, false);
						}
					} else {
						result.append("Could not subscribe you to " + argument(line) + ": no such group." + cr);
					}
				}

				else if (line.startsWith("unsubscribe")) {
					result.append(">" + getLine(letter, x) + cr);
					if(removeFrom("listserv", argument(line) + " " + from)) {
						result.append("You are now unsubscribed from " + argument(line) + cr);
					} else {
						result.append("Could not unsubscribe you from " + argument(line) + ": no such group." + cr);
					}
				}

				else if(line.startsWith("create")) {
					if (bAuthorized) {
						boolean bDupe = false;
						result.append(">" + getLine(letter, x) + cr);
						if (inFile("extend", argument(line) + ",")) {
							result.append("Could not create " + argument(line)+": Already exists in extend." + cr);
							bDupe = true;
						} if (inFile("fwd", argument(line) + "=")) {
							result.append("Could not create " + argument(line)+": Already exists in fwd." + cr);
							bDupe = true;
						} if (inFile("users", argument(line) + "=")) {
							result.append("Could not create " + argument(line) + ": Already exists in users." + cr);
							bDupe = true;
						} if (!argument(line).matches("[\\w.-]+")) {
							result.append("Could not create " + argument(line) + ": Not a plain name." + cr);
						} else if (!bDupe) {
							StringBuffer update_extend = new StringBuffer(file_extend);
							update_extend.append(argument(line) + ",ListFwd," + argument(line) + cr);
							saveFile("extend", update_extend.toString());
							StringBuffer update_fwd = new StringBuffer(file_fwd);
							update_fwd.append(argument(line) + "=dead" + "\n");
							saveFile("fwd", update_fwd.toString());
							StringBuffer update_users = new StringBuffer(file_users);
							update_users.append(argument(line) + "=dead" + "\n");
							saveFile("users",update_users.toString());
							result.append("Created " + argument(line) + cr);
						} else {
							result.append("Could not create " + argument(line)+": Already exists." + cr);
						}
					} else {
						result.append("Sorry, need authorization." + cr);
					}
				}

				else if (line.startsWith("remove")) {
					if (bAuthorized) {
						result.append(">" + getLine(letter, x) + cr);
						if (removeFrom("extend", argument(line) + ",")) {
							removeFrom("listserv", argument(line) + " ");
							removeFrom("users", argument(line) + "=");
							removeFrom("fwd", argument(line) + "=");
							result.append("Removed " + argument(line) + cr);
						} else {
							result.append("Could not remove " + argument(line) + "." + cr);
						}
					} else {
						result.append("Sorry, need authorization." + cr);
					}
				}
			}

		}
		catch(Exception e) { }

		new Forwarder(thisDomain, from, to, result.toString(), log, "Listserv to " + from, null, false);
	}
}
