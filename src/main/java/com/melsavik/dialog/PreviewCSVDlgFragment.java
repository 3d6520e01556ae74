/*
 * Shows a group's CSV export as a table in a web view dialog, or runs the export without a
 * preview. newInstance puts the group, option, splitter and encoding into the fragment arguments,
 * and onCreate reads them back. onCreateView then builds the CsvExportGenerator with that
 * encoding, so onCreate has to run first. It also builds a callback that turns the generated text
 * into the dialog's data and loads the table. exportData chooses the export by option and hands
 * over the callback only for a preview.
 */
package com.melsavik.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melsavik.domain.Constants;
import com.melsavik.domain.CsvExportGenerator;
import com.melsavik.model.Group;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class PreviewCSVDlgFragment extends WebViewDlgFragment {

    /**
     * Reffers to the current group
     */
    private Group group;
    /**
     * Stays 0 when the "Option" argument is absent, which selects the student export.
     */
    private int option;
    /**
     * Passed unchanged to every export call in exportData.
     */
    private String splitter;
    /**
     * Read only when the generator is built in onCreateView.
     */
    private String encoding;
    private CsvExportGenerator csvExportGenerator;
    /**
     * Receives the generated CSV text; it is passed only when a preview is asked for.
     */
    private CsvExportGenerator.IPreviewCSVData iPreviewCSVData;



    /**
     * Create a dialog previewing the CSV export of the group
     *
     * @return dialog
     */
    public static PreviewCSVDlgFragment newInstance(Group group, int option, String splitter, String encoding) {
        PreviewCSVDlgFragment fragment = new PreviewCSVDlgFragment();
        // Values kept in the arguments bundle are restored when Android recreates the fragment,
        // unlike plain fields.
        Bundle args = new Bundle();
        args.putSerializable("Group", group);
        args.putString("Splitter", splitter);
        args.putString("Encoding", encoding);
        args.putInt("Option", option);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 and theme 0 give the default dialog style and theme.
        setStyle(0, 0);

        if (getArguments() != null && getArguments().containsKey("Group")) {
            group = (Group) getArguments().getSerializable("Group");
        }
        if (getArguments() != null && getArguments().containsKey("Option")) {
            option = getArguments().getInt("Option");
        }
        if (getArguments() != null && getArguments().containsKey("Splitter")) {
            splitter = getArguments().getString("Splitter");
        }
        if (getArguments() != null && getArguments().containsKey("Encoding")) {
            encoding = getArguments().getString("Encoding");
        }

        // The Crashlytics breadcrumb is written only outside development mode.
        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("PreviewCSVDlgFragment");
        }

        group.resetTabList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Built here instead of in onCreate because it needs the encoding read there. exportData
        // depends on this field, so it must run after onCreateView.
        csvExportGenerator = new CsvExportGenerator(context, this, encoding);
        iPreviewCSVData = new CsvExportGenerator.IPreviewCSVData() {
            @Override
            public void loadData(StringBuilder sb) {
                // The builder's text is stored as a String before the table is loaded from it.
                setData(sb.toString());
                loadHTMLTable();
            }
        };
        return view;
    }

    /**
     * Chooses one of four exports by option. Any other value matches no case and exports nothing.
     * When preview is false the generator receives null instead of the callback.
     */
    @Override
    public void exportData(boolean preview) {

        // 0: students, 1: marks, 2: attendance, 3: attendance anomalies
        switch (option) {
            case 0:
                csvExportGenerator.exportStudentData(group, "ExportStudents", splitter, preview ? iPreviewCSVData : null);
                break;
            case 1:
                csvExportGenerator.exportMarksData(group, "ExportMarks", splitter, preview ? iPreviewCSVData : null);
                break;
            case 2:
                csvExportGenerator.exportAssistanceData(group, "ExportAttendance", splitter, preview ? iPreviewCSVData : null);
                break;
            case 3:
                csvExportGenerator.exportAttendanceAnomaliesData(group, "ExportAttendanceAnomalies", splitter, preview ? iPreviewCSVData : null);
                break;
        }
    }
}
