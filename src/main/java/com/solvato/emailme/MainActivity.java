/*
 * Forwards shared content (subject, text, one stream or several streams) to a mail app, addressed
 * to one saved email address. If no address is saved yet, a dialog asks for one and checks it
 * before showing the list of mail apps. When the user picks an app, its package and activity names
 * are saved, so later launches skip the list and start that app directly. Stream URIs that point
 * into this app's own provider or data directory are dropped before forwarding. All settings live
 * in the "email" shared preferences, and the intent field holds what is finally started.
 */
package com.solvato.emailme;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainActivity extends ListActivity {

    private AppAdapter adapter = null;
    /**
     * The outgoing intent, built in onCreate or in the dialog's save handler; selectAppToLaunch or
     * onListItemClick later sets its component and starts it.
     */
    private Intent intent;
    private String email;
    /**
     * Kept as a field so the save handler and hideKeyboard can reach the current dialog's input;
     * each showDialogForEmail call replaces it.
     */
    private EditText etAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        // The empty default marks "no address saved yet", which the next check uses to open the
        // dialog.
        email = getSharedPreferences("email", MODE_PRIVATE).getString("email", "");

        if (email.equals("")) {
            showDialogForEmail();
        } else {

            Uri uri = null;

            // Non-Uri items pass through unchanged. For example, two content URIs where one comes
            // from this app's provider leave one item in forwarded. A null stream list leaves
            // forwarded null.
            if (Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction()) && getIntent().hasExtra(Intent.EXTRA_STREAM)) {
                intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                ArrayList<Parcelable> streams = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                ArrayList<Parcelable> forwarded = null;
                if (streams != null) {
                    forwarded = new ArrayList<>();
                    for (Parcelable stream : streams) {
                        if (!(stream instanceof Uri) || !isOwnUri((Uri) stream)) {
                            forwarded.add(stream);
                        }
                    }
                }
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, forwarded);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                intent.setType("image/*");
            } else {
                // Single-share path: extras that are absent from the incoming intent are copied as
                // null.
                intent = new Intent(Intent.ACTION_SENDTO);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                intent.putExtra(Intent.EXTRA_SUBJECT, getIntent().getStringExtra(Intent.EXTRA_SUBJECT));
                intent.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra(Intent.EXTRA_TEXT));
                intent.putExtra(Intent.ACTION_ATTACH_DATA, getIntent().getStringExtra(Intent.ACTION_ATTACH_DATA));

                if (getIntent().hasExtra(Intent.EXTRA_STREAM)) {
                    try {
                        if (getIntent().getExtras() != null) {
                            // The extra is turned into a string and parsed again. Any exception is
                            // logged, and the intent then goes out without a stream.
                            uri = Uri.parse(String.valueOf(getIntent().getExtras().get(Intent.EXTRA_STREAM)));
                            // Clearing uri here also stops selectAppToLaunch from granting a
                            // permission for it.
                            if (isOwnUri(uri)) {
                                uri = null;
                            } else {
                                intent.putExtra(Intent.EXTRA_STREAM, uri);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // uri is non-null only on the single-stream path with a foreign stream, so only that
            // case gets an explicit read grant.
            selectAppToLaunch(uri);
        }
    }

    private void selectAppToLaunch(Uri uri) {

        String packageName = getSharedPreferences("email", MODE_PRIVATE).getString("packageName", "");
        String className = getSharedPreferences("email", MODE_PRIVATE).getString("activityName", "");

        // Both stored names are needed to launch directly; otherwise the picker list is shown.
        if (!packageName.equals("") && !className.equals("")) {
            if (uri != null) {
                // Lets the saved mail app read the content URI when it opens it.
                grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            ComponentName cn = new ComponentName(packageName, className);

            intent.setComponent(cn);
            startActivity(intent);
            finish();
        } else {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:" + email));

            final PackageManager pm = getPackageManager();
            // Querying a mailto SENDTO intent finds the activities that handle composing mail.
            List<ResolveInfo> data = pm.queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);

            // Leave this app out of the list of mail apps
            for (int i = 0; i < data.size(); i++) {
                // Matches on the ResolveInfo's string form containing this package name; the break
                // stops after the first such entry, so index shifting after remove never matters.
                if (data.get(i).toString().contains(getPackageName())) {
                    data.remove(i);
                    break;
                }
            }

            // Sorts the list alphabetically by each app's visible label.
            Collections.sort(data, new ResolveInfo.DisplayNameComparator(pm));

            adapter = new AppAdapter(pm, data);
            setListAdapter(adapter);
        }
    }

    private void showDialogForEmail() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.alert_dialog_edittext, null);
        alertDialogBuilder.setView(dialogView);

        alertDialogBuilder.setMessage("Enter your email");

        etAlertDialog = dialogView.findViewById(R.id.etAlertDialog);
        // Prefills with the saved address, which is still empty on a first run because invalid
        // input is never saved.
        etAlertDialog.setText(getSharedPreferences("email", MODE_PRIVATE).getString("email", ""));

        alertDialogBuilder.setPositiveButton(R.string.save, (dialog, id) -> {
            // On invalid input a toast is shown and a fresh dialog opens; the text the user typed
            // is not carried over.
            if (isEmailValid(etAlertDialog.getText().toString())) {
                hideKeyboard();

                getSharedPreferences("email", MODE_PRIVATE).edit().putString("email", etAlertDialog.getText().toString()).apply();
                dialog.dismiss();

                // On this path the intent carries only the mailto address, since onCreate built no
                // intent when no address was saved.
                intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + etAlertDialog.getText().toString()));

                selectAppToLaunch(null);
            } else {
                Toast.makeText(MainActivity.this, R.string.email_not_valid, Toast.LENGTH_LONG).show();
                showDialogForEmail();
            }
        });

        // Cancel only dismisses; no list adapter is set, so the activity stays showing an empty
        // list.
        alertDialogBuilder.setNegativeButton(R.string.cancel, (dialog, id) -> {
            hideKeyboard();

            dialog.dismiss();
        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(etAlertDialog.getWindowToken(), 0);
        }
    }

    private boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Content URIs are checked by resolving their authority to a provider and comparing its
     * package. File URIs are checked by comparing canonical paths, which resolve ".." segments and
     * symbolic links before the prefix test. A path that cannot be resolved counts as own, so it
     * gets dropped. Any other scheme returns false.
     */
    private boolean isOwnUri(Uri uri) {
        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_CONTENT.equals(scheme) && uri.getAuthority() != null) {
            ProviderInfo provider = getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
            return provider != null && getPackageName().equals(provider.packageName);
        }
        if (ContentResolver.SCHEME_FILE.equals(scheme) && uri.getPath() != null) {
            try {
                String path = new File(uri.getPath()).getCanonicalPath();
                String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
                // Appending the separator stops a sibling directory from matching, e.g. a data dir
                // of /data/app does not match /data/appx/f.
                return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
            } catch (IOException e) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the chosen app for later launches. If the lookup throws, the intent is still started
     * without a component, which leaves the choice to the system.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        try {
            ResolveInfo resolveInfo = adapter.getItem(position);

            if (resolveInfo != null) {
                ActivityInfo info = resolveInfo.activityInfo;
                ComponentName cn = new ComponentName(info.applicationInfo.packageName, info.name);

                // selectAppToLaunch reads these two keys on the next launch to skip the list.
                getSharedPreferences("email", MODE_PRIVATE).edit().putString("packageName", info.applicationInfo.packageName).apply();
                getSharedPreferences("email", MODE_PRIVATE).edit().putString("activityName", info.name).apply();

                intent.setComponent(cn);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        startActivity(intent);
        finish();
    }

    /**
     * Shows each resolved mail activity as a row with its label and icon, loaded through the given
     * PackageManager.
     */
    class AppAdapter extends ArrayAdapter<ResolveInfo> {
        private final PackageManager pm;

        AppAdapter(PackageManager pm, List<ResolveInfo> apps) {
            super(MainActivity.this, R.layout.row, apps);
            this.pm = pm;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and only null convertViews are inflated.
            if (convertView == null) {
                convertView = newView(parent);
            }

            bindView(position, convertView);

            return (convertView);
        }

        private View newView(ViewGroup parent) {
            return (getLayoutInflater().inflate(R.layout.row, parent, false));
        }

        private void bindView(int position, View row) {

            TextView label = row.findViewById(R.id.label);
            ImageView icon = row.findViewById(R.id.icon);

            try {
                // Exceptions while loading the label or icon are logged, and the row's views keep
                // whatever they held before.
                label.setText(getItem(position).loadLabel(pm));
                icon.setImageDrawable(getItem(position).loadIcon(pm));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
