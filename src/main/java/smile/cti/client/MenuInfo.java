package smile.cti.client;

import java.util.List;
import java.util.Map;

import org.json.smile.JSONObject;

/**
 * A bot's menu, a message of type 17. Its content is a JSON object: "title", "menu" (a list of
 * items with "text" and "image"), "columns", "rows", "rowheight" and "fontsize". The menu holds
 * only while it is the session's latest message; removeMenu drops it.
 */
public class MenuInfo extends MessageInfo
{
  final static long serialVersionUID = 7710236254419821537L;

  private String title;
  private List<Map> menu;
  private int columns = 1, rows, rowHeight, fontSize = 14;

  public MenuInfo(String id, String sender, String content, int type, int status, long time)
  {
    super(id, sender, content, type, status, time);
    try
    {
      Map map = new JSONObject(content).getMap();
      title = (String) map.get("title");
      menu = (List<Map>) map.get("menu");
      columns = intValue(map.get("columns"), columns);
      rows = intValue(map.get("rows"), menu == null ? 0 : (menu.size() + columns - 1) / columns);
      rowHeight = intValue(map.get("rowheight"), rowHeight);
      fontSize = intValue(map.get("fontsize"), fontSize);
    }
    catch (Exception e)
    {
      title = content;
    }
  }

  private static int intValue(Object value, int otherwise)
  {
    return value instanceof Number ? ((Number) value).intValue() : otherwise;
  }

  public void removeMenu()
  {
    menu = null;
  }

  public String getTitle()
  {
    return title;
  }

  public List<Map> getMenu()
  {
    return menu;
  }

  public int getColumns()
  {
    return columns;
  }

  public int getRows()
  {
    return rows;
  }

  public int getRowHeight()
  {
    return rowHeight;
  }

  public int getFontSize()
  {
    return fontSize;
  }
}
