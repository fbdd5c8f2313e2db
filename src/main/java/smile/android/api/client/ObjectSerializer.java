package smile.android.api.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;

/**
 * Turns a serializable object into a Base64 string that fits in SharedPreferences, and back.
 */
public class ObjectSerializer {

  public static String serialize(Serializable obj) throws IOException {
    if (obj == null) return "";
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(obj);
    }
    return Base64.getEncoder().encodeToString(bytes.toByteArray());
  }

  /**
   * A null or empty string gives null.
   */
  public static Object deserialize(String str) throws IOException, ClassNotFoundException {
    if (str == null || str.length() == 0) return null;
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(str)))) {
      return in.readObject();
    }
  }
}
