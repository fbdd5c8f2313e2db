/*
 * Shows contact search results in a pull-to-refresh list, searching either by a name taken from
 * the hosting activity or by the device's last known location. A pull (getFindedContactsSwipe)
 * continues from the adapter's current item count, while getFindedContactsSearch clears the list
 * and starts again from zero. Both go through getFindedContacts, which runs the server query on a
 * background thread in pages of 20, sorts each page by distance, fills in avatar content types and
 * posts spinner and list updates back through mHandler. The search flag and the swipe layout's
 * enabled state are used together to turn away a new query while one is running.
 */
package smile.m1project.contacts.findcontacts;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import smile.android.api.client.ClientSingleton;
import smile.android.api.listeners.ClientListener;
import smile.android.api.location.ContactLocation;
import smile.android.api.util.viewers.movie.fileviewer.MovieFileData;
import smile.cti.client.ContactInfo;
import smile.m1project.MainActivity;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.util.scrollrecyclerlistview.ObservableRecyclerView;

public class FindContactsFragment extends Fragment
{
    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;
    private OnFindContactFragmentInteractionListener mListener;
    private FindContactsRecyclerViewAdapter findContactAdapter;
    private ObservableRecyclerView recyclerView;
    private List<ContactInfo> members;
    /**
     * Used only to post the delayed soft-keyboard close in onRefresh; it is bound to the thread
     * that creates the fragment.
     */
    private Handler handler=new Handler();
    private View mView;
    private SwipeRefreshLayout swipeLayout;
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public FindContactsFragment()
    {
    }
    public static FindContactsFragment newInstance()
    {
        return new FindContactsFragment();
    }
    /**
     * Offset sent to the server as the first result to return: 0 for a new search, the current
     * item count for a pull. It is written on the UI thread and read by the search thread.
     */
    private int cursor=0;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Set the adapter
        mView= inflater.inflate(R.layout.find_contacts_fragment_list, container, false);
        Context context = mView.getContext();
        recyclerView = mView.findViewById(R.id.recyclerview);
        swipeLayout = mView.findViewById(R.id.swipelayout);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Closes the soft keyboard 100 ms after the pull, and only when the host is
                // FindContactActivity; the query below starts at once and does not wait for it.
                handler.postDelayed(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        if (getActivity() instanceof FindContactActivity)
                        {
                            ((FindContactActivity) getActivity()).closeSoftKey();
                        }
                        handler.removeCallbacks(this);
                    }

                }, 100);
                // A pull appends the next page: with 20 rows shown, cursor becomes 20 and the
                // server is asked for 20 results starting there.
                getFindedContactsSwipe();
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);
        findContactAdapter=new FindContactsRecyclerViewAdapter(mListener);
        recyclerView.setAdapter(findContactAdapter);
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
            }

            // getFindedContacts refuses to run while the swipe layout is disabled, so scrolling
            // away from the top blocks pulls; getFindedContactsSearch re-enables it first.
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                // pull-to-refresh is only allowed while the list is scrolled to the top
                if( linearLayoutManager.findFirstCompletelyVisibleItemPosition()>0)
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            swipeLayout.setEnabled(false);
                        }
                    });
                }
                else
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            swipeLayout.setEnabled(true);
                        }
                    });
                }

            }
        });
        return mView;
    }

    public void setSearchMode()
    {
        // -1 is not 2, so the next search takes the location branch and passes -1 on as the mode
        // to findNearbyUsers.
        FindContactActivity.currentSearchMode=-1;
    }
    public void clearFindedContacts()
    {
        if(findContactAdapter==null)
        {
            return;
        }
        findContactAdapter.clearValues();
    }
    public void getFindedContactsSwipe()
    {
        if(findContactAdapter==null)
        {
            return;
        }
        cursor=findContactAdapter.getItemCount();
        getFindedContacts();
    }

    public void getFindedContactsSearch()
    {
        if(findContactAdapter==null)
        {
            return;
        }
        // A new search drops the old rows and restarts at offset 0. The swipe is re-enabled only
        // when no query is running, because getFindedContacts does nothing while the swipe is
        // disabled.
        findContactAdapter.clearValues();
        cursor=0;
        if(swipeLayout!=null && !search)
        {
            swipeLayout.setEnabled(true);
        }
        getFindedContacts();
    }

    /**
     * Set at the start of getFindedContacts and cleared on each exit path of the search thread; it
     * is not volatile and is read across threads.
     */
    boolean search=false;
    private void getFindedContacts()
    {
        if(search)
        {
            return;
        }
        search=true;
        // A disabled swipe means a query already holds it or the list is scrolled away from the
        // top; in either case the search flag is reset and nothing is queried.
        if(swipeLayout==null || !swipeLayout.isEnabled())
        {
            search=false;
            return;
        }
        if(!swipeLayout.isRefreshing())
        {
            swipeLayout.setRefreshing(true);
        }
        // Stays disabled until one of the UI posts below re-enables it, so further pulls are
        // refused while this query runs.
        swipeLayout.setEnabled(false);
        Thread searchThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Stays null in the location branch when there is no last location, which leads to
                // the not-found Snackbar.
                List<ContactInfo> finded = null;
                try
                {
                    Log.e(toString(),"FindContactActivity.currentSearchMode="+FindContactActivity.currentSearchMode);
                    // Mode 2 searches by name; any other value, including -1, is sent on as the
                    // mode argument of the nearby search.
                    if (FindContactActivity.currentSearchMode == 2)// ON NAME!
                    {
                        String contactName;
                        if (getActivity() instanceof FindContactActivity)
                        {
                            contactName = ((FindContactActivity) getActivity()).getContactNameForSearch();
                        }
                        else
                        {
                            contactName = ((MainActivity) getActivity()).getContactNameForSearch();
                        }
                        Log.e(toString(),"findContacts name="+contactName);
                        // An empty name stops the spinner and re-enables the pull without a query
                        // or a message; search is cleared here because this return skips the reset
                        // at the end of run.
                        if (contactName.length() == 0)
                        {
                            mHandler.post(new Runnable()
                            {// UPDATE UI on UI Thread.
                                @Override
                                public void run()
                                {
                                    swipeLayout.setRefreshing(false);
                                    swipeLayout.setEnabled(true);
                                }
                            });
                            search=false;
                            return;
                        }
                        // Requests at most 20 contacts starting at cursor.
                        finded = ClientSingleton.getClientConnector().findContacts(contactName, cursor, 20);
                    }
                    else// ON LOCATION!
                    {
                        MobileApplication.toLog(toString(),"ContactLocation.mLastLocation="+ContactLocation.mLastLocation);
                        if (ContactLocation.mLastLocation != null)
                        {
                            MobileApplication.toLog(toString()," FindContactActivity.currentMode="+FindContactActivity.currentSearchMode+" cursor="+cursor);
                            finded = ClientSingleton.getClientConnector().findNearbyUsers(ContactLocation.mLastLocation.getLatitude(),
                                    ContactLocation.mLastLocation.getLongitude(), cursor, 20,
                                    FindContactActivity.currentSearchMode
                            );
                        }
                    }
                    MobileApplication.toLog(toString(),"Search finded="+finded);
                    // A page that holds only the current user's own ContactInfo, matched by
                    // equals, is treated as empty and shows the not-found message.
                    if (finded != null && !finded.isEmpty() && !(finded.size()==1 && finded.contains(ClientSingleton.getClientConnector().getUserInfo(false))))
                    {
                        // Sorting covers only this page; the adapter appends it after earlier
                        // pages, so the whole list is ordered nearest-first page by page, not
                        // overall.
                        Collections.sort(finded, new Comparator<ContactInfo>()
                        {
                            @Override
                            public int compare(ContactInfo o1, ContactInfo o2)
                            {
                                // Contacts without a location, or any contact when the device has
                                // none, get 1,000,000 m so they sort after located ones. A parse
                                // error keeps the default for any distance not yet computed.
                                float contact1Dist=1000000;
                                float contact2Dist=1000000;
                                try
                                {
                                    String mGeoLoc1 = (String) o1.getProperty("location");
                                    if (mGeoLoc1 != null && ContactLocation.mLastLocation != null)
                                    {
                                        // The property is a "lat,lng" string, for example
                                        // "48.85,2.35" gives latitude 48.85 and longitude 2.35.
                                        String[] geoAr1 = mGeoLoc1.split(",");
                                        LatLng position1 = new LatLng(Double.parseDouble(geoAr1[0]), Double.parseDouble(geoAr1[1]));
                                        Location location1 = new Location("lq");
                                        location1.setLatitude(position1.latitude);
                                        location1.setLongitude(position1.longitude);
                                        contact1Dist = ContactLocation.mLastLocation.distanceTo(location1);
                                    }
                                    String mGeoLoc2 = (String) o2.getProperty("location");
                                    if (mGeoLoc2 != null && ContactLocation.mLastLocation != null)
                                    {
                                        String[] geoAr2 = mGeoLoc2.split(",");
                                        LatLng position2 = new LatLng(Double.parseDouble(geoAr2[0]), Double.parseDouble(geoAr2[1]));
                                        Location location2 = new Location("lq");
                                        location2.setLatitude(position2.latitude);
                                        location2.setLongitude(position2.longitude);
                                        contact2Dist = ContactLocation.mLastLocation.distanceTo(location2);
                                    }
                                }catch(Exception e)
                                {
                                    e.printStackTrace();
                                }
                                // Ascending order, so the nearest contact comes first.
                                return Float.compare(contact1Dist, contact2Dist);
                            }
                        });
                        for(ContactInfo info : finded)
                        {
                            // Sets the avatar content type once per contact that has an avatar, by
                            // checking its image bytes for the GIF format; this fetch runs on the
                            // search thread, not the UI thread.
                            if(info.getProperty("file-content-type")==null && info.hasAvatar())
                            {
                                info.setProperty("file-content-type", MovieFileData.checkGifFormat(ClientSingleton.getClientConnector().getAvatar(info))?"image/gif":"image/jpeg");
                            }
                        }
                        // A final copy so the UI Runnable can capture the list.
                        final List<ContactInfo> resultList=finded;
                        mHandler.post(new Runnable()
                        {// UPDATE UI on UI Thread.
                            @Override
                            public void run()
                            {
                                swipeLayout.setEnabled(true);
                                swipeLayout.setRefreshing(false);
                                // Appends rather than replaces; the adapter then removes the
                                // current user and the admin entry.
                                findContactAdapter.updateItems(resultList);
                            }
                        });
                    }
                    else
                    {
                        mHandler.post(new Runnable()
                        {// UPDATE UI on UI Thread.
                            @Override
                            public void run()
                            {
                                swipeLayout.setEnabled(true);
                                swipeLayout.setRefreshing(false);
                                try
                                {
                                    // getString and Snackbar can throw once the fragment is
                                    // detached; such errors are swallowed.
                                    Snackbar.make(swipeLayout, getString(R.string.searchNotFound), Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                }catch(Exception e){}
                            }
                        });
                    }
                }
                catch (Exception e)
                {
                    MobileApplication.errorToLog(e);
                    final String mess=e.getMessage();
                    // Cleared before the UI post; the reset at the end of run clears it again.
                    search=false;
                    mHandler.post(new Runnable()
                    {// UPDATE UI on UI Thread.
                        @Override
                        public void run()
                        {
                            swipeLayout.setEnabled(true);
                            swipeLayout.setRefreshing(false);
                            try
                            {
                                // Connection loss is detected by the exception message. If the
                                // listener state is not already 0 it is set to 0, and "Not
                                // Connected" is shown; any other error shows the not-found text.
                                if(  "NotConnected".equals(mess) || "socket closed".equals(mess) )
                                {
                                    if(ClientListener.currentState!=0)
                                    {
                                        MobileApplication.getInstance().getClientListener().stateChanged(0);
                                    }
                                    Snackbar.make(mView, "Not Connected", Snackbar.LENGTH_LONG)
                                            .setAction("Error", null).show();
                                }
                                else
                                {
                                    Snackbar.make(swipeLayout, getString(R.string.searchNotFound), Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                }
                            }catch(Exception e){}
                        }
                    });
                }
                // Reached after the result and not-found paths and after the catch block.
                search=false;
            }
        });
        searchThread.start();
    }
    /**
     * Field initializers run in the constructor, so this Handler posts to the thread that created
     * the fragment, where the spinner and adapter are updated.
     */
    private Handler mHandler = new Handler();
    public FindContactsRecyclerViewAdapter getFindContactAdapter()
    {
        return findContactAdapter;
    }
    /**
     * Refreshes the avatar of each visible row whose user ID equals objName when status is 0 or 4.
     * Rows that are off screen have no holder and are skipped; they reload their avatar when bound
     * again.
     */
    public void updateHolder(String objName, int status)// SEARCH list!
    {
        for(int pos=0; pos<findContactAdapter.getValues().size();pos++)
        {
            if(objName.equals(findContactAdapter.getValues().get(pos).getUserID()) )
            {
                FindContactsRecyclerViewAdapter.ViewHolder holder=(FindContactsRecyclerViewAdapter.ViewHolder) recyclerView.findViewHolderForAdapterPosition(pos);
                if(holder!=null)
                {
                    if(status==0 || status==4)
                    {
                        holder.avatarOnAttach();
                    }
                }
            }
        }
    }
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The adapter is built in onCreateView with the listener held at that time and keeps its
        // own reference; clearing mListener in onDetach does not clear the adapter's copy.
        if (context instanceof OnFindContactFragmentInteractionListener)
        {
            mListener = (OnFindContactFragmentInteractionListener) context;
        }
    }
    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }
    @Override
    public void onStart()
    {
        super.onStart();

    }
    @Override
    public void onStop()
    {
        super.onStop();

    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFindContactFragmentInteractionListener
    {
        void onFindContactFragmentInteraction(ContactInfo item);
    }
}
