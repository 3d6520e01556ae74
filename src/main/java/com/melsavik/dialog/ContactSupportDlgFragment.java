/*
 * Shows a support dialog with three debounced actions. The first composes a support email
 * prefilled with the app version, OS release, device, language and signed-in user. The second
 * opens the help dialog, but only when a connection is available. The third, after a confirmation,
 * zips the app database, copies the archive into the app's external "support" folder and attaches
 * it through a FileProvider URI. mContext is captured in onCreateView, so the private helpers
 * depend on the view having been created first. Failures on the backup path are recorded to
 * Crashlytics outside development mode instead of being reported to the user.
 */
package com.melsavik.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.Helper;
import com.melsavik.helper.ZipManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ContactSupportDlgFragment extends DialogFragment {
    /**
     * Set in onCreateView and null before it, so sendEmail and makeSQLFileBackup must only run
     * from the view's click handlers.
     */
    private Context mContext;

    public static ContactSupportDlgFragment newInstance() {
        return new ContactSupportDlgFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A theme of 0 keeps the default theme for STYLE_NORMAL.
        this.setStyle(DialogFragment.STYLE_NORMAL, 0);
        if(!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("ContactSupportDlgFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature must run before the dialog content is set, which onCreateView precedes.
        // The transparent window background lets the inflated layout draw its own frame.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mContext = getContext();
        View v = inflater.inflate(R.layout.dlgfragment_contact_support, container, false);

        TypefaceTextView btnSendEmail = v.findViewById(R.id.btn_send_email);
        // The debounce interval ignores repeated taps, so one tap starts at most one email chooser
        // before the dismiss.
        btnSendEmail.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View view) {
                sendEmail();
                dismiss();
            }
        });

        TypefaceTextView btnHelp = v.findViewById(R.id.btn_help_center);
        btnHelp.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View view) {
                helpCenter();
                dismiss();
            }
        });

        TypefaceTextView btnDeveloper = v.findViewById(R.id.btn_developers);
        btnDeveloper.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View view) {
                // makeSQLFileBackup is reachable only through this listener, so the database
                // export always goes through the confirmation built from the support-auth message.
                CustomAlertDialog dlgInfo = new CustomAlertDialog(ContactSupportDlgFragment.this,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                makeSQLFileBackup();
                                dismiss();
                            }
                        });
                String message = getString(R.string.settings_support_auth);
                dlgInfo.showConfirmDialog(getString(R.string.alert), message);
            }
        });
        return v;
    }

    private void sendEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        // These defaults keep the body formattable if the package lookup throws. A name "3.2" with
        // code 32 becomes "3.2 (32)".
        int versionCode = 0;
        String versionName = "";
        try {
            PackageInfo pInfo = null;
            pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            versionCode = pInfo.versionCode;
            versionName = pInfo.versionName;
            versionName = String.format("%s (%s)", versionName, versionCode);
        } catch (Exception e) {
        }

        // log information
        String manufacturer = "";
        if (android.os.Build.MANUFACTURER != null && android.os.Build.MODEL != null) {
            // Capitalises only the first letter of the manufacturer and appends the model, so
            // "samsung" with model "SM-A50" gives "Samsung SM-A50".
            manufacturer = String.format("%s %s", android.os.Build.MANUFACTURER.substring(0, 1).toUpperCase(Locale.getDefault()) + android.os.Build.MANUFACTURER.substring(1).toLowerCase(Locale.getDefault()), android.os.Build.MODEL);
        }
        // log information

        // logged user
        String userEmail = LoginAndLicenseManager.getInstance().getCurrentUserEmail();

        String email = getResources().getString(R.string.settings_information_email);
        String mailRef = getResources().getString(R.string.settings_contactUs_emailSubject);
        // The argument order must match the placeholders in the body resource: version, OS
        // release, device, display language, user email (empty when signed out) and subject.
        String body = String.format(
                getResources().getString(R.string.settings_information_body),
                versionName,
                Build.VERSION.RELEASE,
                manufacturer,
                Locale.getDefault().getDisplayLanguage(),
                userEmail != null ? userEmail : "",
                mailRef
        );

        // The email message MIME type limits the chooser to apps that declare they handle it.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, mailRef);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            // If no activity can handle the chooser, a message dialog is shown instead of
            // crashing.
            startActivity(Intent.createChooser(emailIntent, getString(R.string.title_email)));
        } catch (android.content.ActivityNotFoundException ex) {
            CustomAlertDialog dlgInfo = new CustomAlertDialog(this, null);
            dlgInfo.showMessageDialog(getString(R.string.noEmailInDevice));
        }
    }

    private void helpCenter() {
        // The help dialog is shown from the fragment manager under the "helpDlgFragment" tag;
        // offline, only a message dialog appears.
        if (Helper.verifyInternetConnection((ConnectivityManager) (getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)))) {
            DialogFragment dlgFr = HelpDlgFragment.newInstance();
            dlgFr.setShowsDialog(true);
            dlgFr.show(getFragmentManager(), "helpDlgFragment");
        } else {
            CustomAlertDialog dlgInfo = new CustomAlertDialog(this, null);
            dlgInfo.showMessageDialog(getString(R.string.noInternetConnection));
        }
    }

    private void makeSQLFileBackup() {
        try {
            // This is the on-disk file of the named SQLite database, which is zipped directly.
            java.io.File source = mContext.getDatabasePath("additio-db");
            String path = source.toString();
            // Underscores replace colons in the time so the stamp is usable in a file name, giving
            // "android_<yyyy-MM-dd HH_mm_ss>.zip".
            SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss", mContext.getResources().getConfiguration().locale);

            // we create the backup copy of the database
            String path2 = source.toString();
            // Keeps the directory up to and including the last slash, so the zip is written beside
            // the database file.
            path2 = path2.substring(0, path2.lastIndexOf("/") + 1);
            String backupDBName = String.format("android_%s.zip", timeStampFormat.format(new Date()));

            try {
                ZipManager.zip(new String[]{path},
                        String.format("%s%s", path2, backupDBName));
            } catch (IOException e) {
                if(!Constants.DEVELOPMENT_MODE) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                return;
            }

            // we copy the backup file to a folder that the app will be visible to others
            File zipFileOriginal = new File(String.format("%s%s", path2, backupDBName));
            // The app-specific external "support" directory is where the shared copy lives; the
            // FileProvider paths must cover it.
            File zipFileCopy = new File(mContext.getExternalFilesDir("support"), backupDBName);

            zipFileCopy.createNewFile();
            File parentDirectory = zipFileCopy.getParentFile();
            // The copy runs only when the parent directory is absent from the path, already
            // exists, or can be created.
            if (parentDirectory == null || parentDirectory.exists() || parentDirectory.mkdirs()) {
                // Copy the contents of the original file to the destination file
                try (InputStream in = new FileInputStream(zipFileOriginal);
                     OutputStream out = new FileOutputStream(zipFileCopy)) {

                    byte[] buffer = new byte[1024];
                    int length;
                    // Copies in 1 KB chunks until read returns -1 at end of stream.
                    while ((length = in.read(buffer)) > 0) {
                        out.write(buffer, 0, length);
                    }
                }
            }

            // Removes the temporary zip next to the database, so only the external copy remains.
            if (zipFileOriginal != null && zipFileOriginal.exists()) zipFileOriginal.delete();

            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            // Installs a VM policy built with no detections configured, replacing whatever policy
            // was active.
            StrictMode.setVmPolicy(builder.build());

            // The authority is the package name plus ".fileprovider" and must match the app's
            // declared provider, or getUriForFile throws IllegalArgumentException, which the outer
            // catch then records.
            Uri zipFileUri = FileProvider.getUriForFile(
                    mContext,
                    mContext.getApplicationContext()
                            .getPackageName() + ".fileprovider", zipFileCopy);

            // start to email app
            // Send email with attachment
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");

            int versionCode = 0;
            String versionName = "";

            try {
                PackageInfo pInfo = null;
                pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                versionCode = pInfo.versionCode;
                versionName = pInfo.versionName;
                versionName = String.format("%s (%s)", versionName, versionCode);
            } catch (Exception e) {
            }

            // log information
            String manufacturer = "";
            if (android.os.Build.MANUFACTURER != null && android.os.Build.MODEL != null) {
                manufacturer = String.format("%s %s", android.os.Build.MANUFACTURER.substring(0, 1).toUpperCase(Locale.getDefault()) + android.os.Build.MANUFACTURER.substring(1).toLowerCase(Locale.getDefault()), android.os.Build.MODEL);
            }
            // log information

            // logged user
            String userEmail = LoginAndLicenseManager.getInstance().getCurrentUserEmail();

            // Both recipient addresses are joined with ", " into a single string, which becomes
            // the only element of EXTRA_EMAIL.
            String email = mContext.getResources().getString(R.string.additio_info_email_address).concat(", " + mContext.getResources().getString(R.string.additio_backup_email_address));
            String mailRef = mContext.getResources().getString(R.string.settings_contactUs_emailSubject);

            // Uses the same template and argument order as sendEmail, so both emails share one
            // body layout.
            String body = String.format(mContext.getResources().getString(R.string.settings_information_body),
                    versionName,
                    Build.VERSION.RELEASE,
                    manufacturer,
                    Locale.getDefault().getDisplayLanguage(),
                    userEmail != null ? userEmail : "",
                    mContext.getResources().getString(R.string.settings_contactUs_emailSubject)
            );


            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, mailRef);
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            // The zip is attached by its content URI, not by a file path.
            emailIntent.putExtra(Intent.EXTRA_STREAM, zipFileUri);
            try {
                startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }
            // end to email app
        } catch (Exception ex) {
            if (!Constants.DEVELOPMENT_MODE) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }
}
