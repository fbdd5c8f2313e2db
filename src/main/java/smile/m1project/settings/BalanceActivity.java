/*
 * Shows the account balance and a call cost history for the last seven days. onCreate sizes the
 * app bar, wires the back and tariff buttons and adds a header row of column titles. It then
 * starts two independent threads that call getBillingInfo off the main thread. Each thread posts
 * its result through mHandler, so the table rows and the balance text are built on the UI thread.
 * Results can arrive in either order, but the header row always comes first because setTitles runs
 * before both threads start. Failures are logged and leave that part unfilled.
 */
package smile.m1project.settings;

import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.material.appbar.AppBarLayout;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.client.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.m1project.MobileApplication;
import smile.m1project.R;

public class BalanceActivity extends PermissionRequestActivity implements View.OnClickListener {
    /**
     * Created during construction on the main thread, so it uses that thread's looper and
     * everything posted to it runs on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Receives the header row first and then one row per history entry.
     */
    private TableLayout llCallsHistory;
    /**
     * "HH" is a 24-hour clock. For example, 13:05:09 on 3 March prints as
     * 13:05:09 03/03. Only used on the main thread.
     */
    private SimpleDateFormat S2FMT = new SimpleDateFormat("HH:mm:ss dd/MM");


    /**
     * Order matters: llCallsHistory must be found before setTitles adds to it, and setTitles must
     * run before setData so the header sits above the data rows.
     */
    @Override
    public void onCreate (Bundle savedIS) {
        super.onCreate(savedIS);
        setContentView (R.layout.settings_balance_activity);

        findViewById(R.id.app_bar).setBackgroundColor(getResources().getColor(R.color.colorPrimary));

        ImageCache ic = MobileApplication.getInstance ().getImageCache();

        ic.getSvgBitmap(R.raw.ic_plus_white, false);

        final AppBarLayout appBarLayout = (AppBarLayout)findViewById(R.id.app_bar);
        // Set AppBarLayout height to 2.5 action bar heights
        final TypedArray styledAttributes = this.getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.actionBarSize});
        // getDimension returns the fallback 0 if the theme lacks actionBarSize, which would give
        // the app bar zero height.
        int mActionBarSize = (int) styledAttributes.getDimension(0, 0);
        // The TypedArray has to be recycled once its value is read.
        styledAttributes.recycle();

        // For example, a 168 px action bar gives a 420 px app bar; the int cast drops any
        // fraction.
        appBarLayout.getLayoutParams().height = (int) (2.5 * mActionBarSize);

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            }
        });

        llCallsHistory = (TableLayout) findViewById (R.id.llCallsHistory);

        ImageButton ibToolbarBack = (ImageButton) findViewById(R.id.ivHome);
        ibToolbarBack.setImageBitmap(ic.getSvgBitmap(R.raw.ic_arrow_back_white));
        // Both buttons route to onClick, which tells them apart by view id.
        ibToolbarBack.setOnClickListener(this);

        findViewById(R.id.bTariff).setOnClickListener (this);

        setTitles ();
        setBalance ();
        setData ();
    }



    /**
     * The window runs from now minus seven days to now, both in epoch milliseconds, and the app's
     * language string is sent as lang.
     */
    private void setData () {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // history of the last 7 days
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(System.currentTimeMillis());
                    c.add (Calendar.DATE, -7);
                    Map<String, Object> params = new HashMap<>();
                    params.put("lang", BalanceActivity.this.getString(R.string.lang));
                    params.put("begin", c.getTimeInMillis());
                    params.put("end", System.currentTimeMillis());
                    // The answer is cast to a list of maps, one map per call. An answer of another
                    // type throws ClassCastException, which is logged, and no rows are added.
                    List <Map<String, Object>> billing = (List<Map<String, Object>>) ClientSingleton.getClientConnector().getBillingInfo("AccountHistory", params);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A null answer adds nothing, leaving just the header row.
                                if (billing != null) {
                                    addHistiry (billing);
                                }
                            } catch (Exception e) {
                                MobileApplication.errorToLog(e);
                            }
                        }
                    });
                } catch (Exception e) {
                    MobileApplication.errorToLog (e);
                }
            }
        });
        thread.start ();
    }

    /**
     * Seven title cells, one for each cell that addHistiry adds per row, all with the shadow
     * background.
     */
    private void setTitles () {
        TableRow tableRow = new TableRow (this);
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        tableRow.setLayoutParams(params);
        TextView textView = addTitleTextView (getString (R.string.settings_balabce_l6), 14, R.color.black, true);
        tableRow.addView (textView);
        textView = addTitleTextView (getString (R.string.settings_balabce_l7), 14, R.color.black, true);
        tableRow.addView (textView);
        textView = addTitleTextView (getString (R.string.settings_balabce_l8), 14, R.color.black, true);
        tableRow.addView (textView);
        textView = addTitleTextView (getString (R.string.settings_balabce_l9), 14, R.color.black, true);
        tableRow.addView (textView);
        textView = addTitleTextView (getString (R.string.settings_balabce_l10), 14, R.color.black, true);
        tableRow.addView (textView);
        textView = addTitleTextView (getString (R.string.settings_balabce_l11), 14, R.color.black, true);
        tableRow.addView (textView);
        textView = addTitleTextView (getString (R.string.settings_balabce_l12), 14, R.color.black, true);
        tableRow.addView (textView);
        llCallsHistory.addView (tableRow);
    }

    /**
     * Each map must hold ts and duration in seconds, which are multiplied by 1000 to get
     * milliseconds. It must also hold cost and tariff as numbers, and code, phonenumber and
     * destination as strings. A missing numeric key throws and stops the loop; rows already added
     * stay, and the posting runnable logs the error.
     */
    private void addHistiry (List <Map<String, Object>> result) {
        DecimalFormat df = new DecimalFormat("0.00");
        for (int i = 0; i < result.size(); i++) {
            Map<String, Object> call = result.get (i);
            TableRow tableRow = new TableRow (this);
            TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
            tableRow.setLayoutParams(params);
            TextView textView = addTitleTextView (S2FMT.format (((Number)call.get ("ts")).longValue() * 1000l), 12, R.color.tr85black);
            tableRow.addView (textView);
            // For example, a duration of 75 becomes 75000 ms before it is turned into display
            // text.
            long dur = ((Number)call.get ("duration")).longValue () * 1000L;
            String time = ClientSingleton.getLifeTimeString(dur);
            textView = addTitleTextView (time, 12, R.color.tr85black);
            tableRow.addView (textView);
            // Cost is shown with exactly two decimals, so 1.5 prints as 1.50, while the tariff
            // below uses String.valueOf and prints 0.1 as 0.1.
            double cost = ((Number)call.get ("cost")).doubleValue();
            textView = addTitleTextView (df.format (cost), 12, R.color.tr85black);
            tableRow.addView (textView);
            String code = (String) call.get ("code");
            textView = addTitleTextView (code, 12, R.color.tr85black);
            tableRow.addView (textView);
            String number = (String) call.get ("phonenumber");
            textView = addTitleTextView (number, 12, R.color.tr85black);
            tableRow.addView (textView);
            double tarif = ((Number)call.get ("tariff")).doubleValue();
            textView = addTitleTextView (String.valueOf (tarif), 12, R.color.tr85black);
            tableRow.addView (textView);
            String destination = (String) call.get ("destination");
            textView = addTitleTextView (destination, 12, R.color.tr85black);
            tableRow.addView (textView);
            llCallsHistory.addView (tableRow);
        }
    }

    /**
     * Shorthand for a data cell, without the shadow background.
     */
    private TextView addTitleTextView (String text, int textSize, int colorId) {
        return addTitleTextView (text, textSize, colorId, false);
    }

    /**
     * Text size is in scaled pixels, the default unit of setTextSize. Cells are neither clickable
     * nor focusable. The padding values are read from dimension resources on every call.
     */
    private TextView addTitleTextView (String text, int textSize, int colorId, boolean isBackground) {
        int hpadding = MobileApplication.getInstance().
                getResources().getDimensionPixelSize(R.dimen.balance_wpadding);
        int wpadding = MobileApplication.getInstance().
                getResources().getDimensionPixelSize(R.dimen.balance_hpadding);

        TextView textView = new TextView (this);
        textView.setPadding(hpadding, wpadding, hpadding, wpadding);
        textView.setTextSize (textSize);
        textView.setTextColor (getResources ().getColor (colorId));
        textView.setText (text);
        textView.setGravity (Gravity.CENTER);
        textView.setClickable (false);
        textView.setFocusable (false);
        if (isBackground) {
            textView.setBackgroundResource(R.drawable.shadow_background);
        }
        return textView;
    }

    private void setBalance () {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // No parameters are sent, and the answer is read as a map with a balance key.
                    final Map balance = (Map)ClientSingleton.getClientConnector().getBillingInfo ("AccountBalance", null);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A null answer or a missing balance key shows 0.00. An exception
                            // before posting leaves the text as the layout set it. For example, a
                            // balance of 12.5 shows as 12.50.
                            double b = 0.0;
                            if (balance != null && balance.get ("balance") != null)
                                b = ((Number)balance.get ("balance")).doubleValue ();
                            DecimalFormat df  = new DecimalFormat("0.00");
                            ((TextView)findViewById (R.id.tvBalanceNum)).setText (df.format (b));
                        }
                    });
                } catch (Exception e) {
                    MobileApplication.errorToLog(e);
                }
            }
        });
        thread.start ();
    }

    /**
     * Home closes the screen, and false is returned for every item, including home.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        if (item.getItemId () == android.R.id.home) {
            finish ();
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivHome: {
                finish ();
                break;
            }

            // Opens the rates page in whatever app handles ACTION_VIEW for that URI; startActivity
            // throws ActivityNotFoundException if no app does.
            case R.id.bTariff: {
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://provider.example/rates"));
                startActivity(i);
                break;
            }
        }
    }
}
