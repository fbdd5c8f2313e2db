/*
 * Binds one contact row of a RecyclerView: the adapter sets mItem, then calls bind to fill in the
 * name, section header, avatar, online-state icon and status line, and to attach click handlers.
 * The avatar, state and status updates are posted to their views' message queues. They therefore
 * run later on the UI thread and read whatever mItem the holder has at that moment, not the value
 * at posting time. currentState, setState, setStatus and avatarOnAttach are public, so one part of
 * the row can be refreshed without a full rebind.
 */
package smile.m1project.contacts.contacts.holder;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import smile.android.api.client.ClientSingleton;
import smile.android.api.listeners.ClientListener;
import smile.android.api.util.threadpool.avatarimages.AvatarImageViewWithGif;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.contacts.contacts.ContactsFragment;

public class ViewHolder extends RecyclerView.ViewHolder {
    /**
     * May be null; each click handler checks it at the moment of the tap, and a null listener
     * makes taps do nothing.
     */
    private ContactsFragment.OnListFragmentInteractionListener mListener;
    public final View mView;
    public final AvatarImageViewWithGif ivAvattar;
    public final ImageView ivState;
    public final TextView tvUserName;
    public final TextView tvUserGroup;
    public final TextView mSectionName;
    /**
     * Contact shown by this row. It must be set before bind or any refresh method, since each of
     * them dereferences it.
     */
    public ContactInfo mItem;
    public int position;

    /**
     * Looks up the child views once so that every rebind reuses them. findViewById returns null
     * for an id that the layout lacks, and only avatarOnAttach checks its view for null.
     */
    public ViewHolder(final View doc, ContactsFragment.OnListFragmentInteractionListener listener) {
        super(doc);
        mView = doc;
        mListener = listener;
        ivAvattar = (AvatarImageViewWithGif) doc.findViewById(R.id.ivAvatar);
        ivState = (ImageView) doc.findViewById(R.id.ivState);
        tvUserName = (TextView) doc.findViewById(R.id.tvUserName);
        tvUserGroup = (TextView) doc.findViewById(R.id.tvUserGroup);
        mSectionName = (TextView) doc.findViewById(R.id.section_title);
    }

    /**
     * title is the section header text and isShow decides whether this row displays it; mItem must
     * already be assigned.
     */
    public void bind(String title, boolean isShow) {
        rebindHolder(title, isShow);
    }

    private void rebindHolder(String s, boolean isShow) {
        String name;
        name = mItem.getName();

        tvUserName.setText(name);
        // The lambdas read mItem when the tap happens, so a recycled holder reports its current
        // contact. Taps on a contact whose status is STATUS_WAITING are ignored.
        mView.setOnClickListener(v -> {
            if (null != mListener) {
                if (mItem.getStatus() != ContactInfo.STATUS_WAITING) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(mItem, true);
                }
            }
        });
        // Long presses are ignored for contacts whose status is STATUS_REQUESTED.
        mView.setOnLongClickListener(v -> {
            if (null != mListener) {
                if (mItem.getStatus() != ContactInfo.STATUS_REQUESTED) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListLongClickFragmentInteraction(mItem);
                }
            }
            // Returning false leaves the long press unconsumed, so Android still runs the click
            // listener when the finger lifts.
            return false;
        });
        avatarOnAttach();
        setState();
        setStatus();
        mSectionName.setText(s);
        // INVISIBLE rather than GONE keeps the header's space reserved, so a row with a hidden
        // header has the same height as a row that shows one.
        mSectionName.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
        // The new text and visibility can change the row's size, so a fresh layout pass is
        // requested.
        mView.requestLayout();
    }

    public void currentState() {
        // A global currentState of 0 hides the indicator whatever the contact's own state; any
        // other value recomputes the icon through setState.
        if (ClientListener.currentState == 0) {
            ivState.post(new Runnable() {
                @Override
                public void run() {
                    ivState.setVisibility(View.GONE);
                }
            });

        } else {
            setState();
        }
    }

    public void setState() {
        ivState.post(new Runnable() {
            @Override
            public void run() {
                // A contact that is not approved never shows a state icon, whatever its state.
                if (!MobileApplication.getInstance().isContactApproved(mItem)) {
                    ivState.setVisibility(View.GONE);
                    return;
                }

                int state = mItem.getState();
                Bitmap statebg = ClientSingleton.getClassSingleton().getImageCache().getM1ResourceOnLineStateSvg(state);
                // With no bitmap for the state (offline, or no connectivity), no online icon is shown.
                if (statebg != null) {

                    if (ivState.getVisibility() == View.GONE) {
                        ivState.setVisibility(View.VISIBLE);
                    }
                    ivState.setImageBitmap(statebg);


                } else
                    ivState.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Chooses the line under the name. The checks run in order and the first match wins:
     * membership, then status codes, then a non-empty description, then state 4. For example, a
     * STATUS_REQUESTED contact that has a description shows the requestAuth text, not the
     * description.
     */
    public void setStatus() {
        tvUserGroup.post(new Runnable() {
            @Override
            public void run() {
                if (MobileApplication.getInstance().ifContactMember(mItem)) {
                    tvUserGroup.setVisibility(View.VISIBLE);
                    tvUserGroup.setText(MobileApplication.getInstance().getResources().getString(R.string.contact_member));

                } else if (mItem.getStatus() == 0) {
                    tvUserGroup.setVisibility(View.VISIBLE);
                    tvUserGroup.setText(MobileApplication.getInstance().getResources().getString(R.string.contact_blocked_));

                } else if (mItem.getStatus() == ContactInfo.STATUS_REQUESTED) {
                    tvUserGroup.setVisibility(View.VISIBLE);
                    tvUserGroup.setText(MobileApplication.getInstance().getResources().getString(R.string.requestAuth));

                } else if (mItem.getStatus() == ContactInfo.STATUS_WAITING) {
                    tvUserGroup.setVisibility(View.VISIBLE);
                    tvUserGroup.setText(MobileApplication.getInstance().getResources().getString(R.string.requestWaitingForAuth));

                } else if (mItem.getStatus() == -1) {
                    tvUserGroup.setVisibility(View.VISIBLE);
                    tvUserGroup.setText(MobileApplication.getInstance().getResources().getString(R.string.contact_blocked_));

                } else if (mItem.getStatus() == ContactInfo.STATUS_DISABLED) {
                    tvUserGroup.setVisibility(View.VISIBLE);
                    tvUserGroup.setText(MobileApplication.getInstance().getResources().getString(R.string.contact_blocked));

                } else if (mItem != null && mItem.getDescription() != null && mItem.getDescription().length() != 0) {
                    tvUserGroup.setVisibility(View.VISIBLE);
                    tvUserGroup.setText(mItem.getDescription());
                } else if (mItem.getState() == 4) {
                    tvUserGroup.setVisibility(View.VISIBLE);
                    // The line is already made visible before this block. A failure in the session
                    // lookup or the message access is logged and leaves the previous text in
                    // place.
                    try {
                        SessionInfo sessionInfo = MobileApplication.getInstance().getContactSessionInfo(mItem.getUserID());
                        if (sessionInfo == null) {
                            tvUserGroup.setText(MobileApplication.getInstance().getResources().getString(R.string.contact_member));
                        } else if (!sessionInfo.getMessages().isEmpty() && sessionInfo.getLastMessage().getType() == MessageInfo.MESSAGE_TYPE_CONF_REMOVE) {
                            tvUserGroup.setText(MobileApplication.getInstance().getResources().getString(R.string.contact_blocked_));
                        } else {
                            tvUserGroup.setText(MobileApplication.getInstance().getResources().getString(R.string.contact_chat_started));
                        }
                    } catch (Exception e) {
                        MobileApplication.errorToLog(e);
                    }
                } else {
                    // No case matched, so the line is removed from the layout.
                    tvUserGroup.setVisibility(View.GONE);

                }
            }
        });
    }

    /**
     * Passes mItem to the avatar view through a post. The null check covers a layout without
     * R.id.ivAvatar.
     */
    public void avatarOnAttach() {
        if (ivAvattar != null)
            ivAvattar.post(() -> ivAvattar.setObjectInfo(mItem));
    }


}
