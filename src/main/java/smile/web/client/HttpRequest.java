package smile.web.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

/**
 * One HTTP/1.1 request and its response over a SocketChannel (TLS for https and wss URLs). The
 * channel can be handed from one request to the next (setChannel/getChannel) to keep the
 * connection alive; the response body is read to its end, except after get() and post(), whose
 * body the caller reads from getInputStream().
 */
public class HttpRequest {

	/** The date format of HTTP headers (RFC 7231), e.g. "Sun, 06 Nov 1994 08:49:37 GMT". */
	public static final DateFormat TIME_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
	static {
		TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	private boolean ssl;
	private String host;
	private String path;
	private String proxy;
	private String authorization;
	private Map<String, String> headers = new LinkedHashMap<String, String>();
	private Map<String, String> responseHeaders = new HashMap<String, String>();
	private SocketChannel channel;
	private InputStream body;

	/**
	 * url: scheme (http, https, ws, wss, in any case), host with an optional port, and path;
	 * proxy: "host[:port]" of an HTTP proxy to tunnel through (CONNECT), or null.
	 */
	public HttpRequest(String url, String proxy) throws IOException {
		int i = url.indexOf("://");
		if (i == -1)
			throw new IOException("No scheme in URL " + url);
		String scheme = url.substring(0, i).toLowerCase(Locale.US);
		ssl = scheme.equals("https") || scheme.equals("wss");
		url = url.substring(i + 3);
		i = url.indexOf('/');
		host = i == -1 ? url : url.substring(0, i);
		path = i == -1 ? "/" : encodePath(url.substring(i));
		this.proxy = proxy;
	}

	/** Spaces, controls and non-ASCII characters of a path go as %XX of their UTF-8 bytes. */
	private static String encodePath(String path) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (byte b : path.getBytes("UTF-8")) {
			if (b <= ' ' || b == 0x7F)
				sb.append(String.format("%%%02X", b & 0xFF));
			else
				sb.append((char) b);
		}
		return sb.toString();
	}

	public boolean useSSL() {
		return ssl;
	}

	/** "host[:port]" */
	public String getHost() {
		return host;
	}

	public String getProxy() {
		return proxy;
	}

	/** Basic authentication; no Authorization header when user is null. */
	public void setCredentials(String user, String password) throws IOException {
		authorization = user == null ? null : "Basic " +
			Base64.getEncoder().encodeToString((user + ":" + (password == null ? "" : password)).getBytes("UTF-8"));
	}

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	/** A response header by its name in any case, or null. */
	public String getResponseHeader(String name) {
		return responseHeaders.get(name.toLowerCase(Locale.US));
	}

	public void setChannel(SocketChannel channel) {
		this.channel = channel;
	}

	/** The open channel, or null once the connection is closed or not to be reused. */
	public SocketChannel getChannel() {
		return channel;
	}

	/** The response body (after a 101 answer, the rest of the connection). */
	public InputStream getInputStream() {
		return body;
	}

	public OutputStream getOutputStream() {
		return channel.getOutputStream();
	}

	public void close() {
		if (channel != null) {
			channel.close();
			channel = null;
		}
	}

	public int get() throws IOException {
		return send("GET", null);
	}

	public int post(String content) throws IOException {
		final byte[] bytes = content.getBytes("UTF-8");
		return send("POST", new Content(bytes.length) {
			void write(OutputStream out) throws IOException {
				out.write(bytes);
			}
		});
	}

	public int delete() throws IOException {
		return finish(send("DELETE", null));
	}

	/**
	 * Downloads into file, when the server has a newer copy than the file (If-Modified-Since its
	 * date), through the cipher when one is given. The file is replaced only by a whole 200 answer;
	 * the tracker follows the download and can break it off.
	 */
	public int get(File file, Tracker tracker, Cipher cipher) throws IOException {
		if (file.exists() && file.length() > 0) {
			synchronized (TIME_FORMAT) {
				setHeader("If-Modified-Since", TIME_FORMAT.format(file.lastModified()));
			}
		}
		int status = send("GET", null);
		if (status != 200)
			return finish(status);
		String length = getResponseHeader("Content-Length");
		if (tracker != null && length != null)
			tracker.setFileLength(Long.parseLong(length.trim()));
		File part = new File(file.getPath() + ".part");
		OutputStream out = new FileOutputStream(part);
		try {
			if (cipher != null)
				out = new CipherOutputStream(out, cipher);
			copy(body, out, tracker);
			out.close();
		} catch (IOException e) {
			out.close();
			part.delete();
			close();
			throw e;
		}
		file.delete();
		if (!part.renameTo(file))
			throw new IOException("Could not rename " + part + " to " + file);
		return finish(status);
	}

	/** Uploads file; the tracker follows the upload and can break it off. */
	public int put(final File file, final Tracker tracker) throws IOException {
		if (tracker != null)
			tracker.setFileLength(file.length());
		return finish(send("PUT", new Content(file.length()) {
			void write(OutputStream out) throws IOException {
				InputStream in = new FileInputStream(file);
				try {
					copy(in, out, tracker);
				} finally {
					in.close();
				}
			}
		}));
	}

	/** A multipart/form-data POST: a File value goes as a file, any other as its text. */
	public int postFile(Map params) throws IOException {
		String boundary = "----smile" + Long.toHexString(System.nanoTime());
		final Map<byte[], File> parts = new LinkedHashMap<byte[], File>();
		long length = 0;
		for (Iterator it = params.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry e = (Map.Entry) it.next();
			String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"";
			File file = null;
			if (e.getValue() instanceof File) {
				file = (File) e.getValue();
				head += "; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
				length += file.length();
			} else {
				head += "\r\n\r\n" + e.getValue();
			}
			byte[] bytes = (head + (file == null ? "\r\n" : "")).getBytes("UTF-8");
			parts.put(bytes, file);
			length += bytes.length + (file == null ? 0 : 2);
		}
		final byte[] end = ("--" + boundary + "--\r\n").getBytes("UTF-8");
		setHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
		return finish(send("POST", new Content(length + end.length) {
			void write(OutputStream out) throws IOException {
				for (Map.Entry<byte[], File> e : parts.entrySet()) {
					out.write(e.getKey());
					if (e.getValue() != null) {
						InputStream in = new FileInputStream(e.getValue());
						try {
							copy(in, out, null);
						} finally {
							in.close();
						}
						out.write(new byte[] {'\r', '\n'});
					}
				}
				out.write(end);
			}
		}));
	}

	/** A request body of a known length. */
	abstract static class Content {
		long length;

		Content(long length) {
			this.length = length;
		}

		abstract void write(OutputStream out) throws IOException;
	}

	private static void copy(InputStream in, OutputStream out, Tracker tracker) throws IOException {
		byte[] buf = new byte[8192];
		long total = 0;
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
			total += n;
			if (tracker != null) {
				tracker.setLoadedBytes(total);
				if (tracker.isCancelled())
					throw new IOException("Transfer cancelled");
			}
		}
	}

	/** Reads the rest of the body so that the connection can carry the next request. */
	private int finish(int status) throws IOException {
		byte[] buf = new byte[4096];
		while (body.read(buf) != -1)
			;
		if ("close".equalsIgnoreCase(getResponseHeader("Connection")))
			close();
		return status;
	}

	private int send(String method, Content content) throws IOException {
		if (channel == null || !channel.isConnected()) {
			try {
				channel = new SocketChannel(this);
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException(e.toString(), e);
			}
		}
		StringBuilder sb = new StringBuilder();
		sb.append(method).append(' ').append(path).append(" HTTP/1.1\r\n");
		sb.append("Host: ").append(host).append("\r\n");
		if (authorization != null)
			sb.append("Authorization: ").append(authorization).append("\r\n");
		for (Map.Entry<String, String> e : headers.entrySet())
			sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
		if (content != null)
			sb.append("Content-Length: ").append(content.length).append("\r\n");
		sb.append("\r\n");
		OutputStream out = channel.getOutputStream();
		try {
			out.write(sb.toString().getBytes("UTF-8"));
			if (content != null)
				content.write(out);
			out.flush();
			return readResponse(method);
		} catch (IOException e) {
			close();
			throw e;
		}
	}

	private int readResponse(String method) throws IOException {
		InputStream in = channel.getInputStream();
		int status;
		do {
			String line = readLine(in);
			String[] parts = line.split(" ", 3);
			if (parts.length < 2 || !parts[0].startsWith("HTTP/"))
				throw new IOException("Bad status line: " + line);
			status = Integer.parseInt(parts[1]);
			responseHeaders.clear();
			String name = null;
			while ((line = readLine(in)).length() > 0) {
				int i = line.indexOf(':');
				if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && name != null) {
					responseHeaders.put(name, responseHeaders.get(name) + " " + line.trim());
				} else if (i > 0) {
					name = line.substring(0, i).trim().toLowerCase(Locale.US);
					String value = line.substring(i + 1).trim();
					String old = responseHeaders.get(name);
					responseHeaders.put(name, old == null ? value : old + ", " + value);
				}
			}
		} while (status == 100);

		String length = getResponseHeader("Content-Length");
		if (status == 101) {
			body = in;
		} else if (method.equals("HEAD") || status == 204 || status == 304) {
			body = new Bounded(in, 0);
		} else if ("chunked".equalsIgnoreCase(getResponseHeader("Transfer-Encoding"))) {
			body = new Chunked(in);
		} else if (length != null) {
			body = new Bounded(in, Long.parseLong(length.trim()));
		} else {
			// the body runs to the end of the connection, which then can't be reused
			responseHeaders.put("connection", "close");
			body = in;
		}
		return status;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c == -1)
				throw new IOException("Connection closed");
			if (c != '\r')
				line.write(c);
		}
		return line.toString("UTF-8");
	}

	/** The next length bytes of a stream. */
	static class Bounded extends InputStream {
		InputStream in;
		long left;

		Bounded(InputStream in, long length) {
			this.in = in;
			left = length;
		}

		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) == -1 ? -1 : b[0] & 0xFF;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			if (left <= 0)
				return -1;
			int n = in.read(b, off, (int) Math.min(len, left));
			if (n == -1)
				throw new IOException("Connection closed before the end of the body");
			left -= n;
			return n;
		}
	}

	/** A body in chunked transfer coding. */
	static class Chunked extends Bounded {
		boolean last;

		Chunked(InputStream in) {
			super(in, 0);
		}

		public int read(byte[] b, int off, int len) throws IOException {
			if (left == 0 && !last) {
				String size = readLine(in);
				int i = size.indexOf(';');
				left = Long.parseLong((i == -1 ? size : size.substring(0, i)).trim(), 16);
				if (left == 0) {
					last = true;
					while (readLine(in).length() > 0)
						;
				}
			}
			int n = super.read(b, off, len);
			if (left == 0 && n > 0)
				readLine(in);
			return n;
		}
	}
}
