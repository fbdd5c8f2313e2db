package org.json.smile;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object. Read from text, a nested object is a JSONObject and an array a JSONArray;
 * getMap gives the whole tree as Maps and Lists. Integral numbers are Integer when they fit, else
 * Long; other numbers are Double.
 */
public class JSONObject
{
  private final Map<String, Object> values;

  /** Wraps a map of plain values, Maps, Collections and arrays, as toString writes them out. */
  public JSONObject(Map map)
  {
    values = new LinkedHashMap<String, Object>();
    for (Iterator it = map.entrySet().iterator(); it.hasNext(); )
    {
      Map.Entry e = (Map.Entry) it.next();
      values.put(String.valueOf(e.getKey()), e.getValue());
    }
  }

  public JSONObject(String text) throws JSONException
  {
    this(Utility.parseJson(text).values);
  }

  JSONObject(LinkedHashMap<String, Object> values)
  {
    this.values = values;
  }

  public boolean has(String key)
  {
    return values.containsKey(key);
  }

  /** The value, or null when the key is missing or its value is null. */
  public Object get(String key)
  {
    return values.get(key);
  }

  public String getString(String key) throws JSONException
  {
    Object value = values.get(key);
    if (value == null)
      throw new JSONException("No value for " + key);
    return value.toString();
  }

  public Map getMap()
  {
    Map map = new HashMap();
    for (Map.Entry<String, Object> e : values.entrySet())
      map.put(e.getKey(), plain(e.getValue()));
    return map;
  }

  static Object plain(Object value)
  {
    if (value instanceof JSONObject)
      return ((JSONObject) value).getMap();
    if (value instanceof JSONArray)
      return ((JSONArray) value).getList();
    return value;
  }

  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    write(sb, values);
    return sb.toString();
  }

  static void write(StringBuilder sb, Object value)
  {
    if (value == null || value instanceof Boolean || value instanceof Number)
      sb.append(value);
    else if (value instanceof JSONObject)
      write(sb, ((JSONObject) value).values);
    else if (value instanceof JSONArray)
      write(sb, ((JSONArray) value).getList());
    else if (value instanceof Map)
    {
      sb.append('{');
      for (Iterator it = ((Map) value).entrySet().iterator(); it.hasNext(); )
      {
        Map.Entry e = (Map.Entry) it.next();
        quote(sb, String.valueOf(e.getKey()));
        sb.append(':');
        write(sb, e.getValue());
        if (it.hasNext())
          sb.append(',');
      }
      sb.append('}');
    }
    else if (value instanceof Collection || value instanceof Object[])
    {
      sb.append('[');
      String sep = "";
      for (Object item : value instanceof Collection ? ((Collection) value).toArray() : (Object[]) value)
      {
        sb.append(sep);
        write(sb, item);
        sep = ",";
      }
      sb.append(']');
    }
    else
      quote(sb, value.toString());
  }

  private static void quote(StringBuilder sb, String s)
  {
    sb.append('"');
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '"': sb.append("\\\""); break;
        case '\\': sb.append("\\\\"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '\t': sb.append("\\t"); break;
        default:
          if (c < 0x20)
            sb.append(String.format("\\u%04x", (int) c));
          else
            sb.append(c);
      }
    }
    sb.append('"');
  }
}
