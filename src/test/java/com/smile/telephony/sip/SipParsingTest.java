/*
 * Builds SIP requests and responses from text lines and checks the message model: header parsing
 * in compact and list forms, encoding with a recomputed Content-Length, rejection of malformed
 * lines, URI equality and user parts, repeated headers, authentication challenges and credentials,
 * SDP offers and answers, and the mapping between status codes and cause codes. request is the
 * common helper: its first string is the request line and each later string is added as a header.
 */
package com.smile.telephony.sip;

import static org.junit.Assert.*;

import com.smile.telephony.sip.address.Address;
import com.smile.telephony.sip.address.SipURI;
import com.smile.telephony.sip.address.TelURL;
import com.smile.telephony.sip.address.URI;
import com.smile.telephony.sip.header.*;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;

import java.util.ListIterator;

import org.junit.Test;

/** Rules of the message model: header forms, addresses, URIs, challenges, SDP. */
public class SipParsingTest {

  /**
   * addHeader may turn one line into several typed headers, as the Via and Contact checks below
   * show.
   */
  static Request request(String... lines) {
    Request r = new Request(lines[0]);
    for (int i = 1; i < lines.length; i++)
      r.addHeader(lines[i]);
    return r;
  }

  @Test
  public void headersInCompactAndListFormsAreSeparateTypedHeaders() {
    // v, f, t, i, m and l are the compact names of Via, From, To, Call-ID, Contact and
    // Content-Length; CSEQ shows that header names are matched without regard to case.
    Request r = request("INVITE tel:+4930123;phone-context=x SIP/2.0",
        "v: SIP/2.0/UDP 10.0.0.1:5070;branch=z9hG4bK1, SIP/2.0/TCP [::1];branch=z9hG4bK2",
        "f: \"Bob \\\"B\\\"\" <sip:bob:pw@example.com:5061;transport=tls>;tag=a1",
        "t: sip:alice@example.com;tag=b2", "i: abc@host", "CSEQ: 7 INVITE",
        "m: <sip:bob@10.0.0.1:5070>;expires=60, \"X, Y\" <sip:x@h>", "X-Custom: one", "l: 0");
    assertEquals("INVITE", r.getMethod());
    // The tel URI's phone-context parameter is not part of getPhoneNumber.
    assertEquals("+4930123", ((TelURL) r.getRequestURI()).getPhoneNumber());
    ListIterator vias = r.getHeaders("Via");
    // The two Via values on one line come back as two ViaHeaders, in order.
    ViaHeader v1 = (ViaHeader) vias.next(), v2 = (ViaHeader) vias.next();
    assertEquals("UDP", v1.getTransport());
    assertEquals(5070, v1.getPort());
    assertEquals("z9hG4bK1", v1.getBranch());
    // An IPv6 host keeps its brackets, and a Via with no port reports -1.
    assertEquals("[::1]", v2.getHost());
    assertEquals(-1, v2.getPort());
    // The backslash escapes inside the quoted display name are removed.
    assertEquals("Bob \"B\"", r.getFrom().getAddress().getDisplayName());
    SipURI from = (SipURI) r.getFrom().getAddress().getURI();
    // The password after the colon in bob:pw is not part of getUser.
    assertEquals("bob", from.getUser());
    assertEquals(5061, from.getPort());
    assertEquals("tls", from.getTransportParam());
    assertEquals("a1", r.getFrom().getTag());
    // addr-spec form: the parameter belongs to the header, not to the URI
    assertEquals("b2", r.getTo().getTag());
    assertNull(((SipURI) r.getTo().getAddress().getURI()).getParameter("tag"));
    assertEquals("abc@host", r.getCallId());
    assertEquals(7, r.getSequenceNumber());
    ListIterator contacts = r.getHeaders("Contact");
    // The comma inside the quoted display name does not split the Contact list, while the comma
    // between the two entries does.
    assertEquals(60, ((ContactHeader) contacts.next()).getExpires());
    assertEquals("X, Y", ((ContactHeader) contacts.next()).getAddress().getDisplayName());
    // Only X-Custom is kept as an extension header; every other line became a typed header.
    assertEquals(1, r.getExtensionHeaders().size());
    assertEquals("X-Custom", r.getExtensionHeaders().get(0).getHeaderName());
  }

  @Test
  public void encodingCarriesTheBodyLengthAndReadsBack() {
    // The given Content-Length of 99 does not match the body; toString must write the real length,
    // 7, and only once.
    Request r = request("MESSAGE sip:svc@example.com SIP/2.0", "Via: SIP/2.0/WSS h.invalid;branch=z9hG4bKx",
        "From: <sip:a@example.com>;tag=1", "To: <sip:svc@example.com>", "Call-ID: c1", "CSeq: 1 MESSAGE",
        "Content-Length: 99");
    r.addHeader(new ContentTypeHeader("application", "json"));
    r.setContentBytes("{\"a\":1}".getBytes());
    String text = r.toString();
    assertTrue(text.startsWith("MESSAGE sip:svc@example.com SIP/2.0\r\n"));
    assertTrue(text.endsWith("Content-Length: 7\r\n\r\n{\"a\":1}"));
    assertEquals(1, text.split("Content-Length").length - 1);
    // Parsing a status line splits it into a numeric code and a reason phrase.
    Response resp = new Response("SIP/2.0 486 Busy Here");
    assertEquals(486, resp.getStatusCode());
    assertEquals("Busy Here", resp.getReasonPhrase());
  }

  @Test
  public void malformedLinesAreRejected() {
    // A code below 100, another SIP version or another protocol must throw
    // IllegalArgumentException.
    String[] bad = { "SIP/2.0 99 Low", "SIP/3.0 200 OK", "HTTP/1.1 200 OK" };
    for (String s : bad)
      try {
        new Response(s);
        fail(s);
      } catch (IllegalArgumentException e) {
      }
    // A request line without a version, with a version other than SIP/2.0, or with a URI that does
    // not parse must be rejected.
    String[] badRequests = { "INVITE sip:a@b", "INVITE sip:a@b HTTP/1.1", "INVITE nouri SIP/2.0" };
    for (String s : badRequests)
      try {
        new Request(s);
        fail(s);
      } catch (IllegalArgumentException e) {
      }
    Request r = new Request("BYE sip:a@b SIP/2.0");
    // A header with no colon, a non-numeric CSeq, a Via with no host or a Content-Type with no
    // subtype must be rejected.
    for (String h : new String[] { "no colon", "CSeq: x BYE", "Via: SIP/2.0/UDP", "Content-Type: text" })
      try {
        r.addHeader(h);
        fail(h);
      } catch (IllegalArgumentException e) {
      }
  }

  @Test
  public void uriEqualityFollowsRfc3261() {
    // Host and transport compare without regard to case, the user part with regard to case, and a
    // port or transport present on one side only makes the URIs differ.
    SipURI a = (SipURI) URI.parse("sip:Bob@EXAMPLE.com:5060;transport=TCP");
    assertEquals(a, URI.parse("sip:Bob@example.com:5060;transport=tcp"));
    assertNotEquals(a, URI.parse("sip:bob@example.com:5060;transport=tcp"));
    assertNotEquals(a, URI.parse("sip:Bob@example.com;transport=tcp"));
    assertNotEquals(a, URI.parse("sip:Bob@example.com:5060"));
    // The host string may carry a port, which is split off into getPort.
    SipURI b = new SipURI("u", "host:5070");
    assertEquals(5070, b.getPort());
    b.setTransportParam("WS");
    // The transport parameter is written in lower case, both alone and inside an Address.
    assertEquals("sip:u@host:5070;transport=ws", b.toString());
    assertEquals("\"A\" <sip:u@host:5070;transport=ws>", new Address("A", b).toString());
  }

  @Test
  public void userPartWithParametersKeepsHostAndPort() {
    // The ;phone-context before the @ stays inside the user part; only ;user=phone after the host
    // is a URI parameter.
    SipURI u = (SipURI) URI.parse("sip:+4930123;phone-context=example.com@gw.example.com:5070;user=phone");
    assertEquals("+4930123;phone-context=example.com", u.getUser());
    assertEquals("gw.example.com", u.getHost());
    assertEquals(5070, u.getPort());
    assertEquals("phone", u.getParameter("user"));
    assertNull(u.getParameter("phone-context"));
  }

  @Test
  public void repeatedRequireLinesAreAllKept() {
    Request r = request("INVITE sip:bob@example.com SIP/2.0", "Require: timer", "Require: 100rel");
    ListIterator it = r.getHeaders("Require");
    // Both Require lines stay as separate headers in their order, neither merged nor replaced.
    assertEquals("timer", ((Header) it.next()).getValue());
    assertEquals("100rel", ((Header) it.next()).getValue());
  }

  @Test
  public void challengeParametersKeepQuotedCommas() {
    // Commas inside quoted values such as realm and qop do not split parameters; quotes are
    // removed, and unquoted values such as MD5 are kept as given.
    WWWAuthenticateHeader h = (WWWAuthenticateHeader) new HeaderFactory().createHeader("WWW-Authenticate",
        "Digest realm=\"a, b\", nonce=\"n1\", qop=\"auth,auth-int\", algorithm=MD5, opaque=\"o\"");
    assertEquals("Digest", h.getScheme());
    assertEquals("a, b", h.getRealm());
    assertEquals("auth,auth-int", h.getParameter("qop"));
    assertEquals("MD5", h.getParameter("algorithm"));
    // Proxy-Authenticate is created as its own header type.
    assertTrue(new HeaderFactory().createHeader("Proxy-Authenticate", "Digest realm=\"r\"") instanceof ProxyAuthenticateHeader);
    AuthorizationHeader basic = new HeaderFactory().createAuthorizationHeader("Basic");
    basic.setUsername("Aladdin");
    basic.setPassword("open sesame");
    // Basic credentials are the Base64 of username:password, and parsing the value back recovers
    // the password.
    assertEquals("Basic QWxhZGRpbjpvcGVuIHNlc2FtZQ==", basic.getValue());
    AuthorizationHeader back = (AuthorizationHeader) new HeaderFactory().createHeader("Authorization", basic.getValue());
    assertEquals("open sesame", back.getPassword());
  }

  @Test
  public void sdpMapsDynamicCodecsDirectionAndHold() throws Exception {
    // The offer has a session-level address overridden at media level, Opus on dynamic type 111,
    // telephone-event on 101, ptime 30, one crypto line, sendonly audio and a video stream
    // rejected with port 0.
    String offer = "v=0\r\no=- 5 7 IN IP4 10.1.1.1\r\ns=-\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\n"
        + "m=audio 4000 RTP/SAVP 111 8 13 101 0\r\nc=IN IP4 10.1.1.2\r\na=rtpmap:111 OPUS/48000/2\r\n"
        + "a=fmtp:111 useinbandfec=1; maxplaybackrate=16000\r\na=rtpmap:101 telephone-event/8000\r\n"
        + "a=ptime:30\r\na=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:QUJDREVGR0hJSktMTU5PUFFSU1RVVldYWVo\r\n"
        + "a=sendonly\r\nm=video 0 RTP/AVP 96\r\n";
    SdpInfo sdp = new SdpInfo(offer.getBytes());
    // The media-level address takes the place of the session-level one.
    assertEquals("10.1.1.2", sdp.getHost());
    assertEquals(4000, sdp.getPort());
    // Capabilities name the Opus entry 110, with its SDP payload type 111 kept apart, and keep 8
    // and 0; 13 and telephone-event 101 are left out.
    assertEquals("[110, 8, 0]", sdp.getCapabilities().toString());
    assertEquals("111", sdp.getCapabilityPayloadType("110"));
    assertEquals("8", sdp.getCapabilityPayloadType("8"));
    // fmtp parameters are split on ';' with the space after it trimmed.
    assertEquals("16000", sdp.getCodecParameters("110").get("maxplaybackrate"));
    assertEquals(30, sdp.getPacketTime());
    // sendonly audio must give mode 1 and the port-0 video stream must give -1.
    assertEquals(1, sdp.getAudioMode());
    assertEquals(-1, sdp.getVideoMode());
    assertEquals(1, sdp.getCrypto().size());
    // the answer built on a copy keeps the session and raises its version
    SdpInfo copy = new SdpInfo(sdp);
    copy.setHost(null);
    String text = new String(copy.encode());
    // The session version rises from 7 to 8; the m line keeps 111, 8 and 0, drops 13 and appends
    // telephone-event 101.
    assertTrue(text, text.contains("o=- 5 8 IN IP4 10.1.1.1\r\n"));
    assertTrue(text, text.contains("m=audio 4000 RTP/SAVP 111 8 0 101\r\n"));
    // Parsing the encoded copy gives a null host and the same capabilities and payload type
    // mapping.
    SdpInfo back = new SdpInfo(copy.encode());
    assertNull(back.getHost());
    assertEquals(sdp.getCapabilities(), back.getCapabilities());
    assertEquals("111", back.getCapabilityPayloadType("110"));
    // A T.38 fax description must round-trip its capability, the TCF flag and the host from its
    // connection string.
    SdpInfo fax = new SdpInfo("-", "u", "IN IP4 1.2.3.4");
    fax.setCapabilities(new java.util.Vector(java.util.Arrays.asList("t38")));
    fax.setFaxTrasferredTCF(true);
    fax.setPort(5000);
    SdpInfo faxBack = new SdpInfo(fax.encode());
    assertEquals("[t38]", faxBack.getCapabilities().toString());
    assertTrue(faxBack.getFaxTrasferredTCF());
    assertEquals("1.2.3.4", faxBack.getHost());
  }

  @Test
  public void causeAndStatusMapping() {
    // Status to cause: 486 gives 17, 200 gives 16, 599 gives 41 and 499 gives 31.
    assertEquals(17, SipUtils.convertToCauseCode(486));
    assertEquals(16, SipUtils.convertToCauseCode(200));
    assertEquals(41, SipUtils.convertToCauseCode(599));
    assertEquals(31, SipUtils.convertToCauseCode(499));
    // Cause to status: 17 gives 486, and cause 99 gives 500.
    assertEquals(486, SipUtils.convertToStatusCode(17));
    assertEquals(500, SipUtils.convertToStatusCode(99));
  }
}
