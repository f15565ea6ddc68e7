import java.awt.CheckboxMenuItem;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

// DixieMail's main class that launches all the other classes

class dixie extends  CFrame implements ActionListener, ItemListener {
    // defined, GUI components and menus
    private MenuBar menu;
    private Letters letters;
    private SmtpServer mailTask;
    private Pop3Server popTask;
    private EpassServer passTask;
    private FileWriter wout;         // log file writer
    private boolean debugDixie=true;// true=enable, false=disable
    private Form f;                 // the main user interface
    private Properties dixieProps;  // input property file for settings
    private CheckboxMenuItem debugBox; // debug setting
    private CheckboxMenuItem monitorBox; // monitoring setting
    private String dixiePropsString="DixieMail.cfg";// configuration file name
    private String versionString="DixieMail v1.5"; // version I.D.
    private String homepageString="http://homepage.example/"; // project homepage
    private String monitorString="Monitor";  // menu entry
    private String usersString="Users";      // menu entry
    private String debugString="Debug";      // menu entry
    private String monitorConnectString="Monitor Connect";// menu entry
    private String listUsersString="List Users";       // menu entry
    private String addUsersString="Add/Change User Information";  // menu entry
    private String deleteUsersString="Delete User";   // menu entry
    private String clearLogString="Clear Log";        // menu entry
    private String listForwardString="List Forwarding Addresses";   // menu entry
    private String addForwardString="Add/Change Forwarding Address";      // menu entry
    private String deleteForwardString="Delete Forwarding Address";       // menu entry
    private String listExtensionsString="List Extensions"; // menu entry
    private String forwardString="Forward";            // menu entry
    private String extensionsString="Extensions";      // menu entry
    private String passwordEnterUser="User's Name";           // dialog prompt
    private String passwordNewPassword="New Password"; // dialog prompt
    private String newAddressString="Forward To";           // dialog prompt
    private String addExtensionString="Add Extension";// menu entry
    private String deleteExtensionString="Remove Extension";// menu entry
    private String addExtensionInstruction="email,class,parameter";// dialog prompt
    private String changeOutgoingSmtpString="Change Gateway SMTP Server"; // menu entry
    private String optionsString="Options";           // menu entry
    private String showSplashScreenString="Show Splash Screen";// menu entry
    private String showSettingsString="Show Settings"; // menu entry
    private String changePhantomString="Change Phantom Domain"; // menu entry
    private String lastValue="none"; // used to temporarily carry the last input value
    private String nullProperty="<none>"; // return value for no property
    private String outgoingName="outgoing";
    private String phantomName="phantom";
    private String fwdClassName="Fwd";         // extension class used for forwarding
    private String usersFileName="users";      // name of the file that holds users & passwords
    private String extendFileName="extend";    // name of the file that holds extensions
    private String usersFileDescription="Users Information"; // flavor text saved with file
    private String configFileDescription="DixieMail Configuration"; // flavor text

// simple information getters
    String getNullProperty(){
        return nullProperty;
    }
    String getVersionString(){
        return versionString;
    }
    String getHomepageString(){
        return homepageString;
    }

// delete an extension
     void deleteExtension(String deleteString){
        StringBuffer extendList=new StringBuffer();
        String fileValue;
        try {
            BufferedReader rin=new BufferedReader(new FileReader(extendFileName));

            while (rin.ready()){
                fileValue=rin.readLine();
                // Keeps every line whose first field differs from deleteString. Each kept line
                // ends in a newline. If the file cannot be read, nothing is written.
                if (!deleteString.equals(commaParser(fileValue,0))){
                    extendList.append(fileValue+"\n");
                 }
            }
            rin.close();
            writeFile(extendFileName,extendList.toString());
        } catch (Exception e) {}
     }

// add an extension, eliminates duplicates by deleting first
    void  addExtension(String extendString){
        StringBuffer extendStuff=new StringBuffer();
        // Any line with the same first field is removed first, so each key appears at most once.
        // This must finish writing before loadExtension below re-reads the file.
        deleteExtension(commaParser(extendString,0));
        try {
            // A missing file reads as "", so the first extension creates the file with a single
            // line.
            extendStuff.append(loadExtension()+extendString+"\n");
            writeFile(extendFileName,extendStuff.toString());
         } catch (Exception e) {}
     }

// write a string value to a file
    void writeFile(String fileName,String saveString){
         try {
            // FileWriter without append truncates the file, so saveString becomes its whole
            // content. Write failures are ignored.
            BufferedWriter fwOut=new BufferedWriter(new FileWriter(fileName));
            fwOut.write(saveString,0,saveString.length());
            fwOut.close();
         } catch (Exception ex) {}
     }

// load the extension list from disk
    String loadExtension(){
        StringBuffer returnString=new StringBuffer();
         try {
            BufferedReader rin=new BufferedReader(new FileReader(extendFileName));
            while (rin.ready()){
                returnString.append(rin.readLine()+"\n");
            }
            rin.close();
         }catch (Exception e) {}
        // Returns "" when the file is missing or unreadable. Every line, including the last, ends
        // with a newline.
        return returnString.toString();
    }

// find comma delimited data points
    String commaParser(String inString,int slotNumber){
        // Returns the text of field slotNumber (counting from 0) in a comma-separated line. The
        // loop below skips one comma per earlier field, so commaParser("bob,Fwd,ann@host",1) stops
        // at index 3, steps past the comma to 4 and returns "Fwd". Slot 0 returns the text before
        // the first comma. A slot beyond the last field returns "" because every scan is bounded
        // by the length.
        int startPosition=0; // slot counter
        StringBuffer outString=new StringBuffer(); // slot text

        // read through and count slots
        for(int slotIndex=0; slotIndex++<slotNumber; startPosition++)
            while((startPosition<inString.length()) && (inString.charAt(startPosition) != ',')) startPosition++;

        // store text before end comma
        while((startPosition<inString.length()) && (inString.charAt(startPosition) != ','))
           outString.append(inString.charAt(startPosition++));
           return outString.toString();
    }

// process returned information form dialog boxes
    public void commandResponse(String optionRequest, String input){
        write(optionRequest + " " + (optionRequest.equals(passwordNewPassword) ? lastValue : input)); // log the request, with the user's name for a password
        // remove a user password
        if(optionRequest.equals(deleteUsersString)){
            Properties props = loadProps(usersFileName); // get existing usernames and passwords
            props.remove(input); // remove the given user
            saveProps(props,usersFileName,usersFileDescription); // store the remaining users and passwords

        // remove an extension
        }else if (optionRequest.equals(deleteForwardString) ||
                  optionRequest.equals(deleteExtensionString)){
            deleteExtension(input);
        // start the process to add a username/password
        }else if (optionRequest.equals(passwordEnterUser)){
            // Chains a second dialog. Its answer comes back as passwordNewPassword, with the user
            // name held in lastValue.
            new InputDialog(this,passwordNewPassword);
        // process a user name and password
        }else if (optionRequest.equals(passwordNewPassword)){
            Properties props = loadProps(usersFileName); // get existing properties
            props.remove(lastValue); // delete existing user info before adding new
            props.put(lastValue, input); // add username and password
            saveProps(props,usersFileName,usersFileDescription); // save the revised password file

         //start the process to add a forwarding address
         }else if (optionRequest.equals(addForwardString)){
            // Chains a second dialog. Its answer comes back as newAddressString, with the
            // forwarding user held in lastValue.
            new InputDialog(this,newAddressString);
         // process a new forwarding address
         }else if (optionRequest.equals(newAddressString)){
            // Builds a line "user,Fwd,address". The forwarding list relies on this layout: field 0
            // is the user, field 1 is fwdClassName and field 2 is the target.
            addExtension( lastValue+","+fwdClassName+","+input );
         // process a new extension
         }else if (optionRequest.equals(addExtensionInstruction)){
            addExtension( input );
         }else if (optionRequest.equals(changeOutgoingSmtpString)){
            // An empty entry is stored as nullProperty, so the constructor skips it on the next
            // start instead of setting an empty server.
            if (input.length()==0) input=nullProperty;
            mailTask.setOutgoingSmtp(input);
            dixieProps.put(outgoingName,input);
         }else if (optionRequest.equals(changePhantomString)){
            if (input.length()==0) input=nullProperty;
            mailTask.setPhantomDomain(input);
            dixieProps.put(phantomName,input);
         }
         // Every dialog answer is kept here so the follow-up dialog can pair it with its own
         // answer. For example, the user name typed for passwordEnterUser is still in lastValue
         // when passwordNewPassword returns. This must stay after the branches above, which read
         // the previous value.
         lastValue=input;
         // The configuration is rewritten after every dialog answer, including answers that did
         // not change it.
         saveProps(dixieProps,dixiePropsString,configFileDescription);

   }

// processes all actions performed by the menu
    public void actionPerformed(ActionEvent le){
        String command = le.getActionCommand(); // get command
        // do routine for list users
        if(command.equals(listUsersString)){
            Hashtable props = loadProps(usersFileName); // get the user file
            OutputDialog od=new OutputDialog(this,listUsersString); // output diallog
            for (Enumeration e=props.keys();e.hasMoreElements();){
                String key=(String) e.nextElement(); // enumerate keychain
                // Only the user name is listed. The password stays in the file.
                od.append(key); // dump user name to output window
            }
        // Do routine for List Forwarding Addresses
        }else if (command.equals(listForwardString)){
            OutputDialog od=new OutputDialog(this,listExtensionsString); // output diallog
            try {
                BufferedReader rin=new BufferedReader(new FileReader(extendFileName));

                // dump forwarding at to output box
                while (rin.ready()){
                    String fileValue=rin.readLine();
                    // Only lines whose second field is fwdClassName are forwarding entries. They
                    // are shown as "user = address".
                    if (commaParser(fileValue,1).equals(fwdClassName))
                        od.append(commaParser(fileValue,0)+" = "+commaParser(fileValue,2));
                }
                rin.close();
            } catch (Exception e) {}
        // Do routine for list all extensions
        }else if (command.equals(listExtensionsString)){
            OutputDialog od=new OutputDialog(this,listExtensionsString);
            try {
                BufferedReader rin=new BufferedReader(new FileReader(extendFileName));
                // dump list of all extensions to screen
                while (rin.ready()){ //print eash line to output box
                    od.append(rin.readLine());
                }
                rin.close();
            } catch (Exception e) {}
        // do routine to clear log
        }else if(command.equals(clearLogString)){
            f.clearLog();
        //start the process to add a username/password
        }else if (command.equals(addUsersString)){
            new InputDialog(this,passwordEnterUser);
        // pass command to a dialog box for input
        }else if (command.equals(deleteUsersString) ||
                  command.equals(addForwardString) ||
                  command.equals(deleteForwardString) ||
                  command.equals(deleteExtensionString) ||
                  command.equals(changeOutgoingSmtpString) ||
                  command.equals(changePhantomString)
                  ){
            new InputDialog(this, command);
         //start the process to add an extension
         }else if (command.equals(addExtensionString)){
            new InputDialog(this,addExtensionInstruction);
         }else if (command.equals(showSplashScreenString)){
            new Splash();
         }else if (command.equals(showSettingsString)){
            int index=0;
            OutputDialog od=new OutputDialog(this,command);
            od.append("Version: "+versionString);
            od.append("DixieMail Homepage: "+homepageString);
            try {
                InetAddress ip=InetAddress.getLocalHost();
                od.append("Location: "+ip.getHostAddress());
                od.append("Name: "+ip.getHostName());
                try {  // read a.k.a names
                    do {
                        // There is no length check. The index grows until getAllByName runs past
                        // the end, and the ArrayIndexOutOfBoundsException caught below ends the
                        // loop.
                        od.append("    a.k.a.: "+InetAddress.getAllByName(ip.getHostAddress())[index++]);
                    }while (true);
                } catch (ArrayIndexOutOfBoundsException e1) {}
            } catch (UnknownHostException e) {
                od.append("Note: Could not get local host information");
            }
            od.append("Outgoing SMTP: "+SmtpServer.getOutgoingSmtp());
            od.append("SMTP Max Servers: "+mailTask.getMaxMailServers());
            od.append("SMTP Phantom Domain: "+mailTask.getPhantomDomain());
         }
        // The configuration is saved after every menu action, even ones that only display data.
        saveProps(dixieProps,dixiePropsString,configFileDescription);
    }

// processes all the checkbox events
    public void itemStateChanged(ItemEvent ie){
        // For a CheckboxMenuItem the event item is its label, so the label strings decide which
        // setting changed.
        String value=(String)ie.getItem();
        boolean state;
        if (value.equals(debugString)) {
           // The new state is pushed to all three servers so that they always share one debug
           // setting.
           state=debugBox.getState();
           mailTask.setDebug(state);
           popTask.setDebug(state);
           passTask.setDebug(state);
        }  else if(value.equals(monitorConnectString)) {
           // The new state is pushed to all three servers so that they always share one monitor
           // setting.
           state=monitorBox.getState();
           mailTask.setMonitorConnect(state);
           popTask.setMonitorConnect(state);
           passTask.setMonitorConnect(state);
        }
    }

// return the initialized list of letters
    public Letters getLetters(){
        return letters;
    }

// main routine
    public static void main(String args[]){
        new dixie();
    }

// save property file
   void saveProps(Properties props, String propsString,String propsDescription){
        try {
            try {
                File f = new File(propsString);
                FileOutputStream ostream = new FileOutputStream(f);
                // FileNotFoundException is a kind of IOException. Either way a failed save leaves
                // no trace.
                props.save(ostream, propsDescription);
                ostream.close();
            } catch (FileNotFoundException fnf) {
            }
        } catch (IOException io) {
        }
    }

// load property file from disk
   Properties loadProps(String propsString){
        Properties props = new Properties();
        try {
            try {
                File f = new File(propsString);
                FileInputStream istream = new FileInputStream(f);
                props.load(istream);
                istream.close();
            } catch (FileNotFoundException fnf) {
            }
        } catch (IOException io) {
        }
        // Never null. A missing or unreadable file gives an empty Properties, so callers can
        // remove and put without checks.
        return props;
    }

// initializes DixieMail, instances all variables and processes
    public dixie(){
        // load the property file
        dixieProps=loadProps(dixiePropsString);

        setTitle(versionString); // set program title

        setIconImage( // set program icon
            Toolkit.getDefaultToolkit().getImage(setup.getIcon())
        );

        addWindowListener(this); // for handling CFrame

        menu=new MenuBar(); // instance a menu

        // do monitor sub-menu
        Menu monitor=new Menu(monitorString);
        monitor.add(clearLogString);
        debugBox=new CheckboxMenuItem(debugString);
        debugBox.addItemListener(this);
        monitor.add(debugBox);
        monitorBox=new CheckboxMenuItem(monitorConnectString);
        monitorBox.addItemListener(this);
        monitor.add(monitorBox);
        monitor.addActionListener(this);
        menu.add(monitor);

        //do users sub-menu
        Menu usersMenu=new Menu(usersString);
        usersMenu.add(listUsersString);
        usersMenu.add(addUsersString);
        usersMenu.add(deleteUsersString);
        usersMenu.addActionListener(this);
        menu.add(usersMenu);

        //do forwarding sub-menu
        Menu forwardMenu=new Menu(forwardString);
        forwardMenu.add(listForwardString);
        forwardMenu.add(addForwardString);
        forwardMenu.add(deleteForwardString);
        forwardMenu.addActionListener(this);
        menu.add(forwardMenu);

        //do extensions sub-menu
        Menu extensionsMenu=new Menu(extensionsString);
        extensionsMenu.add(listExtensionsString);
        extensionsMenu.add(addExtensionString);
        extensionsMenu.add(deleteExtensionString);
        extensionsMenu.addActionListener(this);
        menu.add(extensionsMenu);

        // do options sub-menu
        Menu optionsMenu=new Menu(optionsString);
        optionsMenu.add(showSettingsString);
        optionsMenu.add(changeOutgoingSmtpString);
        optionsMenu.add(changePhantomString);
        optionsMenu.add(showSplashScreenString);
        optionsMenu.addActionListener(this);
        menu.add(optionsMenu);

        setMenuBar(menu); // add the menu bar to the frame

        // The Form must exist before anything calls write(), because write() appends to f while
        // debugDixie is true. That includes the log-open failure handled below.
        f=new Form(this); // the main GUI
        new Splash(); // run the splash screen
        add(f); // add the GUI to the frame
        pack(); // pack on the screen
        center(); // center on the screen
        show(); // bring out of hiding

        // initialize letters array
        letters=new Letters();
        letters.load();

        // open log file for output
        try {
            // false truncates mail.log, so each run starts a fresh log. If opening fails, wout
            // stays null and write() only shows on screen.
            wout=new FileWriter("mail.log",false);
        } catch (IOException ex) {
            write("Could not open log file");
        }

        // The servers are built after letters is loaded because the SMTP and POP3 servers share
        // that one list.
        mailTask=new SmtpServer(letters,this);
        popTask=new Pop3Server(letters,this);
        passTask=new EpassServer(this);

        // load existing outgoing smtp server
        String out=dixieProps.getProperty(outgoingName,nullProperty);
        if (!out.equals(nullProperty)) {
            mailTask.setOutgoingSmtp(out);
        }

        String phantomDomain=dixieProps.getProperty(phantomName,nullProperty);
        if (!phantomDomain.equals(nullProperty)) {
            mailTask.setPhantomDomain(phantomDomain);
        }

    }

// writes a string to the log file
    public void write(String s){
        if(debugDixie)
            f.append(new Date().toString()+" "+s); //debugging
        // With no log file, messages reach only the on-screen Form.
        if (wout==null) return; // log file could not be opened
        try {
            wout.write(new Date().toString()+" "+s+"\n");
            wout.flush();
        } catch (IOException e) {
            f.append(new Date().toString()+" Could not write to log file");
        }
    }

// starts the mail server(s)
    public void start(){
        mailTask.startServer();
        popTask.startServer();
        passTask.startServer();
    }

// stop the mail server(s) and wait for full shutdown of all the servers
   public void stop(){
        write("Stopping DixieMail Server..."); // Write that DixieMail is closing
        mailTask.stopServer(); // close the SMTP server
        popTask.stopServer();  // close the POP3 server
        passTask.stopServer();
        // Polls every 100 ms with no timeout, so stop() blocks until all three servers set
        // stopped. An interrupt is ignored and the wait goes on.
        while ( !mailTask.stopped||  // wait until all the servers close
                !popTask.stopped ||
                !passTask.stopped
        ) {
            try{ Thread.sleep(100); }
            catch (InterruptedException e) {
            }
        }
    }

// stop the mail server and exit
    public void windowClosing(WindowEvent we) {
        // The servers are shut down and waited for before System.exit ends every thread.
        stop(); // stop the server(s) first
        setVisible(false); // hide main program
        System.exit(0); // exit the entire Virtual machine on this computer
    }
}
