/*
 * Parses JSON text with a single cursor, pos, that every reader method shares. parseJson reads one
 * value and requires it to be an object followed only by whitespace. value() looks at the first
 * non-blank character and hands over to object, array, string, a literal or number. Each reader
 * starts with pos on its first character and leaves it just past its last; object and array call
 * value() again for nested content. Every error reports the cursor position where reading stopped.
 */
package org.json.smile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Reads JSON text (RFC 8259).
 */
public class Utility
{
  private final String text;
  private int pos;

  private Utility(String text)
  {
    this.text = text;
  }

  /** Parses text whose top value is an object. */
  public static JSONObject parseJson(String text) throws JSONException
  {
    Utility p = new Utility(text);
    Object value = p.value();
    p.skipSpace();
    // A top-level array or scalar fails here, and so does anything but whitespace after the
    // object.
    if (!(value instanceof JSONObject) || p.pos != text.length())
      throw p.error("a single JSON object expected");
    return (JSONObject) value;
  }

  private JSONException error(String message)
  {
    return new JSONException(message + " at character " + pos);
  }

  private void skipSpace()
  {
    while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) != -1)
      pos++;
  }

  private char next() throws JSONException
  {
    skipSpace();
    if (pos >= text.length())
      throw error("unexpected end");
    return text.charAt(pos);
  }

  private void expect(char c) throws JSONException
  {
    if (next() != c)
      throw error("'" + c + "' expected");
    pos++;
  }

  private Object value() throws JSONException
  {
    char c = next();
    if (c == '{')
      return object();
    if (c == '[')
      return array();
    if (c == '"')
      return string();
    for (String word : new String[] {"true", "false", "null"})
    {
      // Literals match by prefix alone: in "truex" the x is left for the caller, which then fails
      // because its separator is missing.
      if (text.startsWith(word, pos))
      {
        pos += word.length();
        return word.equals("null") ? null : Boolean.valueOf(word);
      }
    }
    return number();
  }

  private JSONObject object() throws JSONException
  {
    LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
    pos++;
    if (next() == '}')
    {
      pos++;
      return new JSONObject(values);
    }
    while (true)
    {
      if (next() != '"')
        throw error("name expected");
      String name = string();
      expect(':');
      // A repeated name replaces the earlier value but keeps the position of its first occurrence
      // in the map.
      values.put(name, value());
      if (next() == '}')
      {
        pos++;
        return new JSONObject(values);
      }
      // After a trailing comma the loop turns again and finds '}' instead of the required '"', so
      // the text is rejected.
      expect(',');
    }
  }

  private JSONArray array() throws JSONException
  {
    List<Object> items = new ArrayList<Object>();
    pos++;
    if (next() == ']')
    {
      pos++;
      return new JSONArray(items);
    }
    while (true)
    {
      items.add(value());
      if (next() == ']')
      {
        pos++;
        return new JSONArray(items);
      }
      expect(',');
    }
  }

  private String string() throws JSONException
  {
    StringBuilder sb = new StringBuilder();
    pos++;
    while (pos < text.length())
    {
      char c = text.charAt(pos++);
      if (c == '"')
        return sb.toString();
      if (c != '\\')
      {
        sb.append(c);
        continue;
      }
      if (pos >= text.length())
        break;
      c = text.charAt(pos++);
      switch (c)
      {
        case 'b': sb.append('\b'); break;
        case 'f': sb.append('\f'); break;
        case 'n': sb.append('\n'); break;
        case 'r': sb.append('\r'); break;
        case 't': sb.append('\t'); break;
        case 'u':
          if (pos + 4 > text.length())
            throw error("bad \\u escape");
          try
          {
            sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
          }
          catch (NumberFormatException e)
          {
            throw error("bad \\u escape");
          }
          pos += 4;
          break;
        // Any other escaped character, such as a quote, backslash or slash, stands for itself.
        default: sb.append(c);
      }
    }
    throw error("unterminated string");
  }

  private Number number() throws JSONException
  {
    int start = pos;
    // Takes the whole run of number characters without checking its form, and the parses below
    // decide. "42" gives Integer 42, "3000000000" gives Long, and "1.5" or "1e3" gives Double.
    while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) != -1)
      pos++;
    String s = text.substring(start, pos);
    try
    {
      long l = Long.parseLong(s);
      return l == (int) l ? (Number) Integer.valueOf((int) l) : (Number) Long.valueOf(l);
    }
    catch (NumberFormatException notLong)
    {
    }
    try
    {
      return Double.valueOf(s);
    }
    catch (NumberFormatException e)
    {
      // An empty or malformed run, as for a stray character or "[1,]", reports the position where
      // the value began.
      pos = start;
      throw error("value expected");
    }
  }
}
