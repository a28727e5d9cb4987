/*
 * Installs a map bundled as a zip raw resource into the game's worlds folder on external storage.
 * The install action first checks write-storage permission. If it is missing, the activity
 * requests it, showing rationale or settings dialogs through ConfirmDialogFragment and telling
 * their answers apart by action id. Once permission is granted, startExtraction unzips on a worker
 * thread and posts progress messages to a ProgressHandler bound to the main thread. After success
 * it offers to launch the game. Request code 12 is shared by the permission request and the return
 * from app settings.
 */
package gaming.free.mcpe.map.roleplay.hello.neighbor;

import android.Manifest;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MapPageActivity extends AppCompatActivity implements ConfirmDialogFragment.DialogListener {
    /**
     * Created in onCreate on the main thread, so its messages are handled on the main looper even
     * when sent from the extraction thread.
     */
    public Handler progressHandler;
    private Button installButton;
    private ProgressBar progressBar;
    private ImageView installedIcon;
    private ShareActionProvider shareProvider;
    private String packageName;
    private ZipEntry currentEntry;
    private InputStream mapInputStream;
    private ZipInputStream zipInputStream;
    private Resources resources;
    /**
     * Holds only WRITE_EXTERNAL_STORAGE and is set in onCreate; every permission check and request
     * iterates this array.
     */
    private String[] permissions;
    /**
     * Filled in onRequestPermissionsResult and cleared only when all permissions are granted. Its
     * first element decides between a rationale dialog and a direct request.
     */
    private ArrayList<String> deniedPermissions = new ArrayList<>();
    private File outputDir;
    private static String zipFileName;
    private static String mapFolder;
    /**
     * A single 1024-byte buffer reused for every read during extraction.
     */
    static private byte[] buffer = new byte[1024];

    private void setShareIntent(Intent shareIntent) {
        if (shareProvider != null) {
            shareProvider.setShareIntent(shareIntent);
        }
    }

    private void initFileNames() {
        mapFolder = "map";
        zipFileName = mapFolder + ".zip";
    }

    @Override
    public void onPositive(DialogFragment dialog, String actionId) {
        if (actionId.equals("requestPermissionWithRational")) {
            requestStoragePermission();
        }

        if (actionId.equals("showDialogRequestPermsFromSettings")) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName()));
            // Request code 12 is also used for the permission request; onActivityResult extracts on
            // a return with 12 once the permission is granted.
            startActivityForResult(intent, 12);
        }

        if (actionId.equals("dialogStartMcpe")) {
            launchGame();
        }
    }

    @Override
    public void onNegative(DialogFragment dialog, String actionId) {
        if (actionId.equals("requestPermissionWithRational")) {
            Toast.makeText(this, R.string.denied_perms, Toast.LENGTH_LONG).show();
        }
        if (actionId.equals("showDialogRequestPermsFromSettings")) {
            Toast.makeText(this, R.string.denied_perms, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Extracts at once if every permission is already held. Otherwise the permission flow later
     * reaches startExtraction from onRequestPermissionsResult or onActivityResult.
     */
    public void installMap(View view) {
        if (hasPermissions()) {
            startExtraction();
        } else {
            checkAndRequestPermission();
        }
    }

    public void launchGame() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.mojang.minecraftpe", "com.mojang.minecraftpe.MainActivity"));
        // resolveActivity returns null when no such component is installed. The toast then
        // replaces the ActivityNotFoundException that startActivity would throw.
        if (getPackageManager().resolveActivity(intent, 0) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, getText(R.string.not_game), Toast.LENGTH_SHORT).show();
        }
    }

    public void showInstalledDialog() {
        // Called from the extraction thread after the completion message. Any exception while
        // showing the dialog is printed and otherwise ignored.
        try {
            ConfirmDialogFragment dialog = new ConfirmDialogFragment();
            dialog.configure(getString(R.string.launch_game), getString(R.string.map_installed), "dialogStartMcpe");
            dialog.show(getFragmentManager(), "ale2");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initResources() {
        // Must run before startExtraction, whose worker reads the resources field.
        initFileNames();
        resources = getResources();
    }

    /**
     * Resets the progress UI on the calling thread, then unzips on a new thread. All worker-side
     * UI changes go through progressHandler as messages 121, 122, 123 and 124.
     */
    public void startExtraction() {
        installButton.setEnabled(false);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        installedIcon.setVisibility(View.INVISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Message 121 sets a temporary maximum of 100 with progress 1 until the entries
                // are counted.
                progressHandler.sendMessage(progressHandler.obtainMessage(121));
                String destinationPath = Environment.getExternalStorageDirectory() + "/games/com.mojang/minecraftWorlds";
                try {
                    String filename;
                    // The same raw resource is opened twice. A ZipInputStream only reads forward,
                    // so one stream counts the entries and the other extracts them.
                    mapInputStream = resources.openRawResource(R.raw.map);
                    zipInputStream = new ZipInputStream(mapInputStream);

                    // Count the entries first so the progress bar knows its maximum.
                    InputStream counterStream = resources.openRawResource(R.raw.map);
                    ZipInputStream cis = new ZipInputStream(counterStream);
                    ZipEntry zipEntry = cis.getNextEntry();
                    // Starts at 1 and adds one per entry, so a zip with 3 entries gives 4.
                    int entryNumber = 1;
                    while (zipEntry != null) {
                        entryNumber++;
                        zipEntry = cis.getNextEntry();
                    }
                    cis.closeEntry();
                    cis.close();

                    progressHandler.sendMessage(progressHandler.obtainMessage(122, entryNumber, 1));

                    outputDir = new File(destinationPath);
                    if (!outputDir.exists()) {
                        outputDir.mkdirs();
                    }
                    // Also starts at 1 and rises once per entry, directory or file. After the last
                    // of n entries it equals n + 1, which matches entryNumber and fills the bar;
                    // for example, 3 entries ending in a file report 4 of 4.
                    int zipEntrycount = 1;
                    currentEntry = zipInputStream.getNextEntry();

                    while (currentEntry != null) {
                        filename = currentEntry.getName();
                        // The entry name is appended to the destination path as it stands, so
                        // nested names land in matching subfolders.
                        File f = new File(destinationPath + "/" + filename);
                        if (currentEntry.isDirectory()) {
                            f.mkdir();
                            currentEntry = zipInputStream.getNextEntry();
                            zipEntrycount++;
                        } else {

                            // The parent folders are created first, because a file entry may come
                            // before its directory entry or have none.
                            new File(f.getParent()).mkdirs();
                            FileOutputStream fos = new FileOutputStream(f);
                            zipEntrycount++;
                            int tmpCount;
                            // The finally block closes the output file even if a read or write
                            // throws. That IOException then reaches the outer catch and sends 123.
                            try {
                                // read returns -1 at the end of the current entry, which ends the
                                // copy for that file.
                                while ((tmpCount = zipInputStream.read(buffer)) > 0) {
                                    fos.write(buffer, 0, tmpCount);
                                }
                            } finally {
                                fos.close();
                            }
                            progressHandler.sendMessage(progressHandler.obtainMessage(122, entryNumber, zipEntrycount));
                            currentEntry = zipInputStream.getNextEntry();
                        }

                    }
                    zipInputStream.closeEntry();
                    zipInputStream.close();
                    mapInputStream.close();
                    // Reached only on success; an IOException sends 123 instead, which frees the
                    // button for another try.
                    progressHandler.sendMessage(progressHandler.obtainMessage(124));
                    showInstalledDialog();
                } catch (IOException e) {
                    progressHandler.sendMessage(progressHandler.obtainMessage(123));
                }
            }
        }).start();
    }

    public boolean hasPermissions() {
        // Stops at the first permission not granted. An empty array yields true.
        boolean hasPermissions = true;
        for (String permission : getPermissions()) {
            if (checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                hasPermissions = true;
            } else {
                hasPermissions = false;
                break;
            }
        }
        return hasPermissions;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A return from the settings screen starts extraction once the permission is granted,
        // whatever the result code.
        if (requestCode == 12) {
            if (hasPermissions()) {
                startExtraction();
            } else {
                Toast.makeText(this, R.string.denied_perms, Toast.LENGTH_LONG).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to the views inflated below.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_map);
        permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        getResources().getIdentifier("screen1", "drawable", getPackageName());
        ((TextView) findViewById(R.id.map_description)).setText(Html.fromHtml(getString(R.string.description_map)));
        installButton = findViewById(R.id.install_map);
        progressBar = findViewById(R.id.extractZip);
        installedIcon = findViewById(R.id.installed);

        // Must come before the handler is built, since ProgressHandler is given the resources
        // field that this call fills.
        initResources();

        progressHandler = new ProgressHandler(installButton, resources, progressBar, installedIcon);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem shareItem = menu.findItem(R.id.menu_item_share);
        shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
        // The provider is null when the menu item carries no ShareActionProvider, and then no
        // share intent is set.
        if (shareProvider != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            packageName = getPackageName();
            String shareBody = getString(R.string.app_name) + " https://play.google.com/store/apps/details?id=" + packageName;
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            setShareIntent(shareIntent);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Stays false for any other request code and for a result whose length differs from the
        // permission list, such as an empty one after the request is cancelled. In that case
        // deniedPermissions is left unchanged.
        boolean allGranted = false;
        if (grantResults.length == getPermissions().length && requestCode == 12) {
            allGranted = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    deniedPermissions.add(permissions[i]);
                    allGranted = false;
                }
            }
        }

        if (allGranted) {
            startExtraction();
            deniedPermissions.clear();
        } else {
            // If the system still allows a rationale, the user only denied, so a toast suffices.
            // Otherwise further requests would not prompt, so the user is offered the settings
            // screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && deniedPermissions.size() > 0) {
                if (shouldShowRequestPermissionRationale(deniedPermissions.get(0))) {
                    Toast.makeText(this, R.string.denied_perms, Toast.LENGTH_LONG).show();
                } else {
                    showSettingsDialog();
                }

            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void checkAndRequestPermission() {
        // A first attempt requests directly. After a denial, a rationale dialog is shown when the
        // system allows one, and its positive button requests again.
        if (deniedPermissions.size() > 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, deniedPermissions.get(0))) {
                ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                dialog.configure(getString(R.string.denied_perms), getString(R.string.attention), "requestPermissionWithRational");
                dialog.show(getFragmentManager(), "ale");
            } else {
                requestStoragePermission();
            }
        } else {
            requestStoragePermission();
        }

    }

    public String[] getPermissions() {
        return permissions;
    }

    public void requestStoragePermission() {
        // Below API 23 nothing is requested, as permissions are granted at install there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(getPermissions(), 12);
        }
    }

    public void showSettingsDialog() {
        // Its positive answer opens this app's settings with request code 12, and onActivityResult
        // checks again on return.
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.configure(getString(R.string.perms_from_settings), getString(R.string.attention), "showDialogRequestPermsFromSettings");
        dialog.show(getFragmentManager(), "ale");
    }

    /**
     * Holds the views it updates and runs on the looper of the thread that created it, here the
     * main thread.
     */
    public static class ProgressHandler extends Handler {
        Button button;
        Resources resources;
        ProgressBar progressBar;
        ImageView installedIcon;

        public ProgressHandler(Button button, Resources resources, ProgressBar progressBar, ImageView installedIcon) {
            this.button = button;
            this.resources = resources;
            this.progressBar = progressBar;
            this.installedIcon = installedIcon;
        }

        @Override
        public void handleMessage(Message msg) {
            // 121 marks the start, 122 a progress update, 123 a failure and 124 completion.
            if (msg.what == 121) {
                progressBar.setMax(100);
                progressBar.setProgress(1);
                button.setEnabled(false);
                button.setBackgroundColor(resources.getColor(R.color.colorPrimary));
                button.setText(R.string.loadingWait);
            }
            if (msg.what == 122) {
                // arg1 carries the entry total and arg2 the entries done, so 4 and 2 show half
                // progress.
                progressBar.setMax(msg.arg1);
                progressBar.setProgress(msg.arg2);
            }
            // Failure restores the button for another try and hides the bar without showing the
            // installed icon.
            if (msg.what == 123) {
                button.setBackgroundColor(resources.getColor(R.color.buttonMainBg));
                button.setEnabled(true);
                button.setText(R.string.install_map);
                progressBar.setVisibility(View.GONE);
                Toast.makeText(button.getContext(), R.string.install_failed, Toast.LENGTH_LONG).show();
            }
            // Success resets the button the same way and also reveals the installed icon.
            if (msg.what == 124) {

                button.setBackgroundColor(resources.getColor(R.color.buttonMainBg));
                button.setEnabled(true);
                button.setText(R.string.install_map);
                installedIcon.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

            }
        }
    }
}
