/*
 * Shows the main screen with two tabs: a roster contact list and a recent-chats list. The contact
 * data comes from a bound chat service. On resume it binds the service, registers for local
 * broadcasts and rebuilds the chat list from application-wide chat state. Once the binder arrives
 * connected, a debounced refresh reads the roster, sorts contacts by presence and posts a fresh
 * adapter on the UI thread. Roster callbacks and the connected broadcast feed that same refresh.
 * Each tab fragment hands its views back to the activity, so the list fields stay null until that
 * page is created.
 */
package com.alpha.chatbuzzer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import org.selnedor.xmpp.ChatManager;
import org.selnedor.xmpp.Roster;
import org.selnedor.xmpp.RosterEntry;
import org.selnedor.xmpp.RosterListener;
import org.selnedor.xmpp.packet.Presence;

public class CBContactList extends AppCompatActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, View.OnClickListener, RosterListener {
    /**
     * Binder set in onServiceConnected and cleared in onPause or on disconnect.
     */
    private CBService.CBServiceBinder service;
    private boolean serviceBound = false;
    private final ServiceConnection serviceConnection = new ContactServiceConnection();
    /**
     * Rebuilt by refreshRoster and handed to the contact adapter, so a row position indexes this
     * list in onItemClick.
     */
    private ArrayList<Contact> rosterEntries = new ArrayList<>();
    private Roster roster;
    private ChatBroadcastReceiver chatReceiver;
    /**
     * Created on the main thread in onCreate, so every runnable posted here runs on the UI thread.
     * Being static, each new activity instance replaces it.
     */
    private static Handler uiHandler;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private Toolbar toolbar;
    /**
     * Replaced and given to a new adapter together in refreshChats, which keeps row positions in
     * step with this list for the click handlers.
     */
    ArrayList<ChatMessage> chatSessions = new ArrayList<>();
    ContactPagerAdapter pagerAdapter;
    ListView contactListView = null, chatListView=null;
    /**
     * Time in milliseconds until which scheduleRosterRefresh ignores new requests, because a
     * refresh is already pending.
     */
    long lastRosterRefresh = 0;
    /**
     * Makes onServiceConnected send the last-seen update only once per activity instance, although
     * the service is rebound on every resume.
     */
    boolean initialLoginDone = false;

    // 1 = away, 2 = do not disturb, 3 = online, anything else = offline
    public static int presenceStatus = 3;
    /**
     * Shown under the user's name; when empty, loadMyProfile shows a placeholder text instead.
     */
    public static String myStatusMessage = "";
    ImageView myAvatar, myStatusIcon;

    /**
     * Stays null until onCreateOptionsMenu finds it, and updateHotlistBadge does nothing while it
     * is null.
     */
    private TextView hotListBadge = null;
    BadgeView chatBadge=null;
    AlertDialog dialog;
    boolean badgeReady;
    View  reconnectView;

    AdView adView;
    CBApplication app;

    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        SharedPreferences prefs = getSharedPreferences("savedValues", MODE_PRIVATE);
        // Without the saved login flag, control passes to the login screen before any view, ad or
        // handler is set up. Calling finish from onCreate goes straight to onDestroy, where the
        // null adView is skipped.
        if(prefs.getBoolean("gcmLoggedIn",false)==false){
            startActivity(new Intent(this, LoginActivity.class));
            this.finish();
            return;
        }

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        app = (CBApplication)getApplication();
        // Makes the volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Connecting. Please wait...");

        progressDialog.setCanceledOnTouchOutside(false);

        setupLayout();

        // Must exist before any refresh is scheduled. onResume, fragment creation and roster
        // callbacks all post through it.
        uiHandler = new Handler();
        setupAds();

        // Reset for each new instance, so the next connected bind sends the last-seen update
        // again.
        initialLoginDone = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only starts binding. The roster is refreshed later, from onServiceConnected, once the
        // binder arrives.
        bindChatService();
        // The chat list needs no service, because it is built from application state.
        scheduleChatRefresh();

        app.clearNotifications();

        // Marks the app as in the foreground until onPause clears it.
        app.inForeground = true;
        if(adView!= null)
            adView.resume();

        // The same receiver is reused across resumes. It is registered here and unregistered in
        // onPause, so broadcasts are handled only while the screen is active.
        if (chatReceiver == null)
            chatReceiver = new ChatBroadcastReceiver();


        IntentFilter filter = new IntentFilter("com.alpha.chatbuzz.CONNECTED");
        filter.addAction("com.alpha.chatbuzz.NEW_MESSAGE");
        filter.addAction("com.alpha.chatbuzz.NEW_ROOM_MESSAGE");
        LocalBroadcastManager.getInstance(this).registerReceiver(chatReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unbinds only when the bind succeeded. Both the binder and the flag are then cleared, so
        // later calls see no service until the next resume.
        if(serviceBound)
        {
            unbindService(serviceConnection);
            service = null;
        }
        serviceBound = false;
        // Stops roster callbacks while paused. refreshRoster adds the listener again after the
        // next bind.
        if(roster != null)
            roster.removeRosterListener(this);

        app.inForeground = false;
        if(adView!= null)
            adView.pause();



        // Pairs with the registration in onResume.
        if(chatReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(chatReceiver);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(adView != null)
            adView.destroy();

    }


    void setupLayout(){

        setContentView(R.layout.contacts_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The top-level screen shows no up arrow.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        viewPager= (ViewPager) findViewById(R.id.viewpager);


        pagerAdapter = new ContactPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);


        tabLayout = (TabLayout) findViewById(R.id.tabs);

        // Attach the pager and set a custom view on each tab
        tabLayout.setupWithViewPager(viewPager);
        TextView tab1= (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab,null);
        tab1.setText("CONTACTS");
        tabLayout.getTabAt(0).setCustomView(tab1);

        TextView tab2= (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab,null);
        tab2.setText("CHATS");
        tabLayout.getTabAt(1).setCustomView(tab2);


        if(getIntent() != null && getIntent().getExtras() != null){
            // A launch intent carrying HaveChat as true opens the CHATS tab instead of CONTACTS.
            boolean open = getIntent().getExtras().getBoolean("HaveChat",false);
            if(open) tabLayout.getTabAt(1).select();//Open chat tab

        }

        // The badge is attached to the CHATS tab view. refreshChats sets its count or hides it.
        chatBadge = new BadgeView(this,tab2);
        badgeReady = false;

        reconnectView = getLayoutInflater().inflate(R.layout.reconnect, null);
    }

    void setupAds(){

        adView = (AdView) findViewById(R.id.adConlist);

        // Loads the banner declared in the layout. addTestDevice makes the listed devices receive
        // test ads.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(getString(R.string.test_device))
                .addTestDevice(getString(R.string.test_device1))
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
        adView.loadAd(adRequest);

    }

    /**
     * Page 0 inflates the contact layout and passes it to the activity through bindContactViews.
     * Exceptions are caught and ignored, so the page is still returned.
     */
    public static class ContactListFragment extends Fragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container, Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.contactlist, container, false);

            try {
                CBContactList activity = ((CBContactList)getActivity());

                activity.bindContactViews(view);
            } catch (Exception ex) {

            }

            return view;
        }

    }

    /**
     * Wires the contact list and the profile header to the activity's own listeners. These fields
     * remain null until page 0 is created.
     */
    void bindContactViews(View view) {

        contactListView = (ListView) view.findViewById(R.id.lvContacts);
        contactListView.setOnItemClickListener(this);

        myAvatar = (ImageView) view.findViewById(R.id.ivMyAvatar);
        myAvatar.setOnClickListener(this);

        TextView tvMyName = (TextView) view.findViewById(R.id.tvMyName);
        tvMyName.setOnClickListener(this);

        TextView tvMyStatus = (TextView) view.findViewById(R.id.tvMyStatus);
        tvMyStatus.setOnClickListener(this);

        // Read by updatePresenceIcon through loadMyProfile.
        myStatusIcon = (ImageView) view.findViewById(R.id.ivMyStatus);

    }
    /**
     * Requires chatListView to be set first, which ChatListFragment does just before calling this.
     */
    void setupChatListListeners() {
        chatListView.setOnItemClickListener(this);
        chatListView.setOnItemLongClickListener(this);

    }

    /**
     * Page 1 stores its list view in the activity before wiring it. It then schedules a refresh,
     * because the refresh from onResume may have run while the list was still null.
     */
    public static class ChatListFragment extends Fragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container, Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.chatlist, container, false);

            CBContactList activity = ((CBContactList)getActivity());
            try {
                activity.chatListView = ((ListView) view.findViewById(R.id.lvChats));
                activity.setupChatListListeners();
                activity.scheduleChatRefresh();
            } catch (Exception ex) {

            }

            return view;
        }

    }

    /**
     * Maps position 0 to contacts and 1 to chats. getItem and getPageTitle must keep the same
     * order as the tab setup in setupLayout.
     */
    public class ContactPagerAdapter extends FragmentPagerAdapter {
        public ContactPagerAdapter(android.support.v4.app.FragmentManager fragmentManager) {
            super(fragmentManager);
        }


        @Override
        public android.support.v4.app.Fragment getItem(int position)
        {
            switch (position)
            {
                case 0:
                    return new ContactListFragment();
                case 1:
                    return new ChatListFragment();
                default:
                    // Any position outside 0 and 1 falls back to the contact page, although
                    // getCount limits the pager to two pages.
                    return new ContactListFragment();
            }
        }

        // Returns total number of pages
        @Override
        public int getCount() {
            return 2;
        }

        // Returns the page title for the top indicator
        @Override
        public CharSequence getPageTitle(int position) {
            // Every position other than 0 is titled CHATS.
            switch (position)
            {
                case 0:
                    return "CONTACTS";
                default:
                    return "CHATS";
            }
        }

    }



    /**
     * 1015 is the request code of the settings screen started from the menu. A logout reported
     * there sends the user back to login.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        if (requestCode == 1015)
            if (resultCode == Activity.RESULT_OK) {
                // The settings screen sets isLogedOut in its result intent to report a logout.
                boolean isLogout = data.getBooleanExtra("isLogedOut", false);
                if(isLogout == true){
                    startActivity(new Intent(this, LoginActivity.class));
                    this.finish();
                }
            }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_contactlist, menu);


        final MenuItem item = menu.findItem(R.id.menu_chatRooms);
        // The chat-rooms item gets a custom action view with a count badge. Such a view takes the
        // clicks itself, so its listener forwards them to onOptionsItemSelected.
        MenuItemCompat.setActionView(item, R.layout.action_bar_notifitcation_icon);
        View actionView = MenuItemCompat.getActionView(item);
        actionView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onOptionsItemSelected(item);
            }
        });
        if (actionView != null) {
            hotListBadge = (TextView) actionView.findViewById(R.id.hotlist_hot);
        }

        // Sets the initial count as soon as the badge view exists.
        updateHotlistBadge();


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_add_contact:

                showAddContactDialog();

                break;
            case R.id.menu_sound_onof:
                // Opened for a result with request code 1015, which onActivityResult handles.
                startActivityForResult(new Intent(this, SettingActivity.class), 1015);
                break;
            case R.id.menu_show_users:
                openUserSearch();
                break;


            case R.id.menu_chatRooms:
                openChatRooms();
                break;

        }


        // Reports every item as handled, including ids not matched above.
        return true;
    }

    public void openChatRooms(){

        if(isConnected() == false){
            Toast.makeText(this, "Not Connected!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Always joins the fixed room named world.
        joinRoom("world");
    }

    public void joinRoom(String name){
        // A null service throws inside the try, and that ends in the failure toast as well.
        try {

            if (!service.isConnected()) {
                Log.i("ContactList", "Not Connected");
                return;
            }
            Intent intent = new Intent(this, RoomChatActivity.class);
            intent.putExtra("room", name);
            startActivity(intent);
        }
        catch(Exception ex){
            ex.printStackTrace();
            Toast.makeText(this, "Failed to Enter room "+ name, Toast.LENGTH_SHORT).show();

        }
    }
    private void openUserSearch(){

        if (service != null && service.isConnected() == true){
            Intent intent = new Intent(this, AllUserSearch.class);
            startActivity(intent);
        }
        else{
            Toast.makeText(this, "Not connected and logged in", Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public void onClick(View v) {

        if (isConnected() == false)
            return;

        // The avatar falls through to the name case. All three header views open the editor for
        // the user's own nickname.
        switch (v.getId()) {
            // profile views open the profile editor
            case R.id.ivMyAvatar:
            case R.id.tvMyName:

                openEditProfile(CBApplication.nickname);
                break;
            case R.id.tvMyStatus:
                openEditProfile(CBApplication.nickname);
                break;

        }
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        if (isConnected() == false)
            return;

        // Both lists share this listener and are told apart by view id. The position indexes the
        // list that was last handed to that adapter.
        if (adapterView.getId() == chatListView.getId())
            startChat(chatSessions.get(position).getJid());
        else if(adapterView.getId() == contactListView.getId()) {
            openProfile(rosterEntries.get(position));
        }
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (isConnected() == false)
            return true;

        if (adapterView.getId() == chatListView.getId())
            showChatMenu(chatSessions.get(position));
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    void startChat(String user) {

        // An existing chat in the application needs nothing created. Otherwise the chat is created
        // through the connection's ChatManager, with failures ignored. ChatActivity opens in both
        // cases.
        if (app.hasChatWith(user)) {

        } else {
            Log.i("ContactList", "Chat creating");
            try {
                ChatManager cm = service.getConnection().getChatManager();
                cm.createChat(user, null);
            } catch (Exception ex) {

            }

        }

        openChat(user);
    }


    void openChat(String jid) {
        Intent intent = new Intent(getBaseContext(), ChatActivity.class);
        intent.putExtra("USER", jid);

        startActivity(intent);
    }

    void openEditProfile(String user){
        Intent intent = new Intent(getBaseContext(), ProfileEdit.class);
        intent.putExtra("USER", user);

        startActivity(intent);
    }

    public void openProfile(Contact contact){
        String user = contact.getUser();
        // Keeps the part before the first '@', so a contact bob@host opens as bob. With no '@', or
        // one in first position, the whole string is kept.
        int loc = user.indexOf('@');
        if(loc > 0)
            user = user.substring(0,loc);

        Intent intent = new Intent(getBaseContext(), ProfileView.class);
        intent.putExtra("USER", user);
        intent.putExtra("STATUS", contact.getPresenceIcon());
        intent.putExtra("STATUSMSG", contact.getStatusText());
        startActivity(intent);
    }

    void showChatMenu(final ChatMessage chat) {
        final String[] items = {"Delete Conversation", "Mark as Unread"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                String name = items[item];
                // Matches on the label text, so the items array and these comparisons must be
                // changed together.
                if (name.equals("Delete Conversation"))
                    deleteChat(chat);
                else if (name.equals("Mark as Unread"))
                    markUnread(chat);
            }
        });
        dialog = builder.create();
        dialog.show();


    }

    void deleteChat(ChatMessage chat) {

        // Removes the history rows and the unread count by account, and the cached chat by jid,
        // then rebuilds the list so the row disappears.
        ChatHistoryDb.deleteByUser(chat.getAccount());
        CBApplication.chatsByJid.remove(chat.getJid());
        CBApplication.unreadCounts.remove(chat.getAccount());
        refreshChats();
    }

    void markUnread(ChatMessage chat) {
        // Acts only when the unread count is 0. Marking an already-unread chat again does not
        // raise the count past 1.
        if (CBApplication.getUnreadCount(chat.getAccount()) == 0) {
            app.incrementUnreadCount(chat.getAccount());
            ChatHistoryDb.markUnread(chat.getAccount());
            chat.setUnread(1);
            refreshChats();
        }

    }

    /**
     * The service reference is set here, the bound flag already by bindService; both are cleared
     * in onPause or on disconnect. Every use of service must cope with null between those points.
     */
    private class ContactServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Arrives asynchronously after bindService. If the connection is not ready yet, the
            // roster waits for the CONNECTED broadcast instead.
            service = (CBService.CBServiceBinder) iBinder;
            serviceBound = true;


            if( service.isConnected() == true) {
                scheduleRosterRefresh();
                if(initialLoginDone == false)
                {
                    service.getConnection().sendLastSeen();
                    initialLoginDone = true;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            service = null;
            serviceBound = false;
        }
    }


    void loadMyProfile() {

        // Glide includes the signature in its cache key. A new avatar signature from SecureStore
        // therefore makes Glide fetch the image again rather than reuse the cached one.
        RequestBuilder<Drawable> thumbnailRequest = Glide.with(this).load(SecureStore.key5 + CBApplication.nickname + "@" + CBApplication.conferenceDomain);
        thumbnailRequest.apply(new RequestOptions().placeholderOf(R.drawable.empty_avatar).signature(new ObjectKey(SecureStore.getAvatarSignature(this)))).into(myAvatar);

        ((TextView) findViewById(R.id.tvMyName)).setText(CBApplication.nickname);
        ((TextView) findViewById(R.id.tvMyStatus)).setText(TextUtils.isEmpty(myStatusMessage) ? "No Status Set" : myStatusMessage);

        updatePresenceIcon();
    }

    void updatePresenceIcon() {

        switch (presenceStatus) {
            case 3:
                myStatusIcon.setImageResource(R.drawable.presence_online);
                break;
            case 1:
                myStatusIcon.setImageResource(R.drawable.presence_away_small);
                break;
            case 2:
                myStatusIcon.setImageResource(R.drawable.presence_dnd_small);
                break;
            default:
                myStatusIcon.setImageResource(R.drawable.presence_offline);
                break;
        }

    }

    /**
     * Debounces refreshes. A call at time T posts one refresh for T+500 and blocks calls until
     * then. For example, calls at 1000, 1200 and 1499 give one refresh near 1500, while a call at
     * 1501 schedules another.
     */
    void scheduleRosterRefresh() {
        long currentTc = System.currentTimeMillis();
        if (lastRosterRefresh < currentTc) {
            lastRosterRefresh = System.currentTimeMillis() + 500;
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshRoster();
                }
            }, 500);

            Log.i("ContactList", "refreshRoster scheduled");

        }
    }

    public class RosterPriorityComparator implements Comparator {


        public int compareByPriority(Contact contact1, Contact contact2) {
            // The arguments are reversed so that higher presence values sort first: presences 1,
            // 3, 2 become 3, 2, 1. Collections.sort is stable, so contacts with equal presence
            // keep their roster order.
            return Integer.valueOf(contact2.getPresence()).compareTo(contact1.getPresence());
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByPriority((Contact) o1, (Contact) o2);
        }

    }

    void refreshRoster() {
        Log.i("ContactList", "refreshRoster()");
        try {
            // When no connection is available, the previous list and adapter stay as they are.
            if (service != null && service.getConnection() != null) {



                roster = this.service.getConnection().getRoster();

                if (roster != null) {
                    // Removing before adding keeps repeated refreshes from registering this
                    // activity more than once.
                    this.roster.removeRosterListener(this);
                    this.roster.addRosterListener(this);

                    this.rosterEntries.clear();
                    Contact contact;
                    for (RosterEntry entry : roster.getEntries()) {
                        contact = new Contact(entry.getUser(),false);
                        // Each contact reads its current presence from the roster before sorting,
                        // because the sort order depends on it.
                        contact.updatePresence(roster);

                        this.rosterEntries.add(contact);
                    }
                    Collections.sort(this.rosterEntries, new RosterPriorityComparator());

                    updateRosterAdapter();
                    updateHotlistBadge();
                }

            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void updateRosterAdapter() {

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if(contactListView  == null)
                    return;
                // A new adapter would reset the scroll position. Saving the list state and
                // restoring it afterwards keeps the user's place.
                Parcelable ptState = contactListView.onSaveInstanceState();

                contactListView.setAdapter(new ContactListAdapter(CBContactList.this, rosterEntries));

                contactListView.onRestoreInstanceState(ptState);



                // Refreshes the profile header too, because its views exist whenever the contact
                // list does.
                loadMyProfile();
            }
        });
    }
    public class ChatRecencyComparator implements Comparator {


        public int compareByRecency(ChatMessage msg1, ChatMessage msg2) {
            // The arguments are reversed so the newest date sorts first.
            return new Long(msg2.getDate()).compareTo(msg1.getDate());
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByRecency((ChatMessage) o1, (ChatMessage) o2);
        }

    }

    void scheduleChatRefresh() {
        // Posting defers the rebuild until the current work is done and keeps it on the UI thread.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshChats();
            }
        });
    }

    void refreshChats() {

        // Takes a fresh list from the application on every call, so deletes and new messages show
        // up.
        this.chatSessions = CBApplication.getContactChats();
        Collections.sort(this.chatSessions, new ChatRecencyComparator());
        if (this.chatListView != null)
        {
            this.chatListView.setAdapter(new ChatListAdapter(getBaseContext(), this.chatSessions));

            Log.i("ContactList", "Chats refreshed ");
        }
        // The badge shows the total unread count across all chats and is hidden when that total is
        // 0.
        if(chatBadge != null){
            int totalC = CBApplication.getTotalUnreadCount();
            if(totalC>0) {
                chatBadge.setText(totalC + "");
                chatBadge.show();
            }
            else
                chatBadge.hide();

        }

    }

    /**
     * All four roster callbacks go through the debounced refresh, so a burst of changes leads to
     * one rebuild.
     */
    @Override
    public void entriesAdded(Collection<String> entry) {
        scheduleRosterRefresh();
    }

    @Override
    public void entriesUpdated(Collection<String> entry) {
        scheduleRosterRefresh();
    }

    @Override
    public void entriesDeleted(Collection<String> entry) {
        scheduleRosterRefresh();
    }

    @Override
    public void presenceChanged(Presence presence) {
        scheduleRosterRefresh();
    }


    /**
     * False while unbound, and also when the binder reports no connected and authenticated
     * session.
     */
    public boolean isConnected() {
        if (service == null || !service.isConnected())
            return false;
        else
            return true;
    }


    void sendAddRequest(final String user) {
        // Input shorter than two characters is ignored. The toast appears before the request is
        // sent and does not reflect its outcome.
        if (user == null || user.length() < 2)
            return;

        Toast.makeText(this, "Add Request Send To " + user, Toast.LENGTH_LONG).show();
        if (service != null) {
            new Thread(new Runnable() {
                public void run() {
                    // Runs on a new thread, off the UI thread. The name is lowercased and trimmed
                    // here, and the service adds the domain.
                    service.addContact(user.toLowerCase().trim());
                }
            }).start();
        }
    }

    void showAddContactDialog() {

        // Checked before the dialog opens. The OK button passes the raw text to sendAddRequest.
        if (service == null || !service.isConnected()) {
            Toast.makeText(this, "Not connected and logged in", Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.themeDialogs));
        builder.setTitle("Add New Contact");
        builder.setMessage("Enter Contact Name");

        // Set up the input
        final EditText input = new EditText(new ContextThemeWrapper(this, R.style.themeDialogs));
        builder.setView(input);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String contact = input.getText().toString();
                sendAddRequest(contact);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    public void updateHotlistBadge() {

        if (hotListBadge == null)
            return;
        // Counts new chat-room messages. INVISIBLE hides the badge at 0 but keeps its space in the
        // action view.
        int cnt = app.getNewMessageCount();
        if (cnt == 0)
            hotListBadge.setVisibility(View.INVISIBLE);
        else {
            hotListBadge.setVisibility(View.VISIBLE);
            hotListBadge.setText(Integer.toString(cnt));
        }
    }

    public void bindChatService() {
        Intent intent = new Intent(this, CBService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The flag records whether the
        // bind request was accepted; the binder itself arrives in onServiceConnected.
        serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private class ChatBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A CONNECTED broadcast refreshes the roster only when isConnected is true, and
            // disconnects are ignored. New chat messages rebuild the chat list, and new room
            // messages update the menu badge.
            if (intent.getAction().equals("com.alpha.chatbuzz.CONNECTED")) {

                boolean isConnected = intent.getBooleanExtra("isConnected", false);
                if (isConnected == true) {
                    scheduleRosterRefresh();
                }


            } else if (intent.getAction().equals("com.alpha.chatbuzz.NEW_MESSAGE")) {
                scheduleChatRefresh();

            } else if (intent.getAction().equals("com.alpha.chatbuzz.NEW_ROOM_MESSAGE")) {

                updateHotlistBadge();
            }

        }
    }



}
