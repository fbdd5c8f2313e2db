/*
 * Shows one image view that holds either a still bitmap or the frames of an animation pushed by a
 * LinkData or MovieFileData source. Construction reads two styled attributes. They choose between
 * a plain centre-cropped ImageView and a RoundedImageView1, and may set a default picture from the
 * client image cache. Setting a source stops the previous one, registers this view as the source's
 * FrameListener and starts it. The source then calls onFrameComplete from its own thread, and the
 * viewer posts the frames that pass a 60 ms throttle to its Handler, which updates the image view.
 * Detaching from the window stops playback.
 */
package smile.android.api.util.viewers.movie;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import smile.android.api.R;
import smile.android.api.client.ClientSingleton;
import smile.android.api.util.images.RoundedImageView1;
import smile.android.api.util.viewers.movie.fileviewer.MovieFileData;
import smile.android.api.util.viewers.movie.linkviewer.LinkData;

public class MovieViewer extends RelativeLayout implements FrameListener {
	/**
	 * Created with the view, so it is bound to the constructing thread's looper; every change to
	 * mImageView from a frame thread goes through it.
	 */
	private Handler mHandler = new Handler();
	private ImageView mImageView;
	private ImageButton mImageButton;
	private ProgressBar mProgressBar;
	private LinkData animatedLink;
	private MovieFileData movieFileData;
	private String backgrowndSessionImage;
	private String backgrowndContactImage;
	private String backgrowndChatImage;
	private boolean isRoundedBitmap = true;
	private int currentBitmapHash = -1;
	/**
	 * Time of the last frame posted by onFrameComplete; the throttle measures from here.
	 */
	private long lastTick = System.currentTimeMillis();
	public MovieViewer(Context context) {
		super(context);
		init(context, null);
	}
	public MovieViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	public MovieViewer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	private void init(Context context, AttributeSet attrs){
	    setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.addRule(CENTER_IN_PARENT);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MovieViewerWidget);
		String attRounded = a.getString(R.styleable.MovieViewerWidget_rounded);
		String attBitmapType = a.getString(R.styleable.MovieViewerWidget_bitmap_type);
		a.recycle();
		// A missing attribute becomes "2", which the check below treats as "no rounding".
		if(attRounded == null)attRounded = "2";
		// bitmap_type "0" picks the default group image and "1" the default user image; any other
		// value leaves the view empty.
		boolean bitmapType = attBitmapType != null && attBitmapType.equals("0");
		boolean userBitmapType = attBitmapType != null && attBitmapType.equals("1");
		// Any value other than "0" or "1", including the default "2", gives a plain ImageView.
		if(attRounded == null || !attRounded.equals("0") && !attRounded.equals("1")){
			mImageView = new ImageView(context);
			mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}else{
			mImageView = new RoundedImageView1(context);
			// "0" selects paint mode 2, "1" selects paint mode 1
			((RoundedImageView1)mImageView).setPaintMode(attRounded.equals("0") ? 2 : 1);
		}
		mImageView.setLayoutParams(lp);
		mImageView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		
		// Cache failures are only printed, so the view is still built and added without a picture.
		if(bitmapType)try {
			Bitmap bitmap = ClientSingleton.getClassSingleton().getImageCache().getDefaultGroupImage();
			mImageView.setImageBitmap(bitmap);
		}catch(Exception e){e.printStackTrace();}
		else if(userBitmapType)try {
			Bitmap bitmap = ClientSingleton.getClassSingleton().getImageCache().getDefaultUserImage();
			// The default user image is applied only when the rounded view was chosen.
			if(mImageView instanceof RoundedImageView1)mImageView.setImageBitmap(bitmap);
		}catch(Exception e){e.printStackTrace();}
		
		addView(mImageView, lp);
	}
	public void setScaleType(ImageView.ScaleType scaleType) {
		mImageView.setScaleType(scaleType);
	}
	public ImageView.ScaleType getScaleType() {
		return mImageView.getScaleType();
	}
	/**
	 * Writes into the existing layout params, so the viewer must already have params, usually from
	 * being added to a parent.
	 */
	public void resize(int width, int h) {
		getLayoutParams().width = width;
		getLayoutParams().height = h;
		mImageView.getLayoutParams().width = width;
		mImageView.getLayoutParams().height = h;
		if(mProgressBar != null)
		{
			mProgressBar.getLayoutParams().width = width;
			mProgressBar.getLayoutParams().height = h;
		}
	}
	public void setImageResource(int resId) {
		mImageView.setImageResource(resId);
	}
	/**
	 * Posting through the handler lets any thread call this; requestLayout makes a bitmap of a
	 * different size get measured again.
	 */
	public void setImageBitmap(final Bitmap bitmap) {
		try{
			mHandler.post(new Runnable() {
						@Override
						public void run() {
							mImageView.setImageBitmap(bitmap);
							mImageView.requestLayout();
						}
					});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * The argument must be non-null. Because start and stop check animatedLink first, once a link
	 * is set any movieFileData is no longer started or stopped by this view. stop runs on its own
	 * thread, so start here can run before the old source has stopped.
	 */
	public void setAnimatedLink(LinkData animatedLink) {
		stop();
		this.animatedLink = animatedLink;
		animatedLink.setFrameListener(this);
		start();
	}
	public void setMovieFileData(MovieFileData mMovieFileData) {
		// same data already playing with a listener: just restart
		if(movieFileData != null && movieFileData.hashCode() == mMovieFileData.hashCode() && movieFileData.getFrameListener() != null)
		{
			start();
		}else{
			stop();
			movieFileData = mMovieFileData;
			// setFrameListener also sets the data's down flag. MovieFileData.start returns at once
			// unless down is set, so this is what lets the start() below launch a playback thread.
			movieFileData.setFrameListener(this);
			start();
		}
	}
	public void setCanvasSize(int width, int height) {
		if(movieFileData != null)
		movieFileData.setSize(width, height);
	}
	/**
	 * Only one source is started, with animatedLink taking priority over movieFileData.
	 */
	public void start() {
		if(animatedLink != null)
		{
			animatedLink.start();
		}else if(movieFileData != null)
		{
			movieFileData.start();
		}
		getTag();
	}
	public void stop() {
		// The current sources are captured here so the background thread stops these ones, even if
		// a setter replaces the fields right after this call.
		final LinkData link = animatedLink;
		final MovieFileData fileData = movieFileData;
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(link != null)
				{
					link.stop();
				}else if(fileData != null)
				{
					fileData.stop();
				}
				// The progress bar is hidden on the handler's thread only after the source's stop
				// call has returned.
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						MovieViewer.this.setProgressBarVisibility(View.GONE);
					}
				});
			}
		}).start();
	}
	@Override
	protected void onAttachedToWindow() {
		if(getTag() != null && !getTag().toString().isEmpty()){
		}
		super.onAttachedToWindow();
	}
	public void setBackgrowndChatImage(String backgrowndChatImage) {
		this.backgrowndChatImage = backgrowndChatImage;
	}
	public void setBackgrowndContactImage(String backgrowndContactImage) {
		this.backgrowndContactImage = backgrowndContactImage;
	}
	public void setBackgrowndSessionImage(String backgrowndSessionImage) {
		this.backgrowndSessionImage = backgrowndSessionImage;
	}
	@Override
	public void onDetachedFromWindow() {
		// Stopping here keeps the source thread from pushing frames into a view that is off
		// screen.
		stop();
		ClientSingleton.toLog(toString(), "MovieViewer onDetachedFromWindow");
		super.onDetachedFromWindow();
	}
	public void close() {
		close(false);
	}
	/**
	 * The file data is closed on a new thread because closeMovie sleeps 200 ms. With
	 * clearHolderMovie, the field becomes null only after that thread finishes, so hasFileData can
	 * still be true right after this returns.
	 */
	public void close(final boolean clearHolderMovie) {
		if(animatedLink != null)
		{
			animatedLink.close();
		}
		else if(movieFileData != null)
		{
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						movieFileData.closeMovie();
						if(clearHolderMovie)movieFileData = null;
					}catch(Exception e){}
				}
			}).start();
		}
	}
	public void setProgressBarVisibility(int visibility)
	{
		// Does nothing until mProgressBar is set, and skips the call when the visibility already
		// matches.
		if(mProgressBar != null && mProgressBar.getVisibility() != visibility)mProgressBar.setVisibility(visibility);
	}
	@Override
	public void onFrameComplete(final Bitmap bitmap) {
		// throttle frame updates to the UI thread
		if(System.currentTimeMillis() - lastTick > 60){
			// Example: frames arrive every 30 ms and the last post was at t=100. The frame at
			// t=130 is dropped (30 is not > 60), so is t=160 (60 is not > 60), and t=190 is
			// posted. Sources reuse one bitmap, so the runnable shows whatever that bitmap holds
			// when it runs.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (bitmap == null)return;
					else mImageView.setImageBitmap(bitmap);
		        }
			});
			lastTick = System.currentTimeMillis();
		}
	}
	public boolean hasFileData() {
		return movieFileData != null;
	}
}
