/*
 * Feeds a RecyclerView with the messages of one chat session and keeps the visible rows in step
 * with audio playback, file transfers, selection, self-destructing messages and link previews.
 * AsyckTaskClass rebuilds the item list from the session on a background thread, inserting
 * day-label items, and computes a DiffUtil result against mValues; both are applied on the UI
 * thread. getItemViewType maps each item to a side and content kind, onCreateViewHolder inflates
 * the matching layout, and onBindViewHolder binds it. Most update methods walk only the currently
 * visible rows through the layout manager and rebind or restyle the holders whose item matches.
 * Two one-second Handler loops refresh transfer indicators and message lifetimes; the transfer-end
 * path, hidden-message removal and onExit cancel them. Link previews are fetched on plain threads
 * with Jsoup or the YouTube oEmbed endpoint, cached through ClientUtils and the image cache, and
 * then rebound through reloadHolder.
 */
package smile.m1project.sessions.chat.chatfragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.smile.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.android.api.client.Foreground;
import smile.android.api.client.SendRequest;
import smile.android.api.listeners.FileListener;
import smile.android.api.util.ClientUtils;
import smile.android.api.util.audiomessage.AudiomessageListener;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.android.api.util.viewers.movie.AdapterListener;
import smile.android.api.util.viewers.movie.fileviewer.MovieFileData;
import smile.android.api.util.viewers.video.video.VideoContentPlayer;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.sessions.chat.ChatActivity;
import smile.m1project.sessions.chat.chatfragment.holders.BaseHolder;
import smile.m1project.sessions.chat.chatfragment.holders.BotsViewHolder;
import smile.m1project.sessions.chat.chatfragment.holders.CallsHolder;
import smile.m1project.sessions.chat.chatfragment.holders.DayLabel;
import smile.m1project.sessions.chat.chatfragment.holders.FileViewHolder;
import smile.m1project.sessions.chat.chatfragment.holders.ImageViewHolder;
import smile.m1project.sessions.chat.chatfragment.holders.LinkViewHolder;
import smile.m1project.sessions.chat.chatfragment.holders.LocationViewHolder;
import smile.m1project.sessions.chat.chatfragment.holders.PlayerViewHolder;
import smile.m1project.sessions.chat.chatfragment.holders.TextViewHolder;
import smile.m1project.sessions.chat.chatfragment.holders.ViewHolder;
import smile.m1project.sessions.chat.utils.MessageInfoDay;
import smile.m1project.sessions.chat.utils.PlayingFile;

public class ChatListViewAdapterR  extends RecyclerView.Adapter<ViewHolder> implements AdapterListener, AudiomessageListener {

    /**
     * Indexes into the three-slot String array built by getTitles and getYoutubeData: title,
     * description and image URL, with WEB_DATA_SIZE as the array length. The same array is stored
     * with ClientUtils.setLinkMessage and handed to LinkViewHolder.bind.
     */
    public static int WEB_TITLE = 0;
    public static int WEB_DESCRIPTION = 1;
    public static int WEB_IMAGE = 2;
    public static int WEB_DATA_SIZE = 3;

    /**
     * Diff between the old mValues and the freshly built list. It is written in doInBackground and
     * read in onPostExecute of the same task, so it holds a usable result only between those two
     * steps.
     */
    private DiffUtil.DiffResult productDiffResult;
    /**
     * Rows in display order. The list is raw-typed but read back as MessageInfo by getItem.
     * Besides session messages, it holds the day-label items that the background task inserts and
     * the file messages appended by transferStarted.
     */
    private List mValues = new ArrayList();
    /**
     * Playback state per audio file, keyed by the file's absolute path. startPlaying creates the
     * entries, and binding, clicks and position callbacks look them up; getMessageInfo maps a key
     * back to its message.
     */
    private Hashtable<String, PlayingFile> playingFile = new Hashtable<String, PlayingFile>();
    /**
     * Messages picked by long press. contains and remove rely on MessageInfo equality.
     * selectMessage shows the shadow overlay of each visible selected row, and unselectMessages
     * hides it.
     */
    private List<MessageInfo> selectedMessages = new ArrayList<MessageInfo>();

    /**
     * View-type codes returned by getItemViewType and dispatched on in onCreateViewHolder and
     * onBindViewHolder. Left codes serve items with an incoming status and right codes serve all
     * others, except outgoing commands, which take the left text type.
     */
    private final int VIEW_LEFT_TEXT_TYPE = 0;
    private final int VIEW_LEFT_IMAGE_TYPE = 1;
    private final int VIEW_LEFT_AUDIO_TYPE = 3;
    private final int VIEW_LEFT_VIDEO_TYPE = 4;
    private final int VIEW_RIGHT_TEXT_TYPE = 5;
    private final int VIEW_RIGHT_IMAGE_TYPE = 6;
    private final int VIEW_RIGHT_AUDIO_TYPE = 8;
    private final int VIEW_RIGHT_VIDEO_TYPE = 9;
    private final int VIEW_CALL_TYPE = 10;
    private final int VIEW_DAY_TYPE = 11;
    private final int WEB_VIEW_LEFT_TYPE = 12;
    private final int WEB_VIEW_RIGHT_TYPE = 13;
    private final int TYPING_TYPE = 14;
    private final int VIEW_LEFT_FILE_TYPE = 15;
    private final int VIEW_LEFT_LOCATION_TYPE = 16;
    private final int VIEW_RIGHT_LOCATION_TYPE = 17;
    private final int VIEW_RIGHT_FILE_TYPE = 18;
    private final int VIEW_BOTS_TYPE = 19;
    private final int TYPE_COUNT = 20;

    private final ChatMessagesPaneFragmentR.OnListFragmentInteractionListener mClickListener;
    private SessionInfo sessionInfo;
    private ChatMessagesPaneFragmentR fragment;
    private VideoContentPlayer videoContentPlayer;

    /**
     * Adapter index of the last row that removeMessage animated; it is -1 until then.
     */
    int fixedPosition = -1;

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that creates the
     * adapter. These handlers, like mHandler, therefore run their posts on that thread, and the
     * adapter must be built on a thread that has a Looper.
     */
    private Handler updateHiddenHandler = new Handler();
    private Handler transferFileHandler = new Handler();
    private Runnable updateHiddenMessages;
    private Runnable updateTransferFile;
    private boolean isAddMessage =false;

    private ArrayList<String> mustRebind = new ArrayList<>();

    /**
     * MovieFileData per title. The first registration for a title wins, and onExit closes every
     * stored entry.
     */
    private Hashtable<String,MovieFileData> movieFileDataHashtable = new Hashtable<String,MovieFileData>();
    private Bitmap smallLeft;
    private Bitmap smallRight;

    /**
     * Ids of bound messages with a positive lifetime. While the list is non-empty, the
     * updateHiddenMessages loop refreshes their time display every second.
     */
    List<String> hidenMessages = new ArrayList<String>();
    boolean paint = false;


    /**
     * Loads the two small avatar bitmaps and prepares the two repeating refresh tasks without
     * starting them. It then stores the session, listener and fragment that the other methods rely
     * on; the fragment's list view is read again on every visible-row walk.
     */
    public ChatListViewAdapterR(SessionInfo sessionInfo,
                                ChatMessagesPaneFragmentR.OnListFragmentInteractionListener clickListener,
                                ChatMessagesPaneFragmentR fragment ) {
        smallLeft = MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.ic_account_small_left,true);
        smallRight = MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.ic_account_small_rights,true);

        // Refreshes the loading state of visible messages whose files are being transferred, every second
        updateTransferFile = new Runnable() {
            @Override
            public void run() {
                try {
                    // Returning here skips the repost at the end, so the loop stops once the
                    // fragment has no list view and only restarts through transferFile.
                    if (fragment.getListView() == null)
                        return;
                    LinearLayoutManager mLayoutManager = (LinearLayoutManager) fragment.getListView().getLayoutManager();
                    View view;
                    // k walks the visible adapter positions while i walks the layout manager's
                    // children from 0, so one child is visited per visible position. Most methods
                    // below repeat this pattern.
                    int i = 0;
                    for (int k = mLayoutManager.findFirstVisibleItemPosition(); k <= mLayoutManager.findLastVisibleItemPosition(); k++) {
                        view = mLayoutManager.getChildAt(i++);
                        if (view == null)
                            continue;
                        if (!(fragment.getListView().getChildViewHolder(view) instanceof BaseHolder))
                            continue;
                        BaseHolder vh = (BaseHolder) fragment.getListView().getChildViewHolder(view);
                        // Foreground.filesLoadingList is checked with the item's hashCode as key,
                        // so only rows whose message is still transferring have their loading
                        // state redrawn.
                        if (Foreground.filesLoadingList.containsKey(vh.mItem.hashCode()))
                            vh.loadingFile();
                    }
                } catch (Exception e) {
                }
                // Reposted even after an exception, which the empty catch swallows, so one failing
                // row does not stop the refresh.
                transferFileHandler.postDelayed(updateTransferFile, 1000);
            }
        };

        // Refreshes the remaining lifetime of self-destructing messages every second
        updateHiddenMessages = new Runnable() {
            @Override
            public void run() {
                try {
                    if (fragment.getListView() == null)
                        return;
                    // Scans all items, not just the visible ones. findViewHolderForAdapterPosition
                    // yields null for positions without a laid-out holder, and the null check
                    // skips those.
                    for (int i = 0; i < mValues.size(); i++) {
                        MessageInfo messageInfo = (MessageInfo) mValues.get(i);
                        if (hidenMessages.contains(messageInfo.getId())) {
                            ViewHolder holder = (ViewHolder) fragment.getListView().findViewHolderForAdapterPosition(i);
                            if (holder != null && holder instanceof BaseHolder)
                                ((BaseHolder) holder).setMessageTime();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reposts itself every second. updateHidden cancels it but reposts right away;
                // beyond that, only removeHidenMessage (once the id list is empty) and onExit
                // cancel it. A missing list view ends the loop by returning before this line.
                updateHiddenHandler.postDelayed(this, 1000);
            }
        };

        mClickListener = clickListener;
        this.sessionInfo = sessionInfo;
        this.fragment = fragment;
        videoContentPlayer = new VideoContentPlayer();
    }

    public Hashtable getMovieFileDataHashtable() {
        return movieFileDataHashtable;
    }

    /**
     * Ignores a second registration for the same title, so the first MovieFileData stays and is
     * the one onExit later closes.
     */
    public void putMovieFileData( String title, MovieFileData mfd) {
        if(movieFileDataHashtable.containsKey(title))
            return;
        movieFileDataHashtable.put( title, mfd);
    }
    public MovieFileData getMovieFileData( String title) {
        return movieFileDataHashtable.get(title);
    }


    /**
     * Returns the fragment's activity, which Android reports as null while the fragment is not
     * attached.
     */
    public Context getContext() {
        return fragment.getActivity();
    }


    /**
     * Starts a background rebuild of mValues from the session without scrolling. synchronized only
     * guards starting the task, because the rebuild itself runs later inside the AsyncTask.
     */
    public synchronized void updateChatMessages() {
        Log.e("CHAT", "----------- updateChatMessages doInBackground -------------");
        // Throwing and catching at once only writes the current call stack to the log; execution
        // always continues below.
        try {
            throw new Exception("updateChatMessages");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(sessionInfo == null){
            return;
        }
        // false tells the task not to scroll to the end after it applies the diff.
        new AsyckTaskClass().execute(false);
    }

    /**
     * Performs the same rebuild as updateChatMessages but passes true, so onPostExecute calls
     * setToBottom with the new item count.
     */
    public synchronized void updateChatMessagesBottom() {
        Log.e("CHAT", "----------- updateChatMessages doInBackground -------------");
        if(sessionInfo == null){
            return;
        }
        new AsyckTaskClass().execute(true);
    }


    /**
     * mValues empties at once. Clearing the recycled view pool and notifying RecyclerView happen
     * later, on mHandler's thread.
     */
    public void removeAllMessages(){
        mValues.clear();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                fragment.getListView().getRecycledViewPool().clear();
                notifyDataSetChanged();
            }
        });
    }

    /** The file message whose file has this path; playingFile's keys are such paths. */
    private MessageInfo getMessageInfo(String path){
        MessageInfo messageInfo = null;
        // Runs from the last index toward 0 and overwrites on each match. When several file
        // messages share the path, the one with the lowest index is returned; null means no
        // message matched.
        for(int i = mValues.size() -1; i >= 0; i--) {
            MessageInfo mi = (MessageInfo) mValues.get(i);
            File file = mi instanceof FileInfo ? FileLocation.getFile((FileInfo) mi) : null;
            if(file != null && file.getAbsolutePath().equals(path)){
                messageInfo = mi;
            }
        }
        return messageInfo;
    }

    public ArrayList<String> getMustRebind() {
        return mustRebind;
    }

    /**
     * Returns the live list rather than a copy, so changes made by callers reach the adapter
     * without any change notification.
     */
    public List getValues() {
        return mValues;
    }

    @Override
    public  int getItemCount() {
        return mValues.size();
    }

    /**
     * Casts without checking, so every entry of mValues, day labels included, must be a
     * MessageInfo.
     */
    public MessageInfo getItem(int position) {
        return (MessageInfo)mValues.get(position);
    }


    /**
     * Inflates one layout per view type, and image and video types share the image layouts. Any
     * type not listed, such as TYPING_TYPE or the -1 from getItemViewType, falls through to a
     * plain BaseHolder on the chatmessageright layout.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        ViewHolder viewHolder = null;
        // Returns before holderType is set and before setOnClickListeners runs, so call rows get
        // neither of them in this method.
        if(viewType == VIEW_CALL_TYPE){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chatcalls, parent, false);
            return new CallsHolder(view);
        }else {
            if (viewType == VIEW_BOTS_TYPE) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chatbots, parent, false);
                viewHolder =  new BotsViewHolder(view,sessionInfo);
            }else {
                if (viewType == VIEW_DAY_TYPE) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chatdayline, parent, false);
                    viewHolder =  new DayLabel(view);
                } else {
                    if (viewType == VIEW_LEFT_TEXT_TYPE) {
                        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chatmessagetextleft, parent, false);
                        viewHolder =  new TextViewHolder(view);
                    } else {
                        if (viewType == VIEW_RIGHT_TEXT_TYPE) {
                            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chatmessagetextright, parent, false);
                            viewHolder =  new TextViewHolder(view);
                        } else {
                            if (viewType == VIEW_LEFT_LOCATION_TYPE) {
                                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chatmessagelocleft, parent, false);
                                viewHolder =  new LocationViewHolder(view);
                            } else {
                                if (viewType == VIEW_RIGHT_LOCATION_TYPE) {
                                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chatmessagelocright, parent, false);
                                    viewHolder =  new LocationViewHolder(view);
                                } else {

                                    if (viewType == VIEW_LEFT_IMAGE_TYPE || viewType == VIEW_LEFT_VIDEO_TYPE) {
                                        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chatmessageimgleft, parent, false);
                                        viewHolder =  new ImageViewHolder(view);
                                    } else {
                                        if (viewType == VIEW_RIGHT_IMAGE_TYPE || viewType == VIEW_RIGHT_VIDEO_TYPE) {
                                            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chatmessageimgright, parent, false);
                                            viewHolder =  new ImageViewHolder(view);
                                        } else {

                                            if (viewType == VIEW_LEFT_AUDIO_TYPE) {
                                                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chatmessageplleft, parent, false);
                                                viewHolder =  new PlayerViewHolder(view);


                                            } else {
                                                if (viewType == VIEW_RIGHT_AUDIO_TYPE) {
                                                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chatmessageplright, parent, false);
                                                    viewHolder =  new PlayerViewHolder(view);

                                                } else {
                                                    if (viewType == VIEW_LEFT_FILE_TYPE) {
                                                        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chatmessagefileleft, parent, false);
                                                        viewHolder =  new FileViewHolder(view);

                                                    } else {
                                                        if (viewType == VIEW_RIGHT_FILE_TYPE) {
                                                            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chatmessagefileright, parent, false);
                                                            viewHolder = new FileViewHolder(view);
                                                        } else {
                                                            if (viewType == WEB_VIEW_LEFT_TYPE) {
                                                                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chatmessagelinkleft, parent, false);
                                                                viewHolder = new LinkViewHolder(view);
                                                            } else {
                                                                if (viewType == WEB_VIEW_RIGHT_TYPE) {
                                                                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chatmessagelinkright, parent, false);
                                                                    viewHolder =  new LinkViewHolder(view);
                                                                }else {
                                                                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chatmessageright, parent, false);
                                                                    viewHolder =  new BaseHolder(view);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }

        // Stored so that onBindViewHolder can choose the side and the binding path from the holder
        // itself instead of re-evaluating the item.
        viewHolder.holderType = viewType;
        // Each view that getAllChildren returns for the row gets one shared ClickListener.
        // onViewDetachedFromWindow removes these listeners and onViewAttachedToWindow sets them
        // again.
        if(viewHolder instanceof BaseHolder)
            setOnClickListeners((BaseHolder)viewHolder);

        return viewHolder;
    }

    /**
     * Fills the holder's shared fields first, then dispatches on holder class and holderType;
     * isRightSide is true only for the right-hand types. Any exception during binding is logged,
     * and the row stays bound as far as the code got.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = getItem(position);
        holder.position = position;
        holder.partiesSize = sessionInfo.getParties().size();
        holder.inSelectedMessage = inSelectedMessage(holder.mItem);
         // A bound message with a positive lifetime is registered as hidden, which starts or
         // restarts the one-second lifetime refresh; registering the same id again is ignored.
         if(holder.mItem.getLifetime() > 0){
             addHidenMessage(holder.mItem.getId());
        }

        try {
            if (holder instanceof CallsHolder) {
                 ((CallsHolder) holder).bind(holder.mItem);
            } else {
                if (holder instanceof DayLabel) {
                    ((DayLabel) holder).bind(holder.mItem);
                } else {
                    if (holder instanceof BotsViewHolder) {
                        ((BotsViewHolder) holder).bind();
                    } else {

                        // Link rows bind with whatever ClientUtils has cached for the message id.
                        // When nothing is cached, getLinkView fetches the preview on a new thread
                        // and bind receives null, so each such bind before the cache fills starts
                        // another fetch.
                        if (holder.holderType == WEB_VIEW_LEFT_TYPE || holder.holderType == WEB_VIEW_RIGHT_TYPE) {
                            holder.isRightSide = holder.holderType == WEB_VIEW_RIGHT_TYPE;
                            Object webData [] = ClientUtils.getLinkMessage(holder.mItem.getId());
                            if (webData == null) {
                                getLinkView(holder.mItem);
                            }
                            ((LinkViewHolder) holder).bind(webData);
                        } else {
                            if (holder.holderType == VIEW_LEFT_TEXT_TYPE || holder.holderType == VIEW_RIGHT_TEXT_TYPE) {

                                holder.isRightSide = holder.holderType == VIEW_RIGHT_TEXT_TYPE;
                                holder.bind();
                            } else {
                                if (holder.holderType == VIEW_LEFT_LOCATION_TYPE || holder.holderType == VIEW_RIGHT_LOCATION_TYPE) {

                                    holder.isRightSide = holder.holderType == VIEW_RIGHT_LOCATION_TYPE;
                                    // If the stored location text ends with the localized
                                    // chat_location string, the fragment is asked for an address
                                    // before binding. A null location string would throw here and
                                    // be logged by the catch below.
                                    String dataServer = ClientUtils.getLocationMessage(holder.mItem.getId());
                                    if(dataServer.endsWith(MobileApplication.getInstance().getResources().getString(R.string.chat_location)) )
                                         onLocationAddressRequest(holder.mItem);

                                    holder.bind();
                                } else {
                                    if (holder.holderType == VIEW_LEFT_FILE_TYPE || holder.holderType ==  VIEW_RIGHT_FILE_TYPE) {
                                        holder.isRightSide = holder.holderType == VIEW_RIGHT_FILE_TYPE;
                                        holder.bind();
                                    } else {
                                        if (holder.holderType == VIEW_LEFT_IMAGE_TYPE || holder.holderType == VIEW_RIGHT_IMAGE_TYPE ||
                                                holder.holderType == VIEW_LEFT_VIDEO_TYPE || holder.holderType == VIEW_RIGHT_VIDEO_TYPE ) {

                                            holder.isRightSide = holder.holderType == VIEW_RIGHT_IMAGE_TYPE || holder.holderType == VIEW_RIGHT_VIDEO_TYPE;
                                            holder.bind();

                                        } else {
                                            if (holder.holderType == VIEW_LEFT_AUDIO_TYPE || holder.holderType == VIEW_RIGHT_AUDIO_TYPE) {
                                                holder.isRightSide = holder.holderType == VIEW_RIGHT_AUDIO_TYPE;
                                                // Audio rows must hold a FileInfo; otherwise this
                                                // cast throws and the exception is logged.
                                                FileInfo msg = (FileInfo) holder.mItem;
                                                File filePlay = ClientSingleton.getClientConnector().getFile(msg);
                                                // With a local file, the holder gets the playback
                                                // state stored under its absolute path, which is
                                                // null if the file was never started. Without a
                                                // local file, it binds with null.
                                                if (filePlay != null) {
                                                    PlayingFile playingInfo = getPlayingFile(filePlay.getAbsolutePath());
                                                    ((PlayerViewHolder) holder).bind(playingInfo, filePlay);
                                                } else
                                                    ((PlayerViewHolder) holder).bind(null);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            MobileApplication.errorToLog(e);
        }

    }

    /**
     * Call, typing, menu and type-1001 items are checked first, whatever their direction. The rest
     * split on status: incoming statuses map to left types and every other status to right types.
     * Within a side, the link test precedes location, location precedes text, and text precedes
     * the file kinds. Content is read with startsWith, so these items need non-null content.
     */
    @Override
    public int getItemViewType(int position) {

        MessageInfo item = getItem(position);

        if(item.getType() == MessageInfo.MESSAGE_TYPE_CALL){
            return VIEW_CALL_TYPE;
        }

        if(item.getType() == MessageInfo.MESSAGE_TYPE_TYPING){
            return TYPING_TYPE;
        }

        if(item.getType() == MessageInfo.MESSAGE_TYPE_MENU){
            return VIEW_BOTS_TYPE;
        }

        if(item.getType() == 1001){
            return VIEW_DAY_TYPE;
        }

        if(item.getStatus() == MessageInfo.MESSAGE_INCOMING_NEW || item.getStatus() == MessageInfo.MESSAGE_INCOMING   ) {
            if(item.getType() == MessageInfo.MESSAGE_TYPE_FILE_LINK || isLink(item.getContent())) {
                return WEB_VIEW_LEFT_TYPE;
            }
            if(item.getType()  == MessageInfo.MESSAGE_TYPE_LOCATION ||
                    item.getContent().startsWith(ClientSingleton.LOCATION_PREFIX) ||
                    item.getContent().indexOf("/maps/search/") != -1
                    ) {
                return VIEW_LEFT_LOCATION_TYPE;
            }
            if (item.getType() == MessageInfo.MESSAGE_TYPE_TEXT ||
                    item.getType() == MessageInfo.MESSAGE_TYPE_TTS ||
                    item.getType() == MessageInfo.MESSAGE_TYPE_TEXT ||
                    item.getType() == MessageInfo.MESSAGE_TYPE_COMMAND ||
                    item.getType() == MessageInfo.MESSAGE_TYPE_CONF_ADD ||
                    item.getType() == MessageInfo.MESSAGE_TYPE_CONF_CHANGE ||
                    item.getType() == MessageInfo.MESSAGE_TYPE_CONF_REMOVE ||
                    item.getType() == MessageInfo.MESSAGE_TYPE_CONTACT)
            {
                return VIEW_LEFT_TEXT_TYPE;
            }

            // Files are classified by isImage, isVideo and isSound in that order; anything else
            // becomes a generic file row.
            if (item instanceof FileInfo) {
                FileInfo file = (FileInfo) item;
                if (file.isImage())
                    return VIEW_LEFT_IMAGE_TYPE;
                else if (file.isVideo())
                    return VIEW_LEFT_VIDEO_TYPE;
                else if (file.isSound())
                    return VIEW_LEFT_AUDIO_TYPE;
                else
                    return VIEW_LEFT_FILE_TYPE;
            }
        }else{
            // Outgoing commands take the left text layout. This check precedes the link test, so a
            // command containing a URL still shows as plain text.
            if(item.getType() == MessageInfo.MESSAGE_TYPE_COMMAND) {
                return VIEW_LEFT_TEXT_TYPE;
            }
            if(item.getType() == MessageInfo.MESSAGE_TYPE_FILE_LINK || isLink(item.getContent())) {
                return WEB_VIEW_RIGHT_TYPE;
            }
            // Unlike the incoming side, outgoing items are not tested for /maps/search/.
            if(item.getType()  == MessageInfo.MESSAGE_TYPE_LOCATION || item.getContent().startsWith(ClientSingleton.LOCATION_PREFIX)) {
                return VIEW_RIGHT_LOCATION_TYPE;
            }

            if (item.getType() == MessageInfo.MESSAGE_TYPE_TEXT ||
                    item.getType() == MessageInfo.MESSAGE_TYPE_TTS ||
                    item.getType() == MessageInfo.MESSAGE_TYPE_TEXT ||
                    item.getType() == MessageInfo.MESSAGE_TYPE_CONF_ADD ||
                    item.getType() == MessageInfo.MESSAGE_TYPE_CONF_CHANGE ||
                    item.getType() == MessageInfo.MESSAGE_TYPE_CONF_REMOVE ||
                    item.getType() == MessageInfo.MESSAGE_TYPE_CONTACT)
            {
                return VIEW_RIGHT_TEXT_TYPE;
            }

            if (item instanceof FileInfo) {
                FileInfo file = (FileInfo) item;
                if (file.isImage())
                    return VIEW_RIGHT_IMAGE_TYPE;
                else if (file.isVideo())
                    return VIEW_RIGHT_VIDEO_TYPE;
                else if (file.isSound())
                    return VIEW_RIGHT_AUDIO_TYPE;
                else
                    return VIEW_RIGHT_FILE_TYPE;
            }
        }
        // Non-file items that match none of the rules end here, and onCreateViewHolder turns the
        // -1 into a plain BaseHolder.
        return -1;
    }

    private boolean isLink(String text){
        if(!text.startsWith(ClientSingleton.LOCATION_PREFIX)) {
            if (text.indexOf("http://") != -1 || text.indexOf("https://") != -1 || text.indexOf("www.") != -1) {
                return true;
            }
        }
        return false;
    }




    /**
     * Forwards the avatar press only while the fragment reports its floating action button as
     * shown; otherwise the press is dropped.
     */
    public void onAvatarImagePress(ContactInfo info){
        if(fragment.isFabShown())
            mClickListener.onAvatarImagePress(info);
    }

    /**
     * Attaches a single ClickListener, bound to this holder, as both the click and the long-click
     * handler on every view that getAllChildren returns. A failure on one view is logged and the
     * remaining views are still processed.
     */
    private void setOnClickListeners(BaseHolder holder){
        ClickListener cl = new  ClickListener(holder);
         ArrayList<View> allChildren = MobileApplication.getInstance().getAllChildren(holder.mView);
        if(allChildren!= null)
            for(View view: allChildren){
                try{
                    view.setOnClickListener(cl);
                    view.setOnLongClickListener(cl);
                }catch (Exception e){
                    MobileApplication.errorToLog(e);
                }

        }

    }


    public void onLocationAddressRequest(MessageInfo item){
        fragment.onLocationAddressRequest(item);
    }

    /**
     * Returns a new list without duplicates, in selection order, so callers cannot change the
     * selection through it. If iterating the selection throws, the whole selection is dropped, the
     * listener is told 8, and an empty list is returned.
     */
    public List<MessageInfo> getSelectedMessages() {
        List<MessageInfo> selectedMessages = new ArrayList<MessageInfo>();
        if(this.selectedMessages.isEmpty())
            return selectedMessages;
        try {
            for (MessageInfo messageInfo : this.selectedMessages) {
                if (!selectedMessages.contains(messageInfo))
                    selectedMessages.add(messageInfo);
            }
        }catch (Exception e){
            unselectMessages(null);
            mClickListener.onMessageSelected(8);
            selectedMessages = new ArrayList<MessageInfo>();
        }
        return selectedMessages;
    }

    /**
     * Uses MessageInfo equality, the same test that long press uses to avoid adding an item twice.
     */
    public boolean inSelectedMessage(MessageInfo messageInfo){
        return this.selectedMessages.contains(messageInfo);
    }

    public PlayingFile getPlayingFile(String abs){
        return playingFile.get(abs);
    }


    /**
     * Reports the stored playback position for the path, or 0 when no entry exists for it.
     */
    @Override
    public int getCurrentPosition(String path) {
        PlayingFile pf = playingFile.get(path);
              if(pf != null)
                 return pf.current;

        return 0;
    }

    /**
     * Updates only paths that already have an entry, then rebinds the visible player row for that
     * path; unknown paths are ignored.
     */
    @Override
    public void setCurrentPosition(String path, int current) {
        PlayingFile pf = playingFile.get(path);
        if(pf != null){
            pf.current  = current;
            playingFile(path);
        }
    }

    /**
     * Creates the entry at position 0 on the first start. A later start keeps the stored position
     * but refreshes the duration and the playing flag. No row is rebound here.
     */
    @Override
    public void startPlaying(String path, int duration) {
        PlayingFile pf = playingFile.get(path);
        if(pf == null){
            pf = new PlayingFile();
            pf.current  = 0;
            playingFile.put(path,pf);
        }
        pf.playing = true;
        pf.duration = duration;
    }

    /**
     * Clears the playing flag and rebinds the visible row so its control reflects the stopped
     * state; paths with no entry are ignored.
     */
    @Override
    public void stopPlaying(String path) {
        PlayingFile pf = playingFile.get(path);
        if(pf != null){
            pf.playing = false;
            playingFile(path);
        }
    }

    /**
     * A null id is treated as "outgoing". For outgoing transfers, every FileInfo in
     * Foreground.filesLoadingList that is not yet in mValues is appended and inserted at the end,
     * and setToBottom(0) is called for each loading file. In every case the one-second transfer
     * refresh is restarted.
     */
    public void transferStarted(String id){
        MobileApplication.toLog(toString(), "transferStarted id=" + id);
        if(id == null)
            id = "outgoing";
        if(id.equals("outgoing") ){
            Enumeration<FileInfo> values = Foreground.filesLoadingList.elements();
            while (values.hasMoreElements()){
                FileInfo fileInfo = values.nextElement();

                // contains uses MessageInfo equality, so a file that is already shown is not
                // appended twice.
                if (!mValues.contains(fileInfo)) {
                    mValues.add(fileInfo);
                    notifyItemInserted(mValues.size() - 1);
                }
                fragment.setToBottom(0);
            }
        }
        transferFile();
    }

    /**
     * A non-null id only rebinds that row through reloadHolder, while a null id triggers a full
     * rebuild. When no file is loading any more, the refresh loop is cancelled and
     * stopTransfer("1") stops the loading state of any visible row whose id equals "1".
     */
    public void transferEnded(String id){
        MobileApplication.toLog(toString(), "transferEnded id=" + id);
        if(id != null){
            reloadHolder(id);
        }else{
            if(id == null || id.equals("outgoing") )
                updateChatMessages();
        }

        if(Foreground.filesLoadingList.isEmpty() ){
            transferFileHandler.removeCallbacks(updateTransferFile);
            stopTransfer("1");
        }
    }

    /**
     * Adds the id once and restarts the timer, so the first tick comes one second later. A
     * repeated id returns before the timer is touched.
     */
    public void addHidenMessage(String id){

        Log.e(getClass().getSimpleName(), "BroadcastContacts.ADD_HIDEN_MESSAGE " +  hidenMessages);
        if(hidenMessages.contains(id))
            return;
        hidenMessages.add(id);
        updateHidden();
    }

    /**
     * Removes every copy of the id and cancels the lifetime refresh once no hidden message is
     * left, then animates the row through removeMessage. A null id throws a NullPointerException
     * at the first comparison when the list is non-empty.
     */
    public void removeHidenMessage(String id){
        for(int i = hidenMessages.size()-1; i >= 0; i--){
            if(id.equals(hidenMessages.get(i))){
                hidenMessages.remove(i);
            }
        }
        if(hidenMessages.isEmpty()){
            updateHiddenHandler.removeCallbacks(updateHiddenMessages);
            stopTransfer("1");
        }
        removeMessage(id);
    }

    private int getItemHeight(View holderView){
        return  MobileApplication.getInstance().getItemHeight(holderView);
    }

    /**
     * Asks the listener to stop each file whose entry is marked playing and whose message can
     * still be found in mValues; the playing flags themselves are not changed here.
     */
    public void stopAllPlayingFiles(){
        PlayingFile playingInfo = null;
         if (!playingFile.isEmpty()) {
            Enumeration<String> keys = playingFile.keys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                playingInfo = playingFile.get(key);
                if (playingInfo != null && playingInfo.playing) {
                    MessageInfo messageInfo = getMessageInfo(key);
                    if (messageInfo != null && messageInfo instanceof FileInfo) {
                        File filePlay = FileLocation.getFile((FileInfo) messageInfo);
                        if (filePlay != null)
                            mClickListener.stopPlayFile(filePlay);
                    }

                }
            }

        }
    }

    /**
     * One instance per row, wired to all of the row's child views. It reads the holder's mItem at
     * click time, so it follows whatever item the holder was last bound to.
     */
    public class ClickListener implements View.OnClickListener, View.OnLongClickListener {

        private  ViewHolder holder;


        public ClickListener(ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            // While a selection exists, a tap only toggles this row off. When that empties the
            // selection, the listener is told 8.
            if (!selectedMessages.isEmpty()) {
                unselectMessages(holder);
               if(selectedMessages.isEmpty())
                   mClickListener.onMessageSelected(8);

            } else {
                if (mClickListener != null) {

                    // Sound files are played inline; every other item, including files that are
                    // not sound, goes to onListFragmentInteraction.
                    if(holder.mItem instanceof FileInfo && ((FileInfo)holder.mItem).isSound()) {
                        File filePlay = FileLocation.getFile((FileInfo) holder.mItem);
                        // A missing local file is fetched instead of played. The row shows
                        // loading, a FileListener is attached and loading is requested, and this
                        // tap ends without playback.
                        if (filePlay == null || !filePlay.exists()) {
                            try {
                                holder.loadingFile();
                                ((FileInfo) holder.mItem).addTransfrerListener(new FileListener());
                                ClientSingleton.getClientConnector().loadFile((FileInfo) holder.mItem);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        }

                        PlayingFile playingInfo = playingFile.get(filePlay.getAbsolutePath());

                        // Before toggling, every other path marked playing is stopped through the
                        // listener, so starting one file stops the others.
                        if (!playingFile.isEmpty()) {
                            Enumeration<String> keys = playingFile.keys();
                            while (keys.hasMoreElements()) {
                                String key = keys.nextElement();
                                if (key.equals(filePlay.getAbsolutePath()))
                                    continue;
                                PlayingFile pi = playingFile.get(key);
                                if (pi != null && pi.playing) {
                                    MessageInfo messageInfo = getMessageInfo(key);
                                    if (messageInfo != null && messageInfo instanceof FileInfo) {
                                        try {
                                            File currentPlay = ClientSingleton.getClientConnector().getFile((FileInfo) messageInfo);
                                            if (currentPlay != null)
                                                mClickListener.stopPlayFile(currentPlay);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }

                        // Toggle example: an entry with playing true becomes false and the file is
                        // stopped, and a false entry becomes true and the file is played. With no
                        // entry yet, the file is played.
                        if(playingInfo != null)
                            playingInfo.playing = !playingInfo.playing;

                        if(playingInfo == null || playingInfo.playing) {
                            mClickListener.playWavFile(filePlay);
                        }else {
                            mClickListener.stopPlayFile(filePlay);
                        }
                    }else{
                        mClickListener.onListFragmentInteraction(holder.mItem);
                    }



                }
            }
        }

        /**
         * Returns true in every case, which consumes the long press so that no click follows it.
         */
        @Override
        public boolean onLongClick(View v) {


            // Day labels, call rows and conference-removal messages cannot be selected.
            if(!(holder instanceof DayLabel) && !(holder instanceof CallsHolder) && holder.mItem.getType() != MessageInfo.MESSAGE_TYPE_CONF_REMOVE) {
                if (mClickListener != null && fragment.getActivity() instanceof ChatActivity) {

                    // The listener is told 0 only while the message menu is not yet visible.
                    if (!((ChatActivity) fragment.getActivity()).isMessageMenuVisible()) {
                        mClickListener.onMessageSelected(0);
                    }

                    // The shadow is sized to the row's height before selectMessage animates it in.
                    // The cast requires the holder to be a BaseHolder.
                    if (!selectedMessages.contains(holder.mItem)) {
                        selectedMessages.add(holder.mItem);
                        ((BaseHolder) holder).llShadow.getLayoutParams().height = MobileApplication.getInstance().getItemHeight(((BaseHolder) holder).mView);
                    }
                    selectMessage();
                }
            }
            return true;
        }
    }

    /**
     * Finds the first visible row whose file path equals the given path, rebinds it with the
     * current playback state, and stops after that row.
     */
    private void playingFile(String file) {

        if (fragment.getListView() == null)
            return;
        LinearLayoutManager mLayoutManager = (LinearLayoutManager) fragment.getListView().getLayoutManager();
        int i = 0;
        View view = null;
        for (int k = mLayoutManager.findFirstVisibleItemPosition(); k <= mLayoutManager.findLastVisibleItemPosition(); k++) {
             view = mLayoutManager.getChildAt(i++);
            if((view) == null)
                continue;
            ViewHolder holder = (ViewHolder) fragment.getListView().getChildViewHolder(view);
            if(holder == null  || !(holder instanceof BaseHolder))
                continue;
            BaseHolder vh = (BaseHolder) fragment.getListView().getChildViewHolder(view);
            if (vh != null) {
                if(vh.mItem instanceof FileInfo) {
                    File filePlay = FileLocation.getFile((FileInfo) vh.mItem);
                    if (filePlay != null && file.equals(filePlay.getAbsolutePath())) {
                        if(vh instanceof PlayerViewHolder) {
                            ((PlayerViewHolder) vh).bind(getPlayingFile(filePlay.getAbsolutePath()),filePlay);
                        }else{
                            ((PlayerViewHolder) vh).bind(null);
                        }
                        break;
                    }
                }
            }
        }
    }


    /**
     * Calls stopLoading on each visible BaseHolder whose message id equals the given id. Rows
     * outside the visible range keep their state until they are bound again.
     */
    private void stopTransfer(String id){
        int i = 0;
        View view = null;
        LinearLayoutManager mLayoutManager = (LinearLayoutManager) fragment.getListView().getLayoutManager();

        for (int k = mLayoutManager.findFirstVisibleItemPosition(); k <= mLayoutManager.findLastVisibleItemPosition(); k++) {
            view = mLayoutManager.getChildAt(i++);

            if(view == null)
                continue;

            if(!(fragment.getListView().getChildViewHolder(view) instanceof BaseHolder))
                continue;
            BaseHolder vh = (BaseHolder) fragment.getListView().getChildViewHolder(view);
            if(id.equals(vh.mItem.getId())) {
                vh.stopLoading();
            }
        }
    }

    /**
     * Cancelling before posting leaves a single pending copy of the refresh, so repeated calls do
     * not multiply the one-second ticks.
     */
    private void transferFile(){
        transferFileHandler.removeCallbacks(updateTransferFile);
        transferFileHandler.postDelayed(this.updateTransferFile,1000);
    }

    /**
     * Same cancel-then-post step for the lifetime refresh, so adding several hidden messages keeps
     * one pending tick.
     */
    private void updateHidden(){
        updateHiddenHandler.removeCallbacks(updateHiddenMessages);
        updateHiddenHandler.postDelayed(this.updateHiddenMessages,1000);
    }

    /**
     * On a new thread, closes all movie data and stops the animation on visible selected rows that
     * are still outgoing-new. On the calling thread, it stops playing files, runs
     * stopTransfer("1") and cancels both one-second loops.
     */
    public void onExit(){
        Log.e("ChatListAdapter","onExit");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Enumeration values = movieFileDataHashtable.elements();
                while (values.hasMoreElements()) {
                    MovieFileData movieFileData = (MovieFileData) values.nextElement();
                    movieFileData.closeMovie();
                }
                View view = null;
                int i = 0;
                LinearLayoutManager mLayoutManager =  (LinearLayoutManager) fragment.getListView().getLayoutManager();
                for(int k = mLayoutManager.findFirstVisibleItemPosition(); k <= mLayoutManager.findLastVisibleItemPosition(); k++) {
                     view = mLayoutManager.getChildAt(i++);
                    if(view!= null){
                        if(fragment.getListView().getChildViewHolder(view) == null)
                            continue;
                        if(!(fragment.getListView().getChildViewHolder(view) instanceof BaseHolder))
                            continue;
                        BaseHolder vh = (BaseHolder) fragment.getListView().getChildViewHolder(view);
                        if(!selectedMessages.contains(vh.mItem))
                            continue;
                        if (vh != null && vh.mItem != null )
                            if(vh.mItem.getStatus() == MessageInfo.MESSAGE_OUTGOING_NEW && vh.tvMessage != null)
                                vh.stopAnimated();
                    }
                }
            }
        }).start();

        stopAllPlayingFiles();
        stopTransfer("1");
        updateHiddenHandler.removeCallbacks(updateHiddenMessages);
        transferFileHandler.removeCallbacks(updateTransferFile);
    }


    /**
     * Rebinds the visible row whose message id matches. A null id or a missing list view does
     * nothing, and off-screen rows pick up the status on their next bind.
     */
    public void updateMessageStatus(String id) {
        if(fragment.getListView() == null )
            return;
        if(id == null)
            return;
        View view = null;
        int i = 0;
        LinearLayoutManager mLayoutManager = (LinearLayoutManager) fragment.getListView().getLayoutManager();
        for (int k = mLayoutManager.findFirstVisibleItemPosition(); k <= mLayoutManager.findLastVisibleItemPosition(); k++) {
            view = mLayoutManager.getChildAt(i++);
            if (view == null)
                continue;
            if (!(fragment.getListView().getChildViewHolder(view) instanceof BaseHolder))
                continue;
            BaseHolder vh = (BaseHolder) fragment.getListView().getChildViewHolder(view);
            if (id.equals(vh.mItem.getId()))
                vh.bind();
        }
    }

    /**
     * Rebinds each visible selected row, then clears the whole selection and hides the shadows.
     */
    public void setStarMessages(){


        if(fragment.getListView() == null )
            return;

        View view = null;
        int i = 0;
        LinearLayoutManager mLayoutManager =  (LinearLayoutManager) fragment.getListView().getLayoutManager();
        for(int k = mLayoutManager.findFirstVisibleItemPosition(); k <= mLayoutManager.findLastVisibleItemPosition(); k++) {

            view = mLayoutManager.getChildAt(i++);
            if (view == null)
                continue;
            if (fragment.getListView().getChildViewHolder(view) == null)
                continue;
            if (!(fragment.getListView().getChildViewHolder(view) instanceof BaseHolder))
                continue;

            BaseHolder vh = (BaseHolder) fragment.getListView().getChildViewHolder(view);
            if (vh != null && vh.mItem != null && selectedMessages.contains(vh.mItem))
                vh.bind();
        }
        unselectMessages(null);
    }

    /**
     * Animates in the shadow of each visible selected row whose shadow is still GONE, sizing it to
     * the row first. If the animation throws, the shadow is shown without it.
     */
    private void selectMessage(){
        if(fragment.getListView() == null )
            return;
        View view;
        int i = 0;
        LinearLayoutManager mLayoutManager =  (LinearLayoutManager) fragment.getListView().getLayoutManager();
        for(int k = mLayoutManager.findFirstVisibleItemPosition(); k <= mLayoutManager.findLastVisibleItemPosition(); k++) {
            view = mLayoutManager.getChildAt(i++);
            if(view!= null){
                if(!(fragment.getListView().getChildViewHolder(view) instanceof BaseHolder))
                    continue;
                BaseHolder vh = (BaseHolder) fragment.getListView().getChildViewHolder(view);
                if(selectedMessages.contains(vh.mItem) &&  vh.llShadow.getVisibility() == View.GONE ) {
                    vh.llShadow.getLayoutParams().height = getItemHeight(view);
                    try {
                        animateView(vh.llShadow, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        vh.llShadow.setVisibility(View.VISIBLE);
                    }
                }
             }
        }
    }

    /**
     * With null, hides the shadow on every visible row and then empties the selection. With a
     * holder, only the visible row with the same message id is handled, and its item leaves the
     * selection only if that shadow was visible and the animation started without an exception.
     */
    public void unselectMessages(ViewHolder viewHolder){

        if(selectedMessages.isEmpty())
            return;

        if(fragment.getListView() == null)
            return;

        View view;
        int i = 0;
        LinearLayoutManager mLayoutManager =  (LinearLayoutManager) fragment.getListView().getLayoutManager();
        for(int k = mLayoutManager.findFirstVisibleItemPosition(); k <= mLayoutManager.findLastVisibleItemPosition(); k++) {
            view = mLayoutManager.getChildAt(i++);
            if(view != null){

                if(!(fragment.getListView().getChildViewHolder(view) instanceof BaseHolder))
                    continue;
                BaseHolder vh = (BaseHolder) fragment.getListView().getChildViewHolder(view);

                // Without a holder every selected message is unselected, otherwise only the given one
                if(viewHolder == null || vh.mItem.getId().equals(viewHolder.mItem.getId())){
                    if (vh.llShadow != null && vh.llShadow.getVisibility() == View.VISIBLE) {

                        try {
                            vh.llShadow.getLayoutParams().height = 0;
                            animateView(vh.llShadow, false);
                            // Removal is tied to this path, so a row whose shadow was already
                            // hidden, or which is off screen, stays selected.
                            if(viewHolder != null ) {
                                selectedMessages.remove(vh.mItem);
                            }

                        } catch (Exception e) {
                            // On failure the shadow is hidden directly, without animation.
                            vh.llShadow.setVisibility(View.GONE);
                        }
                    }
                }
             }
        }
        // The full clear also drops selected messages that were not on screen.
        if(viewHolder == null)
            selectedMessages.clear();
    }

    public void repaintOriginatorView(ContactInfo info){
       if(fragment.getListView() == null )
            return;

        View view;
        int i = 0;
        LinearLayoutManager mLayoutManager =  (LinearLayoutManager) fragment.getListView().getLayoutManager();
        for(int k = mLayoutManager.findFirstVisibleItemPosition(); k <= mLayoutManager.findLastVisibleItemPosition(); k++) {

            if(!selectedMessages.contains(k))
                continue;

            view = mLayoutManager.getChildAt(i++);
           if(view!= null){

                if(fragment.getListView().getChildViewHolder(view) == null)
                    continue;

                if(!(fragment.getListView().getChildViewHolder(view) instanceof BaseHolder))
                    continue;
                BaseHolder vh = (BaseHolder) fragment.getListView().getChildViewHolder(view);
                // Rows from other senders, or rows whose message has no sender id, are skipped.
                if(vh.mItem.getSenderId() == null || !vh.mItem.getSenderId().equals(info.getUserID()))
                    continue;

                // With exactly one party in the session the originator label is emptied; otherwise
                // it shows the contact's name.
                if(sessionInfo.getParties().size() == 1)
                    vh.tvOriginator.setText("");
                else {
                    if (info != null)
                        vh.tvOriginator.setText(info.getName());
                }
                try {
                    MobileApplication.getInstance().getImageCache().getContactInfoAvatar(info);
                } catch (Exception e) {
                    MobileApplication.errorToLog(e);
                }
                // Stops after the first row handled.
                return;
            }
        }
    }

    /**
     * Posts UI work from callbacks and worker threads. It is a field initializer, so it is set
     * before the constructor body runs, like the other fields.
     */
    private Handler mHandler = new Handler();

    /**
     * Accepts either a MessageInfo or its id string; any other non-null type throws
     * ClassCastException on the cast, and null matches no row. The method finds the visible row
     * with that id and posts a type-specific rebind to mHandler, so the rebind runs on the
     * handler's thread even when called from a worker thread.
     */
    @Override
    public void reloadHolder(final Object messageOrId) {

        String id = null;
        if(messageOrId  instanceof MessageInfo)
            id = ((MessageInfo)messageOrId).getId();
        else
            id =(String)messageOrId;

        if(fragment.getListView() == null )
            return;
        View view;
        int i = 0;
         MyLinearLayoutManager mLayoutManager = (MyLinearLayoutManager) fragment.getListView().getLayoutManager();

        for(int k =  mLayoutManager.findFirstVisibleItemPosition(); k <=  mLayoutManager.findLastVisibleItemPosition(); k++) {
             view = mLayoutManager.getChildAt(i++);


            if(view!= null){

                if(fragment.getListView().getChildViewHolder(view) == null)
                    continue;

                if(!(fragment.getListView().getChildViewHolder(view) instanceof BaseHolder))
                    continue;
                 final BaseHolder holder = (BaseHolder) fragment.getListView().getChildViewHolder(view);

                if (holder != null && holder.mItem.getId() != null && id != null &&  holder.mItem.getId().equals(id)) {

                    // Only image, player, location and link holders are rebound; other holder
                    // kinds with a matching id are left unchanged.
                    mHandler.post( new Runnable() {
                        @Override
                        public void run() {
                            if (holder instanceof ImageViewHolder) {
                                holder.bind();
                            } else {
                                if (holder instanceof PlayerViewHolder) {
                                    FileInfo msg = (FileInfo) holder.mItem;
                                    try {
                                        File filePlay = ClientSingleton.getClientConnector().getFile(msg);
                                        if (filePlay != null) {
                                            PlayingFile playingInfo = getPlayingFile(filePlay.getAbsolutePath());
                                            ((PlayerViewHolder) holder).bind(playingInfo,filePlay);
                                        } else
                                            ((PlayerViewHolder) holder).bind(null);
                                    } catch (Exception e) {
                                        ((PlayerViewHolder) holder).bind(null);
                                        e.printStackTrace();
                                    }
                                } else {
                                    if (holder instanceof LocationViewHolder) {
                                        ((LocationViewHolder) holder).bind();

                                    }else{
                                        // A link row is rebound only once preview data has been
                                        // cached for its id.
                                        if (holder instanceof LinkViewHolder) {
                                            Object webData [] = ClientUtils.getLinkMessage(holder.mItem.getId());
                                            if(webData != null)
                                                ((LinkViewHolder) holder).bind(webData);
                                        }
                                    }
                                }

                            }
                        }
                    });
                    // Only the first matching visible row is reloaded.
                    return;
                }
            }
            // Reached for visited positions whose row did not match, unless a continue above
            // skipped the rest of the iteration.
            MobileApplication.toLog(ChatListViewAdapterR.this.getClass().getSimpleName(),"reloadHolder Override "+ messageOrId);
        }
    }

    /**
     * Rebinds the first visible selected row that is still an outgoing-new message and stops
     * there. If no such row exists, the whole list is refreshed through a posted
     * notifyDataSetChanged.
     */
    public void reloadHolder() {

        if(fragment.getListView() == null )
            return;

        View view;
        int i = 0;
        LinearLayoutManager mLayoutManager =  (LinearLayoutManager) fragment.getListView().getLayoutManager();
        for(int k = mLayoutManager.findFirstVisibleItemPosition(); k <= mLayoutManager.findLastVisibleItemPosition(); k++) {

            view = mLayoutManager.getChildAt(i++);


            if(view!= null){

                if(fragment.getListView().getChildViewHolder(view) == null)
                    continue;

                if(!(fragment.getListView().getChildViewHolder(view) instanceof BaseHolder))
                    continue;

                BaseHolder vh = (BaseHolder) fragment.getListView().getChildViewHolder(view);
                if(!selectedMessages.contains(vh.mItem))
                    continue;
                if (vh != null && vh.mItem != null)
                    if(vh.mItem.getStatus() == MessageInfo.MESSAGE_OUTGOING_NEW) {
                        MobileApplication.toLog(ChatListViewAdapterR.this.getClass().getSimpleName(), "reloadHolder "+ vh.mItem);
                        vh.bind();
                        return;
                    }
            }
        }
        mHandler.post( new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }


    /**
     * Rebuilds the row list off the UI thread. The Boolean parameter is the scroll-to-bottom flag,
     * and the resulting list goes to onPostExecute to replace mValues.
     */
    class AsyckTaskClass extends AsyncTask<Boolean,Void,List<MessageInfo>> {

        boolean toBottom;
        ObjectDiffUtilCallback objectDiffUtilCallback;

        @Override
        protected List<MessageInfo> doInBackground(final Boolean... params) {

            // Kept in a field because onPostExecute needs the flag after the background work.
            toBottom = params[0];
            List<MessageInfo> list = new ArrayList<MessageInfo>();
            List<MessageInfo> tmpList = new ArrayList<MessageInfo>();
            // Copied first so that the walk below works on a snapshot of the session's messages.
            tmpList.addAll(sessionInfo.getMessages());
            MobileApplication.toLog("CHAT", "updateChatMessages list=" + tmpList.size());
             String currentDate = "";

            // Walks the session's messages from the last index to the first and appends each one,
            // so mValues holds them in reverse session order. When the date changes, a day item
            // carrying the previous date is appended, plus one more after the loop, so each run of
            // same-day messages is followed by its label. Example with dates D2, D2, D1 in walk
            // order: m, m, Day(D2), m, Day(D1).
            for (int i = tmpList.size() - 1; i >= 0; i--) {
                try {
                    MessageInfo vi = tmpList.get(i);
                    // Typing indicators are left out of the rebuilt list.
                    if(vi.getType() == MessageInfo.MESSAGE_TYPE_TYPING)
                        continue;
                    // Each new incoming message starts its own thread that sends a delivery report
                    // for the session.
                    if (vi.getStatus() == MessageInfo.MESSAGE_INCOMING_NEW) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                SendRequest.sendDeliveryReport(fragment.getActivity(), sessionInfo);
                            }
                        }).start();
                        String content = vi.getContent();
                        if (!Constants.CAM1_PHOTO_REQUEST.equals(content)) {
                            Constants.CAM2_PHOTO_REQUEST.equals(content);
                        }
                    }

                    // Messages are grouped by equality of the string getDateWithMonthString
                    // returns for their local time.
                    String messageDate = MobileApplication.getInstance().getDateWithMonthString(ClientSingleton.getClientConnector().getLocalTime(vi.getTime()));
                    if (currentDate != "") {
                        if (!currentDate.equals(messageDate)) {
                            list.add(new MessageInfoDay(currentDate));
                            currentDate = messageDate;
                        }
                    } else {
                        currentDate = messageDate;
                    }
                    list.add(vi);
                } catch (Exception e) {
                    // A message that throws while being processed is logged and may be missing
                    // from the list; the loop continues with the next one.
                    MobileApplication.errorToLog(e);
                }
            }
            // The closing label is added only when at least one message was kept.
            if (currentDate.length() > 0 && list.size() > 0)
                list.add(list.size(), new MessageInfoDay(currentDate));

            // The diff compares the current mValues with the new list on the background thread.
            // mValues is not replaced until onPostExecute, so the adapter must still hold that old
            // list when the diff is dispatched.
            objectDiffUtilCallback = new ObjectDiffUtilCallback(mValues,(List) list);
            productDiffResult = DiffUtil.calculateDiff(objectDiffUtilCallback);
            return list;
        }

        @Override
        protected void onPreExecute() {
            MobileApplication.toLog("CHAT", "onPreExecute ");
            // The progress bar is shown only when loading into an empty list; onPostExecute hides
            // it again.
            if (mValues.size() == 0)
                fragment.setProgressBarVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(List<MessageInfo> messageInfos) {
            fragment.setProgressBarVisibility(View.GONE);
            if (messageInfos == null)
                return;

            // The list changes on the UI thread, together with the notification of the change.
            mValues.clear();
            mValues.addAll(messageInfos);
            // Discards the recycled holders of the old list before the diff is dispatched.
            fragment.getListView().getRecycledViewPool().clear();
            // Scrolls to the new size only for updateChatMessagesBottom requests; the diff is
            // dispatched afterwards.
            if (toBottom) {
                fragment.setToBottom(mValues.size());
            }
            // Dispatching after mValues is replaced gives RecyclerView item-level insert, remove,
            // move and change notifications instead of a full refresh.
            productDiffResult.dispatchUpdatesTo(ChatListViewAdapterR.this);

            Log.e("CHAT", "----------- updateChatMessages doInBackground load -------------" + mValues.size());
        }
    }

    /**
     * Slides the view in from the left when mode is true, or out to the right when it is false,
     * over 300 ms. The view is set VISIBLE or GONE only when the animation ends. Callers catch
     * exceptions and then set the visibility directly.
     */
    private void animateView(View view, final boolean mode){
        Animation pushLeftAnimation = AnimationUtils.loadAnimation(fragment.getActivity(),
                mode ?  android.R.anim.slide_in_left : android.R.anim.slide_out_right
               );
        pushLeftAnimation.setDuration(300);
        pushLeftAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                MobileApplication.toLog(toString(),"onAnimationEnd mode="+mode);
                view.setVisibility(mode ? View.VISIBLE : View.GONE);

             }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        view.invalidate();
        view.requestLayout();
        view.startAnimation(pushLeftAnimation);
    }


    /**
     * Every position reports the same id, 0.
     */
    @Override
    public  long getItemId(int position) {
        return 0;
    }

    /**
     * Finds the first item with this id and slides its visible row out to the right over 500 ms.
     * The item stays in mValues, and the row is made visible again once the animation ends. Items
     * that are not found, or whose row is not attached, are left alone.
     */
    public void removeMessage(String id){
        int k = 0;
        MessageInfo messageInfo = null;
        for(k = 0; k < getItemCount(); k++) {
            messageInfo = getItem(k);
            if(messageInfo.getId() != null && messageInfo.getId().equals(id))
                break;
        }
        // Without this reset, messageInfo would still hold the last item examined when no id
        // matched.
        if (k >= getItemCount())
            messageInfo = null;
        if (messageInfo != null) {
            // Converts the adapter index into a child index of the list view; for example, item 12
            // with first visible position 9 is child 3.
            int position = k - ((LinearLayoutManager) fragment.getListView().getLayoutManager()).findFirstVisibleItemPosition();
            fixedPosition = k;
            final View view = fragment.getListView().getChildAt(position);
            if (view != null) {
                try {

                    Animation pushLeftAnimation = AnimationUtils.loadAnimation(fragment.getActivity(),
                            android.R.anim.slide_out_right
                    );
                    pushLeftAnimation.setDuration(500);
                    pushLeftAnimation.setAnimationListener(new Animation.AnimationListener() {
                        // The row is hidden while the slide-out plays and restored through
                        // mHandler once the animation ends.
                        public void onAnimationStart(Animation animation) {
                            if (view != null)
                                view.setVisibility(View.GONE);
                        }

                        public void onAnimationEnd(Animation animation) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (view != null) {
                                        view.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    fragment.getListView().getChildAt(position).startAnimation(pushLeftAnimation);
                } catch (Exception e) {
                    // If the animation cannot start, the row is restored and the list is rebuilt
                    // from the session.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                                updateChatMessages();
                            }
                        }
                    });
                }
            }
        }
    }

    public void transferProgress(String id) {

    }

    public void onResume() {

    }

    /**
     * Image rows refresh their picture on attach, and other BaseHolder rows run avatarOnAttach.
     * Both get back the click listeners that onViewDetachedFromWindow removed. Exceptions are
     * swallowed, so the call always reaches the superclass.
     */
    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        try {
            if(holder instanceof ImageViewHolder) {
                ((ImageViewHolder) holder).updateImage();
                setOnClickListeners((ImageViewHolder) holder);
            }else if(holder instanceof BaseHolder) {
                ((BaseHolder) holder).avatarOnAttach();
                setOnClickListeners((BaseHolder)holder);
            }
        } catch (Exception e) {
        }
        super.onViewAttachedToWindow(holder);

    }


    /**
     * For BaseHolder rows, runs avatarOnAttach and strips the click and long-click listeners from
     * every child view; the next attach restores them.
     */
    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {

          if(holder instanceof BaseHolder){

            ((BaseHolder) holder).avatarOnAttach();
            ArrayList<View> allChildren = MobileApplication.getInstance().getAllChildren(((BaseHolder) holder).mView);
            if(allChildren!= null)
                for(View view: allChildren){
                    try{
                        view.setOnClickListener(null);
                        view.setOnLongClickListener(null);
                    }catch (Exception e){
                        MobileApplication.errorToLog(e);

                }

            }
        }

        super.onViewDetachedFromWindow(holder);
    }

    /**
     * On a new thread, builds the three-slot preview for a link message. Content containing
     * "youtu" goes to the oEmbed lookup; other content, or a failed lookup, goes to a scrape of
     * the first URL. A non-null result has its image downloaded into the image cache under the
     * message id and is stored with ClientUtils.setLinkMessage, and the row is reloaded 300 ms
     * later through mHandler.
     */
    private void getLinkView( final MessageInfo messageInfo){

        new Thread(new Runnable() {
            @Override
            public void run() {
                String content = null;
                String id = null;
                try {

                    content = messageInfo.getContent();
                    id = messageInfo.getId();
                    String title [] = null;

                     // The whole message content is passed as the video URL.
                     if(content.indexOf("youtu") != -1){
                        title = getYoutubeData(content);
                    }


                    // A null from the oEmbed lookup, or non-YouTube content, falls back to
                    // scraping the page.
                    if(title == null) {
                         String url = getUrl(content);
                        title = getTitles(url);
                    }

                    if(title != null) {
                        // Only a non-empty image URL is downloaded. A failed download leaves the
                        // cache unchanged, and the text fields are still stored.
                        if(title[ChatListViewAdapterR.WEB_IMAGE] != null && title[ChatListViewAdapterR.WEB_IMAGE].length() != 0){
                            Bitmap bitmap = getImageBitmap(title[ChatListViewAdapterR.WEB_IMAGE]);
                            if(bitmap != null)
                                MobileApplication.getInstance().getImageCache().putBitmap(id,bitmap);
                        }
                        // Storing the array is what lets onBindViewHolder and reloadHolder bind
                        // the row without fetching again.
                        ClientUtils.setLinkMessage(id,title);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    reloadHolder(messageInfo);
                                }catch (Exception e){
                                    MobileApplication.errorToLog(e);
                                }
                            }
                        },300);
                    }
                } catch (Exception e) {
                    MobileApplication.errorToLog(e);
                }
            }
        }).start();
    }


    private String getUrl(String link) {
        int javopen = -1;
        javopen = link.indexOf("http://");
        if(javopen == -1){
            javopen = link.indexOf("https://");
            if(javopen == -1){
                javopen = link.indexOf("www.");
                if(javopen == -1){
                    return null;
                }
            }
        }

        int end = link.indexOf(" ");
        if(javopen != 0 || end != -1){
            if(end != -1){
                if(javopen < end){
                    link  = link.substring(javopen, end);
                }else{
                    link  = link.substring(end);
                }
            }else{
                link = "";
            }
        }
        if(link.indexOf("/www.") == -1)
            link = link.replace("www.","http://");
        link = link.trim();
        return link;
    }

    /**
     * Downloads and parses the page with Jsoup. The title comes from the page title, the
     * description from og:description or a meta description, and the image from og:image, a meta
     * name containing image, or the first suitable img. Returns null when the download or parse
     * throws before the array is created; later failures return the array as filled so far.
     */
    private  String [] getTitles(String url) {
        String description = null;
        String image = null;
        String data [] = null;
        try {

            Document document = Jsoup.connect(url).get();
            Elements elements = document.head().getElementsByAttribute("property");
            data = new String[WEB_DATA_SIZE];
            data[WEB_TITLE] = document.title();
             for (Element el : elements) {
                String content = el.getElementsByAttribute("property").toString();
                // Drops the last two characters of the element's HTML and keeps the text after the
                // last quote. Example: <meta property="og:description" content="Hi"> loses "> to
                // end in content="Hi and yields Hi. This works when content is the last attribute,
                // and later og:description tags overwrite earlier ones.
                if(content.indexOf("og:description") != -1 ){
                    content = content.substring(0,content.length()-2);
                    description = content.substring(content.lastIndexOf("\"") + 1);
                }else {
                     // Only the first og:image is kept, because later matches are skipped once
                     // image is set.
                     if(content.indexOf("og:image") != -1 && image == null){
                        content = content.substring(0,content.length()-2);
                        String firstImage = content.substring(content.lastIndexOf("\"") + 1);
                        image = firstImage;
                    }
                }
             }
            if(description != null) {
                data[WEB_DESCRIPTION] = description;
            }else {
                 // Fallback for pages without og:description. The last meta tag whose name
                 // contains description supplies the text, which may stay null.
                 Elements metaOgTags = document.select("meta");
                for (Element tag : metaOgTags) {
                     if(tag.attr("name").indexOf("description") != -1){
                         description = tag.attr("content");
                    }
                }
                data[WEB_DESCRIPTION] = description;
            }
            if(image != null) {
                data[WEB_IMAGE] = image;
                return data;
            }

            // Without og:image, the last meta tag whose name contains image supplies the URL.
            Elements metaOgTags = document.select("meta");
            for (Element tag : metaOgTags) {

                if(tag.attr("name").indexOf("image") != -1){
                     image = tag.attr("content");
                }
            }
            if(image != null) {
                data[WEB_IMAGE] = image;
                return data;
            }

            // Last resort: the first img that passes the host filter. The image slot stays null if
            // none qualifies.
            image = getFirstImage(document);
            if(image!= null)
                data[WEB_IMAGE] = image;
            return data;
        }catch (ExceptionInInitializerError e){
            // These linkage errors are caught alongside ordinary exceptions, so a failure returns
            // whatever data holds instead of propagating out of getLinkView's thread.
            e.printStackTrace();
        }
        catch (NoClassDefFoundError e){
            e.printStackTrace();
        }
        catch (Exception e){
            MobileApplication.errorToLog(e);
        }
        return data;
    }

    /**
     * Opens the URL, decodes the stream into a Bitmap and closes the streams. Returns null when
     * any step throws or BitmapFactory cannot decode the data.
     */
    private Bitmap getImageBitmap(String url) {
         Bitmap bm = null;
        try {
            URL aURL = new URL(url);
            URLConnection conn = aURL.openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            bm = BitmapFactory.decodeStream(bis);
            bis.close();
            is.close();
        } catch (Exception e) {
            MobileApplication.errorToLog(e);
        }
        return bm;
    }

    /**
     * Aspect ratio as width over height in double arithmetic; for example, 200 by 100 gives 2.0. A
     * zero height gives Infinity, or NaN when the width is also 0.
     */
    private double getWidth(Bitmap bm){
        int height = bm.getHeight();
        int width = bm.getWidth();
        return (double) width / height;
    }

    /**
     * Returns the absolute URL of the first img whose resolved src does not contain
     * doubleclick.net, feedburner.com, feedsportal.com or ads. Returns null when no image
     * qualifies or an exception occurs.
     */
    private String getFirstImage(Document document){
        try {
            Elements media = document.getElementsByTag("img");

            for (org.jsoup.nodes.Element src : media) {
                if (src.absUrl("src").contains("doubleclick.net")
                        || src.absUrl("src").contains("feedburner.com")
                        || src.absUrl("src").contains("feedsportal.com")
                        || src.absUrl("src").contains("ads")) {
                    continue;
                }
                System.out.println("src attribute is : " + src.absUrl("src") + "");
                return src.absUrl("src");
            }
        }catch (Exception e){
            MobileApplication.errorToLog(e);
        }

        return null;
    }

    /**
     * Queries the YouTube oEmbed endpoint with the given text as the url parameter and maps title,
     * author_name and thumbnail_url into the title, description and image slots. Returns null if
     * the request or the JSON parse fails before the array exists. A failure after that returns a
     * partly filled array, which getLinkView treats as a result and does not replace with a page
     * scrape. The connection manager is shut down after both success and a caught failure.
     */
    public String[] getYoutubeData(String videoId) {

        String urlStr = videoId;
        HttpClient httpclient = new DefaultHttpClient();
        httpclient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
        HttpGet httpget = new HttpGet("http://www.youtube.com/oembed?url="+urlStr+"&format=json");

        String data [] = null;
        try {
            String contentString = EntityUtils.toString(httpclient.execute(httpget).getEntity());
            JSONObject content = new JSONObject(contentString);
             data = new String[WEB_DATA_SIZE];
            data[WEB_TITLE] = content.getString("title");
            data[WEB_DESCRIPTION] =content.getString("author_name");
            data[WEB_IMAGE] =content.getString("thumbnail_url");

        } catch (Exception e) {
            MobileApplication.errorToLog(e);
         }
       httpclient.getConnectionManager().shutdown();
       return data;
    }

}
