/*
 * Downloads server files in the background for FileInfo, ContactGroup, ContactInfo and SessionInfo
 * targets, and passes direct HTTP calls on to one shared HttpConnection. load records one Job per
 * absolute file path, queues it, and starts worker threads up to threadPoolSize; each worker
 * drains the shared queue through run and getJob. A Job fetches its file, applies the result
 * according to its target's type, and then frees its path so the same file can be requested again.
 */
package smile.cti.client;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import smile.util.ResourceStore;
import smile.web.client.Tracker;

public class FileLoader implements Runnable {
	/**
	 * Number of live workers; putJob raises it, and a worker lowers it as it finds the queue empty
	 * and exits.
	 */
	private int runcount;
	private Vector<Job> queue = new Vector<Job>();
	/**
	 * Jobs in progress keyed by absolute path, so repeated load calls for one file share a single
	 * download.
	 */
	private Map<String, Job> loadingFiles = new HashMap<String, Job>();
    int c = 0;
	private ServiceManager serviceManager; 
	private int threadPoolSize;
	private HttpConnection httpConnection;

	public FileLoader(ServiceManager serviceManager, int threadPoolSize) {
		this.serviceManager = serviceManager;
		this.threadPoolSize = threadPoolSize;
		
		httpConnection = new HttpConnection(true); 
	}
	
	public void setServer(String httpAddress, String proxy) {
		httpConnection.setAddress(httpAddress);
		httpConnection.setProxy(proxy);
	}

	public void setUsername(String username) {
		httpConnection.setUsername(username);
	}

	public void setPassword(String password) {
		httpConnection.setPassword(password);
	}

	public Map sendCommand(String httpAddress, String command, Map params) throws Exception {
		// A different address gets a fresh connection with no username, so HttpConnection sends
		// that command to its public path.
		if (httpConnection == null || !httpAddress.equals(httpConnection.getAddress())) {
			HttpConnection tmp = new HttpConnection(true);
			tmp.setAddress(httpAddress);
			return tmp.sendCommand(command, params);
		}
		return httpConnection.sendCommand(command, params);
	}

	public int getFile(String resource, File file, Tracker tracker, Map params) throws Exception {
		return httpConnection.getFile(resource, file, tracker, params, serviceManager.getCipher(file));
	}

	public int postFile(String resource, Map params) throws Exception {
		return httpConnection.postFile(resource, params);
	}

	public int putFile(String resource, File file, Tracker tracker) throws Exception {
		return httpConnection.putFile(resource, file, tracker);
	}

	public int deleteFile(String resource) throws Exception {
		return httpConnection.deleteFile(resource);
	}
	
	/**
	 * Called only from the synchronized load, so runcount is checked and raised under the same
	 * lock getJob takes.
	 */
	private void putJob(Job job) {
		queue.add(job);
		if (runcount < threadPoolSize) {
			runcount++;
			new Thread(this).start();;
		}
	}

	/**
	 * Lowering runcount in the same locked step that finds the queue empty lets the next putJob
	 * start a replacement worker.
	 */
	private synchronized Job getJob() {
		if (queue.isEmpty()) {
			runcount--;
			return null;
		}
		return queue.remove(0);
	}
	
	public void run() {
        Job job;
        while ((job = getJob()) != null) {
        	job.run();
        }
	}

	/**
	 * A repeated request only tries to attach the new target as a listener to the pending job.
	 */
	public synchronized void load(String resource, File file, Object target) {
		Job job = loadingFiles.get(file.getAbsolutePath());
		if (job != null) {
			if (job.object != target) {
				job.setListener(target);
			}
			return;
		}
		job = new Job(resource, file, target);
		loadingFiles.put(file.getAbsolutePath(), job);		
		putJob(job);
	}
	
	class Job {
		String resource;
		File file;
		Object object;
		
		public Job(String resource, File file, Object object) {
			this.resource = resource;
			this.file = file;
			this.object = object;
		}

		/**
		 * Only a FileTransferListener added to a FileInfo target is kept; other pairings are
		 * ignored.
		 */
		public void setListener(Object listener) {
			if (object instanceof FileInfo && listener instanceof FileTransferListener) {
				((FileInfo)object).addTransfrerListener((FileTransferListener)listener);
			}
		}

		public void run() {
        	String path = file.getAbsolutePath();

        	if (object instanceof FileInfo) {
				FileInfo fileInfo = (FileInfo) object;
				String err = null;
				int status = 0;
				try {
					status =  getFile(resource, file, fileInfo, fileInfo.getProperties());
				} catch (Exception e) {
					err = e.getLocalizedMessage();
				}
				serviceManager.toLog("Load resource=" + resource + " file=" + file + " exists=" + file.exists() + " status=" + status + " err=" + err);
				// A failure still counts as loaded when a copy exists on disk; for example, a 304
				// with the file present marks it loaded without calling fileLoaded.
				if (status != 200 && !file.exists()) {
					fileInfo.cancel(err == null ? String.valueOf(status) : err);
					fileInfo.setFile(null);
					file.delete();
				} else {
					fileInfo.setFile(file);
					fileInfo.setLoaded();
					if (status == 200) {
						serviceManager.fileLoaded(fileInfo);
					}
				}
        	} else {
	            try {
					if (object instanceof ContactGroup) {
						// Group images are applied on 304 too, since that status leaves the
						// existing file in place.
						int status =  getFile(resource, file, null, ((ContactGroup)object).getProperties());
						if (status == 200 || status == 304) {
							((ContactGroup) object).setImageFile(file);
						}   				
			        }    			
					
					if (object instanceof ContactInfo) {
						int status =  getFile(resource, file, null, ((ContactInfo)object).getProperties());
						// A 200 reports the new avatar, a 404 resets the image timestamp to zero,
						// and other statuses change nothing.
						if (status == 200) {
							serviceManager.avatarLoaded((ContactInfo) object, file);
					    } else if (status == 404) {
							((ContactInfo) object).setImageTimestamp(0);
				        }    			
			        }

    				if (object instanceof SessionInfo) {
						int status =  getFile(resource, file, null, ((SessionInfo)object).getProperties());
						if (status == 200) {
							serviceManager.avatarLoaded((SessionInfo) object, file);
					    } else if (status == 404) {
							((SessionInfo) object).setImageTimestamp(0);
				        }    			
			        }
	            } catch (Exception e) {
					ResourceStore.error("getFile " + resource, e);
					file.delete();
	            }
        	}
            // Takes the FileLoader lock because load reads and writes loadingFiles under that lock
            // on other threads.
            synchronized (FileLoader.this) {
            	loadingFiles.remove(path);
            }
		}

	}
}
