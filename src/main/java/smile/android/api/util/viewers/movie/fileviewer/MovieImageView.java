/*
 * Shows a still image in a centred ImageView with an indeterminate progress bar drawn above it.
 * When the image comes from a local GIF file, it also plays the animation. A background thread
 * decodes the file as a Movie, draws the current frame into one off-screen bitmap about every 30
 * ms, and posts that bitmap to the ImageView through a Handler. The worker threads and the caller
 * share state through volatile fields: mMovie, mStream, thread, and the down flag that stops any
 * running frame loop. setImageBitmap is the entry point; start, pause, setVisibility and close
 * then resume, stop or release playback.
 */
package smile.android.api.util.viewers.movie.fileviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import smile.android.api.R;
import smile.android.api.client.ClientApplication;
import smile.android.api.client.ClientSingleton;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.files.FileUtils;

public class MovieImageView extends RelativeLayout {
    private ImageView mImageView;
    private volatile Movie mMovie;
    private ProgressBar mProgressBar;
    private Bitmap mGIFBitmap = null;
    private int mMovieWidth;
    private int mMovieHeight;
    private long mMovieDuration;
    /**
     * Uptime in milliseconds that counts as frame time zero, and 0 means not started yet. pause
     * leaves it alone, so a later start carries on from the same place in the timeline; close
     * resets it.
     */
    private volatile long mMoviestart;
    private Uri mUri;
    /**
     * Stop flag for the frame loops: each loop runs while it is false and leaves once it turns
     * true.
     */
    private volatile boolean down = false;
    private volatile InputStream mStream;
    /**
     * Bound to the looper of the thread that creates the view; background threads post
     * progress-bar and ImageView updates through it.
     */
    private Handler mHandler = new Handler();
    private volatile Thread thread;

    public MovieImageView(Context context) {
        super(context);
        init(context);
    }

    public MovieImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public MovieImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Both children get the same centred MATCH_PARENT params. The progress bar is added second, so
     * it is drawn on top of the image.
     */
    private void init(Context context) {
        RelativeLayout.LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(CENTER_IN_PARENT);

        mImageView = new ImageView(context);
        mImageView.setLayoutParams(params);
        addView(mImageView, params);

        int downArrow = R.drawable.progressbar_custom;


        // The themed getDrawable overload is only used on API 21 and above.
        Drawable drawable = (Build.VERSION.SDK_INT >= 21)
                ? context.getResources().getDrawable(downArrow, context.getTheme())
                : context.getResources().getDrawable(downArrow);
        mProgressBar = new ProgressBar(context);
        mProgressBar.setIndeterminate(true);
        mProgressBar.setIndeterminateDrawable(drawable);
        mProgressBar.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        addView(mProgressBar, params);
    }

    /**
     * A null bitmap clears the image and does nothing else. A GIF url with an existing local file
     * starts animation at the bitmap's size. Any other url closes whatever animation was running
     * before.
     */
    public void setImageBitmap(Bitmap bitmap, String imageUrl) {
        mProgressBar.setVisibility(GONE);
        if (bitmap == null) {
            mImageView.setImageBitmap(null);
            return;
        }
        setBitmap(bitmap);
        if (imageUrl != null && FileUtils.isGif(imageUrl)) {
            File gifFile = FileLocation.getFile(imageUrl, false);
            if (gifFile != null && gifFile.exists()) {
                Uri uri = Uri.fromFile(gifFile);
                setFile(uri, bitmap.getWidth(), bitmap.getHeight());
            }
        } else {
            close();
        }
    }

    /**
     * Widens this view's own layout params by the margin on each side. For example, a 200x100
     * bitmap with pad 8 gives 216x100. The view must already have RelativeLayout.LayoutParams from
     * its parent for the cast to work.
     */
    private void setBitmap(Bitmap bitmap) {
        mImageView.setImageBitmap(bitmap);
        LayoutParams mlp = (LayoutParams) getLayoutParams();
        int padding = ClientApplication.getResourceIdByName("dimen", "chat_imagepane_margin");
        int pad = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(padding);
        mlp.width = bitmap.getWidth() + pad * 2;

        mlp.height = bitmap.getHeight();
    }

    /**
     * If a stream is already open for the same uri and the movie is decoded, playback just
     * resumes. A different uri closes the old animation before loading. If a stream is open but
     * mUri is null, nothing is loaded.
     */
    private void setFile(final Uri uri, int width, int height) {
        File file = new File(uri.getPath());
        if (file.exists()) {
            if (mStream != null) {
                if (mUri == null) {
                    return;
                }
                if (mUri.equals(uri)) {
                    if (mMovie != null) {
                        start();
                        return;
                    }
                } else
                    close();
            }
            mUri = uri;
            setFile(file, width, height);
        }
    }

    /**
     * Everything runs on a new worker thread: show the spinner, decode, allocate the frame buffer,
     * hide the spinner. After that, the same thread stays inside viewMovieImage until down is set.
     */
    private void setFile(final File file, int width, int height) {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(VISIBLE);
                    }
                });
                try {
                    mStream = new FileInputStream(file);
                    mMovie = Movie.decodeStream(mStream);
                    if (mMovie != null && mMovie.duration() != 0) {


                        int padding = ClientApplication.getResourceIdByName("dimen", "chat_imagepane_margin");
                        int pad = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(padding);


                        // Uses the same width as setBitmap's layout, so frames fill the widened
                        // view. For example, width 200 with pad 8 gives a 216-pixel-wide buffer.
                        mMovieWidth = width + (pad * 2);
                        mMovieHeight = height;
                        mGIFBitmap = Bitmap.createBitmap(mMovieWidth, mMovieHeight, Bitmap.Config.ARGB_8888);


                        mMovieDuration = mMovie.duration();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mProgressBar.setVisibility(GONE);
                            }
                        });
                        viewMovieImage();
                    }
                } catch (Throwable exception) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.setVisibility(GONE);
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * GONE stops the frame loop. Making the view visible again does not restart it; start must be
     * called.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == GONE) {
            down = true;
        }
    }

    public void pause() {
        down = true;
    }

    public boolean isMovieInitiated() {
        return mMovie != null;
    }

    /**
     * Only acts when a movie is decoded and the loop is currently stopped; loadGIF then starts a
     * fresh loop thread.
     */
    public void start() {
        if (mMovie != null && down) {
            down = false;
            loadGIF();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        close();
        super.onDetachedFromWindow();
    }

    /**
     * The stream and thread are captured first. A load that begins while this runs therefore keeps
     * its own stream, and its own state is not cleared. The work runs on a separate thread so the
     * caller never waits on the sleep.
     */
    public void close() {
        if (thread != null) {
            down = true;
            final Thread closing = thread;
            final InputStream stream = mStream;
            new Thread(new Runnable() {
                public void run() {
                                if (stream != null) {
                                    try {
                                        stream.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    if (mStream == stream) {
                                        mStream = null;
                                    }
                                }
                                try {
                                    // Gives the frame loop time to see down before the movie is
                                    // released.
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                // Movie state is cleared only if no newer loop thread has been installed since
                // close began.
                if (thread == closing) {
                    thread = null;
                    mMovie = null;
                    mMoviestart = 0;
                }
            }
        }).start();
    }
}

    /**
     * Runs on the calling worker thread. mMovie is read into a local on each pass, so a close that
     * nulls it ends the loop at the next check.
     */
    private void viewMovieImage() {
        down = false;
        while (!down) {
            long now = SystemClock.uptimeMillis();
            if (mMoviestart == 0) {
                mMoviestart = now;
            }

            final Movie movie = mMovie;
            if (movie == null) {
                break;
            }
            // The elapsed time wraps around the duration so the animation repeats. For example,
            // duration 1200 ms and 3500 ms elapsed give frame time 1100.
            int relTime = (int) ((now - mMoviestart) % movie.duration());
            movie.setTime(relTime);
            // The same shared bitmap is redrawn and posted on every frame; no new bitmap is made
            // per frame.
            Canvas canvas = new Canvas(mGIFBitmap);
            if (down) {
                break;
            }

            movie.draw(canvas, 0f, 0f);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mImageView.setImageBitmap(mGIFBitmap);
                }
            });
            try {
                // A 30 ms pause gives at most about 33 frames per second.
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops any earlier loop by setting down and sleeping 100 ms, then starts a new thread that
     * runs the same frame loop on mMovie. Any exception thrown inside the loop ends it without a
     * report.
     */
    public void loadGIF() {
        if (thread != null) {
            down = true;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            thread = null;
        }
        down = false;
        thread = new Thread(new Runnable() {
            public void run() {
                try {
                    while (!down) {
                        long now = SystemClock.uptimeMillis();
                        if (mMoviestart == 0) {
                            mMoviestart = now;
                        }

                        // Same wrap-around as in viewMovieImage. mMoviestart is kept, so playback
                        // resumes where it stopped.
                        int relTime = (int) ((now - mMoviestart) % mMovie.duration());
                        mMovie.setTime(relTime);
                        Canvas canvas = new Canvas(mGIFBitmap);
                        if (down) {
                            break;
                        }
                        mMovie.draw(canvas, 0f, 0f);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mImageView.setImageBitmap(mGIFBitmap);
                            }
                        });
                        try {
                            Thread.sleep(30);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception ex) {
                }
            }
        });
        thread.start();
    }
}
