/*
 * Covers getting into and out of an account: typed login, account creation handed back to the
 * login screen, and the saved-values start that CBService performs. It also covers reconnecting
 * after the server restarts and logout from the settings screen. Success is judged on the server
 * side through isOnline, and in the app through toasts, started intents and the "savedValues"
 * preferences.
 */
package com.alpha.chatbuzzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.widget.EditText;

import chatserver.ChatServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in, create account, stay logged in, and the settings' Logout. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest extends AppTestSupport {

    /**
     * Builds a fully set-up LoginActivity and submits the form; results arrive asynchronously, so
     * callers poll afterwards.
     */
    static LoginActivity typeAndLogin(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.textuname)).setText(user);
        ((EditText) login.findViewById(R.id.textpw)).setText(password);
        login.findViewById(R.id.butlogin).performClick();
        return login;
    }

    static SharedPreferences saved() {
        // The preference file holding the login: the gcmLoggedIn flag, uname and pw.
        return RuntimeEnvironment.getApplication().getSharedPreferences("savedValues", 0);
    }

    /** Logs in the way a start with a saved login does (CBService.onCreate). */
    static void loginFromSavedValues(AppTestSupport test, String user) throws Exception {
        // Registers the account and stores it as logged in, then starts the service; the wait ends
        // once the server lists the user online.
        test.server.register(user, "secret");
        saved().edit().putBoolean("gcmLoggedIn", true).putString("uname", user).putString("pw", "secret").commit();
        startChatService();
        assertTrue(idleUntil(() -> test.server.isOnline(user), 10000));
    }

    @Test
    public void loginOpensTheContactList() throws Exception {
        server.register("alice", "secret");
        startChatService();
        LoginActivity login = typeAndLogin("alice", "secret");
        // A successful login finishes LoginActivity after starting CBContactList.
        assertTrue(idleUntil(login::isFinishing, 10000));
        assertEquals("Logged In As alice", ShadowToast.getTextOfLatestToast());
        assertEquals(CBContactList.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(saved().getBoolean("gcmLoggedIn", false));
        assertTrue(idleUntil(() -> server.isOnline("alice"), 5000));
    }

    @Test
    public void loginAcceptedBeforeTheServiceIsBoundGoesOnOnceItIs() throws Exception {
        server.register("alice", "secret");
        startChatService();
        // Without resume the service is not bound when the button is pressed, yet the login must
        // still complete once binding happens.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).create().get(); // not resumed: not bound yet
        ((EditText) login.findViewById(R.id.textuname)).setText("alice");
        ((EditText) login.findViewById(R.id.textpw)).setText("secret");
        login.findViewById(R.id.butlogin).performClick();
        assertTrue(idleUntil(() -> server.isOnline("alice"), 10000));
    }

    @Test
    public void loginErrorsEachShowTheirMessage() throws Exception {
        server.register("alice", "secret");
        startChatService();
        typeAndLogin("alice", "wrong");
        // Each failure shows its own toast; polling the shown count makes each step wait for its
        // own toast.
        assertTrue(idleUntil(() -> ShadowToast.shownToastCount() == 1, 10000));
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());

        // Nothing listens on loopback port 1, so the HTTP login request fails to connect.
        SecureStore.key1 = "http://127.0.0.1:1/api";
        typeAndLogin("alice", "secret");
        assertTrue(idleUntil(() -> ShadowToast.shownToastCount() == 2, 10000));
        assertEquals("Connectionr error!", ShadowToast.getTextOfLatestToast());

        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        typeAndLogin("alice", "secret");
        // With no active network the login stops before any request, so the toast is already there
        // without waiting.
        assertEquals("No Network Connection Available!", ShadowToast.getTextOfLatestToast());
        assertFalse(server.isOnline("alice"));
    }

    @Test
    public void createdAccountLogsIn() throws Exception {
        startChatService();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Create Account starts ActivityAccountCreator, which follow() then builds.
        login.findViewById(R.id.butCreateAccount).performClick();
        ActivityAccountCreator creator = follow(login);
        ((EditText) creator.findViewById(R.id.etUsername)).setText("carol");
        ((EditText) creator.findViewById(R.id.etPassword)).setText("pw1");
        creator.findViewById(R.id.butRegister).performClick();
        assertTrue(idleUntil(creator::isFinishing, 10000));

        // Hands the creator's result code and intent back to the login screen as the framework
        // would; the form is filled with the new name and then logs in by itself.
        shadowOf(login).receiveResult(new Intent(login, ActivityAccountCreator.class),
                shadowOf(creator).getResultCode(), shadowOf(creator).getResultIntent());
        assertEquals("carol", ((EditText) login.findViewById(R.id.textuname)).getText().toString());
        assertTrue(idleUntil(login::isFinishing, 10000));
        assertTrue(idleUntil(() -> server.isOnline("carol"), 5000));
    }

    @Test
    public void accountFormRefusesEmptyAndTakenNames() throws Exception {
        // carol is already taken, so the second attempt must be refused and the form kept open.
        server.register("carol", "pw");
        ActivityAccountCreator creator = Robolectric.buildActivity(ActivityAccountCreator.class).setup().get();
        // Empty fields are refused at once with a toast.
        creator.findViewById(R.id.butRegister).performClick();
        assertEquals("Enter Username And Password", ShadowToast.getTextOfLatestToast());
        ((EditText) creator.findViewById(R.id.etUsername)).setText("carol");
        ((EditText) creator.findViewById(R.id.etPassword)).setText("pw1");
        creator.findViewById(R.id.butRegister).performClick();
        assertTrue(idleUntil(() -> ShadowToast.shownToastCount() == 2, 10000));
        assertEquals("User name empty or taken", ShadowToast.getTextOfLatestToast());
        assertFalse(creator.isFinishing());
    }

    @Test
    public void serverGoingDownAndUpAgainFindsTheAppBackOnlineByItself() throws Exception {
        loginFromSavedValues(this, "alice");
        server.stop(); // its sockets get a system-shutdown stream error first
        assertTrue(idleUntil(() -> !ConnectionHandler.getInstance(RuntimeEnvironment.getApplication()).connection.isConnected(), 5000));
        // A new server on new ports; pointAppAt points the app's URLs and ws_url at it, and the
        // app must come back online with no further call from the test.
        server = new ChatServer(0, 0);
        server.start();
        pointAppAt(server);
        assertTrue(idleUntil(() -> server.isOnline("alice"), 30000)); // the reconnect waits 5 to 15 s
    }

    @Test
    public void savedLoginLogsInAgainAndLogoutEndsIt() throws Exception {
        loginFromSavedValues(this, "alice");
        CBContactList home = Robolectric.buildActivity(CBContactList.class).setup().get();
        // This menu item opens SettingActivity.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sound_onof));
        SettingActivity settings = follow(home);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
        Preference logout = fragment.findPreference("logout");
        // Calls the logout preference's listener directly, then confirms the dialog.
        logout.getOnPreferenceClickListener().onPreferenceClick(logout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(settings::isFinishing, 10000));

        // After logout the logged-in flag is false, the password is removed, alice goes offline,
        // and no alarm stays scheduled.
        assertFalse(saved().getBoolean("gcmLoggedIn", true));
        assertFalse(saved().contains("pw"));
        assertTrue(idleUntil(() -> !server.isOnline("alice"), 5000));
        AlarmManager alarms = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        // Returning the settings result to the home screen makes it start LoginActivity.
        shadowOf(home).receiveResult(new Intent(home, SettingActivity.class), Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
