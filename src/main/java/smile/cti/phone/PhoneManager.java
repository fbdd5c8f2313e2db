/*
 * Drives a softphone on top of a telephony ResourceManager. The constructor sorts the manager's
 * port drivers into SIP ports and local PhoneLine ports, builds a Lines set with one Line per line
 * channel of the PhoneDevice, and attaches an IPListener or PhoneListener to each port. Call
 * events arrive through those listeners, which take each call through connect, a digit-polling
 * loop and teardown, reporting every state through lineStateChanged to both the ServiceManager and
 * the Line. Registration of the main account and of extra trunks goes through static SipDevice
 * calls, with a retry loop in tryReconnect that waits on this object's monitor and can be woken by
 * notify. The remaining public methods pass user actions to Lines, media settings to the
 * PhoneDevice, and conference commands as XML over the routed SIP port.
 */
package smile.cti.phone;

import com.smile.telephony.CTIPort;
import com.smile.telephony.CallInfo;
import com.smile.telephony.DeviceListener;
import com.smile.telephony.MediaEndpoint;
import com.smile.telephony.Port;
import com.smile.telephony.PortEventListener;
import com.smile.telephony.ResourceManager;
import com.smile.telephony.sip.SipDevice;
import com.smile.telephony.sip.SipPort;

import java.io.File;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import smile.cti.client.PbxServiceManager;
import smile.cti.client.ServiceManager;
import smile.util.ConnectionInfo;
import smile.util.MimeMessage;
import smile.util.ResourceStore;

public class PhoneManager
	implements DeviceListener {

    /**
     * Opening tags of conference_control elements; CC_RETURN_VALUE is searched for in replies by
     * getConferenceControlActions, while CC_BITRATE, CC_LAYOUT_MODE and CC_ROOT_VIEW prefix values
     * sent by the setConference helpers.
     */
    public static final String CC_SELECT_ROOT = "<select_root>";
    public static final String CC_RETURN_VALUE = "<return_value>";
    public static final String CC_GET_ACTIONS = "<get_actions>";
    public static final String CC_ROOT_VIEW = "<root_view>";
    public static final String CC_SELECT_ACTION = "<select_action>";
    public static final String CC_LAYOUT_MODE = "<layout_mode>";
    public static final String CC_LAYOUT_TYPE = "<layout_type>";
    public static final String CC_BITRATE = "<bitrate>";

    /**
     * The PhoneDevice of the last PhoneLine port found in the constructor; all audio, video and
     * local-picture calls go to it.
     */
    private PhoneDevice device;
    private Lines lines;

    private ResourceManager manager;
    /**
     * SIP-backed port drivers, each served by an IPListener; dropConnectedParty scans these.
     */
    private Vector iplines;
    /**
     * Port drivers on local PhoneLines, each served by a PhoneListener; incomingCallRemoteAnswer
     * scans these.
     */
    private Vector phoneLines;
    /**
     * When set, call sends digits by dialling on this port instead of through the device.
     */
    private CTIPort conferenceChannel;

    /**
     * Mode 0 drops incoming calls whose calling number ends in "***" and makes
     * incomingCallRemoteAnswer drop; a positive mode answers there, with video only for 2.
     */
    private int autoanswerMode;
    /**
     * Set by a "push...***" call; the next incomingCallRemoteAnswer consumes it and answers
     * without video.
     */
    private boolean pushcall;
    /**
     * True while a PhoneListener dials the registered user's own number, so IPListener refuses the
     * matching incoming call with cause 17.
     */
    private boolean selfcall;

    /**
     * True only while register is running; isConnecting treats it as live for 60 s after
     * lastConnectTrial.
     */
    private boolean connecting;
    private long lastConnectTrial;
    /**
     * True while one tryReconnect loop owns the retries; volatile because other threads read it in
     * isConnecting, isReconnecting and the dialling wait.
     */
    private volatile boolean reconnecting;
    /**
     * Cleared by unregister to end the retry loop and to stop onRegistrationLost from starting a
     * new one.
     */
    private boolean running;
    /**
     * Registration id SipDevice returned for the main account; a registration event belongs to it
     * when the part of its id before '/' equals this.
     */
    private String trunkid;
    private String userid;
    private ConnectionInfo connectionInfo;
    /**
     * Extra trunks keyed by the registration id SipDevice returned for each.
     */
    private HashMap trunks = new HashMap();
    /**
     * Registration ids currently reported found; a loss for an id not held here is ignored.
     */
    private HashSet registrations = new HashSet();
    private boolean callWaiting;
    /**
     * Line hosting the local conference mixer; set by the first joinToLocalConference and cleared
     * when that line's PhoneListener ends its call.
     */
    private Line conferenceLine;
    /**
     * Read once from the service; when true, conferences are mixed by routing ports to a mixer
     * instead of joining lines through Lines.join.
     */
    private boolean localConferenceMode;

    private ServiceManager service;

    /**
     * The line channels come from the device of a PhoneLine port, so the manager must offer at
     * least one; ports that are neither SipPort nor PhoneLine are only logged.
     */
    public PhoneManager(ServiceManager service)
    	throws Exception {
	this.service = service;
        this.localConferenceMode = service.getLocalConferenceMode();
	manager = new ResourceManager(service.getClass().getName());

	ResourceStore.toLog("PhoneManager service " + service.getClass().getName());
	
        CTIPort[] ports = (CTIPort[])manager.getPortDrivers();
        if (ports == null)
	    throw new Exception("Channels not available");
        iplines = new Vector();
        phoneLines = new Vector();

	for (int i=0; i<ports.length; i++) {
	    Port port = ports[i].getPort();
	    ResourceStore.toLog("port " + port.getClass().getName());
	    if (port instanceof SipPort)
		iplines.addElement(ports[i]);
	    else if (port instanceof PhoneLine) {
		device = ((PhoneLine)port).getDevice();
		phoneLines.addElement(ports[i]);
	    }
	}

        // The Lines are built before the listeners are attached, since the listeners look lines up
        // by name.
        lines = new Lines(device);
        Vector channels = device.getLineChannels();
        for (int i=0; i<channels.size(); i++) {
            PhoneLine line = (PhoneLine)channels.elementAt(i);
	    // The conference mode read from the service is pushed into every line channel.
	    line.setConferenceMode(localConferenceMode);
	    String name = line.getName();
            lines.addLine(new Line(name, service.createLinePane(name)));
        }
        for (int i=0; i<phoneLines.size(); i++) {
            CTIPort port = (CTIPort)phoneLines.elementAt(i);
            port.setPortEventListener(new PhoneListener(port));
        }
	for (int i=0; i<iplines.size(); i++) {
	    CTIPort port = (CTIPort)iplines.elementAt(i);
	    port.setPortEventListener(new IPListener(port));
	}
	// Registers this object as SipDevice's DeviceListener.
	SipDevice.setDeviceListener(this);
    }

    public void closeAudioLines() {
	device.closeAudioLines();
    }

    public PhoneDevice getDevice() {
	return device;
    }

    public Lines getLines() {
	return lines;
    }

    public void clearLines() {
        lines.clearLines();
    }

    public void register(ConnectionInfo info)
        throws Exception {
        // Kept so later calls to register, including retries from tryReconnect, reuse the same
        // parameters.
        connectionInfo = info;
	register();
    }

    /**
     * On success the trunk id and user name are recorded, running is set and the remote secret is
     * handed to the service. connecting is cleared on both paths, and any failure is rethrown,
     * which inside tryReconnect leads to a retry after up to 3 s.
     */
    public void register()
        throws Exception {
    	try {
    	    connecting = true;
	    // Stamped before the attempt so isConnecting can stop counting an attempt that has taken
	    // 60 s or more.
	    lastConnectTrial = System.currentTimeMillis();
	    MediaEndpoint.checkNetworkInterfaces();
	    trunkid = SipDevice.doRegistration(connectionInfo.getParameters(), true);
	    userid = SipDevice.getRegisteredUsername();
	    running = true;
	    connecting = false;
	    service.userRegistered(SipDevice.getRemoteSecret());
    	}
    	catch (Throwable e) {
    	    connecting = false;
    	    throw e;
    	}
	toLog("REGISTER userid=" + userid);
    }

    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    /**
     * Updates both the SIP stack and the stored info, so later retries of register use the new
     * password.
     */
    public void setRegistrationPassword(String passw) {
	SipDevice.setRegistrationPassword(passw);
	connectionInfo.setPassword(passw);
    }
    
    public void unregister(boolean renew) {
	// Clearing running stops a tryReconnect loop after its current attempt and keeps
	// onRegistrationLost from reconnecting.
	running = false;
	connecting = false;
	SipDevice.cancelRegistration(renew);
    }

    /**
     * Without a retry loop, the registration is cancelled without renewal; with one, notify cuts
     * its 3 s wait short so the next attempt starts at once.
     */
    public void reconnect() {
    	if (!reconnecting)
    	    SipDevice.cancelRegistration(false);
    	else synchronized (this) {
    	    notify();
    	}
    }
    
    /**
     * An attempt in progress counts only while under 60 s old, so a diff of 45000 gives true and
     * 61000 gives false; otherwise an active retry loop counts, and is woken for an immediate
     * attempt.
     */
    public boolean isConnecting() {
	long diff = System.currentTimeMillis()-lastConnectTrial;
	toLog("isConnecting: connecting=" + connecting + " reconnecting=" + reconnecting + " diff=" + diff);
    	if (connecting)
    	    return diff<60000;
    	if (reconnecting) {
    	    synchronized (this) {
    	    	notify();
    	    }
    	    return true;
    	}
    	return false;
    }
    
    public boolean isReconnecting() {
	toLog("isReconnecting=" + reconnecting);
    	return reconnecting;
    }
    
    /**
     * running must be set first, because the loop in tryReconnect only continues while it is; the
     * retries run on the caller's thread until one succeeds or they are stopped.
     */
    public void tryConnect() {
	running = true;
	tryReconnect();
    }
    
    /**
     * startReconnecting lets only one thread run the loop; a second caller returns at once. Each
     * failed register is logged and followed by a wait of up to 3000 ms that reconnect and
     * isConnecting can end early. A "Forbidden" failure under a PbxServiceManager is reported to
     * the service and ends retrying, and reconnecting is cleared when the loop exits.
     */
    private void tryReconnect() {
	toLog("tryReconnect running=" + running + " reconnecting=" + reconnecting);
	if (startReconnecting()) {
	    while (running && reconnecting) {
		try {
		    register();
		    break;
		}
		catch (Exception e) {
		    toLog("tryReconnect " + e + " sleeptime=" + 3000);
		    String error = e.getMessage();
		    if ("Forbidden".equals(error) && (service instanceof PbxServiceManager)) {
		        service.onError(error);
		    	break;
		    }
		    synchronized (this) {
			try {
		             wait(3000);
        		}
        		catch (InterruptedException ie) {
        		}
        	    }
		}
	    }
	    reconnecting = false;
	}
    }

    /**
     * Synchronized test-and-set, so two threads can never both start a loop.
     */
    private synchronized boolean startReconnecting() {
	if (reconnecting)
	    return false;
	reconnecting = true;
	return true;
    }
    
    /**
     * Returns whether a reconnect follows. The key is the id's part before the first '/', so
     * "abc/1" gives "abc". A trunk key only marks that trunk down and returns true; the main key
     * tells the service the connection is lost and, while running, starts tryReconnect on a new
     * thread; other keys return false.
     */
    public boolean onRegistrationLost(String id) {
	if (!registrations.remove(id))
	    return false;
	String key = id.substring(0, id.indexOf('/'));
	Object trunk = trunks.get(key);
	toLog("onRegistrationLost key=" + key + " running=" + running + " trunk=" + trunk + " trunkid=" + trunkid);
	if (trunk != null) {
	    ((ConnectionInfo)trunk).setState(false);
	    return true;
	}
	if (!key.equals(trunkid))
	    return false;
	connectionLost();
	if (running) {
	    new Thread() {
	    	public void run() {
	    	    tryReconnect();
	    	}
	    }.start();
	}
	return running;
    }

    public void connectionLost() {
	service.connectionLost();
    }

    /**
     * Records the id so a later loss is honoured. A trunk key marks that trunk up; the main key,
     * or any key while no main trunk id is known yet, refreshes userid and calls
     * service.connectionSet on a separate thread, dropping its exceptions.
     */
    public void onRegistrationFound(String id) {
        registrations.add(id);
	String key = id.substring(0, id.indexOf('/'));
	Object trunk = trunks.get(key);
	toLog("onRegistrationFound key=" + key + " trunk=" + trunk + " trunkid=" + trunkid);
	if (trunk != null) {
	    ((ConnectionInfo)trunk).setState(true);
	    return;
	}
	if (key.equals(trunkid) || trunkid == null) {
	    userid = SipDevice.getRegisteredUsername();
	    new Thread() {
	    	public void run() {
	    	    try {
	    		service.connectionSet();
	    	    }
		    catch (Exception e) {
		    }
	    	}
	    }.start();
	}
    }

    public long getLastRegistrationTime() {
	return SipDevice.getLastRegistrationTime();
    }
    
    public String getUserId() {
        return userid;
    }

    public void setStun(String address) {
	SipDevice.setStun(trunkid, address);
    }
    
    /**
     * An enabled trunk goes to SipDevice, with register passed on, and is stored under the
     * returned id; it is marked up only when register is true. A disabled trunk only has its
     * registration cancelled and is not stored.
     */
    public void setTrunk(ConnectionInfo trunk, boolean register)
        throws Exception {
        if (trunk.isEnabled()) {
            String id = SipDevice.doRegistration(trunk.getParameters(), register);
	    trunks.put(id, trunk);
	    if (register)
		trunk.setState(true);
	}
	else
	    SipDevice.cancelRegistration(trunk.getParameters());
    }

    /**
     * Removal is by identity: every map entry whose value is this same object is dropped through
     * the iterator, which avoids ConcurrentModificationException while scanning.
     */
    public void removeTrunk(ConnectionInfo trunk)
    	throws Exception {
    	SipDevice.cancelRegistration(trunk.getParameters());
    	trunk.setState(false);
    	for (Iterator it = trunks.keySet().iterator(); it.hasNext(); )
    	   if (trunk==trunks.get(it.next()))
    	       it.remove();
    }
    
    /**
     * Returns the live map, so changes made by the caller affect later registration events.
     */
    public HashMap getTrunks() {
	return trunks;
    }

    public String sendMessage(String from, String to, Object id, int type, String contentType, String content)
	throws Exception {
        return SipDevice.sendMessage(null, from, to, id, type, contentType, content);
    }

    /**
     * makeCall and the conference helpers call this after handing a call to Lines, so the
     * ResourceManager notifies its waiting ports.
     */
    public void incomingCallPresent() {
        manager.notifyWaitingPorts();
    }

    /**
     * Serves one SIP port: event 1 is handled as an incoming call offered to a Line, event 2 as a
     * call this port carries for a Line; after either, the channel is disconnected.
     */
    class IPListener
        implements PortEventListener {

	CTIPort channel;

	IPListener(CTIPort channel) {
	    this.channel = channel;
	}

	public void processEvent(int event) {
	    toLog(channel + " event=" + event);
	    // A call from the registered user while selfcall is set is refused with cause 17, as is
	    // any call for which Lines supplies no Line.
	    if (event==1) {
        	String calling = channel.getCallingNumber();
		if (selfcall && calling.equals(userid))
		    channel.disconnect(17);
		else {
                Line line = setIncomingCall(channel.getCalledNumber(), calling, channel.getCallProperties());
                if (line==null)
                    channel.disconnect(17);
                else {
        	// Calling numbers ending in "***" skip the ringing state: a "push" prefix sets
        	// pushcall, autoanswer mode 0 drops the call, and mode 2 with a video codec starts
        	// capturing from the service's livetvcamera when one is configured.
        	if (calling.endsWith("***")) {
        	    if (calling.startsWith("push"))
        		pushcall = true;
        	    else if (autoanswerMode == 0) {
        		toLog("IpThread " + channel + " autoanswerMode=" + autoanswerMode + " dropped");
        		channel.disconnect(17);
        		return;
        	    }
        	    else if (autoanswerMode==2 && channel.getCallProperties().get("cti.VideoCodec")!=null) {
			String camera = (String)service.getProperty("livetvcamera");
			if (camera!=null) {
		            setVideoMode(1);
            		    try {
        			setCaptureChannel(camera, false);
        			setCapturing(true);
        		    }
        		    catch (Exception e) {
        			e.printStackTrace();
        		    }
        		}
        	    }
        	}
        	else {
        	    String callingname = (String)channel.getCallInfo().getAttribute("cti.CallingName");
		    // Other calls show the Line ringing, with the calling number as both number and data.
		    lineStateChanged(Line.RINGING, calling, calling, line.getName());
        	}
		// The port connects to the Line's name with a limit of 60; "VOICE" means the call was
		// taken, and processCall then serves it until it ends.
		String res = channel.connect(line.getName(), 60, null, null, calling);
		if (res.equals("VOICE"))
                    processCall(line.getName());
		else if (res.equals("BUSY") && channel.getCause()==23) {
		    // A BUSY with cause 23 copies the forwarded number into the origination number before
		    // disconnecting with the same cause.
		    channel.setOriginationNumber(channel.getForwardedNumber());
		    channel.disconnect(23);
		    toLog("IpThread " + channel + " processCall=GC_CALL_REDIRECTED status=" + channel.getPortStatus());
		}
		// a call not taken (refused, forwarded, given up by the caller) leaves its line here
		if (!res.equals("VOICE"))
		    lineStateChanged(Line.IDLE, "", "", line.getName());
		toLog("IpThread " + channel + " inconf=" + channel.inConference() + " conferenceLine=" + conferenceLine);
		// After the call, a local conference in progress is told this party left; otherwise a Line
		// that was in a remote conference reports the removal and forgets its conference id.
		if (conferenceLine!=null)
		    service.lineStateChanged(Line.CONFERENCE_REMOVED, calling, calling, conferenceLine);
		else if (line.getConferenceId()!=null) {
		    service.lineStateChanged(Line.CONFERENCE_REMOVED, channel.getCalledNumber(), channel.getCalledNumber(), line);
		    line.setConferenceId(null);
		}
		}
		}
            }
	    else if (event==2) {
		// The Line is found from the name of the port this channel is routed to; processCall still
		// runs on that name when no Line matches.
		String lineName = channel.getRoutedPortName();
		Line line = lines.getLine(lineName);
		String called = channel.getConnectedNumber();
		// a call the local conference took in first is routed to the mixer, not to its line
		if (line!=null)
		    setOutgoingCall(lineName, called, channel.getCallProperties());
		processCall(lineName);
		toLog("IpThread " + channel + " conf=" + channel.inConference() + " conferenceLine=" + conferenceLine);
		// The same conference cleanup as for incoming calls, naming the party by the connected
		// number or the calling number.
		if (conferenceLine!=null)
		    service.lineStateChanged(Line.CONFERENCE_REMOVED, called, called, conferenceLine);
		else if (line!=null && line.getConferenceId()!=null) {
		    service.lineStateChanged(Line.CONFERENCE_REMOVED, channel.getCallingNumber(), channel.getCallingNumber(), line);
		    line.setConferenceId(null);
		}
	    }
	    // Runs after every event, so each handled call releases the port; other event numbers
	    // reach only this.
	    channel.disconnect();
	    toLog("IpThread " + channel + " channel.close()");
	}

	/**
	 * Polls one digit at a time until the channel disconnects or reports DISCONNECT. A DTMF
	 * result's first buffered character maps to a Line state: '~' resumed, 'h' hold, '%'
	 * conference and '$' CONNECTED2; other characters are ignored.
	 */
	private void processCall(String lineName) {
	    lines.getLine(lineName);
	    String str = "";
	    for (;;) {
		if (channel.isDisconnected())
		    break;
		str = channel.getDigits(1, 1, "");
		if (str.equals("TERMINATION")) {
		    toLog("IpThread " + channel + " processCall=TERM_TERMINATED status=" + channel.getPortStatus() + " isRouted=" + channel.isRouted());
		    // TERMINATION on a port that is on hold, resumed or routed is not the end of the call,
		    // so polling goes on.
		    if (channel.getPortStatus().equals("on hold") || channel.getPortStatus().equals("resumed") || channel.isRouted())
		        continue;
		    try {
		      Thread.sleep(500);
		    }
		    catch (Exception e) {
		    }
		    // The 500 ms pause gives a routing change time to show; a port still unrouted then
		    // returns at once, skipping the closing pause and log.
		    if (channel.isRouted())
		    	continue;
        	    return;
		}
		if (str.equals("DISCONNECT"))
        	    break;
		if (str.equals("DTMF")) {
		    char c = channel.getDigitsBuffer().charAt(0);
		    toLog(channel + " processCall=TERM_DTMF digit=" + c);
		    switch (c) {
            		case '~':
            		    lineStateChanged(Line.RESUMED, channel.getConnectedNumber(), "Connected", lineName);
            		    break;
			case 'h':
			    lineStateChanged(Line.HOLD, channel.getConnectedNumber(), "Connected", lineName);
            		    break;
            		case '%':
		    	    lineStateChanged(Line.CONFERENCE, channel.getConnectedNumber(), "Connected", lineName);
		    	    break;
                	case '$':
                	    lineStateChanged(Line.CONNECTED2, channel.getConnectedNumber(), "Connected", lineName);
			    break;
            	    }
	        }
            }
            // Any other loop exit pauses 500 ms before the result is logged.
            try {
              Thread.sleep(500);
            }
            catch (Exception e) {
            }
	    toLog("IpThread " + channel + " processCall result=" + str + " dis=" + channel.isDisconnected());
    	}
    }
    
    /**
     * Serves one local PhoneLine port: event 1 is a dial request placed through connect, event 2
     * an answered incoming call; after either, the line is torn down to IDLE.
     */
    class PhoneListener
        implements PortEventListener {

        private CTIPort channel;

        PhoneListener(CTIPort channel)
            throws Exception {
            this.channel = channel;
        }

        public void processEvent(int event) {
	    toLog(channel + " event=" + event + " state=" + reconnecting);
	    if (event==1) {
		channel.answerCall();
                String called = channel.getCalledNumber();
                // An empty called number skips dialling and goes straight to the common teardown.
                if (called.length()!=0) {
                String calling = userid;
                int index = called.indexOf("@");
                // number is the displayed party, dialString what is dialled
                String number, dialString;
                boolean conference = false;
                // A string like "100@host;200" yields number "100", calling "200" and dialString
                // "100@host"; without ';' the whole string is dialled and calling stays userid.
                if (index!=-1) {
                    dialString = called.substring(index+1);
        	    number = called.substring(0, index);
                    index = dialString.indexOf(";");
                    if (index!=-1) {
                        calling = dialString.substring(index+1);
            		called = number + "@" + dialString.substring(0, index);
		    }
		    dialString = called;
        	}
                else {
                    // TRUNK and CONFERENCE strings are dialled as given and shown by the part
                    // after the first '*', so "CONFERENCE*42" shows "42"; CONFERENCE also makes
                    // the call connect in the conference state.
                    if (called.startsWith("TRUNK")) {
                	dialString = called;
                	number = called.substring(called.indexOf('*')+1);
                    }
                    else if (called.startsWith("CONFERENCE")) {
                	conference = true;
                	dialString = called;
                	number = called.substring(called.indexOf('*')+1);
                    }
                    else {
			// Other strings are dialled whole and shown up to the first '_', so "200_2" shows
			// "200".
			index = called.indexOf("_");
			if (index==-1)
			    dialString = number = called;
			else {
			    dialString = called;
			    number = called.substring(0, index);
			}
		    }
                }
                // Text up to the first ':' is cut from the shown number, so "sip:300" shows "300".
                index = number.indexOf(":");
                if (index!=-1)
                    number = number.substring(index+1);
		lineStateChanged(Line.DIALING, number, number, channel.getPortName());
		// Waits up to 10 × 300 ms = 3 s for a registration or reconnect in progress to finish;
		// dialling goes ahead even if it has not.
		for (int i=0; i<10; i++) {
		    if (!connecting && !reconnecting)
			break;
		    try {
			Thread.sleep(300);
		    }
		    catch (InterruptedException e) {
		    }
		}
		// userid may have been null before the wait and set by a registration during it, so it is
		// read again.
		if (calling==null)
		    calling = userid;
		selfcall = number.equals(userid);
		channel.setCalledNumber(number);
                String res = null;
                try {
                    // Up to five attempts: a BUSY with cause 23 or 22 redials the forwarded
                    // number, so at most four forwards are followed; any other result stops the
                    // loop.
                    for (int i=0; i<5; i++) {
                	res = channel.connect(dialString, 90, "", "\u001B,!", calling);
			toLog("PhoneThread line=" + channel.getPortName() + " called=" + dialString + " calling=" + calling + " result=" + res);
                	if (res.equals("BUSY") && (channel.getCause()==23 || channel.getCause()==22)) {
                	    dialString = channel.getForwardedNumber();
                	    continue;
                	}
                	break;
                    }
		    selfcall = false;
		    if (res.equals("VOICE")) {
			// channelConnected returns false when the call was handed to the local conference;
			// this line then goes straight to teardown.
			if (channelConnected(channel, number)) {
			    // the call's id before its state: CallKitAdapter ends a connected call without one
			    setOutgoingCall(channel.getPortName(), number, channel.getCallProperties());
	                    if (conference)
	                	lineStateChanged(Line.CONFERENCE, number, "Conference", channel.getPortName());
			    else
				lineStateChanged(Line.CONNECTED, number, "Connected", channel.getPortName());
			    processCall();
			}
		    }
		    else if (!res.equals("DISCONNECT") && !res.equals("TERMINATION")) {
			// Failures other than DISCONNECT and TERMINATION show TERMINATED with the cause text,
			// then Reorder plays for BUSY with cause 17, 21 or 19, and SIT Tone otherwise unless
			// the result is STOPPED or the cause is 19.
			lineStateChanged(Line.TERMINATED, number, ServiceManager.getCauseDescription(channel.getCause(res)), channel.getPortName());
			if (res.equals("BUSY") && (channel.getCause()==17 || channel.getCause()==21 || channel.getCause()==19))
			    channel.playTone("Reorder", 2);
			else if (!res.equals("STOPPED") && channel.getCause()!=19)
			    channel.playTone("SIT Tone", 2);
		    }
                } catch (Throwable ex) {
                    // Exceptions are only logged, so the teardown below still runs.
                    toLog("processEvent: " + ex);
		}
                }
	    }
	    else if (event==2) {
		// If some other line is active, this port's line takes over as active before the call is
		// served; with no active line, none is set.
		Line line = lines.getActiveLine();
        	toLog("PhoneThread CONNECT line=" + channel.getPortName() + " activeLine=" + line + " calling=" + channel.getCallingNumber() + " called=" + channel.getCalledNumber());
        	if (line!=null) {
		    Line portLine = lines.getLine(channel.getPortName());
		    if (portLine!=line)
        		lines.setActiveLine(portLine);
        	}
        	lineStateChanged(Line.CONNECTED, channel.getCallingNumber(), "Connected", channel.getPortName());
		processCall();
	    }
	    toLog("PhoneThread close line=" + channel.getPortName() + " conferenceLine=" + conferenceLine);
	    // The line hosting the local conference disconnects every mixed port with cause 16 and
	    // reports the conference stopped before the usual teardown.
	    if (lines.getLine(channel.getPortName())==conferenceLine) {
        	deleteLocalConference(channel);
        	conferenceLine = null;
        	lineStateChanged(Line.CONFERENCE_STOP, "", "", channel.getPortName());
	    }
	    // DISCONNECTED clears the line through lineStateChanged, the port is released, and IDLE
	    // follows after a 200 ms pause.
	    lineStateChanged(Line.DISCONNECTED, "Disconnect", ServiceManager.getCauseDescription((channel.getCause())), channel.getPortName());
	    channel.disconnect();
	    try {
		Thread.sleep(200);
	    }
	    catch (InterruptedException e) {
	    }
	    lineStateChanged(Line.IDLE, "", "", channel.getPortName());
	}

	/**
	 * typ is 3 normally and 12 while a fax is in progress; states 12 and 13 are reported as raw
	 * numbers when a FAX result starts one and its TERMINATION ends it. In local conference mode
	 * term holds '!' and '^', which act as break digits.
	 */
	private void processCall() {
	    int typ = 3;
	    boolean mute = false;
	    String str;
	    String term = "";
	    if (localConferenceMode)
		term = "!,^";
	    while (!channel.isDisconnected()) {
		str = channel.getDigits(15, 3, term);
		if (str.equals("FAX")) {
		    lineStateChanged(12, "", "", channel.getPortName());
		    typ = 12;
		}
		else if (str.equals("DTMF")) {
		    // An empty buffer sends the break digit itself; '!' toggles between hold and resume
		    // and '^' forces resume, and the collected digits are then dialled onward on the port,
		    // ignoring failures.
		    str = channel.getDigitsBuffer();
		    String breakDigit = channel.getBreakDigit();
		    toLog("PhoneThread " + channel + " result=TERM_DTMF number=" + str + " breakDigit=" + breakDigit);
		    if (str.length()==0)
			str = breakDigit;
		    if (String.valueOf('!').equals(breakDigit)) {
			mute = !mute;
			lineStateChanged(mute ? Line.HOLD : Line.RESUMED, channel.getConnectedNumber(), "Connected", channel.getPortName());
		    }
		    else if (String.valueOf('^').equals(breakDigit)) {
			mute = false;
			lineStateChanged(Line.RESUMED, channel.getConnectedNumber(), "Connected", channel.getPortName());
		    }
        	    try {
                	channel.connect(str, 30, "", "");
                    } catch (Exception ex) {
                    }
		}
		else if (str.equals("TERMINATION")) {
toLog("PhoneThread " + channel + " processCall=TERM_TERMINATED status=" + channel.getPortStatus() + " routed=" + channel.isRouted());
		    if (typ==12) {
			lineStateChanged(13, "", "", channel.getPortName());
			typ = 3;
		    }
		    else {
		    	// Same rule as in IPListener: a held, resumed or routed port keeps polling, and an
		    	// unrouted one gets a 500 ms grace before the loop ends.
		    	if (channel.getPortStatus().equals("on hold") || channel.getPortStatus().equals("resumed") || channel.isRouted())
		    	    continue;
		        try {
			    Thread.sleep(500);
			}
			catch (Exception e) {
			}
            		if (channel.isRouted())
		    	    continue;
            		break;
        	    }
		}
		else if (str.equals("DISCONNECT"))
        	    break;
	    }
	}
    }

    public Line getLine() {
	return lines.getLine();
    }

    public Line findLine(String name) {
	return lines.findLine(name);
    }
    
    /**
     * Resolves the port name to its Line; callers pass a channel's port name or routed port name.
     */
    private void lineStateChanged(int state, String number, String data, String name) {
	lineStateChanged(state, number, data, lines.getLine(name));
    }
    
    /**
     * Side effects come first: the local picture is shown for CONNECTED from CONFERENCE, RESUMED
     * and DISCONNECTED, and hidden for CONFERENCE; DISCONNECTED and IDLE clear the line;
     * CONNECTED2 on a parked line drops its call. The service is then notified, and the Line
     * updates its own state last.
     */
    public void lineStateChanged(int state, String number, String data, Line line) {
	int st = line.getState();
	if (state==Line.CONNECTED) {
    	    if (st==Line.CONFERENCE)
		device.setLocalPicture(true);
    	}
    	else if (state==Line.RESUMED)
    	    device.setLocalPicture(true);
    	else if (state==Line.CONFERENCE)
	    device.setLocalPicture(false);
    	else if (state==Line.DISCONNECTED) {
	    device.setLocalPicture(true);
	    lines.clearLine(line, false);
    	}
    	else if (state==Line.IDLE)
	    lines.clearLine(line, false);
    	else if (state==Line.CONNECTED2 && line.isPark())
	    lines.dropCall(line.getName());
        if (st==Line.RINGING && callWaiting) {
	    callWaiting = false;
        }
        service.lineStateChanged(state, number, data, line);
        line.lineStateChanged(state, data);
    }

    public Line setIncomingCall(String calledNumber, String callingNumber, Hashtable properties) {
	return lines.setIncomingCall(calledNumber, callingNumber, properties);
    }
    
    public void setOutgoingCall(String lineName, String calledNumber, Hashtable properties) {
        lines.setOutgoingCall(lineName, calledNumber, properties);
    }

    /**
     * Types 1 and 2 select fixed capability lists and any other type the default; on Windows,
     * types 1 and 2 each carry one extra entry, 257 and 258.
     */
    public void setCapabilities(int type) throws Exception {
        String name = System.getProperty("os.name");
        boolean windows = name!=null && name.toLowerCase().indexOf("windows")!=-1;
        int[] caps;
        switch (type) {
    	  case 1:
		caps = windows ? new int[] {28164, 1284, 2308, 257, 3076, 0x6200} : new int[] {28164, 1284, 2308, 3076, 0x6200};
    	  	break;
    	  case 2:
		caps = windows ? new int[] {28166, 258, 3076, 0x6200} : new int[] {28166, 3076, 0x6200};
    	  	break;
    	  default:
    	  	caps = new int[] {28162, 1282, 2306, 0x6200};
    	  	break;
    	}
        SipDevice.setCapabilities(caps);
    }
    
    public void setJitterBuffer(int jitter) {
        // The second argument is always 960; only the first varies.
        SipDevice.setJitterBuffer(jitter, 960);
    }
    
    public void setEndpointProperty(String name, Object value) {
	SipDevice.setProperty(name, value);
    }
    
    /**
     * Video mode 0 is chosen for a video call and -1 otherwise before Lines places the call; with
     * no line returned, nothing is flagged or notified.
     */
    public void makeCall(String number, boolean video) {
	device.setVideoMode(video ? 0 : -1);
	Line line = lines.makeCall(number);
        toLog("makeCall " + number + " line=" + line);
        if (line==null)
            return;
        line.setVideo(video);
	incomingCallPresent();
    }

    public void makeCall(String number, Line line) {
	lines.makeCall(number, line);
	incomingCallPresent();
    }

    /**
     * A video answer forces mode 0; an audio answer still uses mode 2 if the line was marked as
     * video, else -1.
     */
    public void answerCall(String name, boolean video) {
	if (video)
	    device.setVideoMode(0);
	else {
	    Line l = lines.getLine(name);
	    device.setVideoMode(l.isVideo() ? 2 : -1);
	}
	lines.answerCall(name);
    }

    public void forwardCall(String name1, String name2) {
	lines.forwardCall(name1, name2);
    }

    public void dropCall(String name) {
	lines.dropCall(name);
    }
    
    public void transferCall(String name) {
	lines.transferCall(name);
    }

    public void transferCall(String number, String line) {
	lines.transferCall(number, line);
    }

    public void transferCall2(String name) {
	lines.transferCall2(name);
    }
    
    public void holdCall() {
	lines.holdCall();
    }

    public void resumeCall() {
	lines.resumeCall();
    }

    public void holdCall(String name) {
	lines.holdCall(name);
    }

    public void resumeCall(String name) {
	lines.resumeCall(name);
    }
    
    public void setActiveLine(String name) {
	lines.setActiveLine(name);
    }
    
    /**
     * Acts only when the mode changes, then re-initialises the call through Lines with
     * "video_call"; stopVideo does the same for mode -1.
     */
    public void startVideo() {
        if (device.getVideoMode()!=0) {
            device.setVideoMode(0);
            lines.initCall("video_call");
        }
    }

    public void stopVideo() {
        if (device.getVideoMode()!=-1) {
            device.setVideoMode(-1);
            lines.initCall("video_call");
        }
    }

    public boolean isCapturing() {
	return device.isCapturing();
    }
    
    public void setCapturing(boolean v) {
	device.setCapturing(v);
    }
    
    public void setVideoMode(int mode) {
	device.setVideoMode(mode);
    }
    
    /**
     * Returns false, without passing the key on, when no line is active.
     */
    public boolean processKey(char key) {
        Line line = lines.getActiveLine();
        if (line==null)
            return false;
        lines.keyPressed(key);
        return true;
    }
    
    public void processMenuCommand(String name, String command) {
	lines.menuCommand(name, command);
    }
    
    public void lineActionMenu(String name, int x, int y) {
	Line line = lines.getLine(name);
	if (line==null)
	    return;
	lines.lineActionMenu(line, x, y);
    }
    
    /**
     * Returns whether the caller keeps serving the call on its own line. An already active line is
     * kept. If another active line is connected or conferencing, the call joins it, through the
     * mixer in local mode (returning false) or through Lines.join, which on success starts a
     * conference and reports the party added. Otherwise the new line becomes active.
     */
    private boolean channelConnected(CTIPort channel, String number) {
	Line line = lines.getLine(channel.getPortName());
        Line currentLine = lines.getActiveLine();
        if (line==currentLine)
            return true;
        if (currentLine!=null && (currentLine.getState()==Line.CONNECTED || currentLine.getState()==Line.CONFERENCE)) {
	    if (localConferenceMode) {
		joinToLocalConference(channel, currentLine, number);
		return false;
	    }
	    else if (lines.join(currentLine, line)) {
		conferenceCreated(channel, currentLine);
		service.lineStateChanged(Line.CONFERENCE_ADDED, number, number, currentLine);
	    }
        }
        else
	    lines.setActiveLine(line);
	return true;
    }

    /**
     * The first party routes this channel to the mixer and makes line the conference line; later
     * parties only connect to the line's name with a limit of 1. Each call reports the number as
     * added.
     */
    public void joinToLocalConference(CTIPort channel, Line line, String number) {
	toLog("joinToLocalConference channel=" + channel + "  line=" + line + " state=" + line.getState() + " number=" + number + " conferenceLine=" + conferenceLine);
        if (conferenceLine==null) {
	    conferenceLine = line;
    	    channel.routeToMixer(null, 3);
	    channel.connect(line.getName(), 1, "", "");
	    conferenceCreated(channel, line);
	}
	else
	    channel.connect(line.getName(), 1, "", "");
	service.lineStateChanged(Line.CONFERENCE_ADDED, number, number, line);
    }
    
    /**
     * Sets the Line to CONFERENCE directly, bypassing lineStateChanged, and reports the start as
     * "videoconference" when the call properties hold cti.VideoCodec2, else "conference".
     */
    public void conferenceCreated(CTIPort channel, Line line) {
	line.lineStateChanged(Line.CONFERENCE, "Connected");
	service.lineStateChanged(Line.CONFERENCE_START, "", channel.getCallProperties().containsKey("cti.VideoCodec2") ? "videoconference" : "conference", line);
    }

    /**
     * Disconnects every port in the channel's conference with cause 16.
     */
    public void deleteLocalConference(CTIPort channel) {
	toLog("deleteLocalConference " + channel + " lines=" + channel.getConferencePorts());
	for (Enumeration ports=channel.getConferencePorts().elements(); ports.hasMoreElements(); ) {
	    CTIPort port = (CTIPort)ports.nextElement();
	    port.disconnect(16);
	}
    }

    /**
     * Disconnects with cause 16 every SIP port whose connected number equals party, and returns
     * whether any matched.
     */
    public boolean dropConnectedParty(String party) {
	boolean result = false;
	for (int i=0; i<iplines.size(); i++) {
	    CTIPort channel = (CTIPort)iplines.elementAt(i);
	    toLog("dropConnectedParty channel=" + channel + " connected=" + channel.getConnectedNumber() + " number=" + party);
	    if (party.equals(channel.getConnectedNumber())) {
        	channel.disconnect(16);
	        result = true;
        }
	}
	return result;
    }
    
    public void joinToConference(String number) {
        joinToConference(lines.getActiveLine().getName(), number);
    }
    
    /**
     * If neither line is active, line1 becomes active. The port of whichever line is not active is
     * joined, named by its calling number or by the called number when that is empty; in local
     * mode it joins the mixer and is then disconnected with cause 16, otherwise Lines.join merges
     * the two lines.
     */
    public void joinToConference(String name1, String name2) {
        Line activeLine = lines.getActiveLine();
	Line line1 = lines.getLine(name1);
	Line line2 = lines.getLine(name2);

        if (activeLine!=line1 && activeLine!=line2) {
	    lines.setActiveLine(line1);
	    activeLine = line1;
        }
        CTIPort channel = manager.getPortByName(line1==activeLine ? name2 : name1);
        String calling = channel.getCallingNumber();
	toLog("joinToConference " + line1 + " & " + line2 + " activeLine=" + activeLine + " channel=" + channel + " calling=" + calling);
        if (calling.length()==0)
            calling = channel.getCalledNumber();
        if (localConferenceMode) {
            joinToLocalConference(channel, activeLine, calling);
            channel.disconnect(16);
        }
        else if (lines.join(name1, name2))
            service.lineStateChanged(Line.CONFERENCE_ADDED, calling, calling, activeLine);
    }

    public void callToConference(String number) {
	toLog("callToConference " + number + " localConferenceMode=" + localConferenceMode);
        // Passes false to Lines.makeCall, then notifies waiting ports like the other call
        // starters.
        lines.makeCall(number, false);
	incomingCallPresent();
    }
    
    /**
     * Places "CONFERENCE*n" or "VIDEOCONFERENCE*n" on the line from lines.getLine, after setting
     * video mode 0 or -1, and returns that line's name.
     */
    public String startSelectorConference(String number, boolean video) {
	String num = (video ? "VIDEOCONFERENCE" : "CONFERENCE") + "*" + number;
	device.setVideoMode(video ? 0 : -1);
        Line line = lines.getLine();
	lines.makeCall(num, line);
	incomingCallPresent();
	return line.getName();
    }

    public void stopSelectorConference(String number) {
    }

    public void incomingCallLost(CallInfo callinfo) {
    }

    public int processMessage(MimeMessage mimemessage) {
	return 0;
    }

    /**
     * Responses and timeouts are reported as handled without any action.
     */
    public boolean processResponse(String s, int i) {
	return true;
    }

    public boolean processTimeout(String id) {
	return true;
    }
    
    /**
     * Acts on the first phone port whose port state is 8 and stops there: a pending push call is
     * answered with audio, a positive autoanswer mode answers, with video only for mode 2, and
     * mode 0 drops it.
     */
    public void incomingCallRemoteAnswer() {
	for (int i=0; i<phoneLines.size(); i++) {
    	    CTIPort channel = (CTIPort)phoneLines.elementAt(i);
    	    if (channel.getPort().getState()==8) {
        	if (pushcall) {
        	    pushcall = false;
        	    answerCall(channel.getPortName(), false);
        	}
        	else if (autoanswerMode>0)
        	    answerCall(channel.getPortName(), autoanswerMode==2);
        	else
        	    dropCall(channel.getPortName());
		break;
    	    }
	}
    }

    public void setAutoanswerMode(int autoanswerMode) {
    	toLog("setAutoanswerMode " + autoanswerMode);
    	this.autoanswerMode = autoanswerMode;
    }

    public int getAutoanswerMode() {
    	return autoanswerMode;
    }
    
    public void setMaxIncomingLines(int max) {
	lines.setMaxinlines(max);
    }

    /**
     * Every key is optional. Failures setting the speaker, microphone and ring devices are only
     * logged, so later settings still apply. AEC true passes "AEC tail" (0 when absent) and false
     * passes -1. minjitter defaults to 240, and Connection speed to 1 when missing or unreadable;
     * Video capabilities is passed even when absent.
     */
    public void setDeviceProperties(Map properties)
    	throws Exception {
	lines.setProperties(properties);
	String s = (String)properties.get("Speaker device");
	if (s!=null) {
	    try {
		device.setAudioSourceLine(s);
	    }
	    catch (Exception e) {
		ResourceStore.toLog(e.toString());
	    }
	}
	s = (String)properties.get("Microphone device");
	if (s!=null) {
	    try {
		device.setAudioTargetLine(s);
	    }
	    catch (Exception e) {
		ResourceStore.toLog(e.toString());
	    }
	}
	s = (String)properties.get("Ring device");
	if (s!=null) {
	    try {
		device.setPagingLine(s);
	    }
	    catch (Exception e) {
		ResourceStore.toLog(e.toString());
	    }
	}
	Boolean vad = (Boolean)properties.get("VAD");
	if (vad!=null)
	    device.setVAD(vad.booleanValue());
	Boolean agcrecord = (Boolean)properties.get("AGC IN");
	if (agcrecord != null)
	    device.setAGCRecord(agcrecord.booleanValue());
	Boolean agcplayback = (Boolean)properties.get("AGC OUT");
	if (agcplayback != null)
	    device.setAGCPlayback(agcplayback.booleanValue());
	Boolean aec = (Boolean) properties.get("AEC");
	if (aec != null) {
	    if (aec.booleanValue()) {
		Integer taill = (Integer) properties.get("AEC tail");
		int tail = taill==null ? 0 : taill.intValue();
		device.setAEC(tail);
	    }
	    else
		device.setAEC(-1);
	}
	Integer minbuffer = (Integer) properties.get("minjitter");
	setJitterBuffer(minbuffer!=null ? minbuffer.intValue() : 240);
	int conntype = 1;
	try {
	    conntype = ((Integer) properties.get("Connection speed")).intValue();
	}
	catch (Exception e) {}
	setCapabilities(conntype);
	String camera = (String) properties.get("Camera device");
	if (camera != null)
	    device.setCaptureChannel(camera, (String)properties.get("Camera format"), (String)properties.get("Video bitrate"));
	device.setVideoCapabilities((Vector)properties.get("Video capabilities"));
	Number n = (Number)properties.get("Record level");
	if (n != null)
	    setRecordLevel(n.floatValue());
	n = (Number)properties.get("Playback level");
	if (n != null)
	    setPlaybackLevel(n.floatValue());
	n = (Number)properties.get("Ring level");
	if (n != null)
	    setRingLevel(n.floatValue());
    }

    public void setSystemSoundsDir(String path) {
	device.setSystemSoundsDir(path);
    }

    public String[] getCaptureDeviceNames() {
	return device.getCaptureDeviceNames();
    }

    public List getCameraFormats(String name) {
	return device.getCameraFormats(name);
    }
    
    public String getCaptureFormat() {
	return device.getCaptureFormat();
    }
    
    public String setCaptureChannel(String name, boolean temp)
	throws Exception {
	return device.setCaptureChannel(name, temp);
    }
    
    public void setCaptureChannel(String deviceName, String format, String bitrate) throws Exception {
	device.setCaptureChannel(deviceName, format, bitrate);
    }

    public int getVideoMode() {
	return device.getVideoMode();
    }
    
    public void setAudioSessionState(boolean state) {
	device.setAudioSessionState(state);
    }

    public void setAudioPlaybackChannel(String name)
	throws Exception {
	device.setAudioSourceLine(name);
    }
    
    public String getAudioPlaybackChannel() {
	return device.getAudioSourceLine();
    }

    public void setAudioPagingChannel(String name)
	throws Exception {
	device.setPagingLine(name);
    }
    
    public String getAudioPagingChannel() {
	return device.getPagingLine();
    }
    
    public void setAudioCaptureChannel(String name)
	throws Exception {
	device.setAudioTargetLine(name);
    }
    
    public String getAudioCaptureChannel() {
	return device.getAudioTargetLine();
    }

    public void setMute(boolean v) {
	device.setMute(v);
    }
    
    public boolean getMute() {
	return device.getMute();
    }
    
    public void setVAD(boolean v) {
	device.setVAD(v);
    }

    public void setPlaybackLevel(float v) {
	device.setPlaybackLevel(v);
    }

    public float getPlaybackLevel() {
	return device.getPlaybackLevel();
    }

    public float getRingLevel() {
	return device.getRingLevel();
    }

    public void setRingLevel(float v) {
	device.setRingLevel(v);
    }

    public void setRecordLevel(float v) {
	device.setRecordLevel(v);
    }

    public float getRecordLevel() {
	return device.getRecordLevel();
    }

    public int getFileDuration(File file) {
	return device.getFileDuration(file);
    }
    
    public boolean playFile(File file, int offset, int duration, String loop)
	throws Exception {
	return device.playFile(file, offset, duration, loop);
    }

    public void playFile(File file)
	throws Exception {
	device.playFile(file);
    }
    
    /**
     * paging selects the paging line's tone player instead of the normal one.
     */
    public void playTone(String tone, boolean paging) {
	if (paging)
	    device.playPagingTone(tone);
	else
	    device.playTone(tone);
    }

    public void stopPlay(String tty) {
	device.stopPlay(tty);
    }

    public void stopPlayRing() {
	device.stopPlayRing();
    }

    public void startRecord(OutputStream os) {
	device.startRecord(os, null);
    }

    public void stopRecord() {
	device.stopRecord(null);
    }

    /**
     * Digits go to the conference channel when one is set, otherwise through the device with the
     * tty argument.
     */
    public void call(String number, String tty) {
	if (conferenceChannel!=null)
	    conferenceChannel.dial(number);
	else
	    device.transmitDigits(number, tty);
    }

    /**
     * Sends to the port the named port is routed to, wrapped in a conference_control XML document;
     * with no routed port nothing is sent. control is inserted as given, so callers pass
     * ready-made element text.
     */
    public void sendConferenceControl(String control, String line) {
	CTIPort channel = manager.getPortByName(line).getRoutedPort();
	if (channel==null)
	    return;
	String text = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><conference_control>" + control + "</conference_control>";
	SipPort port = ((SipPort)channel.getPort());
	port.sendMediaControl(text);
    }

    /**
     * Sends a get_actions query for the x, y point with the true flag and reads the returned text;
     * without a routed port or reply it returns -1, otherwise the integer between <return_value>
     * and the next '<', so "<return_value>5</return_value>" yields 5.
     */
    public int getConferenceControlActions(int x, int y, String line) {
	CTIPort channel = manager.getPortByName(line).getRoutedPort();
	if (channel==null)
	    return -1;
	String text = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><conference_control><get_actions><x>" + x + "</x><y>" + y + "</y></get_actions></conference_control>";
	text = ((SipPort)channel.getPort()).sendMediaControl(text, true);
	if (text==null)
	    return -1;
	int start = text.indexOf(CC_RETURN_VALUE) + CC_RETURN_VALUE.length();
	return Integer.parseInt(text.substring(start, text.indexOf('<', start)));
    }

    /**
     * Each helper below wraps its value in a single element and sends it through
     * sendConferenceControl to the port routed from the named line.
     */
    public void setConferenceBitrate(int addr, String line) {
	sendConferenceControl(CC_BITRATE + addr + "</bitrate>", line);
    }

    public void addConferenceSpeaker(String addr, String line) {
	sendConferenceControl("<microphone_on>" + addr + "</microphone_on>", line);
    }

    public void removeConferenceSpeaker(String addr, String line) {
	sendConferenceControl("<microphone_off>" + addr + "</microphone_off>", line);
    }

    public void setConferenceMainSpeaker(String addr, String line) {
	sendConferenceControl("<set_speaker>" + addr + "</set_speaker>", line);
    }

    public void setConferenceSpeakersMode(int mode, String line) {
	sendConferenceControl("<speakers_mode>" + mode + "</speakers_mode>", line);
    }

    public void setConferencePromptMode(int mode, String line) {
	sendConferenceControl("<prompt_mode>" + mode + "</prompt_mode>", line);
    }

    public void setConferenceLayoutMode(int mode, String line) {
	sendConferenceControl(CC_LAYOUT_MODE + mode + "</layout_mode>", line);
    }

    public void setConferenceViewMode(int mode, String line) {
	sendConferenceControl(CC_ROOT_VIEW + mode + "</root_view>", line);
    }

    public void setConferenceLayout(int mode, String line) {
	sendConferenceControl("<layout_type>" + mode + "</layout_type>", line);
    }

    public void setConferenceControl(int control, String line) {
	sendConferenceControl("<select_action>" + control + "</select_action>", line);
    }
    
    public void toLog(String s) {
	ResourceStore.toLog(s);
    }
    
}
