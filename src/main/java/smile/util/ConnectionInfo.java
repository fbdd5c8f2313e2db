package smile.util;

import java.util.Hashtable;

/**
 * The parameters of one registration (the client's own or a trunk's). Everything set here is
 * kept in the table that getParameters returns, the named settings under "sip.server",
 * "sip.auth_name", "sip.password", "sip.proxy", "sip.transport" and "sip.product_name"; a
 * registration is off when "sip.enabled" is "false".
 */
public class ConnectionInfo
{
  private final Hashtable<String, Object> parameters = new Hashtable<String, Object>();
  private boolean state;

  public void setParameter(String name, Object value)
  {
    if(value == null)
      parameters.remove(name);
    else
      parameters.put(name, value);
  }

  public Hashtable<String, Object> getParameters()
  {
    return parameters;
  }

  public void setProductName(String name)
  {
    setParameter("sip.product_name", name);
  }

  public void setTransport(String transport)
  {
    setParameter("sip.transport", transport);
  }

  public void setServer(String server)
  {
    setParameter("sip.server", server);
  }

  public String getServer()
  {
    return (String)parameters.get("sip.server");
  }

  public void setAuthName(String name)
  {
    setParameter("sip.auth_name", name);
  }

  public String getAuthName()
  {
    return (String)parameters.get("sip.auth_name");
  }

  public void setPassword(String password)
  {
    setParameter("sip.password", password);
  }

  public String getPassword()
  {
    return (String)parameters.get("sip.password");
  }

  public void setProxy(String proxy)
  {
    setParameter("sip.proxy", proxy);
  }

  public String getProxy()
  {
    return (String)parameters.get("sip.proxy");
  }

  public boolean isEnabled()
  {
    return !"false".equals(parameters.get("sip.enabled"));
  }

  /** Whether the registration currently stands (PhoneManager sets it as it is found or lost). */
  public void setState(boolean registered)
  {
    state = registered;
  }
}
