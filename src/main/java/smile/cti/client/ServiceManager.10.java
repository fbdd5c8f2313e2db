package smile.cti.client;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;
import java.util.Vector;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import smile.cti.phone.PhoneDevice;
import smile.util.ResourceStore;
import smile.util.Utils;

public abstract class ServiceManager {

    protected ClientConnector client;
    protected ServerConnector server;
    protected FileLoader fileLoader;

	private Map<String,ContactInfo> contacts;
    private Map<String,SessionInfo> sessions;
    private Map<String,ContactInfo> numbers;
    private Map localProperties;
	private File homedir, filedir;
    private boolean startedOnline, online;
    private List providers; // list of service providers
    private UploadContactsTask ucTask;

    class MyTimerTask extends TimerTask {
    	private String key;
    	
    	MyTimerTask(String key) {
    		this.key = key;
    	}
    	
		public void run() {
			if(key.equals("Autoanswer On")) {
				Boolean autoanswer = (Boolean)localProperties.get("Autoanswer");
    			if(autoanswer==null ? true : autoanswer) {
    				// be sure that user did not change autoanswer settings
    				server.setAutoanswerMode(1);
    			}
			}
			else if(key.equals("Autoanswer Off")) {
    			server.setAutoanswerMode(0);
			}	
		}    	
    }
    
    public int inviteContact(ContactInfo ci, String message) throws Exception {
   		Map map = new HashMap();
   		map.put("userid", ci.getUserID());
   		map.put("destname", ci.getName());
   		map.put("origname", getOwner().getName()); // our name
   		if(message!=null) {
   			map.put("message", message);
   		}
    	Map result = (Map)sendCommand("inviteContact", map);
    	Integer status = (Integer)result.get("status");
    	String contactId = (String)result.get("contactid");
    	if(contactId==null) {
        	return status.intValue(); // no contact was created
    	}
    	String sessionId = (String)result.remove("sessionid");
    	String messageId = (String)result.remove("messageid");
    	String msg = (String)result.remove("message");
        ci.updateProperties(result);
        ci = addContactInfo(ci, true);
    	if(sessionId!=null) {
        	Long time = (Long)result.get("created");
        	if(time==null) {
            	time = getServerTime();
        	}
        	Long expired = (Long)result.get("expired");
        	SessionInfo session = sessions.get(sessionId);
        	if(session!=null) {
        		session.setStatus(0);
        	}
        	else {
	        	session = new SessionInfo();
	        	session.setSessionId(sessionId);
	        	session.setStatus(0);
	        	session.addParty(ci);
	        	session.setCreated(time);
		    	sessions.put(sessionId, session);
		        client.sessionCreated(session);
        	}
        	if(messageId!=null) {
        		if(message==null) {
        			message = msg;
        		}
            	MessageInfo mi = new MessageInfo(messageId, getUserId(), message, 1, 3, time.longValue());
            	if(expired!=null) {
            		mi.setExpired(expired);
            	}
            	session.addMessage(mi);
            	client.messageReceived(mi, session);
    		}
    	}
    	return status.intValue();
	}
    
    protected void sendContactAccept(String userId, String message) throws Exception {
   		Map map = new HashMap();
   		map.put("userid", userId);
   		map.put("message", message);
    	Map result = (Map)sendCommand("contactAccept", map);
    	String sessionId = (String)result.remove("sessionid");
    	String messageId = (String)result.remove("messageid");
    	String msg = (String)result.remove("message");
    	ContactInfo ci = new ContactInfo(result);
    	ci = addContactInfo(ci, true);
    	SessionInfo session = sessions.get(sessionId);
    	if(session!=null) {
    		session.getParties().clear();
    		session.addParty(ci);
    		session.setStatus(0);
    		if(message==null) {
    			message = msg;
    		}
            MessageInfo mi = new MessageInfo(messageId, getUserId(), message, 1, 3, System.currentTimeMillis());
            session.addMessage(mi);
            client.messageReceived(mi, session);
    	}
	}
    
    protected void sendContactReject(String userId) throws Exception {
    	Map map = new HashMap();
   		map.put("userid", userId);
		sendIndication("contactReject", map);

		ContactInfo ci = findContactByUserId(userId);
		if(ci!=null) {
			ci.setStatus(3);
			contactStatusChanged(ci);
		}
	}
	
	private void contactRequested(Map map) {
   		String userId = (String)map.get("userid");
		ContactInfo ci = findContactByUserId(userId);
		if(ci!=null) {
			if(ci.getStatus()==3) {
				try {
					sendContactReject(userId);
				}
				catch(Exception e) {
				}
				return;
			}
			if(ci.getStatus()>=4) {
				try {
					sendContactAccept(userId, null);
				}
				catch(Exception e) {
				}
				return;
			}
		}
		else {
			ci = new ContactInfo(map);
			ci = addContactInfo(ci, true);
		}
		
		ci.setStatus(1);
   		String messageId = (String)map.get("messageid");
   		String message = (String)map.get("message");
		long time = ((Long)map.get("time")).longValue();
		
		String sessionId = (String)map.get("sessionid");
    	SessionInfo session = sessions.get(sessionId);
      	if(session==null) {
    		session = new SessionInfo();
            session.setSessionId(sessionId);
            session.setDialogId((String)map.get("dialogid"));
            session.setStatus(0);
            session.addParty(ci);
            session.setCreated(time);
            session.setLastUpdated(time);
            String name = (String)map.get("name");
            if(name==null || name.length()==0) {
                name = ci.toString();
            }
            session.setName(name);
            sessions.put(sessionId, session);
			client.sessionCreated(session);
      	}
  		MessageInfo mi = new MessageInfo(messageId, userId, message, 1, 1, time);
  		Integer lifetime = (Integer)map.get("lifetime");
  		if(lifetime!=null && lifetime.intValue()>0) {
  			mi.setLifetime(lifetime.intValue());
  		}
        session.addMessage(mi);
        client.contactAdded(ci);
		client.messageReceived(mi, session);
		saveSessionMessage(session, mi);
    }
    
	private void contactAccepted(Map map) {
		ContactInfo ci = findContactByUserId((String)map.get("userid"));
		if(ci==null) {
			return;
		}
		ci.setStatus(4);
    	ci.setState((Integer)map.get("state"));
		String contactId = (String)map.get("contactid");
    	if(contactId!=null) {
	    	ci.setGlobalId(contactId);
    	}
		contactStatusChanged(ci);
		
		String sessionId = (String)map.get("sessionid");
    	SessionInfo session = sessions.get(sessionId);
    	if(session!=null) {
    		session.setStatus(0);
    	}
	}
	
	private void contactRejected(Map map) {
		ContactInfo ci = findContactByUserId((String)map.get("userid"));
		if(ci==null) {
			return;
		}
		ci.setStatus(-1);
    	ci.setState(0);
		contactStatusChanged(ci);
	}
	
	private void contactCreated(Map map) {
		ContactInfo ci = new ContactInfo(map);
		addContactInfo(ci, true);
	}
	
	private void contactUpdated(Map map) {
		ContactInfo ci = new ContactInfo(map);
		addContactInfo(ci, true);
	}

	protected void contactDeleted(Map map) {
		String id = (String)map.get("id");
		if(id!=null) {
			removeContact(id);
		}
		else {
			String userId = (String)map.get("userid");
			if(userId!=null) {
				ContactInfo ci = numbers.get(userId);
				if(ci!=null) {
					removeContactInfo(ci);
				}
			}
		}
	}
    
    protected void removeContact(String contactId) {
    	ContactInfo ci = contacts.get(contactId);
		if(ci!=null) {
			removeContactInfo(ci);
		}
    }
    
    private void removeFromSessions(ContactInfo ci) {
    	String userId = ci.getUserID();
    	if(userId==null) {
    		return;
    	}
		Iterator iterator = sessionsIterator();
		while(iterator.hasNext()) {
			SessionInfo si = (SessionInfo)iterator.next();
			if(si.getStatus()<=0 && si.getParty(userId)!=null) {
				sessionDeleted(si.getSessionId());
				break;
			}
    	}
    }
	
	private void terminate(Map map) {
		String termId = (String)map.get("termid");
		toLog("terminate "+map+" tid="+client.getTerminalId());
		if(termId==null || termId.equals(client.getTerminalId())) {
			unregister();
			deleteCache();
			filedir.delete();
			new File(homedir, "properties.ser").delete();
			System.exit(0);
        }
   	}
    
    protected void setLocation(double latitude, double longitude) throws Exception {
		Map map = new HashMap();
		if(latitude!=-1) {
			map.put("latitude", latitude);
		}
		if(longitude!=-1) {
			map.put("longitude", longitude);
		}
		map.put("termid", client.getTerminalId());
    	sendIndication("setLocation", map);
    }
    
    protected List<ContactInfo> findNearbyUsers(double latitude, double longitude, int skip, int limit, int gender) throws Exception {
    	List<ContactInfo> list = new Vector<ContactInfo>();
		Map map = new HashMap();
		map.put("termid", client.getTerminalId());
		if(skip!=-1) {
			map.put("skip", skip);
		}
		if(limit>0) {
			map.put("limit", limit);
		}
		if(gender!=-1) {
			map.put("gender", gender);
		}
		if(latitude!=-1) {
			map.put("latitude", latitude);
		}
		if(longitude!=-1) {
			map.put("longitude", longitude);
		}
		List result = (List)sendCommand("findUsers", map);
		for(int i = 0; i < result.size(); i++) {
			ContactInfo ci = new ContactInfo((Map)result.get(i));
			ContactInfo prev = numbers.get(ci.getUserID());
			if(prev!=null) {
				prev.updateProperties(ci.getProperties());
				list.add(prev);
				loadAvatar(prev);
			}
			else {
				ci.setState(4);
				ci.setStatus(0);
				list.add(ci);
				loadAvatar(ci);
			}
		}
		return list;
    }
    
    protected void makeCall(SessionInfo si, boolean video) {
    	if(si.isGroup()) {
    		makeConferenceCall(si.getSessionId(), video);
        	return;
    	}
		Iterator list = si.getParties().iterator();
		while(list.hasNext()) {
        	ContactInfo ci = (ContactInfo)list.next();
        	makeCall(ci, video);
    	}
    }
    
    protected List<ContactInfo> getChannels(int skip, int limit) throws Exception {
    	List<ContactInfo> list = new Vector<ContactInfo>();
		Map map = new HashMap();
		if(skip!=-1) {
			map.put("skip", skip);
		}
		if(limit>0) {
			map.put("limit", limit);
		}
		List result = (List)sendCommand("getChannels", map);
		for(int i = 0; i < result.size(); i++) {
			ContactInfo ci = new ContactInfo((Map)result.get(i));
			ci.setNumber(ci.getUserID());
			ci.setStatus(10);
			list.add(ci);
			loadAvatar(ci);
		}
		return list;
    }
    
    protected List getComments(String streamId) throws Exception {
		Map map = new HashMap();
		map.put("postid", streamId);
		return (List)sendCommand("getComments", map);
    }
    
    private void setTerminalType(int type) throws Exception {
		Map map = new HashMap();
		map.put("type", type);
		map.put("termid", client.getTerminalId());
    	sendIndication("setTerminalType", map);
    	
		server.setAutoanswerMode(type<2 ? 0 : 2);
    }
    
    protected void setDeviceToken(String service, String token, int deviceType) throws Exception {
		Map map = new HashMap();
		map.put("service", service);
		map.put("termid", client.getTerminalId());
		map.put("token", token);
		map.put("type", deviceType);
    	sendIndication("setDeviceToken", map);
    }

   public String hash(String message) throws Exception {
        String algorithm = "HmacSHA256";
		Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(client.getTerminalId().getBytes("UTF-8"), algorithm));
        mac.update(message.getBytes());
        byte[] bytes = new byte[32];
        mac.doFinal(bytes, 0);
        return Utils.encodeBase64String(bytes);
    }
    
    public PhoneDevice getDevice() {
    	return server.getDevice();
    }
    
    public List getProviders() {
    	return providers;
    }
    
    public Map getOffer(String name) throws Exception {
		Map map = new HashMap();
		map.put("provider", name);
		Locale locale = Locale.getDefault();
		map.put("language", locale.getLanguage());
		map.put("country", locale.getCountry());
    	return (Map)sendCommand("getOffer", map);
    }
    
    public Collection getPackagesList(String name) throws Exception {
		Map map = new HashMap();
		map.put("provider", name);
		return (Collection)sendCommand("getPackagesList", map);
	}
    
    public Collection getPhoneNumbers(String name, String country, String city) throws Exception {
		Map map = new HashMap();
		map.put("provider", name);
		map.put("country", country);
		map.put("city", city);
    	return (Collection)sendCommand("getPhoneNumbers", map);
    }
    
    public Map getPhoneNumber(String name, String number, String pkgId) throws Exception {
		Map map = new HashMap();
		map.put("provider", name);
		map.put("package_id", pkgId);
		map.put("phone_number", number);
    	return (Map)sendCommand("getPhoneNumber", map);
    }
    
    public Map connectPhoneNumber(String name, String number, String pkgId, String code) throws Exception {
		Map map = new HashMap();
		map.put("provider", name);
		map.put("package_id", pkgId);
		map.put("phone_number", number);
		map.put("code", code);
    	return (Map)sendCommand("connectPhoneNumber", map);
	}
    
    public Map getPhoneNumberBalance(String name, String number) throws Exception {
		Map map = new HashMap();
		map.put("provider", name);
		map.put("phone_number", number);
    	return (Map)sendCommand("getPhoneNumberBalance", map);
	}
    
    public void toLog(Throwable t) {
    	String message = t.getLocalizedMessage();
    	StackTraceElement[] seq = t.getStackTrace();
    	for(int i = 0; i < seq.length; i++) {
    		message += "\n"+seq[i].toString();
    	}
    	toLog(message);
    }

    private TimerTask logTask;

	public void toLog(String message) {
		synchronized(ResourceStore.LOG_FILE) {
			ResourceStore.toLog(message);
		}
    	if(ResourceStore.LOG_FILE.length()>2500 && logTask==null) {
    		logTask = new TimerTask() {
				public void run() {
					new Thread() {
						public void run() {
							sendLog();
							logTask = null;
						}
					}.start();
				}
			};
			Utils.getTimer().schedule(logTask, 3000); // send log if log grows
    	}
	}

	private void sendLog() {
		if(online && startedOnline && !hasActiveCalls()) {
			File file = ResourceStore.getLog();
			if(file==null) {
				toLog("sending log "+file);
				return;
			}
			String path = "bugreport/"+getUserId()+"-"+client.getTerminalId()+".txt";
			try {
				toLog("sending log "+path+" ("+file.length()+" bytes)");
	    		fileLoader.putFile(path, file, null);
	    		toLog("sendLog "+file.length()+" bytes OK");
	    	}
	    	catch(Exception e) {
				toLog("sendLog: "+e);
			}
			file.delete();
		}
	}
	
    class UploadContactsTask extends TimerTask {
    	private Collection<ContactInfo> contactList;
    	
    	public void setContactList(Collection<ContactInfo> contactList) {
    		this.contactList = contactList;
    	}
    	
		public void run() {
			Collection<ContactInfo> uploaded;
			if(hasActiveCalls() || !online && Boolean.TRUE.equals(getProperty("exportContacts"))) {
				uploaded = null; // do not upload with call or offline with allowed export contacts
			}
			else {
				uploaded = contactList;
		    	try {
		    		setContacts(contactList, true);
		    	}
		    	catch(Exception e) {
		    		ResourceStore.error("setContacts", e);
		    		uploaded = null;
		    	}
			}
			ucTask = null;
			if(online && !contactList.equals(uploaded)) {
				uploadContacts(contactList); // update contact list again, if not uploaded
			}
    	}
    };
    
	protected List<ContactGroup> getGroups() {
		return new ArrayList<ContactGroup>();
	}
	
	protected ContactGroup getGroup(String groupId) {
		return null;
	}
	
    public List<String> checkUpdates(File libdir) throws Exception {
  		String os = System.getProperty("os.name").toLowerCase();
		if(os.indexOf("windows")!=-1) {
			os = "windows";
		}
		String arch = System.getProperty("os.arch").toLowerCase();

		List<String> result = new Vector<String>();
  		Map map = new HashMap();
  		map.put("os", os);
  		map.put("arch", arch);
  		List list = (List)sendCommand("checkUpdates", map);
  		for(int i = 0; i < list.size(); i++) {
  			Map item = (Map)list.get(i);
  			String fname = (String)item.get("file");
  			long lastModified = ((Long)item.get("date")).longValue();
  			File file = new File(libdir, new File(fname).getName());
  			if(!file.exists() || file.lastModified()<lastModified) {
      			result.add(fname);
  				toLog("checkUpdates: file="+fname+" date="+lastModified+" localModified="+file.lastModified());
  			}
  		}
  		return result;
	}
	
	public void loadUpdates(List<String> updates, File libdir, String cmd) {
		toLog("loadUpdates: "+updates);
		String os = System.getProperty("os.name").toLowerCase();
        int windows = os.indexOf("windows");
        try {
          	if(windows!=-1) {
        		os = "windows";
         	}
           	boolean processUpdated = false;
          	for(int i = 0; i < updates.size(); i++) {
        		String fname = (String)updates.get(i);
	         	File file = new File(fname);
          		File tmpFile = File.createTempFile("xxx", ".tmp");
        		int code = fileLoader.getFile("updates/"+fname, tmpFile, null, new HashMap()); // load file from download server
        		if(code!=200) {
        			throw new Exception("Error status="+code);
        		}
        		File newFile = new File(libdir, file.getName());
        		File old = File.createTempFile("xxx", ".bak");
        		if(newFile.exists() && !newFile.renameTo(old)) {
        			ResourceStore.error("Could not rename "+newFile+" to "+old);
        		}
        		if(tmpFile.renameTo(newFile)) {
        			Thread.sleep(3000);
        			old.delete();
                   	processUpdated = true;
        		}
        		else {
        			FileOutputStream dos = null;
    	        	try {
         	           	FileInputStream fos = new FileInputStream(tmpFile);
        	        	byte[] bytes = new byte[fos.available()];
        	        	fos.read(bytes);
        	        	fos.close();
						dos = new FileOutputStream(newFile);
						dos.write(bytes);
						dos.close();
                       	processUpdated = true;
					}
					catch (Exception e) {
						ResourceStore.error(e.toString());
						if(dos!=null) {
							dos.close();
						}
					}
        			if(!newFile.exists() && old.exists()) {
        				old.renameTo(newFile);
        			}
            		tmpFile.delete();
        		}
                newFile.setLastModified(getServerTime());
                toLog("Save "+newFile+" lastModified="+newFile.lastModified());
         	}
           	if(processUpdated) {
            	unregister();
              	server.closeAudioLines();
               	if(os.equals("windows")) {
           	        Utils.setWindowsAllPermissions(new File(System.getProperty("user.dir"), "bin"));
               	}
               	Runtime run = Runtime.getRuntime();
               	String[] cmdarray = new String[3];
       	        if(os.indexOf("windows")!=-1) {
       	           	cmdarray[0] = "cmd";
    	           	cmdarray[1] = "/c";
       	           	cmdarray[2] = "\""+System.getProperty("user.dir")+"\\"+cmd+".exe\"";
            	}
             	else {
           	        cmdarray[0] = "/bin/sh";
               	   	cmdarray[1] = "-c";
            	  	cmdarray[2] = "\""+System.getProperty("user.dir")+"/"+cmd+"\"";
             	}
               	toLog("Restart path="+cmdarray[2]);
             	try {
                  	run.exec(cmdarray);
               	}
             	catch(Throwable t) {
                  	toLog(t.toString());
               	}
              	System.exit(0);
          	}
       	}
		catch(Exception e) {
         	e.printStackTrace();
      	}
   	}

    public Iterator getSessionInfos() {
    	return sessionsIterator();
	}
	
	public Iterator getContactInfos() {
		return contactsIterator();
 	}
	
	public void clear() {
        if(contacts!=null) {
        	contacts.clear();
        }
        if(sessions!=null) {
        	sessions.clear();
        }
	}
	
	public static String getCauseDescription(int cause) {
		// decode ITU-T Q.850 standard
		switch(cause & 0x7F) {
			case 1:
				return "UserAbsent";
			case 2:
			case 3:
				return "NoRouteToDestination";
			case 16:
				return "NoAnswer";
			case 17:
				return "UserBusy";
			case 19:
				return "NoAnswer";
			case 20:
				return "SubscriberAbsent";
			case 21:
				return "CallRejected";
			case 22:
			case 23:
				return "NumberChanged";
			case 28:
				return "InvalidNumberFormat";
			case 27:
				return "DestinationOutOfOrder";
			case 31:
				return "UserAbsent";
			case 34:
				return "NoChannelAvailable";
			case 55:
				return "UserBusy";
			case 63:
				return "ServiceNotAvailable";
		 	default:
		 		return "CommunicationError";
		}
	}
}
