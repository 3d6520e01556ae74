/*
 * Static helpers that start each way of getting an attachment: camera photo, gallery pick, video
 * capture, generic file picker and an audio-record dialog. Each is launched for a result under its
 * own request code on the given fragment. Results that come back as a Bitmap or a Uri are turned
 * into a model File by createNewFileFromBitmap or createNewFileFromUri, which then open a rename
 * dialog targeted at the same fragment. attachFilesToCurrentObject links files to an owning object
 * by its guid and numbers them after the positions already stored. saveFileRelations then inserts
 * those links in one database transaction on a background task.
 */
package com.melsavik.helper;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.dialog.AudioRecordDlgFragment;
import com.melsavik.dialog.FileNameDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.FileManager;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Event;
import com.melsavik.model.FileRelation;
import com.melsavik.model.FileRelationDao;
import com.melsavik.model.Group;
import com.melsavik.model.Note;
import com.melsavik.model.PlanningSection;
import com.melsavik.model.StudentGroup;
import com.google.common.io.Files;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AttachFilesHelper {

	/**
	 * The name is a timestamp to the second, and createTempFile appends its own unique part, so
	 * two photos in the same second still get distinct files in the app's external pictures
	 * directory.
	 */
	private static File createImageFile(Context context) throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = timeStamp;
		File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		return File.createTempFile(imageFileName, /* prefix */
				".jpg", /* suffix */
				storageDir /* directory */
		);
	}

	/**
	 * Returns the absolute path the camera will write to, or null when no camera app resolves or
	 * the file could not be created. The result intent for request code 88 does not carry this
	 * path, so the caller must keep it to find the photo.
	 */
	public static String takePicture(Context context, Fragment fragment) {
		String mCurrentPhotoPath = null;

		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
			File photoFile = null;
			// An IOException is swallowed; photoFile stays null and the method returns null
			// without launching anything.
			try {
				photoFile = AttachFilesHelper.createImageFile(context);
			} catch (IOException ex) {

			}

			// Continue only if the File was successfully created
			if (photoFile != null) {
				mCurrentPhotoPath = photoFile.getAbsolutePath();
				// The authority is the package name plus ".fileprovider", and FileProvider
				// requires it to match a provider declared for the app.
				Uri photoURI = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", photoFile);
				// Grants read and write on the URI to every app that can handle the capture
				// intent, so whichever camera runs can write the image.
				List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
				for (ResolveInfo resolveInfo : resInfoList) {
					String packageName = resolveInfo.activityInfo.packageName;
					context.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				fragment.startActivityForResult(takePictureIntent, 88);
			}
		}

		return mCurrentPhotoPath;
	}

	/**
	 * Tries the media-store image picker first. If no activity handles it, the method falls back
	 * to a generic content picker for images and videos under the same request code 124.
	 */
	public static void pickPictureFromGallery(Context context, Fragment fragment) {
		Intent intentImagePicker = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		try {
			fragment.startActivityForResult(intentImagePicker, 124);
		} catch (android.content.ActivityNotFoundException ex) {
			String[] mimeTypes = new String[] {"video/*", "image/*"};
			Intent fallbackIntent = new Intent(Intent.ACTION_GET_CONTENT);
			fallbackIntent.addCategory(Intent.CATEGORY_OPENABLE);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				StringBuilder mimeTypesStr = new StringBuilder();
				for (int i = 0, mimeTypesLength = mimeTypes.length; i < mimeTypesLength; i++) {
					mimeTypesStr.append(mimeTypes[i]).append("|");
				}
				fallbackIntent.setType(mimeTypesStr.substring(0, mimeTypesStr.length() - 1));
			} else {
				fallbackIntent.setType("*/*");
				fallbackIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
			}
			// If nothing resolves the fallback either, the method returns without any feedback.
			if (fallbackIntent.resolveActivity(context.getPackageManager()) != null)
				fragment.startActivityForResult(fallbackIntent, 124);
		}
	}

	public static void recordVideo(Context context, Fragment fragment) {
		Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0); // video capture limited to MMS
		// No activity is started when no app can record video.
		if (takeVideoIntent.resolveActivity(context.getPackageManager()) != null) {
			fragment.startActivityForResult(takeVideoIntent, 89);
		}
	}

	/**
	 * Offers any openable content type through a chooser under request code 93; the case where no
	 * picker is available is ignored.
	 */
	public static void selectFileToUpload(Fragment fragment) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*"); // Sets the type as whatever data
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		try {
			fragment.startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 93);
		} catch (ActivityNotFoundException ex) {
			// No activity available to pick a file
		}
	}

	/**
	 * The target fragment and request code 94 let the dialog report back, and retaining the
	 * instance keeps it across configuration changes.
	 */
	public static void recordAudio(Fragment fragment) {
		DialogFragment audioRecordFragment = AudioRecordDlgFragment.newInstance();
		audioRecordFragment.setTargetFragment(fragment, 94);
		audioRecordFragment.setShowsDialog(true);
		audioRecordFragment.setRetainInstance(true);
		audioRecordFragment.show(fragment.getFragmentManager(), "audioRecordDlgFragment");
	}

	/**
	 * Writes the bitmap as a JPEG at quality 90 into the temporary resources folder, under a name
	 * taken from a string resource. It then wraps the file as a model File and opens the rename
	 * dialog. A null bitmap does nothing.
	 */
	public static void createNewFileFromBitmap(Context context, Fragment fragment, Bitmap bmp) {
		if (bmp != null) {
			OutputStream out = null;
			File file = null;
			String path = null;
			try {
				path = FileManager
						.getFileDestinationDir(context, Constants.ADDITIO_TEMPORAL_RESOURCES_FOLDER);
				File dir = new File(path);
				// The result of mkdirs is ignored; a failure surfaces as an IOException when the
				// stream opens.
				if (!dir.exists())
					dir.mkdirs();
				file = new File(path, context.getString(R.string.filesList_addFile) + ".jpeg");
				out = new FileOutputStream(file);
				bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
				out.close();

			} catch (IOException e) {
				file = null;
				Resources res = context.getResources();
				CustomAlertDialog customAlertDialog = new CustomAlertDialog(context, null);
				customAlertDialog.showWarningDialog(res.getString(R.string.alert), res.getString(R.string.error_unknown_message));
			} finally {
				// Closes again in finally to cover a throw from compress or flush before the
				// explicit close. If this close fails, the file is discarded.
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						file = null;
					}
				}
				// The file is wrapped as a file: URI and split by Guava. Example: a path ending in
				// "photo.jpeg" gives name "photo" and suffix "jpeg".
				if (file != null) {
					Uri fileUri = Uri.parse("file:" + file.getPath());
					String fileName = fileUri.getPath();
					String suffix = Files.getFileExtension(fileName);
					String name = Files.getNameWithoutExtension(fileName);
					com.melsavik.model.File tmpFile = com.melsavik.model.File.createFile(context, name, suffix, fileUri);
					// Opens in create mode (edit false); the dialog reports back under request
					// code 86.
					showRenameFileDlg(fragment, tmpFile, false);
				}
			}

		}
	}

	/**
	 * FileManager.getPath resolves the URI to a filesystem path when it can. Otherwise the URI's
	 * own path is used, and content URIs take their extension from the MIME type and a generic
	 * name from resources.
	 */
	public static void createNewFileFromUri(Context context, Fragment fragment, Uri uri) {
		if (uri != null) {
			String path = FileManager.getPath(context, uri);
			String name = null;
			String suffix = null;
			if (path == null) {
				path = uri.getPath();
				String scheme = uri.getScheme();
				if (scheme != null && !"file".equals(scheme) && "content".equals(scheme)) {
					// Take the extension straight from the MIME type
					String mimeType = context.getContentResolver().getType(uri);
					MimeTypeMap mime = MimeTypeMap.getSingleton();
					suffix = mime.getExtensionFromMimeType(mimeType);
					// Three MIME types that MimeTypeMap may not map get a hard-coded extension.
					// Any other unmapped type leaves suffix null and falls through to the
					// path-based extension.
					if (suffix == null) {
						// Some MIME types are not supported by MimeTypeMap by default
						if ("image/vnd.adobe.photoshop".equals(mimeType)) {
							suffix = "psd";
						} else if ("text/csv".equals(mimeType)) {
							suffix = "csv";
						} else if ("audio/x-m4a".equals(mimeType)) {
							suffix = "m4a";
						}
					}
					name = context.getString(R.string.file_newResource);
				}
			}
			try {
				// Only missing values are filled in from the path. If path is null, the Guava
				// calls throw, the catch shows a warning, and no file or dialog is created.
				suffix = suffix != null ? suffix : Files.getFileExtension(path);
				name = name != null ? name : Files.getNameWithoutExtension(path);
			} catch (Exception e) {
				Resources res = context.getResources();
				String title = res.getString(R.string.alert);
				String message = res.getString(R.string.error_unknown_message);
				CustomAlertDialog customAlertDialog = new CustomAlertDialog(context, null);
				customAlertDialog.showWarningDialog(title, message);
				return;
			}
			showRenameFileDlg(fragment, com.melsavik.model.File.createFile(context, name, suffix, uri), false);
		}
	}

	/**
	 * Deletes the file on disk and returns FileManager's result. It returns false without deleting
	 * when the item or its path is null.
	 */
	public static Boolean removePhysicalResource(com.melsavik.model.File item) {
		if (item != null && item.getPath() != null) {
			return FileManager.deletefile(item.getPath());
		}
		return false;
	}

	/**
	 * Shared by both create methods; the dialog's result comes back to the fragment under request
	 * code 86.
	 */
	private static void showRenameFileDlg(Fragment fragment, com.melsavik.model.File file, Boolean edit) {
		DialogFragment dialogFragment = FileNameDlgFragment.newInstance(file, edit, false);
		dialogFragment.setTargetFragment(fragment, 86);
		dialogFragment.setShowsDialog(true);
		dialogFragment.setRetainInstance(true);
		dialogFragment.show(fragment.getFragmentManager(), "fileNameDlgFragment");
	}

	/**
	 * Does nothing for a null object or for any class other than the seven listed. Matching uses
	 * exact getClass equality, so subclasses of those types are not recognised either. onFinished
	 * runs only from the save task, so it is never called when no relations are created.
	 */
	public static void attachFilesToCurrentObject(Context context, Object relationObject, List<com.melsavik.model.File> files, Fragment fragment, final Runnable onFinished) {
		if (relationObject != null) {
			List<FileRelation> fileRelations = new ArrayList<>();
			String relationObjectGuid = "";

			// =================================================
			// RECOGEMOS EL GUID DEL OBJETO
			// =================================================
			if (relationObject.getClass().equals(Group.class)) {
				Group group = (Group) relationObject;
				relationObjectGuid = group.getGuid();
			} else if (relationObject.getClass().equals(StudentGroup.class)) {
				StudentGroup studentGroup = (StudentGroup) relationObject;
				relationObjectGuid = studentGroup.getGuid();
			} else if (relationObject.getClass().equals(Note.class)) {
				Note note = (Note) relationObject;
				relationObjectGuid = note.getGuid();
			} else if (relationObject.getClass().equals(ColumnValue.class)) {
				ColumnValue columnValue = (ColumnValue) relationObject;
				relationObjectGuid = columnValue.getGuid();
			} else if (relationObject.getClass().equals(Event.class)) {
				Event event = (Event) relationObject;
				relationObjectGuid = event.getGuid();
			} else if (relationObject.getClass().equals(ColumnConfig.class)) {
				ColumnConfig columnConfig = (ColumnConfig) relationObject;
				relationObjectGuid = columnConfig.getGuid();
			} else if (relationObject.getClass().equals(PlanningSection.class)) {
				PlanningSection planningSection = (PlanningSection) relationObject;
				relationObjectGuid = planningSection.getGuid();
			}

			// A null or empty guid, including the initial "" for unrecognised classes, stops
			// before any database work.
			if (relationObjectGuid != null && !relationObjectGuid.isEmpty()) {
				// =================================================
				// OBTENEMOS EL MÁXIMO POSITION DE LOS FILERELATION RELACIONADOS CON EL GUID DEL
				// OBJETO
				// =================================================
				List<FileRelation> relationsActuallySaved = FileRelation.getFileRelationsForRelatedObjectGuid(context, relationObjectGuid, null);
				Integer maxPosBefore = FileRelation.getMaxPosition(relationsActuallySaved);

				// New relations continue after the highest stored position. Example: a stored
				// maximum of 3 and three files give positions 4, 5 and 6 in list order.
				Integer maxPos = maxPosBefore + 1;

				for (com.melsavik.model.File file : files) {
					FileRelation fileRelation = null;

					if (relationObject.getClass().equals(Group.class)) {
						fileRelation = FileRelation.createFileRelationForGroup(context, file.getId(), relationObjectGuid);
					} else if (relationObject.getClass().equals(StudentGroup.class)) {
						fileRelation = FileRelation.createFileRelationForStudentGroup(context, file.getId(), relationObjectGuid);
					} else if (relationObject.getClass().equals(Note.class)) {
						fileRelation = FileRelation.createFileRelationForNote(context, file.getId(), relationObjectGuid);
					} else if (relationObject.getClass().equals(ColumnValue.class)) {
						fileRelation = FileRelation.createFileRelationForColumnValue(context, file.getId(), relationObjectGuid);
					} else if (relationObject.getClass().equals(Event.class)) {
						fileRelation = FileRelation.createFileRelationForEvent(context, file.getId(), relationObjectGuid);
					} else if (relationObject.getClass().equals(ColumnConfig.class)) {
						fileRelation = FileRelation.createFileRelationForColumnConfig(context, file.getId(), relationObjectGuid);
					} else if (relationObject.getClass().equals(PlanningSection.class)) {
						fileRelation = FileRelation.createFileRelationForPlanningSection(context, file.getId(), relationObjectGuid);
					}

					if (fileRelation != null) {
						fileRelation.setPosition(maxPos);
						maxPos++;
						fileRelations.add(fileRelation);
					}
				}
				// Skips the save, and so the progress dialog and onFinished, when no relation was
				// built.
				if (fileRelations.size() > 0) {
					saveFileRelations(context, fileRelations, fragment, onFinished);
				}
			}
		}
	}

	/**
	 * Shows a non-cancelable progress dialog, inserts every relation in the background, then
	 * reports failure, dismisses the dialog and runs onFinished. The callback runs whether or not
	 * the save succeeded.
	 */
	private static void saveFileRelations(Context context, List<FileRelation> fileRelations, Fragment fragment, final Runnable onFinished) {
		AdditioAsyncTask asyncTask = new AdditioAsyncTask() {
			private ProgressDialog progressDialog = new ProgressDialog(fragment.getActivity(), R.style.ProgressDialog);
			Boolean mSavedWithoutErrors = true;

			@Override
			public void onPreExecute() {
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(fragment.getString(R.string.loading));

				progressDialog.show();
			}

			@Override
			public void doInBackground() {
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				// The context must be the AppCommons application object, because of this cast.
				DaoSession daoSession = ((AppCommons) context).getDaoSession();
				SQLiteDatabase db = daoSession.getDatabase();
				FileRelationDao fileRelationDao = daoSession.getFileRelationDao();

				// All inserts share one transaction. If any insert throws,
				// setTransactionSuccessful is skipped and endTransaction rolls back every insert
				// from this batch.
				db.beginTransaction();
				try {
					for (FileRelation fileRelation : fileRelations) {
						fileRelationDao.insert(fileRelation);
					}
					db.setTransactionSuccessful();
				} catch (Exception e) {
					mSavedWithoutErrors = false;
					// Exceptions go to Crashlytics only outside development mode; in both cases
					// the flag makes onPostExecute warn the user.
					if (!Constants.DEVELOPMENT_MODE) {
						FirebaseCrashlytics.getInstance().recordException(e);
					}
				} finally {
					db.endTransaction();
				}

			}

			@Override
			public void onPostExecute() {
				if (!mSavedWithoutErrors) {
					CustomAlertDialog customAlertDialog = new CustomAlertDialog(fragment, null);
					customAlertDialog.showWarningDialog(fragment.getString(R.string.alert), fragment.getString(R.string.unknown_error));
				}

				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (onFinished != null) {
					onFinished.run();
				}
			}
		};

		asyncTask.execute();
		if (!asyncTask.isShutdown()) {
			asyncTask.shutdown();
		}
	}
}
