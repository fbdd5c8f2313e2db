/*
 * Delegates server certificate checks to the platform's default X509 trust manager and rejects
 * every client certificate. The delegate is found once in the constructor. The two server-side
 * methods only forward to it.
 */
package com.smile.security;

import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server certificate that the system's trust store (or javax.net.ssl.trustStore) accepts.
 */
public class TrustManager implements X509TrustManager
{
  private final X509TrustManager system;

  public TrustManager(InetAddress address) throws Exception
  {
    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // A null KeyStore makes the factory load the default store, or the one named by the
    // javax.net.ssl.trustStore properties.
    factory.init((KeyStore) null);
    X509TrustManager found = null;
    // When several X509 managers are returned, the last one is kept.
    for (javax.net.ssl.TrustManager tm : factory.getTrustManagers())
      if (tm instanceof X509TrustManager)
        found = (X509TrustManager) tm;
    system = found;
  }

  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
  {
    system.checkServerTrusted(chain, authType);
  }

  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
  {
    // Every client chain is refused, so this object only serves the client side of a connection.
    throw new CertificateException("No client certificates are trusted");
  }

  public X509Certificate[] getAcceptedIssuers()
  {
    // The issuers are those of the delegate's store.
    return system.getAcceptedIssuers();
  }
}
