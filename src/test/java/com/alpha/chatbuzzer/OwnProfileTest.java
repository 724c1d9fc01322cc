/*
 * Exercises the user's own profile screen against the test server. A contact's roster must see the
 * chosen presence mode and status message, and a later login must read them back into
 * CBContactList's static fields. A gallery pick must go through the crop activity before the
 * result is uploaded as an avatar, and the file extension helper is checked on its own. Each
 * profile test first logs in as alice through LoginFlowTest's helper, then opens ProfileEdit with
 * alice in the USER extra.
 */
package com.alpha.chatbuzzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.selnedor.xmpp.Roster;
import org.selnedor.xmpp.XMPPConnection;
import org.selnedor.xmpp.packet.Presence;

import eu.janmuller.android.simplecropimage.CropImage;

/** Own profile: status, status message, photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OwnProfileTest extends AppTestSupport {

    ProfileEdit openOwnProfile() throws Exception {
        LoginFlowTest.loginFromSavedValues(this, "alice");
        return Robolectric.buildActivity(ProfileEdit.class, new Intent().putExtra("USER", "alice")).setup().get();
    }

    @Test
    public void statusAndMessageReachAContactAndAreRestoredAtLogin() throws Exception {
        XMPPConnection bob = peer("bob");
        // bob puts alice on his roster before she logs in, and the later presence checks read
        // alice's presence from that roster.
        bob.getRoster().createEntry("alice@localhost", null, null);
        ProfileEdit edit = openOwnProfile();
        Roster bobsRoster = bob.getRoster();

        edit.findViewById(R.id.llStatus).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Away
        // The presence goes through the server, so bob's roster is polled for up to ten seconds
        // instead of being checked at once.
        assertTrue(idleUntil(() -> bobsRoster.getPresence("alice@localhost").getMode() == Presence.Mode.away, 10000));
        assertEquals(R.drawable.presence_away_small, HomeScreenTest.iconOf(edit.getWindow().getDecorView(), R.id.ivStatus));

        edit.findViewById(R.id.llStatusMsg).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("coding");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(() -> "coding".equals(bobsRoster.getPresence("alice@localhost").getStatus()), 10000));
        assertEquals("coding", ((TextView) edit.findViewById(R.id.tvStatusMsg)).getText().toString());

        // Both statics are set to other values before onLoggedIn runs, so the asserts show that
        // login restored them: status 1 matches the away item picked above, and the message
        // matches "coding".
        CBContactList.presenceStatus = 3;
        CBContactList.myStatusMessage = "";
        CBApplication.getInstance().onLoggedIn(ConnectionHandler.getInstance(edit).connection);
        assertEquals(1, CBContactList.presenceStatus);
        assertEquals("coding", CBContactList.myStatusMessage);
    }

    @Test
    public void pickedPhotoIsCroppedAndUploaded() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ProfileEdit edit = openOwnProfile();
        edit.findViewById(R.id.llPhoto).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        Uri picked = Uri.parse("content://gallery.example/images/7");
        RoboCursor row = new RoboCursor();
        row.setColumnNames(java.util.Arrays.asList(OpenableColumns.DISPLAY_NAME)); // a provider with no DATA column
        row.setResults(new Object[][] {{"holiday.jpg"}});
        shadowOf(edit.getContentResolver()).setCursor(picked, row);
        // A real 400 by 200 JPEG is registered as the content of the picked URI, so the crop step
        // has bytes to decode; NATIVE graphics mode makes compress and decode work on real pixels.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(edit.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        // The pick result makes ProfileEdit start CropImage for a result. The cropper is built
        // from that intent, its Save button is found by its text, and its result is handed back to
        // ProfileEdit by hand, because Robolectric does not pass results between activities.
        Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
        ArrayList<View> save = new ArrayList<>();
        cropper.getWindow().getDecorView().findViewsWithText(save, "Save", View.FIND_VIEWS_WITH_TEXT);
        save.get(0).performClick();
        shadowOf(edit).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // The upload is asynchronous, so the server's avatar map is polled. A 300 by 300 image
        // from a 400 by 200 source shows it was cropped and scaled before it was sent.
        assertTrue(idleUntil(() -> server.avatars.containsKey("alice@localhost"), 10000));
        byte[] stored = server.avatars.get("alice@localhost");
        Bitmap uploaded = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        assertEquals(300, uploaded.getWidth());
        assertEquals(300, uploaded.getHeight());
    }

    @Test
    public void uploadIsNamedAfterThePickedFile() {
        // Called on a bare instance. The text after the dot is returned, while a path with no
        // extension, or a name whose only dot comes first, falls back to png.
        ProfileEdit edit = new ProfileEdit();
        assertEquals("jpg", edit.getFileExtension("/sdcard/DCIM/a.jpg"));
        assertEquals("png", edit.getFileExtension("/sdcard/noext"));
        assertEquals("png", edit.getFileExtension(".hidden"));
    }
}
