/*
 * Robolectric tests for MainActivity. setUp registers two fake mail apps that handle mailto SENDTO
 * in the shadow package manager, and it opens the "email" preferences file that the tests check.
 * Helpers start the activity only after checking that the manifest routes the intent to
 * MainActivity. They can seed a saved address and a remembered app, and they drive the latest
 * dialog. The tests cover the first-launch address prompt and its validation, the label-sorted app
 * list and picking from it, and forwarding shares to the remembered app, including dropping
 * streams that point into this app's own storage.
 */
package com.solvato.emailme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Robolectric makes a new test instance per test, so setUp fills these fields afresh each
     * time.
     */
    private Application app;
    private PackageManager pm;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pm = app.getPackageManager();
        // The tests read this file to see what the activity saved, and write to it to seed state
        // before a start.
        prefs = app.getSharedPreferences("email", Application.MODE_PRIVATE);
        // The labels are in the reverse of package order (Alpha belongs to two, Zeta to one), so
        // an order-by-label assertion can't pass by chance.
        addMailApp("com.mail.one", "Zeta Mail");
        addMailApp("com.mail.two", "Alpha Mail");
    }

    /**
     * Registers a compose activity and gives it a filter for SENDTO, the DEFAULT category and the
     * mailto scheme, so that mailto queries resolve to it.
     */
    private void addMailApp(String packageName, String label) {
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = packageName + ".Compose";
        activity.nonLocalizedLabel = label;
        shadowOf(pm).addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        // Without CATEGORY_DEFAULT the filter would not match lookups made with
        // MATCH_DEFAULT_ONLY.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(pm).addIntentFilterForActivity(new ComponentName(packageName, activity.name), filter);
    }

    /**
     * Ties a content authority to an owning package, so a content URI can be traced back to the
     * app that serves it.
     */
    private void addProvider(String authority, String packageName) {
        ProviderInfo provider = new ProviderInfo();
        provider.authority = authority;
        provider.packageName = packageName;
        provider.name = packageName + ".Files";
        shadowOf(pm).addOrUpdateProvider(provider);
    }

    /** Starts the activity that the manifest registers for this intent, as Android resolves it. */
    private MainActivity start(Intent intent) {
        // The copy is pinned to this package so that resolution checks only this app's manifest.
        // The activity is then built with the original intent, and setup() runs it through create,
        // start, resume and visible.
        Intent own = new Intent(intent).setPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), pm.resolveActivity(own, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private MainActivity launch() {
        // Uses the manifest's launcher entry; if there is none, this is null and start fails.
        return start(pm.getLaunchIntentForPackage(app.getPackageName()));
    }

    private MainActivity startFromMailto() {
        // Seeds the saved address that a completed first launch would leave. EXTRA_EMAIL is later
        // expected to hold this address, not the mailto target.
        prefs.edit().putString("email", "me@example.com").apply();
        return start(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:someone@example.com")));
    }

    private MainActivity share(Intent intent) {
        // Also remembers com.mail.two and its compose activity, the same keys that picking an app
        // writes.
        prefs.edit().putString("email", "me@example.com").putString("packageName", "com.mail.two")
                .putString("activityName", "com.mail.two.Compose").apply();
        // setType changes the caller's intent in place and returns it.
        return start(intent.setType("*/*"));
    }

    private AlertDialog dialog() {
        // The cast assumes that the latest dialog shown is an appcompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private EditText field() {
        return dialog().findViewById(R.id.etAlertDialog);
    }

    private void click(int button) {
        dialog().getButton(button).performClick();
        // Idling the main looper runs the work posted by the click, such as a dismissal, a toast
        // or a new dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstLaunchAsksForEmail() {
        launch();
        assertTrue(dialog().isShowing());
        assertEquals("Enter your email", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals("", field().getText().toString());
        assertEquals("Save", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void saveWithValidAddressListsOtherMailAppsByLabel() {
        MainActivity activity = launch();
        field().setText("me@example.com");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("me@example.com", prefs.getString("email", ""));
        ListAdapter list = activity.getListAdapter();
        // Position 0 is Alpha Mail (com.mail.two) and position 1 is Zeta Mail (com.mail.one), so
        // the list is ordered by label, not by package.
        assertEquals(2, list.getCount());
        assertEquals("com.mail.two", ((ResolveInfo) list.getItem(0)).activityInfo.packageName);
        assertEquals("com.mail.one", ((ResolveInfo) list.getItem(1)).activityInfo.packageName);
    }

    @Test
    public void saveWithInvalidAddressToastsAndAsksAgain() {
        launch();
        AlertDialog first = dialog();
        field().setText("not-an-address");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.email_not_valid), ShadowToast.getTextOfLatestToast());
        // A new dialog instance must replace the first one; showing the first one again would fail
        // this check.
        assertNotSame(first, dialog());
        assertTrue(dialog().isShowing());
        assertFalse(prefs.contains("email"));
    }

    @Test
    public void cancelClosesDialogAndSavesNothing() {
        launch();
        field().setText("me@example.com");
        click(AlertDialog.BUTTON_NEGATIVE);
        // No new dialog appears after Cancel, so dialog() still returns the dismissed one.
        assertFalse(dialog().isShowing());
        assertFalse(prefs.contains("email"));
    }

    @Test
    public void rowShowsLabelAndIcon() {
        MainActivity activity = startFromMailto();
        // Position 1 is Zeta Mail under label order. Passing a null convertView makes the adapter
        // build a fresh row.
        View row = activity.getListAdapter().getView(1, null, activity.getListView());
        assertEquals("Zeta Mail", ((TextView) row.findViewById(R.id.label)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());
    }

    @Test
    public void pickingAppRemembersItAndMailsTheAddress() {
        MainActivity activity = startFromMailto();
        // Clicking position 1 selects com.mail.one, whose package and activity name must then be
        // saved.
        shadowOf(activity.getListView()).performItemClick(1);
        assertEquals("com.mail.one", prefs.getString("packageName", ""));
        assertEquals("com.mail.one.Compose", prefs.getString("activityName", ""));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.mail.one", "com.mail.one.Compose"), sent.getComponent());
        assertEquals("me@example.com", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The activity finishes once it has handed off to the mail app.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareGoesStraightToRememberedApp() {
        // No provider is registered in this test, so the stream passes through unchanged together
        // with the subject and the text.
        Uri stream = Uri.parse("content://com.mail.two.files/note.txt");
        MainActivity activity = share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_SUBJECT, "Subject")
                .putExtra(Intent.EXTRA_TEXT, "Text").putExtra(Intent.EXTRA_STREAM, stream));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.mail.two", "com.mail.two.Compose"), sent.getComponent());
        assertEquals("me@example.com", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Subject", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(stream, sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sharedStreamsIntoOwnStorageAreDropped() {
        // One authority is owned by this app and the other by the remembered mail app.
        addProvider("com.solvato.emailme.files", app.getPackageName());
        addProvider("com.mail.two.files", "com.mail.two");
        String dataDir = app.getApplicationInfo().dataDir;
        // This path starts with the data-dir string but names a sibling directory. A prefix-only
        // comparison would match it, yet the test expects it to be kept.
        Uri sibling = Uri.parse("file://" + dataDir + "-other/a.txt");
        Uri foreign = Uri.parse("content://com.mail.two.files/b.txt");
        // The first three streams are expected to be dropped: c.txt is directly under the data
        // dir, d.txt gets back into it through "..", and e.txt uses this app's own authority.
        ArrayList<Uri> streams = new ArrayList<>(Arrays.asList(Uri.parse("file://" + dataDir + "/files/c.txt"),
                Uri.parse("file://" + dataDir + "-other/../" + new File(dataDir).getName() + "/d.txt"),
                Uri.parse("content://com.solvato.emailme.files/e.txt"), sibling, foreign));
        MainActivity activity = share(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals("image/*", sent.getType());
        assertEquals("com.mail.two", sent.getComponent().getPackageName());
        assertEquals("me@example.com", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Only the sibling and foreign streams remain, in their original order.
        assertEquals(Arrays.asList(sibling, foreign), sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }
}
