/*
 * Renders an audio message row. The one-argument bind resolves the local audio file through the
 * client connector, then both overloads meet in the two-argument bind. If the file exists on disk,
 * the player strip is shown. Its play/pause icon, seek range and times come from the given
 * PlayingFile, or from the message's media duration when none is given. Otherwise the player is
 * hidden and a mic icon with an "audio message" caption is shown instead.
 */
package smile.m1project.sessions.chat.chatfragment.holders;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import smile.android.api.client.ClientSingleton;
import smile.cti.client.FileInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.sessions.chat.utils.PlayingFile;

public class PlayerViewHolder extends BaseHolder {

    public final LinearLayout llDesc;
    public final ImageView ivDesc;

    public final ImageView ivPlayStop;
    public final TextView tvCurrent;
    public final SeekBar seekBar;
    public final TextView tvTime;
    public final LinearLayout llMessage;


    public PlayerViewHolder(View view) {
        super(view);
        llDesc = view.findViewById(R.id.llDesc);
        ivDesc = view.findViewById(R.id.ivDesc);
        ivPlayStop =  view.findViewById(R.id.ivPlayStop);
        tvCurrent = view.findViewById(R.id.tvCurrent);
        seekBar = view.findViewById(R.id.seekBar);
        int backMargin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.chat_imagepane_margin);
        tvTime = view.findViewById(R.id.tvTime);
        llMessage = view.findViewById(R.id.llMessage);
        // The message area is set to the parent's width with wrapped height so the fallback
        // caption lays out in full width.
        llMessage.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        llMessage.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
    }

    public void bind(PlayingFile file) {
        File audio = null;
        try {
            // mItem must be a FileInfo. Any failure here is logged and the row falls back to the
            // caption layout.
            audio = ClientSingleton.getClientConnector().getFile((FileInfo)mItem);
        } catch (Exception e) {
            Log.e("PlayerViewHolder", "Audio file lookup failed", e);
        }
        bind(file, audio);
    }

    public void bind(PlayingFile file, File audio) {
        super.bind();
        FileInfo info = mItem instanceof FileInfo ? (FileInfo)mItem : null;
        boolean hideView = true;
        // hideView stays true when the file is null or missing on disk, which sends the row to the
        // caption layout below.
        if(audio != null && audio.exists()) {
            hideView = false;
            tvTime.setText(ClientSingleton.getDuration(((FileInfo) mItem).getMediaDuration()));
            // The seek bar is tagged with this holder's list position, boxed as an Integer, so
            // code reading the tag can map the bar back to its row.
            seekBar.setTag(Integer.valueOf(position));
            int progress = 0;
            int max = 0;
            Bitmap playIcon;
            // A PlayingFile supplies the live state: current gives the progress, duration the
            // range, and playing selects the pause icon instead of play.
            if(file != null){
                progress = file.current;
                max = file.duration;
                int id = R.raw.ic_play_arrow;
                if(file.playing) {
                    id = R.raw.ic_pause;
                }
                playIcon = MobileApplication.getInstance().getImageCache().getSvgBitmap(id, false);
            }else{
                playIcon = MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.ic_play_arrow, false);
                // With no PlayingFile, progress stays 0 and the range is the message's media
                // duration, narrowed to int.
                max = (int)info.getMediaDuration();
            }
            ivPlayStop.setImageBitmap(playIcon);
            // Each visibility is written only when it differs, and the player layout and caption
            // layout are always left in opposite states.
            if(llPlayer.getVisibility() != View.VISIBLE) llPlayer.setVisibility(View.VISIBLE);
            if(llMessage.getVisibility() != View.GONE) llMessage.setVisibility(View.GONE);
            if(llDesc != null) { if(llDesc.getVisibility() == View.VISIBLE) llDesc.setVisibility(View.GONE); }
            seekBar.setMax(max);
            seekBar.setProgress(progress);
            tvCurrent.setText(ClientSingleton.getTimeString(progress));
            tvTime.setText(ClientSingleton.getTimeString(max));

        }
        if(hideView){
            if(llPlayer.getVisibility() != View.GONE) llPlayer.setVisibility(View.GONE);
            if(llMessage.getVisibility() != View.VISIBLE) llMessage.setVisibility(View.VISIBLE);
            // A recycled holder may have hidden llDesc in an earlier player bind, so it is shown
            // again here.
            if(llDesc != null) { if(llDesc.getVisibility() == View.GONE) llDesc.setVisibility(View.VISIBLE); }
            Bitmap playIcon = MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.mic_grey, false);
            ivDesc.setImageBitmap(playIcon);
            setContent(" " + ClientSingleton.getApplicationContext().getString(R.string.audiomessage));
        }
    }

}
