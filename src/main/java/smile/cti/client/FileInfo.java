package smile.cti.client;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import smile.util.ResourceStore;
import smile.web.client.Tracker;

/**
 * A file message: the local file, its name on the server (the content), and the state of its
 * upload or download, which the HTTP request reports through Tracker and which goes on to the
 * transfer listeners.
 */
public class FileInfo extends MessageInfo implements Tracker, Cloneable
{
  final static long serialVersionUID = 5106273470182391643L;

  private static final String[] IMAGES = {".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp"};
  private static final String[] VIDEOS = {".mp4", ".3gp", ".mov", ".avi", ".mkv", ".webm"};
  private static final String[] AUDIOS = {".wav", ".mp3", ".ogg", ".m4a", ".aac", ".amr", ".flac", ".opus"};

  private File file;
  private String filename;
  private long length;
  private long loaded;
  private long duration;
  private boolean loading;
  private boolean done;
  private boolean cancelled;
  private String error;
  private HashMap properties = new HashMap();
  private transient Set<FileTransferListener> listeners;

  public FileInfo()
  {
    super();
  }

  public FileInfo(String id, String sender, String content, int type, int status, long time)
  {
    super(id, sender, content, type, status, time);
  }

  public File getFile()
  {
    return file;
  }

  public void setFile(File file)
  {
    this.file = file;
    if (file != null && file.exists())
      length = file.length();
  }

  /**
   * The name the file has on the server and in the local folders: the one set by setFileName,
   * else the message content, else the local file's name.
   */
  public String getFilename()
  {
    if (filename != null)
      return filename;
    if (getContent() != null)
      return getContent();
    return file == null ? null : file.getName();
  }

  public String getFileName()
  {
    return getFilename();
  }

  public void setFileName(String filename)
  {
    this.filename = filename;
  }

  public long getFileLength()
  {
    return length;
  }

  public void setFileLength(long length)
  {
    this.length = length;
  }

  public long getLoadedBytes()
  {
    return loaded;
  }

  public void setLoadedBytes(long loaded)
  {
    this.loaded = loaded;
    fireEvent(1);
  }

  /**
   * 0 to 100; 0 while the length is not known.
   */
  public int getLoadingPercent()
  {
    return length <= 0 ? 0 : (int) Math.min(100, loaded * 100 / length);
  }

  public long getMediaDuration()
  {
    return duration;
  }

  public void setMediaDuration(long duration)
  {
    this.duration = duration;
  }

  public Map getProperties()
  {
    return properties;
  }

  public Object getProperty(String name)
  {
    return properties.get(name);
  }

  public void setProperty(String name, Object value)
  {
    properties.put(name, value);
  }

  public boolean isLoading()
  {
    return loading;
  }

  /**
   * Starting a transfer clears an earlier error and tells the listeners.
   */
  public void setLoading(boolean loading)
  {
    this.loading = loading;
    if (loading)
    {
      cancelled = false;
      error = null;
      done = false;
      fireEvent(0);
    }
  }

  public boolean isLoaded()
  {
    return done;
  }

  public void setLoaded()
  {
    done = true;
    loading = false;
    if (file != null && file.exists())
      loaded = length = file.length();
    fireEvent(2);
  }

  /**
   * Ends the transfer with an error message; the listeners are told it ended.
   */
  public void cancel(String message)
  {
    cancelled = true;
    error = message;
    loading = false;
    fireEvent(2);
  }

  public boolean isCancelled()
  {
    return cancelled;
  }

  public String getErrorMessage()
  {
    return error;
  }

  /** A voice message. */
  public boolean isSound()
  {
    return getType() == MESSAGE_TYPE_AUDIO;
  }

  public boolean isAudio()
  {
    return hasExtension(AUDIOS);
  }

  public boolean isVideo()
  {
    return hasExtension(VIDEOS);
  }

  public boolean isImage()
  {
    return getType() == MESSAGE_TYPE_PHOTO || hasExtension(IMAGES);
  }

  private boolean hasExtension(String[] extensions)
  {
    String name = getFilename();
    if (name == null)
      return false;
    name = name.toLowerCase();
    for (int i = 0; i < extensions.length; i++)
    {
      if (name.endsWith(extensions[i]))
        return true;
    }
    return false;
  }

  public synchronized void addTransfrerListener(FileTransferListener listener)
  {
    if (listener == null)
      return;
    if (listeners == null)
      listeners = new HashSet<FileTransferListener>();
    listeners.add(listener);
  }

  public synchronized void removeTransfrerListener(FileTransferListener listener)
  {
    if (listeners != null)
      listeners.remove(listener);
  }

  /**
   * 0 started, 1 progress, 2 ended. The listeners are copied first, so one may remove itself.
   */
  private void fireEvent(int event)
  {
    FileTransferListener[] list;
    synchronized (this)
    {
      if (listeners == null)
        return;
      list = listeners.toArray(new FileTransferListener[listeners.size()]);
    }
    for (int i = 0; i < list.length; i++)
    {
      try
      {
        if (event == 0)
          list[i].transferStarted(this);
        else if (event == 1)
          list[i].transferProgress(this);
        else
          list[i].transferEnded(this);
      }
      catch (Exception ex)
      {
        ResourceStore.error("FileInfo " + getFilename(), ex);
      }
    }
  }

  /**
   * The copy has its own properties and no listeners.
   */
  @Override
  public FileInfo clone() throws CloneNotSupportedException
  {
    FileInfo fi = (FileInfo) super.clone();
    fi.properties = new HashMap(properties);
    fi.listeners = null;
    return fi;
  }
}
