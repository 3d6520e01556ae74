/*
 * Full-screen dialog that shows an HTML report in a WebView and lets the user save or open it.
 * Subclasses implement exportData. It is called with true on the first onResume of each instance,
 * and with false from the menu's send item. Report HTML reaches the data field through setData,
 * the DATA argument, or the IPreviewReportData callback. loadHTMLTable writes that HTML to a new
 * file in internal storage and loads it as a file URL. loadHTMLBrowser writes another copy to
 * app-specific external storage and passes it to FileManager, and a granted storage permission
 * saves a further copy to the external storage root.
 */
package com.melsavik.dialog;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.melsavik.additio.R;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.Constants;
import com.melsavik.domain.FileManager;
import com.melsavik.domain.HtmlReportPreview;
import com.melsavik.helper.Helper;
import com.melsavik.model.Group;
import com.melsavik.model.StudentGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Dialog fragment that previews an HTML report in a web view.
 */
public abstract class WebViewDlgFragment extends DialogFragment {

    /**
     * Argument key for report HTML. When present, it overrides whatever setData or the preview
     * callback stored.
     */
    public static final String DATA = "Data";
    /**
     * Argument key for a serialized Group, whose color tints the header.
     */
    public static final String GROUP = "Group";
    /**
     * Request code that onRequestPermissionsResult matches to save the report to external storage.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRTTE_EXTERNAL_STORAGE = 23;

    private String data;
    private Bundle args;
    private Group group;
    private WebView webView;
    protected Context context;
    private HtmlReportPreview htmlReportPreview;
    private HtmlReportPreview.IPreviewReportData iPreviewReportData;

    /**
     * Limits onResume to one automatic export per instance, so returning to the dialog does not
     * rebuild the report.
     */
    private Boolean isLoaded = false;

    /**
     * Sets report's data
     * @param data report's data to load
     */
    public void setData(String data) {
        this.data = data;
    }


    public WebViewDlgFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty builder gives a policy with no checks. setVmPolicy applies it to the whole
        // process, not just this dialog.
        StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().build();
        StrictMode.setVmPolicy(vmPolicy);
        // A Group argument takes priority, and otherwise the group comes from a StudentGroup
        // argument. With neither, group stays null and the header keeps its layout color.
        if ((getArguments() != null) && getArguments().containsKey(WebViewDlgFragment.GROUP)) {
            group = (Group) getArguments().getSerializable(WebViewDlgFragment.GROUP);
        } else if ((getArguments() != null) && getArguments().containsKey("StudentGroup")) {
            StudentGroup studentGroup = (StudentGroup) getArguments().getSerializable("StudentGroup");
            group = studentGroup.getGroup();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // requestFeature must run before the window's content is set, and onCreateView runs before
        // that happens.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        context = getActivity();

        View rootView = inflater.inflate(R.layout.dlgfragment_report_preview, container, false);

        Helper.resetLocale(context);

        htmlReportPreview = new HtmlReportPreview(context, this);
        // Callback that stores newly built report HTML and shows it at once through loadHTMLTable.
        iPreviewReportData = new HtmlReportPreview.IPreviewReportData() {

            @Override
            public void loadData(StringBuilder sb) {
                data = sb.toString();
                loadHTMLTable();
            }
        };

        RelativeLayout headerLayout = (RelativeLayout) rootView.findViewById(R.id.layout_header);
        if (group != null) {
            int groupColor = group.getRGBColor();
            headerLayout.setBackgroundColor(groupColor);
        }

        webView = (WebView) rootView.findViewById(R.id.webView);

        TypefaceTextView close = (TypefaceTextView) rootView.findViewById(R.id.txt_close);
        close.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                dismiss();

            }
        });

        ImageView menu = (ImageView) rootView.findViewById(R.id.iv_menu);
        menu.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                showPopupMenu(v);
            }
        });

        final WebSettings webSettings = webView.getSettings();

        webSettings.setUseWideViewPort(true);
        // JavaScript is enabled so scripts inside the report HTML can run.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        WebViewClient webViewClient = new WebViewClient();
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to another app.
        webView.setWebViewClient(webViewClient);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The size is set on every resume, not only the first, while the export below runs once.
        setDialogDimensions();
        if (!isLoaded) {
            exportData(true);
            isLoaded = true;
        }
    }

    /**
     * Stretches the dialog window to the size the default display reports, so the report fills the
     * screen.
     */
    private void setDialogDimensions() {
        WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        int height = size.y;
        getDialog().getWindow().setLayout(width, height);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation swaps the display's width and height, for example 1080 by 1920 becomes 1920 by
        // 1080, so the window is resized again.
        setDialogDimensions();
    }

    /**
     * Writes report's data to an HTML file and loads it in the web view
     */
    public void loadHTMLTable() {
        // Whenever the DATA argument exists it replaces the data field on each call, overriding
        // setData and the preview callback.
        args = getArguments() != null ? getArguments() : new Bundle();
        if (args.containsKey(DATA)) {
            data = args.getString(DATA);
        }

        String directory = context.getFilesDir().getPath();
        // A random UUID gives every call its own file name, so each load writes a new file rather
        // than replacing an earlier one.
        String name = "Report_" + UUID.randomUUID().toString();
        String extension = ".html";

        final File file = new File(directory, (name + extension));
        FileOutputStream fileOutputStream = null;

        try {
            fileOutputStream = new FileOutputStream(file);
            // data must not be null here. The file is written in UTF-8 and declares it, so the
            // web view shows every character, "é" and "€" alike, as written.
            byte[] contentHTMLtoUTF8 = ("<meta charset='utf-8'>" + data).getBytes("UTF-8");
            fileOutputStream.write(contentHTMLtoUTF8);
            // The stream is closed before loading so the bytes are on disk when the WebView reads
            // the file.
            fileOutputStream.close();

            Uri uri = Uri.fromFile(file);
            webView.loadUrl(uri.toString());
        } catch (IOException e) {
            // Runs only when opening, writing or closing failed. fileOutputStream is still null if
            // the file could not be opened.
            closeStream(fileOutputStream);
            e.printStackTrace();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the storage request code is handled, and any other code is ignored.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRTTE_EXTERNAL_STORAGE: {
                // Si la petición es cancelada, el array de resultados está vacío
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    //Get path to external devices
                    String directoryEmulated = Environment.getExternalStorageDirectory().getPath();

                    //Build name of HTML File
                    String name = "Report_" + UUID.randomUUID().toString();
                    String extension = ".html";

                    //Save HTML File in the path created
                    final File file = new File(directoryEmulated, (name + extension));
                    // This copy goes to the root of external storage under a new random name. It
                    // is separate from the copy loadHTMLBrowser wrote to the app-specific
                    // directory.
                    FileOutputStream fileOutputStream = null;

                    // loadHTMLBrowser has already opened the report, so this copy is only saved.
                    try {
                        fileOutputStream = new FileOutputStream(file);
                        byte[] contentHTMLtoUTF8 = ("<meta charset='utf-8'>" + data).getBytes("UTF-8");
                        fileOutputStream.write(contentHTMLtoUTF8);
                        fileOutputStream.close();
                    } catch (IOException e) {
                        closeStream(fileOutputStream);
                        e.printStackTrace();
                    }
                }
                return;
            }
        }
    }

    /**
     * Saves generated HTML file and opens it with an external app
     */
    public void loadHTMLBrowser() {
        //Check Permissions
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation before requesting the permission
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setCancelable(true);
                builder.setTitle(R.string.storage_permission_title_warning);
                builder.setMessage(R.string.storage_permission_msg_warning);

                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The user's answer arrives in onRequestPermissionsResult under this
                        // request code.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST_WRTTE_EXTERNAL_STORAGE);
                    }
                });

                AlertDialog alert = builder.create();

                alert.show();


            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRTTE_EXTERNAL_STORAGE);

                // MY_PERMISSIONS_REQUEST_WRTTE_EXTERNAL_STORAGE is an
                // app-defined int constant. The callback method gets the
                // result of the request.
            }
        }

        // The file is written at once, without waiting for the permission answer: the
        // app-specific directory needs none. Index 0 is the app-specific directory on primary
        // external storage.
        String directoryEmulated = getContext().getExternalFilesDirs(null)[0].getPath();

        //Build name of HTML File
        String name = "Report_" + UUID.randomUUID().toString();
        String extension = ".html";

        //Save HTML File in the path created
        final File file = new File(directoryEmulated, (name + extension));
        FileOutputStream fileOutputStream = null;


        try {

            fileOutputStream = new FileOutputStream(file);
            byte[] contentHTMLtoUTF8 = ("<meta charset='utf-8'>" + data).getBytes("UTF-8");
            fileOutputStream.write(contentHTMLtoUTF8);
            fileOutputStream.close();

            // The file is looked up again through FileManager and handed on to open only when it
            // exists.
            File fileReport = FileManager.getFile(file.getPath());

            if (fileReport != null && fileReport.exists()) {
                FileManager.showResource(fileReport, file.getName(), "html", context, this);
            }

        } catch (IOException e) {
            closeStream(fileOutputStream);
            e.printStackTrace();
        }
    }

    /**
     * Closes a stream left open after a failed write and only logs a second failure. A null stream
     * means the file was never opened.
     */
    private static void closeStream(FileOutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Popup built from the report_actions menu. The send item asks the subclass to export again,
     * and the open item saves the report and opens it outside the dialog.
     */
    private void showPopupMenu(View v) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        popup.inflate(R.menu.report_actions);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.txt_send:
                        exportData(false);
                        break;

                    //Open the saved report file
                    case R.id.open_with_browser:
                        loadHTMLBrowser();
                        break;

                    default:
                        break;
                }
                // Returning false reports the click as unhandled, but the chosen action has
                // already run by then.
                return false;
            }
        });
        //displaying the popup
        popup.show();
    }

    /**
     * Subclass hook for producing the report. The flag is true for the automatic export from
     * onResume and false for the send menu item.
     */
    public abstract void exportData(boolean b);
}
