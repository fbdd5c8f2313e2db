/*
 * Holds one chat or call message: its ids, timestamps, a type code, a status code, text content,
 * sender, recipients, mentions and the message it replies to. Package code fills it through the
 * protected setters, sends it as the map from getMap and merges newer server copies into it with
 * update. Identity is the id alone for equals and hashCode, while ordering is by time and then id.
 * getActivity and getCallPartyNumber read the content as JSON for call-like types, and expiry
 * stays at Long.MAX_VALUE until setLifetime gets a positive lifetime.
 */
package smile.cti.client;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.json.smile.JSONObject;

/**
 * Serializable, but expiredTask is transient, so a deserialized copy has no timer task attached.
 */
public class MessageInfo implements Serializable, Comparable, Cloneable
{
  /**
   * Values for the status field; several share numbers with the type codes below (1 is both
   * MESSAGE_INCOMING_NEW and MESSAGE_TYPE_TEXT), so a value means something only together with the
   * field it came from.
   */
  public final static int MESSAGE_INCOMING_NEW = 1;

  public final static int MESSAGE_OUTGOING_NEW = 3;
  public final static int MESSAGE_OUTGOING_READ = 4;
  public final static int MESSAGE_NOT_SENT = -1;
  public final static int MESSAGE_DRAFT = -2;
  public final static int MESSAGE_ERROR = -3;

  public final static int MESSAGE_INCOMING = 2;
  public final static int MESSAGE_DELETED = 8;
  public final static int MESSAGE_CONF_EVENT = 10;

  public final static int MESSAGE_OUTGOING = 0;
  public final static int MESSAGE_CALL_INCOMING = 5;
  public final static int MESSAGE_CALL_OUTGOING = 6;
  public final static int MESSAGE_CALL_MISSED_NEW = 12;
  /**
   * Values for the type field; getActivity and getMap interpret content according to this code.
   */
  public final static int MESSAGE_TYPE_TEXT = 1;
  public final static int MESSAGE_TYPE_FILE = 2;
  public final static int MESSAGE_TYPE_CONF_ADD = 3;
  public final static int MESSAGE_TYPE_CONF_REMOVE = 4;
  public final static int MESSAGE_TYPE_CONF_CHANGE = 12;
  public final static int MESSAGE_TYPE_TYPING = 14;
  public final static int MESSAGE_TYPE_FILE_LINK = 7;
  public final static int MESSAGE_TYPE_PUSH = 9;
  public final static int MESSAGE_TYPE_CALL = 8;
  public final static int MESSAGE_TYPE_CONTACT = 10;
  public final static int MESSAGE_TYPE_LOCATION = 11;
  public final static int MESSAGE_TYPE_EMAIL = 5;
  public final static int MESSAGE_TYPE_PHOTO = 6;
  public final static int MESSAGE_TYPE_AUDIO = 13;
  public final static int MESSAGE_TYPE_TTS = 16;
  public static final int MESSAGE_TYPE_COMMENT = 15;
  public static final int MESSAGE_TYPE_MENU = 17;
  public static final int MESSAGE_TYPE_COMMAND = 18;
  public static final int MESSAGE_TYPE_AD = 19;
  public static final int MESSAGE_TYPE_SMS = 20;
  public static final int MESSAGE_TYPE_CALLBACK = 21;
  public static final int MESSAGE_TYPE_REMINDER = 22;

  /**
   * Attribute bits, each a distinct power of two so several can be OR'd into one int and tested
   * with a mask.
   */
  public final static int MESSAGE_ATTRIBUTE_MARK = 0x0001;
  public final static int MESSAGE_ATTRIBUTE_QUOTE = 0x0002;
  public final static int MESSAGE_ATTRIBUTE_LIKE = 0x0004;
  public final static int MESSAGE_ATTRIBUTE_LINK = 0x0008;
  public final static int MESSAGE_ATTRIBUTE_READONLY = 0x0010;
  public final static int MESSAGE_ATTRIBUTE_TASK = 0x0020;
  public final static int MESSAGE_ATTRIBUTE_SPAM = 0x0040;
  public static final int MESSAGE_ATTRIBUTE_ARC = 0x0080;

  public static final int MESSAGE_ATTRIBUTE_UPDATED = 0x200;
  public static final int MESSAGE_ATTRIBUTE_HIDDEN = 0x100;
  public static final int MESSAGE_ATTRIBUTE_TRUNK_RELATED = 0x100000;

  /**
   * One hour in milliseconds (60 * 60 * 1000), the window in which a read outgoing message may
   * still be deleted.
   */
  public final static int DELETE_TIMEOUT = 3600000;
  final static long serialVersionUID = 934587102512512453L;

  private String id;
  private String sessionid;
  private long time;
  /**
   * Seconds; setLifetime multiplies by 1000 to get the expiry time.
   */
  private long lifetime;
  /**
   * Absolute expiry in epoch milliseconds; Long.MAX_VALUE means the message never expires.
   */
  private long expired;
  /**
   * Delivery time in milliseconds; 0 until set, which getAcceptedTime treats as not delivered.
   */
  private long delivered;
  private int type;
  private int code;
  private String content;
  private String senderid;
  private int status;
  private String subjectid;
  private String extid;
  private MessageInfo replied;
  private List recipients;
  private Collection mentions;

  private transient TimerTask expiredTask;

  protected MessageInfo()
  {
    expired = Long.MAX_VALUE;
  }

  public MessageInfo(String id, String senderid, String content, int type, int status, long time)
  {
    this.id = id;
    this.senderid = senderid;
    this.content = content;
    this.type = type;
    this.status = status;
    this.time = time;
    expired = Long.MAX_VALUE;
  }

  /**
   * Builds the outgoing request body: sender, status and timestamps are not sent, mode is always
   * 1, optional keys appear only when non-null, and the replied message goes only as its id.
   */
  protected Map getMap()
  {
    Map result = new HashMap();
    result.put("id", id);
    result.put("type", type);
    result.put("content", content);
    result.put("lifetime", lifetime);
    result.put("code", code);
    result.put("mode", 1);
    if (recipients != null)
    {
      result.put("dest", recipients);
    }
    if (mentions != null)
    {
      result.put("mentions", mentions);
    }
    if (sessionid != null)
    {
      result.put("sessionid", sessionid);
    }
    if (replied != null)
    {
      result.put("replied", replied.getId());
    }
    return result;
  }

  /**
   * Two messages are equal only when both carry the same non-null id; all other fields are
   * ignored.
   */
  @Override
  public boolean equals(Object messageInfo)
  {
    return messageInfo instanceof MessageInfo && id != null && id.equals(((MessageInfo) messageInfo).id);
  }

  @Override
  public int hashCode()
  {
    return id == null ? super.hashCode() : id.hashCode();
  }


  @Override
  public MessageInfo clone() throws CloneNotSupportedException
  {
    return (MessageInfo) super.clone();
  }

  public int getCode()
  {
    return code;
  }

  public String getContent()
  {
    return content;
  }

  public long getDeliveryTime()
  {
    return delivered;
  }

  public long getExpired()
  {
    return expired;
  }

  public String getId()
  {
    return id;
  }

  public long getLifetime()
  {
    return lifetime;
  }

  public String getSenderId()
  {
    return senderid;
  }

  public int getStatus()
  {
    return status;
  }

  public long getTime()
  {
    return time;
  }

  public int getType()
  {
    return type;
  }

  public void setCode(int code)
  {
    this.code = code;
  }

  /**
   * Content and type change together because getActivity decides how to parse content from the
   * type.
   */
  public void setContent(String content, int type)
  {
    this.content = content;
    this.type = type;
  }

  /**
   * Returns the stored list itself, so changes by the caller change this message.
   */
  public List getRecepients()
  {
    return recipients;
  }

  protected void setRecepients(List recipients)
  {
    this.recipients = recipients;
  }

  public Collection getMentions()
  {
    return mentions;
  }

  protected void setMentions(Collection mentions)
  {
    this.mentions = mentions;
  }

  public void setDeliveryTime(long deliveryTime)
  {
    this.delivered = deliveryTime;
  }

  protected void setExpired(long expired)
  {
    this.expired = expired;
  }

  protected void setId(String id)
  {
    this.id = id;
  }

  protected void setType(int type)
  {
    this.type = type;
  }

  /**
   * Example: lifetime 30 gives expired = now + 30000 ms; zero or a negative lifetime leaves
   * expired as it was.
   */
  protected void setLifetime(long lifetime)
  {
    this.lifetime = lifetime;
    if (lifetime > 0)
    {
      expired = System.currentTimeMillis() + this.lifetime * 1000;
    }
  }

  protected void setSenderId(String senderid)
  {
    this.senderid = senderid;
  }

  protected void setStatus(int status)
  {
    this.status = status;
  }

  protected void setTime(long time)
  {
    this.time = time;
  }

  protected void setSessionId(String id)
  {
    this.sessionid = id;
  }

  protected String getSessionId()
  {
    return sessionid;
  }

  protected void setExpiredTask(TimerTask expiredTask)
  {
    this.expiredTask = expiredTask;
  }

  protected TimerTask getExpiredTask()
  {
    return expiredTask;
  }

  /**
   * Merges a newer copy of the same message and reports whether anything changed. Only status,
   * delivery time, code, type and content are compared; a null local content always counts as
   * changed. recipients are copied along but a change in them alone does not trigger the copy.
   */
  protected boolean update(MessageInfo messageInfo)
  {

    boolean modified = (status != messageInfo.status || delivered != messageInfo.delivered || code != messageInfo.code || type != messageInfo.type || content == null || !content.equals(messageInfo.content));
    if (modified)
    {
      status = messageInfo.status;
      content = messageInfo.content;
      delivered = messageInfo.delivered;
      code = messageInfo.code;
      type = messageInfo.type;
      recipients = messageInfo.recipients;
    }
    return modified;
  }

  /**
   * Later of send and delivery time; with delivered still 0 this is just time.
   */
  protected long getAcceptedTime()
  {
    return Math.max(time, delivered);
  }

  @Override
  public String toString()
  {
    return ServiceManager.DATETIME_FORMAT.format(Long.valueOf(time)) + " (" + status + "): " + id;
  }

  /**
   * Sorts by time, and equal times by id when both ids exist; otherwise equal times compare as 0.
   * Any argument that is not a MessageInfo throws ClassCastException.
   */
  @Override
  public int compareTo(Object thatObject)
  {
    MessageInfo thatMessageInfo = (MessageInfo) thatObject;
    int result = Long.compare(this.time, thatMessageInfo.time);
    if (result == 0 && id != null && thatMessageInfo.id != null)
    {
      result = id.compareTo(thatMessageInfo.id);
    }
    return result;
  }

  /**
   * Unsent, plain outgoing and new outgoing messages can always be deleted, read outgoing ones
   * only within an hour of their time (read 30 minutes ago: yes; 2 hours ago: no), and every other
   * status never.
   */
  public boolean canBeDeleted()
  {
    return status == MESSAGE_NOT_SENT || status == MESSAGE_OUTGOING || status == MESSAGE_OUTGOING_NEW || (status == MESSAGE_OUTGOING_READ && (System.currentTimeMillis() - time) < DELETE_TIMEOUT);
  }

  /**
   * File messages get only a sent/received type. Call, callback and other messages parse content
   * as a JSON object; if parsing fails the map stays empty, and the type key is always set
   * afterwards, replacing any type the JSON carried. timestart falls back to the message time.
   */
  public Activity getActivity()
  {
    Map map = new HashMap();
    if (type == MESSAGE_TYPE_FILE)
    {
      // Both incoming statuses, new and already seen, count as received.
      map.put("type", status == MESSAGE_INCOMING || status == MESSAGE_INCOMING_NEW ? "received" : "sent");
    }
    else if (type == MESSAGE_TYPE_CALL)
    {
      try
      {
        JSONObject jsonObject = new JSONObject(content);
        map = jsonObject.getMap();
      }
      catch (Exception ignored)
      {

      }
      // Every call status other than outgoing, missed calls included, is labelled inbound.
      map.put("type", status == MESSAGE_CALL_OUTGOING ? "outbound" : "inbound");
    }
    else if (type == MESSAGE_TYPE_CALLBACK)
    {
      try
      {
        JSONObject jsonObject = new JSONObject(content);
        map = jsonObject.getMap();
      }
      catch (Exception ignored)
      {

      }
      map.put("type", "callback");
    }
    else
    {
      try
      {
        JSONObject jsonObject = new JSONObject(content);
        map = jsonObject.getMap();
      }
      catch (Exception ignored)
      {

      }
      map.put("type", "comment");
    }
    if (!map.containsKey("timestart"))
    {
      map.put("timestart", time);
    }
    return new Activity(map);
  }

  protected void setSubjectId(String id)
  {
    this.subjectid = id;
  }

  public String getSubjectId()
  {
    return subjectid;
  }

  protected void setChannel(String channelId)
  {
    this.extid = channelId;
  }

  public String getChannel()
  {
    return extid;
  }

  protected void setRepliedMessage(MessageInfo messageInfo)
  {
    this.replied = messageInfo;
  }

  public MessageInfo getRepliedMessage()
  {
    return replied;
  }

  /**
   * Scans the raw content text instead of parsing JSON: the 10-character key prefix is skipped and
   * the value runs to the next quote. Example: {"caller":"100"} gives i = 1, start 11, end 14,
   * result "100". Incoming calls use caller, outgoing calls use called; any other status, or a key
   * written with spaces around the colon, returns null.
   */
  public String getCallPartyNumber()
  {
    if (status == MESSAGE_CALL_INCOMING)
    {
      int i = content.indexOf("\"caller\":\"");
      if (i != -1)
      {
        int j = content.indexOf("\"", i + 10);
        return content.substring(i + 10, j);
      }
    }
    else if (status == MESSAGE_CALL_OUTGOING)
    {
      int i = content.indexOf("\"called\":\"");
      if (i != -1)
      {
        int j = content.indexOf("\"", i + 10);
        return content.substring(i + 10, j);
      }
    }
    return null;
  }
}
