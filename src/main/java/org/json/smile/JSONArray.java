package org.json.smile;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON array read from text; getList gives it with nested objects as Maps and arrays as Lists.
 */
public class JSONArray
{
  private final List<Object> items;

  JSONArray(List<Object> items)
  {
    this.items = items;
  }

  public List getList()
  {
    List list = new ArrayList(items.size());
    for (Object item : items)
      list.add(JSONObject.plain(item));
    return list;
  }

  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    JSONObject.write(sb, items);
    return sb.toString();
  }
}
