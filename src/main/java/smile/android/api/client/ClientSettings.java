/*
 * Reads and writes app settings in the default SharedPreferences, both as plain typed values and
 * as encrypted entries. For encrypted entries, both the key and any string value pass through
 * AESHelper, seeded with the device's ANDROID_ID. The login and password keys are themselves built
 * from that ID. Every write commits synchronously. Reading needs the seed that wrote the data, so
 * entries are found only while that ID stays the same.
 */
package smile.android.api.client;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;

import java.io.IOException;
import java.util.ArrayList;

import smile.android.api.util.secure.AESHelper;

public class ClientSettings {

  public static final String keySaveOnExternal = "keySaveOnExternal";

  public static final String keyNotifyVibro = "keyCallVibro";
  public static final String keyNotifySound = "keyNotifySound";
  public static final String keyCallRingtone = "keyCallRingtone";

  public static final String keyNotifyRingtone = "keyNotifyRingtone";
  public static final String keyDeliveryReport = "keyDeliveryReport";
  public static final String keyWalkietalkie = "keyWalkietalkie";
  public static final String keySaveTrunk = "keySaveTrunk";
  public static final String keySaveImageToGallery = "keySaveImageToGallery";
  public static final String keySessMessagesLifeTime = "keySessMessagesLifeTime";

  public static final String keyNewInstall = "newInstall";

  public static final String keySaveMe = "keySaveMe";

  public static final String keyProxy = "keyProxy";
  public static final String keyPort = "keyPort";
  public static final String keyAddress = "keyAddress";
  public static final String keyRecorderAGC = "keyRecorderAGC";
  public static final String keyPlayerAGC = "keyPlyerAGC";
  public static final String keyStreamDelay = "keyStreamDelay";
  public static final String keyGeoEnable = "keyGeoEnable";
  public static final String keyCallContacts = "keyCallContacts";
  public static final String keyReadContacts = "keyReadContacts";

  private static SharedPreferences getPreferences() {
    return PreferenceManager.getDefaultSharedPreferences(ClientSingleton.getApplicationContext());
  }

  /**
   * In the one-argument forms, missing keys read as false, null and -1.
   */
  public static boolean getBoolean(String key) {
    return getBoolean(key,false);
  }
  public static boolean getBoolean(String key, boolean def) {
    return (Boolean)getParameter(key,def, "Boolean");
  }

  public static String getString(String key) {
    return getString(key, null);
  }
  public static String getString(String key, String def) {
    return (String)getParameter(key,def,"String");
  }

  public static int getInteger(String key) {
    return getInteger(key,-1);
  }
  public static int getInteger(String key, int def) {
    return (Integer)getParameter(key,def,"Integer");
  }

  /**
   * Dispatches on the type name. If another type is stored under the key, SharedPreferences throws
   * ClassCastException, which is not caught here. For strings, an absent entry returns def
   * unchanged.
   */
  private static Object getParameter(String key, Object def, String type){
    Object result = def;
    System.currentTimeMillis();
    if(type.equals("Boolean")){
      result = getPreferences().getBoolean(key, (Boolean) def);
    }else if(type.equals("Integer")){
      result = getPreferences().getInt(key, (Integer)def);
    }else{
      String stored = getPreferences().getString(key, null);
      if(stored!=null){
        result = stored;
      }
    }
    return result;
  }

  /**
   * Only String, Integer and Boolean values are written; anything else commits an unchanged
   * editor. Setting keyNewInstall to false also calls setIRegistered, before the commit.
   */
  public static void setParameter(String key, Object data) {
    System.currentTimeMillis();
    final SharedPreferences.Editor edit = getPreferences().edit();
    if (data instanceof String) { edit.putString(key, (String) data); } else if (data instanceof Integer) { edit.putInt(key, (Integer) data); } else if (data instanceof Boolean) {
      Boolean val = (Boolean) data;
      edit.putBoolean(key, val);
      if(key.equals(keyNewInstall)&&!val){
        ClientSingleton.getClassSingleton().setIRegistered();
      }
    } edit.commit();
  }

  //set and get for complex data
  public static void setObjectSerialized(String key, ArrayList set) {
    // If serializing fails, the key keeps its old value, yet the editor is still committed.
    final Editor edit = getPreferences().edit();
    try {
      edit.putString(key, ObjectSerializer.serialize(set));
    } catch (IOException e) {
      e.printStackTrace();
    }
    edit.commit();
  }

  public static ArrayList getObjectSerialized(String key) {
    ArrayList result = new ArrayList();
    try {
      // A missing key falls back to a serialized empty list, so callers get an empty list. A read
      // or class failure also yields an empty list.
      result = (ArrayList) ObjectSerializer.deserialize(getPreferences().getString(key, ObjectSerializer.serialize(new ArrayList())));
    } catch (IOException e) {
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
    return result;
  }

  //___encoded SharedPreferences
  public static void setEncryptParameter(String key, Object inputText) {
    System.currentTimeMillis();
    // The key and String values go through encryption. Integer and Boolean values are stored
    // unencrypted under the encrypted key, and getDecryptParameter reads only strings back.
    final String keyCoded = encryption(key);
    final Editor edit = getPreferences().edit();
    if (inputText instanceof String) {
      edit.putString(keyCoded, encryption((String) inputText));
    } else if (inputText instanceof Integer) {
      edit.putInt(keyCoded, (Integer) inputText);
    } else if (inputText instanceof Boolean) {
      edit.putBoolean(keyCoded, (Boolean) inputText);
    }
    edit.commit();
  }

  public static void removeDecryptParameter(String key) {
    // Finds the entry written by setEncryptParameter by encrypting the key again.
    final String keyCoded = encryption(key);
    final Editor edit = getPreferences().edit();
    edit.remove(keyCoded);
    edit.commit();
  }

  public static void removeParameter(String key) {
    final Editor edit = getPreferences().edit();
    edit.remove(key);
    edit.commit();
  }

  /**
   * Stores address, proxy and port as three encrypted strings, read back with getDecryptParameter
   * and the same keys.
   */
  public static void setConnectionParameters(String address, String proxy, String port) {
    setEncryptParameter(keyAddress, address);
    setEncryptParameter(keyProxy, proxy);
    setEncryptParameter(keyPort, port);
  }

  public static String getDecryptParameter(String key, String defaultValue) {
    System.currentTimeMillis();
    // The lookup works only if encrypting the same key with the same seed gives the string used
    // when writing. A value that fails to decrypt comes back as an empty string, not as
    // defaultValue.
    final String keyCoded = encryption(key);
    final String data = getPreferences().getString(keyCoded, null);
    if (data != null) {
      return decryption(data);
    } else {
      return defaultValue;
    }
  }

  public static String getPassword() {
    // Migrates a plain password. With seed S, the key is "pS". A value stored there in the clear
    // is rewritten encrypted under the encrypted form of "pS", the plain entry is removed, and the
    // value is returned. Later calls find no plain value and decrypt instead, giving "" if nothing
    // was stored.
    final String passwordKey = "p" + getSeed();
    final String storedPlain = ClientSettings.getString(passwordKey, null);
    if (storedPlain != null) {
      setEncryptParameter(passwordKey, storedPlain);
      removeParameter(passwordKey);
      return storedPlain;
    }
    return getDecryptParameter(passwordKey, "");
  }

  public static String getLogin() {
    // The login stays unencrypted under "l" plus the seed, and reads as "" when absent.
    return ClientSettings.getString("l" + getSeed(), "");
  }

  public static void setAuthorizeParams(String login, String password) {
    setParameter("l" + getSeed(), login);
    // A null password keeps the stored one. Otherwise the password is written encrypted and any
    // plain copy is removed.
    if (password != null) {
      setEncryptParameter("p" + getSeed(), password);
      removeParameter("p" + getSeed());
    }
  }

  /**
   * Any encryption failure is printed and turns into an empty string; decryption below does the
   * same.
   */
  private static String encryption(final String inputData) {
    final String seed = getSeed();
    String result;
    try {
      result = AESHelper.encrypt(seed, inputData);
    } catch (Exception e1) {
      e1.printStackTrace();
      result = "";
    }
    return result;
  }

  private static String decryption(final String inputData) {
    final String seed = getSeed();
    String result;
    try {
      result = AESHelper.decrypt(seed, inputData);
    } catch (Exception e) {
      e.printStackTrace();
      result = "";
    }
    return result;
  }

  // device-specific seed for the stored keys and values
  private static String getSeed() {
    // Read on every call through ClientSingleton's context. If the ID differs from the one used
    // when writing, the encrypted entries and the login and password keys are no longer found.
    final String android_id = Secure.getString(ClientSingleton.getClassSingleton().getContentResolver(), Secure.ANDROID_ID);
    return android_id;
  }


}
