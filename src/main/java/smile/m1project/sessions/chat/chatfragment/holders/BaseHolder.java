/*
 * Binds one chat message item to a recycled row view. The constructor looks up child views once.
 * bind() colours the bubble by side and lifetime, fills in the sender name and avatar or the
 * delivery status, toggles the quote marker, selection shadow and star, and ends with
 * setMessageTime, which picks one of two header layouts. setContent starts a runnable on
 * updateAnimationHandler when the text holds both `["` and `"]`; it advances animated image spans
 * every 100 ms until it is removed. loadingFile lazily adds a progress view to llFileLoading, and
 * stopLoading removes it.
 */
package smile.m1project.sessions.chat.chatfragment.holders;

import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.android.api.client.Foreground;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.animatedgif.AnimatedImageSpan_;
import smile.android.api.util.threadpool.avatarimages.AvatarImageViewWithGif;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;

public class BaseHolder extends ViewHolder {

    /**
     * Views that are null-checked before use (llPlayer, llFileLoad, quote_line, llFileLoading,
     * llDelivered, ivDelivered, llCHeader2, tvMessageTime2) may be absent from some row layouts;
     * the rest are used without checks and must exist.
     */
    public final LinearLayout llPlayer;
    public final LinearLayout llBackgraund;
    public final TextView tvOriginator;
    public final TextView tvMessageTime;
    public final TextView tvMessageTime2;
    public final View llDelivered;
    public final ImageView ivDelivered;
    public final LinearLayout llCHeader;
    public final LinearLayout llCHeader2;
    public final AvatarImageViewWithGif ivSenderAva;
    public final LinearLayout llShadow;
    public final ImageView ivSelected;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the holder; the frame callback runs on that thread.
     */
    protected Handler updateAnimationHandler = new Handler();
    public final TextView tvMessage;
    public final LinearLayout quote_line;
    public View mView;

    public final LinearLayout llFileLoad;
    public final LinearLayout llFileLoading;
    /**
     * bind shows quote_line only when the content starts with REPLY_LEFT and contains REPLY_RIGHT
     * anywhere, for example "\"[ hi]\"\nok".
     */
    public String REPLY_LEFT = "\"[ ";
    public String REPLY_RIGHT = "]\"\n";
    /**
     * Non-null only between the first loadingFile call and stopLoading, so it doubles as the flag
     * that the progress view is attached.
     */
    private View loadingView;
    public TextView tvFileLoaded,tvFileLenght;
    public SeekBar seekBarFileLoad;
    public BaseHolder( View view) {
        super( view);
        mView = view;
        llBackgraund = (LinearLayout) view.findViewById(R.id.llBackgraund);
        int imagePaneMargin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.chat_imagepane_margin);
        // Bubble width is the cache's maximum image size minus three margins; for example, 600
        // with a 10 px margin gives 570 px.
        llBackgraund.getLayoutParams()
                .width = ImageCache.maxImageSize - (imagePaneMargin * 3);
        tvOriginator = (TextView) view.findViewById(R.id.tvOriginator);
        tvMessageTime = (TextView) view.findViewById(R.id.tvMessageTime);
        ivSenderAva = (AvatarImageViewWithGif) view.findViewById(R.id.ivSender);

        llPlayer = (LinearLayout) view.findViewById(R.id.llPlayer);
        llFileLoad = (LinearLayout) view.findViewById(R.id.llFileLoad);
        quote_line = (LinearLayout) view.findViewById(R.id.quote_line);
        tvMessage = (TextView) view.findViewById(R.id.tvMessage);

        llShadow = (LinearLayout) view.findViewById(R.id.llShadow);
        ivSelected = (ImageView) view.findViewById(R.id.ivSelected);
        tvMessageTime2 = (TextView) view.findViewById(R.id.tvMessageTime2);
        llCHeader2 = (LinearLayout) view.findViewById(R.id.llCMHeader2);
        llCHeader = (LinearLayout) view.findViewById(R.id.llCMHeader);
        llFileLoading = (LinearLayout) view.findViewById(R.id.llFileLoading);
        llDelivered = view.findViewById(R.id.llDelivered);
        ivDelivered = (ImageView) view.findViewById(R.id.ivDelivered);
    }

    @Override
    public void bind() {
        // Drops a leftover progress view unless Foreground.filesLoadingList has an entry keyed by
        // this item's hashCode, so a row rebound to another item loses the previous item's
        // progress.
        if(Foreground.filesLoadingList.isEmpty()||!Foreground.filesLoadingList.containsKey(mItem.hashCode())) {
            if (llFileLoading != null) {
                stopLoading();
            }
        }
        // Right-side rows get the delivery status icons; other rows get the sender's name and
        // avatar. A positive lifetime gives the hidden styling on both sides.
        if (isRightSide) {
            if (mItem.getLifetime() > 0) {
                llBackgraund.setBackgroundResource(R.drawable.chatsendhidden);
                if(llPlayer!=null){
                    llPlayer.setBackgroundColor(MobileApplication.getInstance().getResources().getColor(R.color.hidden));
                }
                if(llFileLoad!=null){
                    llFileLoad.setBackgroundColor(MobileApplication.getInstance().getResources().getColor(R.color.hidden));
                }
            } else {
                llBackgraund.setBackgroundResource(R.drawable.chatreceiver);
                if(llPlayer!=null){
                    llPlayer.setBackgroundResource(R.drawable.chatreceiver);
                }
                if(llFileLoad!=null){
                    llFileLoad.setBackgroundResource(R.drawable.chatreceiver);
                }
            }
            // deliveredStatus reads the star state from the item's code, not from ivSelected.
            // It also sets llCHeader, but setMessageTime runs last, so its header choice is
            // the one that stays.
            deliveredStatus();
        } else {
            // May be null when the sender is unknown; the name is then left as it was on the
            // recycled view.
            ContactInfo info = MobileApplication.getInstance().getOriginator(mItem.getSenderId());

            if (mItem.getLifetime() > 0) {
                llBackgraund.setBackgroundResource(R.drawable.chatsendhidden);
                if(llPlayer!=null){
                    llPlayer.setBackgroundColor(MobileApplication.getInstance().getResources().getColor(R.color.hidden));
                }
                if(llFileLoad!=null){
                    llFileLoad.setBackgroundColor(MobileApplication.getInstance().getResources().getColor(R.color.hidden));
                }
            } else {
                llBackgraund.setBackgroundResource(R.drawable.chatsender);
                if(llPlayer!=null){
                    llPlayer.setBackgroundColor(MobileApplication.getInstance().getResources().getColor(R.color.white_white));
                }
                if(llFileLoad!=null){
                    llFileLoad.setBackgroundColor(MobileApplication.getInstance().getResources().getColor(R.color.white_white));
                }
            }

            // Any failure while setting the avatar or name is logged, and the rest of bind still
            // runs.
            try {
                if (ivSenderAva != null) {
                    avatarOnAttach();
                }

                if (info != null) {
                    // With a single party the name is blanked.
                    if (partiesSize == 1) {
                        tvOriginator.setText("");
                    } else {
                        if (info != null) {
                            // A name equal to the user ID counts as unresolved, so the
                            // contact_noauth text is shown instead.
                            if (info.getName().equals(info.getUserID())) {
                                tvOriginator.setText(MobileApplication.getInstance()
                                        .getApplicationContext()
                                        .getString(R.string.contact_noauth));
                            } else {
                                tvOriginator.setText(info.getName());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }


        }

        if (quote_line != null) {
            String content = mItem.getContent();
            // getContent() must be non-null here, since it is dereferenced directly.
            quote_line.setVisibility((content.startsWith(REPLY_LEFT) && content.indexOf(REPLY_RIGHT) != -1) ? View.VISIBLE : View.GONE);
        }

        if (inSelectedMessage) {
            // The shadow is sized to the row's item height so that the overlay covers the whole
            // row.
            llShadow.getLayoutParams()
                    .height = MobileApplication.getInstance()
                    .getItemHeight(mView);
            llShadow.setVisibility(View.VISIBLE);
        } else {
            llShadow.setVisibility(View.GONE);
        }

        Bitmap btm = MobileApplication.getInstance()
                .getImageCache()
                .getSvgBitmap(R.raw.ic_star_orange_16);

        ivSelected.setImageBitmap(btm);
        // Code 1 marks a starred message; every other code hides the star.
        if (mItem.getCode() == 1) {
            if (ivSelected.getVisibility() == View.GONE) {
                ivSelected.setVisibility(View.VISIBLE);
            }
        } else {
            ivSelected.setVisibility(View.GONE);
        }

        setMessageTime();
    }

    /**
     * Layouts that contain llDelivered must also contain llCHeader, because llCHeader is read
     * without a null check. Code 1 shows the header and hides the delivery block; every other code
     * does the reverse.
     */
    public void deliveredStatus(){

        if (llDelivered != null) {
            if (mItem.getCode() != 1) {
                if (llCHeader.getVisibility() == View.VISIBLE) {
                    llCHeader.setVisibility(View.GONE);
                }
                if (llDelivered.getVisibility() == View.GONE) {
                    llDelivered.setVisibility(View.VISIBLE);
                }
            } else {
                if (llCHeader.getVisibility() == View.GONE) {
                    llCHeader.setVisibility(View.VISIBLE);
                }
                if (llDelivered.getVisibility() == View.VISIBLE) {
                    llDelivered.setVisibility(View.GONE);
                }
            }
        }

        Bitmap btm = null;
        // status icon: 0 - one grey check, 4 - two green checks, 3 - two grey checks, otherwise a clock
        if (mItem.getStatus() == MessageInfo.MESSAGE_OUTGOING) {
            btm = MobileApplication
                    .getInstance()
                    .getImageCache()
                    .getSvgBitmap(R.raw.ic_status_check_one_grey);
        } else if (mItem.getStatus() == MessageInfo.MESSAGE_OUTGOING_READ) {
            btm = MobileApplication
                    .getInstance()
                    .getImageCache()
                    .getSvgBitmap(R.raw.ic_status_check_two_green);
        } else if (mItem.getStatus() == MessageInfo.MESSAGE_OUTGOING_NEW) {
            btm =  MobileApplication
                    .getInstance()
                    .getImageCache()
                    .getSvgBitmap(R.raw.ic_status_check_two_grey);
        } else {
        btm = MobileApplication
                .getInstance()
                .getImageCache()
                .getSvgBitmap(R.raw.ic_status_clock);
        }
        if (ivDelivered != null && btm != null) {
            ivDelivered.setImageBitmap(btm);
        } else if (ivDelivered != null && btm != null) {
            ivDelivered.setImageBitmap(btm);
        }
    }

    public void setMessageTime() {
        // Only code 2 rows of text or conference add/change/remove type use the second header and
        // tvMessageTime2. Every other row uses llCHeader and tvMessageTime, which must then exist.
        if (tvMessageTime2!=null && (mItem.getCode() == 2)&&(mItem.getType()==MessageInfo.MESSAGE_TYPE_TEXT||mItem.getType()==MessageInfo.MESSAGE_TYPE_CONF_ADD||mItem.getType()==MessageInfo.MESSAGE_TYPE_CONF_CHANGE||
                mItem.getType()==MessageInfo.MESSAGE_TYPE_CONF_REMOVE)){

            if (llCHeader!=null&&llCHeader.getVisibility()==View.VISIBLE) {
                llCHeader.setVisibility(View.GONE);
            }
            if (llCHeader2!=null&&llCHeader2.getVisibility()==View.GONE) {
                llCHeader2.setVisibility(View.VISIBLE);
            }

                // A positive lifetime shows the time left rather than the send time; for example,
                // an expiry 60,000 ms from now passes 60000 to getLifeTimeString.
                if(mItem.getLifetime()>0){
                    tvMessageTime2.setText(ClientSingleton.getLifeTimeString(mItem.getExpired()-System.currentTimeMillis()));
                }else {
                    // If the connector or the formatting throws, the trace is printed and the view
                    // keeps whatever text it showed before.
                    try {
                        tvMessageTime2.setText(ClientSingleton.getDateHString(ClientSingleton
                                .getClientConnector().getLocalTime(mItem.getTime())));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }else {
            if (llCHeader2!=null&&llCHeader2.getVisibility()==View.VISIBLE) {
                llCHeader2.setVisibility(View.GONE);
            }
            if (llCHeader!=null&&llCHeader.getVisibility()==View.GONE) {
                llCHeader.setVisibility(View.VISIBLE);
            }

                if(mItem.getLifetime()>0){
                    tvMessageTime.setText(ClientSingleton.getLifeTimeString(mItem.getExpired()-System.currentTimeMillis()));
                }else{
                    try {
                        tvMessageTime.setText(ClientSingleton.getDateHString(ClientSingleton
                                .getClientConnector().getLocalTime(mItem.getTime())));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

        }
    }

    /**
     * Only left-side rows have an avatar to fill.
     */
    public void avatarOnAttach() {
        if (isRightSide) {
            return;
        }
        if (ivSenderAva == null) {
            return;
        }
        // The lookup runs later from the view's message queue and reads mItem at that time, so a
        // holder rebound in the meantime shows the newer item's sender.
        ivSenderAva.post(() -> {

            ContactInfo info = MobileApplication.getInstance().getOriginator(mItem.getSenderId());
            if (info == null) {
                return;
            }

            ivSenderAva.setObjectInfo(info);
        });
    }


    protected SpannableStringBuilder getContent(String content) {
        // Stops any frame loop left from the previous content before new text is built.
        updateAnimationHandler.removeCallbacks(callback);
        int startTextIndex = content.indexOf("[\"");
        int endTextIndex = content.indexOf("\"]");
        // The two geo constants are replaced by localized strings only when the text lacks either
        // span marker. Text with both markers is returned unchanged. Neither path adds spans.
        if (startTextIndex == -1 || endTextIndex == -1) {
            if (content.equals(Constants.GEO_REQUEST)) {
                content = MobileApplication.getInstance()
                        .getApplicationContext()
                        .getString(R.string.chat_menu_item17);
            } else if (content.equals(Constants.GEO_DISABLE)) {
                content = MobileApplication.getInstance()
                        .getApplicationContext()
                        .getString(R.string.chat_geo_disabled);
            }
        } else {
            return new SpannableStringBuilder(content);
        }
        SpannableStringBuilder sb = new SpannableStringBuilder(content);

        return sb;
    }

    protected void setContent(String content) {
        updateAnimationHandler.removeCallbacks(callback);
        SpannableStringBuilder sb = getContent(content);
        int startTextIndex = content.indexOf("[\"");
        int endTextIndex = content.indexOf("\"]");
        // Both branches set the same text; only text containing both `["` and `"]` starts the
        // frame loop, with a first tick after 70 ms.
        if (startTextIndex == -1 || endTextIndex == -1) {
            tvMessage.setText(sb);
        } else {
            tvMessage.setText(sb);
            updateAnimationHandler.postDelayed(callback, 70L);
        }
    }

    public void stopAnimated() {
        if (tvMessage.getText() instanceof SpannedString) {
            Spannable spannable = new SpannableString(tvMessage.getText());
            // Collects every span overlapping the first getContent().length() characters of a copy
            // of the shown text.
            Object[] spans = spannable.getSpans(0, mItem.getContent()
                    .length(), Object.class);
            for (Object o : spans) {
                spannable.removeSpan(o);
            }
        }
        // Removing the pending callback ends the frame loop.
        updateAnimationHandler.removeCallbacks(callback);
    }

    /**
     * Each run copies the shown text, advances every AnimatedImageSpan_ found in the item's
     * content range by one frame, and invalidates the view. It then reposts itself after 100 ms,
     * so it keeps ticking until stopAnimated or a new getContent/setContent removes it.
     */
    protected Runnable callback = new Runnable() {
        @Override
        public void run() {
            Spannable spannable = new SpannableString(tvMessage.getText());

            int endTextIndex = mItem.getContent()
                    .length();
            Object[] spans = spannable.getSpans(0, endTextIndex, Object.class);

            for (Object o : spans) {
                if (o instanceof AnimatedImageSpan_) {
                    ((AnimatedImageSpan_) o).getAnimatedDrawable()
                            .nextFrame();
                }
            }


            tvMessage.postInvalidate();

            // Reposting `this` keeps the loop going; a new loop can only start after
            // removeCallbacks, so two loops are not stacked by setContent.
            updateAnimationHandler.postDelayed(this, 100);
        }
    };

    @Override
    public void loadingFile() {
        Log.e(toString(),"loadingFile llFileLoading="+llFileLoading);
        // Rows without a loading container ignore progress updates.
        if(llFileLoading==null) return;
        if(loadingView==null){
            // The first call requires Foreground.currentResumedActivity to be non-null, because
            // its inflater builds the progress view.
            loadingView = Foreground.currentResumedActivity.getLayoutInflater().inflate(R.layout.chat_file_loading,null);
            tvFileLoaded = (TextView) loadingView.findViewById(R.id.tvFileLoaded);
            tvFileLenght = (TextView) loadingView.findViewById(R.id.tvFileLenght);
            seekBarFileLoad = (SeekBar) loadingView.findViewById(R.id.seekBarFileLoad);
            // Right-side rows use white and left-side rows white_white, unless a positive lifetime
            // selects the hidden colour.
            if (isRightSide) {
                if (mItem.getLifetime() > 0) {
                    loadingView.setBackgroundColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.hidden));
                } else {
                    loadingView.setBackgroundColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.white));
                }
            } else {
                if (mItem.getLifetime() > 0) {
                    loadingView.setBackgroundColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.hidden));
                } else {

                    loadingView.setBackgroundColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.white_white));
                }
            }
            llFileLoading.addView(loadingView);
        }
        // The item must be a FileInfo; any other item makes this cast throw.
        FileInfo file =  (FileInfo) mItem;
        // Sizes are divided by 1,024,000. For example, 2,048,000 bytes shows "2.0 M". The seek bar
        // counts in units of 1,024 bytes.
        double curr = (file.getLoadedBytes() / 1.024E06);
        String loadedText = ClientSingleton.roundTwoDecimals(curr)+" M";
        double total = (file.getFileLength() / 1.024E06);
        String totalText = ClientSingleton.roundTwoDecimals(total)+" M";
        tvFileLenght.setText(totalText);
        // For example, 2,048,000 bytes gives a maximum of 2000 and progress in the same units.
        seekBarFileLoad.setMax((int) (file.getFileLength() / 1024));
        seekBarFileLoad.setProgress((int) (file.getLoadedBytes() / 1024));
        tvFileLoaded.setText(loadedText);
        Log.e(toString(),"loadingFile file.getAbsolutePath()="+file.getContent()+" current="+file.getLoadedBytes()+"\n"
                + "total="+file.getFileLength()
                +" cur="+curr+"\nfileInfo.getLoadedBytes()="+file.getLoadedBytes() +"\nfileInfo.getLoadedBytes()="+file.getLoadingPercent()
        );

    }

    public void stopLoading() {
        if(loadingView!=null) {
            try {
                // Clears every child of llFileLoading and resets the references, so the next
                // loadingFile call inflates a new progress view. Exceptions here are swallowed.
                llFileLoading.removeAllViews();
                loadingView = null;
                tvFileLoaded =null;
                tvFileLenght = null;
            } catch (Exception e) {

            }
        }

    }
}
