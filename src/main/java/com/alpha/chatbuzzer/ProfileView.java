/*
 * Shows another contact's profile: name, avatar, presence icon and status message taken from the
 * launching intent. From here the user can start a chat or remove the contact from the roster. The
 * activity binds to CBService on resume and unbinds on pause, and it uses the binder's XMPP
 * connection to create chats and remove roster entries. Tapping the avatar opens a full-size
 * dialog that a background task fills with a downloaded bitmap.
 */
package com.alpha.chatbuzzer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.net.MalformedURLException;
import java.net.URL;

import org.selnedor.xmpp.Roster;
import org.selnedor.xmpp.RosterEntry;
import org.selnedor.xmpp.XMPPException;

public class ProfileView extends AppCompatActivity implements View.OnClickListener {
    /**
     * The same instance must go to both bindService and unbindService, so one connection object is
     * kept for the activity's life.
     */
    private final ServiceConnection connection = new BindingConnection();
    public String userName = null;

    private CBService.CBServiceBinder service;
    private boolean bound;
    CBApplication app;
    ProgressDialog progressDialog;
    Button chatButton;
    ImageView avatarView;
    ImageView statusIcon;
    ProfileView.FullAvatarDialog avatarDialog;
    Bitmap avatarBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle bundle =intent.getExtras();
        if(bundle!=null&&bundle.getString("USER")!=null){
            userName=bundle.getString("USER");
        }
        else {
            finish();
            return;
        }

        setContentView(R.layout.profile_view);
        Toolbar tb = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(tb);
        setTitle(userName);

        // Kept to check whether the application already holds a chat with this contact.
        app = (CBApplication) getApplication();

        Log.i("Profile view", userName);
        avatarView = (ImageView) findViewById(R.id.avatar);
        avatarView.setOnClickListener(this);
        Glide.with(this)
                .load(SecureStore.key5 + userName + "@" + CBApplication.conferenceDomain)
                .apply(RequestOptions.placeholderOf(R.drawable.empty_avatar)).into(avatarView);

        statusIcon = (ImageView) findViewById(R.id.ivStatus);
        // "STATUS" carries a drawable resource id, not a presence code; the offline icon is used
        // when the extra is missing.
        statusIcon.setImageResource(intent.getIntExtra("STATUS", R.drawable.presence_offline));

        // bundle is non-null here, because the "USER" check above returns early otherwise.
        String statusMsg = bundle.getString("STATUSMSG", "");
        TextView tvStatus = (TextView) findViewById(R.id.tvStatusMsg);
        tvStatus.setText(TextUtils.isEmpty(statusMsg)? "No Status":statusMsg);

        chatButton = (Button) findViewById(R.id.butChat);
        chatButton.setOnClickListener(this);
        showUserName();

        progressDialog = new ProgressDialog(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profile_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id==android.R.id.home) {
            finish();
            return true;
        }
        if(id==R.id.menu_delete_user){
            deleteUser();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // bound comes from bindService's return value in onResume, so this unbinds even if the
        // connection never arrived.
        if(bound) unbindService(connection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bound = bindService(new Intent(this,CBService.class),connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    void deleteUser(){
        Log.i("Menu Click","Delete");
        // service is null until the binding connects, which counts as a connection error too.
        if(service == null || !service.isConnected()) {
            Toast.makeText(this,"Connection Error",Toast.LENGTH_SHORT).show();
            return;
        }
        try{
            Roster roster = service.getConnection().getRoster();
            if(roster!=null) {
                // Roster entries are keyed by full address, so the conference domain is appended
                // to a bare name first.
                final RosterEntry entry = roster.getEntry(withDomain(userName));
                if(entry!=null){
                    // A missing entry is only logged, and the user sees no message.
                    confirmDelete(entry);
                }
                else Log.i("Delete","Re null "+withDomain(userName));
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    void confirmDelete(final RosterEntry entry){
        // setCancelable(false) means only the two buttons can close the dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage("Delete " + userName + " from your contacts?")
                .setCancelable(false)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                deleteContact(entry);
                            }
                        })
                .setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });
        final AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Roster removal is a network call, so it runs on a new thread. finish is called from that
     * thread before the removal, and a failed removal is only logged.
     */
    void deleteContact(final RosterEntry entry) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Roster roster = service.getConnection().getRoster();
                    finish();
                    if (roster != null) roster.removeEntry(entry);
                } catch (XMPPException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    @Override
    public void onClick(View v) {
        if(v.getId()==avatarView.getId()){
            showAvatarFull();
        }
        else if(v.getId()==chatButton.getId()){
            // The chat address is the full address with the "/Smack" resource appended; the
            // profile screen closes once the chat screen is started.
            startChat(withDomain(userName)+"/Smack");
            finish();
        }
    }
    /**
     * Creates a chat through the service's chat manager only when the application has none for
     * this address. Any failure, including a service that is not yet bound, is swallowed, and the
     * chat screen opens anyway.
     */
    void startChat(String jid) {
        if (!app.hasChatWith(jid)) {
            Log.i("newChat", "Chat creating");
            try {
                service.getConnection().getChatManager().createChat(jid, null);
            } catch (Exception e) {
            }
        }
        openChat(jid);
    }
    void openChat(String jid){
        // The chat screen receives the same address, resource included, under "USER".
        Intent intent=new Intent(getBaseContext(),ChatActivity.class);
        intent.putExtra("USER",jid);
        startActivity(intent);
    }
    void showAvatarFull(){

        avatarDialog= new ProfileView.FullAvatarDialog(this, userName);
        avatarDialog.show();

        new AvatarLoadTask().execute(userName);
    }
    void showUserName(){
        ((TextView)findViewById(R.id.tvUserName)).setText(userName);
    }
    /**
     * An '@' after the first character marks an address that already has a domain; "bob" becomes
     * "bob@" plus the conference domain, while "bob@host" is returned unchanged.
     */
    String withDomain(String jId){
        if(jId.indexOf('@')>0) return jId;
        return jId+"@"+CBApplication.conferenceDomain;
    }
    /**
     * Blocking download, called only from AvatarLoadTask's background thread; a malformed URL is
     * logged and leaves avatarBitmap as it was.
     */
    void loadAvatar(String jid){
        URL imageURL=null;
        try {
            imageURL = new URL(SecureStore.key4 + jid + "@" + CBApplication.conferenceDomain);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if(imageURL!=null){
            avatarBitmap=SecureStore.downloadBitmap(imageURL);
        }
    }

    private class BindingConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName cName, IBinder binder) {
            service = (CBService.CBServiceBinder)binder;
            if (!service.isConnected()) {
                finish();
            }
            bound = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName cName) {
            service=null;
            bound=false;
        }
    }
    /**
     * Skips the download when a bitmap was fetched earlier, and logs failures so the spinner is
     * still hidden afterwards.
     */
    private class AvatarLoadTask extends AsyncTask<String,Void,Void> {
        @Override
        protected Void doInBackground(String... params) {
            try {
                if(avatarBitmap==null) loadAvatar(userName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // When the dialog was closed during the download, the refresh is skipped and the
            // bitmap is kept for the next opening.
            if(avatarDialog.isShowing()) avatarDialog.refreshImage();
        }
    }
    /**
     * Shows the Glide-cached avatar immediately with a spinner, until refreshImage swaps in the
     * downloaded bitmap, if any, and hides the spinner.
     */
    public class FullAvatarDialog extends Dialog {

        ImageView avatarImage;
        ProgressBar progressBar;
        public FullAvatarDialog(Context context, String jid) {
            super(context,R.style.Transparent);
            setContentView(R.layout.avatar_full);
            avatarImage=(ImageView)findViewById(R.id.profile_pic);
            Glide.with(context)
                    .load(SecureStore.key5 + jid + "@" + CBApplication.conferenceDomain)
                    .apply(RequestOptions.placeholderOf(R.drawable.empty_avatar)).into(avatarImage);
            progressBar=(ProgressBar)findViewById(R.id.progress);
        }
        void refreshImage(){
            if(avatarBitmap!=null){
                avatarImage.setImageBitmap(avatarBitmap);
            }
            progressBar.setVisibility(View.INVISIBLE);
        }
    }
}
