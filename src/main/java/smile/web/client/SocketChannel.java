/*
 * Opens a byte stream to the request's host, either directly through a plain or TLS socket or
 * through an HTTP proxy that is asked to tunnel with a CONNECT request. The constructor decides
 * the route and the port, sets exactly one of socket or channel, and caches that route's input and
 * output streams. Every read, write, address and close method then forwards to whichever of the
 * two was set. On the proxy route, the CONNECT exchange runs over the raw streams before the TLS
 * engine is created.
 */
package smile.web.client;

import com.smile.net.TCPSocketChannel;
import com.smile.net.TLSSocketChannel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class SocketChannel {

	private Socket socket;
	private TCPSocketChannel channel;

	private OutputStream outputStream;
	private InputStream inputStream;

	public SocketChannel(HttpRequest req) throws Exception {
		boolean useSSL = req.useSSL();
		String host = req.getHost();
		String proxy = req.getProxy();

		// A null or empty proxy means a direct connection, so the host string is parsed for the
		// port instead.
		boolean useProxy = (proxy != null && proxy.length() > 0);
		if (!useProxy)
			proxy = host;

		int port;
		// A colon gives an explicit port, e.g. "h:8443" yields name "h" and port 8443; otherwise
		// 443 for TLS or 80 for plain.
		int index = proxy.indexOf(":");
		if (index != -1) {
			port = Integer.parseInt(proxy.substring(index+1));
			proxy = proxy.substring(0, index);
		} else if (useSSL) {
			port = 443;
		} else {
			port = 80;
		}

		InetAddress addr = InetAddress.getByName(proxy);

		if (useProxy) {
			if (useSSL)
				channel = new TLSSocketChannel(new InetSocketAddress(addr, port));
			else
				channel = new TCPSocketChannel(new InetSocketAddress(addr, port));

			try {
				outputStream = channel.getOutputStream();
				inputStream = channel.getInputStream();

				if (useProxy) {
					// The tunnel target always carries a port, e.g. "h" over TLS becomes "h:443".
					sendHttpConnect(host.indexOf(':') != -1 ? host : host + ":" + (useSSL ? 443 : 80));
				}

				if (useSSL) {
					// The port is stripped because the engine takes only the host name.
					index = host.indexOf(':');
					String hostname = (index != -1) ? host.substring(0, index) : host;
					((TLSSocketChannel) channel).createEngine(hostname);
				}
			} catch (Exception e) {
				// Releasing the channel on any setup failure keeps a half-open proxy connection
				// from leaking before the exception is rethrown.
				close();
				throw e;
			}

		} else {

			if (useSSL) {
				socket = createSSLSocket(addr);
			} else {
				socket = new Socket();
			}

			// The 5 second timeout applies only to the direct route.
			socket.connect(new InetSocketAddress(addr, port), 5000); // 5s timeout

			outputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();
		}
	}

	private void sendHttpConnect(String host) throws IOException {
		String request = "CONNECT " + host + " HTTP/1.1\r\n";
		request += "Host: " + host + "\r\n";
		request += "Proxy-Connection: Keep-Alive\r\n";
		request += "Content-Length: 0\r\n";
		request += "\r\n";

		outputStream.write(request.getBytes());

		// read HTTP response headers (CONNECT)
		Vector<String> headers = new Vector<>();
		int c = 0;
		// lineEnd means the previous bytes were a CRLF, so the next byte decides between a new
		// header, a folded continuation, or the blank line that ends the headers.
		boolean lineEnd = false;
		int start = 0;
		int index = 0;
		byte buf[] = new byte[4096];
		while ((c = inputStream.read()) != -1) {
			if (index >= buf.length) {
				throw new IOException("Proxy response headers too long");
			}
			buf[index] = (byte) c;
			if (c == '\n' && index > 0 && buf[index-1] == '\r') {
				// an empty line ends the headers
				if (lineEnd)
					break;
				lineEnd = true;
			} else if (lineEnd) {
				if (c != ' ' && c != '\t') {
					headers.add(new String(buf, start, index - start).trim());
					start = index;
					// A CR right after a CRLF keeps lineEnd set, so the following LF counts as the
					// empty line and stops the loop.
					if (c != '\r')
						lineEnd = false;
				} else {
					// folded header line: drop the preceding CRLF
					index -= 2;
					buf[index] = (byte) c;
					lineEnd = false;
				}
			}
			index++;
		}

		// The status line is the first entry, e.g. "HTTP/1.1 200 Connection established" yields
		// "200"; any other code fails the constructor.
		String code = headers.get(0);
		index = code.indexOf(' '); // skip HTTP version
		code = code.substring(index).trim();
		index = code.indexOf(' ');
		code = (index != -1) ? code.substring(0, index) : code;
		int resultCode = Integer.parseInt(code);
		if (resultCode != 200) {
			throw new IOException("Proxy response code " + resultCode);
		}
	}

	private Socket createSSLSocket(InetAddress address) throws Exception {
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, new TrustManager[] { new com.smile.security.TrustManager(address) }, null);
		SSLSocketFactory factory = sc.getSocketFactory();
		return factory.createSocket();
	}

	public boolean isConnected() {
		return ((socket != null && !socket.isClosed()) || (channel != null && channel.isConnected()));
	}

	public InputStream getInputStream() { 
		return inputStream;
	}

	public OutputStream getOutputStream() { 
		return outputStream;
	}

	public int read() throws IOException {
		return inputStream.read();
	}

	public int read(byte[] b, int offset, int size) throws IOException {
		return inputStream.read(b, offset, size);
	}

	public void write(byte[] buffer) throws IOException {
		outputStream.write(buffer);
	}

	public void write(byte[] buffer, int offset, int size) throws IOException {
		outputStream.write(buffer, offset, size);
	}

	public InetAddress getInetAddress() {
		if (socket != null)
			return socket.getInetAddress();
		else
			return channel.getInetAddress();
	}

	public int getPort() {
		if (socket != null)
			return socket.getPort();
		else
			return channel.getPort();
	}

	public InetAddress getLocalAddress() {
		if (socket != null)
			return socket.getLocalAddress();
		else
			return channel.getLocalAddress();
	}

	public int getLocalPort() {
		if (socket != null)
			return socket.getLocalPort();
		else
			return channel.getLocalPort();
	}

	/**
	 * The scheme follows the transport type: "wss" for TLS, otherwise "ws".
	 */
	public String getProtocol() {
		if (socket != null)
			return ((socket instanceof SSLSocket) ? "wss" : "ws");
		else
			return ((channel instanceof TLSSocketChannel) ? "wss" : "ws");
	}

	/**
	 * Exactly one of socket and channel is set by the constructor, and close errors are ignored.
	 */
	public void close() {
		try {
			if (socket != null) {
				socket.close();
			} else {
				channel.close();
			}
		} catch (Exception e) {
		}
	}

}
