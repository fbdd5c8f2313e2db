package smile.cti.client;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import smile.cti.phone.LinePane;
import smile.util.ConnectionInfo;

public abstract class ServiceManager {
  protected ClientConnector client;
  protected ServerConnector server;

  private Map localProperties;
  private Map serviceProperties;
  protected FileLoader fileLoader;

  private File homedir;
  private File filedir;

  private Map<String,ContactInfo> contacts;
  private Map<String,ContactInfo> numbers;
  private Map<String,SessionInfo> sessions;
  protected boolean localConfmode;
  private ContactInfo myInfo;
  private String userlogin;
  private List providers;

  private long lastSavedTime;
  private long lastSavedTimeBak;
  private long deltaTime;
  private boolean startedOnline;
  private boolean startingOnline;
  private boolean online;

  private LineEventListener lineEventListener;
  private List<LineInfo> lines;

  private void saveSessionMessage(SessionInfo sessionInfo, MessageInfo messageInfo) {
    if (Boolean.FALSE.equals(localProperties.get("localcopy")))
      return;
    // Load, change and save run under the session's lock so two updates to one session cannot
    // overwrite each other's file. A null "localcopy" counts as enabled; only an explicit FALSE
    // skips saving.
    synchronized (sessionInfo) {
      List messages = loadSessionMessages(sessionInfo);
      if (messages == null)
        messages = new Vector();
      // A message already stored (by equals) is replaced where it is; a new one is appended.
      int index = messages.indexOf(messageInfo);
      if (index == -1) {
        messages.add(messageInfo);
        if (messages.size() > 1) {
          // When a message follows a MenuInfo, that menu is removed, so only the newest message
          // keeps an active menu.
          MessageInfo menu = (MessageInfo)messages.get(messages.size()-2);
          if (menu instanceof MenuInfo)
            ((MenuInfo)menu).removeMenu();
        }
      }
      else
        messages.set(index, messageInfo);
      try {
        File file = new File(filedir, sessionInfo.getSessionId());
        saveObject(file, messages, (String)localProperties.get("encrypt_data"));
      } catch (Exception ex) {
        toLog("saveSessionMessage: "+ex);
      }
    }
  }

  private void removeSessionMessages(SessionInfo sessionInfo, List<MessageInfo> remove) {
    if (Boolean.FALSE.equals(localProperties.get("localcopy")))
      return;
    synchronized (sessionInfo) {
      List messages = loadSessionMessages(sessionInfo);
      if (messages == null)
        return;
      // A null list clears every stored message of the session rather than none.
      if (remove == null)
        messages.clear();
      else {
        for (int i=0; i<remove.size(); i++)
          messages.remove(remove.get(i));
      }
      try {
        File file = new File(filedir, sessionInfo.getSessionId());
        saveObject(file, messages, (String)localProperties.get("encrypt_data"));
      } catch (Exception ex) {
        toLog("removeSessionMessages: "+ex);
      }
    }
  }

  private void removeSessionMessage(SessionInfo sessionInfo, MessageInfo messageInfo) {
    if (Boolean.FALSE.equals(localProperties.get("localcopy")))
      return;
    synchronized (sessionInfo) {
      List messages = loadSessionMessages(sessionInfo);
      if (messages == null)
        return;
      messages.remove(messageInfo);
      try {
        File file = new File(filedir, sessionInfo.getSessionId());
        saveObject(file, messages, (String)localProperties.get("encrypt_data"));
      } catch (Exception ex) {
        toLog("removeSessionMessage: "+ex);
      }
    }
  }

  private void removeAllMessages() {
    synchronized (sessions) {
      Iterator<SessionInfo> it = sessions.values().iterator();
      while (it.hasNext()) {
        SessionInfo session = it.next();
        session.removeAllMessages();
        (new File(filedir, session.getSessionId())).delete();
      }
    }
  }

  public String getApplicationName() {return client.getApplicationName();}

  public void setSystemSoundsDir(String path) {server.setSystemSoundsDir(path);}

  public Map sendCommand(String loader, String command, Map params) throws Exception {
    return fileLoader.sendCommand(loader, command, params);
  }

  /**
   * Fails with IllegalStateException "NotConnected" while offline; the loader variant above goes
   * through the file loader without this check.
   */
  public Object sendCommand(String command, Map params) throws Exception {
    if (online)
      return server.sendCommand(command, params);
    else
      throw new IllegalStateException("NotConnected");
  }

  public void sendIndication(String command, Map params) throws Exception {
    if (online)
      server.sendIndication(command, params);
    else
      throw new IllegalStateException("NotConnected");
  }

  /**
   * Commands with no branch here, including unknown ones, are passed on to the client; "typing"
   * and "messageTyped" are handled alike.
   */
  protected void processCommand(String command, Map params) throws Exception {
    if (command.equals("state"))
      processState(params);
    else if (command.equals("callinfo"))
      processCallInfo(params);
    else if (command.equals("events"))
      processEvents(params);
    else if (command.equals("message"))
      processMessage(params);
    else if (command.equals("command"))
      processCommand(params);
    else if (command.equals("delivery"))
      messageDelivered(params);
    else if (command.equals("read"))
      messageRead(params);
    else if (command.equals("typing") || command.equals("messageTyped"))
      messageTyped(params);
    else if (command.equals("conferenceStart"))
      processConferenceStart(params);
    else if (command.equals("conferenceStop"))
      processConferenceStop(params);
    else if (command.equals("conferenceUpdate"))
      processConferenceUpdate(params);
    else if (command.equals("terminate"))
      terminate(params);
    else if (command.equals("sessionUpdated"))
      sessionUpdated(params);
    else if (command.equals("sessionDeleted"))
      sessionDeleted(params);
    else if (command.equals("imageChanged"))
      imageChanged(params);
    else if (command.equals("messageUpdated"))
      messageUpdated(params);
    else if (command.equals("messageDeleted"))
      messageDeleted(params);
    else if (command.equals("contactRequested"))
      contactRequested(params);
    else if (command.equals("contactAccepted"))
      contactAccepted(params);
    else if (command.equals("contactRejected"))
      contactRejected(params);
    else if (command.equals("contactCreated"))
      contactCreated(params);
    else if (command.equals("contactUpdated"))
      contactUpdated(params);
    else if (command.equals("contactDeleted"))
      contactDeleted(params);
    else if (command.equals("voiceRecording"))
      setRecordingIndication(params);
    else if (command.equals("conferenceCreated"))
      conferenceCreated(params);
    else if (command.equals("conferenceDeleted"))
      conferenceDeleted(params);
    else if (command.equals("conferenceUpdated"))
      conferenceUpdated(params);
    else if (command.equals("conferenceUpdateRequest"))
      conferenceUpdateRequest(params);
    else
      client.commandReceived(command, params);
  }

  public LinePane createLinePane(String name) {
    LineInfo lineInfo = new LineInfo(name);
    lines.add(lineInfo);
    // The listener is attached only when the line is created; lines created before it is set do
    // not get it.
    LineEventListener l = lineEventListener;
    if (l != null)
      lineInfo.addLineEventListener(l);
    return lineInfo;
  }

  public boolean getLocalConferenceMode() {return localConfmode;}

  protected List<LineInfo> getLines() {return lines;}

  public List<String> getLineNames() {
    List<String> names = new Vector();
    for (int i=0; i<lines.size(); i++)
      names.add(lines.get(i).getName());
    return names;
  }

  public LineInfo getLine(String name) {
    for (int i=0; i<lines.size(); i++) {
      // A null name throws here; the first line with a matching name wins.
      if (name.equals(lines.get(i).getName()))
        return lines.get(i);
    }
    return null;
  }

  /**
   * deltaTime is local minus server time; with local 1000500 and server 1000000 it is 500, so
   * server time 2000000 maps to local 2000500.
   */
  protected long getLocalTime(long serverTime) {return serverTime+deltaTime;}

  protected long getLocalTimeOffset() {return deltaTime;}

  protected long getServerTime() {return System.currentTimeMillis()-deltaTime;}

  public void connectionSet() {
    server.connectionSet();
    online = true;
    toLog("connectionSet lastSavedTime="+lastSavedTime+" startedOnline="+startedOnline
      +" startingOnline="+startingOnline);
    // Already initialised: only the events since lastSavedTime are fetched. On failure the
    // connection is rebuilt rather than left half-synchronised.
    if (startedOnline) {
      try {
        myInfo.setState(1);
        client.stateChanged(1);
        client.connectionSet();
        processEvents(getEvents(lastSavedTime));
        saveObjects();
        setUnsentTask(1000);
      } catch (Exception ex) {
        toLog(ex);
        server.reconnect();
      }
    }
    else if (startingOnline) {
      // A sign-in that failed earlier is finished here, off the calling thread.
      new Thread() {
        public void run() {
          try {
            initOnline(false);
          } catch (Exception ex) {
            toLog("initOnline - "+ex);
          }
        }
      }.start();
    }
  }

  public void connectionLost() {
    online = false;
    // Cleared so a later connectionSet does not start initOnline for a sign-in given up with this
    // connection.
    startingOnline = false;
    if (myInfo != null)
      myInfo.setState(0);
    client.stateChanged(0);
    toLog("connectionLost");
  }

  public String getUserId() {return myInfo!=null ? myInfo.getUserID() : null;}

  public ConnectionInfo getConnectionInfo() {return server.getConnectionInfo();}

  public void unregister() {
    server.unregister(true);
  }

  public void deleteUser(String deviceId) throws Exception {
    // The cache files go first; File.delete removes a directory only when it is empty. Local data
    // is removed before the server command, so it is gone even if that command fails.
    deleteCache();
    filedir.delete();
    (new File(homedir, "properties.ser")).delete();
    Map params = new HashMap();
    if (deviceId != null)
      params.put("termid", deviceId);
    sendCommand("deleteUser", params);
  }

  private void deleteCache() {
    int count = 0;
    File[] files = filedir.listFiles();
    if (files != null) {
      for (int i=0; i<files.length; i++) {
        if (files[i].delete())
          count++;
      }
    }
    files = client.getCacheDir().listFiles();
    if (files != null) {
      for (int i=0; i<files.length; i++) {
        if (files[i].delete())
          count++;
      }
    }
    toLog("delete "+count+" files");
  }

  public Map findLogin(String service, String login) throws Exception {
    Map params = new HashMap();
    params.put("login", login);
    return sendCommand(service, "findLogin", params);
  }

  public Map signUp(String service, Map params) throws Exception {
    if (userlogin != null)
      signOut(false);
    // "code" or "callback" marks the second step; terminal details and language go only with the
    // first. The caller's map is changed in place.
    String command = (params.containsKey("code") || params.containsKey("callback"))
      ? "registrationComplete" : "registrationRequest";
    if (command.equals("registrationRequest")) {
      params.put("termid", client.getTerminalId());
      params.put("devinfo", client.getTerminalInfo());
      params.put("language", Locale.getDefault().getLanguage());
    }
    params.put("country", Locale.getDefault().getCountry());
    toLog("signUp method="+command+" params="+params);
    Map result = sendCommand(service, command, params);
    //save the terminal password when the server returns one
    String termpass = (String)result.remove("termpass");
    if (termpass != null) {
      localProperties.put("termpass", termpass.toCharArray());
      saveProperties();
    }
    Integer code = (Integer)result.get("code");
    // Only result code 0 sets the user profile.
    if (code != null && code.intValue() == 0)
      myInfo = new ContactInfo(result, true);
    toLog("signUp result="+result+" myInfo="+myInfo);
    return result;
  }

  public Map codeRequest(String service, Map params) throws Exception {
    return sendCommand(service, "codeRequest", params);
  }

  public Map resetPassword(String service, Map params) throws Exception {
    return sendCommand(service, "resetPassword", params);
  }

  /**
   * @return true if signed in or connecting
   * */
  public boolean signIn(String server) throws Exception {
    // Runs asynchronously only when stored data is not encrypted; true for both 2 (signed in) and
    // 3 (connecting).
    return signIn(server, localProperties.get("encrypt_data")==null, false)>=2;
  }

  /**
   * @return 0-empty server or login, 1-empty password or not signed in, 2-signed in, 3-connecting
   * */
  public int signIn(String server, boolean async, boolean reconnect) throws Exception {
    if (this.server.isConnecting() && !reconnect)
      return 3;
    long time = this.server.getLastRegistrationTime();
    long now = System.currentTimeMillis();
    long lastreg = now - time;
    toLog("signIn online="+online+" startedOnline="+startedOnline+" lastreg="+lastreg
      +" lastRegistrationTime="+time+" async="+async+" forceReconnect="+reconnect);
    // Re-registration is skipped while the last one is recent: 3 s when forced, 10 min during
    // active calls, 1 min otherwise.
    long hold = reconnect ? 3000 : hasActiveCalls() ? 600000 : 60000;
    if (online && lastreg < hold)
      return 2;

    // The parameter shadows the connector field; this.server is the connector.
    server = server==null ? (String)localProperties.get("server") : server;
    if (server == null)
      return 0;

    if (myInfo != null)
      myInfo.setState(0);
    this.server.clearLines();
    String login;
    // A stored terminal password takes precedence and signs in as the terminal id instead of the
    // user login.
    char[] pass = (char[])localProperties.get("termpass");
    if (pass != null)
      login = client.getTerminalId();
    else {
      login = (String)localProperties.get("login");
      pass = (char[])localProperties.get("password");
    }

    if (login == null)
      return 0;

    if (pass == null)
      return 1;
    Boolean signout = (Boolean)localProperties.get("signout");
    toLog("signIn login="+login+" password="+(pass!=null?"***":null)
      +" signout="+signout);
    // The sign-out flag blocks automatic sign-in once and is then removed, so the next call
    // proceeds.
    if (signout != null) {
      localProperties.remove("signout");
      return 1;
    }

    userlogin = (String)localProperties.get("login");
    if (userlogin == null)
      userlogin = login;
    String addr = server;
    setUserDir(addr, userlogin);
    // With unencrypted local data, credentials are checked locally before cached objects are
    // loaded, so offline use works before the server answers.
    if (numbers == null && localProperties.get("encrypt_data") == null) {
      if (!signIn(login, pass))
        throw new Exception("Forbidden");
      loadObjects(null);
    }
    String proxy = (String)localProperties.get("proxy");
    final char[] password = pass;
    if (async) {
      new Thread() {
        public void run() {
          if (ServiceManager.this.server.isReconnecting())
            return;
          try {
            if (signIn(addr, login, password, proxy)) {
              if (!startedOnline)
                initOnline(false);
            }
            else if (!signIn(login, password))
              client.initError("Forbidden");
            else if (!initOffline(null))
              client.initError("CommunicationError");
          } catch (Exception ex) {
            toLog(ex);
            String reason = ex.getMessage();
            // On any failure except Forbidden, the sign-in is marked pending so connectionSet
            // finishes it once a connection exists.
            if (!startedOnline && !"Forbidden".equals(reason))
              startingOnline = true;
            client.initError(reason);
          }
        }
      }.start();
      return 3;
    }
    else if (signIn(addr, login, pass, proxy)) {
      if (startedOnline)
        return 2;
      // lastSavedTime 0 means nothing cached, so initialisation must succeed now; on failure the
      // registration is undone.
      if (lastSavedTime == 0) {
        try {
          initOnline(true);
          return 2;
        } catch (Exception ex) {
          unregister();
          return 1;
        }
      }
      // Cached data exists, so loading runs in the background and falls back to offline use if it
      // fails.
      new Thread() {
        public void run() {
          try {
            initOnline(true);
          } catch (Exception ex) {
            toLog(ex);
            unregister();
            startingOnline = true;
            initOffline(password);
            client.initError("CommunicationError");
          }
        }
      }.start();
      return 3;
    }
    else if (localProperties.get("encrypt_data") == null
        && !Boolean.FALSE.equals(localProperties.get("localcopy"))) {
      if (!signIn(login, pass))
        throw new Exception("Forbidden");
      initOffline(pass);
      return 2;
    }
    else
      return 1;
  }

  /**
   * @return true-online, false-offline
   * */
  public boolean signIn(String server, String login, char[] pass, String proxy, boolean async) throws Exception {
    if (server == null)
      throw new Exception("InvalidServer");
    if (userlogin != null) {
      // Same login already online is a no-op; a different login signs out and resets the previous
      // user's data.
      if (userlogin.equals(login) && online)
        return true;
      signOut(!userlogin.equals(login));
    }

    userlogin = login;
    setUserDir(server, login);
    char[] termpass = (char[])localProperties.get("termpass");
    // The terminal password together with the stored login registers under the terminal id.
    if (termpass!=null && new String(termpass).equals(new String(pass))
        && login.equals(localProperties.get("login")))
      login = client.getTerminalId();
    toLog("signIn serverAddress="+server+" login="+login+" pass=***"
      +" filedir="+filedir);
    String reason = "NotConnected";
    if (signIn(server, login, pass, proxy)) {
      saveCredentials(server, userlogin, pass, proxy, async);
      try {
        initOnline(true);
        return true;
      } catch (Exception ex) {
        toLog(ex);
        unregister();
        reason = "CommunicationError";
      }
    }

    // Offline fallback needs a local credential match; otherwise the failure reason is thrown.
    if (!Boolean.FALSE.equals(localProperties.get("localcopy")) && signIn(login, pass)) {
      saveCredentials(server, userlogin, pass, proxy, async);
      initOffline(pass);
      return false;
    }
    else
      throw new Exception(reason);
  }

  private boolean signIn(String server, String login, char[] pass, String proxy) throws Exception {
    try {
      this.server.register(server, login, pass, proxy, client.getProductTitle());
    } catch (Exception ex) {
      if (myInfo != null)
        myInfo.setState(0);
      toLog("signIn: "+ex);
      // Rejected credentials propagate; other failures return false so the caller can try offline
      // use.
      if ("Forbidden".equals(ex.getMessage()) || "Unauthorized".equals(ex.getMessage()))
        throw ex;
      else
        return false;
    }
    return true;
  }

  private boolean signIn(String login, char[] pass) {
    char[] termpass = (char[])localProperties.get("termpass");
    // Accepted locally if it matches the terminal password under the terminal id, the stored
    // password under the stored login, or a stored hash for this login. A hashing error counts as
    // no match.
    if (termpass!=null && login.equals(client.getTerminalId())
        && String.valueOf(pass).equals(String.valueOf(termpass)))
      return true;
    char[] password = (char[])localProperties.get("password");
    if (password!=null && login.equals(localProperties.get("login"))
        && String.valueOf(pass).equals(String.valueOf(password)))
      return true;
    Map passwords = (Map)localProperties.get("passwords");
    if (passwords != null) {
      String hash = (String)passwords.get(login);
      if (hash != null) {
        try {
          return hash.equals(hash(String.valueOf(pass)));
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
    return false;
  }

  protected void initProfile(Map result) {
    toLog("initProfile: myInfo="+myInfo);
    String termpass = (String)result.remove("termpass");
    if (termpass != null) {
      localProperties.put("termpass", termpass.toCharArray());
      ConnectionInfo connInfo = server.getConnectionInfo();
      // The connector and loader take the new terminal password only when the connection already
      // authenticates as the terminal.
      if (connInfo.getAuthName().equals(client.getTerminalId())) {
        server.setRegistrationPassword(termpass);
        fileLoader.setUsername(client.getTerminalId());
        fileLoader.setPassword(termpass);
      }
      saveProperties();
      toLog("registered auth="+connInfo.getAuthName()
        +" termid="+client.getTerminalId()+" termpass=***");
    }
    ContactInfo info = new ContactInfo(result, true);
    // For the same user the image file and trunks are kept from the previous profile; otherwise
    // the avatar is loaded again.
    if (myInfo!=null && myInfo.equals(info)) {
      info.setImageFile(myInfo.getImageFile());
      info.setProperty("trunks", myInfo.getProperty("trunks"));
    }
    else
      loadFile("$AVATAR$", new File(client.getAvatarsDir(), info.getUserID()+"ava"), info);
    myInfo = info;
    String country = (String)result.get("country");
    if (country != null)
      client.setCountryCode(country);
    String password = (String)result.remove("password");
    if (password != null) {
      fileLoader.setUsername(getUserId());
      fileLoader.setPassword(password);
    }
    toLog("initProfile "+myInfo+" termid="+client.getTerminalId()+" status="+myInfo.getStatus());
  }

  protected void initObjects(Map result) throws Exception {
    Object params = result.get("service");
    if (params != null) {
      serviceProperties = (Map)params;
      Integer modid = (Integer)serviceProperties.get("mod");
      if (modid != null) {
        // Bit 0x40 sets "channels" and takes precedence over bit 0x1000 ("internal").
        if ((modid.intValue()&0x40) != 0)
          localProperties.put("application_mode", "channels");
        else if ((modid.intValue()&0x1000) != 0)
          localProperties.put("application_mode", "internal");
      }
      Boolean encryption = (Boolean)serviceProperties.get("encryption");
      if (encryption != null)
        localProperties.put("encrypt_data", encryption.booleanValue() ? "AES" : null);
      Boolean localcopy = (Boolean)serviceProperties.get("localcopy");
      if (localcopy != null)
        localProperties.put("localcopy", localcopy);
      saveProperties();
    }
    Long systime = (Long)result.get("systime");
    if (systime != null)
      deltaTime = System.currentTimeMillis() - systime.longValue();
    Boolean showstatus = (Boolean)localProperties.get("showstatus");
    initProfile((Map)result.get("profile"));
    initContacts((List)result.get("contacts"));
    toLog("Init Contacts "+contacts.size());
    initSessions((List)result.get("sessions"));
    toLog("Init Sessions "+sessions.size());

    String stunServer = (String)result.get("stunserver");
    if (stunServer != null)
      server.setStun(stunServer);
    params = result.get("confs");
    if (params != null)
      setConferenceStates((List)params);
    params = result.get("trunks");
    if (params != null)
      myInfo.setProperty("trunks", params);
    params = result.get("providers");
    if (params != null)
      providers = (List)params;
    synchronized (this) {
      // Wakes a thread waiting on this manager for objects to be initialised.
      notify();
    }
  }

  protected void initOnline(boolean signin) throws Exception {
    // Captured before lastSavedTime is moved to the current server time below; the previous value
    // is kept in lastSavedTimeBak.
    final long since = lastSavedTime;
    toLog("initOnline since "+since);
    ConnectionInfo connInfo = server.getConnectionInfo();
    fileLoader.setServer(connInfo.getServer(), connInfo.getProxy());
    fileLoader.setUsername(connInfo.getAuthName());
    fileLoader.setPassword(connInfo.getPassword());
    Map params = new HashMap();
    // "since" is omitted only when nothing was saved and local copies are disabled.
    if (since > 0 || !Boolean.FALSE.equals(localProperties.get("localcopy")))
      params.put("since", since);
    params.put("termid", client.getTerminalId());
    params.put("devinfo", client.getTerminalInfo());
    params.put("type", localProperties.get("terminalType"));
    params.put("signin", signin);
    Object obj = server.sendCommand("loadObjects", params);
    initObjects((Map)obj);
    lastSavedTimeBak = lastSavedTime;
    lastSavedTime = getServerTime();
    saveObjects_(false);
    startingOnline = false;
    startedOnline = true;
    myInfo.setState(1);
    // During an interactive sign-in messages and avatars load before initOk; otherwise in the
    // background.
    if (signin)
      initLoad(since);
    else {
      new Thread(new Runnable() {
        public void run() {
          initLoad(since);
        }
      }).start();
    }
    client.initOk();
    toLog("initOnline OK");
  }

  private void initLoad(long since) {
    if (since > 0 || !Boolean.FALSE.equals(localProperties.get("localcopy")))
      loadMessages(null, since, 0, 0);
    loadAvatars();
  }

  protected boolean initOffline(char[] pass) {
    // numbers is null until objects are loaded; without a cached profile offline start is refused.
    if (numbers == null)
      loadObjects(pass);
    if (myInfo == null)
      return false;
    myInfo.setState(0);
    new Thread(new Runnable() {
      public void run() {
        try {
          server.tryConnect();
          initOnline(false);
          setUnsentTask(1000);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }).start();
    toLog("Inited Offline");
    return true;
  }

  public void signOut(boolean resetData) {
    removeCredentials();
    onExit(resetData);
    // Cleared so the next sign-in runs a full initOnline.
    startedOnline = false;
  }

}
