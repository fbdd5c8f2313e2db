/*
 * Mirrors the client's call lines into a native call interface and carries that interface's
 * actions back to the ServiceManager. stateChanged maps line state codes to native reports, and
 * each call reported as incoming or outgoing is stored in activeCalls under the UUID string the
 * native side returns. The UUID-keyed private methods, which this class never calls itself, look
 * calls up in that map to answer, drop, hold, mute or track call waiting through the
 * ServiceManager. Entries leave the map when a call ends, is dropped, fails with completion reason
 * 3 or 4, or is reported in state 8.
 */
package net.calrora.client.ios;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

import smile.cti.client.LineEventListener;
import smile.cti.client.LineInfo;
import smile.cti.client.ServiceManager;
import smile.util.ResourceStore;
import smile.util.Utils;

public class CallKitAdapter implements LineEventListener {
	
	/**
	 * Maps native UUID strings to LineInfo; lookups by line rely on LineInfo.equals against the
	 * values.
	 */
	private Map activeCalls = new HashMap();
	private TimerTask callWaitingTask = null;
	private ServiceManager serviceManager;
	
	static {
		// A failed load is only logged, so the native methods then throw UnsatisfiedLinkError when
		// called.
		try {
			System.loadLibrary("callkit");
		} catch(Throwable t) {
			ResourceStore.toLog("CallKitAdapter - " + t.getLocalizedMessage());
		}
	}
	
	public CallKitAdapter(ServiceManager sm) {
		serviceManager = sm;
		String name = serviceManager.getApplicationName();
		// Example: an application name of "Soft Phone" gives the bundle "soft_phone_callkit".
		init(name, name.replace(' ', '_').toLowerCase() + "_callkit");
	}

	/* (non-Javadoc)
	 * @see smile.cti.client.LineEventListener#stateChanged(smile.cti.client.LineInfo)
	 */
	@Override
	public void stateChanged(LineInfo lineInfo) {
		// Codes 3 and 5 are both reported as connected, 4 and 9 go to callResumed, and any other
		// code is ignored.
		switch(lineInfo.getState()) {
			case 1:
				outgoingCall(lineInfo);
				break;
			case 2:
				incomingCall(lineInfo);
				break;
			case 4:
			case 9:
				callResumed(lineInfo);
				break;
			case 3:
				callConnected(lineInfo);
				break;
			case 5:
				callConnected(lineInfo);
				break;
			case 8:
				callEnded(lineInfo);
				break;
		}
	}
	
	private void incomingCall(LineInfo lineInfo) {
		// A line already stored is not reported again, so repeated state 2 events produce one
		// UUID.
		if(activeCalls.containsValue(lineInfo)) 
			return;
		
		String num = lineInfo.getConnectedNumber();
		// Removes characters that are not letters, digits, punctuation, separators or symbols,
		// such as control characters.
		String remoteDescription = lineInfo.toString().replaceAll("[^\\p{L}\\p{N}\\p{P}\\p{Z}\\p{S}]", "");
		String uuid = incomingCall(num, remoteDescription, lineInfo.isVideoEnabled());
		activeCalls.put(uuid, lineInfo);
		ResourceStore.toLog("incomingCall uuid=" + uuid + " lineInfo=" + lineInfo + " name=" + remoteDescription);
	}
	
	private void outgoingCall(LineInfo lineInfo) {
		if(activeCalls.containsValue(lineInfo)) 
			return;
		
		String num = lineInfo.getConnectedNumber();
		String remoteDescription = lineInfo.toString().replaceAll("[^\\p{L}\\p{N}\\p{P}\\p{Z}\\p{S}]", "");
		String uuid = outgoingCall(num, remoteDescription);
		activeCalls.put(uuid, lineInfo);
		ResourceStore.toLog("outgoingCall uuid=" + uuid + " lineInfo=" + lineInfo);
	}
	
	private boolean callConnected(LineInfo lineInfo) {
		Iterator i = activeCalls.keySet().iterator();
		while(i.hasNext()) {
			String uuid = (String)i.next();
			if(lineInfo.equals(activeCalls.get(uuid))) {
				// A tracked line with no call id is ended with reason 4 but stays in the map.
				if(lineInfo.getCallId() != null) { 
					callConnected(uuid); 
					return true; 
				} else  {
					callEnded(uuid, 4);
					return false;
				}
			}
		}
		// An untracked line dialing a PICKUP* number takes over the first stored call in state 2:
		// that entry is rebound to this line under the same UUID and reported connected.
		if(lineInfo.getConnectedNumber().startsWith("PICKUP*")) {
			for(i = activeCalls.keySet().iterator(); i.hasNext(); ) {
				String uuid = (String)i.next();
				LineInfo call = (LineInfo)activeCalls.get(uuid);
				if(call.getState() == 2) {
					activeCalls.put(uuid, lineInfo);	
					callConnected(uuid);
					break;
				}
			}
		}	
		return true;
	}
	
	private void callResumed(LineInfo lineInfo) {

		Iterator i = activeCalls.keySet().iterator();
		while(i.hasNext()) {
			String uuid = (String)i.next();
			if(lineInfo.equals(activeCalls.get(uuid))) {
				// Passes true for state 4 and false for state 9.
				holdAction(uuid, lineInfo.getState() == 4);
				return;
			}
		}
	}
	
	private void callEnded(LineInfo lineInfo) {
		Iterator i = activeCalls.keySet().iterator();
		while(i.hasNext()) {
			String uuid = (String)i.next();
			if(lineInfo.equals(activeCalls.get(uuid))) {
				// Reason 2 for inbound calls or calls that connected, otherwise 3; breaking right
				// after remove keeps the iterator from being used on the changed map.
				callEnded(uuid, lineInfo.isInbound() || lineInfo.getConnectionTime() > 0 ? 2 : 3);
				activeCalls.remove(uuid);
				break;
			}
		}
	}
	
	private String getCalledPartyName(String uuid) {
		LineInfo lineInfo = (LineInfo)activeCalls.get(uuid);
		if(lineInfo == null) return null;
		return lineInfo.toString().replaceAll("[^\\p{L}\\p{N}\\p{P}\\p{Z}\\p{S}]", "");
	}	
	
	private void answerCall(String uuid) {
		LineInfo lineInfo = (LineInfo)activeCalls.get(uuid);
		if(lineInfo != null)
			serviceManager.answerCall(lineInfo.getName(), false);
	}
	
	private void dropCall(String uuid) {
		// Removed before dropping, so a later state 8 event for this line finds no entry.
		LineInfo lineInfo = (LineInfo)activeCalls.remove(uuid);
		if(lineInfo != null)
			serviceManager.dropCall(lineInfo);
	}
	
	private void setMute() {
		ResourceStore.toLog("setMute activeCalls=" + activeCalls);
		serviceManager.setMute(!serviceManager.getMute());
	}
	
	private void setHold(String uuid, boolean onhold) {
		LineInfo lineInfo = (LineInfo)activeCalls.get(uuid);
		ResourceStore.toLog("setHold activeCalls=" + activeCalls + " uuid=" + uuid + " lineInfo=" + lineInfo + " onhold=" + onhold);
		if(lineInfo != null) {
			// With a single call the request goes to holdCall whatever onhold says; with several,
			// only an unhold makes that line active and a hold does nothing.
			if(activeCalls.size() == 1)
				serviceManager.holdCall(lineInfo.getName());
			else if(!onhold)
				serviceManager.setActiveLine(lineInfo.getName());
		}
	}
	
	private void completionError(String uuid, int completionReason) {
		LineInfo lineInfo = (LineInfo)activeCalls.get(uuid);
		ResourceStore.toLog("line " + lineInfo + " uuid=" + uuid + " completionError=" + completionReason);
		if(lineInfo != null && (completionReason == 3 || completionReason == 4)) {
			serviceManager.dropCall(lineInfo);
			activeCalls.remove(uuid);
		}
	}
	
	private void setAudioState(boolean state) {
		ResourceStore.toLog("setAudioState activeCalls=" + activeCalls + " state=" + state);
		serviceManager.setAudioSessionState(state);		
	    // On activation, each stored call in state 3 is reported as updated.
	    if(state) {
	    	for(Iterator i = activeCalls.keySet().iterator(); i.hasNext(); ) {
				String uuid = (String)i.next();
				LineInfo lineInfo = (LineInfo)activeCalls.get(uuid);
				if(lineInfo.getState() == 3)
					callUpdated(uuid);
			}
		}
	}
	
	private void callStateChanged(String uuid, int state) {
		LineInfo lineInfo = (LineInfo)activeCalls.get(uuid);
		ResourceStore.toLog("callStateChanged line " + lineInfo + " uuid=" + uuid + " state=" + state);
		// An unknown UUID means a call not stored here: in state 2 with a stored call in state 3,
		// a call waiting tone is scheduled after 500 ms and then every 5000 ms, replacing any
		// earlier task; any other state cancels it.
		if(lineInfo == null) {
			if(state == 2) {
				boolean playTone = false;
				for(Iterator i = activeCalls.keySet().iterator(); i.hasNext(); ) {
					String id = (String)i.next();
					LineInfo info = (LineInfo)activeCalls.get(id);
					if(info.getState() == 3) {
						playTone = true;
						break;
					}
				}
				if(playTone) {
					if(callWaitingTask != null)
						callWaitingTask.cancel();
					callWaitingTask = new TimerTask() {
						public void run() {
							ResourceStore.toLog("Run callWaiting task");
							serviceManager.playTone("Call Waiting", false);
						}
					};
					Utils.getTimer().schedule(callWaitingTask, 500, 5000);
				}
			} else if(callWaitingTask != null) {
				callWaitingTask.cancel();
				callWaitingTask = null;
			}
		} else if(state == 8) {
			activeCalls.remove(uuid);
			serviceManager.dropCall(lineInfo);
		}
	}
	
	private native void init(String name, String bundle);
	private native String outgoingCall(String number, String desc);
	private native String incomingCall(String number, String desc, boolean canBeVideo);
	private native String holdAction(String uuid, boolean onhold);
	private native String callEnded(String uuid, int reason);
	private native String callConnected(String uuid);
	private native String callUpdated(String uuid); 
}
