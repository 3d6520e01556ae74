/*
 * Shows an export dialog for one group. The user picks a CSV separator and a text encoding, then
 * chooses one of four exports, each of which opens a PreviewCSVDlgFragment with the group, an
 * export type number, the current separator and the encoding. The group arrives in the arguments
 * bundle set by newInstance and is read in onCreate, before onCreateView uses it for button colors
 * and visibility. Separator and encoding start from shared preferences, the spinner listener
 * updates the encoding field, and both values are written back to preferences when the dialog is
 * cancelled.
 */
package com.melsavik.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import com.melsavik.adapter.DropdownAdapter;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.CsvExportGenerator;
import com.melsavik.helper.Helper;
import com.melsavik.model.Group;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExportDlgFragment extends CustomDialogFragment {

  /**
   * Application context taken in onCreateView and later used for preferences, the input method
   * service and the tablet check, so those steps work only after the view has been created.
   */
  private Context context;
  private EditText etSplitter;
  private Group group;
  /**
   * Encoding name passed to the preview and saved to preferences; only the spinner's selection
   * listener assigns it, so it holds whatever the last selected position mapped to.
   */
  private String encoding;
  private SharedPreferences preferences;

  public ExportDlgFragment() {
  }

  /**
   * This factory is the only code that puts the group under the Group key; creating the fragment
   * with the empty constructor leaves group unset.
   */
  public static ExportDlgFragment newInstance(Group group) {
    ExportDlgFragment f = new ExportDlgFragment();

    // Supply the group as an argument.
    Bundle args = new Bundle();
    args.putSerializable("Group",group);
    f.setArguments(args);

    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(DialogFragment.STYLE_NORMAL, 0);

    // The key is checked first, so a bundle without a group leaves the field as it was instead of
    // casting a missing entry.
    if (getArguments() != null && getArguments().containsKey("Group")) {
      group = (Group) getArguments().getSerializable("Group");
    }

    if(!Constants.DEVELOPMENT_MODE){
      // Crashlytics
      FirebaseCrashlytics.getInstance().log("ExportCommentDlgFragment");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Window features must be requested before the dialog's content is set, which is why this runs
    // at the start of onCreateView; the transparent background leaves the inflated layout to
    // define what is visible.
    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    getDialog().setCanceledOnTouchOutside(false);
    getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    context = getActivity().getApplicationContext();

    View view = inflater.inflate(R.layout.dlgfragment_export, container, false);

    preferences = PreferenceManager.getDefaultSharedPreferences(context);

    etSplitter = (EditText) view.findViewById(R.id.et_splitter);
    // An empty stored separator counts as unset and the box falls back to
    // Helper.getCSVSeparator(); for example, a user who clears the box and cancels stores an empty
    // string and sees the default again next time.
    String csvSplitter = preferences.getString(Constants.PREFS_EXPORT_CSV_SPLITTER, "");
    if (!csvSplitter.isEmpty()) {
      etSplitter.setText(csvSplitter);
    }else {
      etSplitter.setText(String.valueOf(Helper.getCSVSeparator()));
    }

    TypefaceTextView txtCancel = (TypefaceTextView) view.findViewById(R.id.txt_cancel);
    // Cancel is the only path that stores the separator and encoding; choosing an export opens the
    // preview without saving them.
    txtCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
      @Override
      public void onDebouncedClick(View v) {
        savePreferences();
        hideKeyboard();
        dismiss();
      }
    });

    TypefaceTextView btnExportStudent = (TypefaceTextView) view.findViewById(R.id.btn_export_student);
    btnExportStudent.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
      @Override
      public void onDebouncedClick(View v) {
        // This button uses export type 0; the others pass 1, 2 and 3, and each number is forwarded
        // unchanged to PreviewCSVDlgFragment.
        previewCSVData(0);
      }
    });

    TypefaceTextView btnExportMarks = (TypefaceTextView) view.findViewById(R.id.btn_export_marks);
    btnExportMarks.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
      @Override
      public void onDebouncedClick(View v) {
        previewCSVData(1);
      }
    });


    TypefaceTextView btnExportAssistance = (TypefaceTextView) view.findViewById(R.id.btn_export_assistance);
    btnExportAssistance.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
      @Override
      public void onDebouncedClick(View v) {
        previewCSVData(2);
      }
    });

    TypefaceTextView btnExportAssistanceAnomalies = (TypefaceTextView) view.findViewById(R.id.btn_export_assistance_anomalies);
    btnExportAssistanceAnomalies.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
      @Override
      public void onDebouncedClick(View v) {
        previewCSVData(3);
      }
    });

    // Groups with any student group base id hide both assistance exports, leaving only types 0 and
    // 1 to choose.
    if(group.hasAnyStudentGroupBaseId()){
      btnExportAssistance.setVisibility(View.GONE);
      btnExportAssistanceAnomalies.setVisibility(View.GONE);
    }

    // Hidden buttons are still colored; the loop gives every button the group's color regardless
    // of visibility.
    List<TypefaceTextView> textViewButtons = new ArrayList<>();
    textViewButtons.add(txtCancel);
    textViewButtons.add(btnExportStudent);
    textViewButtons.add(btnExportMarks);
    textViewButtons.add(btnExportAssistance);
    textViewButtons.add(btnExportAssistanceAnomalies);

    for(TypefaceTextView textViewButton : textViewButtons){
      textViewButton.setTextColor(group.getRGBColor());
    }

    Spinner spnEncoding = (Spinner) view.findViewById(R.id.sp_encoding);
    // The array order fixes the position mapping used below: position 0 pairs with ENCODING_LATIN1
    // and position 1 with ENCODING_UTF8.
    String[] studentTypes = loadExportEncodingTypes();
    ArrayList<String> encodings = new ArrayList<>(Arrays.asList(studentTypes));
    DropdownAdapter encodingTypeAdapter = new DropdownAdapter(getActivity(), R.layout.spinner_item_default, encodings);
    spnEncoding.setAdapter(encodingTypeAdapter);

    String savedEncoding = preferences.getString(Constants.PREFS_EXPORT_CSV_ENCODING, "");
    // A missing preference selects position 0. A stored value equal to ENCODING_UTF8 selects
    // position 1, and the listener then sets encoding to ENCODING_UTF8. A stored value matching
    // neither constant leaves the spinner's initial selection.
    if(savedEncoding.isEmpty() || savedEncoding.equals(CsvExportGenerator.ENCODING_LATIN1)){
      spnEncoding.setSelection(0);
    } else if (savedEncoding.equals(CsvExportGenerator.ENCODING_UTF8)) {
      spnEncoding.setSelection(1);
    }

    spnEncoding.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Positions other than 0 and 1 leave encoding unchanged; the adapter holds only these two
        // entries.
        switch (position){
          case 0:
            encoding = CsvExportGenerator.ENCODING_LATIN1;
          break;
          case 1:
            encoding = CsvExportGenerator.ENCODING_UTF8;
          break;
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Sizing runs on every resume, so it is reapplied when the dialog returns from the preview or
    // from the background.
    setDialogDimensions();
  }

  private void savePreferences() {
    // Two separate edits are each committed synchronously; the separator is stored exactly as
    // typed, including an empty string.
    preferences.edit().putString(Constants.PREFS_EXPORT_CSV_SPLITTER, etSplitter.getText().toString()).commit();
    preferences.edit().putString(Constants.PREFS_EXPORT_CSV_ENCODING, encoding).commit();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // The application object must be an AppCommons for this cast to work; on tablets the size set
    // in onResume is kept across configuration changes.
    boolean isTablet = ((AppCommons) context.getApplicationContext()).getIsTablet();
    if(!isTablet){
        setDialogDimensions();
    }
  }

  private String getSplitter() {
    // Read at click time, so each export uses the text currently in the box, even if it has not
    // been saved yet.
    return etSplitter.getText().toString();
  }

  private void hideKeyboard() {
    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    // Uses the separator field's window token, the only text input in this dialog, to close the
    // keyboard before the dialog is dismissed.
    imm.hideSoftInputFromWindow(etSplitter.getWindowToken(), 0);
  }

  private void previewCSVData(int exportType) {
    DialogFragment previewCSVDlgFragment = PreviewCSVDlgFragment.newInstance(group, exportType, getSplitter(), encoding);
    // This fragment is registered as the preview's target with request code 47, the same code used
    // for the report preview.
    previewCSVDlgFragment.setTargetFragment(this, 47);
    previewCSVDlgFragment.setShowsDialog(true);
    previewCSVDlgFragment.show(getFragmentManager(), "previewCSVDlgFragment");
  }

  private void previewReport(int report) {
    DialogFragment previewReportDlgFragment = PreviewReportDlgFragment.newInstance(group, report);
    previewReportDlgFragment.setTargetFragment(this, 47);
    previewReportDlgFragment.setShowsDialog(true);
    previewReportDlgFragment.show(getFragmentManager(), "previewReportDlgFragment");
  }

  private String[] loadExportEncodingTypes(){
    String[] encodings = new String[2];
    encodings[0] = getString(R.string.export_encoding_latin1);
    encodings[1] = getString(R.string.export_encoding_utf8);
    return encodings;
  }

}
