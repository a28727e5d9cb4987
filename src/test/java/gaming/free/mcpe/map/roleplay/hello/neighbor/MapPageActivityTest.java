/*
 * Drives MapPageActivity under Robolectric: the first screen, installing the bundled raw zip into
 * games/com.mojang/minecraftWorlds on external storage, the storage permission flow under request
 * code 12, the "ale" and "ale2" dialogs and the share intent. setUp builds a fresh activity for
 * each test. The helpers idle the main looper so that posted dialogs, toasts and permission
 * requests appear before they are checked. extractAfter joins the thread an install starts, so
 * files are compared only after the copy ends and its UI updates wait on the looper.
 */
package gaming.free.mcpe.map.roleplay.hello.neighbor;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class MapPageActivityTest {
    /**
     * The one permission the activity asks for, passed back in simulated
     * onRequestPermissionsResult calls and compared with what it requested.
     */
    private static final String[] PERMISSIONS = {WRITE_EXTERNAL_STORAGE};
    private ActivityController<MapPageActivity> controller;
    private MapPageActivity activity;
    private ShadowActivity shadow;
    private Button button;
    private File worlds;

    @Before
    public void setUp() {
        // setup() runs the activity through create, start and resume, so views, the action bar and
        // its menu exist.
        controller = Robolectric.buildActivity(MapPageActivity.class).setup();
        activity = controller.get();
        shadow = shadowOf(activity);
        button = activity.findViewById(R.id.install_map);
        // Where the extracted map must land, under Robolectric's external storage directory.
        worlds = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftWorlds");
    }

    @Test
    public void opensTheMapPage() {
        assertEquals("Roleplay Map", activity.getSupportActionBar().getTitle());
        String description = ((TextView) activity.findViewById(R.id.map_description)).getText().toString();
        // The description must contain no '<' character, so no tag text may reach the screen.
        assertTrue(description.contains("locked basement") && !description.contains("<"));
        assertEquals("Install", button.getText());
        assertFalse(activity.findViewById(R.id.extractZip).isShown());
        assertFalse(activity.findViewById(R.id.installed).isShown());
    }

    @Test
    public void installsTheMapWhenPermitted() throws Exception {
        // With the permission already granted, the click extracts at once, so no permission
        // request is recorded.
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        extractAfter(button::performClick);
        assertNull(shadow.getLastRequestedPermission());
        // Runs the queued messages with what 121 one task at a time and stops when none remain.
        // The button is then still in its busy state, which the idle below clears by running the
        // rest of the queue.
        while (activity.progressHandler.hasMessages(121)) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertFalse(button.isEnabled());
        assertTrue(activity.findViewById(R.id.extractZip).isShown());
        assertEquals(activity.getString(R.string.loadingWait), button.getText());
        assertEquals(activity.getResources().getColor(R.color.colorPrimary), ((ColorDrawable) button.getBackground()).getColor());
        shadowOf(Looper.getMainLooper()).idle();

        int entries = 0;
        // Rereads the raw zip and compares each entry with its extracted copy: a directory must
        // exist as one, and a file must match byte for byte.
        ZipInputStream zip = new ZipInputStream(activity.getResources().openRawResource(R.raw.map));
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; entries++) {
            File file = new File(worlds, entry.getName());
            if (entry.isDirectory()) {
                assertTrue(file.getPath(), file.isDirectory());
            } else {
                assertArrayEquals(file.getPath(), zip.readAllBytes(), Files.readAllBytes(file.toPath()));
            }
        }
        // The bundled zip has six entries, so this count changes with the zip.
        assertEquals(6, entries);
        assertTrue(button.isEnabled());
        assertEquals("Install", button.getText());
        assertEquals(activity.getResources().getColor(R.color.buttonMainBg), ((ColorDrawable) button.getBackground()).getColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.installed).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.extractZip).getVisibility());
        assertEquals(activity.getString(R.string.map_installed), shadowOf(dialog("ale2")).getTitle());
    }

    @Test
    public void failedInstallFreesTheButtonAndSaysSo() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Creates games/com.mojang so that createNewFile below can put a plain file at the worlds
        // path.
        worlds.getParentFile().mkdirs();
        assertTrue(worlds.createNewFile()); // a file in the worlds folder's place: nothing can be written
        extractAfter(button::performClick);
        // Runs the failure handling that the worker posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(button.isEnabled());
        assertEquals("Install", button.getText());
        assertEquals(View.GONE, activity.findViewById(R.id.extractZip).getVisibility());
        assertFalse(activity.findViewById(R.id.installed).isShown());
        assertEquals(activity.getString(R.string.install_failed), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getFragmentManager().findFragmentByTag("ale2"));
    }

    @Test
    public void asksForThePermissionAndInstallsOnceGranted() throws Exception {
        // Without a grant the click requests the permission, under code 12, instead of extracting.
        button.performClick();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(12, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The extraction starts from the permission callback; db/CURRENT is one of the zip's
        // files.
        extractAfter(() -> activity.onRequestPermissionsResult(12, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED}));
        assertTrue(new File(worlds, "RoleplayMap/db/CURRENT").isFile());
    }

    @Test
    public void deniedWithRationaleToastsThenExplainsBeforeAskingAgain() {
        // When a rationale should be shown, a denial only toasts. The next click shows the "ale"
        // dialog rather than asking again, and only its positive button issues a new request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        button.performClick();
        deny();
        assertEquals(activity.getString(R.string.denied_perms), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getFragmentManager().findFragmentByTag("ale"));

        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        button.performClick();
        AlertDialog rationale = dialog("ale");
        assertEquals(activity.getString(R.string.denied_perms), shadowOf(rationale).getMessage());
        assertEquals(activity.getString(R.string.attention), shadowOf(rationale).getTitle());
        // The same request object means nothing new was requested while the dialog was open.
        assertEquals(first, shadow.getLastRequestedPermission());
        press(rationale, AlertDialog.BUTTON_POSITIVE);
        assertNotSame(first, shadow.getLastRequestedPermission());

        // Cleared so that the toast checked below can only come from the negative button.
        ShadowToast.reset();
        button.performClick();
        press(dialog("ale"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.denied_perms), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedForGoodOffersTheSettingsAndInstallsOnReturn() throws Exception {
        // By default no rationale is due, so the denial is treated as final and "ale" offers the
        // settings screen with the perms_from_settings message.
        button.performClick();
        deny();
        assertEquals(activity.getString(R.string.perms_from_settings), shadowOf(dialog("ale")).getMessage());
        press(dialog("ale"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.denied_perms), ShadowToast.getTextOfLatestToast());

        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        // Unlike the rationale case, a later click requests again directly and shows no dialog.
        button.performClick();
        assertNotSame(first, shadow.getLastRequestedPermission());
        assertNull(activity.getFragmentManager().findFragmentByTag("ale"));
        deny();
        while (shadow.getNextStartedActivityForResult() != null) {
            // skips the permission requests, which Robolectric records as started activities too
        }
        press(dialog("ale"), AlertDialog.BUTTON_POSITIVE);
        // The positive button opens this app's details screen in the system settings, again under
        // request code 12.
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(12, settings.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:gaming.free.mcpe.map.roleplay.hello.neighbor", settings.intent.getDataString());
        ShadowToast.reset();
        // Coming back from settings without a grant extracts nothing, frees the button and toasts
        // denied_perms.
        extractAfter(() -> shadow.receiveResult(settings.intent, 0, null));
        assertFalse(new File(worlds, "RoleplayMap").exists());
        assertTrue(button.isEnabled());
        assertEquals(activity.getString(R.string.denied_perms), ShadowToast.getTextOfLatestToast());

        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Coming back after the grant installs the map; level.dat is checked as proof.
        extractAfter(() -> shadow.receiveResult(settings.intent, 0, null));
        assertTrue(new File(worlds, "RoleplayMap/level.dat").isFile());
    }

    @Test
    public void launchesTheGameFromTheInstalledDialog() {
        activity.showInstalledDialog();
        // The negative button only dismisses: it launches nothing and shows no toast.
        press(dialog("ale2"), AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadow.getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());

        activity.showInstalledDialog();
        // With no game installed, the positive button toasts not_game instead of starting an
        // activity.
        press(dialog("ale2"), AlertDialog.BUTTON_POSITIVE);
        assertNull(shadow.getNextStartedActivity());
        assertEquals(activity.getString(R.string.not_game), ShadowToast.getTextOfLatestToast());

        ComponentName game = new ComponentName("com.mojang.minecraftpe", "com.mojang.minecraftpe.MainActivity");
        // Registering the game's MainActivity lets the positive button resolve and start it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(game);
        activity.showInstalledDialog();
        press(dialog("ale2"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(game, shadow.getNextStartedActivity().getComponent());
    }

    @Test
    public void installedDialogKeepsItsTextAndActionWhenRecreated() {
        activity.showInstalledDialog();
        // Commits the dialog fragment before recreation so it is saved and restored. The activity
        // is reassigned so that dialog() searches the new fragment manager.
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.recreate().get();
        AlertDialog recreated = dialog("ale2");
        assertEquals(activity.getString(R.string.map_installed), shadowOf(recreated).getTitle());
        assertEquals(activity.getString(R.string.launch_game), shadowOf(recreated).getMessage());
        // The restored dialog must still run its launch action, which here toasts not_game.
        press(recreated, AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.not_game), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheStoreLink() throws Exception {
        Toolbar bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        // The share item's provider must exist once the menu is built.
        ShareActionProvider provider = (ShareActionProvider) MenuItemCompat.getActionProvider(bar.getMenu().findItem(R.id.menu_item_share));
        assertNotNull(provider);
        // ShareActionProvider keeps its intent in the non-public ActivityChooserModel for the
        // default history file, so reflection fetches that model and reads its intent.
        Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
        Method get = model.getDeclaredMethod("get", Context.class, String.class);
        Method getIntent = model.getDeclaredMethod("getIntent");
        get.setAccessible(true);
        getIntent.setAccessible(true);
        Intent share = (Intent) getIntent.invoke(get.invoke(null, activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Roleplay Map", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is the app title, a space, then the store page address for this package.
        assertEquals("Roleplay Map https://play.google.com/store/apps/details?id=gaming.free.mcpe.map.roleplay.hello.neighbor",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    private void deny() {
        // Reports a denial under code 12, then idles so the resulting toast or dialog is posted.
        activity.onRequestPermissionsResult(12, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog dialog(String tag) {
        // Idles first because showing a DialogFragment commits later. A missing tag makes fragment
        // null and fails the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertTrue(fragment.getDialog().isShowing());
        return (AlertDialog) fragment.getDialog();
    }

    private void press(AlertDialog dialog, int button) {
        // Idles after the click so that work the handler posts, such as toasts, dialogs or new
        // requests, has run.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the action and waits for the extraction thread that it starts. */
    private static void extractAfter(Runnable action) throws InterruptedException {
        // Snapshots live threads. Every thread present after the action but not in the snapshot is
        // joined, which covers the extraction thread. A thread that has already ended before the
        // second snapshot is not listed, so it needs no join.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        action.run();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                thread.join();
            }
        }
    }
}
