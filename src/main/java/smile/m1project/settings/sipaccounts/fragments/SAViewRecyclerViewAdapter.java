/*
 * Shows SIP trunk maps in a RecyclerView, each row with the trunk's name and a check-box image
 * that marks it enabled. Two parallel lists share indexes: mValues holds the trunks and checked
 * holds their flags. updateItems and addTrunk fill both lists, and bind reads both by position. A
 * click on the check box or on the overlay text flips the flag through setChecked and reports the
 * trunk with its new state to the listener. A click on the name asks the listener to edit that
 * trunk. getSelected gathers the trunks whose flag is set.
 */
package smile.m1project.settings.sipaccounts.fragments;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import smile.m1project.MobileApplication;
import smile.m1project.R;

/**
 * {@link RecyclerView.Adapter} that can display trunk maps.
 */
public class SAViewRecyclerViewAdapter extends RecyclerView.Adapter<SAViewRecyclerViewAdapter.ViewHolder> {

    /**
     * Displayed trunks, index-aligned with checked, so every change must add to or remove from
     * both lists together.
     */
    private List<Map> mValues = new ArrayList<>();
    private final SipAccountViewFragment.OnAccountEnabledFragmentInteractionListener mListener;
    private ArrayList<Boolean> checked;


    public SAViewRecyclerViewAdapter(SipAccountViewFragment.OnAccountEnabledFragmentInteractionListener listener) {
        mListener = listener;
        checked = new ArrayList<Boolean>();
    }

    /**
     * Replaces the contents rather than the list objects, so a list obtained earlier from
     * getValues sees the new items. A flag is true only when "state" is present and equals 1. For
     * example, state 1 gives checked, while state 0 or no state gives unchecked. A state that is
     * not an Integer throws ClassCastException from the unboxing cast.
     */
    public void updateItems(List<Map> items){

        mValues.clear();
        checked.clear();
        mValues.addAll(items);
        for(int i = 0; i<mValues.size(); i++){
            Map m = items.get(i);
            checked.add(m.get("state") != null && (int)m.get("state") == 1);
        }
        notifyDataSetChanged();
    }

    /**
     * A newly added trunk always starts unchecked, whatever its own state entry says.
     */
    public void addTrunk(Map item){
        mValues.add(item);
        checked.add(false);
        notifyDataSetChanged();
    }

    /**
     * Returns the live backing list, so a caller's changes alter what is shown without any notify
     * call.
     */
    public List<Map> getValues(){
        return mValues;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.selectedcontactsitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.bind(getItem(position), position);
    }

    @Override
    public int getItemCount() {
        Log.e(getClass().getSimpleName(),"getItemCount "+mValues.size());
        return mValues.size();
    }

    public Map getItem(int position){
        Log.e(getClass().getSimpleName(),"getItem "+position);
        return mValues.get(position);
    }

    /**
     * Stores the flag at the position and then redraws every row. The redraw makes bind reattach
     * click listeners with current positions. A position outside the list throws
     * IndexOutOfBoundsException from mValues.get.
     */
    public void setChecked(int position, boolean enabled){

        Map item = mValues.get(position);
        int cnt = 0;
        for (boolean b : checked){
            if(b) cnt++;
        }

        if( !enabled){
            if( !enabled && cnt == 1 ){
                checked.set(position, enabled);
            }else{
                checked.set(position, enabled);
            }
        }else{
            checked.set(position, enabled);
        }

        notifyDataSetChanged();

    }

    private boolean isChecked(int position){
        return checked.get(position);
    }

    /**
     * Keeps list order and returns a new list. For example, flags [true, false, true] select the
     * items at indexes 0 and 2.
     */
    public List<Map> getSelected(){
        List<Map> items = new ArrayList<>();
        for (int i = 0; i<mValues.size(); i++){
            Map item = mValues.get(i);
            if(isChecked(i)){
                items.add(item);
            }
        }
        return items;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final LinearLayout layout_item;
        public final TextView tvTrunkName;
        public final TextView tvSelectOpaque;
        public final ImageView cbSelectItem;
        public Trunk mItem;

        /**
         * Reuses the contact-row layout by hiding its status icon, section title and avatar. It
         * also forces the row height to the tab-layout height dimension.
         */
        public ViewHolder(View view) {
            super(view);
            mView = view;

            layout_item = mView.findViewById(R.id.layout_item);
            tvTrunkName = mView.findViewById(R.id.tvContactDisplayName);
            cbSelectItem = mView.findViewById(R.id.cbSelectItem);
            tvSelectOpaque = mView.findViewById(R.id.tvselectedOpaque);

            mView.findViewById(R.id.ivState).setVisibility(View.GONE);
            mView.findViewById(R.id.section_title).setVisibility(View.GONE);
            mView.findViewById(R.id.ivAvatar).setVisibility(View.GONE);
            int height = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.tab_layout_height);
            layout_item.getLayoutParams().height = height;

        }

        /**
         * The listeners capture this position at bind time. They stay correct because every flag
         * change calls notifyDataSetChanged, which rebinds all rows.
         */
        public void bind(Map trunk, final int position){

            tvTrunkName.setText((String)trunk.get("name"));

            // Read through the outer instance because the local name shadows the adapter's checked
            // list.
            final boolean checked = SAViewRecyclerViewAdapter.this.checked.get(position);
            try {
                // If loading the SVG bitmap fails, the error is logged and the row still binds,
                // only without the new image.
                cbSelectItem.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap( checked ? R.raw.ic_check_box_orane : R.raw.ic_check_box_outline_black));
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }

            // The overlay text shows only while the row is unchecked, so tapping it enables the
            // trunk.
            tvSelectOpaque.setVisibility(checked ? View.GONE : View.VISIBLE);

            tvSelectOpaque.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    boolean wasEnabled = SAViewRecyclerViewAdapter.this.isChecked(position);
                    setChecked(position, !wasEnabled);
                    // Reads the flag again after setChecked, so the listener gets the stored
                    // value.
                    mListener.onAccountEnabledFragmentInteractionListener(trunk, SAViewRecyclerViewAdapter.this.isChecked(position));
                }
            });

            cbSelectItem.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    boolean wasEnabled = SAViewRecyclerViewAdapter.this.isChecked(position);
                    setChecked(position, !wasEnabled);
                    mListener.onAccountEnabledFragmentInteractionListener(trunk, SAViewRecyclerViewAdapter.this.isChecked(position));
                }
            });

            tvTrunkName.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mListener.onAccountEditFragmentInteractionListener(trunk);
                }
            });
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
