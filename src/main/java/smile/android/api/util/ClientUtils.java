/*
 * Static helpers for the chat client, built mostly on process-wide caches held in static
 * Hashtables keyed by strings: location captions and bitmaps, link data, pending sent images, file
 * icons, and file URIs with their MIME types. sentImage records a file name with its local URI
 * before a transfer. transferComplete later finds that entry by name, removes it, stores the URI
 * in ClientSettings under the file id and refreshes the image cache. saveInImageGallery copies a
 * received video or image into MediaStore once per file id, using that same ClientSettings entry
 * as the marker. The remaining members size a ListView, classify contacts, list locales, hash
 * strings to hex and log device network details.
 */
package smile.android.api.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import smile.android.api.R;
import smile.android.api.client.ClientApplication;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.ClientSingleton;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.files.FileUtils;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.SessionInfo;

public class ClientUtils {

    /**
     * Hashtable rejects null keys and values with an exception, so the setters below need non-null
     * arguments. Entries stay for the life of the process unless a method removes them.
     */
    private static Hashtable<String, String> locationMessages = new Hashtable<String, String>();
    private static Hashtable<String, Object[]> linkMessages = new Hashtable<String, Object[]>();
	private static Hashtable<String, Bitmap> locationImage = new Hashtable<String, Bitmap>();
    /**
     * Maps a bare file name, the text after the last '/', to the URI passed to sentImage;
     * transferComplete consumes these entries.
     */
    private static Hashtable<String, String> tmpImages = new Hashtable<String, String>();
    private static Hashtable<String, Drawable> fileTypes = new Hashtable<String, Drawable>();


    /**
     * The first URI recorded for a name wins, and later calls with the same name are ignored.
     * Example: /sdcard/a/b.jpg is stored under b.jpg.
     */
    public static void sentImage(File file, String uri) {
        int index = file.getAbsolutePath().lastIndexOf('/') + 1;
        String name = file.getAbsolutePath().substring(index);
        if (tmpImages.containsKey(name)) {
            return;
        }
        tmpImages.put(name, uri);
        ClientSingleton.toLog("ClientUtils", "sentImage tmpImages=" + tmpImages);
    }

    /**
     * Runs 500 ms later on the main looper. A non-null ClientSettings value for the file id means
     * the file was already saved, so nothing happens. Otherwise the resulting MediaStore URI
     * string is stored under the id so later calls skip the file.
     */
    public static void saveInImageGallery(final Context context, final FileInfo fileInfo) {

        Handler mHandler = new Handler(context.getMainLooper());
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    ClientSingleton.toLog(this.toString(), "saveInImageGallery ClientSettings.getString(fileInfo.getId()=" + ClientSettings.getString(fileInfo.getId()));
                    String path = null;
                    if (ClientSettings.getString(fileInfo.getId()) != null) {
                        return;
                    }
                    // For videos the connector's file is tried first, then FileLocation; if
                    // neither gives an existing file, nothing is saved.
                    if (FileUtils.isVideo(fileInfo.getContent())){
                        File file  = ClientSingleton.getClientConnector().getFile(fileInfo);
                        if (file == null) {
                            file = FileLocation.getFile(fileInfo);
                        }
                        if (file == null || !file.exists()){
                            return;
                        }
                        ContentValues valuesvideos;
                        valuesvideos = new ContentValues();
                        valuesvideos.put(MediaStore.Video.Media.TITLE, fileInfo.getContent());
                        valuesvideos.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                        valuesvideos.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
                        // insert returns the new content URI, and the MIME type is always written
                        // as video/mp4.
                        path = ClientSingleton.getClassSingleton().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, valuesvideos).toString();
                        ClientSettings.setParameter(fileInfo.getId(), path);
                    }else{
                        // Images are written from the cached decoded bitmap. If the cache has
                        // none, no id is stored but putGalleryImage below still runs.
                        Bitmap bitmap = ClientSingleton.getClassSingleton().getImageCache().getContentImage(fileInfo);
                        if (bitmap != null) {
                            path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "Mobile One", fileInfo.getContent());
                            ClientSettings.setParameter(fileInfo.getId(), path);
                        }
                    }
                    ClientSingleton.toLog(this.toString(), "saveInImageGallery path=" + path);
                    ClientSingleton.getClassSingleton().getImageCache().putGalleryImage(fileInfo);
                    mHandler.removeCallbacks(this);
                }catch (Exception e){
                    ClientApplication.errorToLog(e);
                }
            }
        }, 500);

    }

    public static void setLinkMessage(String id, Object[] objects) {
        linkMessages.put(id, objects);
    }

    public static Object[] getLinkMessage(String id) {
        return linkMessages.get(id);
    }

    public static void setLocationMessage(String urlpng, String latlng) {
        locationMessages.put(urlpng, latlng);
    }

    /**
     * Falls back to the localized chat_location string when no coordinates were stored for this
     * URL.
     */
    public static String getLocationMessage(String urlpng) {
        int res = R.string.chat_location;
        return locationMessages.get(urlpng) != null ? locationMessages.get(urlpng) : ClientSingleton.getApplicationContext().getString(res);
	}

	public static void setLocationImage(String key, Bitmap map) {
		locationImage.put(key, map);
	}
	
	public static Bitmap getLocationImage(String key) {
		return locationImage.get(key);
	}

    /**
     * Without an id, the name comes from the local file (connector first, then FileLocation), and
     * null is returned if neither finds one. With an id, the content string is used as the name.
     * If that name has no tmpImages entry, the result is null. Otherwise each key that ends the
     * file name, ignoring case, is removed. The first such key whose content is an image or video
     * has its URI saved under the file id, and the reset cache bitmap is returned.
     */
    public static Bitmap transferComplete(FileInfo fileInfo) {
        File file = null;
        String name;
        if (fileInfo.getId() == null) {
            try {
                file = ClientSingleton.getClientConnector().getFile(fileInfo);
            }catch(Exception e) {
                e.printStackTrace();
            }
            if (file == null) {
                file = FileLocation.getFile(fileInfo);
            }
            if (file == null) {
                return null;
            }
            int index = file.getAbsolutePath().lastIndexOf('/') + 1;
            name = file.getAbsolutePath().substring(index);
        } else {
            name = fileInfo.getContent();
        }
        ClientSingleton.toLog("ClientUtils", "transferComplete content=" + name + " tmpImages=" + tmpImages);
        if (!tmpImages.containsKey(name)) {
            return null;
        }
        // The match below uses the file name, not the name checked above. For example, file name
        // IMG_B.JPG matches key b.jpg.
        name = fileInfo.getFileName();
        Bitmap bitmap = null;
        String key;
        for (Enumeration<String> en = tmpImages.keys(); en.hasMoreElements();) {
            key = en.nextElement();
            ClientSingleton.toLog("ClientUtils", "transferComplete key=" + key);
            if (!name.toLowerCase().endsWith(key.toLowerCase())) {
                continue;
            }
            String uri = tmpImages.remove(key);
            ClientSingleton.toLog("ClientUtils", "transferComplete uri=" + uri);
            if (FileUtils.isImage(fileInfo.getContent()) != null || FileUtils.isVideo(fileInfo.getContent())) {
                // saveInImageGallery treats this stored URI as proof that the file is already
                // saved.
                ClientSettings.setParameter(fileInfo.getId(), uri);
                try {
                    bitmap = ClientSingleton.getClassSingleton().getImageCache().resetContentImage(key, uri, fileInfo);
                } catch (Exception e) {
                    ClientApplication.errorToLog(e);
                }
                ClientSingleton.toLog("ClientUtils", "transferComplete ClientSettings.getString uri=" + ClientSettings.getString(fileInfo.getId()));
                break;
            }
        }
		return bitmap;
	}

    /**
     * Sizes a ListView so it shows every row without scrolling. Each row view is created and
     * measured with width AT_MOST the list's current width and an unspecified height (spec 0). The
     * heights are summed, with one divider added between each pair of rows; for example, 3 rows of
     * 40px with 2px dividers give 124px. If the list has no width yet, rows are measured against
     * width 0.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();

        if (adapter == null) {
            return;
        }

        final int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);

        int totalHeight = 0;

        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(width, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Only sessions with exactly one party are checked; all other sessions give false.
     */
    public static boolean isUnregisteredContact(SessionInfo sessionInfo) {
        if (sessionInfo.getParties().size() == (1)) {
            return isUnregisteredContact(sessionInfo.getParties().get(0));
        }
        return false;
    }

    /**
     * A state of -1, or a status of 0, 1 or 2, marks the contact as unregistered; any other
     * combination gives false.
     */
    public static boolean isUnregisteredContact(ContactInfo contactInfo) {
        if (contactInfo.getState() == -1) {
            return true;
        } else if (contactInfo.getStatus() == 0 ||
                contactInfo.getStatus() == 1 ||
                contactInfo.getStatus() == 2) {
            return true;
        }
        return false;
    }
    /**
     * The list starts with a default SpinnerLocaleObject. After it comes one item per available
     * locale with a non-blank country and display country, in the order getAvailableLocales
     * returns them. An item is skipped when its toString matches one already added.
     */
    public static List<SpinnerLocaleObject> getLocales() {

        Locale[] locales = Locale.getAvailableLocales();

        List<SpinnerLocaleObject> localeList = new ArrayList<SpinnerLocaleObject>();
        List<String> tmpList = new ArrayList<String>();
        localeList.add(new SpinnerLocaleObject());
        for (Locale loc : locales) {
            if (loc.getCountry() != null && loc.getCountry().trim().length() != 0
                    && loc.getDisplayCountry() != null && loc.getDisplayCountry().trim().length() != 0) {
                SpinnerLocaleObject so = new SpinnerLocaleObject(loc);
                if (!tmpList.contains(so.toString())) {
                    tmpList.add(so.toString());
                    localeList.add(so);
                }

            }
        }
        tmpList.clear();

        return localeList;
    }



    /**
     * Pairs a file URI with the MIME type the content resolver reported; getFileUri caches these
     * per path.
     */
    public static class FileExtensions {
        public FileExtensions(Uri fileUri, String mimeType) {
            uri = fileUri;
            type = mimeType;
        }
        public Uri uri;
        public String type;
        public String toString() {
            return type + " " + uri;
        }
    }
    private static Hashtable<String, FileExtensions> fileExtensions = new Hashtable<String, FileExtensions>();

    /**
     * Caches drawables by the given string, which is passed on to getDrawableByExt as a MIME type.
     * A null result is not cached, so it is looked up again on the next call.
     */
    public static Drawable getFileDrawable(final Context context, String filePath) {
        if (filePath == null) {
            return null;
        }
        if (!fileTypes.containsKey(filePath)) {
            Drawable d = getDrawableByExt(context, filePath);
            if (d != null) {
                fileTypes.put(filePath, d);
                return d;
            }
        } else {
            return fileTypes.get(filePath);
        }

        return null;
    }
    /**
     * Uses the type cached by getFileUri when there is one, even if that type is null. Otherwise
     * the lowercased text after the last dot is mapped, so photo.JPG gives jpg. A path with no dot
     * is used whole as the extension.
     */
    public static String getFileType(String filePath) {
        FileExtensions extensions = fileExtensions.get(filePath);
        if (extensions != null) {
            return extensions.type;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(filePath.substring(filePath.lastIndexOf('.') + 1).toLowerCase());
    }

    /**
     * mimeType is a MIME-type string. A null type gives the bundled files icon. Otherwise the icon of
     * the first resolving activity that has one is returned, or null.
     */
    public static Drawable getDrawableByExt(Context context, String mimeType) {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

        if (mimeType == null) {
            Bitmap bitmap = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.filter_files_dark);
            return new BitmapDrawable(ClientSingleton.getApplicationContext().getResources(), bitmap);
        }
        // Audio and video types are paired with an internal MediaStore item URI for the query;
        // other types are queried by type alone.
        if (mimeType.startsWith("audio")) {
            Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI , "1");
            intent.setDataAndType(uri, mimeType);
        } else if (mimeType.startsWith("video")) {
            Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.INTERNAL_CONTENT_URI , "1");
            intent.setDataAndType(uri, mimeType);
        } else {
            intent.setType(mimeType);
        }
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);

        Drawable d = null;
        // Activities are tried in the order the package manager returns them, and the first
        // non-null icon is returned.
        for (ResolveInfo ri : activities) {
            ri.loadLabel(context.getPackageManager());
            d = ri.activityInfo.loadIcon(context.getPackageManager());
            if (d != null) {
                return d;
            }
        }
        return null;
    }
    /**
     * Returns the cached URI for the path if there is one. Otherwise it builds a file URI, asks
     * the content resolver for its type (which may be null) and caches both for getFileType.
     */
    public static Uri getFileUri(Context context, String filePath) {
        FileExtensions extensions = fileExtensions.get(filePath);
        if (extensions != null) {
            return extensions.uri;
        }

        Uri uri = Uri.fromFile(new File(filePath));
        String mime = context.getContentResolver().getType(uri);
        extensions = new FileExtensions(uri, mime);
        fileExtensions.put(filePath, extensions);

        return uri;
    }


    /**
     * Lowercase hex digits, indexed by a 4-bit value from 0 to 15.
     */
    private static char[] hextable = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Each byte is masked to 0..255 and split into its high and low 4 bits. For example, byte -1
     * becomes 255 and then "ff". An empty array gives an empty string.
     */
    public static String byteArrayToHex(byte[] bytearray) {
        String digest = "";
        int b;
        for (int i = 0; i < bytearray.length; ++i) {
            b = (bytearray[i] & 0xFF);
            digest += "" + hextable[(b >> 4) & 0x0F] + hextable[b & 0x0F];
        }
        return digest;
    }
    /**
     * Returns the hex digest of the UTF-8 bytes of value. If the algorithm is unknown, the input
     * is returned unchanged. If getting the UTF-8 bytes fails, the platform default charset is
     * used instead.
     */
    public static String digest(final String value, final String cryptoAlgorithm) {
        MessageDigest crypto = null;
        try {
            crypto = MessageDigest.getInstance(cryptoAlgorithm);
        } catch(Exception e){
            ClientApplication.errorToLog(e);
            return value;
        }
        try {
            crypto.update(value.getBytes(StandardCharsets.UTF_8));
        } catch(Exception e){
            ClientApplication.errorToLog(e);
            crypto.update(value.getBytes());
        }
        return byteArrayToHex(crypto.digest());
    }
    /**
     * The 16-byte MD5 digest comes out as 32 lowercase hex characters.
     */
    public static String md5( final String value)  {
        return digest(value, "MD5");
    }

    /**
     * Returns nothing and only writes to the log: the device model string, the connectivity flags
     * and every non-loopback IPv4 address of every interface. Any exception is reduced to a single
     * log line.
     */
    public static void getLocalIpAddress() {
        try {
            String TAG = ClientSingleton.TAG;
            String phoneModel = android.os.Build.MODEL;
            // The manufacturer is prefixed unless the model already starts with it; for example,
            // manufacturer M and model Z1 give "M Z1".
            if (!phoneModel.startsWith(Build.MANUFACTURER)) {
                phoneModel = Build.MANUFACTURER + " " + phoneModel;
            }
            String version = Build.VERSION.RELEASE;
            String model = "Android "+version+" "+phoneModel;
            ClientSingleton.toLog(TAG, "model=" + model);
            ClientSingleton.toLog(TAG, "isConnectedMobile=" + Connectivity.isConnectedMobile(ClientSingleton.getApplicationContext()));
            ClientSingleton.toLog(TAG, "isConnectedWifi=" + Connectivity.isConnectedWifi(ClientSingleton.getApplicationContext()));
            ClientSingleton.toLog(TAG, "isConnected3G_4G=" + Connectivity.isConnected3G_4G(ClientSingleton.getApplicationContext()));
            ClientSingleton.toLog(TAG, "isMobileDataEnabled=" + ClientSingleton.isMobileDataEnabled());
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() ) {
                        if (inetAddress instanceof Inet4Address) {
                            ClientSingleton.toLog(TAG, "getLocalIpAddress ipv4=" + inetAddress);
                        } else if (inetAddress instanceof Inet6Address) {
                            // IPv6 addresses are not logged
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ClientSingleton.toLog(ClientSingleton.TAG, "Error getLocalIpAddress: " + ex.getMessage());
        }
    }

}
