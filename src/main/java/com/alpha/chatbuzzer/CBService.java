/*
 * Bound service that exposes the app's shared XMPP connection, kept by the ConnectionHandler
 * singleton, through a binder. On creation it logs in from saved preferences when the login flag
 * is set and no connection exists yet. The binder methods look up the connection from
 * ConnectionHandler on each call. Operations that need a session check isConnected first.
 */
package com.alpha.chatbuzzer;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import org.selnedor.xmpp.Roster;
import org.selnedor.xmpp.XMPPConnection;
import org.selnedor.xmpp.XMPPException;

/**
 * Generic service that does the work of connecting to the server
 */
public class CBService extends Service {

    private CBServiceBinder binder;
    public CBService() {
    }

    @Override
    public IBinder onBind(Intent arg0) {
        Log.d("CBService", "ONBIND");
        return this.binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.binder = new CBServiceBinder();
        // Skips the login when a connection already exists, so a recreated service does not open a
        // second one.
        if (ConnectionHandler.getInstance(this).isGcmLoggedIn() && ConnectionHandler.getInstance(this).connection == null) {
            ConnectionHandler.getInstance(this).loginFromPrefs();
        }

        Log.d("CBService", "Create CBervice");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i("CBService", "Stopping the service onDestrory");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to restart the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        Log.d("CBService", "onUnbind");
        // Returning false means later clients are not delivered through onRebind.
        return false;
    }

    public class CBServiceBinder extends Binder {

        public XMPPConnection getConnection() {
           return ConnectionHandler.getInstance(CBService.this).connection;

        }

        public void addContact(String user) {
            if(this.isConnected() == false) return;

            try{
                XMPPConnection connect = ConnectionHandler.getInstance(CBService.this).connection;

                Roster roster = connect.getRoster();
                // Adds the conference domain to the bare name. Both the nickname and the groups
                // are passed as null.
                roster.createEntry(user+"@"+CBApplication.conferenceDomain, null, null);

                Log.i("CBService", "Contact added " + user );
            }
            catch(XMPPException ex){
                ex.printStackTrace();
            }
        }

        public void login(String username, String password) {
            try {
                // Reconnects with the given credentials, then asks for the roster. Any exception
                // is only printed.
                ConnectionHandler.getInstance(CBService.this).reconnect(username, password);
                ConnectionHandler.getInstance(CBService.this).requestRoster();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public void disconnect()
        {
            try {
                ConnectionHandler.getInstance(CBService.this).disconnectAsync();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public void updatePresence()
        {
            if(isConnected()==true)
                ConnectionHandler.getInstance(CBService.this).sendPresence();
        }

        public boolean isConnected()
        {

            XMPPConnection connection = ConnectionHandler.getInstance(CBService.this).connection;
            // A session counts as live only when the connection exists, is connected and is
            // authenticated.
            if(connection != null  && connection.isConnected() && connection.isAuthenticated())
            {
                return true;
            }
            return false;

        }
    }


}
