/*
 * Shows a paged list of sermons fetched as JSON from a remote endpoint, and lets the user filter
 * it by a topic picked from a side drawer. getData builds each request from offset, limit and
 * filter and appends the parsed rows to sermonList. populateSermonList then refreshes the adapter
 * and installs the scroll listener that asks for the next page. Choosing a drawer topic resets
 * offset and clears the list before fetching again. A list row, the resume banner filled in
 * onResume from the saved AUDIO_FILE, or a notification extra each open AudioActivity with the
 * same set of extras. onCreate also counts visits to rotate extra screens, and both onCreate and
 * onResume upload any saved push token through getToken.
 */
package com.fenvidex.leonardravenhillsermons;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Created only when the first page (offset 0) is requested; responses for later pages dismiss
     * this same dialog again.
     */
    private ProgressDialog pDialog;
    /**
     * KEY_TITLE and KEY_DURATION name the row-map keys the adapter binds to views, and KEY_DATA
     * names the response array read in getData.
     */
    private static final String KEY_SUCCESS = "success";
    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_SORTID = "sort_id";
    private static final String KEY_FILENAME = "filename";
    private static final String KEY_DURATION = "duration";
    private static final String KEY_PREV = "prev";
    private static final String KEY_NEXT = "next";
    private static final String KEY_DATA = "data";
    private static final String KEY_DURATION_2 = "durationstring";
    /**
     * Rows shown by the list, shared by reference with the adapter, so every change must be
     * followed by notifyDataSetChanged. Each map holds id, title, filename, duration, prev, next
     * and durationstring.
     */
    private ArrayList<HashMap<String, String>> sermonList;
    private ListView sermonListView;
    private SimpleAdapter adapter;
    private RequestQueue requestQueue;
    /**
     * Number of rows already requested for the current filter; it grows by limit each time the
     * scroll listener loads another page.
     */
    private int offset;
    /**
     * Page size sent to the server. The scroll listener also treats a page as full when the row
     * count equals offset + limit.
     */
    private int limit;
    /**
     * Shown under the list only while a later page is loading; populateSermonList removes it
     * again.
     */
    private ProgressBar footer;
    /**
     * Server-side topic filter, where an empty string means no filtering.
     */
    private String filter;
    private String firstsermon;
    private String bucket;
    private String bucketurl;
    private String mActivityTitle;
    private TextView intro;
    private ArrayAdapter<String> mAdapter;
    private String topic;
    private FirebaseUser currentUser;
    private FirebaseAuth mAuth;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Built in onCreateOptionsMenu and cancelled in onDestroy, where it may still be null if no
     * menu was created.
     */
    Animation infoAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fullscreen flag is set before setContentView; a NullPointerException here is
        // swallowed so the screen simply keeps its normal window.
        try {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (NullPointerException e) {
            //do nothing
        }

        setContentView(R.layout.activity_main);

        mDrawerList = findViewById(R.id.navList);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        // The drawer list is filled before the toggle is built, and the toggle must exist before
        // onPostCreate and onOptionsItemSelected use it.
        addDrawerItems();
        setupDrawer();

        // Enabling the home button lets the drawer toggle react to taps on the app-bar icon in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        //Populate initial views
        sermonListView = findViewById(R.id.sermonList);
        intro = findViewById(R.id.intro);

        //Set parameters for fetch function
        footer = new ProgressBar(this);
        // Starting at offset 0 makes the first getData call show the blocking progress dialog
        // rather than the footer.
        offset = 0;
        limit = 15;
        filter = "";
        firstsermon = "";
        // Both values come from string resources and are inserted into every request URL built by
        // getData.
        bucket = getString(R.string.bucket);
        bucketurl = getString(R.string.bucketurl);
        mActivityTitle = "All Sermons";
        topic = "";

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mAuth = FirebaseAuth.getInstance();

        //Topic Based Push Notifications
        FirebaseMessaging.getInstance().subscribeToTopic("all");

        //Create channels
        createChannels();

        sermonList = new ArrayList<>();
        // SimpleAdapter copies the title and duration entries of each map into the matching views
        // of list_item.
        adapter = new SimpleAdapter(
                MainActivity.this, sermonList,
                R.layout.list_item, new String[]{KEY_TITLE, KEY_DURATION},
                new int[]{R.id.title, R.id.duration})
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                // Rows alternate in colour: positions 0, 2, 4 get colorPrimaryLight and positions
                // 1, 3, 5 are transparent.
                if (position % 2 == 1) {
                    view.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.colorTransparent));
                } else {
                    view.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimaryLight));
                }

                return view;
            }
        };

        // The adapter is attached before the first fetch, so rows appear as soon as
        // populateSermonList refreshes it.
        sermonListView.setAdapter(adapter);

        // Get data
        getData();

        //Counter for Monetization
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        boolean paidSub = prefs.getBoolean("PAID_SUB", false);//if paid
        boolean paidOne = prefs.getBoolean("PAID_ONE", false);//if paid
        boolean hasSeenForever = prefs.getBoolean("CLOSED_FOREVER", false);//if user has closed forever
        // The visit counter is read, incremented and stored on every onCreate, so the first launch
        // stores 1.
        int counter = prefs.getInt("VISIT_COUNT", 0);
        counter += 1;
        prefs.edit().putInt("VISIT_COUNT", counter).apply();//put counter value to VISIT_COUNT

        //check what modality should be next in the cycle
        if (!paidSub && !paidOne) {
            //display next in series
            if (counter%4 == 1){//Show about screen 1
                mFirebaseAnalytics.logEvent("StartAbout", null);
                startActivity(new Intent(this, AboutActivity.class));} else
            if (counter%4 == 2){//Show promos
                mFirebaseAnalytics.logEvent("StartPromo", null);
                startActivity(new Intent(this, PromoActivity.class));} else
            if (counter%4 == 3){//Show about screen 2
                mFirebaseAnalytics.logEvent("StartAbout2", null);
                startActivity(new Intent(this, AboutActivity2.class));} else
            if (counter%4 == 0){//Show support screen
                mFirebaseAnalytics.logEvent("StartSupport", null);
                startActivity(new Intent(this, SupportActivity.class));}
        }
        // Paid users see the thanks screen on counts 6, 12, 18 and so on, unless CLOSED_FOREVER
        // has been stored as true.
        if (!hasSeenForever && (paidSub || paidOne) && (counter%6==0)){//If paid, show thanks every 6th session, if user has not opt forever
            mFirebaseAnalytics.logEvent("StartThanks", null);
            startActivity(new Intent(this, ThanksActivity.class));
        }
        //Counter stop here

        //Get Token
        if(!prefs.getString("SAVED_TOKEN", "").equals("")){
            getToken();
        }
        //Filter to detect if intent has "audiofile" - check if user came from a notification
        if(getIntent().getSerializableExtra("audiofile")!=null) {
            final AudioFile audioFile = (AudioFile) getIntent().getSerializableExtra("audiofile");

            mFirebaseAnalytics.logEvent("TapNotification", null);

            Intent i = new Intent(MainActivity.this, AudioActivity.class);
            i.putExtra("id", audioFile.getAudioId());
            i.putExtra("url", audioFile.getAudioUrl());
            i.putExtra("title", audioFile.getAudioTitle());
            i.putExtra("duration", audioFile.getAudioDuration());
            i.putExtra("prev", audioFile.getAudioPrev());
            i.putExtra("next", audioFile.getAudioNext());
            i.putExtra("durationstring", audioFile.getAudioDurationString());
            i.putExtra("location", audioFile.getAudioPosition());
            startActivity(i);
        }

        //Set onclick function to side menu options
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the two action entries at the end of the drawer open other screens; every
                // other label is treated as a topic.
                String selected = (String) parent.getItemAtPosition(position);
                if (selected.equals("All Christian Apps") || selected.equals("About Developer")) {
                    mDrawerLayout.closeDrawers();
                    if(selected.equals("All Christian Apps")) {
                        mFirebaseAnalytics.logEvent("TapSideMenuApps", null);
                        Intent i = new Intent(MainActivity.this, PromoActivity.class);
                        startActivity(i);
                    }
                    if(selected.equals("About Developer")) {
                        mFirebaseAnalytics.logEvent("TapSideMenuAbout", null);
                        Intent i = new Intent(MainActivity.this, AboutUsActivity.class);
                        startActivity(i);
                    }
                }else {
                    // The topic label becomes both the title and the filter. For "All Sermons" the
                    // title keeps the label while the filter is blanked, so no filtering is
                    // applied.
                    topic = (String) parent.getItemAtPosition(position);

                    mActivityTitle = topic;
                    filter = topic;

                    getSupportActionBar().setTitle(mActivityTitle);

                    mDrawerLayout.closeDrawers();

                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, mActivityTitle);
                    mFirebaseAnalytics.logEvent("TapDrawerTopic", bundle);

                    // Resetting offset to 0 makes getData request the first page and show the
                    // progress dialog. The cancel works because getData tags each request with
                    // this activity.
                    offset = 0;
                    if(filter.equals("All Sermons")){
                        filter = "";
                    }
                    //Refresh list, dropping a page still loading for the previous topic
                    requestQueue.cancelAll(MainActivity.this);
                    sermonList.clear();
                    adapter.notifyDataSetChanged();
                    // Scrolls the list back to its top so the new topic's rows start from the
                    // first one.
                    sermonListView.setSelectionAfterHeaderView();

                    // Get data
                    getData();
                }}
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        //Flickering Info icon
        infoAnimation = new AlphaAnimation(1, 0); // Change alpha from fully visible to invisible
        infoAnimation.setDuration(180);
        infoAnimation.setInterpolator(new LinearInterpolator()); // do not alter animation rate
        infoAnimation.setRepeatCount(12);
        infoAnimation.setRepeatMode(Animation.REVERSE); // Reverse animation at the end so the button will fade back in

        // The animation is posted to run after the current message, by which time the inflated
        // menu's action view can be found by id.
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                findViewById(R.id.action_info).startAnimation(infoAnimation);
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_profile) {
            mFirebaseAnalytics.logEvent("TapAccount", null);
            Intent i = new Intent(MainActivity.this, AccountActivity.class);
            startActivity(i);
            return true;
        }

        if (id == R.id.action_apps) {
            mFirebaseAnalytics.logEvent("TapTopMenuApps", null);
            Intent i = new Intent(MainActivity.this, PromoActivity.class);
            startActivity(i);
            return true;
        }

        if (id == R.id.action_info) {
            mFirebaseAnalytics.logEvent("TapTopMenuAbout", null);
            Intent i = new Intent(MainActivity.this, AboutUsActivity.class);
            // With these flags, an AboutUsActivity already at the top of the task is reused
            // instead of another copy being stacked.
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            return true;
        }

        // Activate the navigation drawer toggle
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after each page arrives. It drops the loading footer, refreshes the shared list and
     * re-registers both listeners, each replacing the one set by the previous page.
     */
    private void populateSermonList() {
        sermonListView.removeFooterView(footer);
        adapter.notifyDataSetChanged();

        sermonListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                mFirebaseAnalytics.logEvent("TapAudioList", null);
                // Passing value
                Intent i = new Intent(MainActivity.this, AudioActivity.class);
                // Extras are read by the same keys getData used to build the row map, and location
                // "0" starts playback from the beginning.
                i.putExtra("id", sermonList.get(position).get("id"));
                i.putExtra("url", sermonList.get(position).get("filename"));
                i.putExtra("title", sermonList.get(position).get("title"));
                i.putExtra("duration", sermonList.get(position).get("duration"));
                i.putExtra("prev", sermonList.get(position).get("prev"));
                i.putExtra("next", sermonList.get(position).get("next"));
                i.putExtra("durationstring", sermonList.get(position).get("durationstring"));
                i.putExtra("location", "0");
                startActivity(i);
            }
        });
        sermonListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Prints the scroll position to standard output on every scroll callback.
                System.out.println(firstVisibleItem + "---" + visibleItemCount + "---" + totalItemCount);
                // Load the next page when nearing the end of a fully loaded page
                if ((firstVisibleItem + visibleItemCount) >= (totalItemCount - 2) && totalItemCount == (offset + limit)) {

                    offset = offset + limit;
                    sermonListView.addFooterView(footer);
                    getData();
                }

            }

        });
    }

    /**
     * The first page shows a modal dialog; later pages rely on the footer added by the scroll
     * listener.
     */
    private void getData() {
        if (offset == 0) {
            pDialog = new ProgressDialog(MainActivity.this);
            pDialog.setMessage("Loading. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        // For example, the topic "Holy Spirit" at offset 15 is sent as limit=15, offset=15 and
        // filter=Holy%20Spirit, with Uri.encode escaping the space.
        String url = bucketurl + "?limit=" + limit + "&bucket=" + bucket + "&offset=" + offset + "&filter=" + Uri.encode(filter);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        JSONObject sermonObject = null;
                        JSONArray sermonArray = null;
                        String prefix = "";
                        int totalrow = 0;
                        try {
                            // The response must carry data, url, rows and total_rows. If any is
                            // missing, the dialog is dismissed and nothing is added. rows is read
                            // only so that its absence aborts the page.
                            sermonArray = response.getJSONArray(KEY_DATA);
                            prefix = response.getString("url");
                            response.getInt("rows");
                            totalrow = response.getInt("total_rows");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            pDialog.dismiss();
                            return;
                        }
                        for (int i = 0; i < sermonArray.length(); i++) {
                            try {
                                // Each file name is prefixed with the response's url value to form
                                // the playable address.
                                sermonObject = response.getJSONArray(KEY_DATA).getJSONObject(i);
                                String sermonid = sermonObject.getString("id");
                                String title = sermonObject.getString("title");
                                String filename = prefix + sermonObject.getString("filename");
                                // The regex strips leading zeros: "00:56:56" becomes "56:56",
                                // "00:05:30" becomes "5:30", "01:02:03" becomes "1:02:03", and
                                // "10:00:00" is unchanged. The unstripped value is kept as
                                // durationstring.
                                String duration = sermonObject.getString("duration").replaceAll("^0(?:0:0?)?", "");
                                // Neighbouring indices wrap around at both ends of the list
                                int sermonIndex = Integer.parseInt(sermonid) - 1;
                                int prevint = (sermonIndex - 1) >= 0 ? (sermonIndex - 1) : totalrow - 1;
                                int nextint = (Integer.parseInt(sermonid) + 1 - 1) <= (totalrow - 1) ? (Integer.parseInt(sermonid) + 1 - 1) : 0;

                                HashMap<String, String> sermons = new HashMap<>();
                                sermons.put("id", sermonid);
                                sermons.put("title", title);
                                sermons.put("filename", filename);
                                sermons.put("duration", duration);
                                sermons.put("prev", "" + prevint);
                                sermons.put("next", "" + nextint);
                                sermons.put("durationstring", sermonObject.getString("duration"));

                                sermonList.add(sermons);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                pDialog.dismiss();
                            }
                        }
                        pDialog.dismiss();
                        // The list refresh runs only after every row of this page has been
                        // appended.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                populateSermonList();
                            }
                        });
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network or HTTP error the user gets a toast and the dialog is
                        // dismissed; sermonList is left as it was.
                        Log.e("Error", error.toString());
                        Toast.makeText(getApplicationContext(), "Something is wrong. Please check your Internet connection and try again!", Toast.LENGTH_LONG).show();
                        pDialog.dismiss();
                    }
                });

        // One request queue, built on the first call, serves every page load; onDestroy stops it.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        // The tag lets the drawer click handler cancel this request with
        // cancelAll(MainActivity.this).
        jsonObjectRequest.setTag(this);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Notification channels exist only from Android O on, so both blocks are guarded by the SDK
     * check. They run on every onCreate, and the platform accepts re-creating a channel with the
     * same id.
     */
    private void createChannels() {

        // Create channel to show notifications.
        String channelId = "leonard_ravenhill_sermons_no_sound";
        String channelName = "Leonard Ravenhill Sermons - Player Notification";
        String channelDesc = "For more information, please open this link: http://www.sermonapps.example";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName,
                    NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(channelDesc);
            // The first channel is silent, with no sound, lights or vibration.
            notificationChannel.setSound(null, null);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);


            notificationManager.createNotificationChannel(notificationChannel);
        }

        String channelId2 = "leonard_ravenhill_sermons";
        String channelName2 = "Leonard Ravenhill Sermons Daily Push Notification";
        String channelDesc2 = "For more information, please open this link: http://www.sermonapps.example";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel notificationChannel = new NotificationChannel(channelId2, channelName2,
                    NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(channelDesc2);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            // The pattern alternates off and on durations in milliseconds, starting with a 100 ms
            // wait.
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            notificationManager.createNotificationChannel(notificationChannel);
        }
    }


//Function to send token to database
    private void getToken(){
        // If no user is signed in, the else branch signs in anonymously first, so the token is
        // always stored under some uid. The token stored is the messaging token saved by
        // MyFirebaseMessagingService.
        final String token = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("SAVED_TOKEN", "");
        // Both branches end with the same write. The forced token refresh only gates the upload;
        // its result value is not used. push() creates a new child key on each upload, so each
        // call adds an entry rather than overwriting one.
        if(FirebaseAuth.getInstance().getCurrentUser()!=null) {
            FirebaseAuth.getInstance().getCurrentUser().getIdToken(true)
                    .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        @Override
                        public void onComplete(@NonNull Task<GetTokenResult> task) {
                            if (task.isSuccessful()) {
                                String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
                                DatabaseReference ref = FirebaseDatabase.getInstance().getReference("tokens");
                                String id = ref.push().getKey();
                                PushToken pushToken = new PushToken(userId, token);
                                ref.child(id).setValue(pushToken);

                                // Clearing SAVED_TOKEN stops the checks in onCreate and onResume
                                // from uploading the same token again.
                                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                                        .putString("SAVED_TOKEN", "")
                                        .apply();

                                mFirebaseAnalytics.logEvent("TokenSaved", null);

                            }
                        }
                    });
        } else {
            // This listener is bound to the activity, so the Tasks API drops it if the activity
            // stops before sign-in finishes.
            FirebaseAuth.getInstance().signInAnonymously()
                    .addOnCompleteListener(MainActivity.this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                FirebaseAuth.getInstance().getCurrentUser().getIdToken(true)
                                        .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                            @Override
                                            public void onComplete(@NonNull Task<GetTokenResult> task) {
                                                if (task.isSuccessful()) {
                                                    String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
                                                    DatabaseReference ref = FirebaseDatabase.getInstance().getReference("tokens");
                                                    String id = ref.push().getKey();
                                                    PushToken pushToken = new PushToken(userId, token);
                                                    ref.child(id).setValue(pushToken);

                                                    PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                                                            .putString("SAVED_TOKEN", "")
                                                            .apply();

                                                    mFirebaseAnalytics.logEvent("TokenSaved", null);

                                                }
                                            }});}
                        }
                    });
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after state restore makes the drawer indicator match whether the drawer is open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle is told about configuration changes so its indicator stays correct, for
        // example after rotation.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    private void addDrawerItems() {
        // The last two labels are matched by exact text in the drawer click handler, so renaming
        // them means changing both places. Every other label is sent to the server as a filter,
        // except "All Sermons".
        String[] drawerItems = {"All Sermons", "Baptism", "Born Again", "Church", "Compassion", "Faith", "Freedom", "Glory", "Holiness", "Holy Spirit", "Joy", "Judgement", "Love", "Power", "Prayer", "Repentance", "Resurrection", "Satan", "Second Coming", "Strength", "Suffering", "Worship", "All Christian Apps", "About Developer"};
        mAdapter = new ArrayAdapter<String>(this, R.layout.navigation_item, drawerItems);
        mDrawerList.setAdapter(mAdapter);
    }// Used in the Sidebar

    private void setupDrawer() {
        // The toggle sets the title to "Menu" while the drawer is open and restores the current
        // topic title when it closes.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getSupportActionBar().setTitle("Menu");
                mFirebaseAnalytics.logEvent("SelectTopicOpen", null);

                // Invalidating the menu rebuilds it through onCreateOptionsMenu, which also
                // restarts the info icon animation.
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                getSupportActionBar().setTitle(mActivityTitle);
                mFirebaseAnalytics.logEvent("SelectTopicClosed", null);
                invalidateOptionsMenu();
            }
        };

        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }// Used in the Sidebar

    /**
     * Hours are shown only when non-zero and are not padded, while minutes and seconds always get
     * two digits. For example, 3,725,000 ms gives "1:02:05" and 65,000 ms gives "01:05".
     */
    public String milliSecondsToTimer(long milliseconds) {
        String finalTimerString = "";
        String secondsString = "";

        // Convert total duration into time
        int hours = (int) (milliseconds / (1000 * 60 * 60));
        int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);
        // Add hours if there
        if (hours > 0) {
            finalTimerString = hours + ":";
        }

        // Prepending 0 to seconds if it is one digit
        if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;
        }

        finalTimerString = finalTimerString + (minutes<10?"0"+minutes:""+minutes) + ":" + secondsString;

        // return timer string
        return finalTimerString;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoAnimation!=null) {
            infoAnimation.cancel();
        }
        // The queue exists by now because getData, called from onCreate, builds it.
        requestQueue.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        // When no AUDIO_FILE has been saved, the built-in JSON default is used, whose position "0"
        // displays as "00:00".
        String audioFileJson = prefs.getString("AUDIO_FILE", "{\"audioDuration\":\"56:56\",\"audioDurationString\":\"00:56:56\",\"audioId\":\"1\",\"audioNext\":\"1\",\"audioPosition\":\"0\",\"audioPrev\":\"349\",\"audioTitle\":\"1 Thessalonians 4:13-18\",\"audioUrl\":\"https://audio-bucket.example/1Thessalonians4.13-18.mp3\"}");
        Log.i("AUDIO:", audioFileJson + "");

        // Gson maps the JSON field names onto AudioFile, so the stored keys must match its field
        // names.
        final AudioFile audioFile = new Gson().fromJson(audioFileJson, AudioFile.class);

        // The saved position must be a numeric millisecond string for parseLong to succeed.
        String timestamp = milliSecondsToTimer(Long.parseLong(audioFile.getAudioPosition()));

        intro.setText("Continue and listen to " + audioFile.getAudioTitle() + " at " + timestamp);

        // The listener is replaced on every resume so the banner always opens the most recently
        // saved sermon.
        intro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mFirebaseAnalytics.logEvent("TapAudioLatest", null);

                Intent i = new Intent(MainActivity.this, AudioActivity.class);
                i.putExtra("id", audioFile.getAudioId());
                i.putExtra("url", audioFile.getAudioUrl());
                i.putExtra("title", audioFile.getAudioTitle());
                i.putExtra("duration", audioFile.getAudioDuration());
                i.putExtra("prev", audioFile.getAudioPrev());
                i.putExtra("next", audioFile.getAudioNext());
                i.putExtra("durationstring", audioFile.getAudioDurationString());
                i.putExtra("location", audioFile.getAudioPosition());
                startActivity(i);
            }
        });

        //Get Token
        if(!prefs.getString("SAVED_TOKEN", "").equals("")){
            getToken();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Check auth on Activity start
        currentUser = mAuth.getCurrentUser();
        // Sign in anonymously if no user is signed in
        if (currentUser == null) {
            mAuth.signInAnonymously()
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                // Sign in success
                                mFirebaseAnalytics.logEvent("FirebaseSignInSuccess", null);
                                currentUser = mAuth.getCurrentUser();
                            } else {
                                mFirebaseAnalytics.logEvent("FirebaseSignInFailed", null);
                            }
                        }
                    });
        }
    }


}
