/*
 * A named set of contacts with an id, an optional session id and image file, and a property map
 * copied from the server map. The "kind" property decides which capability checks apply, and
 * shouldBeShown decides visibility from the id, name, permanence and member count. Members sit in
 * a Vector, in which add replaces an equal member and moves it to the end.
 */
package smile.cti.client;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ContactGroup implements Serializable
{
  static final long serialVersionUID = 4682246824561304601L;
  public static final String Selector = "selector";
  public static final String Users = "users";
  public static final String Phones = "phones";
  public static final String Equipment = "equipment";
  public static final String WaitingForAuth = "WaitingForAuth";
  public static final String WhiteList = "WhiteList";
  public static final String Authorized = "Authorized";
  public static final String AuthRequest = "AuthRequest";
  public static final String Telephones = "Telephones";
  public static final String Favorites = "Favorites";
  public static final String All = "All";
  public static final String NoAuth = "NoAuth";
  public static final String BlackList = "BlackList";
 
  private String id;
  private String sessionid;
  private String name = null;
  /**
   * Vector locks each single call, but loops over the members are not locked as a whole.
   */
  private List<ContactInfo> members = new Vector<ContactInfo>();
  private File imageFile;
  private Map properties = new HashMap();
  private boolean permanent;
  boolean errorImageLoading = false;

  public ContactGroup() {
    this.properties = new HashMap();
  }
  /**
   * The id comes from "id", else "oid"; the group is permanent whenever the map has a "kind" key,
   * and the whole map becomes the properties, so getKind reads that same key.
   */
  protected ContactGroup(Map map) {
    id = (String) map.get("id");
    if(id == null)
      id = (String) map.get("oid");
    name = (String) map.get("name");
    setPermanent(map.get("kind") != null);
    setProperties(map);
  }
  
  protected ContactGroup(String id) {
    this.id = id;
  }
  
  /**
   * Example: members [A, B] and a new B' equal to B give [A, B']. The loop stops at once after
   * removing, because going on after changing the list would throw.
   */
  public void add(ContactInfo c) {
    for(ContactInfo ci: members)
      if(ci.equals(c)) {
        members.remove(ci);
        break;
      }
    members.add(c);
  }
  
  public List<ContactInfo> getMembers() {
    // Returns the live list, so changes by the caller change the group.
    return members;
  }
  
  /**
   * Copies the given contacts into the group's own list, so later changes to that collection do
   * not reach the group.
   */
  public void setMembers(Collection<ContactInfo> contacts) {
    members.clear();
    for(Iterator<ContactInfo> it = contacts.iterator(); it.hasNext();)
      members.add(it.next());
  }
  
  public File getImageFile() {
    return this.imageFile;
  }
  
  public void setImageFile(File f) {
    this.imageFile = f;
  }
  
  public void remove(ContactInfo c) {
    members.remove(c);
  }
  
  public boolean contains(ContactInfo c) {
    return members.contains(c);
  }
  
  public String getKind() {
    return (String) properties.get("kind");
  }
  
  public String getId() {
    return id;
  }
  
  protected void setId(String id) {
    this.id = id;
  }
  
  public String getName() {
    return name;
  }
  
  public void setName(String name) {
    this.name = name;
  }
  
  /**
   * Compares the sum of the members' user-id hash codes, so order does not matter and any two sets
   * with the same sum count as equal.
   */
  public boolean equalsSet(Set<ContactInfo> chatMembers) {
    int chatMembersSum = 0;
    for(ContactInfo c: chatMembers)
      chatMembersSum += c.getUserID().hashCode();
    int membersSum = 0;
    for(ContactInfo c: members)
      membersSum += c.getUserID().hashCode();
    return chatMembersSum == membersSum;
  }
  public void removeAll() {
    members.clear();
  }
  public int getSize() {
    return members.size();
  }
  
  /**
   * Joins the members' toString values with commas; an empty group gives an empty string.
   */
  public String membersToString() {
    Iterator it = members.iterator();
    String r = "";
    while(it.hasNext()) {
      if(r.length()>0) r += ",";
      r += ((ContactInfo) it.next()).toString();
    }
    return r;
  }
  protected void setSessionId(String sessionId) {
    sessionid = sessionId;
    
  }
  protected String getSessionId() {
    return sessionid;
  }
  public void setPermanent(boolean b) {
    permanent = b;
  }
  public boolean isPermanent() {
    return permanent;
  }
  public Map getProperties() {
    return this.properties;
  }
  
  public Object getProperty(String key) {
    return properties.get(key);
  }
 
  protected void setProperty(String key, Object value) {
    properties.put(key, value);
  }
  
  protected void setProperties(Map value) {
    properties.putAll(value);
  }
  
  /**
   * The value under the key must be a Map, or the cast throws.
   */
  protected Map getPropertiesMap(String key) {
    return (Map) properties.get(key); 
  }
  
  /**
   * With no kind, "users" or "conference", every member must accept video calls, so an empty group
   * returns true; any other kind or a null name returns false.
   */
  public boolean canMakeVideoCall() {
    if(name == null)
      return false;
    String kind = (String) properties.get("kind");
    if(kind == null || kind.equals(Users) || kind.equals("conference")) {
      for(ContactInfo c: members)
        if(!c.canReceiveVideoCalls())
          return false;
      return true;
    }
    return false;
  }

  /**
   * Needs at least one member who accepts calls, and also allows the "phones" kind; an empty group
   * returns false.
   */
  public boolean canMakeCall() {
    if(name == null)
      return false;
    String kind = (String) properties.get("kind");
    if(kind == null || kind.equals(Users) || kind.equals(Phones) || kind.equals("conference")) {
    for(ContactInfo c: members)
      if(c.canReceiveCalls())
        return true;
    }
    return false;
  }
  
  /**
   * Checks no kind: one member who accepts messages is enough.
   */
  public boolean canSendMessage() {
    if(name == null)
      return false;
    for(ContactInfo c: members)
      if(c.canReceiveMessages())
        return true;
    return false;
  }
  
  /**
   * The system lists Telephones, NoAuth, AuthRequest, Authorized and WaitingForAuth show only when
   * they have members. Other groups are hidden when unnamed, except Favorites and WhiteList, or
   * when they are permanent and empty; an unnamed, empty, non-permanent Favorites is shown.
   */
  public boolean shouldBeShown() {
    if(Telephones.equals(id) ||
        NoAuth.equals(id) ||
        AuthRequest.equals(id) ||
        Authorized.equals(id) ||
        WaitingForAuth.equals(id)) {
      return !members.isEmpty();
    }
    if(name == null && !Favorites.equals(id) && !WhiteList.equals(id))
      return false;
    if(permanent && members.isEmpty())
      return false;
    return true;
  }
  
  public String toString() {
    // Falls back to the id when the group has no name.
    if(name == null)
      return id;
    return name;
  }

  /**
   * Sets the flag only; no shown code clears it.
   */
  public void hasErrorImageLoad() {
    errorImageLoading = true;
  }

  public boolean isHasErrorImageLoading() {
    return errorImageLoading;
  }
  
}
