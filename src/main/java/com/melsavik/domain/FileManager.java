package com.melsavik.domain;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.dialog.EdVoiceSendDlgFragment;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.Settings;
import com.melsavik.model.StudentGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers for the physical files behind resources: where they are stored, copying, saving
 * from content URIs, deleting, and handing them to other apps (view, share, e-mail) through the
 * app's FileProvider.
 */
public class FileManager {

    /**
     * Request code under which EdVoiceSendDlgFragment answers its target fragment.
     */
    private static final int REQUEST_CODE_EDVOICE_SEND = 135;

    /**
     * The file at a stored path (a plain path or a "file:" URI), or null when there is no path.
     */
    public static File getFile(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        if (path.startsWith("file:")) {
            String uriPath = Uri.parse(path).getPath();
            return uriPath != null ? new File(uriPath) : null;
        }
        return new File(path);
    }

    /**
     * Deletes the file at the path. True when it was deleted.
     */
    public static Boolean deletefile(String path) {
        File file = getFile(path);
        return file != null && file.exists() && file.delete();
    }

    /**
     * Directory for the given folder under the storage the user chose in settings: the chosen
     * external directory, or the app's private files directory. The directory is created when
     * missing.
     */
    public static String getFileDestinationDir(Context context, String folder) {
        DaoSession daoSession = ((AppCommons) context.getApplicationContext()).getDaoSession();
        File base = null;
        if (Settings.SETTINGS_FILE_EXTERNAL_STORAGE_KEY.equals(Settings.getFileStorageSetting(daoSession).getValue())) {
            String externalDirectory = Settings.getFileStorageExternalDirectorySettings(daoSession).getValue();
            if (externalDirectory != null && !externalDirectory.isEmpty()) {
                base = new File(externalDirectory);
            } else {
                base = context.getExternalFilesDir(null);
            }
        }
        if (base == null) {
            base = context.getFilesDir();
        }
        File directory = new File(base, folder);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory.getAbsolutePath();
    }

    /**
     * True when the directory holds at least one file (in any subdirectory).
     */
    public static boolean pathContainsFiles(String path) {
        File directory = getFile(path);
        return directory != null && containsFiles(directory);
    }

    private static boolean containsFiles(File directory) {
        File[] children = directory.listFiles();
        if (children == null) {
            return false;
        }
        for (File child : children) {
            if (child.isFile() || (child.isDirectory() && containsFiles(child))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies every file under fromPath into toPath, keeping subdirectories and replacing files of
     * the same name. The originals stay where they are.
     */
    public static void copyAllFilesFromDirectory(Context context, String fromPath, String toPath) {
        File from = getFile(fromPath);
        File to = getFile(toPath);
        if (from == null || to == null || from.equals(to)) {
            return;
        }
        copyDirectory(from, to);
    }

    private static void copyDirectory(File from, File to) {
        File[] children = from.listFiles();
        if (children == null) {
            return;
        }
        if (!to.exists()) {
            to.mkdirs();
        }
        for (File child : children) {
            File target = new File(to, child.getName());
            if (child.isDirectory()) {
                copyDirectory(child, target);
            } else {
                try {
                    copy(new FileInputStream(child), target);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies a file into the given folder of the chosen storage as name.extension. An existing
     * file of that name is replaced when replaceExisting is true and returned untouched otherwise.
     * Returns the copy, or null when the source is missing or the copy fails.
     */
    public static File copyFile(Context context, File source, String folder, String name, String extension,
                                boolean replaceExisting) {
        if (source == null || !source.exists()) {
            return null;
        }
        File target = new File(getFileDestinationDir(context, folder), fileName(name, extension));
        if (target.exists() && !replaceExisting) {
            return target;
        }
        try {
            copy(new FileInputStream(source), target);
            return target;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the content behind the URI to directory/name.extension and returns that file. A read
     * or write error is printed and the file is returned as far as it was written.
     */
    public static File savefile(Context context, Uri uri, String directory, String name, String extension) {
        File dir = new File(directory);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File target = new File(dir, fileName(name, extension));
        try {
            InputStream input = context.getContentResolver().openInputStream(uri);
            if (input != null) {
                copy(input, target);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return target;
    }

    /**
     * Path on disk of a "file:" URI, of a media or primary-storage document, or of a content URI
     * that exposes its data column; null when the URI has no reachable path.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        if (DocumentsContract.isDocumentUri(context, uri)
                && "com.android.externalstorage.documents".equals(uri.getAuthority())) {
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            if (split.length == 2 && "primary".equalsIgnoreCase(split[0])) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
            return null;
        }
        String selection = null;
        String[] selectionArgs = null;
        if (DocumentsContract.isDocumentUri(context, uri)
                && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            if (split.length != 2) {
                return null;
            }
            if ("image".equals(split[0])) {
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(split[0])) {
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(split[0])) {
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                return null;
            }
            selection = MediaStore.MediaColumns._ID + "=?";
            selectionArgs = new String[]{split[1]};
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                String path = index >= 0 ? cursor.getString(index) : null;
                if (path != null && new File(path).exists()) {
                    return path;
                }
            }
        } catch (Exception e) {
            // Providers without a data column end here: the path stays unknown.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Opens the file in an app that can view its type; an alert tells when there is none.
     */
    public static void showResource(File file, String name, String extension, Context context, Fragment fragment) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(getContentUri(context, file), getMimeType(extension));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            fragment.startActivity(intent);
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            showError(context, fragment, R.string.error_unknown_message);
        }
    }

    /**
     * Shares a link (its URL as text, its name as subject) through the system chooser.
     */
    public static void shareLink(Context context, Fragment fragment, String name, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, name);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        try {
            fragment.startActivity(Intent.createChooser(intent, name));
        } catch (ActivityNotFoundException e) {
            showError(context, fragment, R.string.error_unknown_message);
        }
    }

    /**
     * Shares a copy of the file named name.extension through the system chooser.
     */
    public static void shareFile(Context context, Fragment fragment, File file, String name, String extension) {
        File copy = copyFile(context, file, Constants.ADDITIO_TEMPORAL_RESOURCES_FOLDER, name, extension, true);
        if (copy == null) {
            showError(context, fragment, R.string.file_notExists);
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(getMimeType(extension));
            intent.putExtra(Intent.EXTRA_SUBJECT, name);
            intent.putExtra(Intent.EXTRA_STREAM, getContentUri(context, copy));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            fragment.startActivity(Intent.createChooser(intent, name));
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            showError(context, fragment, R.string.error_unknown_message);
        }
    }

    /**
     * Opens an e-mail with the resource: a local file goes attached (as name.extension), any other
     * resource goes as its URL in the body.
     */
    public static void sendFileInToEmail(Context context, Fragment fragment, com.melsavik.model.File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
        if (file.isLocalFile()) {
            File copy = copyFile(context, getFile(file.getPath()), Constants.ADDITIO_TEMPORAL_RESOURCES_FOLDER,
                    file.getName(), file.getExtension(), true);
            if (copy == null) {
                showError(context, fragment, R.string.file_notExists);
                return;
            }
            try {
                intent.putExtra(Intent.EXTRA_STREAM, getContentUri(context, copy));
            } catch (IllegalArgumentException e) {
                showError(context, fragment, R.string.error_unknown_message);
                return;
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, file.getUrl());
        }
        try {
            fragment.startActivity(Intent.createChooser(intent, context.getString(R.string.title_email)));
        } catch (ActivityNotFoundException e) {
            showError(context, fragment, R.string.noEmailInDevice);
        }
    }

    /**
     * Opens the dialog that sends the resource to the families: to one student when studentGroup
     * is given, otherwise to the whole group. The dialog answers targetFragment.
     */
    public static void sendFileInToEdvoice(Context context, Fragment fragment, Fragment targetFragment,
                                           com.melsavik.model.File file, Group group, StudentGroup studentGroup) {
        DialogFragment dialogFragment = studentGroup != null
                ? EdVoiceSendDlgFragment.newInstanceSingle(file, studentGroup)
                : EdVoiceSendDlgFragment.newInstanceGroup(file, group);
        dialogFragment.setShowsDialog(true);
        dialogFragment.setTargetFragment(targetFragment, REQUEST_CODE_EDVOICE_SEND);
        dialogFragment.show(fragment.getFragmentManager(), "EdVoiceSendDlgFragment");
    }

    private static Uri getContentUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", file);
    }

    /**
     * MIME type for an extension, or the any-type wildcard when unknown.
     */
    private static String getMimeType(String extension) {
        String mimeType = extension != null
                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase())
                : null;
        return mimeType != null ? mimeType : "*/*";
    }

    private static String fileName(String name, String extension) {
        return extension != null && !extension.isEmpty() ? name + "." + extension : name;
    }

    private static void copy(InputStream input, File target) throws IOException {
        OutputStream output = null;
        try {
            output = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } finally {
            input.close();
            if (output != null) {
                output.close();
            }
        }
    }

    private static void showError(Context context, Fragment fragment, int messageId) {
        new CustomAlertDialog(fragment, null).showWarningDialog(context.getString(R.string.alert), context.getString(messageId));
    }
}
