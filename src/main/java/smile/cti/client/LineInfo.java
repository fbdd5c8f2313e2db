/*
 * Holds the state and call details of one phone line and notifies LineEventListener objects when
 * they change. setState moves the line through integer states: 2 and 1 mark the call inbound or
 * outbound, 3 starts the connection clock, 8 records a disconnect cause, and 0 clears every call
 * field. Parties come from the attached SessionInfo or are added one by one. Activity and
 * call-info maps from the server are matched to those parties before they are stored.
 */
package smile.cti.client;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import smile.cti.phone.LinePane;
import smile.util.ResourceStore;

public class LineInfo implements LinePane {
	private Activity activity;
	private boolean autoanswer;
	private String callId;
	private Map callInfo;
	private String conferenceId;
	private String conferenceOwner;
	private String connectedNumber;
	private long connectionStart;
	private String description;
    private boolean inbound;
    private int lastDisconnectCause;
    private boolean recording;
	private SessionInfo session;
    private int state;
    private boolean video;
    private Set<LineEventListener> listeners = new HashSet<LineEventListener>();
    private String lineName;
    private Set<ContactInfo> parties;

	protected LineInfo(String name) {
        lineName = name;
        // read on the app's threads while the library's changes it
        parties = ConcurrentHashMap.newKeySet();
	}
	
    public void addLineEventListener(LineEventListener listener) {
    	if (!listeners.contains(listener)) {
    		listeners.add(listener);
    	}
    }
    
    public void removeLineEventListener(LineEventListener listener) {
    	listeners.remove(listener);
    }
    
    protected void notifyListeners() {
    	// Iterating a copy lets listeners register or unregister during callbacks, and a throwing
    	// listener only prints its trace, so the rest are still called.
    	for (Iterator i = new HashSet<LineEventListener>(listeners).iterator(); i.hasNext();) {
			try {
				((LineEventListener)i.next()).stateChanged(this);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
    }

    public String getName() {
		return lineName;
	}

	public Set<ContactInfo> getContacts() {
		return parties;
	}

	public int getState() {
		return state;
	}
	
	public String toString() {
		// A session with positive status names the line; otherwise the text is the line name with
		// no parties, the single party, or a joined list such as "A, B".
		if (session != null && session.getStatus() > 0) {
			return session.toString();
		}
		
		Object[] list = parties.toArray();
		switch (list.length) {
			case 0 : return lineName;  
			case 1 : {
				ContactInfo contact = (ContactInfo) list[0];  
				return contact.toString();  
			}
		}

		String text = "";
		for (Object party : list) {
			text += party + ", ";
		}
		
		return text.substring(0, text.length() - 2);
	}
	
	public String getDescription() {
		// During a conference with known parties, the party list replaces the description.
		return conferenceId != null && !parties.isEmpty() ? toString() : description;
	}

	public boolean isVideoEnabled() {
		return video;
	}

	public int getConnectionTime() {
		if (connectionStart == 0) {
			return 0;
		}
		// The cast happens before dividing by 1000, so 65900 ms gives 65 seconds.
		return (int) (System.currentTimeMillis() - connectionStart)/1000;
	}

	public long getStartConnectionTime() {
		return connectionStart;
	}

	public long getConnectionStartTimestamp() {
		return connectionStart;
	}

	public boolean isRecording() {
		return recording;
	}

	public void setRecording(boolean b) {
		recording = b;
        if (state == 3) {
            notifyListeners();
        }
	}

    public void setActive(boolean active) {
        // Only toggles between states 3 and 4; in any other state nothing changes.
        if (active && state == 4) {
       		state = 3;
        	notifyListeners();
        } else if (!active && state == 3) {
       		state = 4;
        	notifyListeners();
        }
    }

	public void setState(int state, String description) {
		this.description = description;
		if (state == 2 || state == 1) {
			connectedNumber = description;
		} else if (state == 8) {
			video = false;
	    	try {
				lastDisconnectCause = Integer.parseInt(description);
			} catch (Exception ex) {
				lastDisconnectCause = connectionStart > 0 ? 16 : 0;
			}
		}
		setState(state);
	}

	public void setState(int value) {
		state = value;
		if (state == 2) {
			inbound = true;
		} else if (state == 1) {
			inbound = false;
			// An outbound state with no number, or with a PICKUP* number, is stored but not
			// announced to listeners.
			if (connectedNumber == null || connectedNumber.startsWith("PICKUP*")) {
				return;
			}
		} else if (state == 3) {
			// The start time is set once, so returning to 3 from 4 keeps the original connection
			// time.
			if (connectionStart == 0) {
				connectionStart = System.currentTimeMillis();
			}
		} else if (state == 0) {
			recording = false;
			autoanswer = false;
			connectionStart = 0;
			conferenceId = null;
			conferenceOwner = null;
			connectedNumber = null;
			description = null;
			callId = null;
			callInfo = null;
			activity = null;
			session = null;
			parties.clear();
		}
		
		notifyListeners();
		
		// State 9 is announced as 9 but kept as 3 afterwards.
		if (state == 9) {
			state = 3;
		}
	}

	public void setStateDescription(String description) {
		this.description = description;
		// The auto-answer flag stays set until the line returns to state 0.
		if (description.startsWith("push")) 
		{
			autoanswer = true;
		}
	}

	public void setCallProperties(Map props) {
		// Video counts as on whenever the video codec key has any value.
		video = props.get("cti.VideoCodec") != null; 
		callId = (String) props.get("cti.CallID");
		ResourceStore.toLog(this + " setCallProperties video=" + video + " callId=" + callId);
	}

    public void setVideo(boolean video) {
        this.video = video;
    }

	public boolean isAutoanswer() {
		return autoanswer;
	}

	protected void setSessionInfo(SessionInfo sessionInfo) {
        session = sessionInfo;

        // The party set is rebuilt from the session; a null session leaves it empty.
        parties.clear();
        
        if (session == null) {
        	return;
        }
        
        for (Iterator i = session.getParties().iterator(); i.hasNext();) {
    		parties.add((ContactInfo) i.next());
		}
	}
	
	public SessionInfo getSessionInfo() {
        return session;
    }
	
	protected void addContactInfo(ContactInfo contact) {
        parties.add(contact);
	}
	
	protected boolean removeContactInfo(ContactInfo contact) {
        return parties.remove(contact);
	}
	
	protected boolean containsParty(String userid) {
		if (session == null) {
			return false;
		}
        // Only the session's own party list is searched, not the parties set.
        for (Iterator i = session.getParties().iterator(); i.hasNext();) {
			ContactInfo contact = (ContactInfo) i.next();
        	if (userid.equals(contact.getUserID())) {
        		return true;
        	}
		}
        return false;
    }

	public void setJoined(LinePane line) {
	}

	public void showActionMenu(int x, int y, Vector actions) {
	}
	
	public void showAnswerActionMenu(int x, int y, Vector actions) {
	}
	
	public void fireAction(String action) {
	}

	public String getConnectedNumber() {
		return connectedNumber == null ? description : connectedNumber;
	}
	
	public void setConferenceId(String conferenceId, String owner) {
        this.conferenceId = conferenceId;
        this.conferenceOwner = owner;
        notifyListeners();
    }
    
	public String getConferenceId() {
		return conferenceId;
	}

	public String getConferenceOwner() {
		return conferenceOwner;
	}

    public String getCallId() {
		return callId;
	}

    public int getLastDisconnectCause() {
		return lastDisconnectCause;
	}

    public boolean isInbound() {
		return inbound;
	}

    public Activity getActivity() {
    	// Built lazily from the call direction, the first party and the session id, then reused
    	// until state 0 clears it or setActivity replaces it.
    	if (activity == null) {
    		activity = new Activity(inbound ? "inbound" : "outbound");
    		if (!parties.isEmpty()) {
    	    	activity.setUserId(parties.iterator().next().getUserID());
    		}
    		if (session != null) {
    			activity.setSessionId(session.getSessionId());
    		}
    	}
    	return activity;
	}

	protected void setActivity(Activity activity) {
    	this.activity = activity;
	}

	protected void setActivity(Map args) {
    	activity = new Activity(args);
    	
    	String userId = (String) args.get("userid");
    	// When a userid is given, session must be set; the activity is added to the matching
    	// contact only if it has an id, and it takes the session id when it has none.
    	if (userId != null) {
	    	for (Iterator i = session.getParties().iterator(); i.hasNext();) {
				ContactInfo contact = (ContactInfo) i.next();
				if (userId.equals(contact.getUserID())) {
					if (activity.getId() != null) {
						contact.addActivity(activity);
						if (activity.getSessionId() == null) {
							activity.setSessionId(session.getSessionId());
						}
					}
					break;
				}
			}
    	}
	}
	
    public Map getCallInfo() {
    	if (callInfo == null) {
    		return null;
    	}
    	// Copies the activity's current subject and comment into the stored activity map before
    	// returning it.
    	Map activityInfo = (Map) callInfo.get("activity");
    	activityInfo.put("subject", activity.getSubject());
    	activityInfo.put("comment", activity.getComment());
    	return callInfo;
    }
    
	/**
	 * Matches the activity in order: a userid among session parties, else an ext equal to the
	 * conference id or description, else an owner among the parties. An unmatched userid or ext
	 * still falls through to the owner check, and false means nothing was stored.
	 */
	protected boolean setCallInfo(Map args) {
		if (session == null) {
			return false;
		}
		Map activityInfo = (Map) args.get("activity");
    	String userId = (String) activityInfo.get("userid");
    	if (userId != null) {
	    	for (Iterator i = session.getParties().iterator(); i.hasNext();) {
				ContactInfo contact = (ContactInfo) i.next();
				if (userId.equals(contact.getUserID())) {
					callInfo = args;
	    	    	activity = new Activity(activityInfo);
					// Listeners are told only when the activity has an id.
					if (activity.getId() != null) {
						contact.addActivity(activity);
						if (activity.getSessionId() == null) {
							activity.setSessionId(session.getSessionId());
						}
						notifyListeners();
					}
					return true;
				}
			}
    	} else {
    		String ext = (String) activityInfo.get("ext");
    		if (ext != null && (ext.equals(conferenceId) || ext.equals(description))) {
				callInfo = args;
    	    	activity = new Activity(activityInfo);
    	    	if (ext.equals(conferenceId)) {
    	    		activity.setExtInfo(session.toString());
    	    	}
    			notifyListeners();
    			return true;
    		}
    	}
    	String owner = (String) activityInfo.get("owner");
    	if (owner != null) {
	    	for (Iterator i = session.getParties().iterator(); i.hasNext();) {
				ContactInfo contact = (ContactInfo) i.next();
				if (owner.equals(contact.getUserID())) {
					callInfo = args;
	    	    	activity = new Activity(activityInfo);
	    	    	notifyListeners();
					return true;
				}
			}    		
    	}
		return false;
	}

}
