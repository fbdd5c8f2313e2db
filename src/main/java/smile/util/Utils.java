package smile.util;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import java.io.File;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.Timer;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Shared helpers: the common timer, random ids and keys, phone number normalizing.
 */
public class Utils
{
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final String ID_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
  private static Timer timer;

  public static synchronized Timer getTimer()
  {
    if(timer == null)
      timer = new Timer("Utils timer", true);
    return timer;
  }

  /** A random 16-character id, as a SIP Call-ID or a WebSocket key. */
  public static String createCallId()
  {
    char[] id = new char[16];
    for(int i = 0; i < id.length; i++)
      id[i] = ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length()));
    return new String(id);
  }

  /** A random GUID whose leading 48 bits hold the time, so ids made later sort after earlier ones. */
  public static String generateGUID(long time)
  {
    return new UUID(time << 16 | RANDOM.nextInt(0x10000), RANDOM.nextLong()).toString();
  }

  public static byte[] generateCryptoKey(int bits)
  {
    byte[] key = new byte[bits / 8];
    RANDOM.nextBytes(key);
    return key;
  }

  public static String encodeBase64String(byte[] bytes)
  {
    return Base64.getEncoder().encodeToString(bytes);
  }

  public static int intRandom()
  {
    return RANDOM.nextInt();
  }

  /** A random int from 0 to bound-1. */
  public static int intRandom(int bound)
  {
    return RANDOM.nextInt(bound);
  }

  /**
   * The digits of a number, with its leading '+' if it has one: "+38 (050) 123-45-67" gives
   * "+380501234567".
   */
  public static String normalizePhoneNumber(String number)
  {
    StringBuilder sb = new StringBuilder();
    for(int i = 0; i < number.length(); i++)
    {
      char c = number.charAt(i);
      if(Character.isDigit(c) || c == '+' && sb.length() == 0)
        sb.append(c);
    }
    return sb.toString();
  }

  /**
   * A number valid in the country (ISO code, e.g. "UA") or carrying its own '+' prefix in
   * international form, e.g. "050 123 45 67" and "UA" give "+380501234567"; any other number,
   * such as a short extension, as normalizePhoneNumber(number).
   */
  public static String normalizePhoneNumber(String number, String country)
  {
    try
    {
      PhoneNumberUtil util = PhoneNumberUtil.getInstance();
      PhoneNumber pn = util.parse(number, country);
      if(util.isValidNumber(pn))
        return util.format(pn, PhoneNumberUtil.PhoneNumberFormat.E164);
    }
    catch(Exception e)
    {
    }
    return normalizePhoneNumber(number);
  }

  /**
   * An id of this terminal that stays the same from run to run: a hash of the machine's lowest
   * hardware address (or its host name) and the user name.
   */
  public static String getTerminalId()
  {
    TreeSet<String> macs = new TreeSet<String>();
    try
    {
      for(NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
      {
        byte[] mac = ni.getHardwareAddress();
        if(mac != null && mac.length == 6 && !ni.isLoopback())
          macs.add(String.format("%02x%02x%02x%02x%02x%02x", mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]));
      }
    }
    catch(Exception e)
    {
      ResourceStore.error("getTerminalId", e);
    }
    String seed = macs.isEmpty() ? hostName() : macs.first();
    try
    {
      byte[] hash = MessageDigest.getInstance("SHA-1").digest((seed + "/" + System.getProperty("user.name")).getBytes("UTF-8"));
      StringBuilder sb = new StringBuilder();
      for(int i = 0; i < 8; i++)
        sb.append(String.format("%02x", hash[i]));
      return sb.toString();
    }
    catch(Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static String hostName()
  {
    try
    {
      return java.net.InetAddress.getLocalHost().getHostName();
    }
    catch(Exception e)
    {
      return "localhost";
    }
  }

  /** Grants everyone full control of a folder and all it holds (Windows' icacls), e.g. after an update. */
  public static void setWindowsAllPermissions(File dir)
  {
    try
    {
      // S-1-1-0 is the "Everyone" group under any system language.
      Process p = new ProcessBuilder("icacls", dir.getAbsolutePath(), "/grant", "*S-1-1-0:(OI)(CI)F", "/T", "/Q")
        .redirectErrorStream(true).start();
      p.getInputStream().readAllBytes();
      int code = p.waitFor();
      if(code != 0)
        ResourceStore.error("icacls " + dir + " exit code " + code);
    }
    catch(Exception e)
    {
      ResourceStore.error("setWindowsAllPermissions " + dir, e);
    }
  }
}
