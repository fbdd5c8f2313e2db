/*
 * Tells DiffUtil how two lists of chat messages differ: rows are the same item when their
 * MessageInfo ids match, and unchanged when their content and status also match. Every non-null
 * element of both lists is cast to MessageInfo.
 */
package smile.m1project.sessions.chat.chatfragment;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

import smile.cti.client.MessageInfo;

public class ObjectDiffUtilCallback extends DiffUtil.Callback {
  private final List<Object> oldList;
  private final List<Object> newList;

  public ObjectDiffUtilCallback(List<Object> oldList, List<Object> newList) {
    this.oldList = oldList;
    this.newList = newList;
  }

  @Override
  public int getOldListSize() {
    return oldList.size();
  }

  @Override
  public int getNewListSize() {
    return newList.size();
  }

  @Override
  public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
    Object oldObject = oldList.get(oldItemPosition);
    Object newObject = newList.get(newItemPosition);
    // A null element or a null old id never matches, so DiffUtil treats that row as removed and
    // another as inserted rather than moved.
    if (oldObject == null || newObject == null || ((MessageInfo) oldObject).getId() == null) {
      return false;
    }
    return (((MessageInfo) oldObject).getId().equals(((MessageInfo) newObject).getId()));
  }

  @Override
  public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
    MessageInfo oldObject = ((MessageInfo) oldList.get(oldItemPosition));
    MessageInfo newObject = ((MessageInfo) newList.get(newItemPosition));
    // For example, the same id and content with status going from 1 to 2 returns false, so the row
    // is rebound.
    if (!oldObject.getContent().equals(newObject.getContent())) {
      return false;
    }
    return (oldObject.getStatus() == newObject.getStatus());
  }
}
