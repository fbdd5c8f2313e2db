/*
 * Holds the search result contacts for the fragment's list, appending each page and binding every
 * row with a display name, the distance from the device's last location, an online-state icon and
 * an avatar. The fragment reads getValues to find rows by user ID, and row clicks go to the
 * listener given at construction.
 */
package smile.m1project.contacts.findcontacts;

import android.graphics.Bitmap;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.client.ClientSingleton;
import smile.android.api.location.ContactLocation;
import smile.android.api.util.threadpool.avatarimages.AvatarImageViewWithGif;
import smile.cti.client.ContactInfo;
import smile.m1project.R;

public class FindContactsRecyclerViewAdapter extends RecyclerView.Adapter<FindContactsRecyclerViewAdapter.ViewHolder>
{
    private List<ContactInfo> mValues;
    private final FindContactsFragment.OnFindContactFragmentInteractionListener mListener;
    public FindContactsRecyclerViewAdapter(FindContactsFragment.OnFindContactFragmentInteractionListener listener) {
        mValues=new ArrayList<>();
        mListener=listener;
    }

    public void clearValues()
    {
        // Skips the redraw when there is nothing to clear.
        if(mValues.isEmpty())
        {
            return;
        }
        mValues.clear();
        notifyDataSetChanged();
    }
    public void updateItems( List<ContactInfo> newItems)
    {
        mValues.addAll(newItems);
        // drop the current user and the admin account from the results
        for(int ii=mValues.size()-1; ii>=0; ii--)
        {
            ContactInfo info=mValues.get(ii);
            if(info.getUserID().equals(ClientSingleton.getClientConnector().getUserId()) || "m1admin".equals(info.getName()))
            {
                mValues.remove(ii);
            }
        }
        notifyDataSetChanged();
    }
    public List<ContactInfo> getValues()
    {
        return mValues;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.addmenucontactitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position)
    {
        // mItem is set before bind because the posted avatarOnAttach reads mItem, not the bound
        // argument.
        holder.mItem = getItem(position);
        holder.bind(holder.mItem, position);
    }
    @Override
    public int getItemCount()
    {
        return mValues.size();
    }
    public ContactInfo getItem(int position)
    {
        return mValues.get(position);
    }
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        public final View mView;
        public final TextView tvContactDisplayName;
        public final TextView tvContactDistance;
        public final AvatarImageViewWithGif ivContactAvattar;
        public final ImageView ivState;
        public ContactInfo mItem;

        public ViewHolder(View view)
        {
            super(view);
            mView = view;
            tvContactDisplayName = (TextView) view.findViewById(R.id.tvContactDisplayName);
            tvContactDistance = (TextView) view.findViewById(R.id.tvContactDistance);
            ivContactAvattar = (AvatarImageViewWithGif) view.findViewById(R.id.ivAvatar);
            ivState = (ImageView) view.findViewById(R.id.ivState);
            // Shown by default; bind hides it when no distance can be computed.
            tvContactDistance.setVisibility(View.VISIBLE);
        }
        public void bind(final ContactInfo item, int index)
        {
            // Falls back to the username when the name is null or empty.
            String title=item.getName();
            if(title==null || title.isEmpty())
            {
                title=item.getUsername();
            }
            tvContactDisplayName.setText(title);


            String mGeoLoc = (String) item.getProperty("location");
            if (mGeoLoc != null && ContactLocation.mLastLocation != null)
            {
                if(tvContactDistance.getVisibility()!=View.VISIBLE)
                {
                    tvContactDistance.setVisibility(View.VISIBLE);
                }
                String[] geoAr = mGeoLoc.split(",");
                LatLng position = new LatLng(Double.parseDouble(geoAr[0]), Double.parseDouble(geoAr[1]));
                Location location = new Location("lq");
                location.setLatitude(position.latitude);
                location.setLongitude(position.longitude);
                float dist=ContactLocation.mLastLocation.distanceTo(location);
                // Distances up to 50 m show only the near_by_lable5_ text; for example, 1200 m
                // shows near_by_lable5 followed by formatDist(1200).
                tvContactDistance.setText(dist>50?(ClientSingleton.getApplicationContext().getString(R.string.near_by_lable5)+ClientSingleton.formatDist(dist)):ClientSingleton.getApplicationContext().getString(R.string.near_by_lable5_));
            }
            else
            {
                if(tvContactDistance.getVisibility()!=View.GONE)
                {
                    tvContactDistance.setVisibility(View.GONE);
                }
            }
            int state=item.getState();
            // The state icon is hidden when the image cache has no bitmap for this state.
            Bitmap bitmap = ClientSingleton.getClassSingleton().getImageCache().getM1ResourceOnLineStateSvg(state);
            if(bitmap!=null)
            {
                if(ivState.getVisibility()==View.GONE)
                {
                    ivState.setVisibility(View.VISIBLE);
                }
                ivState.setImageBitmap(bitmap);
            }
            else
            {
                ivState.setVisibility(View.GONE);
            }

            // Loading is deferred to the view's message queue, and avatarOnAttach posts once more.
            // Since holders are reused, the load uses whatever mItem holds when it runs.
            ivContactAvattar.post(new Runnable() {
                @Override
                public void run() {
                    avatarOnAttach();
                }
            });
            // Replaced on every bind, so a click reports the contact bound most recently to this
            // row.
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        // Notify the active callbacks interface (the activity, if the
                        // fragment is attached to one) that an item has been selected.
                        mListener.onFindContactFragmentInteraction(item);
                    }
                }
            });
        }
        /**
         * Also called by the fragment's updateHolder to reload the avatar of a visible row after a
         * status change.
         */
        public void avatarOnAttach()
        {
            if(ivContactAvattar!=null)
            {
                ivContactAvattar.post(() -> ivContactAvattar.setObjectInfo(mItem));
            }
        }
    }
}
