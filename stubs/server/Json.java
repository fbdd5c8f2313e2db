/*
 * Parses JSON with one cursor over the text: value() branches on the next character and recurses
 * for objects and arrays, and parse() rejects any text left after the value. write() renders maps,
 * collections and arrays (primitive ones too), numbers, booleans and null, and quotes and escapes
 * anything else by its toString().
 */
package server;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the JSON parser and writer of the client's server: the bodies of the SIP MESSAGEs
 * to "$SERVICE$" and of the HTTPS calls. Objects become LinkedHashMaps, arrays ArrayLists, whole
 * numbers Integer (or Long past the int range), other numbers Double.
 */
final class Json
{
  private final String s;
  private int i;

  private Json(String s)
  {
    this.s = s;
  }

  static Object parse(String text)
  {
    Json json = new Json(text);
    Object value = json.value();
    json.space();
    if (json.i < text.length())
      throw new IllegalArgumentException("JSON: text after the value at " + json.i);
    return value;
  }

  private void space()
  {
    while (i < s.length() && Character.isWhitespace(s.charAt(i)))
      i++;
  }

  private char next(String expected)
  {
    space();
    if (i >= s.length() || expected.indexOf(s.charAt(i)) == -1)
      throw new IllegalArgumentException("JSON: one of " + expected + " expected at " + i);
    return s.charAt(i++);
  }

  private Object value()
  {
    space();
    char c = i < s.length() ? s.charAt(i) : 0;
    if (c == '{')
    {
      i++;
      Map<String, Object> map = new LinkedHashMap<>();
      space();
      if (s.charAt(i) == '}')
      {
        i++;
        return map;
      }
      do
      {
        next("\"");
        i--;
        String key = string();
        next(":");
        map.put(key, value());
      }
      while (next(",}") == ',');
      return map;
    }
    if (c == '[')
    {
      i++;
      List<Object> list = new ArrayList<>();
      space();
      if (s.charAt(i) == ']')
      {
        i++;
        return list;
      }
      do
        list.add(value());
      while (next(",]") == ',');
      return list;
    }
    if (c == '"')
      return string();
    int start = i;
    while (i < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(i)) == -1)
      i++;
    String word = s.substring(start, i);
    if (word.equals("true") || word.equals("false"))
      return Boolean.valueOf(word);
    if (word.equals("null"))
      return null;
    if (word.matches("-?\\d+"))
    {
      long n = Long.parseLong(word);
      return n == (int) n ? (Object) (int) n : (Object) n;
    }
    return Double.valueOf(word);
  }

  private String string()
  {
    StringBuilder b = new StringBuilder();
    i++;
    for (char c; (c = s.charAt(i++)) != '"';)
    {
      if (c != '\\')
      {
        b.append(c);
        continue;
      }
      c = s.charAt(i++);
      int k = "bfnrt".indexOf(c);
      if (k != -1)
        b.append("\b\f\n\r\t".charAt(k));
      else if (c == 'u')
      {
        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
        i += 4;
      }
      else
        b.append(c);
    }
    return b.toString();
  }

  static String write(Object value)
  {
    StringBuilder b = new StringBuilder();
    write(b, value);
    return b.toString();
  }

  private static void write(StringBuilder b, Object value)
  {
    if (value instanceof Map)
    {
      b.append('{');
      String comma = "";
      for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
      {
        b.append(comma);
        write(b, String.valueOf(e.getKey()));
        b.append(':');
        write(b, e.getValue());
        comma = ",";
      }
      b.append('}');
    }
    else if (value instanceof Collection || value != null && value.getClass().isArray())
    {
      List<Object> list = new ArrayList<>();
      if (value instanceof Collection)
        list.addAll((Collection<?>) value);
      else
        for (int k = 0; k < Array.getLength(value); k++)
          list.add(Array.get(value, k));
      b.append('[');
      for (int k = 0; k < list.size(); k++)
      {
        if (k > 0)
          b.append(',');
        write(b, list.get(k));
      }
      b.append(']');
    }
    else if (value instanceof Number || value instanceof Boolean || value == null)
      b.append(value);
    else
    {
      b.append('"');
      for (char c : value.toString().toCharArray())
      {
        if (c == '"' || c == '\\')
          b.append('\\').append(c);
        else if (c < ' ')
          b.append(String.format("\\u%04x", (int) c));
        else
          b.append(c);
      }
      b.append('"');
    }
  }
}
