/*
 * Builds RTF documents with the jrtf library, writes them to the single file report.doc in the
 * app's external "reports" directory, and shares that file through an ACTION_SEND chooser. For a
 * student report, createReport(StudentGroup, ...) fills the formatting, header and four
 * paragraph-list fields, and writeReport must then be called with the same export flags; it reads
 * those fields and emits one section per flag that is set. The class-diary overload
 * createReport(String, List<Note>) builds and writes its document in one call. Both write paths
 * encode text as latin1 and turn unmappable characters into a space. sendReport shares whatever
 * file the last write produced.
 */
package com.melsavik.domain;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Html;

import androidx.core.content.FileProvider;

import com.melsavik.additio.R;
import com.melsavik.custom.ColumnValueRepresentation;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.helper.Helper;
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
import com.tutego.jrtf.Rtf;
import com.tutego.jrtf.RtfBorders;
import com.tutego.jrtf.RtfCell;
import com.tutego.jrtf.RtfDocfmt;
import com.tutego.jrtf.RtfHeader;
import com.tutego.jrtf.RtfPara;
import com.tutego.jrtf.RtfPicture;
import com.tutego.jrtf.RtfText;
import com.tutego.jrtf.RtfUnit;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.text.DateFormat;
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

public class RtfReportGenerator {

    /**
     * Source of resources, locale, date and time formats, and the AppCommons application object
     * used to reach the DaoSession.
     */
    private Context context;

    /**
     * Session taken from the AppCommons application at construction; it is passed to
     * ColumnValue.valueRepresentationFromColumnValue when rendering mark values.
     */
    private DaoSession mDaoSession;

    /**
     * Page setup for the student report, rebuilt on each createReport(StudentGroup, ...) call and
     * read by writeReport.
     */
    private ArrayList<RtfDocfmt> documentFormatting;

    /**
     * Color table and font table entries for the student report; color index 1 is the accent
     * color, font index 0 is Arial.
     */
    private ArrayList<RtfHeader> sectionHeaders;

    /**
     * Paragraphs for the personal-data section; each of the four paragraph lists is recreated
     * empty on every student createReport call, whether or not its section is exported.
     */
    private ArrayList<RtfPara> paragraphsStudentInfo;

    private ArrayList<RtfPara> paragraphsMarks;

    private ArrayList<RtfPara> paragraphsAttendance;

    private ArrayList<RtfPara> paragraphsAnnotations;

    /**
     * Output file shared by both write paths and by sendReport, so each write replaces the
     * previous report.
     */
    private File rtf;

    /**
     * Charset used to encode the RTF output; characters it cannot represent are replaced by
     * CODIFICATION_REPLACE.
     */
    private static final String CODIFICATION_NAME = "latin1";

    private static final String CODIFICATION_REPLACE = " ";

    /**
     * Width budget in centimetres for the variable columns of one marks-table row; the fixed 3 cm
     * title column is not counted against it.
     */
    private static final double MAX_WIDTH_PAGE = 13.00;

    private static final double CELL_MAIN_WIDTH = 15.00;

    /**
     * Width of the left column, used both for the student picture and as an empty indent column
     * with a heavy right border in the field rows.
     */
    private static final double CELL_PICTURE_WIDTH = 3.5;

    /**
     * Size of mark and attendance icons; in the marks table it is also added to each column's
     * width as padding when deciding where to wrap a row.
     */
    private static final double ICON_WIDTH = 0.8;

    private static final double ICON_SMALL_WIDTH = 0.5;

    /**
     * Converts ColumnConfig widths to centimetres, for example a width of 200 becomes 200 * 0.016
     * = 3.2 cm.
     */
    private static final double PIXEL_TO_CM = 0.016;

    /**
     * Height of a single-value field row; the comments field uses twice this, 1.5 cm.
     */
    private static final double CELL_HEIGHT_FIELD = 0.75;

    /**
     * Spacing passed to cellSpace on every table row.
     */
    private static final double CELL_SPACE = 0.4;

    /**
     * Width of the text column in a class-diary entry, next to the CELL_CLASS_DIARY_WIDTH date
     * column.
     */
    private static final double CELL_CLASS_DIARY_MAIN_WIDTH = 12.50;

    private static final double CELL_CLASS_DIARY_WIDTH = 3.5;

    private static final int FS_NORMAL = 22;

    private static final int FS_SUB_TITLE = 22;

    private static final int FS_TITLE = 30;

    private static final int FS_SUBHEADER = 30;

    private static final int FS_HEADER = 38;

    private static final int FS_FOOTER = 18;

    private static final int CELL_CLASS_DIARY_FS_TITLE = 32;

    private static final int CELL_CLASS_DIARY_FS_HEADER = 58;

    private static final double PICTURE_WIDTH = 2.50;


    /**
     * Stores the context and resolves the session and output file once, so every later call writes
     * to the same report.doc.
     */
    public RtfReportGenerator(Context context) {
        this.context = context;
        // The cast requires the application object to be an AppCommons instance, otherwise
        // construction fails with ClassCastException.
        mDaoSession = ((AppCommons) context.getApplicationContext()).getDaoSession();
        rtf = new File(context.getExternalFilesDir("reports"), "report.doc");
    }

    /**
     * Builds the student report in memory only; nothing is written until writeReport is called
     * with matching flags. Sections are built in the fixed order info, marks, attendance,
     * annotations, and the date bounds apply only to the attendance section.
     */
    public void createReport(StudentGroup studentGroup, Boolean exportStudentInfo,
                             Boolean exportMarks, Boolean exportAttendance, Boolean exportAnnotations,
                             Boolean exportStudentAllGroups, Date disableDateFrom, Date disableDateTo) throws Exception {

        // The same student drives all sections; the StudentGroup also selects the single group
        // used when exportStudentAllGroups is false.
        Student student = studentGroup.getStudent();
        documentFormatting = new ArrayList<>();

        // Page size 21 x 29.7 cm is A4 portrait.
        documentFormatting.add(RtfDocfmt.paper(21, 29.7, RtfUnit.CM)); //A4 por defecto

        sectionHeaders = new ArrayList<>();
        // Color index 0 is black; index 1 is the RGB accent 238, 46, 75, which the student picture
        // border also uses.
        sectionHeaders.add(RtfHeader.color(0, 0, 0).at(0));
        sectionHeaders.add(RtfHeader.color(238, 46, 75).at(1));

        sectionHeaders.add(RtfHeader.font("Arial").at(0));
        // Tracks whether a section header has been emitted yet; a true value makes
        // addStudentReportHeader omit the page break, so only the first exported section starts
        // without one and each later section begins on a new page.
        boolean isFirstPage = true;

        paragraphsStudentInfo = new ArrayList<>();
        if(exportStudentInfo) {

            // Ordered label and value pairs; the list is reused and cleared between the student
            // block and the two responsible-person blocks so each block gets its own spacer row.
            ArrayList<Map.Entry<String, String>> mapa = new ArrayList<>();
            // Header and the picture/name/birthday/ident rows come before the contact fields, so
            // the picture row tops the page.
            addStudentReportHeader(student, paragraphsStudentInfo, true);
            addStudentReportInitFields(student, paragraphsStudentInfo);

            mapa.add(new AbstractMap.SimpleEntry<>(context.getResources().getString(R.string.student_phone),
                    student.getPhone()));

            mapa.add(new AbstractMap.SimpleEntry<>(context.getResources().getString(R.string.title_email),
                    student.getEmail()));

            mapa.add(new AbstractMap.SimpleEntry<>(context.getResources().getString(R.string.student_Address1),
                    student.getAddress1()));

            mapa.add(new AbstractMap.SimpleEntry<>(context.getResources().getString(R.string.student_Address2),
                    student.getAddress2()));

            // Groups are rendered as one string from the student's ordered groups, using a freshly
            // fetched session rather than mDaoSession.
            mapa.add(new AbstractMap.SimpleEntry<>(context.getResources().getString(R.string.menu_group),
                    student.getOrderedGroupsString(((AppCommons) context.getApplicationContext()).getDaoSession(), null, false)));
            // The comments label is the one addStudentReportFields matches to give its value row
            // double height.
            mapa.add(new AbstractMap.SimpleEntry<>(context.getResources().getString(R.string.student_comments),
                    student.getComments()));
            // Appends a label row and a value row per entry, then one empty spacer row for the
            // whole block.
            addStudentReportFields(student, paragraphsStudentInfo, mapa);

            // Safe to clear because addStudentReportFields has finished iterating; the
            // responsible-person name sits under the responsible-data label as the block's first
            // pair.
            mapa.clear();
            mapa.add(new AbstractMap.SimpleEntry<>(context.getResources().getString(R.string.student_responsible1Data),
                    student.getResponsible1Name()));
            mapa.add(new AbstractMap.SimpleEntry<>(context.getResources().getString(R.string.student_phone),
                    student.getResponsible1Phone()));
            mapa.add(new AbstractMap.SimpleEntry<>(context.getResources().getString(R.string.title_email),
                    student.getResponsible1Email()));
            addStudentReportFields(student, paragraphsStudentInfo, mapa);

            mapa.clear();
            mapa.add(new AbstractMap.SimpleEntry<>(context.getResources().getString(R.string.student_responsible2Data),
                    student.getResponsible2Name()));
            mapa.add(new AbstractMap.SimpleEntry<>(context.getResources().getString(R.string.student_phone),
                    student.getResponsible2Phone()));
            mapa.add(new AbstractMap.SimpleEntry<>(context.getResources().getString(R.string.title_email),
                    student.getResponsible2Email()));
            addStudentReportFields(student, paragraphsStudentInfo, mapa);

            // Any later section now begins with a page break.
            isFirstPage = false;
        }

        paragraphsMarks = new ArrayList<>();
        if(exportMarks) {
            // Receives true only when student info was not exported, so marks then opens the
            // document without a page break.
            addStudentReportHeader(student, paragraphsMarks, isFirstPage);

            addReportSubHeader(context.getResources().getString(R.string.settings_exportData_exportables_marks) + ":", paragraphsMarks);

            // Appends one bordered table per non-attendance tab of each selected group.
            addStudentMarks(studentGroup, paragraphsMarks, exportStudentAllGroups);

            isFirstPage = false;
        }

        paragraphsAttendance = new ArrayList<>();
        if(exportAttendance) {
            addStudentReportHeader(student, paragraphsAttendance, isFirstPage);

            addReportSubHeader(context.getResources().getString(R.string.report_student_attendance) + ":", paragraphsAttendance);

            // The two dates bound which attendance columns are counted; either may be null to
            // leave that side open.
            addStudentAttendance(studentGroup, paragraphsAttendance, exportStudentAllGroups, disableDateFrom, disableDateTo);

            isFirstPage = false;
        }

        paragraphsAnnotations = new ArrayList<>();
        if(exportAnnotations) {
            addStudentReportHeader(student, paragraphsAnnotations, isFirstPage);

            addReportSubHeader(context.getResources().getString(R.string.report_student_annotations) + ":", paragraphsAnnotations);

            // No isFirstPage update follows because annotations are the last section.
            addStudentAnnotation(studentGroup, paragraphsAnnotations, exportStudentAllGroups);
        }
    }

    /**
     * Depends on createReport(StudentGroup, ...) having run first, since it reads the fields that
     * method fills; each flag that is set adds its paragraph list as one section.
     */
    public void writeReport(Boolean exportStudentInfo,
                            Boolean exportMarks, Boolean exportAttendance, Boolean exportAnnotations) throws Exception{
        // Unmappable and malformed characters are both replaced, so non-latin1 text such as names
        // in other scripts is written as spaces instead of aborting the write.
        CharsetEncoder cs = Charset.forName(CODIFICATION_NAME).newEncoder();
        cs.onUnmappableCharacter(CodingErrorAction.REPLACE);
        cs.onMalformedInput(CodingErrorAction.REPLACE);
        // replaceWith needs bytes valid in the target charset, hence encoding the replacement with
        // the same charset name.
        cs.replaceWith(CODIFICATION_REPLACE.getBytes(CODIFICATION_NAME));

    // Applies the A4 page format and the color and font tables before any section is added.
    Rtf documento = Rtf.rtf()
            .documentFormatting(documentFormatting)
            .header(sectionHeaders);

        if(exportStudentInfo)
            documento.section(paragraphsStudentInfo);

        if(exportMarks)
            documento.section(paragraphsMarks);

        if(exportAttendance)
            documento.section(paragraphsAttendance);

        if(exportAnnotations)
            documento.section(paragraphsAnnotations);

        // Streams the document through the latin1 encoder into report.doc, replacing any earlier
        // file.
        documento.out(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(rtf), cs)));
    }

    /**
     * Writes a class diary for one group: a title followed by one two-row entry per note in the
     * order given, then saves it at once to report.doc.
     */
    public void createReport(String groupName, List<Note> notes) throws IOException {
        // The three formatters give the day number, full weekday name and short month with year in
        // the device locale.
        SimpleDateFormat sdfDay =
                new SimpleDateFormat("dd", context.getResources().getConfiguration().locale);
        SimpleDateFormat sdfWeekDay =
                new SimpleDateFormat("EEEE", context.getResources().getConfiguration().locale);
        SimpleDateFormat sdfMonth =
                new SimpleDateFormat("MMM yyyy", context.getResources().getConfiguration().locale);

        // All three formatters use UTC so the day, weekday and month are taken from the UTC
        // calendar date of each diary date.
        sdfDay.setTimeZone(TimeZone.getTimeZone("UTC"));
        sdfWeekDay.setTimeZone(TimeZone.getTimeZone("UTC"));
        sdfMonth.setTimeZone(TimeZone.getTimeZone("UTC"));

        int day;
        String weekDay;
        String month;

        String title;
        String text;

        // Only black and Arial are registered and no paper format is set, unlike the student
        // report.
        Rtf documento = Rtf.rtf()
                .header(RtfHeader.color(0, 0, 0).at(0), RtfHeader.font("Arial").at(0));


        ArrayList<RtfPara> paragraphs = new ArrayList<>();

        // The two-argument addReportHeader passes false, which places a page break before the
        // title.
        addReportHeader(String.format(context.getResources().getString(R.string.report_groupDiary_title), groupName), paragraphs);

        for (Note note : notes) {
            // Parsing the two-digit day drops its leading zero, for example "05" becomes 5.
            day = Integer.parseInt(sdfDay.format(note.getDiaryDate()));
            weekDay = sdfWeekDay.format(note.getDiaryDate());
            month = sdfMonth.format(note.getDiaryDate());
            title = note.getTitle();
            // Converts the note's HTML to plain text, since the RTF cell takes text without
            // markup.
            text = Html.fromHtml(note.getHtmlText()).toString();

            createClassDiaryRow(paragraphs, day, weekDay, month, title, text);
        }

        documento.section(paragraphs);

        CharsetEncoder cs = Charset.forName(CODIFICATION_NAME).newEncoder();
        cs.onUnmappableCharacter(CodingErrorAction.REPLACE);
        cs.onMalformedInput(CodingErrorAction.REPLACE);
        cs.replaceWith(CODIFICATION_REPLACE.getBytes(CODIFICATION_NAME));

        documento.out(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(rtf), cs)));
    }

    /**
     * Convenience form that always passes false, which adds a page break before the title.
     */
    private void addReportHeader(String title, ArrayList<RtfPara> sections) {
        addReportHeader(title, sections, false);
    }

    /**
     * A true flag produces a centred bold title with no page break; false adds
     * breakPageBeforeParagraph. Either way an empty paragraph follows as spacing.
     */
    private void addReportHeader(String title, ArrayList<RtfPara> sections, Boolean pageBreak) {
        if(pageBreak) {
            sections.add(RtfPara.p(RtfText.fontSize(FS_HEADER, RtfText.bold(title))).alignCentered());
        }
        else {
            sections.add(RtfPara.p(RtfText.fontSize(FS_HEADER, RtfText.bold(title))).breakPageBeforeParagraph().alignCentered());
        }


        sections.add(RtfPara.p(""));
    }

    /**
     * Section heading: bold, underlined, left aligned, followed by an empty paragraph.
     */
    private void addReportSubHeader(String title, ArrayList<RtfPara> sections) {
        sections.add(RtfPara.p(RtfText.fontSize(FS_SUBHEADER, RtfText.bold(RtfText.underline(title)))).alignLeft());
        sections.add(RtfPara.p(""));
    }

    /**
     * Same size as the sub-header but not underlined; used for each group title in the marks
     * section.
     */
    private void addReportThirdHeader(String title, ArrayList<RtfPara> sections) {
        sections.add(RtfPara.p(RtfText.fontSize(FS_SUBHEADER, RtfText.bold(title))).alignLeft());
        sections.add(RtfPara.p("").alignLeft());
    }

    /**
     * Returns a single two-cell row: the current date and time in the device formats in a 3.5 cm
     * cell, and the report_footer string right aligned in a 10 cm cell.
     */
    public RtfPara getReportFooter() {
        final Date date = new Date();

        final DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        final DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);

        return RtfPara.row(
                RtfCell.cell(RtfText.fontSize(FS_FOOTER, dateFormat.format(date) + " "
                        + timeFormat.format(date))).width(3.5, RtfUnit.CM).alignLeft(),
                RtfCell.cell(RtfText.fontSize(FS_FOOTER, context.getResources().getString(R.string.report_footer))).width(10, RtfUnit.CM).alignRight());
    }

    /**
     * Title is report_studentReport_title filled with "name surname"; firstPage is forwarded as
     * addReportHeader's pageBreak, so true means no page break.
     */
    private void addStudentReportHeader(Student student, ArrayList<RtfPara> sections, Boolean firstPage) {
        addReportHeader(String.format(context.getResources().getString(R.string.report_studentReport_title),
                student.getName() + " " + student.getSurname()), sections, firstPage);
    }

    /**
     * Adds the picture and name row, then a row of birthday and ident labels and a row of their
     * values, each value row led by the indent column with its heavy right border.
     */
    private void addStudentReportInitFields(Student student, ArrayList<RtfPara> sections) {
        final DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);

        // A real photo is drawn at 2.5 cm in a 3 cm high row; the placeholder is drawn at half
        // size, 1.25 cm, in a 1.75 cm row.
        if(student.getPicture() != null) {
            sections.add(RtfPara.row(
                    RtfCell.cell(RtfText.picture(getStudentPictureInputStream(student)).size(PICTURE_WIDTH, PICTURE_WIDTH, RtfUnit.CM)).width(CELL_PICTURE_WIDTH, RtfUnit.CM).alignCentered().verticaAlignCentered(),
                    RtfCell.cell(RtfText.fontSize(FS_TITLE, RtfText.bold(student.getName() + " " + student.getSurname()))).width(CELL_MAIN_WIDTH, RtfUnit.CM).verticaAlignCentered())
                    .cellSpace(CELL_SPACE, RtfUnit.CM).cellHeight(3, RtfUnit.CM));
        }
        else {
            sections.add(RtfPara.row(
                    RtfCell.cell(RtfText.picture(getStudentPictureInputStream(student)).size(PICTURE_WIDTH / 2, PICTURE_WIDTH / 2, RtfUnit.CM)).width(CELL_PICTURE_WIDTH, RtfUnit.CM).alignCentered().verticaAlignCentered(),
                    RtfCell.cell(RtfText.fontSize(FS_TITLE, RtfText.bold(student.getName() + " " + student.getSurname()))).width(CELL_MAIN_WIDTH, RtfUnit.CM).verticaAlignCentered())
                    .cellSpace(CELL_SPACE, RtfUnit.CM).cellHeight(1.75, RtfUnit.CM));
        }

        sections.add(RtfPara.row(
                RtfCell.cell("").width(CELL_PICTURE_WIDTH, RtfUnit.CM).rightBorder(RtfBorders.CUSTOM_SIMPLE_HEAVY1),
                RtfCell.cell(RtfText.fontSize(FS_SUB_TITLE, RtfText.bold(context.getResources().getString(R.string.student_birthday)))).width(8, RtfUnit.CM),
                RtfCell.cell(RtfText.fontSize(FS_SUB_TITLE, RtfText.bold(context.getResources().getString(R.string.student_ident)))).width(8, RtfUnit.CM)
        ).cellSpace(CELL_SPACE, RtfUnit.CM));

        sections.add(RtfPara.row(
                RtfCell.cell("").width(CELL_PICTURE_WIDTH, RtfUnit.CM).rightBorder(RtfBorders.CUSTOM_SIMPLE_HEAVY1),
                RtfCell.cell(student.getBirthday()!= null && !student.getBirthday().toString().isEmpty() ? dateFormat.format(student.getBirthday()) : "").width(8, RtfUnit.CM),
                RtfCell.cell(RtfText.fontSize(FS_SUB_TITLE, student.getIdent())).width(8, RtfUnit.CM)
        ).cellSpace(CELL_SPACE, RtfUnit.CM).cellHeight(CELL_HEIGHT_FIELD, RtfUnit.CM));
    }

    /**
     * Returns PNG bytes of the student's photo, rounded and bordered, or the placeholder drawable
     * when there is no photo.
     */
    private InputStream getStudentPictureInputStream(Student student) {
        if(student.getPicture() != null) {
            // The border color ee2e4b is hex for 238, 46, 75, the same accent as color index 1 of
            // the report header.
            Bitmap bitmapPicture = ImageHelper.getRoundBitmapWithBorder(ImageHelper.byteArrayToBitmap(student.getPicture()),
                    ImageHelper.getRGBColor("ee2e4b"));

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmapPicture.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, stream);
            byte[] byte_arr = stream.toByteArray();
            return new ByteArrayInputStream(byte_arr);
        }

        // Can return null when no drawable with this name exists in the package.
        return getDrawablePicture("student_image_placeholder");
    }

    /**
     * Looks up a drawable by name at run time and re-encodes it as PNG; getIdentifier gives 0 for
     * an unknown name, and then null is returned.
     */
    private InputStream getDrawablePicture(String iconNameValue) {
        final int resourceId = context.getResources().getIdentifier(iconNameValue, "drawable",
                context.getPackageName());

        if (resourceId > 0) {
            Bitmap myBitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            myBitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, stream);
            byte[] byte_arr = stream.toByteArray();
            return new ByteArrayInputStream(byte_arr);
        }

        return null;
    }

    /**
     * Renders each pair as two rows, a bold label and its value, both behind the indent column,
     * and closes the block with an empty spacer row.
     */
    private void addStudentReportFields(Student student, ArrayList<RtfPara> paragraphs,
                                        ArrayList<Map.Entry<String, String>> fields) {
        for(Map.Entry<String, String> entry : fields) {
            // Matching is by the localized label text, so any entry whose label equals the
            // comments string gets a 1.5 cm value row instead of 0.75 cm.
            Boolean addSpace = entry.getKey().equals(context.getResources().getString(R.string.student_comments)) ? true : false;

            paragraphs.add(RtfPara.row(
                    RtfCell.cell("").width(CELL_PICTURE_WIDTH, RtfUnit.CM).rightBorder(RtfBorders.CUSTOM_SIMPLE_HEAVY1),
                    RtfCell.cell(RtfText.fontSize(FS_SUB_TITLE, RtfText.bold(entry.getKey()))).width(CELL_MAIN_WIDTH, RtfUnit.CM)
            ).cellSpace(CELL_SPACE, RtfUnit.CM));

            paragraphs.add(RtfPara.row(
                    RtfCell.cell("").width(CELL_PICTURE_WIDTH, RtfUnit.CM).rightBorder(RtfBorders.CUSTOM_SIMPLE_HEAVY1),
                    RtfCell.cell(RtfText.fontSize(FS_SUB_TITLE, entry.getValue())).width(CELL_MAIN_WIDTH, RtfUnit.CM)
            ).cellSpace(CELL_SPACE, RtfUnit.CM).cellHeight(addSpace ? CELL_HEIGHT_FIELD * 2 : CELL_HEIGHT_FIELD, RtfUnit.CM));
        }

        //CELL_PICTURE_WIDTH = 3.5, CELL_MAIN_WIDTH = 15.00

        paragraphs.add(RtfPara.row(
                RtfCell.cell("").width(CELL_PICTURE_WIDTH, RtfUnit.CM),
                RtfCell.cell().width(12 + 3, RtfUnit.CM)
        ).cellSpace(CELL_SPACE, RtfUnit.CM));
    }

    /**
     * For each group, writes one bordered two-row table per non-attendance tab: column titles over
     * the student's values, split into several tables when the columns exceed MAX_WIDTH_PAGE.
     */
    private void addStudentMarks(StudentGroup studentGroup, ArrayList<RtfPara> paragraphs, Boolean exportAllGroups) {
        final Student student = studentGroup.getStudent();

        //2- buscamos en qué grupos está matriculado el Estudiante
        final ArrayList<Group> groupList = new ArrayList<>();

        // With all groups the student's ordered group list is used; with one group, only the
        // current group and only if it is enabled.
        if (exportAllGroups) {
            groupList.addAll(student.getOrderedGroups(((AppCommons) context.getApplicationContext()).getDaoSession(), null, false));
        } else {
            Group group = studentGroup.getGroup();
            if(group.isEnabled())
                groupList.add(group);
        }

        //para cada uno de ellos debemos buscar el studentGroup de cada uno (si falla hay error)
        for(Group group : groupList) {

            if(group.isArchived()){//si el grupo está archivado no mostramos la info en el informe.

                continue;
            }

            // Group title as a bold, non-underlined heading above that group's tab tables.
            addReportThirdHeader(group.getTitle(), paragraphs);

            for (Tab tab : group.getTabList()) {
                //si la pestaña no es de asistencia:
                if (!tab.isAssistance()) {

                    final ArrayList<RtfCell> columnTitleCellList = new ArrayList<>();
                    final ArrayList<RtfCell> columnValueCellList = new ArrayList<>();

                    //si la pestaña no tiene columnas:
                    if(tab.getAllColumnConfigList().size() < 1){
                        // The cached column list is reset before skipping so later reads reload
                        // it.
                        tab.resetColumnConfigList();

                        continue;
                    }

                    // Index 0 of both lists is a fixed 3 cm cell: blank in the title row and the
                    // bold tab title in the value row. The wrapping code below repeats these two
                    // cells at the start of every split table.
                    columnTitleCellList.add(RtfCell.cell().width(3, RtfUnit.CM).verticaAlignCentered().alignCentered());
                    //poner el valor todo a la derecha y en negrita.
                    columnValueCellList.add(RtfCell.cell(RtfText.fontSize(FS_SUB_TITLE, RtfText.bold(tab.getTitle()))).width(3, RtfUnit.CM).alignRight().verticaAlignCentered());

                    List<ColumnConfig> columnConfigList = tab.getAllColumnConfigList();

                    for (ColumnConfig columnConfig : columnConfigList) {
                        if (columnConfig.getTab().isAssistance()) {
                            continue;
                        }

                        //si la columna está oculta no la mostramos
                        if(columnConfig.isHidden()) {
                            continue;
                        }

                        //purgamos las distintas listas dependientes del registro que tenemos para que la extracción de la información sea con la versión más actualizada.
                        columnConfig.resetColumnValueList();

                        //obtenemos el studentGroup del estudiante del group que toca
                        StudentGroup studentGroup_aux = student.getStudentGroupByGroup(group);

                        // Columns are only added when the student belongs to this group and has a
                        // value in the column, so unfilled columns disappear from the report.
                        if (studentGroup_aux != null) {

                            final ColumnValue columnValue = columnConfig.getColumnValueByStudentGroup(studentGroup_aux);


                            if (columnValue != null) {
                                    // Title and value cells are added in pairs: every branch below
                                    // adds exactly one value cell, keeping both lists the same
                                    // length and aligned by index, which the wrapping loop relies
                                    // on.
                                    columnTitleCellList.add(RtfCell.cell(RtfText.fontSize(FS_SUB_TITLE, RtfText.bold(columnConfig.getTitle()))).width(columnConfig.getWidth() * PIXEL_TO_CM, RtfUnit.CM).verticaAlignCentered().alignCentered());

                                    ColumnValueRepresentation columnValueRepresentation = ColumnValue.valueRepresentationFromColumnValue(mDaoSession, columnValue, false);

                                    // Icon-list and attendance columns show their icon at 0.8 cm,
                                    // or an empty cell when there is no icon name or no matching
                                    // drawable.
                                    if (columnValue.getColumnConfig().isIconListType() || columnValue.getColumnConfig().isAttendanceType()) {
                                        if (columnValue.getIconNameValue() != null) {
                                            InputStream inputStreamPicture = getDrawablePicture(columnValue.getIconNameValue());

                                            if (inputStreamPicture != null) {
                                                columnValueCellList.add(RtfCell.cell(RtfText.picture(inputStreamPicture).size(ICON_WIDTH, ICON_WIDTH, RtfUnit.CM)).width(columnConfig.getWidth() * PIXEL_TO_CM, RtfUnit.CM).verticaAlignCentered().alignCentered());
                                            }
                                            else {
                                                columnValueCellList.add(RtfCell.cell("").width(columnConfig.getWidth() * PIXEL_TO_CM, RtfUnit.CM).verticaAlignCentered().alignCentered());
                                            }
                                        } else {
                                            columnValueCellList.add(RtfCell.cell("").width(columnConfig.getWidth() * PIXEL_TO_CM, RtfUnit.CM).verticaAlignCentered().alignCentered());
                                        }
                                    } else if (Strings.isNullOrEmpty(columnValue.getIconNameValue())) {
                                        columnValueCellList.add(RtfCell.cell(RtfText.fontSize(FS_SUB_TITLE, columnValueRepresentation.getStringValue())).width(columnConfig.getWidth() * PIXEL_TO_CM, RtfUnit.CM).verticaAlignCentered().alignCentered());
                                    } else {
                                        if (columnValue.getIconNameValue() != null) {
                                            InputStream inputStreamPicture = getDrawablePicture(columnValue.getIconNameValue());

                                            if (inputStreamPicture != null) {
                                                columnValueCellList.add(RtfCell.cell(RtfText.picture(inputStreamPicture).size(ICON_WIDTH, ICON_WIDTH, RtfUnit.CM)).width(columnConfig.getWidth() * PIXEL_TO_CM, RtfUnit.CM).verticaAlignCentered().alignCentered());
                                            }
                                            else {
                                                columnValueCellList.add(RtfCell.cell("").width(columnConfig.getWidth() * PIXEL_TO_CM, RtfUnit.CM).verticaAlignCentered().alignCentered());
                                            }
                                        }
                                        else {
                                            columnValueCellList.add(RtfCell.cell("").width(columnConfig.getWidth() * PIXEL_TO_CM, RtfUnit.CM).verticaAlignCentered().alignCentered());
                                        }
                                    }
                            }
                        }
                    }

                    // Working row being filled; widthHelp sums the widths plus icon padding of the
                    // columns already in it.
                    ArrayList<RtfCell> columFinalHeaderList = new ArrayList<>();
                    ArrayList<RtfCell> columFinalDataList = new ArrayList<>();
                    Double widthHelp = 0.0;

                    //Rellenamos la primera celda
                    if(columnTitleCellList.size() > 0) {
                        columFinalHeaderList.add(columnTitleCellList.get(0));
                    }
                    if(columnValueCellList.size() > 0) {
                        columFinalDataList.add(columnValueCellList.get(0));
                    }

                    //Comprobamos que las celdas no midan más del máximo permitido, sino lo comprobamos
                    //hacemos nueva fila
                    for(int i = 1; i < columnTitleCellList.size(); i++) {
                        //Añadir con widthHelp límite máximo permitido, sino añadir otra fila
                        if((widthHelp + columnTitleCellList.get(i).getWidth() + ICON_WIDTH) > MAX_WIDTH_PAGE) {

                            // Emits the full title row and value row with borders on all sides,
                            // then an empty paragraph to separate the tables.
                            paragraphs.add(RtfPara.row(columFinalHeaderList).cellSpace(CELL_SPACE, RtfUnit.CM).cellHeight(1, RtfUnit.CM).topCellBorder().bottomCellBorder().rightCellBorder().leftCellBorder());
                            paragraphs.add(RtfPara.row(columFinalDataList).cellSpace(CELL_SPACE, RtfUnit.CM).cellHeight(1, RtfUnit.CM).topCellBorder().bottomCellBorder().rightCellBorder().leftCellBorder());
                            paragraphs.add(RtfPara.p(""));

                            // The new row restarts from zero and repeats the index-0 cells so each
                            // split table keeps its tab title.
                            widthHelp = 0.0;
                            columFinalHeaderList = new ArrayList<>();
                            columFinalDataList = new ArrayList<>();

                            columFinalHeaderList.add(columnTitleCellList.get(0));
                            columFinalDataList.add(columnValueCellList.get(0));
                        }

                        widthHelp += columnTitleCellList.get(i).getWidth() + ICON_WIDTH;
                        columFinalHeaderList.add(columnTitleCellList.get(i));
                        columFinalDataList.add(columnValueCellList.get(i));
                    }

                    // More than one cell means at least one real column besides the tab-title
                    // cell, so tabs where the student has no visible values produce no table.
                    if(columFinalHeaderList.size() > 1) {
                        paragraphs.add(RtfPara.row(columFinalHeaderList).cellSpace(CELL_SPACE, RtfUnit.CM).cellHeight(1, RtfUnit.CM).topCellBorder().bottomCellBorder().rightCellBorder().leftCellBorder());
                        paragraphs.add(RtfPara.row(columFinalDataList).cellSpace(CELL_SPACE, RtfUnit.CM).cellHeight(1, RtfUnit.CM).topCellBorder().bottomCellBorder().rightCellBorder().leftCellBorder());
                        paragraphs.add(RtfPara.p(""));
                    }

                    // Resets the tab's column cache after use so later reads fetch current data.
                    tab.resetColumnConfigList();
                }
            }
        }
    }

    /**
     * Collects the student's attendance values from the attendance tab of each selected group,
     * filtered by date, then writes a table with one row of mark-type counts per month, a row of
     * percentages, and the dates of each non-default mark.
     */
    private void addStudentAttendance(StudentGroup studentGroup, ArrayList<RtfPara> paragraphs, Boolean exportAllGroups, Date disableDateFrom, Date disableDateTo) {
        final List<ColumnValue> columnValueList = new ArrayList<>();

        //2- buscamos en qué grupos está matriculado el Estudiante
        final ArrayList<Group> groupList = new ArrayList<>();
        
        if (exportAllGroups) {
            groupList.addAll(studentGroup.getStudent().getOrderedGroups(((AppCommons) context.getApplicationContext()).getDaoSession(), null, false));
        } else {
            Group group = studentGroup.getGroup();
            if(group.isEnabled())
                groupList.add(group);
        }

        for(Group groupAux : groupList) {
            if(groupAux.isArchived()){//si el grupo está archivado no mostramos la info en el informe.

                continue;
            }
            //cogemos la pestaña de asistencia del grupo
            final Tab tabAssistance = groupAux.getAssistanceTab();

            if (tabAssistance != null) {
                //puregamos las distintas listas dependientes del registro que tenemos para que la extracción de la información sea con
                // la versión más actualizada.
                tabAssistance.resetColumnConfigList();

                //Leemos de la tabla de registro de asistencia 
                //  recorremos la lsita de columnasConfig
                for(ColumnConfig columnConfig :  tabAssistance.getAllColumnConfigList()){
                    //vemos si hay algun value para el estudiante en esa ColumnaConfig (COLUMN_TYPE_ATTENDANCE)
                    final StudentGroup studentGroup_aux = studentGroup.getStudent().getStudentGroupByGroup(groupAux);

                    //si hay un value:
                    final ColumnValue columnValue = columnConfig.getColumnValueByStudentGroup(studentGroup_aux);

                    //filtros de fecha desde y hasta
                    if(columnValue != null) {
                        // Both bounds are exclusive: a column dated exactly at disableDateFrom or
                        // disableDateTo is left out.
                        if(disableDateFrom != null && disableDateTo != null) {
                            if(disableDateFrom.before(columnConfig.getAssistanceDate()) && disableDateTo.after(columnConfig.getAssistanceDate())) {
                                columnValueList.add(columnValue);
                            }
                        }
                        else if(disableDateFrom != null) {
                            if(disableDateFrom.before(columnConfig.getAssistanceDate())) {
                                columnValueList.add(columnValue);
                            }
                        }
                        else if(disableDateTo != null) {
                            if(disableDateTo.after(columnConfig.getAssistanceDate())) {
                                columnValueList.add(columnValue);
                            }
                        }
                        else {
                            columnValueList.add(columnValue);
                        }
                    }
                }

                // vaciamos la lista de columnConfig
                //  purgar la lista de columnas
                tabAssistance.resetColumnConfigList();
    
            }
        }

        // With no collected values the section keeps only its header and sub-header.
        if(columnValueList.size() > 0) {
            final ArrayList<MarkTypeValue> markTypeValueList = new ArrayList<>();

            final ArrayList<RtfCell> columnCellList = new ArrayList<>();

            // The header row starts with a blank cell over the month labels, then one icon per
            // mark type value.
            columnCellList.add(RtfCell.cell("").alignRight().verticaAlignCentered().width(CELL_PICTURE_WIDTH, RtfUnit.CM));

            final MarkType assistanceMarkType = MarkType.getAssistanceMarkType(((AppCommons) context.getApplicationContext()).getDaoSession());

            // The order of markTypeValueList fixes the column index used by the count arrays and
            // by addAttendance.
            for(MarkTypeValue markTypeValue : assistanceMarkType.getMarkTypeValueList()) {
                columnCellList.add(RtfCell.cell(RtfText.picture(getDrawablePicture(markTypeValue.getIconImage())).size(ICON_WIDTH, ICON_WIDTH, RtfUnit.CM)).verticaAlignCentered().alignCentered());
                markTypeValueList.add(markTypeValue);
            }

            paragraphs.add(RtfPara.row(columnCellList).cellSpace(CELL_SPACE, RtfUnit.CM).cellHeight(1, RtfUnit.CM).leftCellBorder().topCellBorder().rightCellBorder().bottomCellBorder());

            // Sorts by attendance month; Collections.sort is stable, so values of the same month
            // keep their group and column order.
            Collections.sort(columnValueList, new Comparator<ColumnValue>(){
                //compare two columnValues objects: v1 & v2.
                public int compare(ColumnValue v1, ColumnValue v2){

                    //compare v1 & v2 according to the element value.
                    Integer v1Config = v1.getAttendanceMonth();
                    Integer v2Config = v2.getAttendanceMonth();
                    return v1Config.compareTo(v2Config);
                }

            });
            // Counts for the month currently being built, indexed like markTypeValueList.
            int quantityMarkTypesRow[] = new int[markTypeValueList.size()];

            // Counts over all collected values, used for the percentage row.
            int quantityMarkTypes[] = new int[markTypeValueList.size()];

            // Maps a value's text to a comma-separated list of its dates, for example "d1" then
            // "d1, d2" after the second match.
            Map<String, String> mapDatesForMarkTypes = new HashMap<>(); //Map<MarkTypeName, Dates>

            Integer month = columnValueList.get(0).getAttendanceMonth();

            SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy", context.getResources().getConfiguration().locale);
            // Label of the first month, formatted from the first value's attendance date, or the
            // current date when that date is null.
            String monthYear = sdf.format(columnValueList.get(0).getColumnConfig().getAssistanceDate() != null ? columnValueList.get(0).getColumnConfig().getAssistanceDate() : new Date());

            for (int columnValuesIndex = 0, columnValuesSize = columnValueList.size(); columnValuesIndex < columnValuesSize;
                 columnValuesIndex++) {

                final ColumnValue columnValue = columnValueList.get(columnValuesIndex);

                if (columnValue != null && columnValue.getNumericValue() != null && assistanceMarkType.getDefaultNumericValue() != null && columnValue.getTextValue() != null) {
                    // Dates are only recorded for values that differ from the mark type's default
                    // numeric value or name, so default marks are not listed.
                    if (!columnValue.getNumericValue().equals(assistanceMarkType.getDefaultNumericValue()) || !columnValue.getTextValue().equals(assistanceMarkType.getName())) {
                        final DateFormat daf = android.text.format.DateFormat.getDateFormat(context);
                        //por cada value accedemos al columnConfig para coger la fecha y la ponemos en el mapa
                        if (mapDatesForMarkTypes.containsKey(columnValue.getTextValue())) {
                            mapDatesForMarkTypes.put(columnValue.getTextValue(),
                                    String.format("%s, %s", mapDatesForMarkTypes.get(columnValue.getTextValue()), daf.format(columnValue.getColumnConfig().getAssistanceDate())));
                        } else {
                            mapDatesForMarkTypes.put(columnValue.getTextValue(), daf.format(columnValue.getColumnConfig().getAssistanceDate()));
                        }
                    }
                }

                // On a month change the previous month's row is written before counting, so the
                // current value is counted into the new month's row.
                if (!month.equals(columnValue.getAttendanceMonth())) {
                    final ArrayList<RtfCell> rowStudentMarkTypeValueList = new ArrayList<>();

                    rowStudentMarkTypeValueList.add(RtfCell.cell(monthYear).alignRight().verticaAlignCentered().width(CELL_PICTURE_WIDTH, RtfUnit.CM));

                    for (int quantityMarkTypesRowIndex = 0; quantityMarkTypesRowIndex < quantityMarkTypesRow.length;
                         quantityMarkTypesRowIndex++) {
                        rowStudentMarkTypeValueList.add(RtfCell.cell(String.valueOf(quantityMarkTypesRow[quantityMarkTypesRowIndex])).alignCentered().verticaAlignCentered());
                    }

                    paragraphs.add(RtfPara.row(rowStudentMarkTypeValueList).cellSpace(CELL_SPACE, RtfUnit.CM).cellHeight(1, RtfUnit.CM).leftCellBorder().topCellBorder().rightCellBorder().bottomCellBorder());

                    month = columnValue.getAttendanceMonth();

                    monthYear = sdf.format(columnValue.getColumnConfig().getAssistanceDate() != null ? columnValue.getColumnConfig().getAssistanceDate() : new Date());

                    // A new zeroed array starts the next month's counts.
                    quantityMarkTypesRow = new int[markTypeValueList.size()];
                }

                // The same value is counted into both the monthly row and the overall totals.
                this.addAttendance(columnValue, markTypeValueList, quantityMarkTypesRow);
                addAttendance(columnValue, markTypeValueList, quantityMarkTypes);
            }

            // The last month is never closed by a change inside the loop, so its row is written
            // here.
            final ArrayList<RtfCell> rowStudentMarkTypeValueList = new ArrayList<>();

            rowStudentMarkTypeValueList.add(RtfCell.cell(monthYear).alignRight().verticaAlignCentered().width(CELL_PICTURE_WIDTH, RtfUnit.CM));

            for (int quantityMarkTypesRowIndex = 0; quantityMarkTypesRowIndex < quantityMarkTypesRow.length; quantityMarkTypesRowIndex++) {
                rowStudentMarkTypeValueList.add(RtfCell.cell(String.valueOf(quantityMarkTypesRow[quantityMarkTypesRowIndex])).alignCentered().verticaAlignCentered());
            }

            paragraphs.add(RtfPara.row(rowStudentMarkTypeValueList).cellSpace(CELL_SPACE, RtfUnit.CM).cellHeight(1, RtfUnit.CM).leftCellBorder().topCellBorder().rightCellBorder().bottomCellBorder());

            final ArrayList<RtfCell> totalCellList = new ArrayList<>();

            totalCellList.add(RtfCell.cell(context.getResources().getString(R.string.report_attendance_total)).alignRight().verticaAlignCentered().width(CELL_PICTURE_WIDTH, RtfUnit.CM));

            //porcentaje de cada tipo sobre el total de valores
            final DecimalFormat decimalFormat = new DecimalFormat("0.##");

            for (int quantityMarkTypesIndex = 0; quantityMarkTypesIndex < quantityMarkTypes.length; quantityMarkTypesIndex++) {

                // Percent is count * 100 / all collected values, for example 3 of 8 gives "37.5%"
                // and 2 of 3 gives "66.67%"; values matching no mark type are in the denominator,
                // so the row can total less than 100%.
                final double doublePercent = quantityMarkTypes[quantityMarkTypesIndex] * 100.00 / columnValueList.size();
                final String percentText = decimalFormat.format(doublePercent) + "%";
                totalCellList.add(RtfCell.cell(percentText).alignCentered().verticaAlignCentered());
            }

            paragraphs.add(RtfPara.row(totalCellList).cellSpace(CELL_SPACE, RtfUnit.CM).cellHeight(1, RtfUnit.CM).leftCellBorder().topCellBorder().rightCellBorder().bottomCellBorder());

            for (int markTypeValuesIndex = 0; markTypeValuesIndex < markTypeValueList.size(); markTypeValuesIndex++) {
                // The map is keyed by the value's text but read by the mark type's name, so dates
                // are listed only where the two are equal.
                if (mapDatesForMarkTypes.containsKey(markTypeValueList.get(markTypeValuesIndex).getName())) {
                    paragraphs.add(RtfPara.p(""));
                    // Each listed mark type gets a small PNG icon with its bold name, followed by
                    // its date list.
                    paragraphs.add(RtfPara.p(RtfText.picture(getDrawablePicture(markTypeValueList.get(markTypeValuesIndex).getIconImage())).size(ICON_SMALL_WIDTH, ICON_SMALL_WIDTH, RtfUnit.CM).type(RtfPicture.PictureType.PNG), RtfText.fontSize(FS_TITLE, RtfText.bold(markTypeValueList.get(markTypeValuesIndex).getName()))));
                    paragraphs.add(RtfPara.p(mapDatesForMarkTypes.get(markTypeValueList.get(markTypeValuesIndex).getName())));
                }
            }
        }
    }

    /**
     * Lists the student's notes for each selected, non-archived group as a bold title, the note
     * text and an empty paragraph.
     */
    private void addStudentAnnotation(StudentGroup studentGroup, ArrayList<RtfPara> paragraphs, Boolean exportAllGroups) {
        final Student student = studentGroup.getStudent();

        //2- buscamos en qué grupos está matriculado el Estudiante
        final ArrayList<Group> groupList = new ArrayList<>();

        if (exportAllGroups) {
            groupList.addAll(student.getOrderedGroups(((AppCommons) context.getApplicationContext()).getDaoSession(), null, false));
        } else {
            Group group = studentGroup.getGroup();
            if (group.isEnabled())
                groupList.add(group);
        }
        //para cada uno de ellos debemos buscar el studentGroup de cada uno (si falla hay error)
        for (Group group : groupList) {

            if (group.isArchived()) {//si el grupo está archivado no mostramos la info en el informe.

                continue;
            }

            final StudentGroup selectedStudentGroup = student.getStudentGroupByGroup(group);

            // Resets the note cache so the list is reloaded from the database before it is read.
            selectedStudentGroup.resetNoteList();

            for (Note note : selectedStudentGroup.getNoteList()) {

                paragraphs.add(RtfPara.p(RtfText.bold(note.getTitle())));
                paragraphs.add(RtfPara.p(note.getText()));
                paragraphs.add(RtfPara.p());

            }
        }
    }

    /**
     * Adds one to every slot whose mark type value matches the column value in both numeric value
     * and icon name; the slot index follows markTypeValueList order. A value with a null numeric
     * value is not counted.
     */
    private void addAttendance(ColumnValue columnValue, ArrayList<MarkTypeValue> markTypeValueList,
                               int[] quantityMarkTypesRow) {
        if (columnValue.getNumericValue() != null) {
            // Coger el index
            int markTypesIndex = 0;
            for (MarkTypeValue markTypeValue : markTypeValueList) {
                //Si el value coincide con algún icono que queremos mostrar
                if (columnValue.getNumericValue() != null
                    && markTypeValue.getNumericValue() != null && columnValue.getIconNameValue() != null
                    && markTypeValue.getIconImage() != null
                    && columnValue.getNumericValue().equals(markTypeValue.getNumericValue())
                    && columnValue.getIconNameValue().equals(markTypeValue.getIconImage())) {
                    quantityMarkTypesRow[markTypesIndex]++;
                }

                markTypesIndex++;
            }
        }
    }

    /**
     * Writes one diary entry as two rows with rowKeep: the large day number beside the bold title,
     * then the weekday and month on two lines beside the note text, followed by an empty
     * paragraph.
     */
    private void createClassDiaryRow(ArrayList<RtfPara> paragraphs, Integer day, String weekDay, String month, String title, String text) {
        paragraphs.add(RtfPara.row(RtfCell.cell(RtfText.fontSize(CELL_CLASS_DIARY_FS_HEADER, RtfText.bold(day.toString()))).width(CELL_CLASS_DIARY_WIDTH, RtfUnit.CM).alignCentered().rightBorder(RtfBorders.CUSTOM_SIMPLE_HEAVY), RtfCell.cell(RtfText.fontSize(CELL_CLASS_DIARY_FS_TITLE, RtfText.bold(title))).alignLeft().width(CELL_CLASS_DIARY_MAIN_WIDTH, RtfUnit.CM)).cellSpace(CELL_SPACE, RtfUnit.CM).rowKeep());

        // Weekday and month pass through Helper.setUpperCaseFirstChar and are split by a line
        // break inside one cell.
        paragraphs.add(RtfPara.row(RtfCell.cell(RtfText.text(RtfText.text(Helper.setUpperCaseFirstChar(weekDay)), RtfText.lineBreak(), RtfText.text(Helper.setUpperCaseFirstChar(month)))).width(CELL_CLASS_DIARY_WIDTH, RtfUnit.CM).alignCentered().rightBorder(RtfBorders.CUSTOM_SIMPLE_HEAVY), RtfCell.cell(text).width(CELL_CLASS_DIARY_MAIN_WIDTH, RtfUnit.CM).alignLeft()).cellSpace(CELL_SPACE, RtfUnit.CM).rowKeep());

        paragraphs.add(RtfPara.p(""));
    }

    /**
     * Shares report.doc through a FileProvider URI, so the authority built here must match the
     * provider declared for the app.
     */
    public void sendReport(Activity activity)
    {
        Uri fileUri = FileProvider.getUriForFile(
                context,
                context.getApplicationContext()
                        .getPackageName() + ".fileprovider", rtf);

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Report");
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);

        // Outside the Chromium case the chooser opens at once with type application/zip and the
        // new-task flag.
        if(!Helper.getIsChromium(context)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setType("application/zip");

            if (activity != null) {
                activity.startActivity(Intent.createChooser(intent, "Email:"));
            }
        }
        else {
            // In the Chromium case a dialog first shows the chromium_email_attachments message,
            // and the chooser opens only when the neutral button is pressed.
            intent.setType("message/rfc822");
            final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_NEUTRAL:
                            // send it...
                            if (activity != null) {
                                activity.startActivity(Intent.createChooser(intent, "Email:"));
                            }

                            break;

                        default:
                            break;
                    }
                }
            };

            new CustomAlertDialog(activity, dialogClickListener).showMessageDialog(context.getString(R.string.chromium_email_attachments));
        }
    }
}
