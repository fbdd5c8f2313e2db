package smile.util;

/**
 * A received message body (a SIP MESSAGE's content).
 */
public class MimeMessage
{
  private final byte[] content;

  public MimeMessage(byte[] content)
  {
    this.content = content;
  }

  public byte[] getContentBytes()
  {
    return content;
  }
}
