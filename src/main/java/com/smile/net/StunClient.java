/*
 * Asks a STUN server over UDP for the public address and port of a socket. sendRequest builds one
 * 20-byte Binding request and sends it up to three times. Between sends it reads replies and hands
 * each one to parseResponse, which checks the reply against the request's random transaction id.
 * On the first match, parseResponse stores the address and port in the fields that the getters
 * return.
 */
package com.smile.net;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.Arrays;

import smile.util.ResourceStore;

/**
 * Asks a STUN server (RFC 5389 Binding request) for the address and port that a UDP socket is
 * seen from outside a NAT.
 */
public class StunClient
{
  /**
   * The RFC 5389 magic cookie. Its top 16 bits XOR the mapped port, and its four bytes XOR the
   * mapped IPv4 address.
   */
  private static final int MAGIC_COOKIE = 0x2112A442;
  /**
   * Milliseconds to wait after each send, so a request is sent three times within about 3.5 s.
   */
  private static final int[] TIMEOUTS = {500, 1000, 2000};

  private DatagramSocket socket;
  private String returnAddress;
  private int returnPort;

  public StunClient(DatagramSocket socket)
  {
    this.socket = socket;
  }

  /**
   * Sends the request from the socket, resending it after 0.5, 1 and 2 s without an answer. The
   * mapped address is then in getReturnAddress (null if no server answered).
   */
  public void sendRequest(InetAddress server, int port)
  {
    // Header layout: type 0x0001 in bytes 0-1, attribute length 0 in bytes 2-3, cookie in bytes
    // 4-7 and transaction id in bytes 8-19.
    byte[] request = new byte[20];
    request[1] = 0x01; // Binding request, no attributes
    putInt(request, 4, MAGIC_COOKIE);
    byte[] tid = new byte[12];
    // A fresh random id lets parseResponse drop stray datagrams and replies to other requests.
    new SecureRandom().nextBytes(tid);
    System.arraycopy(tid, 0, request, 8, 12);
    try
    {
      // The caller's timeout is saved here and restored in finally, since each attempt changes it.
      int timeout = socket.getSoTimeout();
      try
      {
        // A datagram longer than 576 bytes is cut to the buffer, so its attributes past that point
        // are lost.
        byte[] buf = new byte[576];
        for (int t : TIMEOUTS)
        {
          socket.send(new DatagramPacket(request, request.length, server, port));
          socket.setSoTimeout(t);
          long until = System.currentTimeMillis() + t;
          try
          {
            // Non-matching datagrams are discarded and reading goes on until this attempt's
            // deadline.
            while (System.currentTimeMillis() < until)
            {
              DatagramPacket p = new DatagramPacket(buf, buf.length);
              socket.receive(p);
              if (parseResponse(buf, p.getLength(), tid))
                return;
            }
          }
          catch (SocketTimeoutException e)
          {
          }
        }
        // Every attempt failed, and the result fields are left as they were.
        ResourceStore.toLog("STUN " + server + ":" + port + " no answer");
      }
      finally
      {
        socket.setSoTimeout(timeout);
      }
    }
    catch (Exception e)
    {
      // Errors are logged, not thrown, so the caller only sees no result.
      ResourceStore.error("STUN " + server + ":" + port, e);
    }
  }

  /** Takes XOR-MAPPED-ADDRESS, or MAPPED-ADDRESS from an older server, from a success response. */
  private boolean parseResponse(byte[] b, int length, byte[] tid) throws Exception
  {
    // Only a Binding success response (0x0101) with the cookie and this request's id is accepted.
    if (length < 20 || getShort(b, 0) != 0x0101 || getInt(b, 4) != MAGIC_COOKIE
      || !Arrays.equals(Arrays.copyOfRange(b, 8, 20), tid))
      return false;
    // Attributes are read only within both the header's length and the bytes actually received.
    int end = Math.min(length, 20 + getShort(b, 2));
    for (int i = 20; i + 4 <= end; )
    {
      int type = getShort(b, i);
      int len = getShort(b, i + 2);
      int v = i + 4;
      boolean xor = type == 0x0020;
      // Value offset 1 is the address family, and 0x01 is IPv4, so other entries are skipped. The
      // port is at value offset 2 and the address at value offsets 4-7.
      if ((xor || type == 0x0001) && len >= 8 && v + len <= end && b[v + 1] == 0x01)
      {
        byte[] addr = Arrays.copyOfRange(b, v + 4, v + 8);
        returnPort = getShort(b, v + 2);
        if (xor)
        {
          // Example: mapped port 5060 (0x13C4) arrives as 0x32D6, and 0x32D6 ^ 0x2112 gives 0x13C4
          // back.
          returnPort ^= MAGIC_COOKIE >>> 16;
          // Bytes 4-7 were checked above to equal the cookie, so they serve as the XOR key.
          for (int k = 0; k < 4; k++)
            addr[k] ^= b[4 + k];
        }
        returnAddress = InetAddress.getByAddress(addr).getHostAddress();
        return true;
      }
      // Values are padded to 4 bytes, so a length of 5 advances 8.
      i = v + ((len + 3) & ~3);
    }
    return false;
  }

  public String getReturnAddress()
  {
    return returnAddress;
  }

  public int getReturnPort()
  {
    return returnPort;
  }

  /**
   * Big-endian unsigned 16 bits.
   */
  private static int getShort(byte[] b, int i)
  {
    return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
  }

  private static int getInt(byte[] b, int i)
  {
    return (getShort(b, i) << 16) | getShort(b, i + 2);
  }

  /**
   * Big-endian, as STUN sends numbers.
   */
  private static void putInt(byte[] b, int i, int v)
  {
    for (int k = 0; k < 4; k++)
      b[i + k] = (byte) (v >> (24 - 8 * k));
  }
}
