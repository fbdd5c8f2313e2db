/*
 * Holds an e-mail's addresses, subject, text and reply id. The second constructor parses the JSON
 * that getMap builds, under the same keys from, to, subject, text, messageid and file. Sender and
 * recipient names, copies and attachments never go into that map, so they are lost on such a round
 * trip and only writeTo uses them.
 */
package smile.cti.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.smile.JSONObject;

/**
 * An e-mail sent or received as a message of type 5. It travels as an .eml file; the message
 * content holds the addresses, subject and text, and the name of that file on the server.
 */
public class EmailInfo extends FileInfo
{
  final static long serialVersionUID = 2873450617213390412L;

  private String from;
  private String to;
  private String subject;
  private String text;
  private String messageId;
  private String fromName, toName;
  private String cc, bcc;
  private List<File> attachments;

  public EmailInfo(String senderName, String fromMail, String recipientName, String toMail,
                   String subject, String content, String messageId, List<File> attachments)
  {
    super();
    this.fromName = senderName;
    this.from = fromMail;
    this.toName = recipientName;
    this.to = toMail;
    this.subject = subject;
    this.text = content;
    this.messageId = messageId;
    // The caller's list is held, not copied; null becomes an empty list so writeTo can loop over
    // it.
    this.attachments = attachments == null ? new ArrayList<File>() : attachments;
    setType(MESSAGE_TYPE_EMAIL);
  }

  /**
   * A received e-mail: the content is the JSON object that getMap sends; any other content is
   * taken as the text.
   */
  public EmailInfo(String id, String sender, String content, int type, int status, long time)
  {
    super(id, sender, content, type, status, time);
    attachments = new ArrayList<File>();
    try
    {
      // A missing key leaves its field null. A value that is not a String throws, and the catch
      // then sets text to the raw content while fields read before it stay set; for example, a
      // numeric text keeps from, to and subject, while messageId and the file name stay null.
      Map map = new JSONObject(content).getMap();
      from = (String) map.get("from");
      to = (String) map.get("to");
      subject = (String) map.get("subject");
      text = (String) map.get("text");
      messageId = (String) map.get("messageid");
      setFileName((String) map.get("file"));
    }
    catch (Exception e)
    {
      text = content;
    }
  }

  /**
   * These reach only the headers of writeTo, not getMap.
   */
  void setCopies(String cc, String bcc)
  {
    this.cc = cc;
    this.bcc = bcc;
  }

  public String getTo()
  {
    return to;
  }

  public String getSubject()
  {
    return subject;
  }

  public String getText()
  {
    return text;
  }

  @Override
  protected Map getMap()
  {
    Map result = super.getMap();
    Map content = new HashMap();
    content.put("from", from);
    content.put("to", to);
    content.put("subject", subject);
    content.put("text", text);
    // Left out when null, so parsing it again still gives null.
    if (messageId != null)
      content.put("messageid", messageId);
    if (getFile() != null)
      content.put("file", getFile().getName());
    result.put("content", content);
    return result;
  }

  /**
   * Writes the e-mail as a MIME message: the text, then each attachment in base64.
   */
  public void writeTo(File file) throws Exception
  {
    // A boundary made per call from the nanosecond timer in hex.
    String boundary = "----=_Part_" + Long.toHexString(System.nanoTime());
    StringBuilder sb = new StringBuilder();
    sb.append("From: ").append(address(fromName, from)).append("\r\n");
    sb.append("To: ").append(address(toName, to)).append("\r\n");
    if (cc != null)
      sb.append("Cc: ").append(cc).append("\r\n");
    if (bcc != null)
      sb.append("Bcc: ").append(bcc).append("\r\n");
    sb.append("Subject: ").append(subject == null ? "" : subject).append("\r\n");
    if (messageId != null)
      sb.append("In-Reply-To: ").append(messageId).append("\r\n");
    sb.append("MIME-Version: 1.0\r\n");
    sb.append("Content-Type: multipart/mixed; boundary=\"").append(boundary).append("\"\r\n\r\n");
    sb.append("--").append(boundary).append("\r\n");
    sb.append("Content-Type: text/plain; charset=UTF-8\r\n\r\n");
    sb.append(text == null ? "" : text).append("\r\n");
    for (File f : attachments)
    {
      sb.append("--").append(boundary).append("\r\n");
      sb.append("Content-Type: application/octet-stream; name=\"").append(f.getName()).append("\"\r\n");
      sb.append("Content-Disposition: attachment; filename=\"").append(f.getName()).append("\"\r\n");
      sb.append("Content-Transfer-Encoding: base64\r\n\r\n");
      // Each attachment is read fully into memory; the MIME encoder breaks the base64 into lines
      // of 76 characters ending in CRLF.
      sb.append(Base64.getMimeEncoder().encodeToString(Files.readAllBytes(f.toPath()))).append("\r\n");
    }
    // The boundary with two trailing dashes closes the multipart body.
    sb.append("--").append(boundary).append("--\r\n");
    OutputStream os = new FileOutputStream(file);
    try
    {
      os.write(sb.toString().getBytes("UTF-8"));
    }
    finally
    {
      os.close();
    }
  }

  /**
   * ("Name", "a@b") gives "Name <a@b>"; a null or empty name gives the bare address; with no
   * address the name is returned, or an empty string when that is null too.
   */
  private static String address(String name, String mail)
  {
    if (mail == null)
      return name == null ? "" : name;
    return name == null || name.length() == 0 ? mail : name + " <" + mail + ">";
  }
}
