/*
 * Shows one chat session's messages in a reversed vertical RecyclerView backed by
 * ChatListViewAdapterR, with an accept-request button and a delete-chat button laid over it.
 * onAttach stores the host activity and its OnListFragmentInteractionListener, and setContactInfo
 * and setReportMode must be called before onCreateView, because that method builds the adapter and
 * picks which button shows from these values. When the user scrolls to the oldest loaded message,
 * refreshItems sets messagesRequest and asks for earlier messages, and setToBottom later reads and
 * clears that flag to choose where to scroll. Incoming intent actions go through action(), which
 * either refreshes the whole adapter or repaints one visible row through updateHolder.
 */
package smile.m1project.sessions.chat.chatfragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.List;

import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.client.SendRequest;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.sessions.chat.ChatActivity;
import smile.m1project.sessions.chat.chatfragment.holders.BaseHolder;
import smile.m1project.sessions.chat.chatfragment.holders.BotsViewHolder;
import smile.m1project.sessions.chat.chatfragment.holders.ImageViewHolder;
import smile.m1project.sessions.chat.chatfragment.holders.TextViewHolder;
import smile.m1project.sessions.chat.chatfragment.holders.ViewHolder;
import smile.m1project.util.CustomLinearLayoutManager;

public class ChatMessagesPaneFragmentR extends Fragment {

  /**
   * Bundle key written by newInstance and read back into mColumnCount in onCreate.
   */
  private static final String ARG_COLUMN_COUNT = "column-count";

  private OnListFragmentInteractionListener mClickListener;

  private int mColumnCount = 1;
  private Activity mActivity;
  private SessionInfo sessionInfo;

  private String TAG = this.getClass().getSimpleName();

  private ChatListViewAdapterR chatListViewAdapter;
  private boolean loading = true;
  private FloatingActionButton fab;
  private FloatingActionButton trashFab;
  private RecyclerView listView;
  /**
   * Read only in onCreateView: true disables the list and skips the history-paging scroll
   * listener, so setting it later has no effect on an existing view.
   */
  public boolean isReportMode = false;
  private CustomLinearLayoutManager mLayoutManager;
  /**
   * Set by refreshItems and cleared by the runnable that setToBottom posts, so only the first
   * scroll after a history request keeps the user's place.
   */
  private boolean messagesRequest = false;
  private View mView;
  private long lastRepaint = System.currentTimeMillis();

  /**
   * Must be called before onCreateView, since the adapter, the button checks and every action
   * handler read sessionInfo.
   */
  public void setContactInfo(SessionInfo _sessionInfo) {
    sessionInfo = _sessionInfo;
  }

  public void setReportMode(boolean isReportMode) {
    this.isReportMode = isReportMode;
  }

  /**
   * Mandatory empty constructor for the fragment manager to instantiate the
   * fragment (e.g. upon screen orientation changes).
   */
  public ChatMessagesPaneFragmentR() {
  }

  @SuppressWarnings("unused")
  public static ChatMessagesPaneFragmentR newInstance(int columnCount) {
    ChatMessagesPaneFragmentR fragment = new ChatMessagesPaneFragmentR();
    Bundle args = new Bundle();
    args.putInt(ARG_COLUMN_COUNT, columnCount);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getArguments() != null) {
      mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
    }

  }

  public RecyclerView getListView() {
    return listView;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mView = inflater.inflate(R.layout.chat_messages_rfragment_list, container, false);

    Context context = mView.getContext();
    listView = (RecyclerView) mView.findViewById(R.id.chatrecyclerview);
    // mClickListener is already set here because onAttach runs before onCreateView.
    chatListViewAdapter = new ChatListViewAdapterR(sessionInfo, mClickListener, this);

    MyLinearLayoutManager mLayoutManager = new MyLinearLayoutManager(listView.getContext());
    mLayoutManager.setAutoMeasureEnabled(false);
    // Reversed layout draws adapter position 0 at the bottom, so position 0 is the newest message
    // and scrolling to 0 shows the latest.
    mLayoutManager.setReverseLayout(true);
    mLayoutManager.setOrientation(RecyclerView.VERTICAL);
    listView.setLayoutManager(mLayoutManager);

    // Keeps up to 100 off-screen rows bound, so scrolling back does not rebind them.
    listView.setItemViewCacheSize(100);
    listView.setDrawingCacheEnabled(true);
    listView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

    Log.e(this.getClass().getSimpleName(), "isReportMode=" + isReportMode);
    if (!isReportMode) {
      listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
          MyLinearLayoutManager mLayoutManager = (MyLinearLayoutManager) listView.getLayoutManager();

          super.onScrolled(recyclerView, dx, dy);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
          Log.e(this.getClass().getSimpleName(), "newState=" + newState);
          super.onScrollStateChanged(recyclerView, newState);
          MyLinearLayoutManager mLayoutManager = (MyLinearLayoutManager) listView.getLayoutManager();
          // The layout is reversed, so the last position is the oldest loaded message
          if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            // For example, with 40 items the check passes when the scroll stops with position 39
            // visible, and an older page is requested.
            if ((chatListViewAdapter.getItemCount() - 1) == mLayoutManager.findLastVisibleItemPosition()) {
              refreshItems();
            }
          }
        }
      });
    } else {
      listView.setEnabled(false);
    }

    fab = (FloatingActionButton) mView.findViewById(R.id.fab);
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Casts the first party to ContactInfo and overwrites its name with the session's string
        // before handing it to the listener.
        ContactInfo contactInfo = (ContactInfo) sessionInfo.getParties().get(0);
        contactInfo.setName(sessionInfo.toString());
        mClickListener.acceptRequestDialog(contactInfo);
      }
    });

    trashFab = (FloatingActionButton) mView.findViewById(R.id.trashFab);
    MobileApplication.toLog(this.toString(), "ChatMessagesPaneFragment trashFab=" + trashFab);
    // The trash icon is rendered from a raw SVG resource through the application image cache.
    Bitmap originalBitmap = MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.trash_white);
    trashFab.setImageBitmap(originalBitmap);
    // The click casts mActivity to ChatActivity and calls deleteChat with null.
    trashFab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ((ChatActivity) mActivity).deleteChat(null);
      }
    });
    // A pending contact request shows the accept button only; an unauthorised contact whose first
    // party has status -1 shows the trash button only; any other case hides both. Any exception,
    // such as a failed cast or an empty party list, is swallowed and leaves the buttons as the
    // layout left them.
    try {
      if (MobileApplication.getInstance().ifContactRequested(sessionInfo)) {
        showFab(true);
        showTrashFab(false);
      } else if (MobileApplication.getInstance().ifContactIsNotAuth(sessionInfo)
          && ((ContactInfo) sessionInfo.getParties().get(0)).getStatus() == -1) {
        showFab(false);
        showTrashFab(true);
      } else {
        showFab(false);
        showTrashFab(false);
      }
    } catch (Exception ignored) {
    }

    // Loads the session's messages into the adapter before it is attached, so the first layout
    // already has data.
    chatListViewAdapter.updateChatMessagesBottom();
    listView.setAdapter(chatListViewAdapter);

    return mView;
  }

  @Override
  public void onResume() {
    // The adapter is told first, before the base class resumes.
    chatListViewAdapter.onResume();
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  /**
   * The scroll is posted so it runs after pending layout passes. Without a pending history request
   * it scrolls to position 0, the newest message. After a request it scrolls to count minus index
   * minus one: with 50 items and index 9 that is 40, and a negative result is clamped to 0.
   */
  public void setToBottom(int index) {
    Log.e(TAG, "setToBottom messagesRequest=" + messagesRequest + " position=" + index + " chatListViewAdapter.getItemCount()=" + chatListViewAdapter.getItemCount() + " pos ="+(chatListViewAdapter.getItemCount() - index - 1) + " messagesRequest=" + messagesRequest);

    listView.post(new Runnable() {
      @Override
      public void run() {
        listView.clearFocus();
        int scrollPosition = 0;
        if (!messagesRequest) {
          listView.smoothScrollToPosition(scrollPosition);
        } else {
          messagesRequest = false;
          scrollPosition = chatListViewAdapter.getItemCount() - index - 1;
          listView.smoothScrollToPosition(scrollPosition >= 0 ? scrollPosition : 0);
        }
      }
    });
  }

  private void scrollBy(int index) {
    View child = listView.getChildAt(index);

    if (child == null) {
      return;
    }
    int top = child.getTop();
    int position = listView.getChildAdapterPosition(child);
    View selectedView = listView.getChildAt(index - position);
    int selectedTop = selectedView.getTop();
    int scrollDistance = selectedTop - top;
    listView.smoothScrollBy(index, scrollDistance);
  }

  public void showFab(boolean visible) {
    if (visible) {
      fab.show();
    } else {
      fab.hide();
    }
  }

  /**
   * show and hide are called only when the current visibility differs from the one asked for.
   */
  public void showTrashFab(boolean visible) {
    if (visible) {
      if (!trashFab.isShown()) {
        trashFab.show();
      }
    } else {
      if (trashFab.isShown()) {
        trashFab.hide();
      }
    }
  }

  public boolean isFabShown() {
    return fab.isShown();
  }

  private void refreshItems() {
    // The flag is set before the request so the setToBottom call that follows the load restores
    // position instead of jumping to the newest message.
    messagesRequest = true;
    SendRequest.loadPreviousMessages(mActivity, sessionInfo);
  }

  public ChatListViewAdapterR getListViewAdapter() {
    return chatListViewAdapter;
  }

  public void allMessagesRemoved() {
    chatListViewAdapter.removeAllMessages();
  }

  @Override
  public void onAttach(Context context) {
    // mActivity is assigned before the listener check, so the cast to Activity runs first and
    // fails on a non-Activity context.
    mActivity = (Activity) context;

    super.onAttach(context);

    // Hosts that do not implement the listener interface fail here with a RuntimeException.
    if (!(context instanceof OnListFragmentInteractionListener)) {
      throw new RuntimeException(context.toString()
          + " must implement OnListFragmentInteractionListener");
    }
    mClickListener = (OnListFragmentInteractionListener) context;
  }

  public void onExit() {
    chatListViewAdapter.onExit();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mClickListener = null;
  }

  public void onLocationAddressRequest(MessageInfo messageInfo) {
    if (mActivity instanceof ChatActivity) {
      ((ChatActivity) mActivity).onLocationAddressRequest(messageInfo);
    }
  }

  public void unselectMessages() {
    chatListViewAdapter.unselectMessages(null);
  }

  public List<MessageInfo> getSelectedMessages() {
    return chatListViewAdapter.getSelectedMessages();
  }

  public void setStarMessages() {
    chatListViewAdapter.setStarMessages();
  }

  public void setLocationImage(String cacheKey) {
    chatListViewAdapter.reloadHolder(cacheKey);
  }

  public void setLocation(String cacheKey) {
    chatListViewAdapter.reloadHolder(cacheKey);
  }

  /**
   * Drag handler for the accept button: ACTION_DOWN records the button's position and the raw
   * touch point, ACTION_MOVE shifts the button by the raw finger offset, and an ACTION_UP less
   * than 120 ms after the press does the same as the button's click.
   */
  class onTouchListener implements View.OnTouchListener {
    private int initialX;
    private int initialY;
    private float initialTouchX;
    private float initialTouchY;
    private long presstime;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          initialX = (int) fab.getX();
          initialY = (int) fab.getY();

          initialTouchX = event.getRawX();
          initialTouchY = event.getRawY();

          presstime = System.currentTimeMillis();
          return true;
        case MotionEvent.ACTION_UP:
          // A short press counts as a click
          if ((System.currentTimeMillis() - presstime) < 120) {
            ContactInfo contactInfo = (ContactInfo) sessionInfo.getParties().get(0);
            contactInfo.setName(sessionInfo.toString());
            mClickListener.acceptRequestDialog(contactInfo);
          }

          return false;
        case MotionEvent.ACTION_MOVE:
          // For example, a press at raw (200, 500) moved to (230, 480) moves the button by +30 on
          // x and -20 on y from where it started.
          int X = (int) (event.getRawX() - initialTouchX);
          int Y = (int) (event.getRawY() - initialTouchY);

          fab.setX(initialX + X);
          fab.setY(initialY + Y * 1);
          return true;
      }
      return true;
    }
  }

  public void action(String action, Intent intent) {
    // The message id comes from the intent's extras and may be null; updateHolder then does
    // nothing.
    final String id = intent.getStringExtra(IntentConstants.KEY_MESSAGE_ID);
    MobileApplication.toLog(TAG, "action=" + action + " id=" + id);
    if (IntentConstants.MESSAGE_RECEIVED.equals(action)) {
      int status = intent.getIntExtra(IntentConstants.KEY_MESSAGE_STATUS, -1);
      int type = intent.getIntExtra(IntentConstants.KEY_MESSAGE_TYPE, -1);
      MobileApplication.toLog(TAG, "action=" + action + " type=" + type);
      // Type 14 does not touch the list: it is passed to ChatActivity.typeMessage(true) here, and
      // a removal of type 14 calls typeMessage(false).
      if (type == 14) {
        ((ChatActivity) mActivity).typeMessage(true);
      } else {
        Log.e(TAG, "BroadcastContacts.MESSAGE_RECEIVED status=" + status);
        // For status 1 the delivery report is sent on a new thread, so the network call does not
        // block the caller.
        if (status == 1) {
          new Thread(new Runnable() {
            @Override
            public void run() {
              SendRequest.sendDeliveryReport(mActivity, sessionInfo);
              Log.e(TAG, "sendDeliveryReport");
            }
          }).start();
          ContactInfo contactInfo = (ContactInfo) sessionInfo.getParties().get(0);
          Log.e(TAG, "BroadcastContacts.MESSAGE_RECEIVED contactInfo.getProperty(SessionInfo.NODISTURB)=" + contactInfo.getProperty("nodisturb"));
          if (sessionInfo.getProperty("nodisturb") != null) {
            ((Boolean) sessionInfo.getProperty("nodisturb")).booleanValue();
          }
        }

        // A received message with a positive lifetime is registered as hidden before the list is
        // refreshed from the bottom.
        MessageInfo _mi = sessionInfo.getMessage(id);
        if (_mi != null && _mi.getLifetime() > 0) {
          chatListViewAdapter.addHidenMessage(id);
        }
        chatListViewAdapter.updateChatMessagesBottom();
      }
    } else if (IntentConstants.UPDATED_MESSAGE.equals(action)) {
      updateHolder(id, 1);
    } else if (IntentConstants.REMOVED_MESSAGE.equals(action) || Constants.REMOVE_HIDEN_MESSAGE.equals(action)) {
      // Removal reads its type from the "type" extra, not from KEY_MESSAGE_TYPE.
      int type = intent.getIntExtra("type", -1);
      if (type == 14) {
        ((ChatActivity) mActivity).typeMessage(false);
      } else {
        try {
          if (Constants.REMOVE_HIDEN_MESSAGE.equals(action)) {
            chatListViewAdapter.removeHidenMessage(id);
          } else {
            chatListViewAdapter.removeHidenMessage(id);
          }
          chatListViewAdapter.updateChatMessages();
        } catch (Exception ex) {
          MobileApplication.errorToLog(ex);
        }
      }
    } else if (IntentConstants.MESSAGES_LOADED.equals(action)) {
      // The list is refreshed only when the loaded session has the same id as this fragment's
      // session; lookup errors are logged and ignored.
      final String _sessionId = intent.getStringExtra(IntentConstants.KEY_SESSION_ID);
      SessionInfo _sessionInfo;
      try {
        _sessionInfo = ClientSingleton.getClientConnector().getSessionInfo(_sessionId);
        if (_sessionInfo != null && _sessionInfo.getSessionId().equals(sessionInfo.getSessionId())) {
          chatListViewAdapter.updateChatMessages();
        }
      } catch (Exception e) {
        MobileApplication.errorToLog(e);
      }
    } else if (Constants.ADD_HIDEN_MESSAGE.equals(action)) {
      chatListViewAdapter.addHidenMessage(id);
    } else if (Constants.IMAGE_LOAD.equals(action)) {
      updateHolder(id, 0);
    } else if (Constants.REPAINT_CHAT_MESSAGE.equals(action)) {
      updateHolder(id, 8);
    }
  }

  /**
   * Scans every adapter value for messages with the given id and repaints only rows that currently
   * have a bound holder, since off-screen positions give null. Mode 0 refreshes the avatar, mode 1
   * rebinds bot rows and then refreshes delivery status, and mode 8 reloads image rows; any other
   * mode does nothing. The loop does not stop at the first match, so every row with that id is
   * handled.
   */
  public void updateHolder(String id, int mode) {
    if (id == null) {
      return;
    }

    for (int index = 0; index < chatListViewAdapter.getValues().size(); index++) {
      MessageInfo messageInfo = (MessageInfo) chatListViewAdapter.getValues().get(index);
      if (id.equals(messageInfo.getId())) {
        ViewHolder holder = (ViewHolder) listView.findViewHolderForAdapterPosition(index);
        MobileApplication.toLog(TAG, "repaintChatMessage mode=" + mode + " holder=" + holder + " instanceof=" + (holder instanceof TextViewHolder) + " status=" + messageInfo.getStatus());
        if (holder != null && holder instanceof BaseHolder) {
          switch (mode) {
            case 0:
              ((BaseHolder) holder).avatarOnAttach();
              break;
            case 1:
              if (holder instanceof BotsViewHolder) {
                holder.bind();
              }
              ((BaseHolder) holder).deliveredStatus();
              break;
            case 8:
              if (holder instanceof ImageViewHolder) {
                ((ImageViewHolder) holder).updateImage();
              }
              break;
          }
        }
      }
    }
  }

  /**
   * Takes a View visibility constant and needs onCreateView to have run, since it looks up the bar
   * in mView.
   */
  public void setProgressBarVisibility(int visibility) {
    if (mView.findViewById(R.id.progressBar).getVisibility() != visibility) {
      mView.findViewById(R.id.progressBar).setVisibility(visibility);
    }
  }

  // Percentage of the view's height that is currently visible
  private int getVisibilityPercents(View view) {
    Rect rect = new Rect();
    view.getLocalVisibleRect(rect);
    int height = view.getHeight();
    int percents = 100;
    // For example, height 200 with the top 50 pixels clipped gives 75, and a bottom edge at 120
    // with the top unclipped gives 60; an unclipped view stays at 100.
    if (rect.top > 0) {
      percents = (height - rect.top) * 100 / height;
    } else if (rect.bottom > 0 && rect.bottom < height) {
      percents = rect.bottom * 100 / height;
    }
    return percents;
  }

  public void onAttachedToWindow() {
  }

  /**
   * This interface must be implemented by activities that contain this
   * fragment to allow an interaction in this fragment to be communicated
   * to the activity and potentially other fragments contained in that
   * activity.
   */
  public interface OnListFragmentInteractionListener {
    void onMessageSelected(int count);

    void onListFragmentInteraction(MessageInfo item);

    void onAvatarImagePress(ContactInfo contactInfo);

    /**
     * Called by the accept button and its drag handler with the session's first party, renamed to
     * the session's string.
     */
    void acceptRequestDialog(ContactInfo contactInfo);

    void stopPlayFile(File file);

    void playWavFile(File file);
  }
}
