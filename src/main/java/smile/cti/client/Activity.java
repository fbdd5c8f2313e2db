/*
 * Holds one activity record (a call, message, email, task, file transfer and so on), mostly built
 * from a key/value map. The string constants are values of the type field, and the SUBJECT_
 * constants are separate int codes. The map constructor unescapes text, reads times as Numbers,
 * derives a stop time from a duration and picks the ext value by call direction. Identity rests on
 * the id: equals and hashCode use it, and update copies only the editable fields from another
 * instance.
 */
package smile.cti.client;

import java.io.Serializable;
import java.util.Map;

public class Activity implements Serializable
{
  static final long serialVersionUID = 2749063857421365209L;
  public static final String ACTIVITY_CALLBACK = "callback";
  public static final String ACTIVITY_CALL_MISSED = "missed";
  public static final String ACTIVITY_CALL_INBOUND = "inbound";
  public static final String ACTIVITY_CALL_OUTBOUND = "outbound";
  public static final String ACTIVITY_EMAIL_IN = "Email";
  public static final String ACTIVITY_EMAIL_OUT = "EmailOut";
  public static final String ACTIVITY_FILE_SENT = "sent";
  public static final String ACTIVITY_FILE_RECEIVED = "received";
  public static final String ACTIVITY_MESSENGER = "FacebookMessenger";
  public static final String ACTIVITY_TASK = "task";
  public static final String ACTIVITY_MEETING = "meeting";
  public static final String ACTIVITY_MAIL = "mail";
  public static final String ACTIVITY_WEB_CHAT = "WebChat";
  public static final String ACTIVITY_VIBER = "Viber";
  public static final String ACTIVITY_SKYPE = "Skype";
  public static final String ACTIVITY_FACEBOOK = "Facebook";
  public static final String ACTIVITY_TELEGRAM = "Telegram";
  public static final String ACTIVITY_TWITTER = "Twitter";
  public static final String ACTIVITY_COMMENT = "comment";
  public static final String ACTIVITY_UPDATE = "update";
  
  public static final int SUBJECT_INTERNAL = 0;
  public static final int SUBJECT_ACTIVITY = 1;
  public static final int SUBJECT_EMAIL = 2;
  public static final int SUBJECT_MESS = 3;
  
  private String id;
  private String type;
  private String subject;
  private String comment;
  private String userid;
  private String ownerid;
  private String owner;
  private String channel;
  private long timestart;
  private long timestop;
  private long timedue;
  private long timeassign;
  private long queuetime;
  private long updated;
  private String sessionid;
  private String ext;
  private String group;
  private String file;
  private String messageid;
  private String refsrc;
  private String ref;
  
  /**
   * Keys that are absent leave their fields null or 0; numeric values must be Numbers and text
   * values Strings, or the casts throw ClassCastException.
   */
  protected Activity(Map map) {
    // "activityid" wins over "id" when both are present.
    id = (String) map.get("activityid");
    if(id == null)
      id = (String) map.get("id");
    type = (String) map.get("type");
    
    // The "owner" key fills the owner id only; the owner name stays null until setOwnerName.
    ownerid = (String) map.get("owner");
    channel = (String) map.get("channel");
    subject = (String) map.get("subject");
    if(subject != null)
      subject = subject.replace("\\\"", "\"");
    comment = (String) map.get("comment");
    if(comment != null) {
      // Turns the two-character escapes backslash-r, backslash-n and backslash-quote into a real
      // carriage return, newline and quote.
      comment = comment.replace("\\r", "\r");
      comment = comment.replace("\\n", "\n");
      comment = comment.replace("\\\"", "\"");
    }
    Number n = (Number) map.get("timestart");
    if(n != null)
      timestart = n.longValue();
    n = (Number) map.get("timedue");
    if(n != null)
      timedue = n.longValue();
    n = (Number) map.get("timestop");
    if(n != null)
      timestop = n.longValue();
    n = (Number) map.get("timeassign");
    if(n != null)
      timeassign = n.longValue();
    
    n = (Number) map.get("queuetime");
    if(n != null) 
      queuetime = n.longValue();
    
    n = (Number) map.get("updated");
    if(n != null)
      updated = n.longValue();
    // The duration is in seconds and the times in milliseconds; it is used only when no stop time
    // was given. Example: timestart 1000000, timedue 0, duration 30 gives timedue 1000000 and
    // timestop 1030000.
    n = (Number) map.get("duration");
    if(n != null && timestop == 0) {
      if(timedue == 0)
        timedue = timestart;
      timestop = timedue + n.longValue() * 1000;
    }
    ext = (String) map.get("ext");
    // When the map has no "ext", type must be present: inbound takes "caller", outbound takes
    // "called", and any other type takes "phone".
    if(ext == null) {
      if(type.equals("inbound"))
        ext = (String) map.get("caller");
      else if(type.equals("outbound"))
        ext = (String) map.get("called");
      else
        ext = (String) map.get("phone");
    }
    group = (String) map.get("group");
    sessionid = (String) map.get("sessionid");
    messageid = (String) map.get("messageid");
    file = (String) map.get("file");
    ref = (String) map.get("ref");
    refsrc = (String) map.get("refsrc");
  }
  
  /**
   * Only the type is set; id, text and times stay null or 0 until the setters run.
   */
  protected Activity(String type) {
    this.type = type;
  }
  
  /**
   * Returns the largest of updated, timestop and timestart, ignoring timedue and timeassign; for
   * example, updated 5, timestop 9 and timestart 7 give 9.
   */
  protected long getLastUpdatedTime() {
    long maxTime = updated;
    if(timestop > maxTime)
      maxTime = timestop;
    if(timestart > maxTime)
      maxTime = timestart;
    return maxTime;
  }
  
  protected void setUserId(String userId) {
    this.userid = userId;
  }
  
  protected String getUserId() {
    return this.userid;
  }
  
  public String getType() {
    return type;
  }
  
  public String getOwnerId() {
    return ownerid;
  }
  
  protected void setChannel(String ch) {
    channel = ch;
  }
  
  public String getChannel() {
    return channel;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public String getSubject() {
    return subject;
  }

  public String getOwnerName() {
    return owner;
  }
  
  protected void setOwnerName(String ownerName) {
    owner = ownerName;
  }
  
  protected void setId(String activityId) {
    this.id = activityId;
  }
  
  public String getId() {
    return this.id;
  }
  
  public String getRef() {
    return this.ref;
  }
  
  public void setComment(String comment) {
    this.comment = comment;
  }

  public String getComment() {
    return comment;
  }

  protected void setTimestart(long time) {
    this.timestart = time;
  }

  public long getTimestart() {
    return timestart;
  }

  protected void setTimestop(long time) {
    this.timestop = time;
  }

  public long getTimestop() {
    return timestop;
  }
  
  protected void setTimeAssign(long time) {
    this.timeassign = time;
  }

  public long getTimeAssign() {
    return timeassign;
  }

  public void setTimedue(long time) {
    this.timedue = time;
  }

  public long getTimedue() {
    return timedue;
  }
  
  protected void setExtInfo(String extInfo) {
    ext = extInfo;
  }
  
  public String getExtInfo() {
    return ext;
  }
  
  public String getGroup() {
    return group;
  }
  
  protected void setSessionId(String sessionId) {
    sessionid = sessionId;
  }
  
  public String getSessionId() {
    return sessionid;
  }
  
  protected void setMessageId(String messageid) {
    this.messageid = messageid;
  }
  
  public String getMessageId() {
    return messageid;
  }
  
  public String getApplicationUrl() {
    return refsrc;
  }
  
  public String getFile() {
    return file;
  }
  
  /**
   * Copies only timedue, subject and comment; id, type, owner and the other times keep their own
   * values.
   */
  protected void update(Activity other) {
    timedue = other.timedue;
    subject = other.subject;
    comment = other.comment;
  }
  
  /**
   * Two activities with the same id are equal whatever their other fields; one with a null id
   * equals only itself.
   */
  public boolean equals(Object e) {
    if((e instanceof Activity)) {
      if(id != null ? id.equals(((Activity)e).id) : e == this)
        return true;
    }
    return false;
  }
  
  /**
   * Matches equals: every activity with a null id hashes to 0.
   */
  public int hashCode() {
    return id == null ? 0 : id.hashCode();
  }
  
  public String toString() {
    return "Activity "+type+" subject="+subject+" owner="+owner+" sid="+sessionid;
  }
  
}
