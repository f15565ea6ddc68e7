/*
 * Base class for a threaded TCP listener. startServer binds a ServerSocket on port, creates a
 * thread group named after the server and starts one thread on run. Each run thread accepts one
 * connection. If the server is neither stopped nor stopping, it starts a successor thread before
 * serving, so one thread always waits in accept while others handle clients. Subclasses supply the
 * protocol by overriding runServer, using the shared reply, debug, word-splitting, Properties and
 * file-reading helpers.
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
   /**
    * stopped starts true, so startServer is what first begins accepting; stopping, once set by
    * stopServer, keeps run from spawning further accept threads.
    */
   boolean stopped = true;
   boolean stopping = false;
   int port;
   String thisDomain = "127.1.1.1";
   String serverName = "";
   ThreadGroup tg;
   dixie log;
   ServerSocket server;
   /**
    * Socket read timeout in milliseconds, 120 * 1000 = 120000, so two minutes.
    */
   int socketTimeout = 120 * 1000;
   String cr = "\r\n";
   /**
    * Both flags are static, so they are shared by every server instance; their setters return the
    * previous value so a caller can restore it.
    */
   static boolean monitorConnect = false;
   static boolean debug = false;
   
   public void run () {
      Socket s = null;
      try {
         s = server.accept();
         // The successor is started before runServer so new clients can connect while this one is
         // being served; the thread is created in tg so all connection threads share one group.
         if (stopped == false && stopping == false){
            new Thread(tg,this).start();
         }
         runServer (s);
      } catch (Exception e) {
      }
      try {
         s.close();
      } catch (Exception f) {
      }
   }

   /**
    * Hook for subclasses; here it does nothing, so the accepted socket is closed at once.
    */
   public void runServer (Socket s) throws IOException, SocketException {
   }

   public boolean setDebug (boolean status){
      boolean tempDebug = debug;
      debug = status;
      return tempDebug;
   }
   
   public boolean setMonitorConnect (boolean status){
      boolean tempMonitorConnect = monitorConnect;
      monitorConnect = status;
      return tempMonitorConnect;
   }
   
   /**
    * Terminates with CRLF and flushes so the client sees the reply before the server blocks
    * reading its next line.
    */
   public void sendAndDebug (PrintWriter out, String S) {
      out.print(S + cr);
      out.flush();
      debugLog (S);
   }
   
   public void debugLog (String S) {
      if (debug){
         log.write(serverName + ": " + S);
      }
   }

   /**
    * stopping is set before the ServerKiller is constructed so that a thread accepting afterwards
    * does not start a successor.
    */
   public void stopServer () {
      if (stopped == false) {
         stopping = true;
         new ServerKiller (this,serverName,thisDomain,port);
      }
   }
   
   public void startServer () {
      if (stopped == true) {
         try {
            server = new ServerSocket(port);
            log.write(serverName + ": Started");
         } catch (Exception e){
            log.write(serverName + ": Cannot create server socket");
         }
         tg = new ThreadGroup(serverName);
         stopped = false;
         stopping = false;
         new Thread(tg,this).start();
      }
   }
   
   /**
    * Returns the characters before the first space, e.g. "MAIL FROM:<a>" gives "MAIL"; empty or
    * space-led input gives "".
    */
   String firstWord(String s){
      int i;
      StringBuffer answer = new StringBuffer();

      i = 0;
      while (s.length() > i){
         if (s.charAt(i) == ' ')
            break;
         answer.append(s.charAt(i));
         i++;
      }
      return answer.toString();
   }
   
   /**
    * Skips the first word, then the run of spaces after it, and returns the rest unchanged, e.g.
    * "RCPT  TO:<b>" gives "TO:<b>"; a line with no space gives "".
    */
   String notFirstWord(String s){
      int i;
      StringBuffer answer = new StringBuffer();
      
      i = 0;
      while (s.length()>i) {
         if (s.charAt(i) == ' ')
            break;
         i++;
      }
      while (s.length()>i) {
         if (s.charAt(i) != ' ')
            break;
         i++;
      }
      while (s.length()>i) {
         answer.append(s.charAt(i));
         i++;
      }
      return answer.toString();
   }
   
   /**
    * Missing-file and I/O errors are caught and ignored.
    */
   void saveProps(Properties prop, String fileName, String comment) {
      File f;
      FileOutputStream fos;
      
      try {
         f = new File (fileName);
         fos = new FileOutputStream(f);
         prop.save (fos, comment);
         fos.close();
      } catch (FileNotFoundException e) {
      } catch (IOException e) {
      }
   }

   /**
    * Always returns a Properties object; when the file is missing or unreadable it is empty or
    * partly filled, so callers need no null check.
    */
   Properties loadProps (String fileName) {
      Properties prop = new Properties ();
      File f;
      FileInputStream fis;
      
      try {
         f = new File (fileName);
         fis = new FileInputStream (f);
         prop.load(fis);
         fis.close();
      } catch (FileNotFoundException e) {
      } catch (IOException e) {
      }
      return prop;
   }

   /**
    * File names are relative to the process's working directory.
    */
   void saveUsers(Properties prop) {
      saveProps(prop,"users","User Information");
   }
   
   Properties loadUsers() {
      return loadProps ("users");
   }
   
   Properties loadAutoReply() {
      return loadProps ("autorepl");
   }

   /**
    * Reads line by line while the reader reports ready, re-terminating each line with CRLF; on any
    * error it returns what was read so far, possibly "".
    */
   String getFile(String fileName) {
      StringBuffer sb;
      BufferedReader br;
      String s;
      
      sb = new StringBuffer();
      
      try {
         br = new BufferedReader (new FileReader(fileName));
         while (br.ready()){
            s = br.readLine();
            sb.append(s + cr);
         }
         br.close();
      } catch (Exception e) {
      }
      
      return sb.toString();
   }
}
