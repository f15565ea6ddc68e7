import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;

// Class: Extension
// Base of the mail-driven extensions. The SMTP server runs one for each
// "extend" line user,class,data of a local recipient. Files are read and
// written in the folder the program runs in.
public abstract class Extension {
	String cr = "\r\n";

	// Method: execute
	// Called: by SmtpServer, with the letter and the data of the extend line
	public abstract void execute(dixie log, String thisDomain, String to,
				     String from, String letter, String data);

	// Method: getFile
	// The whole file, every line ending in cr; "" when it cannot be read
	String getFile(String fileName) {
		StringBuffer contents = new StringBuffer();
		try {
			BufferedReader in = new BufferedReader(new FileReader(fileName));
			while (in.ready())
				contents.append(in.readLine() + cr);
			in.close();
		} catch (Exception e) {
		}
		return contents.toString();
	}

	// Method: saveFile
	// text becomes the whole file
	void saveFile(String fileName, String text) {
		try {
			FileWriter out = new FileWriter(fileName, false);
			out.write(text);
			out.close();
		} catch (Exception e) {
		}
	}

	int numberOfLines(String text) {
		return text.split("\r?\n").length;
	}

	// Method: getLine
	// Line n of text, counting from 0, without its line end
	String getLine(String text, int n) {
		return text.split("\r?\n")[n];
	}

	// Method: argument
	// The text after the first word of a line
	String argument(String line) {
		int space = line.indexOf(' ');
		if (space < 0)
			return "";
		return line.substring(space).trim();
	}

	// Method: inFile
	// true when a line of the file starts with s
	boolean inFile(String fileName, String s) {
		String[] lines = getFile(fileName).split("\r?\n");
		for (int i = 0; i < lines.length; i++)
			if (lines[i].startsWith(s))
				return true;
		return false;
	}

	// Method: lineInFile
	// true when a line of the file is s
	boolean lineInFile(String fileName, String s) {
		String[] lines = getFile(fileName).split("\r?\n");
		for (int i = 0; i < lines.length; i++)
			if (lines[i].equals(s))
				return true;
		return false;
	}

	// Method: removeFrom
	// Drops the lines of the file that start with s; true when it dropped one
	boolean removeFrom(String fileName, String s) {
		String[] lines = getFile(fileName).split("\r?\n");
		StringBuffer kept = new StringBuffer();
		boolean removed = false;
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].startsWith(s))
				removed = true;
			else
				kept.append(lines[i] + cr);
		}
		if (removed)
			saveFile(fileName, kept.toString());
		return removed;
	}
}
