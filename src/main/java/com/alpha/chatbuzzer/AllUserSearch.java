/*
 * Shows a paged list of chat users that it downloads as JSON over HTTP, and lets the user add a
 * listed user as a contact, open a chat with them, or report their picture. Each onResume binds to
 * CBService. Once the binder reports a connection, the first bind starts SearchTask, which parses
 * the list off the main thread into users, sorted by the numeric suffix of each address.
 * onUsersReady then moves up to 50 entries at a time into pageUsers, and UserListAdapter draws
 * them. Taps index into pageUsers, and the chat and add actions go through the binder set in
 * onServiceConnected.
 */
package com.alpha.chatbuzzer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.selnedor.xmpp.util.StringUtils;

public class AllUserSearch extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private final ServiceConnection connection = new ChatServiceConnection();
    /**
     * Set when the service connects and cleared when it disconnects, so it is null before the
     * first connection.
     */
    private CBService.CBServiceBinder service;
    /**
     * Set from bindService's result in onResume, and set again when the connection arrives;
     * onPause unbinds only when it is true.
     */
    private boolean bound;
    /**
     * Stays null until the first download starts, so onServiceConnected also uses it to tell a
     * first bind from a later one.
     */
    ProgressDialog progressDialog;
    AlertDialog optionsDialog;

    Handler handler;
    /**
     * Entries not yet shown, sorted ascending by lastSeenTime; nextPage takes each page from the
     * front of this list.
     */
    ArrayList<UserEntry> users = new ArrayList<UserEntry>();
    /**
     * The page currently on screen; list positions index into it directly.
     */
    ArrayList<UserEntry> pageUsers = new ArrayList<UserEntry>();
    int pageOffset = 0;
    AdView adView;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_search);
        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.my_awesome_toolbar);
        this.setSupportActionBar(toolbar);
        this.setTitle("All Users");
        // Created on the main thread, so runnables posted to it later run where views may be
        // touched.
        handler = new Handler();
        initAds();
        ((ListView) findViewById(R.id.lvSearchResult)).setOnItemClickListener(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.all_users, menu);
        return true;
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null)
            adView.destroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's array is built from pageUsers in showPage, so the clicked position matches
        // this list.
        showUserOptions(pageUsers.get(position).address);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_next) {
            nextPage();
        }

        // Every menu item counts as handled, even ones other than action_next.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (bound)
            unbindService(connection);
        if (this.adView != null)
            this.adView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding again on each resume makes onServiceConnected run again; that is where the list
        // is loaded or shown again.
        bound = bindService(new Intent(this, CBService.class), connection, BIND_AUTO_CREATE);
        if (adView != null)
            adView.resume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    void loadUsers() {
        // Shown before the task starts so that onServiceConnected sees a showing dialog and does
        // not start a second download.
        progressDialog = ProgressDialog.show(this, "", "Loading Users ...", true);
        new SearchTask().execute(null, null, null);
    }

    /**
     * pageOffset is only ever set to 0, so this returns when no users remain in the list, and the
     * current page stays on screen.
     */
    void nextPage() {
        if (pageOffset >= users.size())
            return;
        pageUsers.clear();
        for (int i = 0; i < 50 && !users.isEmpty(); i++) {
            // Removing from the front keeps the sorted order, so each page holds the next 50
            // entries (fewer on the last one).
            this.pageUsers.add(this.users.remove(0));
        }
        showPage();
        ((ListView) findViewById(R.id.lvSearchResult)).setSelectionAfterHeaderView();
        android.util.Log.i("UserSearch", "Next");
    }

    void showUserOptions(final String user) {
        final String options[] = {"Add User To Contacts", "Chat", "Report Picture"};
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Options are dispatched by their label text, so the strings in options must match
                // the comparisons below.
                String option = options[which];
                if (option.equals("Add User To Contacts")) {
                    try {
                        sendAddRequest(user);
                    } catch (Exception e) {
                    }
                } else if (option.equals("Chat")) {
                    openChat(user);
                } else if (option.equals("Report Picture")) {

                    // The report URL is the SecureStore.key6 prefix followed by two query
                    // parameters: the reporter as nickname@conferenceDomain, and touser as the
                    // chosen address.
                    String reportURL= SecureStore.key6 + "user=" +
                                       CBApplication.nickname + "@" + CBApplication.conferenceDomain + "&touser=" + user;
                    android.util.Log.i("AvaterReporter url",reportURL);
                    new ReportPictureTask().execute(reportURL);
                }
            }
        });

        optionsDialog = builder.create();

        optionsDialog.show();
    }

    void openChat(String user) {
        try {
            startChat(user);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void startChat(String user) {
        if (!((CBApplication) getApplication()).hasChatWith(user)) {
            // The chat is created with the "/Smack" resource appended, and only when the
            // application reports no chat with this user yet.
            service.getConnection().getChatManager().createChat(user + "/Smack", null);
        }
        // ChatActivity receives the full address with its resource in the "USER" extra, whether or
        // not a chat was just created.
        openChatScreen(user + "/Smack");
    }

    void openChatScreen(String user) {
        Intent intent = new Intent(getBaseContext(), ChatActivity.class);
        intent.putExtra("USER", user);
        startActivity(intent);
    }

    void sendAddRequest(final String user) {
        if (user == null || user.length() < 2) return;
        // The toast appears before the service check, so it shows even when no request is sent
        // because the service is not connected.
        Toast.makeText(this, "Add Request Send", Toast.LENGTH_LONG).show();
        if (service == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Addresses come from toEmailAddress and always contain '@', so this passes only
                // the name part to addContact.
                service.addContact(user.substring(0, user.indexOf('@')));
            }
        }).start();
    } // end of sendAddRequest


    boolean isAlreadyListed(String address) {
        // Stored addresses are in email form, so the raw JSON entry is converted before the
        // comparison. As a result, two raw entries that differ only after the last '-' count as
        // the same user.
        String userEmail = toEmailAddress(address);
        for (UserEntry e : users) {
            if (e.address.equals(userEmail))
                return true;
        }
        return false;
    }

    /**
     * returns the part of the address after the last '-', or "0" if the address has none
     *
     * @param address of type name-number
     * @return the number part of the address
     */
    String getUserId(String address) {
        // indexOf must be above 0, so a leading '-' alone does not count. The suffix is taken
        // after the last '-', for example "a-b-7" gives "7" and "-7" gives "0".
        if (address != null && address.indexOf('-') > 0) {
            return address.substring(address.lastIndexOf('-') + 1);
        }
        return "0";
    }

    String toEmailAddress(String address) {
        if (address != null && address.indexOf('-') > 0) {
            // Drops the suffix after the last '-' and adds the conference domain, for example
            // "abc-42" becomes "abc@" + conferenceDomain.
            return address.substring(0, address.lastIndexOf('-')) + "@" + CBApplication.conferenceDomain;
        }
        return "unknown" + "@" + CBApplication.conferenceDomain;
    }

    public static String formatLastSeen(String stime) {
        String lastSeen = "last seen ";
        // stime is read as a count of seconds; a value that is not a number throws
        // NumberFormatException to the caller. The change to milliseconds and back leaves the
        // value as it was.
        long millis = TimeUnit.SECONDS.toMillis(Long.valueOf(stime));
        long seconds = millis / 1000;
        // Negative values also land in this branch, since only the upper bound is tested.
        if (seconds < 60)
            lastSeen = "last seen " + String.valueOf(seconds) + " sec ago";
        else if (seconds >= 60 && seconds < 60 * 60)
            lastSeen = "last seen " + String.valueOf((int) (seconds / 60)) + " min ago";
        else if (seconds >= 3600 && seconds < 86400)
            lastSeen = "last seen " + String.valueOf((int) (seconds / 3600)) + " hours ago";
        else if (seconds >= 86400 && seconds < (86400 * 2))
            lastSeen = "last seen " + " Yesterday";
        else if (seconds >= 86400 * 2 && seconds < 86400 * 30)
            lastSeen = "last seen " + String.valueOf((int) (seconds / 86400)) + " days ago";
        else if (seconds >= 86400 * 30)
            lastSeen = "last seen " + String.valueOf((int) (seconds / (86400 * 30))) + " months ago";

        return lastSeen;
    }

    void initAds() {
        adView = (AdView) findViewById(R.id.adUserSearch);
        // The request is marked for the listed test devices, two read from string resources and
        // one given literally.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(getString(R.string.test_device)).addTestDevice(getString(R.string.test_device1)).addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
        adView.loadAd(adRequest);
    }

    /**
     * notifies that user list is ready to display
     */
    void onUsersReady() {
        if (users.size() < 1) {
            // finish() does not return, so nextPage still runs below; it returns at once because 0
            // >= 0.
            Toast.makeText(this, "User list not available!", Toast.LENGTH_SHORT).show();
            finish();
        }
        pageOffset = 0;
        nextPage();
    }

    /**
     * shows user list in this.pageUsers to user
     */
    void showPage() {
        ListView lvUserList = (ListView) findViewById(R.id.lvSearchResult);
        // The adapter is replaced wholesale, so the list's scroll state is saved first and
        // restored after the swap.
        Parcelable state = lvUserList.onSaveInstanceState();
        UserListAdapter adapter = new UserListAdapter(this, pageUsers.toArray(new UserEntry[pageUsers.size()]));
        lvUserList.setAdapter(adapter);
        lvUserList.onRestoreInstanceState(state);
    }

    /**
     * parses json data and add reads user information from array list
     *
     * @throws JSONException
     */
    void parseUserList() throws JSONException {
        String jsonArrString = fetchResponse();
        // An empty or failed fetch returns "", and any response under 4 characters leaves users
        // unchanged, so onUsersReady then finds nothing to show.
        if (jsonArrString == null || jsonArrString.length() < 4) {
            return;
        }
        android.util.Log.i("UserSearch", "Json Http = " + jsonArrString);
        JSONObject jObj = new JSONObject(jsonArrString);
        // isNull is true for both a missing key and a JSON null, so either array may be absent.
        // The online array is read first, so a user listed in both arrays keeps the online flag.
        if (!jObj.isNull("online")) {
            JSONArray jsonArray = jObj.getJSONArray("online");
            int length = jsonArray.length();
            String userJId = null;
            for (int i = 0; i < length; i++) {
                userJId = jsonArray.getString(i);
                if (isAlreadyListed(userJId))
                    continue;
                // The suffix from getUserId becomes lastSeenTime, and the raw entry becomes an
                // email-style address.
                users.add(new UserEntry(true, getUserId(userJId), toEmailAddress(userJId)));
            }
        }
        if (!jObj.isNull("offline")) {
            JSONArray jsonArray = jObj.getJSONArray("offline");
            int length = jsonArray.length();
            String userJId = null;
            for (int i = 0; i < length; i++) {
                userJId = jsonArray.getString(i);
                if (isAlreadyListed(userJId))
                    continue;
                users.add(new UserEntry(false, getUserId(userJId), toEmailAddress(userJId)));
            }
        }
        // Sorting by the numeric suffix puts the smallest value first; if that value is seconds
        // since last seen, as formatLastSeen reads it, the most recently seen users come first.
        Collections.sort(users, new UserComparator());
    }

    String fetchResponse() {
        URLConnection connection = null;
        InputStream is = null;
        BufferedReader reader = null;
        String responseText = "";
        try {
            URL jsonurl = new URL(SecureStore.key2);
            connection = jsonurl.openConnection();
            // Sends a browser-like User-Agent header with the request.
            connection.addRequestProperty("User-Agent", "Mozilla/4.76");
            connection.connect();
            is = connection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(is));
            String line = "";
            while ((line = reader.readLine()) != null) {
                // Lines are joined without their line breaks, which JSON parsing tolerates.
                responseText += line;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    reader.close();
                    is.close();
                } catch (Exception e) {
                }
            }
        }
        // On any failure the caught exception is printed and the text read so far is returned,
        // which is "" if nothing arrived.
        return responseText;
    }

    private class ChatServiceConnection implements ServiceConnection {

        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = (CBService.CBServiceBinder) binder;
            // Without a live chat connection the screen closes at once, before anything is loaded.
            if (!service.isConnected()) {
                finish();
                return;
            }
            bound = true;
            // The first bind triggers the download. Later binds (each onResume binds again) reuse
            // the list already held once it has arrived: the current page goes back to the front
            // of users, and onUsersReady pages from the front again and shows the same page.
            if (progressDialog == null) {
                loadUsers();
            } else if (!progressDialog.isShowing()) {
                // The page on screen goes back to the front of users, so the post below shows that
                // same page again.
                users.addAll(0, pageUsers);
                // The runnable is posted to the main-thread handler because onUsersReady touches
                // views.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onUsersReady();
                    }
                });
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            service = null;
            bound = false;
        }
    }

    class UserEntry {
        public boolean online;
        /**
         * Holds the numeric suffix from getUserId as text; the comparator and formatLastSeen parse
         * it as a long.
         */
        public String lastSeenTime;
        public String address;

        public UserEntry(boolean online, String lastSeenTime, String address) {
            this.online = online;
            this.lastSeenTime = lastSeenTime;
            this.address = address;
        }
    }

    public class UserComparator implements java.util.Comparator {

        public UserComparator() {
        }

        public int compareEntries(UserEntry entry1, UserEntry entry2) {
            // Long.valueOf throws on text that is not a number, and that exception ends the sort
            // in parseUserList, which SearchTask catches.
            return Long.valueOf(entry1.lastSeenTime).compareTo(Long.valueOf(entry2.lastSeenTime));
        }

        @Override
        public int compare(Object arg0, Object arg1) {
            return compareEntries((UserEntry) arg0, (UserEntry) arg1);
        }
    }

    public class UserListAdapter extends ArrayAdapter<String> {
        UserEntry[] items;

        private final Context context;

        public UserListAdapter(Context context, UserEntry[] entries) {
            // The superclass list stays empty; getCount and getView read from items instead.
            super(context, R.layout.chat);
            this.context = context;
            items = entries;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A fresh row is inflated for every position, and convertView is never used.
            View rowView = inflater.inflate(R.layout.all_user_search_list,
                    parent, false);
            TextView name = (TextView) rowView.findViewById(R.id.uname);
            try {
                UserEntry item = items[position];

                // append adds to whatever text the layout gives the view.
                name.append(StringUtils.parseName(item.address));
                TextView lastSeen = (TextView) rowView.findViewById(R.id.lastSeen);
                // An exception here, for example on a lastSeenTime that is not a number, is caught
                // below, so the row keeps the name but has no status icon or avatar.
                String lastSeenString = formatLastSeen(item.lastSeenTime);
                lastSeen.setText(lastSeenString);


                ImageView imageView = (ImageView) rowView.findViewById(R.id.ivStatus);
                if (item.online)
                    imageView.setImageResource(R.drawable.presence_online);
                else
                    imageView.setImageResource(R.drawable.presence_offline);
                imageView = (ImageView) rowView.findViewById(R.id.UserAvatar);

                // The avatar URL is SecureStore.key5 followed by the full address; the placeholder
                // shows until the image loads or if the load fails.
                Glide.with(context).load(SecureStore.key5 + item.address)
                        .apply(RequestOptions.placeholderOf(R.drawable.empty_avatar)).into(imageView);
            } catch (Exception e) {

            }
            return rowView;
        }
    }

    private class SearchTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            android.util.Log.i("UserSearch", "On Search Task");
            try {
                // Runs off the main thread; an exception stops parsing, and users keeps what was
                // added before it, unsorted if the sort never ran.
                parseUserList();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            try {
                // Runs on the main thread after parsing. If onUsersReady throws, the catch skips
                // dismiss and the progress dialog stays up.
                onUsersReady();
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class ReportPictureTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                BufferedReader reader =
                        new BufferedReader(new InputStreamReader(url.openStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    // The server's reply is only logged and never checked.
                    android.util.Log.i("AvaterReporter ", line);
                }
                reader.close();
            } catch(Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute()
        {
            // Runs on the main thread before the request is made, so the toast appears whatever
            // the request's outcome.
            Toast.makeText(AllUserSearch.this, "Picture Reported!", Toast.LENGTH_LONG).show();
        }
    }

}
