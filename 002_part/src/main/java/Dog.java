/*
 * Answers a letter with a dog-style reply on its own thread. execute copies its arguments into
 * fields and starts run, which builds the reply. The reply has header lines with sender and
 * recipient swapped, then each non-blank body line quoted with "> " and followed by one reaction
 * per word. Words are matched by lowercase prefix against an ordered chain of tests, so the first
 * branch that matches decides the reaction. The finished text goes back to the sender through
 * Forwarder.
 */
import java.util.StringTokenizer;

public class Dog extends Extension implements Runnable {

	dixie log;
	String thisDomain, to, from, letter, data;

	String name = "Dixie";

	/**
	 * Returns as soon as the thread is started; run works only from the fields assigned here, so
	 * they must be set before start.
	 */
	public void execute(dixie i_log, String s_thisDomain, String s_to, String s_from, String s_letter, String s_data) {
		log = i_log; thisDomain = s_thisDomain; to = s_to;
		from = s_from; letter = s_letter; data = s_data;
		new Thread(this).start();
	}

	public void run() {

			StringBuffer result = new StringBuffer();
			// The name from smtp.subnetUser is used in the subject, the signature and several
			// reactions.
			String userName = smtp.subnetUser(to);
			// Stays false through the header block, so words are answered only after the first
			// blank line of the letter.
			boolean text = false;

			result.append("To: " + from + cr);
			result.append("From: " + to + cr);
			result.append("Subject: " + userName + "'s reply" + cr + cr);

			for(int i = 0 ; i < numberOfLines(letter); i++) {

				String line = getLine(letter, i);

				if(text) {

					StringTokenizer st = new StringTokenizer(line);

					// Blank or all-space lines get no quote, but they still get the line break
					// appended after the word loop.
					if(st.hasMoreTokens()) result.append("> " + line + cr);

					while(st.hasMoreTokens()) {

						String nextWord = st.nextToken().toLowerCase();

						// Order matters because the first matching prefix wins: "Sitting"
						// lowercases to "sitting" and adds "(userName sits up) ". The whine branch
						// below excludes "good" because its "go" prefix would otherwise catch it.
						if(nextWord.startsWith(userName.toLowerCase()) || nextWord.startsWith("dog") || nextWord.startsWith("hund")) result.append("WOOF!! ");

						else if(nextWord.startsWith("sit")) result.append("(" + userName + " sits up) ");

						else if(nextWord.startsWith("stay") || nextWord.startsWith("plats")) result.append("(" + userName + " stays) ");

						else if(nextWord.startsWith("come") || nextWord.startsWith("kom")) result.append("(" + userName + " comes to you) ");

						else if(nextWord.startsWith("fetch")) result.append("(" + userName + " fetches) ");

						else if(nextWord.startsWith("heel")) result.append("(" + userName + " heels) ");

						else if(nextWord.startsWith("foot")) result.append("(" + userName + " stays by your side) ");

						else if(nextWord.startsWith("gubbe")) result.append("Woof!  Woof! ");

						else if(!nextWord.startsWith("good") && (nextWord.startsWith("toy") || nextWord.startsWith("fun") || nextWord.startsWith("food") || nextWord.startsWith("snacks") || nextWord.startsWith("treat") || nextWord.startsWith("ride") || nextWord.startsWith("stick") || nextWord.startsWith("pinne") || nextWord.startsWith("frisbe") || nextWord.startsWith("ball") || nextWord.startsWith("lek") || nextWord.startsWith("play") || nextWord.startsWith("walk") || nextWord.startsWith("go") || nextWord.startsWith("mat") || nextWord.startsWith("promenad") || nextWord.startsWith("want") || nextWord.startsWith("sleep") || nextWord.startsWith("bil") || nextWord.startsWith("go") || nextWord.startsWith("car"))) result.append("Whine.... ");

						else if(nextWord.startsWith("james") || nextWord.startsWith("gith") || nextWord.startsWith("peter")) result.append("Arooooooo!!!! ARRROOOOOO! ");

						else if(nextWord.startsWith("good") || nextWord.startsWith("nice") || nextWord.startsWith("duktig") || nextWord.startsWith("sweet") || nextWord.startsWith("cute") || nextWord.startsWith("love") || nextWord.startsWith("\u0084lska") || nextWord.startsWith("bra")) result.append("Woof!  WOOF!!  Wooof! ");

						else if(nextWord.startsWith("bad") || nextWord.startsWith("mean") || nextWord.startsWith("work")) result.append("GRRRRR!!!!! ");

						else if(nextWord.startsWith("for") || nextWord.startsWith("a") || nextWord.startsWith("an") || nextWord.startsWith("the") || nextWord.startsWith("and") || nextWord.startsWith("of")) {
							// small filler words get no answer
						}

						else if(nextWord.startsWith("a") || nextWord.startsWith("e") || nextWord.startsWith("i") || nextWord.startsWith("o") || nextWord.startsWith("u") ||
						nextWord.startsWith("n") || nextWord.startsWith("l") || nextWord.startsWith("r") || nextWord.startsWith("s") || nextWord.startsWith("t")) result.append("Grrr ");

						else result.append("Arf ");

					}

					// Ends the reaction line for every body line, including lines that had no
					// words.
					result.append(cr);

				}

				// The test runs after the line is handled, so the blank separator line itself is
				// never quoted.
				if(line.trim().length() == 0) text = true;
			}

		// Signs the reply with the same user name used in the subject.
		result.append(cr + "    " + userName + cr);
		// The original sender becomes the destination and the original recipient becomes the
		// sender of the reply.
		new Forwarder(thisDomain, from, to, result.toString(), log, "Dog to " + from, null, false);
	}
}
