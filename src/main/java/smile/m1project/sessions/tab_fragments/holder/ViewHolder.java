/*
 * Binds one chat session row in a RecyclerView list to the SessionInfoObject held in mItem. The
 * constructor looks up the child views once. bind() fills every part of the row, and the update
 * methods have the model recompute one part before redrawing only that part. Every view change is
 * posted to the target view's message queue, so it runs later on the UI thread and reads mItem as
 * it is then. mItem must be set before bind or any update runs. onAttachedAvatar installs the tap
 * handlers, onDetachedAvatar removes them, and taps are forwarded to the listener given at
 * construction.
 */
package smile.m1project.sessions.tab_fragments.holder;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.android.api.listeners.ClientListener;
import smile.android.api.util.diffutils.SessionInfoObject;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.threadpool.avatarimages.AvatarImageViewWithGif;
import smile.cti.client.SessionInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.sessions.tab_fragments.SessionsFragment;

public class ViewHolder extends RecyclerView.ViewHolder {
	/**
	 * Posted tasks and click handlers read this field when they run, so assigning a new item
	 * before then makes them use the new one.
	 */
	public SessionInfoObject      mItem;
	public final View          mView;
	public int                 position;
	public final AvatarImageViewWithGif ivAvatar;
	public final ImageView ivOpaque;
	public final ImageView ivDelivered;
	public final ImageView ivState;
	public final ImageView ivGroup;
	public final TextView tvUserName;
	public final TextView tvLastMessage;
	public final TextView tvLastMessageTime;
	public final TextView tvNewMessages;
	public final LinearLayout llMainPanel;
	public final LinearLayout llDelivered;

	/**
	 * May be null; each handler checks it before forwarding, so a null listener just makes taps do
	 * nothing.
	 */
	private SessionsFragment.OnListFragmentInteractionListener mListener;

	/**
	 * Each lookup happens once per holder, so rebinding reuses these references instead of
	 * searching the view tree again; an id absent from the layout leaves its field null.
	 */
	public ViewHolder(View view, SessionsFragment.OnListFragmentInteractionListener listener) {
		super(view);
		mListener    = listener;
		mView        = view;

		ivAvatar       = (AvatarImageViewWithGif) view.findViewById(R.id.ivAvatar);
		ivOpaque       = (ImageView)view.findViewById(R.id.ivOpaque);
		ivDelivered    = (ImageView)view.findViewById(R.id.ivDelivered);
		ivState        = (ImageView)view.findViewById(R.id.ivState);
		ivGroup        = (ImageView)view.findViewById(R.id.ivGroup);
		tvUserName     = (TextView)view.findViewById(R.id.tvUserName);
		tvLastMessage  = (TextView)view.findViewById(R.id.tvLastMessage);
		tvLastMessageTime = (TextView)view.findViewById(R.id.tvLastMessageTime);
		tvNewMessages  = (TextView)view.findViewById(R.id.tvNewMessages);
		llMainPanel    = (LinearLayout)view.findViewById(R.id.llMainPanel);
		llDelivered    = (LinearLayout)view.findViewById(R.id.llDelivered);
	}


	/**
	 * The mute and group icons are fixed bitmaps from the SVG cache and are set at once. The
	 * section helpers that follow only post tasks, so their changes appear after bind returns, in
	 * the order they were posted.
	 */
	public void bind () {
		ImageCache ic = MobileApplication.getInstance().getImageCache();

		Bitmap bitmap = ic.getSvgBitmap(R.raw.ic_volume_off, false);
		ivOpaque.setImageBitmap(bitmap);

		bitmap = ic.getSvgBitmap(R.raw.ic_group_small, false);
		ivGroup.setImageBitmap(bitmap);

		nameChanged();
		setState ();
		setLastMessage();
		setNewCount();
		noDisturb();
		setLastMessageStatus();
		avatarOnAttach();
		// A row whose card_view was hidden is shown again once it is bound.
		if (mView.findViewById (R.id.card_view).getVisibility() == View.GONE) {
			mView.findViewById (R.id.card_view).setVisibility(View.VISIBLE);
		}

	}


	/**
	 * The model recomputes both status and text before any view task is posted, and the unread
	 * badge is refreshed as well.
	 */
	public void updateLastMessage() {
		mItem.setLastMessageStatus();
		mItem.setLastMessage();
		setLastMessage();
		setLastMessageStatus();
		setNewCount();
	}

	/**
	 * Used when only the delivery mark changes, leaving the text and badge untouched.
	 */
	public void updateLastMessageStatus() {
		mItem.setLastMessageStatus();
		setLastMessageStatus();
	}

    /**
     * Same steps as updateSessionStatus: the model recomputes its state, then the group and online
     * icons are redrawn.
     */
    public void updateSessionState() {
		mItem.setState();
		setState ();
    }

	/**
	 * Same steps as updateSessionState.
	 */
	public void updateSessionStatus() {
		mItem.setState();
		setState ();
	}


    /**
     * Posted like the other setters, so the avatar gets the SessionInfo of whatever item mItem
     * holds when the task runs.
     */
    public void avatarOnAttach() {
		if (ivAvatar != null) {
			ivAvatar.post(() -> ivAvatar.setObjectInfo(mItem.getSessionInfo()));
		}
    }

	/**
	 * A positive count shows the badge with the number and draws the name in black at medium
	 * weight. Zero or less hides the badge and draws the name in trblack at normal weight, except
	 * for system sessions, which keep the black medium look. For example, 3 unread messages show a
	 * badge reading 3.
	 */
	public void setNewCount() {
		tvNewMessages.post(() -> {
            int count = mItem.getNewMessagesCount();
            if (mItem.getNewMessagesCount() > 0) {
                tvNewMessages.setText(String.valueOf(count));
                if (tvNewMessages.getVisibility() != View.VISIBLE) {
                    tvNewMessages.setVisibility (View.VISIBLE);
                }
                tvUserName.setTextColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.black));
                // Bold sans-serif is only the fallback: if creating the medium family throws, the
                // error is logged and the bold face is used.
                Typeface typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
                try {
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
                } catch (Exception e) {
                    MobileApplication.errorToLog(e);
                }
                tvUserName.setTypeface(typeface);
            } else {
                if (tvNewMessages.getVisibility() != View.GONE) {
                    tvNewMessages.setVisibility (View.GONE);
                }
                // System sessions stay emphasized even with nothing unread.
                if (mItem.getStatus() == SessionInfo.SESSION_STATUS_SYSTEM) {
                    tvUserName.setTextColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.black));
                    Typeface typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
                    try {
                        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
                    } catch (Exception e) {
                        MobileApplication.errorToLog(e);
                    }
                    tvUserName.setTypeface(typeface);
                } else {
                    tvUserName.setTextColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.trblack));
                    Typeface typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
                    tvUserName.setTypeface(typeface);
                }
            }
        });
	}

    /**
     * The mute icon shows only when the nodisturb property exists and is true; a missing property
     * hides it.
     */
    public void noDisturb() {
        ivOpaque.post(() -> {
            if (mItem.getSessionInfo().getProperty ("nodisturb") == null) {
                ivOpaque.setVisibility(View.GONE);
            } else {
                // The cast expects a Boolean; any other type would throw ClassCastException inside
                // the posted task.
                if ((Boolean) mItem.getSessionInfo().getProperty ("nodisturb"))
                    ivOpaque.setVisibility(View.VISIBLE);
                else ivOpaque.setVisibility(View.GONE);
            }
        });
    }


	/**
	 * Styled text is shown as it is: SpannableString is tested first, then any Spanned. Any other
	 * non-null value is turned into a string, and a few markers are swapped for localized labels.
	 * Null shows an empty line.
	 */
	private void setLastMessage() {
		tvLastMessage.post(() -> {
            if (mItem.getLastMessage() instanceof SpannableString) {
                tvLastMessage.setText ((SpannableString) mItem.getLastMessage());
            } else if (mItem.getLastMessage() instanceof Spanned) {
                tvLastMessage.setText ((Spanned) mItem.getLastMessage());
            } else {
                if (mItem.getLastMessage() != null) {
                    String message = mItem.getLastMessage().toString();
                    if (message.equals(Constants.GEO_REQUEST)) {
                        message = ClientSingleton.getApplicationContext().getString(R.string.chat_menu_item17);
                    } else if (message.equals(Constants.GEO_DISABLE)) {
                        message = ClientSingleton.getApplicationContext().getString(R.string.chat_geo_disabled);
                    } else if (!message.isEmpty() && message.endsWith("wav")) {
                        message = ClientSingleton.getApplicationContext().getString(R.string.last_message_image_2);
                    }
                    tvLastMessage.setText(message);
                } else {
                    tvLastMessage.setText("");
                }
            }
        }) ;
	}


	/**
	 * The row title is the session's name as it is now (mItem holds the name it had when listed).
	 */
	public void nameChanged () {
		tvUserName.post(new Runnable() {
			@Override
			public void run() {
				// The title is whatever SessionInfo.toString returns when the task runs.
				String name = mItem.getSessionInfo().toString();
				tvUserName.setText(name);
			}
		});
	}


    /**
     * Reverses onAttachedAvatar: it clears the avatar and row handlers so a detached row forwards
     * no taps, and it notifies the avatar through onDetached.
     */
    public void onDetachedAvatar() {
		ivAvatar.setOnClickListener(null);
		ivAvatar.onDetached();
		mView.setOnClickListener (null);
		mView.setOnLongClickListener (null);
    }

    /**
     * The handlers read mItem at tap time, so they follow later rebinding without being
     * reinstalled.
     */
    public void onAttachedAvatar() {
		ivAvatar.onAttached();
		ivAvatar.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mListener != null) {
					mListener.onAvatarPressed (mItem.getSessionInfo());
				}
			}
		});
		mView.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mListener != null) {
					mListener.onListFragmentInteraction(mItem.getSessionInfo());
				}
			}
		});
		mView.setOnLongClickListener (new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if (mListener != null) {
					mListener.onListLongPressed (mItem.getSessionInfo());
				}
				// Returning true consumes the long press, so a normal click is not also delivered
				// for the same touch.
				return true;
			}
		});
    }

	/**
	 * The delivery mark takes priority over the call result icon. llDelivered is visible whenever
	 * either bitmap exists and gone when neither does.
	 */
	private void setLastMessageStatus() {
		ivDelivered.post(() -> {
            Bitmap bit = mItem.getLastMessageStatus ();
            if (bit == null) {
                // no delivery status: fall back to the call result icon
                bit = mItem.getIvCallResult ();
                if (bit != null) {
                    if (llDelivered.getVisibility() != View.VISIBLE) {
						llDelivered.setVisibility (View.VISIBLE);
                    }
                    ivDelivered.setImageBitmap(bit);
                } else {
                    if (llDelivered.getVisibility() != View.GONE) {
                    	llDelivered.setVisibility (View.GONE);
                    }
                }
            } else {
                if (llDelivered.getVisibility() != View.VISIBLE) {
                	llDelivered.setVisibility (View.VISIBLE);
                }
                ivDelivered.setImageBitmap(bit);
            }
        });
	}

	private void setState () {
		ivState.post(() -> {
            // Any party size other than 1, including 0, shows the group icon.
            int partySize = mItem.getPartySize();
            if (partySize != 1) {
                if (ivGroup.getVisibility() != View.VISIBLE) {
					ivGroup.setVisibility (View.VISIBLE);
                }
            } else {
                if (ivGroup.getVisibility() != View.GONE) {
					ivGroup.setVisibility (View.GONE);
                }
            }
			// state 0: offline, online state icon is hidden
			if (ClientListener.currentState == 0) {
                if (ivState.getVisibility() != View.GONE) {
                    ivState.setVisibility(View.GONE);
                }
            } else {
                // The icon comes from the SVG cache, keyed by the party's state. When the cache
                // returns null the icon is hidden, so no earlier bitmap stays visible.
                Bitmap bits = ClientSingleton.getClassSingleton().getImageCache().getM1ResourceOnLineStateSvg(mItem.getPartyState());
                if (bits != null) {
                    ivState.setImageBitmap (bits);
                    if (ivState.getVisibility() != View.VISIBLE) {
						ivState.setVisibility (View.VISIBLE);
                    }
                } else {
                    if (ivState.getVisibility() != View.GONE) {
						ivState.setVisibility (View.GONE);
                    }
                }
            }
        });
	}
}
