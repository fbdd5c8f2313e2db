/*
 * Shows a group's members in a RecyclerView as two sections: admins first, then the other members,
 * each led by a header row that carries a count. loadItems pulls contacts and admin ids from
 * GroupSessionInfoActivity, moves admins out of the member list, and collectValues flattens both
 * lists with their headers into mValues, which backs getItemCount and getItem. ViewHolder.bind
 * styles header rows and contact rows differently, and a header's action button calls back into
 * the activity. When a contact's name equals its user id, bind fetches the contact on a new thread
 * and later rebinds its visible row through reloadHolder on mHandler.
 */
package smile.m1project.sessions.groupsessions;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.client.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.threadpool.avatarimages.AvatarImageViewWithGif;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.util.scrollrecyclerlistview.ObservableRecyclerView;

public class GroupSessionInfoAdapter extends RecyclerView.Adapter<GroupSessionInfoAdapter.ViewHolder> implements ObservableRecyclerView.SectionedAdapter {

    /**
     * Flat display list in row order: admins header, admins, members header, members. Only
     * collectValues fills it.
     */
    private List<ContactInfo> mValues = new ArrayList<>();
    /**
     * After loadItems this holds only the contacts whose ids are not among the admin ids.
     */
    private List<ContactInfo> items = new ArrayList<>();
    private List<ContactInfo> admins = new ArrayList<>();
    private GroupSessionInfoActivity groupSessionInfoActivity;
    /**
     * Read once in the constructor; both loadItems and bind branch on it.
     */
    private int groupStatus;
    /**
     * Created with no Looper, so it posts to the thread that built the adapter; bind uses it to
     * run delayed rebinds.
     */
    private Handler mHandler = new Handler();
    /**
     * Set on every onCreateViewHolder. Inside ViewHolder, the holder's own mView field shadows
     * this one.
     */
    private View mView;

    // Section header row (admins / members label)
    class ViewContactInfo extends ContactInfo {

        /**
         * True on the admins header and false on the members header; bind uses it for the action
         * button's visibility and passes it to the activity on click.
         */
        public boolean isadmin;

        public ViewContactInfo() {
            super();
            // Gives the header a non-null id taken from the current time in milliseconds. Because
            // the header's name is label text, it differs from this id, so bind never starts a
            // contact fetch for a header.
            super.setUserId(String.valueOf(System.currentTimeMillis()));
        }
    }

    public GroupSessionInfoAdapter(GroupSessionInfoActivity activity) {
        this.groupSessionInfoActivity = activity;
        // The status must be read before loadItems, which uses it to decide whether to add the
        // owner.
        groupStatus = activity.getSessionStatus();
        loadItems();
    }

    /**
     * Rebuilds all three lists from the activity and refreshes the view. A null contact list or
     * admin-id list is treated as empty.
     */
    public void loadItems()
    {
        List<ContactInfo> list = groupSessionInfoActivity.getItems();
        if(list == null) list = new ArrayList<>();

        List<String> adminIds = groupSessionInfoActivity.getAdmins();
        if(adminIds == null) adminIds = new ArrayList<>();

        admins.clear();
        items.clear();
        items.addAll(list);

        List<String> adminIdsCopy = new ArrayList<>();
        adminIdsCopy.addAll(adminIds);

        // For either master status, the connected user's own contact goes first in admins. If the
        // lookup throws, it is logged and no owner row is added.
        if(groupStatus == SessionInfo.SESSION_STATUS_GROUP_MASTER || groupStatus == SessionInfo.SESSION_STATUS_MASTER){
            String ownerId = ClientSingleton.getClientConnector().getUserId();
            try {
                admins.add(ClientSingleton.getClientConnector().getContact(ownerId));
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
        }

        // Walks backwards so that items.remove(i) only shifts indices already visited. With
        // [A,B,C] and B an admin: i=2 keeps C, i=1 removes B leaving [A,C], i=0 keeps A. Admins
        // are appended in reverse of their order in items.
        for(int i = items.size()-1; i >= 0; --i){
            ContactInfo c = items.get(i);
            if(adminIdsCopy.contains(c.getUserID())) {
                admins.add(c);
                items.remove(i);
            }
        }

        // mValues must be rebuilt before notifyDataSetChanged so the counts and rows match.
        collectValues();

        notifyDataSetChanged();
    }

    /**
     * With 2 admins and 3 members this yields 7 rows: a header at 0, admins at 1–2, a header at 3
     * and members at 4–6. Each header's text is its string resource followed by the count in
     * parentheses.
     */
    private void collectValues(){
        mValues.clear();

        ViewContactInfo labeladmins = new ViewContactInfo();
        labeladmins.setName(ClientSingleton.getApplicationContext().getString(R.string.group_label6) + "(" + admins.size() + ")");
        labeladmins.isadmin = true;
        mValues.add(labeladmins);

        for(ContactInfo c : admins){
            mValues.add(c);
        }

        ViewContactInfo label = new ViewContactInfo();
        label.setName(ClientSingleton.getApplicationContext().getString(R.string.group_label7) + "(" + items.size() + ")");
        label.isadmin = false;
        mValues.add(label);

        for(ContactInfo c : items){
            mValues.add(c);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                                     int viewType) {
        // One layout serves both headers and contacts. Recycled views keep old state, so every
        // view property that one branch of bind sets must also be set in the other.
        mView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.group_members_item, parent, false);
        return new ViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final ContactInfo contactInfo = getItem(position);
        holder.bind(contactInfo);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public ContactInfo getItem(int position) {
        // Throws IndexOutOfBoundsException for positions outside mValues.
        return mValues.get(position);
    }

    @Override
    public String getSectionName(int position) {
        // Uses the lowercased first character of the name, which for header rows is the first
        // character of the label. An empty name makes substring throw.
        return getItem(position).getName().substring(0,1).toLowerCase();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView ivAction;
        public final AvatarImageViewWithGif ivAvattar;
        public final ImageView ivState;
        public final TextView tvUserName;

        /**
         * Visible only on header rows.
         */
        public View vTopBorder;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            ivAction = (ImageView) mView.findViewById(R.id.ivAction);
            ivAvattar = (AvatarImageViewWithGif) mView.findViewById(R.id.ivAvatar);
            ivState = (ImageView) mView.findViewById(R.id.ivState);
            tvUserName = (TextView) mView.findViewById(R.id.tvUserName);
            vTopBorder = mView.findViewById(R.id.vTopBorder);
        }

        public void bind(ContactInfo contactInfo){
            ImageCache imageCache = MobileApplication.getInstance().getImageCache();


            // Contacts show their toString() text unless they are treated as unresolved below.
            String username = contactInfo.toString();

            // Name not resolved yet: load contact info in background and rebind when ready
            if(contactInfo.getName().equals(contactInfo.getUserID())){
                // A name equal to the user id marks the contact as unresolved, so a placeholder is
                // shown instead. Each such bind starts its own thread, which calls getContactInfo
                // and then checks the same object again. Only if the name now differs does it post
                // reloadHolder 500 ms later on mHandler. That call finds the row by user id among
                // the visible positions.
                username = groupSessionInfoActivity.getString(R.string.contact_noauth);
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            ClientSingleton.getClientConnector().getContactInfo(contactInfo);
                            if(!contactInfo.getName().equals(contactInfo.getUserID())){
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try{
                                            reloadHolder(contactInfo, groupSessionInfoActivity.getRecyclerView());
                                        }
                                        catch (Exception e){
                                            MobileApplication.errorToLog(e);
                                        }
                                    }
                                }, 500);
                            }
                        } catch (Exception e) {
                            MobileApplication.errorToLog(e);
                        }
                    }
                }).start();
            }

            tvUserName.setText(username);

            if(contactInfo instanceof  ViewContactInfo){
                ivAvattar.setVisibility(View.INVISIBLE);
                ivState.setVisibility(View.INVISIBLE);

                // Logs the status on every header bind.
                MobileApplication.toLog(toString(), "groupStatus="+groupStatus);

                 // Group master shows the action on both headers. Master shows it only on the
                 // members header, where isadmin is false. Any other status hides it.
                 if(groupStatus == SessionInfo.SESSION_STATUS_GROUP_MASTER){
                     ivAction.setVisibility(View.VISIBLE);
                     Bitmap bitmap =  imageCache.getSvgBitmap(R.raw.ic_add_contacts_black);
                     ivAction.setImageBitmap(bitmap);
                 } else if(groupStatus == SessionInfo.SESSION_STATUS_MASTER) {
                     ivAction.setVisibility( ((ViewContactInfo)contactInfo).isadmin ? View.INVISIBLE : View.VISIBLE);
                     Bitmap bitmap =  imageCache.getSvgBitmap(R.raw.ic_add_contacts_black);
                     ivAction.setImageBitmap(bitmap);
                 }  else  {
                     ivAction.setVisibility(View.INVISIBLE);
                 }

                // The listener is attached only when the button is visible, and it reports which
                // header was tapped.
                if(ivAction.getVisibility() == View.VISIBLE) {
                    ivAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            groupSessionInfoActivity.onListFragmentInteraction(((ViewContactInfo) contactInfo).isadmin);
                        }
                    });
                }

                // Header rows are shorter, with smaller grey text, a top border, and no avatar or
                // state icon.
                tvUserName.setTextSize(14);
                tvUserName.setTextColor(MobileApplication.getInstance().getResources().getColor(R.color.tr55black));

                int menu_height = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.start_button_height);
                mView.getLayoutParams().height = menu_height;
                vTopBorder.setVisibility(View.VISIBLE);
            } else {
                // Contact rows use the item height, darker and larger text, and no top border or
                // action button.
                int menu_height = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.item_height);
                mView.getLayoutParams().height = menu_height;
                tvUserName.setTextSize(16);
                tvUserName.setTextColor(MobileApplication.getInstance().getResources().getColor(R.color.tr85black));

                ivAvattar.setVisibility(View.VISIBLE);
                ivState.setVisibility(View.VISIBLE);
                ivAction.setVisibility(View.INVISIBLE);
                vTopBorder.setVisibility(View.GONE);

                int state = contactInfo.getState();

                // When the cache returns null for this state, ivState keeps whatever bitmap it
                // last held.
                Bitmap bm = ClientSingleton.getClassSingleton().getImageCache().getM1ResourceOnLineStateSvg(state);
                if(bm != null){
                    if(ivState.getVisibility() == View.GONE) ivState.setVisibility(View.VISIBLE);
                    ivState.setImageBitmap(bm);
                }


                // Contacts whose "kind" property is "phone" get a fixed grey avatar. All others
                // are loaded through the avatar view.
                boolean isPhoneUser = contactInfo.getProperty("kind") != null && contactInfo.getProperty("kind").equals("phone");
                if (isPhoneUser)
                    ivAvattar.setImageBitmap(imageCache.getSvgBitmap(R.raw.phoneava_grey, true));
                else {
                    // updateAvatar posts again, so setObjectInfo runs two message-loop turns after
                    // bind.
                    ivAvattar.post(new Runnable() {
                        @Override
                        public void run() {
                            updateAvatar(contactInfo);
                        }
                    });
                }
            }

        }

        public void updateAvatar(ContactInfo objectInfo)
        {
            ivAvattar.post(() -> ivAvattar.setObjectInfo(objectInfo));
        }

    }

    /**
     * Rebinds the visible row whose user id matches contact.getUserID(), which must be non-null.
     * Requires a LinearLayoutManager.
     */
    public void reloadHolder(ContactInfo contact, RecyclerView recyclerView){

        // Any other layout manager type throws ClassCastException here.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        // Child index i advances in step with the adapter position, counting children from the
        // first visible one. With positions 5–9 visible, position 7 is child 2. The loop stops at
        // the first id match and rebinds that holder with the passed contact.
        int i = 0;
        for (int position = layoutManager.findFirstVisibleItemPosition(); position <= layoutManager.findLastVisibleItemPosition(); ++position) {
            if(layoutManager.getChildAt(i) != null) {
                ContactInfo o = getItem(position);
                if(o.getUserID() != null && contact.getUserID().equals(o.getUserID())) {
                    ViewHolder h = (ViewHolder)recyclerView.getChildViewHolder(layoutManager.getChildAt(i));
                    if(h != null) {
                        h.bind(contact);
                    }
                    break;
                }
            }
            ++i;
        }

    }
}
