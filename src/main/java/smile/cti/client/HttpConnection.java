/*
 * Sends JSON commands and file transfers to one HTTP server, building each URL from the secure
 * flag, address and resource, and applying the stored proxy and credentials. sendCommand makes a
 * one-off request and turns the JSON reply into a Map. Each file method gets a request from
 * createRequest, which may reuse a socket channel from the pool. After a successful call,
 * releaseRequest hands the channel back to the pool. A call that throws is retried with a new
 * request until its attempts run out, and then the last exception is thrown.
 */
package smile.cti.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

import org.json.smile.JSONObject;
import org.json.smile.Utility;

import smile.util.ResourceStore;
import smile.web.client.HttpRequest;
import smile.web.client.SocketChannel;
import smile.web.client.Tracker;

public class HttpConnection {
	private String address;
	private String password;
	private String proxy;
	private String username;
	/**
	 * Idle SocketChannel objects from finished file requests; createRequest takes from the pool
	 * and releaseRequest refills it.
	 */
	private Set channels = new HashSet();
	private boolean secure;
	
	public HttpConnection(boolean secure) {
		this.secure = secure;
	}
	
	public boolean isSecure() {
		return secure;
	}
	
	public void setAddress(String address) {
		this.address = address;
	}
	
	public String getAddress() {
		return address;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getProxy() {
		return proxy;
	}

	public void setProxy(String proxy) {
		this.proxy = proxy;
	}
	
	public Map sendCommand(String method, Map extra) throws Exception {
		String url = (secure ? "https" : "http") + "://" + address;
		// Without a username the command goes to the public path, and the connection is closed
		// after the reply.
		if (username == null) {
			url += "/public";
		}

		HttpRequest request = new HttpRequest(url, proxy);
		request.setCredentials(username, password);

		// Every value is sent as a JSON string; for example, {id=5} gives "id":"5", and once the
		// trailing comma is cut the body is {"method":"m", "params":{"id":"5"}}.
		String params = "";
		for (Iterator i = extra.keySet().iterator(); i.hasNext();) {
			String key = (String) i.next();
			params += "\"" + escape(key) + "\":\"" + escape(extra.get(key)) + "\",";
		}
		
		String body = "{" + 
			"\"method\":\"" + escape(method) + "\", " + 
			"\"params\":{" + (params.length() == 0 ? "" : params.substring(0, params.length() - 1)) + "}" + 
		"}";
		
		request.setHeader("Content-Type", "application/json");
		if (username == null) {
			request.setHeader("Connection", "close");
		}
		int status = request.post(body);
		if (status == 200) {
			String len = request.getResponseHeader("Content-Length");
			// With no Content-Length, a single read of at most 1024 bytes is taken; otherwise
			// reading goes on until that many bytes arrive or the stream ends.
			int size = len != null ? Integer.parseInt(len) : 1024;
			if (size < 0) {
				request.close();
				throw new IOException("Invalid Content-Length: " + len);
			}
			InputStream in = request.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 8192));
			// The buffer is kept at least one byte long, so a Content-Length of 0 still gives a
			// valid array.
			byte buf[] = new byte[Math.max(1, Math.min(size, 8192))];
			int total = 0;
			while (total < size) {
				int n = in.read(buf, 0, Math.min(buf.length, size - total));
				if (n <= 0) {
					break;
				}
				out.write(buf, 0, n);
				total += n;
				if (len == null) {
					break;
				}
			}
			JSONObject json = Utility.parseJson(new String(out.toByteArray()));
			// The reply map is the "result" object, otherwise the "error" object, otherwise the
			// whole reply.
			JSONObject result = (JSONObject) json.get("result");
			if (result == null) {
				result = (JSONObject) json.get("error");
			}
			result = result == null ? json : result;
			extra = result.getMap();
		} else {
			// Any status other than 200 returns a new map holding only the status under "code".
			extra = new HashMap();
			extra.put("code", status);
		}
		request.close();
		return extra;
	}

	// escapes a value for use inside a JSON string literal
	private static String escape(Object value) {
		// Backslashes are doubled first, so the backslashes added before quotes are not doubled
		// again.
		return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	/**
	 * Besides returning the status, this writes the content type, a file-encrypted flag on 200,
	 * and any Content-Disposition filename into params.
	 */
	public int getFile(String resource, File file, Tracker handler, Map params, Cipher cipher) throws Exception {
		Exception err = new Exception("Unexpected Error");
		// one attempt per pooled channel plus one more
		int attemptsLeft = channels.size();
		while (attemptsLeft >= 0) {
			HttpRequest request = createRequest(resource);
			request.setHeader("Connection", "Keep-Alive");
			try {
				int status = request.get(file, handler, cipher);
				releaseRequest(request);
				String lastModified = request.getResponseHeader("Last-Modified");
				if (lastModified != null && lastModified.length() != 0) {
					try {
						// A Last-Modified value that cannot be parsed is logged and ignored, so it
						// never fails a completed download.
						file.setLastModified(HttpRequest.TIME_FORMAT.parse(lastModified).getTime());
					} catch (Exception ex) {
						ResourceStore.error("getFile " + resource + " lastModified=" + lastModified, ex);
					}
				}
				params.put("file-content-type", request.getResponseHeader("Content-Type"));
				if (status == 200) {
					params.put("file-encrypted", cipher != null);
				}
				String disposition = request.getResponseHeader("Content-Disposition");
				if (disposition != null) {
					int p = disposition.indexOf("filename=");
					if (p != -1) {
						// For example, filename="a.txt" yields "a.txt" after the 9 characters of
						// filename=, and cutting the first and last characters leaves a.txt.
						String filename = disposition.substring(p + 9);
						if (filename.startsWith("\"")) {
							filename = filename.substring(1, filename.length() - 1);
						}
						params.put("filename", filename);
					}
				}
				return status;
			} catch (Exception ex) {
				ResourceStore.error("getFile " + resource, ex);
				err = ex;
			}
			attemptsLeft--;
		}
		throw err;
	}

	public int postFile(String resource, Map params) throws Exception {
		Exception err = new Exception("Unexpected Error");
		int attemptsLeft = channels.size();
		while (attemptsLeft >= 0) {
			HttpRequest request = createRequest(resource);
			try {
				int status = request.postFile(params);
				releaseRequest(request);
				return status;
			} catch (Exception ex) {
				err = ex;
			}
			attemptsLeft--;
		}
		throw err;
	}

	public int putFile(String resource, File file, Tracker handler) throws Exception {
		Exception err = new Exception("Unexpected Error");
		int attemptsLeft = channels.size();
		while (attemptsLeft >= 0) {
			HttpRequest request = createRequest(resource);
			try {
				int status = request.put(file, handler);
				releaseRequest(request);
				return status;
			} catch (Exception ex) {
				err = ex;
			}
			attemptsLeft--;
		}
		throw err;
	}

	public int deleteFile(String resource) throws Exception {
		Exception err = new Exception("Unexpected Error");
		int attemptsLeft = channels.size();
		while (attemptsLeft >= 0) {
			HttpRequest request = createRequest(resource);
			try {
				int status = request.delete();
				releaseRequest(request);
				return status;
			} catch (Exception ex) {
				err = ex;
			}
			attemptsLeft--;
		}
		throw err;
	}

	/**
	 * Synchronized so two threads never take the same pooled channel. Each call removes one
	 * channel and drops it if it is no longer connected; any error here leaves the request to open
	 * its own connection.
	 */
	private synchronized HttpRequest createRequest(String resource) throws Exception {
		String url = (secure ? "https" : "http") + "://" + address + "/" + resource;
		HttpRequest request = new HttpRequest(url, proxy);
		request.setCredentials(username, password);
		if (!channels.isEmpty()) {
			try {
				SocketChannel channel = (SocketChannel) channels.iterator().next();
				channels.remove(channel);
				if (channel.isConnected()) {
					request.setChannel(channel);
				}
			} catch (Exception ex) {
			}
		}
		return request;
	}
	
	private void releaseRequest(HttpRequest request) {
		SocketChannel channel = request.getChannel();
		if (channel != null) {
			// Up to five idle channels are kept, and any extra channel is closed.
			if (channels.size() < 5) {
				channels.add(channel);
			} else {
				channel.close();
			}
		}
	}

}
