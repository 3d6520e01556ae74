/*
 * Builds CSV exports of a group's students, per-tab marks, attendance and attendance anomalies,
 * either as files zipped for sharing or as an HTML table preview. Each public export method runs
 * an AdditioAsyncTask. Its onPreExecute sets the shared isPreview flag and shows a progress
 * dialog. Its doInBackground feeds an ExportDataHelper (header, row iterator, row formatter) to
 * exportData. Its onPostExecute hands previewData to the caller's callback or offers the zip
 * through a share chooser. In file mode exportData writes each CSV under path, then
 * exportFilesToZip packs the CSVs into one zip and deletes them, while in preview mode previewData
 * is only ever appended to.
 */
package com.melsavik.domain;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.melsavik.additio.R;
import com.melsavik.custom.ColumnValueRepresentation;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.TwoDimentionalArrayList;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.Helper;
import com.melsavik.helper.ZipManager;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.MarkType;
import com.melsavik.model.Student;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.Tab;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One instance can run several exports; isPreview, previewData, encoding and path are instance
 * fields that every export's task reads, and isPreview is also written by each of them.
 */
public class CsvExportGenerator {
    private Context mContext;
    /**
     * Supplies the Activity for the progress dialogs and is the fragment that launches the share
     * chooser, which it does only while visible.
     */
    private Fragment mParent;
    /**
     * Taken from the AppCommons application; the marks export uses it to turn stored column values
     * into their display values.
     */
    private DaoSession mDaoSession;

    /**
     * True until an export's onPreExecute overwrites it with whether a preview callback was given;
     * exportData and every row formatter branch on it, so it has to be set before doInBackground
     * runs.
     */
    private boolean isPreview;
    /**
     * Created once in the constructor and never cleared in this class, so each preview run appends
     * its tables after those of earlier runs on the same instance.
     */
    private StringBuilder previewData;

    /**
     * Charset name handed to Charset.forName; only the exact value of ENCODING_UTF8 makes
     * exportData write a byte order mark.
     */
    private String encoding;
    /**
     * Directory for both the CSV and zip files; CSV names start with "/", which File(parent,
     * child) still resolves inside this directory.
     */
    private File path;

    public static String ENCODING_UTF8 = "utf-8";
    public static String ENCODING_LATIN1 = "latin1";
    /**
     * Replacement text for characters the chosen charset cannot encode; exportData encodes it in
     * that charset, so a character missing from latin1 is written as a space.
     */
    private String ENCODING_REPLACE = " ";

    private String DEBUG_TAG = "CsvExportGenerator";

    /**
     * CSS for the gridtable class; exportData puts it in front of each preview table so cells
     * render bordered and without wrapping.
     */
    private String tableStyle = "<style type='text/css'>" +
            "table.gridtable {" +
            "font-family: verdana,arial,sans-serif; " +
            "font-size:11px; " +
            "color:#333333;" +
            "border-width: 1px; " +
            "border-color: #666666; " +
            "border-collapse: collapse; " +
            "}" +
            "table.gridtable th {" +
            "white-space: nowrap;" +
            "border-width: 1px; " +
            "border-style: solid; " +
            "border-color: #666666;" +
            "padding: 8px; " +
            "background-color: #dedede;" +
            "}" +
            "table.gridtable td {" +
            "white-space: nowrap;" +
            "border-width: 1px; " +
            "border-style: solid; " +
            "border-color: #666666;" +
            "padding: 8px; " +
            "background-color: #ffffff; " +
            "}" +
            "</style>";

    /**
     * Placeholder swapped in for the splitter inside generated img tags. A data URI holds ";" and
     * "," (as in "data:image/png;base64,"), and Base64 text can hold "+" and "/", so if one of
     * these is the splitter, the preview's splitter-to-cell replacement would cut the tag apart;
     * the placeholder hides it until that replacement is done.
     */
    public static final String IMAGE_CHARACTER = "imageCharacter";

    /**
     * Falls back to latin1 when the encoding is null or empty. isPreview starts true, but every
     * export overwrites it before use. The application context has to be AppCommons, or the cast
     * for the DAO session throws ClassCastException.
     */
    public CsvExportGenerator(final Context context, Fragment parent, String encoding) {
        this.mContext = context;
        this.mParent = parent;
        this.isPreview = true;
        this.previewData = new StringBuilder();
        if(encoding == null || encoding.isEmpty()) {
            encoding = ENCODING_LATIN1;
        }
        this.encoding = encoding;
        this.path = this.mContext.getExternalFilesDir("exports");
        mDaoSession = ((AppCommons) context.getApplicationContext()).getDaoSession();
    }

    /**
     * Writes one CSV with a row per Student from group.getStudents(), fourteen columns of personal
     * and guardian data; a non-null iPreviewCSVData switches it to an HTML preview instead of a
     * file.
     */
    public void exportStudentData(final Group group, final String dateFormated, final String splitter, final IPreviewCSVData iPreviewCSVData) {
        AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {
            private String fileName;
            private final ProgressDialog progressDialog = new ProgressDialog(mParent.getActivity(), R.style.ProgressDialog);
            private String pathZipFile;
            private List<String> files;

            @Override
            public void onPreExecute() {
                // Each run of non-word characters becomes one underscore: title "Math 3-B" with
                // dateFormated "X" gives "/Math_3_B_X.csv", and the zip below becomes
                // "<path>/Math_3_B-X.zip".
                this.fileName = String.format("/%s_%s.csv", group.getTitle().replaceAll("\\W+", "_"), dateFormated);
                this.pathZipFile = String.format("%s/%s-%s.zip", path.getAbsolutePath(), group.getTitle().replaceAll("\\W+", "_"), dateFormated);
                // Set on the calling side, before doInBackground starts and before any header or
                // row is formatted.
                isPreview = iPreviewCSVData != null;

                // The user cannot dismiss the dialog; only onPostExecute closes it.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(isPreview ? mContext.getString(R.string.loading) : mContext.getString(R.string.msg_exporting));
                progressDialog.show();

                this.files = new ArrayList<>();
            }

            @Override
            public void doInBackground() {

                try {
                    exportData(fileName, new ExportDataHelper() {
                        @Override
                        public String getHeader() {
                            // Titles are joined by splitter with none after the last one, giving
                            // 13 separators for 14 columns, the same layout studentToRow produces.
                            String CSV_STUDENT_HEADER =
                                    String.format("%s%s", mContext.getString(R.string.title_name), splitter) +
                                    String.format("%s%s", mContext.getString(R.string.title_surname), splitter) +
                                    String.format("%s%s", mContext.getString(R.string.student_ident), splitter) +
                                    String.format("%s%s", mContext.getString(R.string.student_Address1), splitter) +
                                    String.format("%s%s", mContext.getString(R.string.student_Address2), splitter) +
                                    String.format("%s%s", mContext.getString(R.string.student_phone), splitter) +
                                    String.format("%s%s", mContext.getString(R.string.title_email), splitter) +
                                    String.format("%s%s", mContext.getString(R.string.student_birthday), splitter) +
                                    String.format("%s%s", mContext.getString(R.string.export_studentsReport_responsible1_name), splitter)+
                                    String.format("%s%s", mContext.getString(R.string.export_studentsReport_responsible1_phone), splitter) +
                                    String.format("%s%s", mContext.getString(R.string.export_studentsReport_responsible1_email), splitter) +
                                    String.format("%s%s", mContext.getString(R.string.export_studentsReport_responsible2_name), splitter) +
                                    String.format("%s%s", mContext.getString(R.string.export_studentsReport_responsible2_phone), splitter)+
                                    String.format("%s", mContext.getString(R.string.export_studentsReport_responsible2_email));

                            if (isPreview) {
                                // Each separator becomes a cell boundary: with ";" the header
                                // "Name;Surname" becomes "<th>Name</th><th>Surname</th>".
                                return String.format("<th>%s</th>", CSV_STUDENT_HEADER.replace(splitter, "</th><th>"));
                            }

                            return CSV_STUDENT_HEADER;
                        }

                        @Override
                        public Iterator<?> getIterator() {
                            return group.getStudents().iterator();
                        }

                        @Override
                        public String getRowData(Object obj) {

                            // Null fields are written as empty text.
                            String row = studentToRow((Student) obj);

                            if (isPreview) {
                                // Rows get the same split into cells, e.g. "Ann;Lee" with ";"
                                // becomes "<tr><td>Ann</td><td>Lee</td></tr>".
                                row = String.format("<tr><td>%s</td></tr>", row.replace(splitter, "</td><td>"));
                            }

                            return row;
                        }

                        // Fields come out in the header's order; emptyIfNull turns null into "",
                        // so a student with no phone gives two adjacent separators in that spot.
                        private String studentToRow(Student student) {
                            String row = String.format("%s%s", emptyIfNull(student.getName()), splitter);
                            row += String.format("%s%s", emptyIfNull(student.getSurname()), splitter);
                            row += String.format("%s%s", emptyIfNull(student.getIdent()), splitter);
                            row += String.format("%s%s", emptyIfNull(student.getAddress1()), splitter);
                            row += String.format("%s%s", emptyIfNull(student.getAddress2()), splitter);
                            row += String.format("%s%s", emptyIfNull(student.getPhone()), splitter);
                            row += String.format("%s%s", emptyIfNull(student.getEmail()), splitter);
                            row += String.format("%s%s", emptyIfNull(student.getBirthday()), splitter);
                            row += String.format("%s%s", emptyIfNull(student.getResponsible1Name()), splitter);
                            row += String.format("%s%s", emptyIfNull(student.getResponsible1Phone()), splitter);
                            row += String.format("%s%s", emptyIfNull(student.getResponsible1Email()), splitter);
                            row += String.format("%s%s", emptyIfNull(student.getResponsible2Name()), splitter);
                            row += String.format("%s%s", emptyIfNull(student.getResponsible2Phone()), splitter);
                            row += String.format("%s", emptyIfNull(student.getResponsible2Email()));
                            return row;
                        }

                    });
                } catch (IOException e) {
                    // Outside development mode the failure goes to Crashlytics, otherwise to the
                    // Android log; either way the task goes on to the zip step in file mode.
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    } else {
                        Log.e(DEBUG_TAG, e.getLocalizedMessage());
                    }
                }

                // A preview writes nothing to disk, so there is nothing to zip.
                if(!isPreview) {
                    files.add(fileName);
                    exportFilesToZip(files, pathZipFile);
                }

            }

            @Override
            public void onPostExecute() {
                // The dialog is closed first; then preview mode passes the accumulated HTML to the
                // callback, and file mode offers the zip for sharing.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if(isPreview && iPreviewCSVData != null) {
                    iPreviewCSVData.loadData(previewData);
                } else {
                    showNextActionDialog(pathZipFile);
                }
            }
        };

        // shutdown is requested right after execute, guarded by isShutdown; every export method in
        // this class ends with the same pair.
        additioAsyncTask.execute();
        if (!additioAsyncTask.isShutdown())
            additioAsyncTask.shutdown();
    }

    // totes les columnes amb data
    public void exportMarksData(final Group group, final String dateFormated, final String splitter, final IPreviewCSVData iPreviewCSVData) {
        // Produces one CSV per gradable tab, each with a student group per row and one column per
        // column config, and zips all of them together; a preview builds one HTML table per tab
        // instead.
        AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {
            private final ProgressDialog progressDialog = new ProgressDialog(mParent.getActivity(), R.style.ProgressDialog);
            private String pathZipFile;
            private List<String> files;

            @Override
            public void onPreExecute() {
                // Only the zip name is fixed up front; each tab's CSV name is built inside the
                // loop.
                this.pathZipFile = String.format("%s/%s-%s.zip", path.getAbsolutePath(), group.getTitle().replaceAll("\\W+", "_"), dateFormated);
                isPreview = iPreviewCSVData != null;

                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(isPreview ? mContext.getString(R.string.loading) : mContext.getString(R.string.msg_exporting));
                progressDialog.show();

                this.files = new ArrayList<>();
            }

            @Override
            public void doInBackground() {
                // A group not attached to the DAO session produces no files and no preview tables.
                if (!group.isAttachedInDAO()) return;
                group.resetStudentGroupList();

                // Assistance tabs are skipped, and so is any tab whose type is set and greater
                // than 1; a tab with a null type is kept.
                for (Tab tab : group.getTabList()) {

                    // Excluimos la tab de assistencias.
                    if (tab.getIsAssistance() != null && tab.getIsAssistance()) continue;

                    // Mostramos solo las pestañas normales.
                    // Existen más tipos de pestañas y algo que necesitemos debe contemplarse estos otros tipos que no son el normal (value > 1).
                    if (tab.getType() != null && (tab.getType() == null || tab.getType() > 1)) continue;

                    // The tab title and id are appended so tabs with the same title still get
                    // separate files: tab "Quiz 1" with id 42 gives "/Math_3_B_X-Quiz_1_42.csv",
                    // and a null title gives "/Math_3_B_X-_42.csv".
                    String fileName = String.format("/%s_%s", group.getTitle().replaceAll("\\W+", "_"), dateFormated);
                    fileName += String.format("-%s_%s.csv", tab.getTitle() != null
                            ? tab.getTitle().replaceAll("\\W+", "_") : "", tab.getId());

                    tab.resetColumnConfigList();
                    List<ColumnValue> columnValueList = tab.getColumnValueList(true);
                    // Indexed [column][row]: column is a config's position in
                    // getAllColumnConfigList and row a student group's position in
                    // getStudentGroupList, the same positions the row formatter later finds with
                    // indexOf.
                    TwoDimentionalArrayList mColumnValueGrid = new TwoDimentionalArrayList<ColumnValue>();
                    int column = 0;
                    // For each config and student group pair, the remaining values are scanned for
                    // the first one matching both ids; a match is stored and removed, so later
                    // scans get shorter. A pair without a value adds nothing. The cost is up to
                    // configs × student groups × values comparisons.
                    for (ColumnConfig columnConfig : tab.getAllColumnConfigList()) {
                        int row = 0;
                        for (StudentGroup studentGroup : group.getStudentGroupList()) {
                            Iterator<ColumnValue> iterator = columnValueList.iterator();
                            while (iterator.hasNext()) {
                                ColumnValue columnValue = iterator.next();
                                if (columnValue.getStudentGroupId() == studentGroup.getId() && columnValue.getColumnConfigId() == columnConfig.getId()) {
                                    mColumnValueGrid.addToInnerArray(column, row, columnValue);
                                    iterator.remove();
                                    break;
                                }
                            }
                            row++;
                        }
                        column++;
                    }

                    tab.resetColumnConfigList();

                    try {
                        exportData(fileName, new ExportDataHelper() {
                            @Override
                            public String getHeader() {
                                // Three fixed student columns, then one per config, written as
                                // "title - subtitle1" when subtitle1 is non-empty and as the bare
                                // title otherwise, e.g. "Exam - Term 1" or "Exam".
                                String CSV_STUDENT_HEADER =
                                        String.format("%s%s", mContext.getString(R.string.title_name), splitter) +
                                                String.format("%s%s", mContext.getString(R.string.title_surname), splitter) +
                                                String.format("%s", mContext.getString(R.string.student_ident));

                                for (ColumnConfig columnConfig : tab.getAllColumnConfigList()) {
                                    String subtitle = columnConfig.getSubtitle1() != null && !columnConfig.getSubtitle1().isEmpty()
                                            ? String.format(" - %s", columnConfig.getSubtitle1())
                                            : "";
                                    CSV_STUDENT_HEADER += String.format("%s%s%s", splitter, columnConfig.getTitle(), subtitle);
                                }

                                if (isPreview) {
                                    // In preview a bold title row comes before the header; its
                                    // colspan is the config count plus the three student columns,
                                    // so 5 configs give colspan 8.
                                    String tabTitle = String.format("<tr><td colspan='%s'><b>%s</b></td></tr>", tab.getAllColumnConfigList().size() + 3, tab.getTitle());
                                    CSV_STUDENT_HEADER = String.format("%s<th>%s</th>", tabTitle, CSV_STUDENT_HEADER.replace(splitter, "</th><th>"));
                                }
                                tab.resetColumnConfigList();
                                return CSV_STUDENT_HEADER;
                            }

                            @Override
                            public Iterator<?> getIterator() {
                                // Rows follow getStudentGroupList, the same order that set the
                                // grid's row positions.
                                return group.getStudentGroupList().iterator();
                            }

                            @Override
                            public String getRowData(Object obj) {
                                return studentGroupToRow((StudentGroup) obj);
                            }

                            private String studentGroupToRow(StudentGroup studentGroup) {
                                // Name and surname go through String.format as they are, so a null
                                // one becomes the text "null"; the preview branch below strips
                                // that text.
                                String row = String.format("%s%s", studentGroup.getStudent().getName(), splitter);
                                row += String.format("%s%s", studentGroup.getStudent().getSurname(), splitter);
                                row += String.format("%s", studentGroup.getStudent().getIdent() != null ? studentGroup.getStudent().getIdent() : "");

                                for (ColumnConfig columnConfig : tab.getAllColumnConfigList()) {
                                    // indexOf returns the first equal element's position, which
                                    // matches how the grid was filled.
                                    int colIdx = tab.getAllColumnConfigList().indexOf(columnConfig);
                                    int rowIdx = group.getStudentGroupList().indexOf(studentGroup);

                                    ColumnValue columnValue = null;
                                    // The bounds check turns a missing column, or a column with
                                    // fewer stored entries, into an empty cell instead of an
                                    // IndexOutOfBoundsException.
                                    if (mColumnValueGrid.size() > colIdx && ((ArrayList) mColumnValueGrid.get(colIdx)).size() > rowIdx) {
                                        columnValue = (ColumnValue) ((ArrayList) mColumnValueGrid.get(colIdx)).get(rowIdx);
                                    }

                                    if (columnValue == null) {
                                        // An empty cell still writes its separator so later cells
                                        // stay under the right header.
                                        row += String.format("%s%s", splitter, "");
                                        continue;
                                    }

                                    ColumnValueRepresentation valueRepresentation = ColumnValue.valueRepresentationFromColumnValue(mDaoSession, columnValue, false);
                                    String value = valueRepresentation.getStringValue();

                                    // En lugar del texto, ponemos el número
                                    if (columnValue.getIconNameValue() != null && valueRepresentation.getNumericValue() != null) {
                                        // This applies only when the value has an icon name and
                                        // the representation also has a numeric value; otherwise
                                        // the text from getStringValue is kept.
                                        value = valueRepresentation.getNumericValue().toString();
                                    }

                                    // Each config cell starts with the splitter because the ident
                                    // cell ends without one.
                                    row += String.format("%s%s", splitter, value);
                                }
                                tab.resetColumnConfigList();

                                if (isPreview) {
                                    row = String.format("<tr><td>%s</td></tr>", row.replace(splitter, "</td><td>").replace("null", ""));
                                }

                                return row;
                            }
                        });
                    } catch (IOException e) {
                        // A failure is recorded and the loop moves on to the next tab; that tab's
                        // file name is still added to the zip list.
                        if (!Constants.DEVELOPMENT_MODE) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        } else {
                            Log.e(DEBUG_TAG, e.getLocalizedMessage());
                        }
                    }

                    if (!isPreview) {
                        files.add(fileName);
                    }
                }

                // All tab CSVs go into one zip after the loop; in preview the tables stay in
                // previewData only.
                if (!isPreview) {
                    exportFilesToZip(files, pathZipFile);
                }
            }

            @Override
            public void onPostExecute() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (isPreview && iPreviewCSVData != null) {
                    iPreviewCSVData.loadData(previewData);
                } else {
                    showNextActionDialog(pathZipFile);
                }
            }
        };

        additioAsyncTask.execute();
        if (!additioAsyncTask.isShutdown())
            additioAsyncTask.shutdown();
    }

    /**
     * Writes one CSV for the group's attendance tab: three student columns, then one column per
     * attendance column config, with each recorded mark written as an inline PNG img tag.
     */
    public void exportAssistanceData(final Group group, final String dateFormated, final String splitter, final IPreviewCSVData iPreviewCSVData) {
        AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {
            private String fileName;
            private final ProgressDialog progressDialog = new ProgressDialog(mParent.getActivity(), R.style.ProgressDialog);
            private String pathZipFile;
            private List<String> files;

            @Override
            public void onPreExecute() {
                this.fileName = String.format("/%s_%s.csv", group.getTitle().replaceAll("\\W+", "_"), dateFormated);
                this.pathZipFile = String.format("%s/%s-%s.zip", path.getAbsolutePath(), group.getTitle().replaceAll("\\W+", "_"), dateFormated);
                isPreview = iPreviewCSVData != null;

                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(isPreview ? mContext.getString(R.string.loading) : mContext.getString(R.string.msg_exporting));
                progressDialog.show();

                this.files = new ArrayList<>();
            }

            @Override
            public void doInBackground() {
                // The same tab object serves the header and every row, so cell order matches
                // column order.
                final Tab tab = group.getAssistanceTab();

                try {
                    exportData(fileName, new ExportDataHelper() {
                        @Override
                        public String getHeader() {
                            String CSV_STUDENT_ASSISTANCE_HEADER =
                                    String.format("%s%s", mContext.getString(R.string.title_name), splitter) +
                                            String.format("%s%s", mContext.getString(R.string.title_surname), splitter) +
                                            String.format("%s", mContext.getString(R.string.student_ident));

                            tab.resetColumnConfigList();
                            for (ColumnConfig columnConfig : tab.getAllColumnConfigList()) {

                                // Each header cell is the title with the csv_replace_quote text
                                // turned into an apostrophe, then a space and subtitle1 or
                                // nothing; a config titled "Week 1" with no subtitle gives "Week 1
                                // " with a trailing space.
                                CSV_STUDENT_ASSISTANCE_HEADER += String.format("%s%s %s",
                                        splitter,
                                        columnConfig.getTitle().replace(mContext.getString(R.string.csv_replace_quote), "'"),
                                        columnConfig.getSubtitle1() != null ? columnConfig.getSubtitle1() : ""
                                );
                            }
                            tab.resetColumnConfigList();

                            if (isPreview) {
                                CSV_STUDENT_ASSISTANCE_HEADER = String.format("<th>%s</th>", CSV_STUDENT_ASSISTANCE_HEADER.replace(splitter, "</th><th>"));
                            }

                            return CSV_STUDENT_ASSISTANCE_HEADER;
                        }

                        @Override
                        public Iterator<?> getIterator() {
                            // Every student group gets a row, whether or not it has marks.
                            return group.getStudentGroupList().iterator();
                        }

                        @Override
                        public String getRowData(Object obj) {
                            return studentGroupAssistanceToRow((StudentGroup) obj);
                        }

                        private String studentGroupAssistanceToRow(StudentGroup studentGroup) {

                            String row = String.format("%s%s", studentGroup.getStudent().getName(), splitter);
                            row += String.format("%s%s", studentGroup.getStudent().getSurname(), splitter);
                            row += String.format("%s", studentGroup.getStudent().getIdent() != null ? studentGroup.getStudent().getIdent() : "");

                            for (ColumnConfig columnConfig : tab.getAllColumnConfigList()) {

                                // A missing value, or one without an icon name, writes only the
                                // separator, which keeps an empty cell in place.
                                ColumnValue columnValue = columnConfig.getColumnValueByStudentGroup(studentGroup);
                                if (columnValue == null || columnValue.getIconNameValue() == null) {
                                    row += splitter;
                                    continue;
                                }
                                String urlResource = columnValue.getIconNameValue();
                                // The icon name is resolved as a drawable by getDrawablePicture;
                                // any splitter inside the finished tag is hidden behind
                                // IMAGE_CHARACTER.
                                String imageTag = ("<img height='26px' src='" + getDrawablePicture(urlResource) + "'></img>").replace(splitter, IMAGE_CHARACTER);
                                row += String.format("%s%s", splitter, imageTag);
                            }
                            tab.resetColumnConfigList();

                            if (isPreview) {
                                // The order matters: splitting on the splitter has to run before
                                // the placeholder is turned back into the splitter, or the data
                                // URI would be cut into cells. The placeholder is restored only in
                                // this preview branch.
                                row = String.format("<tr><td>%s</td></tr>",
                                        row.replace(splitter, "</td><td>")
                                                .replace("null", "")
                                                .replace(IMAGE_CHARACTER, splitter)
                                );
                            }

                            return row;
                        }

                    });
                } catch (IOException e) {
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    } else {
                        Log.e(DEBUG_TAG, e.getLocalizedMessage());
                    }
                }
                if(!isPreview) {
                    files.add(fileName);
                    exportFilesToZip(files, pathZipFile);
                }
            }

            @Override
            public void onPostExecute() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if(isPreview && iPreviewCSVData != null) {
                    iPreviewCSVData.loadData(previewData);
                } else {
                    showNextActionDialog(pathZipFile);
                }
            }
        };

        additioAsyncTask.execute();
        if (!additioAsyncTask.isShutdown())
            additioAsyncTask.shutdown();
    }

    // todas las ausencias qe no sean PRESENT
    public void exportAttendanceAnomaliesData(final Group group, final String dateFormated, final String splitter, final IPreviewCSVData iPreviewCSVData) {
        // Works like the attendance export but narrowed twice: only columns where
        // columnHasAssistanceAnomalies reports an anomaly become columns, and only student groups
        // with some mark other than the present one become rows.
        AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {
            private String fileName;
            private final ProgressDialog progressDialog = new ProgressDialog(mParent.getActivity(), R.style.ProgressDialog);
            private String pathZipFile;
            private List<String> files;

            @Override
            public void onPreExecute() {
                this.fileName = String.format("/%s_%s.csv", group.getTitle().replaceAll("\\W+", "_"), dateFormated);
                this.pathZipFile = String.format("%s/%s-%s.zip", path.getAbsolutePath(), group.getTitle().replaceAll("\\W+", "_"), dateFormated);
                isPreview = iPreviewCSVData != null;

                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(isPreview ? mContext.getString(R.string.loading) : mContext.getString(R.string.msg_exporting));
                progressDialog.show();

                this.files = new ArrayList<>();
            }

            @Override
            public void doInBackground() {

                final Tab tab = group.getAssistanceTab();
                // Pre-filters the rows; the row formatter below also returns "" for a group with
                // no non-present icon, which exportData then skips in file mode.
                final List<StudentGroup> groupsFiltered = getGroupStudentsWithAssistanceAnomalies(group, tab);
                try {
                    exportData(fileName, new ExportDataHelper() {
                        @Override
                        public String getHeader() {

                            String CSV_STUDENT_ASSISTANCE_ANOMALIES_HEADER =
                                    String.format("%s%s", mContext.getString(R.string.title_name), splitter) +
                                            String.format("%s%s", mContext.getString(R.string.title_surname), splitter) +
                                            String.format("%s", mContext.getString(R.string.student_ident));

                            tab.resetColumnConfigList();
                            Boolean hasAnomaly = false;
                            // The present mark is the default value of the attendance MarkType;
                            // with no MarkType or no default value, imagePresent stays "".
                            MarkType markType = MarkType.getAssistanceMarkType(((AppCommons) mContext.getApplicationContext()).getDaoSession());
                            String imagePresent = "";
                            if (markType != null && markType.getDefaultValue() != null) {
                                imagePresent = markType.getDefaultValue();
                            }
                            // Header and rows apply columnHasAssistanceAnomalies with the same
                            // imagePresent for each config, so both keep the same columns and
                            // cells line up.
                            for (ColumnConfig columnConfig : tab.getAllColumnConfigList()) {
                                hasAnomaly = columnConfig.columnHasAssistanceAnomalies(imagePresent);
                                if (hasAnomaly) {
                                    CSV_STUDENT_ASSISTANCE_ANOMALIES_HEADER += String.format("%s%s %s",
                                            splitter,
                                            columnConfig.getTitle().replace(mContext.getString(R.string.csv_replace_quote), "'"),
                                            columnConfig.getSubtitle1() != null ? columnConfig.getSubtitle1() : ""
                                    );
                                }
                            }
                            tab.resetColumnConfigList();

                            if (isPreview) {
                                CSV_STUDENT_ASSISTANCE_ANOMALIES_HEADER = String.format("<th>%s</th>", CSV_STUDENT_ASSISTANCE_ANOMALIES_HEADER.replace(splitter, "</th><th>"));
                            }

                            return CSV_STUDENT_ASSISTANCE_ANOMALIES_HEADER;
                        }

                        @Override
                        public Iterator<?> getIterator() {
                            // Iterates the list built by getGroupStudentsWithAssistanceAnomalies,
                            // not the whole group.
                            return groupsFiltered.iterator();
                        }

                        @Override
                        public String getRowData(Object obj) {
                            return studentGroupAssistanceAnomalieToRow((StudentGroup) obj);
                        }

                        private String studentGroupAssistanceAnomalieToRow(StudentGroup studentGroup) {

                            String row = String.format("%s%s", studentGroup.getStudent().getName(), splitter);
                            row += String.format("%s%s", studentGroup.getStudent().getSurname(), splitter);
                            row += String.format("%s", studentGroup.getStudent().getIdent() != null ? studentGroup.getStudent().getIdent() : "");

                            Boolean hasAnomaly = false;
                            Boolean hasAnyAnomaly = false;

                            MarkType markType = MarkType.getAssistanceMarkType(((AppCommons) mContext.getApplicationContext()).getDaoSession());
                            // When imagePresent stays "", any non-null icon name differs from it
                            // and counts as an anomaly below.
                            String imagePresent = "";
                            if (markType != null && markType.getDefaultValue() != null) {
                                imagePresent = markType.getDefaultValue();
                            }
                            for (ColumnConfig columnConfig : tab.getAllColumnConfigList()) {
                                hasAnomaly = columnConfig.columnHasAssistanceAnomalies(imagePresent);
                                ColumnValue columnValue = columnConfig.getColumnValueByStudentGroup(studentGroup);
                                // A missing or icon-less value still writes a separator, but only
                                // in a kept column, so the row matches the header.
                                if (columnValue == null || columnValue.getIconNameValue() == null) {
                                    if (hasAnomaly) {
                                        row += splitter;
                                    }
                                    continue;
                                }
                                String imageTag = "";
                                // A present mark leaves the cell empty, and any other icon becomes
                                // an img tag and flags the row. Example: C1 is kept and C2 is not;
                                // a student absent in C1 and present in C2 gives name, surname,
                                // ident and one img cell.
                                if (!columnValue.getIconNameValue().equals(imagePresent)) {
                                    hasAnyAnomaly = true;
                                    String urlResource = columnValue.getIconNameValue();
                                    imageTag = ("<img height='26px' src='" + getDrawablePicture(urlResource) + "'></img>").replace(splitter, IMAGE_CHARACTER);
                                }
                                if (hasAnomaly) {
                                    row += String.format("%s%s", splitter, imageTag);
                                }
                            }
                            tab.resetColumnConfigList();

                            if (isPreview) {
                                row = String.format("<tr><td>%s</td></tr>",
                                        row.replace(splitter, "</td><td>")
                                                .replace("null", "")
                                                .replace(IMAGE_CHARACTER, splitter)
                                );
                            }
                            // A row with only present marks returns "", which exportData skips in
                            // file mode and which adds nothing to previewData.
                            return hasAnyAnomaly ? row : "";
                        }

                    });
                } catch (IOException e) {
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    } else {
                        Log.e(DEBUG_TAG, e.getLocalizedMessage());
                    }
                }
                if(!isPreview) {
                    files.add(fileName);
                    exportFilesToZip(files, pathZipFile);
                }
            }

            @Override
            public void onPostExecute() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if(isPreview && iPreviewCSVData != null) {
                    iPreviewCSVData.loadData(previewData);
                } else {
                    showNextActionDialog(pathZipFile);
                }
            }
        };

        additioAsyncTask.execute();
        if (!additioAsyncTask.isShutdown())
            additioAsyncTask.shutdown();
    }


    /**
     * Writes one table: the header from getHeader, then one row per element of getIterator
     * formatted by getRowData. File mode creates path/fileName (FileOutputStream truncates an
     * existing file) and writes through an encoder in this.encoding that puts ENCODING_REPLACE in
     * place of unencodable or malformed input. Preview mode appends the CSS, an opening table tag
     * and the header to previewData. getHeader runs before any file is opened, and errors from
     * single rows are caught per row.
     */
    private void exportData(String fileName, ExportDataHelper exportDataHelper) throws IOException {
        String header = exportDataHelper.getHeader();

        File file = null;
        FileOutputStream fileOutputStream = null;
        OutputStreamWriter outputStreamWriter = null;
        try {
        if (!isPreview) {
            file = new File(path, fileName);
            file.createNewFile();

            fileOutputStream = new FileOutputStream(file);

            CharsetEncoder encoder = Charset.forName(this.encoding).newEncoder();
            encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
            encoder.onMalformedInput(CodingErrorAction.REPLACE);
            encoder.replaceWith(ENCODING_REPLACE.getBytes(this.encoding));

            Charset.forName(this.encoding).encode(header);

            outputStreamWriter = new OutputStreamWriter(fileOutputStream, encoder);
            // The byte order mark is written only for exactly "utf-8"; "UTF-8" or another spelling
            // gets none, since equals is case-sensitive.
            if (this.encoding.equals(ENCODING_UTF8)) {
                outputStreamWriter.append('\ufeff');
            }
            outputStreamWriter.append(header);
            // Header and rows end with "\n" only.
            outputStreamWriter.append("\n");

        } else {
            previewData.append(String.format("%s<table class='gridtable'>%s", tableStyle, header));

        }

        Iterator<?> iterator = exportDataHelper.getIterator();

        while (iterator.hasNext()) {
            String row = exportDataHelper.getRowData(iterator.next());
            try {
                if (!isPreview) {
                    Charset.forName(this.encoding).encode(row);
                    // An empty row, as returned for a student without anomalies, is skipped so the
                    // file gets no blank line.
                    if (!row.equals("")) {
                        outputStreamWriter.append(row);
                        outputStreamWriter.append("\n");
                    }
                } else {
                    previewData.append(row);
                }
            } catch (Exception e) {
                if (!Constants.DEVELOPMENT_MODE) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                } else {
                    Log.e(DEBUG_TAG, e.getLocalizedMessage());
                }
            }
        }
        if (isPreview) {
            // Closes this table; "</br>" separates it from the next table, as when the marks
            // export appends one per tab.
            previewData.append("</table></br>");
        }

        } finally {
            // Closing the writer first lets its encoder flush buffered text into the stream; the
            // stream close that follows covers the case where the writer was never created, such
            // as when Charset.forName throws.
            if (outputStreamWriter != null) {
                outputStreamWriter.close();
            }
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }

    }

    /**
     * exportData calls getHeader once, then getIterator once, then getRowData for each element in
     * iterator order.
     */
    private interface ExportDataHelper {
        String getHeader();

        Iterator<?> getIterator();

        String getRowData(Object object);
    }

    /**
     * Receives the whole accumulated previewData from onPostExecute.
     */
    public interface IPreviewCSVData {
        void loadData(StringBuilder previewData);
    }

    /**
     * Turns each CSV name into an absolute path under path and passes the paths to ZipManager.zip.
     * The CSVs are deleted afterwards whether or not zipping succeeded; a zip failure is recorded
     * to Crashlytics only outside development mode and is not logged otherwise.
     */
    private void exportFilesToZip(List<String> files, String pathZipFile) {
        String[] filesCsvToZip = new String[files.size()];
        for (int i = 0; i < files.size(); i++) {
            String file = files.get(i);
            File path = new File(this.path, file);

            filesCsvToZip[i] = path.getAbsolutePath();
        }

        try {
            ZipManager.zip(filesCsvToZip, pathZipFile);
        } catch (IOException e) {
            if (!Constants.DEVELOPMENT_MODE) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // We erase the cvs files created for zipping
        for (int i = 0; i < files.size(); i++) {
            String file = files.get(i);
            // path here is the field again, because the local path of the first loop is scoped to
            // that loop.
            new File(path, file).delete();
        }
    }

    /**
     * Shares the zip through a FileProvider content URI with authority "<package>.fileprovider";
     * getUriForFile throws IllegalArgumentException unless that provider is set up to cover the
     * exports directory.
     */
    private void showNextActionDialog(String pathZipFile) {
        File file = new File(pathZipFile);
        Uri path = FileProvider.getUriForFile(mContext, this.mContext.getApplicationContext() .getPackageName() + ".fileprovider", file);

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Report");
        intent.putExtra(Intent.EXTRA_STREAM, path);

        // When Helper.getIsChromium is false, the chooser opens at once with type application/zip;
        // otherwise a CustomAlertDialog shows a message first and the chooser, with type
        // message/rfc822, opens only from its neutral button. In both cases nothing starts unless
        // mParent is visible.
        if (!Helper.getIsChromium(mContext)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setType("application/zip");
            if (mParent.isVisible()) {
                mParent.startActivity(
                        Intent.createChooser(intent,
                                "Email:"));
            }
        } else {

            intent.setType("message/rfc822");
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Any other button starts nothing.
                    if (which == DialogInterface.BUTTON_NEUTRAL) {
                        if (mParent.isVisible()) {
                            mParent.startActivity(
                                    Intent.createChooser(intent,
                                            "Email:"));
                        }
                    }
                }
            };
            new CustomAlertDialog(mParent, dialogClickListener).showMessageDialog(mContext.getString(R.string.chromium_email_attachments));
        }
    }

    /**
     * Collects each student group that has at least one attendance value whose text differs from
     * the assistance_present string; null values are not counted. A group is added once per such
     * column, then the LinkedHashSet keeps one copy in first-seen order, so A, A, B becomes A, B.
     */
    private List<StudentGroup> getGroupStudentsWithAssistanceAnomalies(Group group, Tab tab) {
        String imagePresent = mContext.getString(R.string.assistance_present);
        List<StudentGroup> filterRows = new ArrayList<StudentGroup>();
        for (StudentGroup studentGroup : group.getStudentGroupList()) {
            for (ColumnConfig columnConfig : tab.getAllColumnConfigList()) {
                ColumnValue columnValue = columnConfig.getColumnValueByStudentGroup(studentGroup);
                if (columnValue != null && !imagePresent.equals(columnValue.getTextValue())) {
                    filterRows.add(studentGroup);
                }
            }
        }
        Set<StudentGroup> studentGroupSet = new LinkedHashSet<>();
        studentGroupSet.addAll(filterRows);
        filterRows.clear();
        filterRows.addAll(studentGroupSet);
        return filterRows;
    }


    /**
     * Handles Student fields of any type; a non-null value becomes its String.valueOf text.
     */
    private static String emptyIfNull(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Returns a PNG data URI for the drawable named resourceName, or "" when getIdentifier finds
     * no such drawable and returns 0, which leaves the img tag with an empty src.
     */
    private String getDrawablePicture(String resourceName) {
        // Gets the image from the drawable
        int imgId = mContext.getResources().getIdentifier(resourceName, "drawable", mContext.getPackageName());
        if(imgId > 0) {
            Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(), imgId);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Encodes the image as PNG
            bm.compress(Bitmap.CompressFormat.PNG, 0 /* Ignored for PNGs */, baos);
            byte[] bitmapData = baos.toByteArray();
            // Base64.NO_WRAP keeps the encoded text on one line inside the data URI.
            String code = Base64.encodeToString(bitmapData, Base64.NO_WRAP);
            return "data:image/png;base64," + code;
        }
        return "";
    }

}
