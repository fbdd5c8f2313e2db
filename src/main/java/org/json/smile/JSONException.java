package org.json.smile;

/**
 * Thrown for JSON text that does not parse and for a value asked for that is not there.
 */
public class JSONException extends Exception
{
  public JSONException(String message)
  {
    super(message);
  }
}
