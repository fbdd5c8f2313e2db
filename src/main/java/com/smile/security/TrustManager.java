package com.smile.security;

import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server certificate that the system's trust store accepts. A server on this machine
 * or on the local network (loopback, link-local or site-local address), such as an office PBX
 * with a certificate of its own, is trusted on a certificate that is within its validity dates.
 */
public class TrustManager implements X509TrustManager
{
  private final InetAddress address;
  private final X509TrustManager system;

  public TrustManager(InetAddress address) throws Exception
  {
    this.address = address;
    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    factory.init((KeyStore) null);
    X509TrustManager found = null;
    for (javax.net.ssl.TrustManager tm : factory.getTrustManagers())
      if (tm instanceof X509TrustManager)
        found = (X509TrustManager) tm;
    system = found;
  }

  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
  {
    try
    {
      system.checkServerTrusted(chain, authType);
    }
    catch (CertificateException e)
    {
      if (!(address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress()))
        throw e;
      chain[0].checkValidity();
    }
  }

  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
  {
    throw new CertificateException("No client certificates are trusted");
  }

  public X509Certificate[] getAcceptedIssuers()
  {
    return system.getAcceptedIssuers();
  }
}
