package com.smile.telephony.sip;

import com.smile.telephony.DeviceListener;
import com.smile.telephony.Resource;
import com.smile.telephony.ResourceProvider;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import smile.util.ResourceStore;

/**
 * The SIP device: one SipEndpoint for the transport of the registrations, the SIP ports on it,
 * and the registrations themselves. The registration parameters come as ConnectionInfo keeps them
 * ("sip.server", "sip.auth_name", "sip.password", "sip.proxy", "sip.transport",
 * "sip.product_name", "sip.reg_expires", "sip.noretry", "h323.capabilities"); the ports read
 * theirs under the endpoint names ("H323_CAPABILITIES", "SIP_PROXY", ...), which doRegistration
 * sets from them.
 */
public class SipDevice
  implements ResourceProvider
{
  private static SipEndpoint endpoint;
  private static DeviceListener listener;
  private static final Hashtable portProperties = new Hashtable();
  private static final Hashtable endpointProperties = new Hashtable();
  private static final Hashtable<String, SipPort> ports = new Hashtable<String, SipPort>();
  private static final Hashtable<String, Registration> registrations = new Hashtable<String, Registration>();
  private static Registration registration;
  private static int[] capabilities, registrationCapabilities, jitter;
  private static String stun;
  private static int channels;

  public static void setDeviceListener(DeviceListener l)
  {
    listener = l;
    if(endpoint != null)
      endpoint.setDeviceListener(l);
  }

  /**
   * The number of SIP ports getResources makes.
   */
  @Override
  public void startBoard(String name, byte[] params)
  {
    channels = params.length;
  }

  /**
   * Makes the SIP ports ("sip1" ... "sipN") on the device's endpoint.
   */
  public Resource[] getResources()
  {
    SipPort[] list = new SipPort[channels];
    for(int i = 0; i < channels; i++)
    {
      list[i] = new com.smile.telephony.video.SipVideoPort("sip" + (i + 1)); // video when the call has it
      ports.put("sip" + (i + 1), list[i]);
      attach(list[i]);
    }
    return list;
  }

  public String getDeviceName()
  {
    return "SIP";
  }

  public Map getProperties()
  {
    return portProperties;
  }

  private static void attach(SipPort port)
  {
    try
    {
      port.setEndpoint(endpoint());
    }
    catch(Exception e)
    {
      ResourceStore.error("SIP endpoint", e);
    }
  }

  public static boolean openChannel(String key)
  {
    return ports.containsKey(key);
  }

  /**
   * The device's endpoint; it gets a transport with the first registration.
   */
  private static synchronized SipEndpoint endpoint()
    throws Exception
  {
    if(endpoint != null)
      return endpoint;
    endpoint = new SipEndpoint(null, 0, null, "Smile");
    endpoint.setDeviceListener(listener);
    if(jitter != null)
      endpoint.setJitterBuffer(jitter[0], jitter[1]);
    if(stun != null)
      endpoint.setStun(stun);
    for(Enumeration en = endpointProperties.keys(); en.hasMoreElements(); )
    {
      String k = (String)en.nextElement();
      endpoint.setProperty(k, endpointProperties.get(k));
    }
    return endpoint;
  }

  private static String getString(Map params, String key, String otherwise)
  {
    Object v = params.get(key);
    return v != null && v.toString().length() > 0 ? v.toString() : otherwise;
  }

  private static String key(Map params)
  {
    return getString(params, "sip.auth_name", "") + "@" + getString(params, "sip.server", "");
  }

  /**
   * Registers with the server of params and keeps the registration alive; returns its id
   * (auth_name@server), under which the listener hears of it. With register false only the
   * settings are taken. The first registration is the device's own. A failed registration throws
   * with the server's reason ("Forbidden").
   */
  public static String doRegistration(Map params, boolean register)
    throws Exception
  {
    String transport = getString(params, "sip.transport", "UDP").toUpperCase();
    String proxy = getString(params, "sip.proxy", null);
    boolean ws = transport.startsWith("WS");
    translate(params, ws ? null : proxy);
    SipEndpoint sip = endpoint();
    if(!transport.equals(sip.getTransport()))
      sip.open(transport, 0, ws ? proxy : null);
    sip.setUserAgent(getString(params, "sip.product_name", "Smile"));
    updatePorts();
    String key = key(params);
    if(!register)
      return key;
    Registration old = registrations.remove(key);
    if(old != null)
    {
      if(registration == old)
        registration = null;
      old.cancelRegistration(false);
    }
    Object ttl = params.get("sip.reg_expires");
    Registration reg = new Registration(sip, getString(params, "sip.server", "localhost"),
      getString(params, "sip.auth_name", ""), getString(params, "sip.auth_name", ""), getString(params, "sip.password", ""),
      ttl != null ? Integer.parseInt(ttl.toString()) : 3600, ws ? null : proxy, null, null, null,
      getString(params, "sip.product_name", "Smile"));
    reg.setAutoRetrieve(!"true".equals(getString(params, "sip.noretry", "false")));
    sip.addPendingRegistration(reg);
    int code = reg.getRegistrationResult();
    if(code != 200)
    {
      reg.cancelRegistration(false);
      throw new Exception(reg.getErrorMessage());
    }
    registrations.put(key, reg);
    if(registration == null || registration == old)
      registration = reg;
    reg.start();
    ResourceStore.toLog("SIP registered " + key);
    return key;
  }

  /**
   * The port settings under the names the ports read.
   */
  private static void translate(Map params, String sipProxy)
  {
    registrationCapabilities = (int[])params.get("h323.capabilities");
    if(sipProxy != null)
    {
      portProperties.put("SIP_PROXY", sipProxy);
      portProperties.put("SIP_PROXY_LOGIN", getString(params, "sip.auth_name", ""));
      portProperties.put("SIP_PROXY_PASSWORD", getString(params, "sip.password", ""));
    }
    else
    {
      portProperties.remove("SIP_PROXY");
      portProperties.remove("SIP_PROXY_LOGIN");
      portProperties.remove("SIP_PROXY_PASSWORD");
    }
  }

  /**
   * Ends the device's own registration: with keepAlive a last REGISTER (Expires 0) goes out on the
   * open connection, without it the connection is closed.
   */
  public static void cancelRegistration(boolean keepAlive)
  {
    Registration reg = registration;
    if(reg == null)
      return;
    registration = null;
    registrations.values().remove(reg);
    reg.cancelRegistration(keepAlive);
  }

  public static void cancelRegistration(Map params)
  {
    Registration reg = registrations.remove(key(params));
    if(reg == null)
      return;
    if(reg == registration)
      registration = null;
    reg.cancelRegistration(true);
  }

  public static String getRegisteredUsername()
  {
    return registration != null ? registration.getRegisteredUser() : null;
  }

  public static String getRemoteSecret()
  {
    return registration != null ? registration.getRemoteSecret() : null;
  }

  public static long getLastRegistrationTime()
  {
    return registration != null ? registration.getLastRegistrationTime() : 0;
  }

  public static void setRegistrationPassword(String password)
  {
    if(registration != null)
      registration.setUserPassword(password);
  }

  /**
   * A SIP MESSAGE (content of length bytes, type/subType) from one user to another over the
   * registration's connection; returns its id for the listener's processResponse/processTimeout.
   */
  public static String sendMessage(String trunk, String from, String to, Object content, int length, String type,
    String subType)
    throws Exception
  {
    if(endpoint == null)
      throw new Exception("Not registered");
    byte[] b = content instanceof byte[] ? (byte[])content : content.toString().getBytes("UTF-8");
    if(length < b.length)
      b = java.util.Arrays.copyOf(b, length);
    return endpoint.sendMessage(from, to, b, type, subType);
  }

  /**
   * The device's codec list; a registration's "h323.capabilities" goes before it.
   */
  public static void setCapabilities(int[] caps)
  {
    capabilities = caps;
    updatePorts();
  }

  private static void updatePorts()
  {
    int[] caps = registrationCapabilities != null ? registrationCapabilities : capabilities;
    if(caps != null)
      portProperties.put("H323_CAPABILITIES", caps);
    if(endpoint != null && caps != null)
      for(SipPort p : ports.values())
        p.setEndpointProperties(portProperties);
  }

  public static void setJitterBuffer(int min, int max)
  {
    jitter = new int[]{min, max};
    if(endpoint != null)
      endpoint.setJitterBuffer(min, max);
  }

  /**
   * The STUN server ("host[:port]") of the media ports.
   */
  public static void setStun(String id, String address)
  {
    stun = address;
    try
    {
      if(endpoint != null)
        endpoint.setStun(address);
    }
    catch(Exception e)
    {
      ResourceStore.error("STUN " + address, e);
    }
  }

  public static void setProperty(String name, Object value)
  {
    if(value == null)
      endpointProperties.remove(name);
    else
      endpointProperties.put(name, value);
    if(endpoint != null)
      endpoint.setProperty(name, value);
  }
}
