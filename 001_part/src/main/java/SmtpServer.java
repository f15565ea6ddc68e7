/*
 * Handles one mail-protocol session per accepted socket. It greets the client, or refuses with 421
 * when the thread group already holds more than maxMailServers active threads, then reads command
 * lines and dispatches on the lower-cased first word. Accepted RCPT addresses collect in a 30-slot
 * array; DATA gathers lines until ".", prepends a Received header and, for each recipient, runs
 * extensions listed in the "extend" file, stores the letter in letters, or hands it to a Forwarder
 * for outgoingSmtp. The static settings are shared by all instances, and the constructor starts
 * listening on port 25.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;

public class SmtpServer extends Server {
   Letters letters;
   /**
    * Static: changing it through any instance changes it for all.
    */
   static String outgoingSmtp;
   static String phantomDomain;
   static int maxMailServers = 10;

   String getPhantomDomain(){
      return phantomDomain;
   }
   
   void setPhantomDomain (String S){
      phantomDomain = S;
      log.write(serverName + ": New phantom domain: " + S);
   }

   int getMaxMailServers(){
      return maxMailServers;
   }
   
   void setMaxMailServers (int i){
      maxMailServers = i;
      log.write(serverName + ": New maximum # mail servers: " + i);
   }
   
   public static String getOutgoingSmtp (){
      return outgoingSmtp;
   }
   
   void setOutgoingSmtp (String S){
      outgoingSmtp = S;
      log.write(serverName + ": New outgoing server: " + outgoingSmtp);
   }

   /**
    * Returns the comma-separated field at index skip, from 0. For "bob,MyExt,arg" with skip 1, i
    * stops at the comma at 3, moves to 4, then collects up to the comma at 9, giving "MyExt"; a
    * field past the end gives "".
    */
   String commaParser(String t, int skip){
      int i,j;
      StringBuffer answer;

      i = 0;
      answer = new StringBuffer();

      for (j=0; j<skip; j++){
         while (i < t.length() && t.charAt(i) != ','){
            i++;
         }
         i++;
      }      
      while (i < t.length() && t.charAt(i) != ','){
         answer.append(t.charAt(i));
         i++;
      }
      return answer.toString();
   }

   public void runServer (Socket s) throws IOException, SocketException {
      int rcpti, i;
      int maxToNum;
      int ok, running, reading;
      BufferedReader br;
      PrintWriter pw;
      String line,command,argument,reply,user,domain;
      StringBuffer sb;
      StringBuffer msg;
      String[] To;
      String From;
      String ipAddress;
      String autoReply;
      Properties ap;
      String rcptIs;
      String localIp;
      BufferedReader fin;
      String connectMessage, extendLine;
      
      running = 1;
      rcpti = 0;
      // At most 30 recipients are stored per message; later RCPT lines still get 250 but are not
      // recorded.
      maxToNum = 30;
      To = new String[maxToNum];
      From = "nobody";
      sb = new StringBuffer();
      
      // sb holds the Received header that is prepended to every message in this session.
      connectMessage = " - " + log.getVersionString() + " " + log.getHomepageString() + cr;
      
      br = new BufferedReader (new InputStreamReader(s.getInputStream()));
      pw = new PrintWriter (new OutputStreamWriter(s.getOutputStream()),true);
      
      // An idle client makes readLine throw after the timeout, which ends the session through
      // run's catch.
      s.setSoTimeout (socketTimeout );
      
      ipAddress = (s.getInetAddress()).toString();
      localIp = InetAddress.getLocalHost().toString();
      sb.append("Received: from " + localIp + connectMessage);
      
      if (monitorConnect){
         log.write (serverName + ": " + ipAddress + " connected");
      } else {
         debugLog (serverName + ": " + ipAddress);
         debugLog (serverName + ": " + localIp);
      }
      
      // Thread.activeCount counts threads in the current thread's group, which is the server's tg,
      // so it includes the thread waiting in accept.
      if (Thread.activeCount()<=maxMailServers){
         sendAndDebug (pw, "220 Welcome!");
      } else {
         sendAndDebug (pw, "421 Too many connections - try later.");
         log.write (serverName + ": " + ipAddress + " too many connections");
         running = 0;
      }
      
      while (running != 0) {
         line = br.readLine();
         // An empty line ends the loop after this pass; firstWord then gives "", so no 502 is
         // sent.
         if (line.length() == 0) 
            running=0;
   
         command = (firstWord(line)).toLowerCase();
         // The argument is lower-cased, so From is derived from a lower-cased string.
         argument = (notFirstWord(line)).toLowerCase();
      
         ok = 0;
         reply = "250 ok: " + line;
         if (command.equals("helo")){
            ok = 1;
            sendAndDebug(pw,reply);
         }
   
         if (command.equals("noop")){
            ok =1;
            sendAndDebug(pw,reply);
         }      
         
         if (command.equals("rset")){
            ok = 1;
            sendAndDebug(pw,reply);
            // RSET clears the recipient count but leaves From as it was.
            rcpti = 0;
         }
      
         if (command.equals("quit")){
            ok = 1;
            sendAndDebug(pw,"221 ok, later dude: " + line);
            running = 0;
         }
      
         if (command.equals("mail")){
            ok = 1;
            sendAndDebug(pw,reply);
            From = smtp.wholeUser(argument);
         }
      
         if (command.equals("rcpt")){
            ok = 1;
            rcptIs = smtp.wholeUser(line);
            // mail for other domains only from clients on this machine or its local network
            if (s.getInetAddress().isLoopbackAddress() || s.getInetAddress().isSiteLocalAddress() || thisDomain.toLowerCase().startsWith(smtp.domain(rcptIs).toLowerCase()) || (smtp.domain(rcptIs).equalsIgnoreCase(phantomDomain) && phantomDomain.equals(log.getNullProperty()) == false)) {
               sendAndDebug(pw,reply);
               if (rcpti<maxToNum){
                  To[rcpti]=smtp.wholeUser(line);
                  rcpti++;
               }
            } else {
               sendAndDebug(pw,"550 Relaying denied: " + line);
            }
         }
      
         if (command.equals("data")) { 
            ok = 1;
            sendAndDebug(pw,"354 Enter your mail.");
      
            reading = 1;
            msg = new StringBuffer();
            while (reading != 0) {
               line = br.readLine();
               if (line.equals(".")) {
                  sendAndDebug(pw,reply);
                  reading = 0;
                  // The header is inserted once, after the whole body has arrived.
                  msg.insert(0,sb.toString());
                  for (i=0; i<rcpti; i++){
                     rcptIs = To[i];
                     user=smtp.user(rcptIs);
                     domain=smtp.domain(rcptIs);
                     // This is the RCPT test without the client-address clause, so recipients
                     // admitted only because the client is local are forwarded.
                     if (thisDomain.toLowerCase().startsWith(domain.toLowerCase()) || (domain.equalsIgnoreCase(phantomDomain) && phantomDomain.equals(log.getNullProperty()) == false)) {
                        
                        ap = loadAutoReply ();
                        autoReply = ap.getProperty (user,".").toLowerCase();
                        boolean extensionRan = false;
                        
                        // find an execution for this person; lines of "extend" are user,class,argument
                        fin = null;
                        try {
                           fin = new BufferedReader (new FileReader("extend"));
                           // Every matching line runs its extension, so one user can have several.
                           // An exception ends the scan, and the letter is stored locally only if
                           // no extension completed.
                           while (fin.ready()){
                              extendLine = fin.readLine();
                              if (user.equals(commaParser(extendLine,0))){
                                 // create the class and execute it
                                 Extension e = (Extension) Class.forName(commaParser(extendLine,1)).newInstance();
                                 e.execute(log,thisDomain,To[i],From,msg.toString(),commaParser(extendLine,2));
                                 extensionRan = true;
                              }
                           }
                           fin.close();
                        } catch (Exception e) {
                        }
                        
                        // An extension replaces local storage rather than adding to it.
                        if (!extensionRan){
                           letters.add(user,msg.toString());
                           letters.save();
                        }
                     } else {
                        log.write (serverName + ": Forwarding to " + outgoingSmtp);
                        // Each non-local recipient gets its own Forwarder carrying the full
                        // message.
                        new Forwarder(outgoingSmtp,To[i],From,msg.toString(),log,"Outbound to " + domain, letters, true); 
                     }
                  }
                  // email has been sent
                  msg = new StringBuffer();
                  // Recipients are cleared after delivery, but From is kept for a following DATA.
                  rcpti = 0;
               } else {
                  msg.append(line + cr);
               }
            }
         }
         
         if (ok == 0){
            // Unknown commands are logged with the client address; blank lines get no reply.
            if (firstWord(line).equals("") == false) {
               log.write (serverName + ": !" + ipAddress + ": " + line);
               sendAndDebug(pw,"502 Command not implemented");
            }
         }
      }
   }

   public SmtpServer (Letters lets, dixie dix){
      letters = lets;
      log = dix;
      port = 25;
      serverName = "Smtp";
      // These fields are static, so constructing a server resets them to the null-property value
      // for every instance.
      phantomDomain = log.getNullProperty();
      outgoingSmtp = log.getNullProperty();
      // Binding and accepting begin inside the constructor.
      startServer();
   }
}
