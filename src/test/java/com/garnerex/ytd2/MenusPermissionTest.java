/*
 * Robolectric tests for MainActivity's navigation drawer, its options menu, and what happens when
 * write-storage permission is refused. Each drawer item is fired through performIdentifierAction
 * and the next started intent is read; share intents are unwrapped from their chooser through
 * EXTRA_INTENT. The permission test feeds a denial into onRequestPermissionsResult and follows the
 * dialog until the activity finishes.
 */
package com.garnerex.ytd2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garnerex.ytd2.Activity.SettingsActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The drawer and options menu, and the write-permission request.
 */
@RunWith(RobolectricTestRunner.class)
public class MenusPermissionTest {

    @Test
    public void menuItemsShareHelpAndOpenScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(main);
        // Discards the intent from start-up, so each later read belongs to the item just fired.
        shadow.getNextStartedActivity();
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();

        drawer.performIdentifierAction(R.id.shareMenu, 0);
        // Sharing goes through a chooser, so the real send intent is its EXTRA_INTENT; the stream
        // is the installed package file taken from publicSourceDir.
        Intent apk = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.android.package-archive", apk.getType());
        assertEquals(Uri.fromFile(new File(main.getApplicationInfo().publicSourceDir)), apk.getParcelableExtra(Intent.EXTRA_STREAM));

        drawer.performIdentifierAction(R.id.shareLinkMenu, 0);
        Intent link = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The only check is that the shared text contains the app's site address.
        assertTrue(link.getStringExtra(Intent.EXTRA_TEXT).contains("http://musicapp.example"));

        drawer.performIdentifierAction(R.id.feedback, 0);
        assertEquals("http://forms.example/feedback", shadow.getNextStartedActivity().getDataString());

        drawer.performIdentifierAction(R.id.donate, 0);
        // Donate starts nothing and only shows a toast.
        assertEquals("Your thought is enough :)", ShadowToast.getTextOfLatestToast());

        drawer.performIdentifierAction(R.id.settingMenu, 0);
        assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        drawer.performIdentifierAction(R.id.aboutMenu, 0);
        assertEquals(AboutActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // Downloads is in the options menu, not the drawer.
        shadow.clickMenuItem(R.id.action_downloads);
        assertEquals(DownloadsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedWritePermissionExplainsAndCloses() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Start-up asks only for write storage; the recorded request code is sent back so the
        // answer reaches the same branch.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);

        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Can't use app without Write Permission!",
                ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        // The neutral button dismisses the alert; idling the main looper runs the pending work
        // before finishing is checked.
        refusal.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }
}
