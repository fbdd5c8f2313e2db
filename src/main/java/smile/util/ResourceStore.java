package smile.util;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The application log: each line goes to the console and is appended to LOG_FILE. The Android
 * service points LOG_FILE into its own folder; getLog hands the lines gathered so far over for
 * sending and starts a new file.
 */
public class ResourceStore
{
  public static File LOG_FILE = new File(System.getProperty("java.io.tmpdir"), "log.txt");

  public static void toLog(String message)
  {
    File file = LOG_FILE;
    synchronized(file)
    {
      String line = String.format("%tF %<tT.%<tL", System.currentTimeMillis()) + " " + message;
      System.out.println(line);
      try(FileWriter out = new FileWriter(file, true))
      {
        out.write(line + "\n");
      }
      catch(Exception e)
      {
        System.err.println("log " + file + ": " + e);
      }
    }
  }

  public static void syslog(String message)
  {
    toLog("[sys] " + message);
  }

  public static void error(String message)
  {
    toLog("ERROR " + message);
  }

  public static void error(String message, Throwable e)
  {
    StringWriter trace = new StringWriter();
    e.printStackTrace(new PrintWriter(trace));
    error(message + ": " + trace);
  }

  /**
   * Moves the log gathered so far to a file of its own, which the caller sends and deletes;
   * null when nothing has been logged.
   */
  public static File getLog()
  {
    File file = LOG_FILE;
    synchronized(file)
    {
      if(file.length() == 0)
        return null;
      File sent = new File(file.getPath() + ".sent");
      sent.delete();
      return file.renameTo(sent) ? sent : null;
    }
  }
}
