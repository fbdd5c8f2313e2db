/*
 * A ContactGroup for a conference, built from a server map or from a SessionInfo. It keeps a
 * listener set and a state value, both transient, so neither is serialized. setState and
 * setPartyStatus notify every registered listener synchronously, and readObject rebuilds the
 * listener set after deserialization.
 */
package smile.cti.client;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ConferenceGroup extends ContactGroup {
  static final long serialVersionUID = 8603489018351213416L;

  private transient Set<ConferenceEventListener> listeners = new HashSet<>();
  private transient int state;
  
  public ConferenceGroup(Map map) {
    super(map);
  }

  /**
   * Runs the no-argument ContactGroup constructor; the dialog id becomes the group id, the session
   * id is stored both as session id and as the "oid" property, and the video mode defaults to
   * 640x480.
   */
  public ConferenceGroup(SessionInfo sessionInfo) {
    setId(sessionInfo.getDialogId());
    setSessionId(sessionInfo.getSessionId());
    setName(sessionInfo.getName());
    setMembers(sessionInfo.getParties());
    Map options = new HashMap();
    options.put("videomode", "640x480");
    setProperty("options",  options);
    setProperty("oid", sessionInfo.getSessionId());
  }

  private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    ois.defaultReadObject();
    // Field initializers do not run on deserialization, so without this the transient set would be
    // null and addListener would throw.
    listeners = new HashSet<>();
  }

  public void addListener(ConferenceEventListener l) {
    if(!listeners.contains(l))
      listeners.add(l);
  }
  
  public void removeListener(ConferenceEventListener l) {
    listeners.remove(l);
  }
  
  public void setState(int state) {
    this.state = state;
    // The set is iterated directly, so a listener must not add or remove listeners from inside its
    // callback.
    for(ConferenceEventListener l: listeners)
      l.stateChanged(this.state);
  }
  
  public int getState() {
    return state;
  }
  
  public void setPartyStatus(String party, String status) {
    for(ConferenceEventListener el: listeners)
      el.partyStatusChanged(party, status);
  }
}
