/*
 * Second import step: previews each sheet of the chosen spreadsheet in its own tab and collects
 * the reading options. showExcelSheets must be called with the file before getCurrentSheet,
 * because the file and the tab host are both set there. displayExcel parses the file again on
 * every call and rebuilds all tabs; the header checkbox and the rows-to-skip picker call it again
 * so that new XlsFieldView previews pick up omitFirst and rowsToOmit. Legacy .xls files are read
 * directly with jxl, while .xlsx files are read with Apache POI and copied cell by cell into jxl
 * sheets, so previews and getCurrentSheet handle jxl Sheet objects for both formats.
 */
package com.melsavik.dialog;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.melsavik.adapter.DropdownAdapter;
import com.melsavik.additio.R;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.model.Group;
import com.melsavik.widgets.XlsFieldView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.write.DateTime;
import jxl.write.Formula;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class StudentImportExcelDlgSheetPager extends AdditioFragment {
    private View rootView;
    private TabHost tabHost;
    /**
     * Read by the tab content factories whenever a preview is built, and handed to callers through
     * the getters.
     */
    private Boolean omitFirst = false;
    private int rowsToOmit = 0;
    private File file;
    /**
     * Holds the text of the selected spinner entry; stays null until the spinner reports a
     * selection.
     */
    private String dateFormat;
    /**
     * Set only for .xls files; getCurrentSheet reads it for that type.
     */
    private Workbook xlWorkbook;
    /**
     * Holds the converted .xlsx sheets; getCurrentSheet indexes it with the current tab number.
     */
    private ArrayList<Sheet> sheetList = new ArrayList<>();
    /**
     * Application context used to build tab indicators and preview views.
     */
    private Context context;
    private Group group;

    public StudentImportExcelDlgSheetPager() {
    }

    public static StudentImportExcelDlgSheetPager newInstance(Group group) {
        StudentImportExcelDlgSheetPager fragment = new StudentImportExcelDlgSheetPager();
        Bundle args = new Bundle();

        if (group != null) {
            args.putSerializable("Group", group);
        }

        fragment.setArguments(args);
        return fragment;
    }

    public Boolean getOmitFirst() {
        return omitFirst;
    }

    public int getRowsToOmit() {
        return rowsToOmit;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public Sheet getCurrentSheet() {
        // Picks the sheet of the selected tab by file type: the converted sheet list for .xlsx,
        // the jxl workbook for .xls, and null for any other type.
        String mimeType = StudentImportExcelDlgFragment.getMimeType(file.getPath());

        switch (mimeType) {
            case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
                return sheetList.get(tabHost.getCurrentTab());
            case "application/vnd.ms-excel":
                return xlWorkbook.getSheet(tabHost.getCurrentTab());
        }
        return null;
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
        context = getActivity().getApplicationContext();
        rootView = inflater.inflate(
                R.layout.pager_student_import_select_sheet, container, false);

        CheckBox cbFirst = (CheckBox) rootView.findViewById(R.id.cb_titles_first_row);

        if (group != null && group.getRGBColor() != null) {
            TypefaceTextView step2 = (TypefaceTextView) rootView.findViewById(R.id.txt_step2);
            TypefaceTextView ss = (TypefaceTextView) rootView.findViewById(R.id.txt_sheets_title);
            TypefaceTextView ft = (TypefaceTextView) rootView.findViewById(R.id.txt_titles_first_row);
            TypefaceTextView orf = (TypefaceTextView) rootView.findViewById(R.id.txt_omit_first_rows);
            TypefaceTextView rows = (TypefaceTextView) rootView.findViewById(R.id.txt_rows);
            TypefaceTextView df = (TypefaceTextView) rootView.findViewById(R.id.txt_date_format);

            step2.setTextColor(group.getRGBColor());
            ss.setTextColor(group.getRGBColor());
            ft.setTextColor(group.getRGBColor());
            orf.setTextColor(group.getRGBColor());
            rows.setTextColor(group.getRGBColor());
            df.setTextColor(group.getRGBColor());

            cbFirst.getBackground().mutate().setColorFilter(group.getRGBColor(), PorterDuff.Mode.MULTIPLY);

            TypefaceTextView pt = (TypefaceTextView) rootView.findViewById(R.id.txt_preview_title);
            pt.setTextColor(group.getRGBColor());
        }

        cbFirst.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checkbox state is stored before the rebuild because the new previews read
                // omitFirst when they are created.
                omitFirst = buttonView.isChecked();
                displayExcel(tabHost.getCurrentTab());
            }
        });

        NumberPicker np = (NumberPicker) rootView.findViewById(R.id.np);
        np.setMinValue(0);
        // At most 15 rows can be skipped; with wrapping, scrolling past 15 comes back to 0.
        np.setMaxValue(15);
        np.setWrapSelectorWheel(true);
        np.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(final NumberPicker view, int scrollState) {
                // The value is read only when scrolling stops, so a fling rebuilds the tabs once
                // instead of on every step.
                if (scrollState == SCROLL_STATE_IDLE) {
                    rowsToOmit = view.getValue();
                    // Posting defers the rebuild until the current scroll callback has returned.
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            displayExcel(tabHost.getCurrentTab());
                        }
                    });
                }
            }
        });

        final Spinner spinner = (Spinner) rootView.findViewById(R.id.spinner_date_format);
        final List<String> dateFormats = loadDateFormats();
        DropdownAdapter adapter = new DropdownAdapter(getActivity(), R.layout.spinner_item_default, dateFormats);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The stored value is the text shown in the spinner for that entry.
                dateFormat = spinner.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        return rootView;
    }

    private List<String> loadDateFormats() {
        // The four formats are added in a fixed order, which sets their positions in the spinner.
        List<String> list = new ArrayList<>();
        list.add(getResources().getString(R.string.studentImporter_excel_step2_dateFormat_dmy));
        list.add(getResources().getString(R.string.studentImporter_excel_step2_dateFormat_mdy));
        list.add(getResources().getString(R.string.studentImporter_excel_step2_dateFormat_ydm));
        list.add(getResources().getString(R.string.studentImporter_excel_step2_dateFormat_ymd));
        return list;
    }

    public void showExcelSheets(File file) {
        this.file = file;
        // A newly given file always opens on its first sheet tab.
        displayExcel(0);
    }

    private void displayExcel(final int currentTab) {
        String mimeType = StudentImportExcelDlgFragment.getMimeType(file.getPath());
        // clearAllTabs runs only when the host already shows a tab, and setup() has to run before
        // tabs are added to a TabHost used outside a TabActivity.
        tabHost = (TabHost) rootView.findViewById(R.id.sheets);
        if (tabHost.getCurrentView() != null)
            tabHost.clearAllTabs();
        tabHost.setup();

        switch (mimeType) {
            case "application/vnd.ms-excel":
                try {
                    InputStream myInput = new FileInputStream(file);
                    WorkbookSettings ws = new WorkbookSettings();
                    // jxl decodes text in the workbook with the Windows-1252 code page.
                    ws.setEncoding("Cp1252");
                    try {
                        xlWorkbook = Workbook.getWorkbook(myInput, ws);
                    } finally {
                        // Closed in finally, so the stream is released even when parsing throws.
                        myInput.close();
                    }
                    Sheet[] sheets = xlWorkbook.getSheets();
                    for (final Sheet sheet : sheets) {
                        TabHost.TabSpec spec = tabHost.newTabSpec(sheet.getName());
                        spec.setContent(new TabHost.TabContentFactory() {
                            @Override
                            public View createTabContent(String tag) {
                                View v = new View(context);
                                v.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
                                // Example: with the header box checked and 2 rows to skip, rows is
                                // 3; a sheet with 3 or fewer rows gets the empty zero-size view
                                // instead of a preview.
                                int rows = (omitFirst ? rowsToOmit + 1 : rowsToOmit);
                                if (rows < sheet.getRows()) {
                                    v = new XlsFieldView(context, omitFirst, rowsToOmit);
                                    ((XlsFieldView) v).setSheet(sheet);
                                }
                                return v;
                            }
                        });
                        spec.setIndicator(createView(sheet.getName()));
                        tabHost.addTab(spec);
                        // The current tab is set again after each addition, so the requested index
                        // is applied once a tab at that index exists.
                        tabHost.setCurrentTab(currentTab);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
                try {
                    InputStream myInput = new FileInputStream(file);
                    XSSFWorkbook workbook;
                    try {
                        workbook = new XSSFWorkbook(myInput);
                    } finally {
                        myInput.close();
                    }
                    WorkbookSettings ws = new WorkbookSettings();
                    // The device locale is passed to the in-memory jxl workbooks the .xlsx sheets
                    // are copied into.
                    ws.setLocale(getResources().getConfiguration().locale);
                    for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                        // Each POI sheet is converted to a jxl sheet, so both formats give
                        // XlsFieldView the same sheet type.
                        final Sheet sheet = getWritableSheet(workbook.getSheetAt(i), ws);
                        sheetList.add(sheet);
                        TabHost.TabSpec spec = tabHost.newTabSpec(sheet.getName());
                        spec.setContent(new TabHost.TabContentFactory() {
                            @Override
                            public View createTabContent(String tag) {
                                // Unlike the .xls branch, every .xlsx tab gets a preview whatever
                                // the number of rows to skip.
                                View v = new XlsFieldView(context, omitFirst, rowsToOmit);
                                ((XlsFieldView) v).setSheet(sheet);
                                return v;
                            }
                        });

                        spec.setIndicator(createView(sheet.getName()));
                        tabHost.addTab(spec);
                        tabHost.setCurrentTab(currentTab);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

        }
    }

    /**
     * Copies cells into a new single-sheet jxl workbook backed by an in-memory buffer;
     * the workbook is never written. Every cell is right-aligned. Cell types other than string,
     * boolean, numeric and formula add no cell.
     */
    private WritableSheet getWritableSheet(XSSFSheet sheet, WorkbookSettings ws) throws IOException, WriteException {
        // getLastRowNum is zero-based, so one is added to reach the last row.
        int rowCount = sheet.getLastRowNum() + 1;
        WritableWorkbook workbook = Workbook.createWorkbook(new ByteArrayOutputStream(), ws);
        workbook.createSheet(sheet.getSheetName(), 0);
        WritableSheet currentSheet = workbook.getSheet(0);

        WritableCellFormat format = new WritableCellFormat();
        format.setAlignment(Alignment.RIGHT);

        for (int r = 0; r < rowCount; r++) {
            Row row = sheet.getRow(r);
            // Rows that POI does not store are skipped and stay empty in the copy.
            if (row == null) {
                continue;
            }
            // getLastCellNum is one past the last cell index, and -1 for a row with no cells, in
            // which case the inner loop does not run.
            int cellCount = row.getLastCellNum();

            for (int c = 0; c < cellCount; c++) {
                Cell cell = row.getCell(c);

                // Gaps inside a row become empty right-aligned labels, so later cells keep their
                // column positions.
                if (cell == null) {
                    Label formattedCell = new Label(c, r, "", format);
                    currentSheet.addCell(formattedCell);
                } else {
                    int cellType = cell.getCellType();
                    if (cellType == Cell.CELL_TYPE_FORMULA) {
                        // For a formula the cached result type is used, so its last computed value
                        // is copied.
                        cellType = cell.getCachedFormulaResultType();
                    }
                    switch (cellType) {
                        case Cell.CELL_TYPE_STRING:
                            Label labelCell = new Label(c, r, cell.getStringCellValue(), format);
                            currentSheet.addCell(labelCell);
                            break;
                        case Cell.CELL_TYPE_BOOLEAN:
                            jxl.write.Boolean boolCell = new jxl.write.Boolean(c, r, cell.getBooleanCellValue(), format);
                            currentSheet.addCell(boolCell);
                            break;
                        case Cell.CELL_TYPE_NUMERIC:
                            // Numeric cells with a date format are copied as jxl DateTime cells;
                            // all others as plain numbers.
                            if (DateUtil.isCellDateFormatted(cell)) {
                                DateTime dateCell = new DateTime(c, r, cell.getDateCellValue(), format);
                                currentSheet.addCell(dateCell);
                            } else {
                                jxl.write.Number numCell = new jxl.write.Number(c, r, cell.getNumericCellValue(), format);
                                currentSheet.addCell(numCell);
                            }
                            break;
                        case Cell.CELL_TYPE_FORMULA:
                            // Formula cells are read through their cached result type above.
                            Formula formula = new Formula(c, r, cell.getCellFormula(), format);
                            currentSheet.addCell(formula);
                            break;
                    }
                }
            }
        }
        return currentSheet;
    }

    /**
     * Builds a tab indicator: a padded text label on the grey tab selector, wrapped in a layout
     * whose 1-pixel side padding separates neighbouring tabs.
     */
    private LinearLayout createView(String title) {
        LinearLayout layout = new LinearLayout(context);

        TextView tv = new TextView(context);
        tv.setText(title);
        // The group colour is applied only when a group with a colour is set, as in onCreateView.
        if (group != null && group.getRGBColor() != null) {
            tv.setTextColor(group.getRGBColor());
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_15));
        int p = (int) getResources().getDimension(R.dimen.import_excel_padding_tabs);
        tv.setPadding(p, p, p, p);
        int sdk = Build.VERSION.SDK_INT;
        // setBackground is only available from Jelly Bean on, so older releases use
        // setBackgroundDrawable.
        if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
            tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_gray_selector));
        } else {
            tv.setBackground(getResources().getDrawable(R.drawable.tab_gray_selector));
        }
        layout.addView(tv);
        layout.setPadding(1, 0, 1, 0);
        return layout;
    }
}
