/*
 * Checks the settings screen. The sound, notification and vibration switches must be copied into
 * CBApplication's static flags both when the screen stops and when the application is created, and
 * no notification may be posted while notifications are off. Each other entry must either start
 * its screen or show a toast. Two helpers find the PreferenceFragment hosted in content_frame and
 * call a preference's click listener directly.
 */
package com.alpha.chatbuzzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Settings (Logout is in LoginFlowTest). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestSupport {

    static void click(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        // The listener is called instead of performing a click, so a key with no preference, or a
        // preference with no listener, fails with a NullPointerException.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    static PreferenceFragment fragment(SettingActivity settings) {
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void switchesTakeEffectWhenTheScreenStopsAndFromTheNextStartAndNotificationsObeyThem() {
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        PreferenceFragment fragment = fragment(controller.get());
        ((SwitchPreference) fragment.findPreference("sound")).setChecked(false);
        ((SwitchPreference) fragment.findPreference("notification")).setChecked(false);
        ((SwitchPreference) fragment.findPreference("vibration")).setChecked(true);
        // Pause and stop must run before the asserts, since the switches are expected to take
        // effect when the screen stops.
        controller.pause().stop();
        assertFalse(CBApplication.soundEnabled);
        assertFalse(CBApplication.notificationsEnabled);
        assertTrue(CBApplication.vibrationEnabled);

        // With notificationsEnabled false, showNotification posts nothing, so the manager's list
        // stays empty.
        CBApplication.getInstance().showNotification("bob", "hello");
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // The flags are set opposite to the saved switches before onCreate, so the asserts show
        // that onCreate loads them again from the stored settings.
        CBApplication.soundEnabled = CBApplication.notificationsEnabled = true; // as a restarted app has them
        CBApplication.vibrationEnabled = false;
        CBApplication.getInstance().onCreate();
        assertFalse(CBApplication.soundEnabled);
        assertFalse(CBApplication.notificationsEnabled);
        assertTrue(CBApplication.vibrationEnabled);
    }

    @Test
    public void entriesOpenTheirScreensOrSayWhyNot() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        PreferenceFragment fragment = fragment(settings);

        click(fragment, "share");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(settings).getNextStartedActivity().getAction());
        // The notification entry opens the system settings page for the channel with id messages.
        click(fragment, "notificationSet");
        Intent channel = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        assertEquals("messages", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        click(fragment, "privacy");
        Policy policy = Robolectric.buildActivity(Policy.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals("http://policy-host.example/privacy.html",
                shadowOf((WebView) ((android.view.ViewGroup) policy.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());

        click(fragment, "clearCache");
        assertEquals("Cache Cleared", ShadowToast.getTextOfLatestToast());
        // checkActivities(true) makes Robolectric throw when no installed activity resolves an
        // intent, so the market link fails into its toast. rate then shows a toast too, which
        // gives three in all together with Cache Cleared.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no market app here
        click(fragment, "more");
        assertEquals("Unable to find market app", ShadowToast.getTextOfLatestToast());
        click(fragment, "rate");
        assertEquals(3, ShadowToast.shownToastCount());
    }
}
