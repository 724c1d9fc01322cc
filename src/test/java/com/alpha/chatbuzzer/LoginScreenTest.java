/*
 * Drives the first screens of the app under Robolectric: the launcher activity forwards to
 * LoginActivity, whose fields and button labels are checked, and a login attempt with one field
 * left blank is refused with a toast.
 */
package com.alpha.chatbuzzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    @Test
    public void firstStartGoesFromLauncherToLoginScreen() {
        CBContactList launcher = Robolectric.buildActivity(CBContactList.class).create().get(); // it finishes in onCreate
        // getNextStartedActivity returns the Intent the launcher started, and the login screen is
        // then built from that same Intent, so any extras the launcher added reach it.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertNotNull((EditText) login.findViewById(R.id.textuname));
        assertNotNull((EditText) login.findViewById(R.id.textpw));
        assertNotNull((CheckBox) login.findViewById(R.id.cbRemPv));
        assertEquals("Login", ((Button) login.findViewById(R.id.butlogin)).getText().toString());
        assertEquals("Create account", ((Button) login.findViewById(R.id.butCreateAccount)).getText().toString());
    }

    @Test
    public void loginWithAnEmptyFieldAsksForBoth() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.textuname)).setText("alice");
        // Only the user name is filled in and the password stays empty; that alone is enough to
        // get the message asking for both fields.
        login.findViewById(R.id.butlogin).performClick();
        assertEquals("Enter Username And Password", ShadowToast.getTextOfLatestToast());
    }
}
