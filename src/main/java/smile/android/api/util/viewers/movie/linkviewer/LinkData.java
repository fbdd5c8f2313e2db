/*
 * Builds a link preview for a chat message on a pool thread. It pulls the link out of the message
 * text, then fills in a title, description and image url. YouTube links use the oEmbed JSON
 * endpoint, other links use the page's Open Graph or meta tags, and a bare GIF link is used
 * directly. It then downloads the image as a bitmap and asks the adapter to redraw the message's
 * row. For GIF images, loadURL decodes the same url as a Movie. start then runs a loop that draws
 * a frame every 30 ms and hands it to a FrameListener, until stop, close or a missing listener
 * sets the down flag.
 */
package smile.android.api.util.viewers.movie.linkviewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.smile.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import smile.android.api.client.ClientSingleton;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ScalingUtilities;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.android.api.util.viewers.movie.AdapterListener;
import smile.android.api.util.viewers.movie.FrameListener;
import smile.cti.client.MessageInfo;

public class LinkData {

    private MessageInfo messageInfo;
    private String linkTitle, linkDescription, linkImage;
    private Bitmap linkBitmap;
    private Thread thread;
    /**
     * Prefixes of short links. getLink uses them to find where a link starts; setLinkData uses
     * them to choose a lookup path.
     */
    public static String SHORT_YOUTUBE = "youtu";
    public static String SHORT_FACEBOOK = "fb.me";
    public static String SHORT_TWITTER = "bit.ly";
    private AdapterListener chatListViewAdapter;
    private Bitmap mGIFBitmap;
    private Movie mMovie;
    /**
     * Uptime at frame zero, where 0 means not yet set. It is kept across stop and start, so
     * playback resumes its timeline.
     */
    private long mMoviestart;
    private BufferedInputStream bisStream;
    private boolean down = false;
    private long mMovieDuration;
    private int mMovieWidth;
    private int mMovieHeight;
    private FrameListener frameListener;

    public LinkData(AdapterListener chatListViewAdapter, MessageInfo messageInfo) {
        this.chatListViewAdapter = chatListViewAdapter;
        this.messageInfo = messageInfo;
        setLinkData();
    }

    public void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    public String getLinkTitle() {
        return linkTitle;
    }

    public String getLinkDescription() {
        return linkDescription;
    }

    public Bitmap getBitmap() {
        return linkBitmap;
    }

    /**
     * A lazy trigger. When a still bitmap exists but no movie, it starts loadURL in the background
     * and returns the current state. That means the first call can return false while decoding
     * continues.
     */
    public boolean hasMovie() {
        if (mMovie == null && linkBitmap != null) {
            loadURL();
        }
        return mMovie != null;
    }

    /**
     * The lookups run in a fixed order. A content string starting with "youtu" goes to oEmbed
     * first. If that fails, short Facebook or Twitter links are fetched as they are, and anything
     * else goes through getUrl. A GIF link is the last fallback.
     */
    private void setLinkData() {
        ThreadPoolManager.getInstance().execute(() -> {
            boolean linkTryData = false;
            try {
                String content = getLink(messageInfo.getContent());
                Log.e(this.toString(), "content=" + content);
                if (content.startsWith(SHORT_YOUTUBE)) {
                    linkTryData = getYoutubeData(content);
                }
                if (!linkTryData) {
                    if (content.startsWith(SHORT_FACEBOOK) || content.startsWith(SHORT_TWITTER)) {
                        linkTryData = getTitles(content);
                    } else {
                        String link = getUrl(content);
                        linkTryData = getTitles(link);
                    }
                }
                // Only when every page lookup has failed does a GIF link stand in as the image,
                // with no title or description.
                if (!linkTryData) {
                    if (FileUtils.isGif(content)) {
                        linkTitle = null;
                        linkDescription = null;
                        linkImage = content;
                        linkTryData = true;
                    }
                }
                // The row is reloaded once metadata is found. When there is an image url, the
                // reload waits until its bitmap has downloaded, and GIF images also start movie
                // decoding.
                if (linkTryData) {
                    if (linkImage != null && linkImage.length() != 0) {
                        Bitmap bmp = getImageBitmap(linkImage);
                        if (bmp != null) {
                            linkBitmap = bmp;
                            if (FileUtils.isGif(linkImage)) {
                                loadURL();
                            }
                            if (chatListViewAdapter != null) {
                                chatListViewAdapter.reloadHolder(messageInfo);
                            }
                        }
                    } else {
                        if (chatListViewAdapter != null) {
                            chatListViewAdapter.reloadHolder(messageInfo);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    private String getUrl(String content) {

        int indexStart = content.indexOf("http://");
        if (indexStart == -1) {
            indexStart = content.indexOf("https://");
            if (indexStart == -1) {
                indexStart = content.indexOf("www.");
                if (indexStart == -1) {
                    return null;
                }
            }
        }
        int indexEnd = content.indexOf(" ");
        if (indexStart != 0 || indexEnd != -1) {
            if (indexEnd != -1) {
                if (indexStart < indexEnd) {
                    content = content.substring(indexStart, indexEnd);
                } else {
                    content = content.substring(indexEnd);
                }
            } else {
                content = "";
            }
        }
        if (content.indexOf("http://www.") == -1 && content.indexOf("https://www.") == -1) {
            content = content.replace("www.", "http://");
        }
        return content.trim();
    }

    /**
     * Queries YouTube's oEmbed endpoint with the link and stores the video title, author name and
     * thumbnail url. It returns false on any failure so that setLinkData falls back to the page
     * scrape. The connection manager is shut down on both paths.
     */
    private boolean getYoutubeData(String url) {
        String requestUrl = "http://www.youtube.com/oembed?url=" + url + "&format=json"; // Run API Request
        String return_val = "";
        HttpClient httpclient = new DefaultHttpClient();
        httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
                HttpVersion.HTTP_1_1);
        HttpGet request = new HttpGet(requestUrl);
         /* Get the response */
        HttpResponse response = null;
        try {
            response = httpclient.execute(request);
            return_val = EntityUtils.toString(response.getEntity());
            JSONObject jsonObject = new JSONObject(return_val);
            this.linkTitle = jsonObject.getString("title"); // Store the Title of Video in linkTitle Var
            this.linkDescription = jsonObject.getString("author_name"); // Store the Name of Author in linkDescription Var
            this.linkImage = jsonObject.getString("thumbnail_url");
        } catch (Exception e) {
            if (httpclient.getConnectionManager() != null) {
                httpclient.getConnectionManager().shutdown();
            }
            return false;
        }
        httpclient.getConnectionManager().shutdown();
        return true;
    }

    /**
     * Fetches the page with Jsoup and takes its title. Description and image come from og:
     * property tags first, then from meta tags whose name contains "description" or "image". Any
     * exception logs the url and returns false.
     */
    private boolean getTitles(String url) {
        try {
            Document doc = Jsoup.connect(url).get();
            org.jsoup.select.Elements element = doc.head().getElementsByAttribute("property");
            this.linkTitle = doc.title();
            String imageUrl = null;
            String description = null;
            for (org.jsoup.nodes.Element e : element) {
                String propertyTags = e.getElementsByAttribute("property").toString();
                if (propertyTags.indexOf("og:description") != -1) {
                    String value = propertyTags.substring(0, propertyTags.length() - 2);
                    value = value.substring(value.lastIndexOf("\"") + 1);
                    description = value;
                } else if (propertyTags.indexOf("og:image") != -1 && imageUrl == null) {
                    String value = propertyTags.substring(0, propertyTags.length() - 2);
                    value = value.substring(value.lastIndexOf("\"") + 1);
                    imageUrl = value;
                }
            }
            if (description != null) {
                this.linkDescription = description;
            } else {
                for (org.jsoup.nodes.Element e : doc.select("meta")) {
                    if (e.attr("name").indexOf("description") != -1) {
                        description = e.attr("content");
                    }
                }
                this.linkDescription = description;
            }

            if (imageUrl != null) {
                this.linkImage = imageUrl;
            } else {
                for (org.jsoup.nodes.Element e : doc.select("meta")) {
                    if (e.attr("name").indexOf("image") != -1) {
                        imageUrl = e.attr("content");
                    }
                }
                if (imageUrl != null) {
                    this.linkImage = imageUrl;
                }
            }
        } catch (Exception e) {
            ClientSingleton.toLog(this.toString(), "url=" + url);
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Downloads and decodes the image, and returns null if anything throws, including a failed
     * decode.
     */
    private Bitmap getImageBitmap(String url) {
        Bitmap bm = null;
        try {
            URL aURL = new URL(url);
            URLConnection conn = aURL.openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            try {
                bm = BitmapFactory.decodeStream(bis, null, null);
            } finally {
                bis.close();
                is.close();
            }

            // Only non-GIF images smaller than both maximums are scaled up to MAX_WIDTH by
            // MAX_HEIGHT with crop logic. GIFs keep their decoded size, which loadURL later uses
            // as the frame size.
            if (!FileUtils.isGif(url)) {
                if (bm.getWidth() < ScalingUtilities.MAX_WIDTH && bm.getHeight() < ScalingUtilities.MAX_HEIGHT) {
                    bm = ScalingUtilities.createScaledBitmap(bm,ScalingUtilities.MAX_WIDTH,ScalingUtilities.MAX_HEIGHT,ScalingUtilities.ScalingLogic.CROP);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bm;
    }

    /**
     * Downloads linkImage again on a new thread and decodes it as a Movie. A null or zero-duration
     * result closes the animation state. Otherwise it sizes the frame buffer to linkBitmap and
     * reloads the row so that it can start playback.
     */
    public void loadURL() {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        if (linkImage == null)
                            return;

                        URL aURL = new URL(linkImage);
                        URLConnection conn = aURL.openConnection();
                        InputStream is = conn.getInputStream();
                        BufferedInputStream bis = new BufferedInputStream(is);
                        // Kept in a field so close can shut down a download that is still running.
                        bisStream = bis;
                        try {
                            bis.mark(conn.getContentLength());
                            mMovie = Movie.decodeStream(bis);
                        } finally {
                            bis.close();
                        }
                        if (mMovie == null || mMovie.duration() == 0) {
                            close();
                        } else {
                            mMovieWidth = linkBitmap.getWidth();
                            mMovieHeight = linkBitmap.getHeight();
                            mGIFBitmap = Bitmap.createBitmap(mMovieWidth, mMovieHeight, Bitmap.Config.ARGB_8888);


                            mMovieDuration = mMovie.duration();

                            if (chatListViewAdapter != null) {
                                chatListViewAdapter.reloadHolder(messageInfo);
                            }
                        }
                    } catch (Throwable exception) {
                        close();
                        exception.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void stop(){
        down = true;
    }

    /**
     * Stops any earlier loop by setting down and waiting 100 ms, then starts a new loop. It needs
     * mMovie and mGIFBitmap from a finished loadURL.
     */
    public void start(){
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

                        // The elapsed time wraps around the duration. For example, duration 1000
                        // ms and 2350 ms elapsed give frame 350.
                        int relTime = (int) ((now - mMoviestart) % mMovie.duration());
                        mMovie.setTime(relTime);
                        Canvas canvas = new Canvas(mGIFBitmap);
                        if (down) {
                            break;
                        }
                        mMovie.draw(canvas, 0f, 0f);

                        // With no listener set, the loop stops itself rather than drawing frames
                        // nobody receives.
                        if (frameListener != null && !down) {
                            frameListener.onFrameComplete(mGIFBitmap);
                        } else {
                            down = true;
                            break;
                        }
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

    /**
     * Runs on its own thread so the caller does not wait on the sleep. It stops the loop, closes
     * the download stream, waits 100 ms so the loop can see down, then drops the movie.
     */
    public void close() {
        new Thread(new Runnable() {
            public void run() {
                down = true;
                if (bisStream != null) {
                    try {
                        bisStream.close();
                    } catch (Exception ex) {
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                thread = null;
                mMovie = null;
            }
        }).start();
    }

    public static String getLink(String content) {
        int indexStart = content.indexOf("http://");
        if (indexStart == -1) {
            indexStart = content.indexOf("https://");
            if (indexStart == -1) {
                indexStart = content.indexOf("www.");
                if (indexStart == -1) {
                    indexStart = content.indexOf(SHORT_YOUTUBE);
                    if (indexStart == -1) {
                        indexStart = content.indexOf(SHORT_TWITTER);
                        if (indexStart == -1) {
                            indexStart = content.indexOf(SHORT_FACEBOOK);
                        }
                    }
                }
            }
        }
        if (indexStart == -1 || indexStart == 0) {
            return content;
        }

        return content.substring(indexStart);
    }
}
