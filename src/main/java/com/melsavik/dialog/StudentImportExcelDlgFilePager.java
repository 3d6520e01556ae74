/*
 * Lets the user pick an Excel spreadsheet through the system picker and shows the chosen file's
 * name and size. browseDocuments starts the picker with request code 144. onActivityResult keeps
 * the returned content URI, passes the result to the parent fragment under code 145, marks a file
 * as selected and calls extractDataFile. That step reads the display name and size from the
 * content provider, copies the content into the app cache and replaces uri with the cached file's
 * URI, which getUri then returns. fileSelected, fileName and fileSize are held on the fragment so
 * onCreateView can redraw the file row when the view is rebuilt.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.melsavik.additio.R;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.FileManager;
import com.melsavik.helper.FilenameUtils;
import com.melsavik.model.Group;

import java.io.File;

public class StudentImportExcelDlgFilePager extends AdditioFragment {
	private View rootView;
	private Uri uri;
	/**
	 * Becomes true after the first accepted pick and is never reset here; onCreateView reads it to
	 * choose between the placeholder text and the file row.
	 */
	private Boolean fileSelected = false;
	private LinearLayout llFile;
	private TypefaceTextView fileNotSelected;
	/**
	 * Formatted texts shown in the file row; both stay null until a pick has been processed, and
	 * fileSize goes back to null when the provider reports no size.
	 */
	private String fileSize = null, fileName = null;
	private Group group;

	public StudentImportExcelDlgFilePager() {
	}

	/**
	 * The group is optional; without it no Group key is stored, onCreate leaves group null and the
	 * default colours stay.
	 */
	public static StudentImportExcelDlgFilePager newInstance(Group group) {
		StudentImportExcelDlgFilePager fragment = new StudentImportExcelDlgFilePager();
		Bundle args = new Bundle();

		if (group != null) {
			args.putSerializable("Group", group);
		}

		fragment.setArguments(args);
		return fragment;
	}

	public Uri getUri() {
		return uri;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			if (getArguments().containsKey("Group")) {
				group = (Group) getArguments().getSerializable(
						"Group");
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.pager_student_import_select_file, container, false);

		llFile = (LinearLayout) rootView.findViewById(R.id.ll_file);
		// mutate() gives this view its own drawable state, so the grey multiply filter does not
		// tint other views that share the same background resource.
		llFile.getBackground().mutate().setColorFilter(
				getResources().getColor(
						R.color.background_lightgray),
				PorterDuff.Mode.MULTIPLY);

		/* Cambiar el boton seleccionar fichero y las letras. */
		LinearLayout llSelectFile = (LinearLayout) rootView.findViewById(R.id.ll_select_file);
		// Only a group that has a colour recolours the step title, the selected-file label and the
		// select-file button.
		if (group != null && group.getRGBColor() != null) {
			TypefaceTextView step1 = (TypefaceTextView) rootView.findViewById(R.id.txt_step1);
			TypefaceTextView sf = (TypefaceTextView) rootView.findViewById(R.id.txt_selected_file);
			step1.setTextColor(group.getRGBColor());
			sf.setTextColor(group.getRGBColor());
			llSelectFile.getBackground().mutate()
					.setColorFilter(group.getRGBColor(), PorterDuff.Mode.MULTIPLY);
		}

		fileNotSelected = (TypefaceTextView) rootView.findViewById(R.id.txt_file_not_selected);
		// When the view is rebuilt after a pick, this shows the file row again and restores the
		// name and size texts.
		if (!fileSelected) {
			fileNotSelected.setVisibility(View.VISIBLE);
			llFile.setVisibility(View.GONE);
		} else {
			fileNotSelected.setVisibility(View.GONE);
			llFile.setVisibility(View.VISIBLE);
			TypefaceTextView txtTitle = (TypefaceTextView) rootView.findViewById(R.id.txt_file_name);
			TypefaceTextView txtSubtitle = (TypefaceTextView) rootView.findViewById(R.id.txt_file_size);
			txtTitle.setText(fileName);
			txtTitle.setVisibility(fileName != null ? View.VISIBLE : View.GONE);
			txtSubtitle.setText(" - " + fileSize);
			txtSubtitle.setVisibility(fileName != null && fileSize != null ? View.VISIBLE : View.GONE);
		}
		llSelectFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				browseDocuments();
			}
		});
		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled pickers, other request codes and results without a URI leave the previous
		// selection and texts unchanged.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 144) {
				if (data != null && data.getData() != null) {
					uri = data.getData();
					// The parent is notified before metadata extraction runs, so at that moment
					// uri still holds the picker's content URI rather than the cached copy.
					getParentFragment().onActivityResult(145, Activity.RESULT_OK, data);
					fileSelected = true;
					extractDataFile();
				}
			}
		}
	}

	private void extractDataFile() {
		try {
			// On success uri now points to the cached copy; if reading or copying throws, a
			// warning dialog is shown and uri keeps the content URI.
			uri = dumpFileMetaData(uri);
		} catch (Exception e) {
			e.printStackTrace();
			new CustomAlertDialog(getContext(), null).showWarningDialog(getString(R.string.alert),
							getString(R.string.studentImporter_excel_step1_unexpected_problem));
		}

		TypefaceTextView txtTitle = (TypefaceTextView) rootView.findViewById(R.id.txt_file_name);
		TypefaceTextView txtSubtitle = (TypefaceTextView) rootView.findViewById(R.id.txt_file_size);

		// When no name could be read, the name and size texts are hidden, but the placeholder and
		// the row keep whatever visibility they already had.
		if (fileName != null) {
			fileNotSelected.setVisibility(View.GONE);
			llFile.setVisibility(View.VISIBLE);
			txtTitle.setText(fileName);
			txtTitle.setVisibility(View.VISIBLE);
			if (fileSize != null) {
				txtSubtitle.setVisibility(View.VISIBLE);
				txtSubtitle.setText(" - " + fileSize);
			} else {
				txtSubtitle.setVisibility(View.GONE);
			}
		} else {
			txtTitle.setVisibility(View.GONE);
			txtSubtitle.setVisibility(View.GONE);
		}
	}

	private void browseDocuments() {
		String[] mimeTypes = { "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/vnd.ms-excel"  };
		// ACTION_GET_CONTENT with CATEGORY_OPENABLE limits the picker to content that can be
		// opened as a stream.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);

				// EXTRA_MIME_TYPES exists from KitKat onward. Older builds cannot list alternative
				// types in one type string, so they get the application wildcard.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					intent.setType("*/*");
					intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
				} else {
					String mimeTypesStr = "";
					for (int i = 0, end = mimeTypes.length; i < end; ++i) {
						mimeTypesStr += mimeTypes[i] + "|";
					}
					intent.setType("application/*");
				}
			// The picked file comes back to onActivityResult under request code 144.
			startActivityForResult(Intent.createChooser(intent,"ChooseFile"), 144);
	}

	private Uri dumpFileMetaData(Uri uri) {
		Uri uriFileCache = null;
		// Provider metadata is tried first; a null cursor or one with no rows falls through to
		// copying the file under a name taken from the URI path.
		Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);

		if (cursor != null && cursor.moveToFirst()) {
			fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));

			int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
			// If the provider gives no size, fileSize is cleared, which hides the subtitle.
			if (!cursor.isNull(sizeIndex)) {
				// Example: a reported size of 500 gives "500.00 B", and 250000 gives "250.00 KB".
				double testSize = Double.parseDouble(cursor.getString(sizeIndex));
				if (testSize < 1024)
					fileSize = String.format("%.2f", testSize) + " B";
				else if (testSize < 1048576)
					fileSize = String.format("%.2f", (testSize/1000)) + " KB";
				else
					fileSize = String.format("%.2f", (testSize/1000000)) + " MB";

			} else {
				fileSize = null;
			}
			// The cursor is closed before copying; the cache file is named from the display name
			// split into base name and extension.
			cursor.close();
			uriFileCache = Uri.fromFile(FileManager.savefile(getContext(), uri,
							getActivity().getCacheDir().getPath(),
							FilenameUtils.getBaseName(fileName), FilenameUtils.getExtension(fileName)));
		} else {
			if (cursor != null) {
				cursor.close();
			}
			uriFileCache = copyFileToCache(uri);
			fileName = FilenameUtils.getName(uriFileCache.getPath());
			// With no provider metadata the size is measured from the cached copy on disk instead.
			int size = (int) new File(uriFileCache.getPath()).length();
			if (size < 1024)
				fileSize = String.format("%.2f", (float) size) + " B";
			else if (size < 1048576)
				fileSize = String.format("%.2f", ((double)size/1000)) + " KB";
			else
				fileSize = String.format("%.2f", ((double)size/1000000)) + " MB";
		}
		return uriFileCache;
	}

	private Uri copyFileToCache(Uri uri) {
		// Here the base name and extension come from the URI path itself rather than from a
		// provider display name.
		String name = FilenameUtils.getBaseName(uri.getPath());
		String extension = FilenameUtils.getExtension(uri.getPath());
		return Uri.fromFile(FileManager.savefile(getContext(), uri, getActivity().getCacheDir().getPath(), name, extension));
	}
}
