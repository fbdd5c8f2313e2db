/*
 * Renders the delivery report rows, each showing a contact's name, avatar, and either a read time
 * or a not-read label. setValues replaces the whole list and triggers a full rebind.
 * onBindViewHolder hands the item at each position to its ViewHolder, which fills the reused
 * contacts list-item layout.
 */
package smile.m1project.sessions.chat.messagereport;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.client.ClientSingleton;
import smile.android.api.util.threadpool.avatarimages.AvatarImageViewWithGif;
import smile.m1project.MobileApplication;
import smile.m1project.R;

public class ReportRecyclerViewAdapter extends RecyclerView.Adapter<ReportRecyclerViewAdapter.ViewHolder> {

    private List<DeliveryContactInfo> mValues = new ArrayList<>();

    private View mView;

    public ReportRecyclerViewAdapter() {
        super();
    }

    /**
     * Copies the entries into the adapter's own list, so later edits to the caller's list do not
     * reach the rows. It must run on the main thread because it notifies the RecyclerView.
     */
    public void setValues(List<DeliveryContactInfo> list){
        this.mValues.clear();
        this.mValues.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Returns the live backing list, not a copy.
     */
    public List<DeliveryContactInfo> getValues() {
        return mValues;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_contacts_item, parent, false);
        // The contacts item layout is reused here, with its section header hidden.
        mView.findViewById(R.id.section_title).setVisibility(View.GONE);
        return new ViewHolder(mView);
    }

    
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // mItem has to be set before bind, because avatarOnAttach reads mItem rather than bind's
        // argument.
        holder.mItem = getItem(position);
        holder.bind(holder.mItem);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * @param position position
     * @return DeliveryContactInfo object
     */
    public DeliveryContactInfo getItem(int position){
        return mValues.get(position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final AvatarImageViewWithGif ivContactAvattar;
        public final ImageView ivState;
        public final TextView tvUserName;
        public final TextView tvUserGroup;

        public DeliveryContactInfo mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            ivContactAvattar = view.findViewById(R.id.ivAvatar);
            ivState = view.findViewById(R.id.ivState);
            tvUserName = view.findViewById(R.id.tvUserName);
            tvUserGroup = view.findViewById(R.id.tvUserGroup);
        }

        public void bind(DeliveryContactInfo item){
            tvUserName.setText(item.info.toString());

            // The layout's state icon is not used for report rows. INVISIBLE hides it but keeps
            // its space.
            if(ivState.getVisibility()==View.VISIBLE){
                ivState.setVisibility(View.INVISIBLE);
            }

            avatarOnAttach();

            // Only a positive time counts as read. 0, given to parties missing from the status
            // map, and negative values show the not-read label.
            if(item.delivered>0){
                try {
                    tvUserGroup.setText(ClientSingleton.getApplicationContext().getString(R.string.chat_read)+" "+ClientSingleton.getDateString(item.delivered));
                }catch (Exception e){
                    MobileApplication.errorToLog(e);
                }
            } else {
                tvUserGroup.setText(ClientSingleton.getApplicationContext().getString(R.string.chat_noread));
            }
        }

        public void avatarOnAttach(){
            if(ivContactAvattar!=null) {
                // Runs later on the view's queue and reads mItem at that point, so a holder
                // rebound in the meantime shows the newer contact's avatar.
                ivContactAvattar.post(() -> {
                    ivContactAvattar.setObjectInfo(mItem.info);
                });
            }
        }
    }
}
