/*
 * Builds the crash description that the analytics library records. It renders the full stack
 * trace, uploads it through ClientSingleton.sendLogFile, and returns it prefixed with the thread
 * name.
 */
package smile.android.api.client;

import com.google.android.gms.analytics.ExceptionParser;

import java.io.PrintWriter;
import java.io.StringWriter;

public class AnalyticsExceptionParser implements ExceptionParser {

  @Override
  public String getDescription(String p_thread, Throwable p_throwable) {
    StringWriter errors = new StringWriter();
    p_throwable.printStackTrace(new PrintWriter(errors));
    String stackTrace = errors.toString();

    // An upload failure is only printed, so a description is still returned.
    try {
      ClientSingleton.sendLogFile(true, stackTrace);
    } catch (Exception e) {
     e.printStackTrace();
    }

    return "Thread: " + p_thread + ", Exception: " + stackTrace;
  }
}
