/*
 * Builds the chat's attachment menu: a panel inflated from chat_selectedmenu into the
 * llChaticonsmeenu container, kept hidden until the user opens it. The constructor fills the
 * buttons with icons from the shared image cache and registers this object as the click listener
 * for every text and image view in the panel. A click first closes the panel with chatmenuDown and
 * then starts the chosen action, usually an activity launched for a result on ChatActivity.
 * isChatmenuShown tracks visibility and is flipped by chatmenuUpDown and hideChatmenu, which slide
 * the panel between mainScreen's bottom edge and screenHeight.
 */
package smile.m1project.sessions.chat.chatmenu;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import smile.android.api.client.IntentConstants;
import smile.android.api.location.ContactLocation;
import smile.android.api.location.googlemap.GoogleMapActivity;
import smile.android.api.util.images.ImageCache;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.sessions.chat.AddContactToSession;
import smile.m1project.sessions.chat.ChatActivity;
import smile.m1project.sessions.chat.SendContactToSession;

public class Chatmenu implements View.OnClickListener{
    /**
     * The activity's root layout; its left, bottom and right edges fix where the panel is laid out
     * before each animation.
     */
    private ViewGroup mainScreen;
    private ViewGroup llChatmenu;
    private ViewGroup llChatmenuLayout;
    private boolean isChatmenuShown;
    private ChatActivity context;
    /**
     * Bottom edge used when the panel is laid out; it stays 0 until setScreenHeight is called.
     */
    private int screenHeight = 0;
    private static final String GOOGLE_PHOTOS_PACKAGE_NAME = "com.google.android.apps.photos";

    public Chatmenu(ChatActivity context) {
        this.context = context;
        mainScreen = (ViewGroup) context.findViewById(R.id.mainScreen);
        llChatmenu = context.findViewById(R.id.llChaticonsmeenu);
        // Inflated with attachToRoot false and then added by hand, so the panel becomes the
        // container's child without being returned as the root.
        llChatmenuLayout = (ViewGroup) context.getLayoutInflater().inflate(R.layout.chat_selectedmenu, llChatmenu, false);
        // The panel is attached before the findViewById lookups below, so any ids inside the
        // inflated layout can be found through the activity.
        llChatmenu.addView(llChatmenuLayout);
        llChatmenuLayout.setVisibility(View.GONE);

        isChatmenuShown = false;
        ImageCache cache = MobileApplication.getInstance().getImageCache();
        ((ImageButton) context.findViewById(R.id.ibPhotoAttachment)).setImageBitmap(cache.getSvgBitmap(R.raw.ic_photo_big));
        ((ImageButton) context.findViewById(R.id.ibVideoAttachment)).setImageBitmap(cache.getSvgBitmap(R.raw.ic_video_big_white));
        ((ImageButton) context.findViewById(R.id.ibGalleryAttachment)).setImageBitmap(cache.getSvgBitmap(R.raw.ic_gallery_big));
        ((ImageButton) context.findViewById(R.id.ibFileAttachment)).setImageBitmap(cache.getSvgBitmap(R.raw.ic_add_file_big));
        ((ImageButton) context.findViewById(R.id.ibSendContact)).setImageBitmap(cache.getSvgBitmap(R.raw.ic_contact_send));
        ImageButton ibAddContact = ((ImageButton) context.findViewById(R.id.ibAddContact));
        ibAddContact.setImageBitmap(cache.getSvgBitmap(R.raw.ic_contact_add_big));
        // INVISIBLE rather than GONE keeps the hidden button's space, so the other buttons stay in
        // place; a name such as "Ann, Bob" takes this branch.
        String name = context.getSessionInfo().getName();
        // group sessions (names joined by ", ") hide the add-contact action
        if(name!=null && name.indexOf(", ")!=-1) {
            ibAddContact.setVisibility(View.INVISIBLE);
            context.findViewById(R.id.tvAddContact).setVisibility(View.INVISIBLE);
        }
        ((ImageButton) context.findViewById(R.id.ibHiddenChat)).setImageBitmap(cache.getSvgBitmap(R.raw.ic_private_chat_big));
        ((ImageButton) context.findViewById(R.id.ibLocation)).setImageBitmap(cache.getSvgBitmap(R.raw.ic_place_big));
        // Walks the whole inflated panel, so both the icon buttons and their text labels react to
        // clicks.
        setOnClickListeners(llChatmenuLayout);
    }


    /**
     * Must be set before the panel is first shown, because show and hide both use it as the
     * panel's bottom coordinate.
     */
    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }


    public boolean isChatmenuShown() {
        return isChatmenuShown;
    }



    @Override
    public void onClick(View view){
        // Each case closes the panel before starting its action, and icon and label ids share a
        // case so either one starts the same action. Video has only its button id, and ids not
        // listed here do nothing.
        switch (view.getId()) {
            case R.id.ibPhotoAttachment:
            case R.id.tvPhotoAttachment:
                chatmenuDown();
                showPhotoCapture();
                break;
            case R.id.ibVideoAttachment:
                chatmenuDown();
                showVideoCapture();
                break;
            case R.id.ibGalleryAttachment:
            case R.id.tvGalleryAttachment:
                chatmenuDown();
                showImageFileChooser();
                break;
            case R.id.ibFileAttachment:
            case R.id.tvFileAttachment:
                chatmenuDown();
                showFileChooser();
                break;
            case R.id.ibSendContact:
            case R.id.tvSendContact:
                chatmenuDown();
                sendContact();
                break;
            case R.id.ibHiddenChat:
            case R.id.tvHiddenChat:
                chatmenuDown();
                context.sendMessage();
                break;
            case R.id.ibAddContact:
            case R.id.tvAddContact:
                chatmenuDown();
                addContact();
                break;
            case R.id.ibLocation:
            case R.id.tvLocation:
                chatmenuDown();
                sendLocation();
                break;
        }
    }

    /**
     * Public, so it can also be called from outside the menu. If location services are off, the
     * user sees a dialog asking to enable them; otherwise the map activity opens for this session.
     */
    public void sendLocation() {
        Log.e("ChatLocation","context.checkLocationPermission()=" + ContactLocation.isLocationEnabled(context));
        if (ContactLocation.isLocationEnabled(context) == false) {
            ContactLocation.checkLocationServiceWithDialog(context, context.getString(R.string.location_service_enable1));
        } else {
            // The session id goes along as an extra so the map activity knows which chat receives
            // the location.
            Intent intent = new Intent(context, GoogleMapActivity.class);
            intent.putExtra(IntentConstants.KEY_SESSION_ID, context.getSessionInfo().getSessionId());
            context.startActivity(intent);
        }
    }

    private void addContact() {
        Intent intent = new Intent(context, AddContactToSession.class);
        intent.putExtra(IntentConstants.KEY_SESSION_ID, context.getSessionInfo().getSessionId());
        // The picked contact comes back through ChatActivity's onActivityResult with this request
        // code, so that handler must check the same number.
        context.startActivityForResult(intent, 42024);
    }

    private void sendContact() {
        Intent intent = new Intent(context, SendContactToSession.class);
        intent.putExtra(IntentConstants.KEY_SESSION_ID, context.getSessionInfo().getSessionId());
        // Like addContact, but the result comes back under a separate request code so the activity
        // can tell the two flows apart.
        context.startActivityForResult(intent, 42049);
    }


    private void showPhotoCapture() {
        context.openBackCamera();
    }


    private void showVideoCapture() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // When no app on the device can record video, resolveActivity returns null and the tap
        // does nothing at all.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivityForResult(intent, 42047);
        }
    }


    private void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        // If no app can handle the chooser, the ActivityNotFoundException is caught and nothing is
        // shown.
        try {
            context.startActivityForResult(
                    Intent.createChooser(intent, context.getString(R.string.chat_image_title)),
                    42040);
        } catch (ActivityNotFoundException ex) {
        }
    }

    private void showImageFileChooser() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            // With EXTRA_ALLOW_MULTIPLE the picker may return several images in one result under
            // request code 42041.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);
            context.startActivityForResult(
                    intent,
                    42041);
        } catch (ActivityNotFoundException ex) {
            MobileApplication.errorToLog(ex);
        }
    }

    /**
     * Asks the package manager for the package in GOOGLE_PHOTOS_PACKAGE_NAME; a
     * NameNotFoundException means the package is not installed and gives false.
     */
    public boolean isGooglePhotosInstalled() {
        PackageManager pm = context.getPackageManager();
        boolean app_installed = false;
        try {
            PackageInfo info = pm.getPackageInfo(GOOGLE_PHOTOS_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
            app_installed = (info != null);
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }


    /**
     * Clearing the flag first makes chatmenuUpDown always take its show branch, so the panel is
     * laid out and animated up even if it is already visible.
     */
    public void chatmenuUp(){
        isChatmenuShown = false;
        chatmenuUpDown();
    }

    /**
     * Does nothing while the panel is hidden; otherwise it slides the panel down and asks the
     * activity to show the send menu again.
     */
    public void chatmenuDown() {
        if (isChatmenuShown) {
            hideChatmenu();
            context.showSendmenu();
        }
    }

    private void hideChatmenu() {
        // The flag is cleared at once rather than at animation end, so a toggle during the
        // slide-down goes to the show branch.
        isChatmenuShown = false;
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.bottom_down);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                isChatmenuShown = false;
                // When the animation ends, the panel is laid out again in the strip between
                // mainScreen's bottom and screenHeight and then removed from layout with GONE.
                llChatmenuLayout.layout(mainScreen.getLeft(), mainScreen.getBottom(), mainScreen.getRight(), screenHeight);
                llChatmenuLayout.setVisibility(View.GONE);

            }
        });
        llChatmenuLayout.startAnimation(animation);
    }

    public void chatmenuUpDown() {
        if (!isChatmenuShown) {
            // The soft keyboard is closed first so it does not cover the panel as it slides up.
            context.closeSoftKey();
            // The panel is placed explicitly before it becomes visible, so the bottom_up animation
            // starts from this strip.
            llChatmenuLayout.layout(mainScreen.getLeft(), mainScreen.getBottom(), mainScreen.getRight(), screenHeight);
            llChatmenuLayout.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.bottom_up);
            llChatmenuLayout.startAnimation(animation);
            isChatmenuShown = true;
        } else {
            hideChatmenu();
        }
    }

    private void setOnClickListeners(View v) {
        ArrayList<View> views = MobileApplication.getInstance().getAllChildren(v);
        if (views != null) {
            for (View view : views) {
                // ImageButton extends ImageView, so this test catches the buttons as well as their
                // TextView labels; if getAllChildren returns null, no listeners are set.
                if (view instanceof TextView || view instanceof ImageView) {
                    view.setOnClickListener(this);
                }
            }
        }
    }
}
