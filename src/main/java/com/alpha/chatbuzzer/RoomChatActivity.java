/*
 * Shows one multi-user chat room: onResume binds to CBService, and once the binder reports a live
 * connection the activity fetches the room from CBApplication, joins it on a background task and
 * fills the message list. Local broadcasts drive the rest: a new-message or joined broadcast
 * reloads the list from the application's stored room messages, and a left broadcast leaves the
 * room and closes the screen. chatRoom stays null until onServiceConnected runs, so refresh and
 * join depend on that callback having happened. onPause drops the binding and the receiver each
 * time, so onResume sets both up again.
 */
package com.alpha.chatbuzzer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdView;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconsPopup;

import java.util.ArrayList;

import org.selnedor.xmpp.muc.MultiUserChat;

public class RoomChatActivity extends AppCompatActivity implements View.OnClickListener{
    AdView adView;
    /**
     * Set by loadRoom from app.getOrCreateRoom(roomName) once the service binds; null before that.
     */
    MultiUserChat chatRoom;
    /**
     * The same list instance is handed to chatAdapter, so refreshMessages refills it in place
     * instead of replacing it.
     */
    ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
    public ListView chatList;
    ChatMessageAdapter chatAdapter;
    /**
     * Read from the "room" intent extra in onCreate; used to fetch the room and passed as the join
     * task's argument.
     */
    String roomName;
    /**
     * Created in onCreate on the main thread, so runnables posted by scheduleRefresh run on the UI
     * thread.
     */
    private Handler handler;
    CBApplication app;
    private final ServiceConnection connection = new RoomServiceConnection();
    private CBService.CBServiceBinder service;
    /**
     * Holds bindService's return value from onResume; onServiceConnected also sets it, and onPause
     * clears it after unbinding.
     */
    private boolean  bound;
    private ProgressDialog progressDialog;
    /**
     * Built once, on the first resume, and reused for every later register and unregister pair.
     */
    private MessageReceiver receiver;
    /**
     * Holds the most recent contact-options dialog built by showContactOptions.
     */
    AlertDialog popupDialog;
    EmojiconEditText messageInput;

    /**
     * The isShowing check means a second call while the dialog is already up does nothing.
     */
    private void showProgress(){
        if(!progressDialog.isShowing())
            progressDialog.show();
    }
    private void hideProgress(){
        if(progressDialog.isShowing())
            progressDialog.dismiss();
    }
    /**
     * A null name or one shorter than two characters is ignored without a toast. Otherwise the
     * toast always appears, but the request goes out only when the service is bound.
     * service.addContact then runs on a new thread so the call stays off the UI thread.
     */
    void addContact(final String userName) {
        if (userName != null && userName.length() >= 2) {
            Toast.makeText(this, "Add Request Send To " + userName, Toast.LENGTH_LONG).show();
            if (service != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                      service.addContact(userName);
                    }
                }).start();
            }
        }
    }
    public void showAvatar(final String name) {
        // The AvatarDialog constructor calls show() itself, so constructing it is enough and no
        // reference is kept.
        new RoomChatActivity.AvatarDialog(this, name);
    }
    public void sendMessage(String msg){
        // Any exception from the send is printed and swallowed, so the caller cannot tell whether
        // the message went out.
        try {

            chatRoom.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    void setupExtras(){}
    /**
     * Lists the names held in CBApplication.roomParticipants. They are copied into a local list
     * when the dialog is built, so click positions keep matching what is shown even if the shared
     * collection changes later.
     */
    public class UserListDialog extends Dialog {
        public UserListDialog(Context context) {

            super(context, R.style.chat_dialog);
            this.setContentView(R.layout.user_list_dialog);
            // Reaches the parent of the window's title view to paint the gradient behind the title
            // bar; this needs android.R.id.title to exist in this dialog's window.
            View content = (View) getWindow().findViewById(android.R.id.title).getParent();
            content.setBackgroundResource(R.drawable.gradient);
            setTitle("Room Participants");
            final ArrayList<String> participants = new ArrayList<String>();
            participants.addAll(CBApplication.roomParticipants);
            ListView lvUsers = (ListView) findViewById(R.id.lvUsers);
            lvUsers.setAdapter(new ImageListAdapter(context, participants.toArray(new String[CBApplication.roomParticipants.size()])));
            lvUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The position is checked against the local copy, so a click past its end does
                    // nothing.
                    if (position < participants.size()) {
                        String user = participants.get(position);
                        showContactOptions(user);
                    }


                }
            });


        }
        void showContactOptions(final String userName) {
            // The chosen option is matched by its label text, so these strings and the two equals
            // checks below must stay identical.
            final String[] contactOptions = new String[]{"Add To Contacts", "View Profile"};
            AlertDialog.Builder builder = new AlertDialog.Builder(RoomChatActivity.this);

            builder.setItems(contactOptions, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int item) {

                    String selectedItem = contactOptions[item];
                    if (selectedItem.equals("Add To Contacts")) {
                        addContact(userName);
                    } else if (selectedItem.equals("View Profile")) {
                        showAvatar(userName);
                    }
                }
            });
            popupDialog = builder.create();
            popupDialog.show();
        }
    }

    private class MessageReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("RoomChatActivity", "Msg braodcast recieved");
            // NEW_ROOM_MESSAGE only reloads the list. ROOM_JOINED also closes the progress dialog
            // that JoinRoomTask opened before joining.
            if(intent.getAction().equals("com.alpha.chatbuzz.NEW_ROOM_MESSAGE")){
                refreshMessages();
            }
            else if(intent.getAction().equals("com.alpha.chatbuzz.ROOM_JOINED")){
                Log.i("RoomChatActivity", "Msg braodcast recieved Join room");
                hideProgress();
                refreshMessages();
            }
        else if(intent.getAction().equals("com.alpha.chatbuzz.ROOM_LEFT")){
                // ROOM_LEFT goes through leaveRoom, which asks the application to leave the room
                // and then finishes the activity.
                leaveRoom();
            }
        }
    }

    private class RoomServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            service = (CBService.CBServiceBinder) iBinder;
            bound = true;
            // If the binder reports it is not connected, the activity closes instead of loading
            // the room. loadRoom must run before joinRoom, because joinRoom reads chatRoom.
            if(!service.isConnected()){
                finish();
                return;
            }
            loadRoom();
            joinRoom();
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the binder is dropped; bound keeps its value, and sendInput treats a null
            // service as a connection error.
            service = null;
        }
    }
    /**
     * Joins with CBApplication.nickname on a background thread, and join failures are only
     * printed. onPreExecute opens the progress dialog on the UI thread. onPostExecute leaves it
     * open, so it closes only on the ROOM_JOINED broadcast or when the user cancels it, which
     * setCancelable(true) allows.
     */
    private class JoinRoomTask extends AsyncTask<String,Void,Void>{

        @Override
        protected Void doInBackground(String... strings) {
            String roomId = strings[0];
            Log.i("Connector", "Entering Room:" + chatRoom.getRoom());
            try {
                chatRoom.join(CBApplication.nickname);
                Log.i("Entered Room", roomId);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result){

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }
    }


    /**
     * The ButtonSmiley listener set here is replaced inside setupEmojiPopup, so in practice
     * onClick only handles ButtonSend.
     */
    void initViews(){
        setContentView(R.layout.chat_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        ((Button)findViewById(R.id.ButtonSmiley)).setOnClickListener(this);
        ((Button)findViewById(R.id.ButtonSend)).setOnClickListener(this);
        chatList=(ListView)findViewById(R.id.listChats);
        chatAdapter = new ChatMessageAdapter(this, messages, true);
        chatList.setAdapter(chatAdapter);

        // Must follow setContentView, because it looks up textMsg, ButtonSmiley and root_view.
        setupEmojiPopup();
    }
    void setupEmojiPopup(){
        messageInput = (EmojiconEditText) findViewById(R.id.textMsg);
        final Button smileyButton = (Button) findViewById(R.id.ButtonSmiley);
        final View rootView = findViewById(R.id.root_view);
        final EmojiconsPopup popup = new EmojiconsPopup(rootView, this);
        // The popup is sized to match the soft keyboard, so it takes the keyboard's place on
        // screen.
        popup.setSizeForSoftKeyboard();
        popup.setOnEmojiconClickedListener(new github.ankushsachdeva.emojicon.EmojiconGridView.OnEmojiconClickedListener() {

            @Override
            public void onEmojiconClicked( final github.ankushsachdeva.emojicon.emoji.Emojicon emojicon) {
                messageInput.append(emojicon.getEmoji());
            }
        });
        popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

            @Override
            public void onEmojiconBackspaceClicked( View v) {
                // An ACTION_DOWN event for KEYCODE_DEL makes the text field delete before the
                // cursor, as if the delete key had been pressed.
                KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
                messageInput.dispatchKeyEvent(event);
            }
        });
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {

            }
        });
        popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

            @Override
            public void onKeyboardClose() {
                // The popup is sized to the keyboard, so it is dismissed once the keyboard goes
                // away.
                if (popup.isShowing())
                    popup.dismiss();
            }

            @Override
            public void onKeyboardOpen( final int keyBoardHeight) {

            }
        });

        popup.setOnEmojiconClickedListener(new github.ankushsachdeva.emojicon.EmojiconGridView.OnEmojiconClickedListener() {

            @Override
            public void onEmojiconClicked( final github.ankushsachdeva.emojicon.emoji.Emojicon emojicon) {
                messageInput.append(emojicon.getEmoji());
            }
        });
        popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

            @Override
            public void onEmojiconBackspaceClicked( View v) {
                KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
                messageInput.dispatchKeyEvent(event);
            }
        });
        smileyButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View clickedView) {
                if (!popup.isShowing()) {
                    //If keyboard is visible, simply show the emoji popup
                    if (popup.isKeyBoardOpen()) {
                        popup.showAtBottom();
                    }
                    // else, open the text keyboard first and immediately after that show the emoji popup
                    else {
                        // The field must be focusable and focused before showSoftInput, or the
                        // keyboard would not target messageInput. showAtBottomPending waits for
                        // that keyboard to open.
                        messageInput.setFocusableInTouchMode(true);
                        messageInput.requestFocus();
                        popup.showAtBottomPending();
                        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService( INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT);
                    }

                } else {
                    popup.dismiss();
                }
            }
        });
        messageInput.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View clickedView) {

                // Tapping the text field while the emoji popup is up dismisses the popup so typing
                // can resume.
                if (popup.isShowing())
                    popup.dismiss();
            }
        });

    }
    /**
     * With no participants, only a toast appears and no dialog is built.
     */
    public void showUserList(){
        if(CBApplication.roomParticipants.size() <=0){
            Toast.makeText(this, "UserList Not Available!", Toast.LENGTH_SHORT).show();
            return;
        }
        UserListDialog lst = new UserListDialog(this);
        lst.show();
    }
    public void leaveRoom(){
        // Asks the application to leave the room, then finishes the activity; the broadcast
        // receiver also calls this on ROOM_LEFT.
        app.leaveCurrentRoom();
        finish();
    }

    @Override
    public void onClick(View view) {
        // Only the send button is handled here.
        if(view.getId()==R.id.ButtonSend){
            sendInput();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app=(CBApplication)getApplication();
        // Built once and reused by showProgress and hideProgress. Being cancelable lets the user
        // dismiss it if the join never completes.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Joining ChatRoom ...");
        progressDialog.setCancelable(true);
        handler = new Handler();
        Intent intent = getIntent();
        roomName = intent.getStringExtra("room");
        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setTitle("Chat Room");
        initViews();
        setupExtras();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_chatroom, menu);
        return true;
    }

    @Override
    public void onDestroy(){
        if(adView!=null)
            adView.destroy();
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch(id){
            // Home finishes the activity without leaving the room, unlike menu_leave_room, which
            // goes through leaveRoom.
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_leave_room:
                leaveRoom();
                return true;
            case R.id.menu_user_list:
                showUserList();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Any exception from unbinding is ignored. bound is reset only when unbindService returns
        // normally.
        try{if(bound){
            unbindService(connection);
            bound=false;
        }}catch(Exception e){}
        if(adView!=null)
            adView.pause();

        // Between pause and resume no room broadcasts arrive. The list is brought up to date by
        // loadRoom's scheduled refresh after the next bind.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        app.onRoomPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(this,CBService.class);
        // Binding only starts here; the room is loaded later, in onServiceConnected, once the
        // binder arrives.
        bound = bindService(intent, connection, Context.BIND_AUTO_CREATE);

        if(adView!=null)
            adView.resume();
        if (receiver == null) {
            receiver = new MessageReceiver();
        }
        IntentFilter filter = new IntentFilter("com.alpha.chatbuzz.NEW_ROOM_MESSAGE");
filter.addAction("com.alpha.chatbuzz.ROOM_JOINED");
filter.addAction("com.alpha.chatbuzz.ROOM_LEFT");

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);


    }
    void refreshMessages(){
        // Replaces the whole list with app.getRoomMessages(chatRoom), then scrolls to the last
        // row. This must run on the UI thread: local broadcasts are delivered there, and
        // scheduleRefresh posts there.
        messages.clear();
        messages.addAll(app.getRoomMessages(chatRoom));
        chatAdapter.notifyDataSetChanged();
        chatList.setSelection(chatList.getCount() - 1);
    }
    public void scheduleRefresh() {
        // Posting to handler makes this callable from any thread. Called from loadRoom, it also
        // delays the refresh until the connection callback has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshMessages();
            }
        });
    }
    public void sendInput() {
        // Without a bound, connected service, a toast appears and the text field is left
        // untouched.
        if(service==null || !service.isConnected()){Toast.makeText(this, "Connection Error", Toast.LENGTH_SHORT).show();return;}
        try{
        EditText input =(EditText) findViewById(R.id.textMsg);

        String text = input.getText().toString();

        // An empty field sends nothing.
        if(text==null || text.length()<1)return;


        sendMessage(text);
        // The field is cleared after sendMessage returns, even when the send failed, because
        // sendMessage swallows its errors.
        input.setText("");

        }catch(Exception e){}
    }
    void joinRoom(){
        if(!chatRoom.isJoined()) {
            // The trailing null is ignored; the task reads only strings[0]. The task is skipped
            // when chatRoom.isJoined() returns true.
            new JoinRoomTask().execute(roomName, null);
        }
    }

    void loadRoom(){

        // The application either returns the room it already holds for roomName or creates one.
        // The refresh is posted, not run at once.
        chatRoom = app.getOrCreateRoom(roomName);
        scheduleRefresh();

    }

    public class AvatarDialog extends Dialog {
        /**
         * Shows the user name and loads an avatar with Glide from a URL built from
         * SecureStore.key5, the name, "@" and CBApplication.conferenceDomain. empty_avatar is
         * shown while the image loads or if it fails.
         */
        public AvatarDialog(Context context, final String name) {
            super(context, R.style.Transparent);
            this.setContentView(R.layout.avatar_dlg);

            TextView tv = (TextView) findViewById(R.id.tvUn);
            tv.setText("Username : " + name);

            ImageView avatar = (ImageView) findViewById(R.id.imgAvater);
            Glide.with(context).load(SecureStore.key5 + name + "@" + CBApplication.conferenceDomain)
                    .apply( RequestOptions.placeholderOf( R.drawable.empty_avatar)).into(avatar);
            // Showing from the constructor means callers only need to construct the dialog.
            show();

        }
    }

}
