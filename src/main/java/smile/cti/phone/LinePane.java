/*
 * Defines the display side that a Line drives: state and description updates, video and call
 * properties, actions and popup menus. It also holds the action names and the menu labels in
 * English and Russian.
 */
package smile.cti.phone;

import java.util.Map;
import java.util.Vector;

public interface LinePane
{
  String ACTION_CLEAR = "clear";
  String ACTION_ARISE = "arise";

  /**
   * Languages are picked by index, so LANGS[0] "en" matches position 0 of every MENU_ITEMS_n array
   * and "ru" matches position 1.
   */
  String[] LANGS = {"en", "ru"};
  String[] MENU_EN0 = {"Options", "Profile", "Control Panel", "Exit"};
  String[] MENU_EN1 = {"Answer call", "Drop call", "Set on hold", "Forward", "Answering machine"};
  /**
   * The order matches the case numbers in Line.showActionMenu, from 0 Answer to 9 Cancel call.
   */
  String[] MENU_EN2 = {"Answer", "Disconnect", "Hold", "Resume", "Split calls",
                     "Transfer", "Make conference", "Park", "Join lines", "Cancel call"};
  String[] MENU_EN3 = {"Show", "Remove"};
  String[] MENU_RU0 = {"Параметры", "Профиль", "Панель управления", "Закрыть"};
  String[] MENU_RU1 = {"Снять трубку", "Отбой вызова", "На ожидание", "Переадресовать", "Автоответчик"};
  String[] MENU_RU2 = {"Ответить", "Положить трубку", "На удержание", "Подключить", "Переключиться",
                     "Трансфер", "Конференция", "Запарковать", "Объединить линии", "Отменить вызов"};
  String[] MENU_RU3 = {"Открыть", "Удалить"};
  String[][] MENU_ITEMS_0 = {MENU_EN0, MENU_RU0};
  String[][] MENU_ITEMS_1 = {MENU_EN1, MENU_RU1};
  String[][] MENU_ITEMS_2 = {MENU_EN2, MENU_RU2};
  String[][] MENU_ITEMS_3 = {MENU_EN3, MENU_RU3};

  void setVideo(boolean set);
  void setState(int state);
  /**
   * Sets the display state together with its details text; Line uses this overload for dialling,
   * pair and conference states.
   */
  void setState(int state, String details);
  void setJoined(LinePane label);
  void setStateDescription(String details);
  void setActive(boolean active);

  void fireAction(String name);

  /**
   * Receives only the entries Line has chosen as enabled for the line's current state.
   */
  void showActionMenu (int x, int y, Vector items);
  /**
   * For a ringing line Line passes the group's lines instead of menu entries.
   */
  void showAnswerActionMenu (int x, int y, Vector items);

  void setCallProperties(Map properties);

}
