/*
 * Stores mail as a singly linked list of Letters nodes whose head is static, so every instance,
 * nodes included, works on the same letters. Each node holds a recipient, a body with every '\r'
 * removed, and a uid built from a CRC32 and the body's hash code. add and delete change the list
 * and then call save, which starts a low-priority thread that waits five seconds and rewrites the
 * whole mail file. load reads that file back through add. The per-recipient lookups compare
 * recipients case-insensitively and count positions in insertion order, which gives POP3 its
 * message numbers.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.zip.CRC32;

// Letter storage and retrieval class

public class Letters implements Runnable {
    private String body;
    public Letters next;
    public String uid;
    public String to;
    private boolean markedForDelete;
    /**
     * Shared list head; null means no letters are stored.
     */
    private static Letters allLetters = null;
    private static boolean loaded = false;
    private String mailFile = "mail";
    private static int numLetters = 0;
    private String cr = "\r\n";
    
    // Waits 5 seconds, then writes the letters as they are by then
    public void run () {
	try {
	    Thread.sleep(5000); // 5 seconds
	}
	catch(InterruptedException e) {
	    return;
	}
	// The list is read only after the five-second sleep, so letters added or removed during the
	// delay are included in this write.
	synchronized(this) { // one saver at a time, so the last file written holds every letter
	StringBuffer mailBuff = new StringBuffer();
	Letters tptr = allLetters;
	
	while(tptr != null) {
	    // File format per letter: one recipient line, the body lines, then a line holding only a
	    // dot, which is what load stops on.
	    mailBuff.append(tptr.to + "\n");
	    mailBuff.append(tptr.body + "\n.\n");
	    
	    tptr = tptr.next;
	}

	    try {
		// Passing false truncates the file, so each save replaces the previous contents
		// completely.
		FileWriter out = new FileWriter(mailFile,false);
		out.write(mailBuff.toString());
		out.close();
	    }
	    catch( Exception e) {
		e.printStackTrace();
		return;
	    }
	}
    }

    public synchronized void load() {
	try {
	    BufferedReader letterReader = new BufferedReader (new FileReader(mailFile));
	    String to;

	    while(letterReader.ready()) {
		to = letterReader.readLine();
		StringBuffer bodyBuff = new StringBuffer();

		String fileLine = letterReader.readLine();

		// If the file ends before the dot line, readLine returns null and equals throws; the catch
		// below then drops that letter, but letters added before it stay in the list.
		while(!(fileLine.equals("."))) {
		    bodyBuff.append(fileLine + "\n");
		    fileLine = letterReader.readLine();
		}

		// add calls save, so a load also schedules a rewrite of the mail file.
		add( to, bodyBuff.toString());
	    }

	    letterReader.close();

	} catch( Exception e) {
	    return;  // something improper in the file, treat as new
 	}

    }	

    public synchronized void save() {
	Thread t = new Thread(this);
	t.setPriority(Thread.MIN_PRIORITY); //Dont bog down other threads
	t.start();
    }

    public synchronized void add(String thisTo, String thisBody) {
	// With a null recipient or body nothing is added, but save still runs.
	if((thisTo != null) && (thisBody != null)) {
	    Letters tlet = new Letters();

	    tlet.to = thisTo;
	    tlet.next = null;
	    tlet.body = fixBody(thisBody,false);
	    tlet.markedForDelete = false;
	    tlet.uid = getUid(tlet.body);
	    
	    
	    // Walking to the tail keeps letters in arrival order, so message numbers stay stable while
	    // new mail arrives.
	    if(allLetters != null) {
			Letters ptr = allLetters;
		
			while(ptr.next != null) {
			    ptr = ptr.next;
			}
	
			ptr.next = tlet;
	    } else
		allLetters = tlet;

	    numLetters++;
	}

       	save();
    }

    // Generate a CRC on the provided data
    public String getUid(String inputData) {
	// CRC32.update(int) uses only the low eight bits of each char; the hex of the string's
	// hashCode is appended so bodies with equal checksums still tend to get different uids.
	CRC32 crc = new CRC32();
	crc.reset();
	
	for(int i=0; i<inputData.length(); i++) {
	    crc.update(inputData.charAt(i));
	}

	StringBuffer hexBuff = new StringBuffer();
	hexBuff.append(Long.toHexString(crc.getValue()));
	hexBuff.append(Integer.toHexString(inputData.hashCode()));
	
	return hexBuff.toString();
    }
	
    /**
     * Removes every letter for thisTo that is marked for deletion. A marked head is unlinked and
     * the method recurses, and each recursion level also calls save. Otherwise the scan restarts
     * from the head after every unlink.
     */
    public synchronized void delete(String thisTo) {//Deletes marked mail
	if(allLetters != null) {
		//delete first letter if nec and recurse if nec
	    if((allLetters.to.toLowerCase().equals(thisTo.toLowerCase())) &&
									(allLetters.markedForDelete)) {
			allLetters = allLetters.next;
			delete(thisTo);
	    }
		
		//delete subsequent letters
	    else {
			Letters ptr = allLetters;

		    Letters pptr = allLetters.next;
		
		    while(pptr != null) {
				if((pptr.to.toLowerCase().equals(thisTo.toLowerCase())) &&
										(pptr.markedForDelete)) {
				    ptr.next = pptr.next;
				    ptr = allLetters;
				    pptr = allLetters.next;
				} else {
				    ptr = pptr;
				    pptr = ptr.next;
				}
		    }
		}
	}

	save();
    }

    public synchronized void markDelete() {
	markedForDelete = true;
    }

    public synchronized void unmarkDelete(String thisTo) {
		Letters ptr = first(thisTo);
	
		while(ptr != null) {
		    ptr.markedForDelete = false;
	
		    ptr = ptr.nextLetter(thisTo);
		}
    }

    /**
     * Message numbers start at 1. For messageNum 2 the loop runs twice, leaving pptr on the second
     * letter, and returns it. For 0 or a negative number, or fewer letters than asked for, it
     * returns null.
     */
    public synchronized Letters messageNumber(String thisTo, int messageNum) {
	int messagePointer = 0;
	Letters ptr = first(thisTo);
	Letters pptr = null;

	while((ptr != null) && (messagePointer < messageNum)) {
	    pptr = ptr;
	    ptr = ptr.nextLetter(thisTo);
	    messagePointer++;
	}

	return (messagePointer == messageNum) ? pptr : null;
    }
    
    public synchronized int number(String thisTo) {
	Letters ptr = first(thisTo);
	int letterCount=0;
	
	while(ptr != null) {
	    ptr = ptr.nextLetter(thisTo);
	    ++letterCount;
	}

	return letterCount;
    }

    /**
     * The scan starts at this.next, so the node it is called on is never returned.
     */
    public synchronized Letters nextLetter(String thisTo) {
	Letters ptr = next;

	while(ptr != null)
	    if(ptr.to.toLowerCase().equals(thisTo.toLowerCase()))
		return ptr;
	    else
		ptr = ptr.next;

	return null;
    }
    
    public synchronized Letters first(String thisTo) {
	// A throwaway node whose next is the head lets nextLetter also test the head itself.
	Letters ptr = new Letters();

	ptr.next = allLetters;

	return ptr.nextLetter(thisTo);
    }

    /**
     * Copies the header up to and including the first empty line, then topLines more lines. A line
     * holding only '\r' also counts as empty. For example, "A: b\n\nx\ny\n" with topLines 1 gives
     * "A: b\n\nx\n".
     */
    public synchronized String top(int topLines) {
	int charPointer = 0;
	int lineChars = 0;

	StringBuffer topStuff = new StringBuffer();
	boolean headerOver = false;
	int lines = 0;
	
	while((charPointer < body.length()) &&
		  (!headerOver)) {
	    
	    if(body.charAt(charPointer) == '\n')
		if(lineChars==0)
		    headerOver = true;
		else
		    lineChars = 0;
	    else
		if(body.charAt(charPointer) != '\r')
		  lineChars++;

	    topStuff.append(body.charAt(charPointer));
	    charPointer++;
	}
	
	while((charPointer < body.length()) &&
	      (lines < topLines)) {
	    
	    if(body.charAt(charPointer) == '\n')
		lines++;
	    topStuff.append(body.charAt(charPointer));
	    charPointer++;
	}

	return topStuff.toString();
    }

    String getBody(boolean pop3) {
	return(fixBody(body, pop3));
    }

    /**
     * Drops every '\r'; with pop3 each '\n' becomes "\r\n". For example, "a\r\nb" gives "a\nb"
     * when pop3 is false and "a\r\nb" when it is true.
     */
    private String fixBody(String inString, boolean pop3) {
	StringBuffer outString = new StringBuffer();

	for(int i=0; i<inString.length(); i++) {
	    if(inString.charAt(i) == '\n')
		if(pop3)
		    outString.append(cr);
		else
		    outString.append("\n");
	    else if(inString.charAt(i) != '\r')
		outString.append(inString.charAt(i));
	}

	return outString.toString();
    }
}
