/*
 * Builds HTML reports in a StringBuilder and hands it to a caller's IPreviewReportData listener.
 * Each public method starts an AdditioAsyncTask. Its onPreExecute shows a progress dialog the user
 * cannot cancel, its doInBackground appends a style block and the report markup, and its
 * onPostExecute dismisses the dialog and passes the builder to the listener. previewClassDiaryData
 * renders a two-column table of diary notes. previewStudentReportData renders, for each enabled
 * flag, a student's personal data, marks, an attendance summary and annotations, reading models
 * through the application's DaoSession. Both methods append to the same builder, which is never
 * cleared, so a second call on one instance adds its output after the first.
 */
package com.melsavik.domain;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import androidx.fragment.app.Fragment;

import com.melsavik.additio.R;
import com.melsavik.custom.ColumnValueRepresentation;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.ImageHelper;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.MarkType;
import com.melsavik.model.MarkTypeValue;
import com.melsavik.model.Note;
import com.melsavik.model.Student;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.Tab;
import com.google.common.base.Strings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Each instance is tied to one Context and one Fragment; the progress dialogs are built from the
 * Fragment's activity at the moment a preview method is called.
 */
public class HtmlReportPreview {

    /**
     * Supplies string resources, the resource locale for date formatting, drawable lookups and the
     * application context that is cast to AppCommons.
     */
    private Context mContext;
    private Fragment mParent;

    /**
     * Output buffer written by every section method and handed to the listener as this same
     * object; nothing resets it, so content accumulates across calls on one instance.
     */
    private StringBuilder previewData;

    /**
     * CSS for the class diary table: a large day number and date in the first cell, set off from
     * the note cell by a thick right border.
     */
    private String htmlStyle = "<style type='text/css'>" +
            "p.title { font-size: 14pt; font-weight:bold;}" +
            "p.title_day { font-size: 29pt; font-weight:bold;padding:0px; margin-bottom:0px}" +
            "p.title_date {margin-top:0px;}" +
            "p.title_note { font-size: 19pt; font-weight:bold;}" +
            "table tr td {padding-top: 10px;padding-bottom: 20px; padding-left: 20px; padding-right: 20px; vertical-align:top;}" +
            "table td:first-child {border-right: 4px solid black; vertical-align:top; text-align:center;padding-bottom: 20px;}" +
            "</style>";

    /**
     * CSS for the student report: header classes used by the three header helpers, mark_title and
     * mark_value boxes for the marks grid, whose -1px margins make neighbouring 1px borders
     * overlap into one line, table borders for the attendance table, and left and right column
     * blocks for personal data.
     */
    private String htmlStyle2 = "<style type='text/css'>" +
            "p.header { font-size: 16pt; font-weight:bold; text-align:center;}" +
            "p.header2 { font-size: 13pt; font-weight:bold; text-decoration: underline;}" +
            "p.header3 { font-size: 12pt; font-weight:bold;}" +
            "div.mark_title_header {background-color:#FFFFFF;font-size:11pt;border-style: solid;border-width:1px;height:30px;line-height:30px;text-align:center; padding:5px; font-weight: bold;margin-left:-1px;}" +
            "div.mark_value_header {font-weight:bold;text-align:right;margin-top:-1px;}" +
            "div.mark_title {background-color:#FFFFFF;overflow:hidden;font-size:11pt;border-style:solid;border-width:1px;height:30px;line-height:30px;text-align:center; padding:5px; font-weight: bold;margin-left:-1px;}" +
            "div.mark_value {text-align:center;font-weight: normal; margin-top:-1px;}" +
            "table{border-spacing: 0px; border-collapse: separate;}" +
            "table, th, td{ border:1px solid #000000; }" +
            "td{text-align:center;padding:5px;height:30px}" +
            "div.left_column{display:inline-block; width:160px; padding:10px;text-align:center; vertical-align:top;}" +
            "div.right_column{display:inline-block;vertical-align:top}" +
            "div.column_block{border-left: 3px solid #ee2e4b; padding:5px;margin-bottom:10px;font-size:12pt;}" +
            "</style>";

    /**
     * Resolved once in the constructor; the attendance and annotation sections fetch the session
     * from the application context again instead of reading this field.
     */
    private DaoSession mDaoSession;

    /**
     * The application context must be an AppCommons, otherwise the cast below throws
     * ClassCastException.
     */
    public HtmlReportPreview(Context context, Fragment parent){

        mContext = context;
        mParent = parent;
        previewData = new StringBuilder();

        mDaoSession = ((AppCommons) mContext.getApplicationContext()).getDaoSession();

    }

    /**
     * Receives previewData itself rather than a copy, so later appends to this instance also show
     * up in the builder the listener holds.
     */
    public interface IPreviewReportData{
        void loadData(StringBuilder data);
    }

    /**
     * Encodes HTML special characters with TextUtils.htmlEncode; null passes through as null,
     * which String.format or concatenation then prints as the text "null".
     */
    private static String escapeHtml(String text) {
        return text != null ? TextUtils.htmlEncode(text) : null;
    }

    /**
     * Notes are rendered in the order of the given list. Each note's HTML text is inserted as is,
     * unlike the title, so it keeps its markup. An empty list produces the title and an empty
     * table.
     */
    public void previewClassDiaryData(final String groupTitle, final List<Note> notes, final IPreviewReportData listener){

        AdditioAsyncTask task = new AdditioAsyncTask(){
            // Created when the task object is built, which happens during the call to this method,
            // so the Fragment must have an activity at that time.
            private final ProgressDialog progressDialog = new ProgressDialog(mParent.getActivity(), R.style.ProgressDialog);

            @Override
            public void onPreExecute(){
                // Both flags keep the dialog up until onPostExecute dismisses it; neither a touch
                // outside nor the back key closes it.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);

                progressDialog.setMessage(mContext.getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {

                try {
                    // The style block must precede the markup so that the title, title_day,
                    // title_date and title_note classes below are styled.
                    previewData.append(htmlStyle);
                    // The report_groupDiary_title resource is a format string whose placeholder
                    // takes the escaped group title.
                    String reportTitle = String.format(mContext.getResources().getString(R.string.report_groupDiary_title), escapeHtml(groupTitle));
                    previewData.append(String.format("<p class='title'>%s</p>", reportTitle));

                    // All three formatters use the resource locale for day and month names. They
                    // are set to UTC below, so each part comes from the UTC calendar day of the
                    // date, whatever the device's time zone.
                    SimpleDateFormat dayFormat = new SimpleDateFormat("dd", mContext.getResources().getConfiguration().locale);
                    SimpleDateFormat dayNameFormat = new SimpleDateFormat("EEEE", mContext.getResources().getConfiguration().locale);
                    SimpleDateFormat monthFormat = new SimpleDateFormat("MMM yyyy", mContext.getResources().getConfiguration().locale);

                    dayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    dayNameFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    monthFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                    previewData.append("<table cellspacing='10'>");
                    for (Note note : notes) {
                        // The "dd" pattern yields a zero-padded string such as "07"; parsing it to
                        // int drops the padding, so %d prints 7.
                        int day = Integer.parseInt(dayFormat.format(note.getDiaryDate()));
                        String dayName = dayNameFormat.format(note.getDiaryDate());
                        String month = monthFormat.format(note.getDiaryDate());
                        String noteTitle = escapeHtml(note.getTitle());
                        // Inserted without escapeHtml, so whatever markup the note holds is
                        // rendered by the viewer.
                        String noteText = note.getHtmlText();
                        previewData.append("<tr>");
                        // First cell: the day number on its own line, then the weekday name, a
                        // line break and the abbreviated month with the year.
                        previewData.append(String.format("<td><p class='title_day'>%d</p><p class='title_date'>%s</br>%s</p></td>", day, dayName, month));
                        previewData.append(String.format("<td><p class='title_note'><b>%s</b></p><p>%s</p></td>", noteTitle, noteText));
                        previewData.append("</tr>");
                    }
                    // The trailing break separates the table from anything appended to the builder
                    // later.
                    previewData.append("</table></br>");
                }

                catch (Exception e) {
                    // A failure stops further appends but is not rethrown, so onPostExecute still
                    // delivers the partial markup. The exception is recorded in Crashlytics only
                    // outside development mode.
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }

            @Override
            public void onPostExecute(){
                // Dismisses only a dialog that is still showing, so calling dismiss on a hidden
                // dialog is avoided.
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }

                // A null listener is allowed; the builder is still filled but nobody receives it.
                if(listener != null){
                    listener.loadData(previewData);
                }
            }
        };
        task.execute();
        // shutdown is requested right after execute unless the task already reports being shut
        // down; the same sequence ends the student report method.
        if(!task.isShutdown()){
            task.shutdown();
        }
    }

    /**
     * The Boolean flags are unboxed in the if tests, so a null flag throws and ends the report
     * inside the outer try. minDate and maxDate may be null and only affect the attendance
     * section. includeAllGroups switches each section between all of the student's groups and only
     * the group of studentGroup.
     */
    public void previewStudentReportData( final IPreviewReportData listener, final StudentGroup studentGroup, final Date minDate, final Date maxDate, final Boolean includePersonalData, final Boolean includeMarks, final Boolean includeAttendance, final Boolean includeNotes, final Boolean includeAllGroups){

        AdditioAsyncTask task = new AdditioAsyncTask(){
            private final ProgressDialog progressDialog = new ProgressDialog(mParent.getActivity(), R.style.ProgressDialog);

            @Override
            public void onPreExecute(){
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);

                progressDialog.setMessage(mContext.getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {

                try {
                    previewData.append(htmlStyle2);

                    // Every included section repeats the student title header. Only the first one
                    // appended skips the 50px spacer paragraph, so the report does not start with
                    // blank space.
                    boolean isFirst = true;

                    Student student = studentGroup.getStudent();

                    // The order of these four blocks fixes the section order in the report:
                    // personal data, marks, attendance, then annotations.
                    if(includePersonalData){
                        addStudentReportHeader(student, isFirst);
                        isFirst = false;

                        // Each section has its own try, so a failure in one still lets the later
                        // sections render. Markup the failed section appended before throwing
                        // stays in the builder.
                        try{
                            addStudentInfo(studentGroup);
                        }catch (Exception e){
                            if (!Constants.DEVELOPMENT_MODE) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }

                    if(includeMarks){
                        addStudentReportHeader(student, isFirst);
                        isFirst = false;

                        // The sub-header is a resource string with a colon appended;
                        // addReportSubHeader does not escape it.
                        addReportSubHeader(mContext.getResources().getString(R.string.settings_exportData_exportables_marks) + ":");

                        try{
                            addStudentMarks(studentGroup, includeAllGroups);
                        }catch (Exception e){
                            if (!Constants.DEVELOPMENT_MODE) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }

                    if(includeAttendance){
                        addStudentReportHeader(student, isFirst);
                        isFirst = false;

                        addReportSubHeader(mContext.getResources().getString(R.string.report_student_attendance) + ":");

                        try{
                            addStudentAttendance(studentGroup, includeAllGroups, minDate, maxDate);
                        }catch (Exception e){
                            if (!Constants.DEVELOPMENT_MODE) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }

                    if(includeNotes){
                        addStudentReportHeader(student, isFirst);
                        isFirst = false;

                        addReportSubHeader(mContext.getResources().getString(R.string.report_student_annotations) + ":");

                        try{
                            addStudentAnnotation(studentGroup, includeAllGroups);
                        }catch (Exception e){
                            if (!Constants.DEVELOPMENT_MODE) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }

                    // The bottom spacer is appended after all sections, even when every flag is
                    // false, which leaves only the style block and this spacer.
                    previewData.append("<p style='height:40px;'></p>");
                }

                catch (Exception e) {
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }

            @Override
            public void onPostExecute(){
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }

                if(listener != null){
                    listener.loadData(previewData);
                }
            }

            // The report_studentReport_title format string takes the escaped "name surname" text;
            // a null name or surname appears as "null" because the concatenation happens before
            // escaping.
            private void addStudentReportHeader(Student student, Boolean isFirst){
                String reportHeader = String.format(mContext.getResources().getString(R.string.report_studentReport_title), escapeHtml(student.getName() + " " + student.getSurname()));
                addReportHeader(reportHeader, isFirst);
            }

            // Callers pass a primitive boolean that is boxed here and unboxed in the test, so it
            // is never null on this path.
            private void addReportHeader(String text, Boolean isFirst){
                if (isFirst) {
                    previewData.append(String.format("<p class='header'>%s</p>", text));
                } else {
                    previewData.append(String.format("<p style='height:50px'></p><p class='header'>%s</p>", text));
                }
            }

            private void addReportSubHeader(String text){
                previewData.append(String.format("<p class='header2'>%s</p>", text));
            }

            private void addReportThirdHeader(String text){
                previewData.append(String.format("<p class='header3'>%s</p>", text));
            }

            // Lays out the picture in a left column and, in a right column, the bold name followed
            // by three field blocks: general data, first responsible and second responsible. The
            // same list is filled, passed to addStudentReportFields, which reads it completely,
            // and then cleared before the next block.
            private void addStudentInfo(StudentGroup studentGroup){

                Student student = studentGroup.getStudent();

                ArrayList<Map.Entry<String, String>> map = new ArrayList<>();

                previewData.append("<div class='left_column'>");
                // The src is a data URI, either the encoded student picture or the placeholder
                // drawable, so the HTML needs no external files.
                previewData.append("<img style='width:110px' src='" + getStudentPictureInputStream(student) + "' />");
                previewData.append("</div>");

                previewData.append("<div class='right_column'>");
                // The name block removes the column_block border through an inline style, so only
                // the field blocks below get the left border.
                previewData.append("<div class='column_block' style='border: 0px;font-weight:bold;font-size:14pt;'>" + escapeHtml(student.getName() + " " + student.getSurname()) + "</div>");

                java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(mContext);
                // The birthday uses the device's short date format; a null birthday, or one whose
                // toString is empty, gives an empty value.
                map.add(new AbstractMap.SimpleEntry<>(mContext.getResources().getString(R.string.student_birthday), (student.getBirthday() != null && !student.getBirthday().toString().isEmpty()) ? dateFormat.format(student.getBirthday()) : "" ));
                map.add(new AbstractMap.SimpleEntry<>(mContext.getResources().getString(R.string.student_ident), student.getIdent()));
                map.add(new AbstractMap.SimpleEntry<>(mContext.getResources().getString(R.string.student_phone), student.getPhone()));
                map.add(new AbstractMap.SimpleEntry<>(mContext.getResources().getString(R.string.title_email), student.getEmail()));
                map.add(new AbstractMap.SimpleEntry<>(mContext.getResources().getString(R.string.student_Address1), student.getAddress1()));
                map.add(new AbstractMap.SimpleEntry<>(mContext.getResources().getString(R.string.student_Address2), student.getAddress2()));
                // The groups row lists the student's groups through getOrderedGroupsString with
                // the same null and false arguments as the getOrderedGroups calls in the later
                // sections.
                map.add(new AbstractMap.SimpleEntry<>(mContext.getResources().getString(R.string.menu_group), student.getOrderedGroupsString(mDaoSession, null, false)));
                map.add(new AbstractMap.SimpleEntry<>(mContext.getResources().getString(R.string.student_comments), student.getComments()));
                addStudentReportFields(student, map);
                map.clear();

                // The responsible rows reuse the phone and email labels of the general block and
                // are set apart only by the first row's heading label.
                map.add(new AbstractMap.SimpleEntry<>(mContext.getResources().getString(R.string.student_responsible1Data), student.getResponsible1Name()));
                map.add(new AbstractMap.SimpleEntry<>(mContext.getResources().getString(R.string.student_phone), student.getResponsible1Phone()));
                map.add(new AbstractMap.SimpleEntry<>(mContext.getResources().getString(R.string.title_email), student.getResponsible1Email()));
                addStudentReportFields(student, map);
                map.clear();

                map.add(new AbstractMap.SimpleEntry<>(mContext.getResources().getString(R.string.student_responsible2Data), student.getResponsible2Name()));
                map.add(new AbstractMap.SimpleEntry<>(mContext.getResources().getString(R.string.student_phone), student.getResponsible2Phone()));
                map.add(new AbstractMap.SimpleEntry<>(mContext.getResources().getString(R.string.title_email), student.getResponsible2Email()));
                addStudentReportFields(student, map);

                previewData.append("</div>");
            }

            // Despite its name, the method returns a data URI string. A stored picture is decoded,
            // drawn round with a border in the given color and encoded as PNG; Android ignores the
            // quality argument for PNG because it is lossless.
            private String getStudentPictureInputStream(Student student){
                String pictureInputStream = "";

                if(student.getPicture() != null){

                    Bitmap finalBitmap = ImageHelper.byteArrayToBitmap(student.getPicture());
                    Bitmap bitMapWithBorder = ImageHelper.getRoundBitmapWithBorder(finalBitmap, ImageHelper.getRGBColor("ee2e4b"));

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitMapWithBorder.compress(Bitmap.CompressFormat.PNG, 0, stream);
                    byte[] byteArray = stream.toByteArray();

                    // Base64.DEFAULT wraps the encoded text into lines, so the URI contains
                    // newline characters.
                    pictureInputStream = "data:image/png;base64," + Base64.encodeToString(byteArray, Base64.DEFAULT);

                } else {
                    pictureInputStream = getDrawablePicture("student_image_placeholder");
                }

                return pictureInputStream;
            }

            // Looks up a drawable by its resource name at runtime; getIdentifier returns 0 for an
            // unknown name, and the method then returns an empty string, leaving the img src
            // empty. Icon names from stored values and mark types are passed here, so they must
            // match drawable names in the app.
            private String getDrawablePicture(String filename){

                int resourceId = mContext.getResources().getIdentifier(filename, "drawable", mContext.getPackageName());

                if(resourceId > 0){
                    Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), resourceId);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
                    byte[] byteArray = stream.toByteArray();

                    return "data:image/png;base64," + Base64.encodeToString(byteArray, Base64.DEFAULT);
                }
                return "";
            }

            // Keys are inserted without escaping, while values are escaped. A null value becomes
            // an empty div, so every label appears even when it has no data.
            private void addStudentReportFields(Student student, ArrayList<Map.Entry<String, String>> list){
                previewData.append("<div class='column_block'>");
                for (Map.Entry<String, String> entry : list) {
                    previewData.append("<div style='font-weight:bold;padding:5px;'>" + entry.getKey() + "</div>");
                    previewData.append("<div style='padding:5px;margin-bottom:10px'>" + (entry.getValue() != null ? escapeHtml(entry.getValue()) : "") + "</div>");
                }
                previewData.append("</div>");
            }

            // Renders, for each group, a heading and then one row per regular tab: a label box
            // with the tab title, followed by a title-over-value box for each visible column that
            // has a value for the student.
            private void addStudentMarks(StudentGroup studentGroup, Boolean includeChildren){
                ArrayList<Group> groups = new ArrayList<>();

                if(includeChildren){
                    // The list from getOrderedGroups is used as returned, so the isEnabled test
                    // below applies only to the single-group case; archived groups are skipped in
                    // both cases.
                    groups = studentGroup.getStudent().getOrderedGroups(mDaoSession, null, false);
                }
                else{
                    Group currentGroup = studentGroup.getGroup();
                    if(currentGroup.isEnabled()) {
                        groups.add(currentGroup);
                    }
                }

                for(Group group : groups){

                    // Archived groups are skipped without a heading.
                    if(group.isArchived()) continue;

                    addReportThirdHeader(escapeHtml(group.getTitle()));

                    for (Tab tab : group.getTabList()) {

                        // Attendance tabs and tabs whose type is above 1 are skipped; a null flag
                        // or a null type does not exclude the tab.
                        if((tab.getIsAssistance() != null && tab.getIsAssistance()) || (tab.getType() != null && tab.getType() != null && tab.getType() > 1)){
                            continue;
                        }

                        // Tabs with no columns get no row, and their column list is reset as on
                        // the normal path below.
                        if(tab.getAllColumnConfigList().size() < 1){
                            tab.resetColumnConfigList();
                            continue;
                        }
                        else{

                            // The label block stacks an empty header box over a box with the tab
                            // title, so its height matches the column boxes, which stack a title
                            // over a value.
                            previewData.append("<div style='display:inline-block;width:150px;vertical-align: middle;margin-top:5px;'>");
                            previewData.append("<div class='mark_title_header'></div>");
                            previewData.append("<div class='mark_title_header mark_value_header'>" + escapeHtml(tab.getTitle()) + "</div>");
                            previewData.append("</div>");

                            for (ColumnConfig columnConfig : tab.getAllColumnConfigList()){
                                // Columns whose own tab is an attendance tab are also excluded,
                                // and hidden columns produce no box.
                                if(!columnConfig.getTab().isAssistance() && !columnConfig.isHidden()){
                                    columnConfig.resetColumnValueList();

                                    // The student's membership is looked up for the group being
                                    // rendered rather than taken from the studentGroup argument,
                                    // because with all groups included each group has its own
                                    // StudentGroup. No box is drawn when there is no membership or
                                    // no value.
                                    StudentGroup sg = studentGroup.getStudent().getStudentGroupByGroup(group);
                                    if(sg != null) {
                                        ColumnValue columnValue = columnConfig.getColumnValueByStudentGroup(sg);
                                        if(columnValue != null) {

                                            // Each box takes its pixel width from the column
                                            // config, so the grid follows the widths set for the
                                            // columns.
                                            previewData.append("<div style='display:inline-block;width:" + columnConfig.getWidthInt() + "px;vertical-align: middle;margin-top:5px;'>");
                                            previewData.append("<div class='mark_title'>" + escapeHtml(columnConfig.getTitle()) + "</div>");

                                            // The text representation is computed for every value
                                            // but used only in the last branch below.
                                            ColumnValueRepresentation value = ColumnValue.valueRepresentationFromColumnValue(mDaoSession, columnValue, false);

                                            // There are three cases. A value with neither text nor
                                            // number gets a blank box. An icon-list or attendance
                                            // column, or any value with an icon name, gets its
                                            // icon image or an empty box. Anything else gets its
                                            // escaped text representation.
                                            if(columnValue.getTextValue() == null && columnValue.getNumericValue() == null){
                                                previewData.append("<div class='mark_title mark_value'> </div>");
                                            }
                                            else if(columnValue.getColumnConfig().isIconListType() || columnValue.getColumnConfig().isAttendanceType() || !Strings.isNullOrEmpty(columnValue.getIconNameValue())) {
                                                if(columnValue.getIconNameValue() != null) {
                                                    // The icon name is used as the drawable resource
                                                    // name; a name with no matching drawable yields an
                                                    // empty src.
                                                    previewData.append("<div class='mark_title mark_value'><img height='26px' src='" + getDrawablePicture(columnValue.getIconNameValue()) + "'></div>");
                                                }
                                                else{
                                                    previewData.append("<div class='mark_title mark_value'></div>");
                                                }
                                            }

                                            else{    // poner valor de columna
                                                previewData.append("<div class='mark_title mark_value'>" + escapeHtml(value.getStringValue()) + "</div>");
                                            }

                                            previewData.append("</div>");
                                        }
                                    }
                                }
                            }
                            // The column list is reset after rendering, so the next read of this
                            // tab loads its columns again.
                            tab.resetColumnConfigList();
                            previewData.append("<div style='height:20px;'></div>");
                        }

                    }
                }
            }

            // Collects the student's attendance values from each group's attendance tab within the
            // date bounds. It then emits a table with a header of mark icons, one count row per
            // month, a total row and a percentage row, followed by a legend of dates for every
            // non-default mark.
            private void addStudentAttendance(StudentGroup studentGroup, Boolean includeChildren, Date minDate, Date maxDate ){

                ArrayList<ColumnValue> columnValueArrayList = new ArrayList<>();
                ArrayList<Group> groups = new ArrayList<>();

                if(includeChildren){
                    groups = studentGroup.getStudent().getOrderedGroups(((AppCommons) mContext.getApplicationContext()).getDaoSession(), null, false);
                }
                else{
                    Group currentGroup = studentGroup.getGroup();
                    if(currentGroup.isEnabled()) {
                        groups.add(currentGroup);
                    }
                }

                for(Group group : groups){

                    if(group.isArchived()) continue;

                    Tab tabAssistance = group.getAssistanceTab();
                    // Groups without an attendance tab add no values.
                    if(tabAssistance == null){
                        continue;
                    }

                    tabAssistance.resetColumnConfigList();
                    List<ColumnConfig> listColumnConfig = tabAssistance.getAllColumnConfigList();
                    for (ColumnConfig columnConfigAssistance : listColumnConfig)
                    {
                        StudentGroup sgAssistance = studentGroup.getStudent().getStudentGroupByGroup(group);
                        ColumnValue columnValueAssistance = columnConfigAssistance.getColumnValueByStudentGroup(sgAssistance);

                        if (columnValueAssistance != null)
                        {
                            // Both bounds are exclusive: a column dated exactly minDate or maxDate
                            // is left out, so equal bounds keep nothing. When both are null every
                            // value is kept.
                            if(minDate != null && maxDate != null){
                                if(minDate.before(columnConfigAssistance.getAssistanceDate()) && maxDate.after(columnConfigAssistance.getAssistanceDate())){
                                    columnValueArrayList.add(columnValueAssistance);
                                }
                            }
                            else if(minDate != null){
                                if(minDate.before(columnConfigAssistance.getAssistanceDate())){
                                    columnValueArrayList.add(columnValueAssistance);
                                }
                            }
                            else if(maxDate != null){
                                if(maxDate.after(columnConfigAssistance.getAssistanceDate())){
                                    columnValueArrayList.add(columnValueAssistance);
                                }
                            }
                            else{
                                columnValueArrayList.add(columnValueAssistance);
                            }
                        }
                    }
                    tabAssistance.resetColumnConfigList();
                }

                // With no values in range, nothing follows the Attendance sub-header.
                if(columnValueArrayList.size() > 0){

                    ArrayList<MarkTypeValue> markTypeArrayList = new ArrayList<>();

                    previewData.append("<table>");

                    //CABECERA

                    previewData.append("<tr>");

                    previewData.append("<td class='header' style='width:150px'></td>");
                    MarkType assistanceMarkType = MarkType.getAssistanceMarkType(((AppCommons) mContext.getApplicationContext()).getDaoSession());
                    // The header cells and markTypeArrayList are filled in the same order, so
                    // counter index j counts the mark shown in column j.
                    for(MarkTypeValue markTypeValue : assistanceMarkType.getMarkTypeValueList()){
                        previewData.append("<td class='header' style='width:60px'><img height='26px' src='" + getDrawablePicture(markTypeValue.getIconImage()) + "'></td>");
                        markTypeArrayList.add(markTypeValue);
                    }

                    previewData.append("</tr>");

                    // Sorting by attendance month puts each month in one contiguous run, which the
                    // month-change test below relies on. Collections.sort is stable, so values
                    // within a month keep their collection order. A null month would throw in
                    // compareTo.
                    Collections.sort(columnValueArrayList, new Comparator<ColumnValue>() {
                        @Override
                        public int compare(ColumnValue columnValue1, ColumnValue columnValue2) {
                            return columnValue1.getAttendanceMonth().compareTo(columnValue2.getAttendanceMonth());
                        }
                    });

                    // counterMonth is replaced with a zeroed array at each month change, while
                    // counterTotal keeps counting across all months.
                    int[] counterMonth = new int[markTypeArrayList.size()];
                    int[] counterTotal = new int[markTypeArrayList.size()];

                    Map<String, String> attendanceTextValuesDateMap = new HashMap<>();

                    //PRIMERA FILA

                    ColumnValue myFirstColumnValue = columnValueArrayList.get(0);
                    // Starting from the first value's month means the first iteration never closes
                    // a row.
                    Integer prevMonth = myFirstColumnValue.getAttendanceMonth();
                    SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM yyyy", mContext.getResources().getConfiguration().locale);
                    // The month label comes from the value's column date and falls back to the
                    // current date when that date is null.
                    String monthName = monthFormat.format(myFirstColumnValue.getColumnConfig().getAssistanceDate()!= null ? myFirstColumnValue.getColumnConfig().getAssistanceDate() : new Date());
                    // This is the percentage denominator. It counts every collected value,
                    // including values with no numeric part or no matching mark, so the
                    // percentages can sum to less than 100. For example, 3 matches out of 20
                    // values give 15%.
                    int totalColumnValues = columnValueArrayList.size();

                    for(int i =0; i < columnValueArrayList.size(); i++){

                        ColumnValue myColumnValue = columnValueArrayList.get(i);

                        // A value goes into the legend when its number differs from the mark
                        // type's default numeric value or its text differs from the mark type's
                        // name. Values with a null number, text or default are left out. The
                        // legend is keyed by text value, and each matching date is appended in
                        // sorted order.
                        if(myColumnValue != null && myColumnValue.getNumericValue() != null && assistanceMarkType.getDefaultNumericValue() != null && myColumnValue.getTextValue() != null &&
                                (!myColumnValue.getNumericValue().equals(assistanceMarkType.getDefaultNumericValue()) || !myColumnValue.getTextValue().equals(assistanceMarkType.getName()))) {

                            //LEGEND
                            java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(mContext);
                            if(attendanceTextValuesDateMap.containsKey(myColumnValue.getTextValue())){
                                // A key already present gets ", " and the new date added, building
                                // a comma-separated list of dates for that mark.
                                attendanceTextValuesDateMap.put(myColumnValue.getTextValue(), String.format("%s, %s", attendanceTextValuesDateMap.get(myColumnValue.getTextValue()), dateFormat.format(myColumnValue.getColumnConfig().getAssistanceDate())));
                            }
                            else{
                                attendanceTextValuesDateMap.put(myColumnValue.getTextValue(), dateFormat.format(myColumnValue.getColumnConfig().getAssistanceDate()));
                            }
                        }

                        // When the month changes, the previous month's row is written and its
                        // counters are reset before the current value is counted, so the value
                        // lands in its own month's row.
                        if(!prevMonth.equals(myColumnValue.getAttendanceMonth())){

                            //porint fila
                            previewData.append("<tr>");
                            previewData.append("<td class='value' style='width:150px;text-align:right;font-weight:bold;'>" + monthName + "</td>");
                            for(int j = 0; j < counterMonth.length; j++){
                                previewData.append("<td class='value' style='width:60px'>" + String.valueOf(counterMonth[j]) + "</td>");
                            }
                            previewData.append("</tr>");

                            prevMonth = myColumnValue.getAttendanceMonth();
                            monthName = monthFormat.format(myColumnValue.getColumnConfig().getAssistanceDate()!= null ? myColumnValue.getColumnConfig().getAssistanceDate() : new Date());
                            counterMonth = new int[markTypeArrayList.size()];
                        }

                        // The same match is counted twice, once for the current month and once for
                        // the grand total.
                        addAttendance(myColumnValue, markTypeArrayList,  counterMonth);
                        addAttendance(myColumnValue, markTypeArrayList,  counterTotal);
                    }

                    //printamos ultima fila
                    previewData.append("<tr>");
                    // The last month's row is written after the loop, because the loop only writes
                    // a row when the month changes.
                    previewData.append("<td class='value' style='width:150px;text-align:right;font-weight:bold;'>" + monthName + "</td>");
                    for(int j = 0; j < counterMonth.length; j++){
                        previewData.append("<td class='value' style='width:60px'>" + String.valueOf(counterMonth[j]) + "</td>");
                    }
                    previewData.append("</tr>");

                    //total row
                    previewData.append("<tr>");
                    // The total row sums the counts across all months for each mark column.
                    previewData.append("<td class='value' style='width:150px;text-align:right;font-weight:bold;'>" + mContext.getResources().getString(R.string.report_attendance_total) + "</td>");
                    for(int j = 0; j < counterTotal.length; j++){
                        previewData.append("<td class='value' style='width:60px'>" + String.valueOf(counterTotal[j]) + "</td>");
                    }
                    previewData.append("</tr>");

                    //total row percentage
                    previewData.append("<tr>");
                    previewData.append("<td class='value' style='width:150px;text-align:right;font-weight:bold;'>" + mContext.getResources().getString(R.string.report_attendance_total) + " %</td>");
                    // The "0.##" pattern prints at most two decimals and drops trailing zeros: 2
                    // of 3 gives 66.67 and 10 of 20 gives 50. totalColumnValues is above zero here
                    // because the list is not empty.
                    DecimalFormat df = new DecimalFormat("0.##");
                    for(int j = 0; j < counterTotal.length; j++){
                        previewData.append("<td class='value' style='width:60px'>" + df.format((counterTotal[j] * 100.0) / totalColumnValues ) + "%</td>");
                    }
                    previewData.append("</tr>");

                    previewData.append("</table>");

                    // The legend follows the mark type order and includes a mark only when a
                    // collected text value equals that mark's name.
                    for(int i = 0; i < markTypeArrayList.size(); i++){
                        if(attendanceTextValuesDateMap.containsKey(markTypeArrayList.get(i).getName())){
                            previewData.append("<p></p>");
                            previewData.append("<div style='width: 200px; font-weight:bold; text-align:left;'>");
                            previewData.append("<img style='height:18px;vertical-align:middle' src='" + getDrawablePicture(markTypeArrayList.get(i).getIconImage()) + "' />");
                            previewData.append("<span style='height:16px;line-height:16px;vertical-align:middle;'>");
                            previewData.append(escapeHtml(markTypeArrayList.get(i).getName()));
                            previewData.append("</span>");
                            previewData.append("</div>");
                            // The dates string is built from formatted dates and inserted without
                            // escaping.
                            previewData.append("<div>" + attendanceTextValuesDateMap.get(markTypeArrayList.get(i).getName()) + "</div>");
                        }
                    }


                }
            }

            // Increments the counter slot of each mark value whose numeric value and icon image
            // both equal the value's number and icon name. Nothing is counted when any of these
            // four is null, and if two mark values match, both slots are incremented.
            private void addAttendance(ColumnValue columnValue, ArrayList<MarkTypeValue> arrayList, int[] counter){

                if(columnValue.getNumericValue() != null) {

                    int i = 0;
                    for (MarkTypeValue markTypeValue : arrayList) {

                        if (columnValue.getNumericValue() != null && markTypeValue.getNumericValue() != null && columnValue.getIconNameValue() != null && markTypeValue.getIconImage() != null) {
                            if (columnValue.getNumericValue().equals(markTypeValue.getNumericValue())) {
                                if (columnValue.getIconNameValue().equals(markTypeValue.getIconImage())) {
                                    counter[i]++;
                                }
                            }
                        }
                        i++;
                    }
                }
            }

            // For each non-archived group, the student's notes in that group are written as a bold
            // escaped title, a line break and the note text.
            private void addStudentAnnotation(StudentGroup studentGroup, Boolean includeChildren){
                Student student = studentGroup.getStudent();

                ArrayList<Group> groups = new ArrayList<>();

                if(includeChildren){
                    groups = studentGroup.getStudent().getOrderedGroups(((AppCommons) mContext.getApplicationContext()).getDaoSession(), null, false);
                }
                else{
                    Group currentGroup = studentGroup.getGroup();
                    if(currentGroup.isEnabled()) {
                        groups.add(currentGroup);
                    }
                }

                for(Group group : groups){

                    if(group.isArchived()) continue;

                    StudentGroup sg = student.getStudentGroupByGroup(group);
                    // The note list is reset before it is read, so getNoteList loads it afresh for
                    // this group.
                    sg.resetNoteList();
                    List<Note> notes = sg.getNoteList();
                    for(Note n : notes){

                        String noteTextBase = n.getText();
                        // A null text becomes empty. Trimming before the newline replacement keeps
                        // leading and trailing blank lines from becoming breaks.
                        String noteText = noteTextBase != null?noteTextBase.trim(): "";
                        // Escaping comes first so the inserted break tags are not themselves
                        // encoded.
                        noteText = escapeHtml(noteText).replace("\n", "</br>");

                        previewData.append("<p style='font-size:12pt;'>" +
                                        "<b>" + escapeHtml(n.getTitle()) + "</b><br>" +
                                        noteText + "</p>");
                        // The empty paragraph after each note adds vertical space between notes.
                        previewData.append("<p></p>");
                    }
                }

            }

        };

        task.execute();
        if(!task.isShutdown()){
            task.shutdown();
        }

    }

}
