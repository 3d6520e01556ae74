/*
 * Lets the user build a calculated-column formula as a row of tappable buttons and saves it in a
 * database transaction. The formula applies either to a whole column or, as a per-student override
 * stored in a ColumnValueExt, to one student's value. Each button carries its stored token in the
 * formula_button_tag tag. Saving joins the tokens with '#' and maps display forms to stored ones,
 * and loading reverses that mapping to rebuild the buttons. The selected button marks the
 * insertion point: new tokens go after it and become the only selection. Picker dialogs for tabs,
 * functions, function editing and comparisons answer through onActivityResult with request codes
 * 60, 61, 62 and 221, and both save and cancel report to the target fragment.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.fragment.app.DialogFragment;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.Helper;
import com.melsavik.helper.ShareStructureHelper;
import com.melsavik.helper.logs.PersistentLogger;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.ColumnValueExt;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.MarkType;
import com.melsavik.model.RubricMark;
import com.melsavik.model.RubricValue;
import com.melsavik.model.Tab;
import com.google.android.flexbox.FlexboxLayout;
import com.google.common.base.CharMatcher;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Arguments must include a ColumnConfig, because onCreate and onCreateView dereference it, its tab
 * and that tab's group. A ColumnValue argument switches the dialog to per-student override mode,
 * which shows the student's name and the delete action.
 */
public class FormulaGeneratorDlgFragment extends CustomDialogFragment {

    private Activity mActivity;
    private Context mContext;
    /**
     * Live column being edited. In column mode its formula is overwritten before saving, and in
     * both modes its values are recalculated by saveFormula.
     */
    private ColumnConfig mColumnConfig;
    /**
     * Snapshot returned unchanged by both cancel and save. The save result compares its formula
     * with the current one to set the refresh flag.
     */
    private ColumnConfig mColumnConfigOriginal;
    /**
     * Null means column mode. Non-null means the dialog edits this student's override.
     */
    private ColumnValue mColumnValue;
    /**
     * Filled only by the save and delete handlers. Whether it is non-null decides which path
     * saveFormula takes, both in the background write and in the result bundle.
     */
    private ColumnValueExt mColumnValueExt;
    /**
     * Override formula as it was before this save. It is returned as oldFormula and compared with
     * the new one to decide the refresh flag.
     */
    private String mColumnValueExtFormulaOriginal;
    /**
     * Stored formula read once in onCreate. It is rendered into buttons only when the view is
     * created without saved state.
     */
    private String mFormula;


    private Tab mTab;
    private Group mGroup;

    /**
     * Scrolls the formula row so that newly added buttons come into view.
     */
    private ScrollView scrollViewFormula;
    /**
     * Ordered row of formula buttons. The child order is the token order that gets saved.
     */
    private FlexboxLayout layoutFormula;
    /**
     * Holds one button for each selectable column of the currently chosen tab.
     */
    private LinearLayout layoutColumns;

    private RelativeLayout fragmentContainer;
    /**
     * Titles shown in the function and comparison pickers. Picker results are positions into these
     * lists.
     */
    private List<String> fxFunctionsList;
    private List<String> conditionalsList;

    private TypefaceTextView txtConditionalHelp;
    private EditText etTabs;
    private ImageView ivSelectTabArrow;
    /**
     * Parallel lists: index i of tabTitleList is the title of tabList.get(i), and the tab picker's
     * itemPosition relies on that.
     */
    private List<String> tabTitleList;
    private List<Tab> tabList;
    /**
     * Value passed in by the three-argument factory. It is echoed back in the save result only
     * when present.
     */
    private Integer operation;
    /**
     * Vertical padding of formula buttons. It is reused as their right margin and as the padding
     * of column buttons.
     */
    private int buttonPadding = 5;
    private int buttonPaddingSides = 20;
    /**
     * Titles longer than this are cut to tabTitleLength - 1 characters plus '...'. With 18, a
     * 25-character title shows 17 characters followed by '...'.
     */
    private int tabTitleLength = 18;

    /**
     * Tags of the placeholder buttons of an IF skeleton. Inserting a token right after a
     * placeholder removes the placeholder and puts the token in its place.
     */
    private final String conditionTag = "CONDITION";
    private final String ifTrueTag = "IF_TRUE";
    private final String ifFalseTag = "IF_FALSE";

    /**
     * Called from onDismiss after the dialog closes, whatever closed it.
     */
    public interface OnDismissListener {
        void onDismiss(FormulaGeneratorDlgFragment r);
    }

    private OnDismissListener onDismissListener;
    public void setDissmissListener (OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public FormulaGeneratorDlgFragment() {
        // Empty constructor required for DialogFragment
    }

    /**
     * Column mode. The snapshot used for cancel and change detection comes from
     * columnConfig.clone() at creation time.
     */
    public static FormulaGeneratorDlgFragment newInstance(ColumnConfig columnConfig) {
        FormulaGeneratorDlgFragment frag = new FormulaGeneratorDlgFragment();
        Bundle args = new Bundle();
        args.putSerializable("ColumnConfig", columnConfig);
        args.putSerializable("ColumnConfigOriginal", columnConfig.clone());
        frag.setArguments(args);
        return frag;
    }

    /**
     * Column mode with a snapshot supplied by the caller and an operation value that saveFormula
     * echoes back.
     */
    public static FormulaGeneratorDlgFragment newInstance(ColumnConfig columnConfig, ColumnConfig columnConfigOriginal, Integer operation) {
        FormulaGeneratorDlgFragment frag = new FormulaGeneratorDlgFragment();
        Bundle args = new Bundle();
        args.putSerializable("ColumnConfig", columnConfig);
        args.putSerializable("ColumnConfigOriginal", columnConfigOriginal);
        args.putInt("operation", operation);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Per-student mode. The ColumnValue argument makes onCreate read the formula from the value
     * and makes onCreateView show the student's name and the delete button.
     */
    public static FormulaGeneratorDlgFragment newInstance(ColumnConfig columnConfig, ColumnValue columnValue) {
        FormulaGeneratorDlgFragment frag = new FormulaGeneratorDlgFragment();
        Bundle args = new Bundle();
        args.putSerializable("ColumnConfig", columnConfig);
        args.putSerializable("ColumnConfigOriginal", columnConfig.clone());
        args.putSerializable("ColumnValue", columnValue);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, 0);
        if (getArguments() != null && getArguments().containsKey("ColumnConfig")) {
            mColumnConfig = (ColumnConfig) getArguments().getSerializable("ColumnConfig");
            mTab = mColumnConfig.getTab();
            mGroup = mColumnConfig.getTab().getGroup();

        }
        if(getArguments() != null && getArguments().containsKey("ColumnConfigOriginal")) {
            mColumnConfigOriginal = (ColumnConfig) getArguments().getSerializable("ColumnConfigOriginal");
        }

        if (getArguments() != null && getArguments().containsKey("operation")){
            operation = getArguments().getInt("operation");
        }

        if (getArguments() != null && getArguments().containsKey("ColumnValue")) {
            mColumnValue = (ColumnValue) getArguments().getSerializable("ColumnValue");
        }

        // A per-student dialog starts from the value's formula and a column dialog from the
        // column's. The else branch reads mColumnConfig, which is why the ColumnConfig argument is
        // required. A null or empty formula builds no buttons.
        if(mColumnValue != null){
            mFormula = mColumnValue.getFormula();
        }else {
            mFormula = mColumnConfig.getFormula();
        }
        // Built here so the positions returned by the pickers can be mapped back to titles in
        // onActivityResult.
        fxFunctionsList = loadFunctionListTitles();
        conditionalsList = loadConditionalsListTitles();

        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("FormulaGeneratorDlgFragment");
        }
        PersistentLogger.log("FormulaGeneratorDlgFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // remove title
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // With touches outside ignored, the dialog closes only through save, cancel, delete or an
        // explicit dismissal.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.dlgfragment_formulagenerator, container, false);

        mActivity = getActivity();
        // Application context. It is cast to AppCommons elsewhere to reach the DAO session and the
        // command stack manager.
        mContext = mActivity.getApplicationContext();

        fragmentContainer = view.findViewById(R.id.fragment_container);
        fragmentContainer.requestFocus();

        scrollViewFormula = view.findViewById(R.id.horiz_scrollview_formula);
        layoutFormula = view.findViewById(R.id.layout_formula);
        layoutColumns = view.findViewById(R.id.layout_columns);
        txtConditionalHelp = view.findViewById(R.id.txt_conditional_help);
        // Every calculator key shares buttonCalculatorListener. That listener reads the key's own
        // view tag as the token to insert.
        View btn_add = view.findViewById(R.id.btn_add_filled);
        btn_add.setOnClickListener(buttonCalculatorListener);

        View btn_subtract = view.findViewById(R.id.btn_subtract);
        btn_subtract.setOnClickListener(buttonCalculatorListener);

        View btn_multiply = view.findViewById(R.id.btn_multiply);
        btn_multiply.setOnClickListener(buttonCalculatorListener);

        View btn_divide = view.findViewById(R.id.btn_divide);
        btn_divide.setOnClickListener(buttonCalculatorListener);

        View btn_leftbracket = view.findViewById(R.id.btn_leftbracket);
        btn_leftbracket.setOnClickListener(buttonCalculatorListener);

        View btn_rightbracket = view.findViewById(R.id.btn_rightbracket);
        btn_rightbracket.setOnClickListener(buttonCalculatorListener);

        View btn_decimalpoint = view.findViewById(R.id.btn_decimalpoint);
        btn_decimalpoint.setOnClickListener(buttonCalculatorListener);

        View btn_as_percent = view.findViewById(R.id.btn_as_percent);
        btn_as_percent.setOnClickListener(buttonCalculatorListener);

        View btn_fx = view.findViewById(R.id.btn_fx);
        btn_fx.setOnClickListener(buttonFxOnClickListener);

        View btn_conditional = view.findViewById(R.id.btn_conditional);
        btn_conditional.setOnClickListener(buttonConditionalOnClickListener);

        View btn_formula_separator = view.findViewById(R.id.btn_formula_separator);
        btn_formula_separator.setOnClickListener(buttonCalculatorListener);

        view.findViewById(R.id.btn_1).setOnClickListener(buttonCalculatorListener);
        view.findViewById(R.id.btn_2).setOnClickListener(buttonCalculatorListener);
        view.findViewById(R.id.btn_3).setOnClickListener(buttonCalculatorListener);
        view.findViewById(R.id.btn_4).setOnClickListener(buttonCalculatorListener);
        view.findViewById(R.id.btn_5).setOnClickListener(buttonCalculatorListener);
        view.findViewById(R.id.btn_6).setOnClickListener(buttonCalculatorListener);
        view.findViewById(R.id.btn_7).setOnClickListener(buttonCalculatorListener);
        view.findViewById(R.id.btn_8).setOnClickListener(buttonCalculatorListener);
        view.findViewById(R.id.btn_9).setOnClickListener(buttonCalculatorListener);
        view.findViewById(R.id.btn_0).setOnClickListener(buttonCalculatorListener);

        // Makes only the link phrase inside the help text clickable and opens the help URL on tap.
        // LinkMovementMethod lets the span receive taps, and the transparent highlight color
        // removes the tap highlight.
        String style = (String) txtConditionalHelp.getText();
        String ss = getString(R.string.formulaGenerator_conditional_help_click);
        SpannableStringBuilder link_s = new SpannableStringBuilder(style);
        link_s.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        getString(R.string.formulaGenerator_conditional_help_url)));
                startActivity(intent);
            }
        }, style.indexOf(ss), style.indexOf(ss) + ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        txtConditionalHelp.setText(link_s);
        txtConditionalHelp.setHighlightColor(Color.TRANSPARENT);
        txtConditionalHelp.setMovementMethod(LinkMovementMethod.getInstance());

        TypefaceTextView txtSave = view.findViewById(R.id.txt_save);
        txtSave.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {

                // Joins the formula_button_tag of every button, in display order, with '#'.
                // Buttons without that tag are skipped.
                int formulaSize = layoutFormula.getChildCount();
                String tagValue = "";
                for (int i = 0; i < formulaSize; i++) {
                    Button buttonFormulaMember = (Button) layoutFormula.getChildAt(i);
                    if(buttonFormulaMember.getTag(R.string.formula_button_tag) != null) {
                        if (!tagValue.isEmpty())
                            tagValue = String.format("%s#%s", tagValue, buttonFormulaMember.getTag(R.string.formula_button_tag).toString().trim());
                        else
                            tagValue = buttonFormulaMember.getTag(R.string.formula_button_tag).toString().trim();
                    }
                }
                // Maps display tokens to stored syntax. For buttons tagged 2, x, 3 and %, the
                // joined 2#x#3#% becomes 2#*#3#[%*1/100]. The localized decimal key becomes '.',
                // and each '$' separator becomes ','. The replacements run over the whole joined
                // string, not token by token.
                tagValue = tagValue.replace("x","*")
                        .replace(getString(R.string.formula_generator_decimalpoint), ".")
                        .replace("%","[%*1/100]")
                        .replace("$", ",");

                //Eliminamos los # del principio y del final en caso de que los tenga.
                tagValue = tagValue.trim();
                tagValue = CharMatcher.is('#').trimFrom(tagValue);

                // An invalid formula leaves the dialog open with an error message and saves
                // nothing.
                if (ColumnConfig.isValidCalculatedFormula(tagValue)) {
                    if (mColumnValue != null){
                        mColumnValueExt = mColumnValue.getColumnValueExt();
                        // A formula that differs from the column's is stored as an override. If no
                        // ColumnValueExt exists yet, one is created and linked to the value, so
                        // saveFormula sees a non-null extension and takes its per-student path.
                        if (!tagValue.equals(mColumnConfig.getFormula())){
                            if (mColumnValueExt == null){
                                mColumnValueExt = new ColumnValueExt();
                                mColumnValueExt.setColumnValue(mColumnValue);
                            }
                            mColumnValueExtFormulaOriginal = mColumnValueExt.getFormula();
                            mColumnValueExt.setFormula(tagValue);
                            saveFormula();
                        }else {
                            // When the entered formula equals the column's and the student has no
                            // ColumnValueExt, nothing is saved and the dialog stays open.
                            if (mColumnValueExt != null) {
                                mColumnValueExtFormulaOriginal = mColumnValueExt.getFormula();
                                //Si es igual al formula de la columna, volvemos a dejar la formula a null, para que así vuelva a tomar la de la column config
                                mColumnValueExt.setFormula(null);
                                saveFormula();
                            }
                        }
                    }else if (mColumnConfig != null){
                        // Column mode: the formula is set on the live object before saving. If the
                        // save fails, the object is refreshed in onPostExecute.
                        mColumnConfig.setFormula(tagValue);
                        saveFormula();
                    }
                } else {
                    new CustomAlertDialog(FormulaGeneratorDlgFragment.this, null)
                            .showMessageDialog(getString(R.string.formulaGenerator_incorrectFormula));
                }
            }
        });

        ImageButton txtDel = view.findViewById(R.id.btn_del);
        txtDel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS_FAST) {
            @Override
            public void onDebouncedClick(View v) {

                // Buscamos el boton del elemento seleccionado
                int size = layoutFormula.getChildCount();
                Button selectedButton;
                int selectedIndex;
                // Removes the first selected button. The selection then moves to its left
                // neighbour or, when index 0 was removed, to the button that slid into index 0.
                // size is the count before removal, so size > 1 means at least one button remains.
                for (int i = 0; i < size; i++) {
                    selectedIndex = i;
                    selectedButton = (Button) layoutFormula.getChildAt(i);
                    if (selectedButton != null && selectedButton.isSelected()) {
                        layoutFormula.removeView(selectedButton);
                        if (size > 1) {
                            if (selectedIndex > 0)
                                selectedButton = (Button) layoutFormula.getChildAt(selectedIndex - 1);
                            else
                                selectedButton = (Button) layoutFormula.getChildAt(selectedIndex);
                            if (selectedButton != null)
                                selectedButton.setSelected(true);
                        }
                        break;
                    }
                }

                // Deleting the last FX-IF button hides the help text again.
                if(mustShowConditionalHelp()){
                    txtConditionalHelp.setVisibility(View.VISIBLE);
                }else {
                    txtConditionalHelp.setVisibility(View.GONE);
                }

            }
        });

        TypefaceTextView txtDelete = view.findViewById(R.id.txt_delete);
        txtDelete.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // Reachable only in per-student mode, because the delete button is hidden when
                // mColumnValue is null.
                String message = String.format(getString(R.string.formulaGenerator_removeOverwrite_question),mColumnValue.getStudentGroup().getStudent().getFullName(((AppCommons)mContext.getApplicationContext()).getDaoSession()));
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE){ //SI
                            //Mostramos el progress dialog y Eliminamos en un hilo
                            mColumnValueExt = mColumnValue.getColumnValueExt();
                            if (mColumnValueExt != null) {
                                //Colocamos el de las mColumnValueExt original, para el callback.
                                mColumnValueExtFormulaOriginal = mColumnValueExt.getFormula();
                                //Dejamos la formula a null, para que así vuelva a tomar la de la column config
                                mColumnValueExt.setFormula(null);
                            }
                            saveFormula();
                        }
                    }
                };
                new CustomAlertDialog(FormulaGeneratorDlgFragment.this, listener)
                        .showConfirmDialogCustom(getString(R.string.alert), message, getString(R.string.yes), getString(R.string.no));
            }
        });

        TypefaceTextView txtCancel = view.findViewById(R.id.txt_cancel);
        txtCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {

                //Mandamos de vuelta el configCOlumn original.
                Intent i = new Intent();
                Bundle bundle = new Bundle();
                // Reports RESULT_OK with the current config and the original snapshot. Nothing is
                // written to the database on this path.
                bundle.putSerializable("ColumnConfig", mColumnConfig);
                bundle.putSerializable("ColumnConfigOriginal", mColumnConfigOriginal);
                i.putExtras(bundle);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
                dismiss();
                // Orientation is set back to full sensor after closing, as on a successful save.
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            }
        });

        etTabs = view.findViewById(R.id.et_tabs);
        ivSelectTabArrow = view.findViewById(R.id.iv_arrow_tab_selector);
        ivSelectTabArrow.setColorFilter(getResources().getColor(R.color.additio_new_black));

        tabTitleList = new ArrayList<>();
        tabList = new ArrayList<>();
        for (Tab t : mGroup.getTabList()) {
            // Offers only tabs whose assistance flag is null or false and whose type is null or at
            // most 1; the compound type test reduces to exactly that.
            if (((t.getIsAssistance() == null || !t.getIsAssistance())) && !(t.getType() != null && (t.getType() == null || t.getType() > 1))) {
                tabList.add(t);
                tabTitleList.add(t.getTitle());
            }
        }

        // Defaults to the first offered tab and otherwise picks the entry whose id matches the
        // edited column's tab. tabList must not be empty, because get(selectedTabIndex) follows.
        Integer selectedTabIndex = 0;
        for (int i = 0; i < tabList.size(); i++) {
            if (tabList.get(i).getId().equals(mTab.getId())) {
                selectedTabIndex = i;
            }
        }

        String selectedTabTitle = tabList.get(selectedTabIndex).getTitle();
        etTabs.setText(selectedTabTitle.length() > tabTitleLength ? String.format("%s...", selectedTabTitle.substring(0, tabTitleLength - 1)) : selectedTabTitle);
        refreshSelectableColumnViews(selectedTabIndex);
        etTabs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tabTitleList != null && tabTitleList.size() > 0) {
                    // The tab picker answers under request code 60 with an itemPosition into
                    // tabList.
                    DialogFragment newFragment = SpinnerDlgFragment.newInstance(new ArrayList<>(tabTitleList), Helper.getViewPositionOnScreen(v), new Bundle());
                    newFragment.setTargetFragment(FormulaGeneratorDlgFragment.this, 60);
                    newFragment.show(getFragmentManager(), "spinnerDlg");
                }
            }
        });

        // Rebuilds the buttons only on first creation. Stored tokens are first turned back into
        // display form, so 2#*#3#[%*1/100] becomes 2#x#3#%, then split on '#' into one button per
        // token.
        if(savedInstanceState == null && (mFormula != null) && !mFormula.isEmpty()){
            String formula = mFormula.replace(".", mContext.getResources().getString(R.string.formula_generator_decimalpoint)).replace("[%*1/100]","%").replace("*","x");
            String[] formulaArray = formula.split(Pattern.quote("#"));

            for (int i = 0; i < formulaArray.length; i++) {
                String text = "";
                // Function tokens are matched by substring before the '[' column test. Each
                // becomes a function button whose tag keeps the whole stored token, so tapping it
                // later reopens the function editor on that token.
                if (formulaArray[i].contains("FX-AVG")) {
                    addFunctionToFormula(getString(R.string.formulaGenerator_FX_AVG), formulaArray[i], i);
                } else if (formulaArray[i].contains("FX-WAVG")) {
                    addFunctionToFormula(getString(R.string.formulaGenerator_FX_WAVG), formulaArray[i], i);
                } else if (formulaArray[i].contains("FX-SUM")) {
                    addFunctionToFormula(getString(R.string.formulaGenerator_FX_SUM), formulaArray[i], i);
                } else if (formulaArray[i].contains("FX-MAX")) {
                    addFunctionToFormula(getString(R.string.formulaGenerator_FX_MAX), formulaArray[i], i);
                } else if (formulaArray[i].contains("FX-MIN")) {
                    addFunctionToFormula(getString(R.string.formulaGenerator_FX_MIN), formulaArray[i], i);
                } else if (formulaArray[i].contains("[")) {//Si contiene [C- Es por que es ua columna.
                    // A column token shows 'Tab - Column' for the GUID found inside [C-...]. If no
                    // column with that GUID is found, the button text is empty but its tag keeps
                    // the token.
                    String columnGuidRegex = "\\[C-(.*?)\\]";
                    Pattern r = Pattern.compile(columnGuidRegex);
                    Matcher m = r.matcher(formulaArray[i]);

                    if (m.find()){
                        String guid = m.group(1);

                        if (guid != null && !guid.isEmpty()) {
                            ColumnConfig columnConfigSelected = ColumnConfig.getEntityByGuid(((AppCommons)mContext).getDaoSession(),new ColumnConfig(),guid);
                            if (columnConfigSelected != null){
                                text = columnConfigSelected.getTab().getTitle() + " - " + columnConfigSelected.getTitle();
                            }
                        }
                    }
                    addElementToFormula(text, formulaArray[i], i);
                }else if(formulaArray[i].equals("FX-IF")){
                    addConditionaltoFormula(getResources().getString(R.string.formulaGenerator_FX_IF),formulaArray[i], i);
                }else if(formulaArray[i].equals(",")){
                    addElementToFormula(";","$", i);
                }else if(formulaArray[i].equals(">=")){
                    // >= and <= are displayed as the single characters ≥ and ≤, while their tags
                    // keep the two-character stored form.
                    addElementToFormula("\u2265",formulaArray[i], i);
                }
                else if(formulaArray[i].equals("<=")){
                    addElementToFormula("\u2264",formulaArray[i], i);
                }else if (formulaArray[i].equals("=")){
                    addElementToFormula("=", formulaArray[i], i);
                }
                else {
                    addElementToFormula(formulaArray[i], formulaArray[i], i);
                }


                // Each new button starts selected. Clearing the selection after every token except
                // the last leaves the final button selected, so new input is appended at the end.
                if (i < formulaArray.length - 1) {
                    // Los ultimos no se consideran.
                    unSelectFormulaButtons();
                }
            }
        }

        if(mustShowConditionalHelp()){
            txtConditionalHelp.setVisibility(View.VISIBLE);
        }else {
            txtConditionalHelp.setVisibility(View.GONE);
        }
        TypefaceTextView txtStudentName = view.findViewById(R.id.txt_student_name);
        // In column mode the student name and delete button are hidden. In per-student mode the
        // title switches to the override wording and the student's full name is shown.
        if (mColumnValue == null){
            txtStudentName.setVisibility(View.GONE);
            txtDelete.setVisibility(View.GONE);
        }else {
            TypefaceTextView txtTitle = view.findViewById(R.id.txt_title);
            txtTitle.setText(getString(R.string.formulaGenerator_title_overwrite));
            txtStudentName.setText(mColumnValue.getStudentGroup().getStudent().getFullName(((AppCommons)mContext.getApplicationContext()).getDaoSession()));
            txtStudentName.setVisibility(View.VISIBLE);
            txtDelete.setVisibility(View.VISIBLE);
        }

        return view;
    }



    @Override
    public void onResume() {
        super.onResume();
        // Dialog dimensions are applied again on every resume.
        setFormulaDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On tablets the size set in onResume is kept across configuration changes, while phones
        // recompute it.
        if (!((AppCommons) mContext.getApplicationContext()).getIsTablet()){
            setFormulaDialogDimensions();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (onDismissListener != null) {
            onDismissListener.onDismiss(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        // Routes results by request code: 60 is the tab picker, 61 the function picker, 62 the
        // function editor and 221 the comparison picker. Each case ignores results that are not
        // RESULT_OK or that lack the expected extra.
        switch (requestCode) {
            case 61:
                if (resultCode == Activity.RESULT_OK && intent != null && intent.getExtras() != null && intent.getExtras().containsKey("itemPosition")) {
                    Integer positionSelectedItem = (Integer) intent.getExtras().get("itemPosition");
                    // The IF entry, or any position past the list, inserts the IF skeleton instead
                    // of opening the function editor. Clearing the selection afterwards leaves
                    // nothing selected, so getFormulaNextPosition returns 0 until the user taps a
                    // button.
                    if(positionSelectedItem >= fxFunctionsList.size()
                            || fxFunctionsList.get(positionSelectedItem).equals(getString(R.string.formulaGenerator_if))) {
                        txtConditionalHelp.setVisibility(View.VISIBLE);
                        addConditionalsFormulaButtons();
                        unSelectFormulaButtons();

                    }else {
                        DialogFragment newFragment;
                        // Every other entry opens the function editor with a numeric mode:
                        // weighted average 2, sum 3, average 0, max 4, and any remaining entry 5.
                        // The editor answers under code 62.
                        if (fxFunctionsList.get(positionSelectedItem).equals(getString(R.string.formulaGenerator_wAverage))) {
                            newFragment = FormulaFxDlgFragment.newInstance(mGroup, mColumnConfig, mColumnValue, 2, null);
                        } else if (fxFunctionsList.get(positionSelectedItem).equals(getString(R.string.formulaGenerator_sum))) {
                            newFragment = FormulaFxDlgFragment.newInstance(mGroup, mColumnConfig, mColumnValue, 3, null);
                        } else if (fxFunctionsList.get(positionSelectedItem).equals(getString(R.string.formulaGenerator_average))) {
                            newFragment = FormulaFxDlgFragment.newInstance(mGroup, mColumnConfig, mColumnValue, 0, null);
                        } else if (fxFunctionsList.get(positionSelectedItem).equals(getString(R.string.formulaGenerator_max))) {
                            newFragment = FormulaFxDlgFragment.newInstance(mGroup, mColumnConfig, mColumnValue, 4, null);
                        } else {
                            newFragment = FormulaFxDlgFragment.newInstance(mGroup, mColumnConfig, mColumnValue, 5, null);
                        }
                        newFragment.setTargetFragment(this, 62);
                        newFragment.show(getFragmentManager(), "FormulaFxDlgFragment");
                    }
                }
                break;
            case 60:
                if (resultCode == Activity.RESULT_OK && intent != null && intent.getExtras() != null && intent.getExtras().containsKey("itemPosition")) {
                    Integer positionSelectedItem = (Integer) intent.getExtras().get("itemPosition");
                    // Updates the shown tab title with the same truncation as in onCreateView and
                    // lists that tab's columns.
                    String selectedTabTitle = tabList.get(positionSelectedItem).getTitle();
                    etTabs.setText(selectedTabTitle.length() > tabTitleLength ? String.format("%s...", selectedTabTitle.substring(0, tabTitleLength - 1)) : selectedTabTitle);
                    refreshSelectableColumnViews(positionSelectedItem);
                }
                break;
            case 62:
                if (resultCode == Activity.RESULT_OK && intent != null && intent.getExtras() != null && intent.getExtras().containsKey("functionFormula")) {
                    String formula = intent.getExtras().getString("functionFormula");
                    Integer functionMode = intent.getExtras().getInt("mode");
                    Integer selectedIndex;
                    // Mode 0 inserts a new function button after the selection, replacing a
                    // placeholder if one is selected. Mode 1 rewrites the stored token of the
                    // selected button without changing its text.
                    switch (functionMode) {
                        case 0:
                            selectedIndex = getFormulaNextPosition();
                            unSelectFormulaButtons();
                            if (replaceConditionalButton(selectedIndex -1)){
                                selectedIndex--;
                                layoutFormula.removeViewAt(selectedIndex);
                            }
                            if (formula.contains("FX-WAVG")){
                                addFunctionToFormula(getString(R.string.formulaGenerator_FX_WAVG), formula, selectedIndex);
                            }else if (formula.contains("FX-SUM")){
                                addFunctionToFormula(getString(R.string.formulaGenerator_FX_SUM), formula, selectedIndex);
                            }else if (formula.contains("FX-AVG")){
                                addFunctionToFormula(getString(R.string.formulaGenerator_FX_AVG), formula, selectedIndex);
                            }else if (formula.contains("FX-MAX")){
                                addFunctionToFormula(getString(R.string.formulaGenerator_FX_MAX), formula, selectedIndex);
                            }else if (formula.contains("FX-MIN")){
                                addFunctionToFormula(getString(R.string.formulaGenerator_FX_MIN), formula, selectedIndex);
                            }
                            break;
                        case 1:
                            // getFormulaSelectedPosition returns 0 when nothing is selected, so in
                            // that case the first button is retagged.
                            selectedIndex = getFormulaSelectedPosition();
                            Button buttonSelected = (Button) layoutFormula.getChildAt(selectedIndex);
                            buttonSelected.setTag(R.string.formula_button_tag, formula);
                            break;
                    }
                }
                break;
            case 221:
                if (resultCode == Activity.RESULT_OK && intent != null && intent.getExtras() != null && intent.getExtras().containsKey("itemPosition")) {

                    int size = layoutFormula.getChildCount();
                    Integer positionSelectedItem = (Integer) intent.getExtras().get("itemPosition");
                    // Defaults to '=', which also covers the '=' entry and any out-of-range
                    // position. ≤ and ≥ are displayed as one character but stored as <= and >=.
                    String conditionalSymbol = "=";
                    String formulaSymbol = "=";

                    if (positionSelectedItem < conditionalsList.size()
                    && conditionalsList.get(positionSelectedItem).equals("<")){
                       conditionalSymbol = "<";
                       formulaSymbol = "<";
                    }else if (positionSelectedItem < conditionalsList.size()
                    && conditionalsList.get(positionSelectedItem).equals(">")){
                       conditionalSymbol = ">";
                       formulaSymbol = ">";
                    }else if (positionSelectedItem < conditionalsList.size()
                    && conditionalsList.get(positionSelectedItem).equals("\u2264")){
                       conditionalSymbol = "\u2264";
                       formulaSymbol = "<=";
                    }else if (positionSelectedItem < conditionalsList.size()
                    && conditionalsList.get(positionSelectedItem).equals("\u2265")){
                       conditionalSymbol = "\u2265";
                       formulaSymbol = ">=";
                    }

                    // Uses the same insertion rule as the other inputs: after the selected button,
                    // or in place of a selected placeholder.
                    Integer selectedIndex = getFormulaNextPosition();
                    unSelectFormulaButtons();
                    if (replaceConditionalButton(selectedIndex -1)){
                        selectedIndex--;
                        layoutFormula.removeViewAt(selectedIndex);
                    }
                    addElementToFormula(conditionalSymbol,formulaSymbol,selectedIndex);

                    // size was read before insertion, so equality means the symbol went to the
                    // end. The row is then scrolled fully right once the pending layout has run.
                    if (selectedIndex == size) {//Ultima posicion del formula
                        scrollViewFormula.post(new Runnable() {
                            public void run() {
                                scrollViewFormula.fullScroll(View.FOCUS_RIGHT);
                                scrollViewFormula.clearFocus();
                                fragmentContainer.requestFocus();

                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Inserts eight buttons after the selection: FX-IF, '(', three placeholders separated by '$',
     * then ')'. Each new button is selected, so selectedIndex is advanced by hand to keep them in
     * order. Once saved, the skeleton reads FX-IF#(#CONDITION#,#IF_TRUE#,#IF_FALSE#).
     */
    private void addConditionalsFormulaButtons(){// "FX-IF#(#CONDITION#;#IF_TRUE#;#IF_FALSE#)"
        Integer selectedIndex = getFormulaNextPosition();
        if (replaceConditionalButton(selectedIndex -1)){
            selectedIndex--;
            layoutFormula.removeViewAt(selectedIndex);
        }
        addConditionaltoFormula(getString(R.string.formulaGenerator_FX_IF),"FX-IF",selectedIndex);
        selectedIndex++;
        addElementToFormula("(","(",selectedIndex);
        selectedIndex++;
        addElementToFormula(getString(R.string.formulaGenerator_conditional_condition),conditionTag,selectedIndex);
        selectedIndex++;
        addElementToFormula(";","$",selectedIndex);
        selectedIndex++;
        addElementToFormula(getString(R.string.formulaGenerator_conditional_true),ifTrueTag,selectedIndex);
        selectedIndex++;
        addElementToFormula(";","$",selectedIndex);
        selectedIndex++;
        addElementToFormula(getString(R.string.formulaGenerator_conditional_false),ifFalseTag,selectedIndex);
        selectedIndex++;
        addElementToFormula(")",")",selectedIndex);
    }

    /**
     * True when the button at position, which callers pass as the selected one just before the
     * insertion index, is an IF placeholder. Example: with CONDITION selected at index 2, the next
     * position is 3 and position 2 is replaceable, so callers remove it and insert at 2.
     */
    private Boolean replaceConditionalButton(int position){
        if (position >= 0 && position < layoutFormula.getChildCount()){
            Button selectedButton = ((Button) layoutFormula.getChildAt(position));
            return isReplaceableButton(selectedButton);
        }else
            return false;
    }

    private Boolean isReplaceableButton(Button button){
        return button != null
                && button.getTag(R.string.formula_button_tag) != null
                && (button.getTag(R.string.formula_button_tag).equals(conditionTag)
                || button.getTag(R.string.formula_button_tag).equals(ifTrueTag)
                || button.getTag(R.string.formula_button_tag).equals(ifFalseTag));
    }
    /**
     * True as soon as any button's tag equals FX-IF. The result controls whether the help link is
     * visible.
     */
    private Boolean mustShowConditionalHelp(){
        int size = layoutFormula.getChildCount();
        Boolean show = false;
        for (int i = 0; i < size; i++) {
            Button button = (Button) layoutFormula.getChildAt(i);
            if (button != null && button.getTag(R.string.formula_button_tag).equals("FX-IF")){
                show = true;
                break;
            }
        }
        return show;
    }

    /**
     * Works on the first selected button, or on the first button when none is selected. A digit or
     * decimal key extends that button when its text is numeric: with 12 selected, key 3 gives one
     * button 123 rather than two. A second decimal separator in the same number is ignored.
     */
    private View.OnClickListener buttonCalculatorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int selectedMemberPosition;
            int size = layoutFormula.getChildCount();
            String tag = v.getTag().toString();
            Button selectedButton = null;
            String[] splitedDigits = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", getString(R.string.formula_generator_decimalpoint)};

            // Buscamos el boton del elemento seleccionado; si no hay ninguno, usamos el primero
            int i = 0;
            for (; i < size; i++) {
                if (layoutFormula.getChildAt(i).isSelected())
                    break;
            }
            if (i >= size)
                i = 0;
            selectedMemberPosition = i;
            if (size > 0 && Arrays.asList(splitedDigits).contains(tag)) {
                selectedButton = (Button) layoutFormula.getChildAt(selectedMemberPosition);
                if (selectedButton != null) {
                    String currentText = selectedButton.getText().toString();
                    if (tag.equals(getString(R.string.formula_generator_decimalpoint)) && currentText.contains(getString(R.string.formula_generator_decimalpoint))) {
                        return;
                    } else if (Helper.isNumeric(currentText)) {
                        selectedButton.setText(String.format("%s%s", currentText, tag));
                        selectedButton.setTag(R.string.formula_button_tag, selectedButton.getText().toString());
                        return;
                    }
                }
            }else {
                // Any other key first completes a number that ends with the decimal separator by
                // appending 0 to that button's text and tag.
                selectedButton = (Button) layoutFormula.getChildAt(selectedMemberPosition);
                if (selectedButton != null) {
                    String currentText = selectedButton.getText().toString();

                    if(currentText.endsWith(getString(R.string.formula_generator_decimalpoint))){
                        selectedButton.setText(String.format("%s0", selectedButton.getText()));
                        selectedButton.setTag(R.string.formula_button_tag, selectedButton.getText().toString());
                    }
                }
            }
            // A decimal key that starts a new token gets a leading zero, so the token becomes 0
            // followed by the separator.
            if (tag.equals(getString(R.string.formula_generator_decimalpoint))) {
                tag = String.format("0%s", tag);
            }
            String text = tag;
            // '$' is the argument-separator token and is displayed as ';'.
            if (text.equals("$")){
                text = ";";
            }
            // The new token goes after the selection, or in place of a selected placeholder, and
            // becomes the only selected button.
            int selectedIndex = getFormulaNextPosition();
            if (replaceConditionalButton(selectedIndex -1)){
                selectedIndex--;
                layoutFormula.removeViewAt(selectedIndex);
            }
            unSelectFormulaButtons();
            addElementToFormula(text, tag, selectedIndex);

            if (selectedIndex == size) {//Ultima posicion del formula
                scrollViewFormula.post(new Runnable() {
                    public void run() {
                        scrollViewFormula.fullScroll(View.FOCUS_RIGHT);
                        scrollViewFormula.clearFocus();
                        fragmentContainer.requestFocus();

                    }
                });
            }
        }
    };

    private View.OnClickListener buttonColumnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Column buttons carry getIdentifierForFormula() as their view tag. Tags without [C-,
            // or equal to [C-null, are ignored. Otherwise the GUID between [C- and ] is used to
            // load the column.
            String tag = v.getTag().toString();
            int size = layoutFormula.getChildCount();
            if (tag.contains("[C-") && !tag.equals("[C-null")){//Si es [C-null Es por que no hay columna seleccionada.

                String columnGuidRegex = "\\[C-(.*?)\\]";
                Pattern r = Pattern.compile(columnGuidRegex);
                Matcher m = r.matcher(tag);

                if (m.find()){
                    String guid = m.group(1);

                    if (guid != null && !guid.isEmpty()) {
                        ColumnConfig columnConfigSelected = ColumnConfig.getEntityByGuid(((AppCommons)mContext).getDaoSession(),new ColumnConfig(),guid);
                        // Open-text columns are rejected. A calculated column is accepted only if
                        // checkCircularReferences reports no cycle, and non-calculated columns
                        // skip that check.
                        if (columnConfigSelected.getMarkType() != null && columnConfigSelected.getMarkType().getType().equals(MarkType.MARK_TYPE_OPEN_TEXT_TYPE)) {
                            new CustomAlertDialog(FormulaGeneratorDlgFragment.this, null)
                                    .showMessageDialog(getString(R.string.formulaGenerator_canNotSelectOpenTextColumn));
                        } else {
                            if(columnConfigSelected.isCalculated() && !(checkCircularReferences(columnConfigSelected))){
                                //La columna selecccionada es calculada y tiene referncias circulares
                                new CustomAlertDialog(FormulaGeneratorDlgFragment.this, null)
                                        .showMessageDialog(getString(R.string.formulaGenerator_circularReferences));
                            }else{
                                // The formula button shows the 'Tab - Column' label, while its tag
                                // keeps the [C-...] identifier that is saved.
                                String text = (String) v.getTag(R.string.formula_button_name);
                                int selectedIndex = getFormulaNextPosition();
                                unSelectFormulaButtons();
                                if (replaceConditionalButton(selectedIndex -1)){
                                    selectedIndex--;
                                    layoutFormula.removeViewAt(selectedIndex);
                                }
                                addElementToFormula(text, tag, selectedIndex);

                                if (selectedIndex == size) {//Ultima posicion del formula
                                    scrollViewFormula.post(new Runnable() {
                                        public void run() {
                                            scrollViewFormula.fullScroll(View.FOCUS_RIGHT);
                                            scrollViewFormula.clearFocus();
                                            fragmentContainer.requestFocus();

                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /// Según la columna que se este haciendo el calculo, implementamos el algoritmo para detectar referencias circulares
    private Boolean checkCircularReferences(ColumnConfig columnConfigToEval){
        // Returns true when no circular reference is found. In column mode the candidate column is
        // checked against the edited column. In per-student mode the candidate's value for the
        // same student group is checked against the edited value.
        Boolean noCircularReferenceFound = true;
        if (mColumnValue == null){
            noCircularReferenceFound = columnConfigToEval.checkCircularReferences(mColumnConfig);
        }else {
           ColumnValue cvToEval = columnConfigToEval.getColumnValueByStudentGroup(mColumnValue.getStudentGroup());
            noCircularReferenceFound = ColumnConfig.checkIfDoesNotHaveCircularReferences(((AppCommons) mContext.getApplicationContext()).getDaoSession(), cvToEval, mColumnValue);
        }
        return noCircularReferenceFound;
    }

    private View.OnClickListener buttonFxOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            // Opens the picker next to the tapped key with a fixed width. The chosen function
            // comes back under request code 61.
            bundle.putInt("width", Math.round(mContext.getResources().getDimension(R.dimen.spinner_medium_width)));
            DialogFragment newFragment = SpinnerDlgFragment.newInstance(
                    new ArrayList<>(fxFunctionsList),
                    Helper.getViewPositionOnScreen(v), // Usamos la posicion relativa del elemento pulsado para posicionar el dialog
                    bundle);
            newFragment.setTargetFragment(FormulaGeneratorDlgFragment.this, 61);
            newFragment.show(getFragmentManager(), "spinnerDlg");
        }
    };
    
    private View.OnClickListener buttonConditionalOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            // Same picker filled with the comparison symbols, answering under request code 221.
            bundle.putInt("width", Math.round(mContext.getResources().getDimension(R.dimen.spinner_medium_width)));
            DialogFragment newFragment = SpinnerDlgFragment.newInstance(
                    new ArrayList<>(conditionalsList),
                    Helper.getViewPositionOnScreen(v), // Usamos la posicion relativa del elemento pulsado para posicionar el dialog
                    bundle);
            newFragment.setTargetFragment(FormulaGeneratorDlgFragment.this, 221);
            newFragment.show(getFragmentManager(), "spinnerDlg");
        }
    };

    /**
     * Clears the selection and restores the default background on every button, undoing the
     * colours applied when an FX-IF button is tapped. Padding and minimum width are set again
     * after the background, because a new background drawable can replace a view's padding.
     */
    private void unSelectFormulaButtons() {
        int size = layoutFormula.getChildCount();
        for (int i = 0; i < size; i++) {
            View view = layoutFormula.getChildAt(i);
            view.setSelected(false);
            view.setBackgroundResource(R.drawable.btn_formula_selector);
            view.setPadding(buttonPaddingSides, buttonPadding, buttonPaddingSides, buttonPadding);
            view.setMinimumWidth((int) getResources().getDimension(R.dimen.keys_min_width));
        }
    }

    /**
     * Returns one past the first selected button, or 0 when nothing is selected or the row is
     * empty. After an FX-IF tap several buttons are selected, and the FX-IF button decides because
     * it comes first.
     */
    private int getFormulaNextPosition() {// Obtenemos la posicion siguiente al button seleccionado.
        int size = layoutFormula.getChildCount();
        Button selectedButton;
        int selectedIndex = 0;
        for (int i = 0; i < size; i++) {
            selectedButton = (Button) layoutFormula.getChildAt(i);
            if (selectedButton.isSelected()) {
                selectedIndex = i + 1;
                break;
            }
        }
        return selectedIndex;
    }

    /**
     * Index of the first selected button, used to retag an edited function. It falls back to 0
     * when none is selected.
     */
    private int getFormulaSelectedPosition() {// Obtenemos la posicion actual del button seleccionado
        int size = layoutFormula.getChildCount();
        Button selectedButton;
        int selectedIndex = 0;
        for (int i = 0; i < size; i++) {
            selectedButton = (Button) layoutFormula.getChildAt(i);
            if (selectedButton.isSelected()) {
                selectedIndex = i;
                break;
            }
        }
        return selectedIndex;
    }

    private Button createButtonForFormula(String text, String tag, int selectedIndex) {
        // Inflates the shared button layout and takes out the inner button. A new button starts
        // selected, so each insertion becomes the next insertion point.
        View v  = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.button_formula, null);
        Button button = v.findViewById(R.id.btn_formula);
        button.setText(text);
        button.setTag(R.string.formula_button_tag, tag);
        button.setSelected(true);
        button.setPadding(buttonPaddingSides, buttonPadding, buttonPaddingSides, buttonPadding);
        button.setMinimumWidth((int) getResources().getDimension(R.dimen.keys_min_width));

        return button;
    }

    /**
     * Inserts at selectedIndex, which must lie between 0 and the child count, with a right margin.
     * After 300 ms the scroll view is moved to the button's vertical position, so a wrapped row
     * shows the new button.
     */
    private void addToFormula(Button button, int selectedIndex){
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, buttonPadding, 0);
        button.setLayoutParams(layoutParams);
        layoutFormula.addView(button, selectedIndex);

        // Ajustamos el scroll para que se vea el boton añadido
        scrollViewFormula.postDelayed(new Runnable() {
            public void run() {
                scrollViewFormula.scrollTo(0, (int) button.getY());
            }
        }, 300L);
    }

    /**
     * Plain token: tapping it simply makes it the only selection.
     */
    private void addElementToFormula(String text, String tag, int selectedIndex) {
        Button button = createButtonForFormula(text, tag, selectedIndex);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unSelectFormulaButtons();
                v.setSelected(true);
            }
        });
        addToFormula(button, selectedIndex);
    }

    /**
     * FX-IF button: tapping it selects it and colours its condition, true and false parts. When
     * the structure is malformed (-1), only the IF button stays selected.
     */
    private void addConditionaltoFormula(String text, final String tag, int selectedIndex) {
        Button button = createButtonForFormula(text, tag, selectedIndex);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unSelectFormulaButtons();
                v.setSelected(true);
                Integer startIndex = layoutFormula.indexOfChild(v);
                List<Button> conditionButtons = new ArrayList<>();
                List<Button> trueButtons = new ArrayList<>();
                List<Button> falseButtons = new ArrayList<>();
                Integer endIndex = highlightConditionalColors(startIndex,conditionButtons,trueButtons,falseButtons);

                if (endIndex != -1){
                    for (Button btn: conditionButtons){
                        btn.setBackgroundResource(R.drawable.btn_formula_condition);
                        btn.setSelected(true);
                        btn.setPadding(buttonPaddingSides, buttonPadding, buttonPaddingSides, buttonPadding);
                        btn.setMinimumWidth((int) getResources().getDimension(R.dimen.keys_min_width));
                    }
                    for (Button btn: trueButtons){
                        btn.setBackgroundResource(R.drawable.btn_formula_if_true);
                        btn.setSelected(true);
                        btn.setPadding(buttonPaddingSides, buttonPadding, buttonPaddingSides, buttonPadding);
                        btn.setMinimumWidth((int) getResources().getDimension(R.dimen.keys_min_width));
                    }
                    for (Button btn: falseButtons){
                        btn.setBackgroundResource(R.drawable.btn_formula_if_false);
                        btn.setSelected(true);
                        btn.setPadding(buttonPaddingSides, buttonPadding, buttonPaddingSides, buttonPadding);
                        btn.setMinimumWidth((int) getResources().getDimension(R.dimen.keys_min_width));
                    }
                }
            }
        });
        addToFormula(button, selectedIndex);
    }

    /**
     * Function button: tapping it reopens the function editor on the stored token. The reply comes
     * back under code 62.
     */
    private void addFunctionToFormula(String text, final String tag, int selectedIndex) {
        Button button = createButtonForFormula(text, tag, selectedIndex);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unSelectFormulaButtons();
                v.setSelected(true);
                DialogFragment newFragment = FormulaFxDlgFragment.newInstance(mGroup, mColumnConfig, mColumnValue, (String) v.getTag(R.string.formula_button_tag));
                newFragment.setTargetFragment(FormulaGeneratorDlgFragment.this, 62);
                newFragment.show(getFragmentManager(), "FormulaFxDlgFragment");
            }
        });
        addToFormula(button, selectedIndex);
    }

    /**
     * Returns the index of the IF's closing ')', or -1. Example: buttons FX-IF ( A $ B $ C ) at
     * indexes 0 to 7 put A, B and C into the three lists and return 7.
     */
    private Integer highlightConditionalColors(Integer startIndex,List<Button> conditionButtons, List<Button> trueButtons, List<Button> falseButtons){
        Integer endIndex = -1; //Se puede retornar el valor de vuelta si se contiene como primer carater del bloque un (
        if (startIndex != -1) {
            Integer maxIndex = layoutFormula.getChildCount();
            Boolean outerScopeBlock = true;
            endIndex = highlightConditionalColors(outerScopeBlock, startIndex, maxIndex, conditionButtons, trueButtons, falseButtons);
        }
        return endIndex;
    }

    /**
     * Expects '(' immediately after the IF. The condition and true parts are scanned up to a
     * top-level '$', and the false part up to the closing ')'. At the outer level, brackets and
     * separators stay uncoloured. A nested IF is given the same list three times, so the whole of
     * it, brackets and separators included, takes the colour of the enclosing part.
     */
    private Integer highlightConditionalColors(Boolean outerScopeBlock, Integer startIndex, Integer maxIndex, List<Button> conditionButtons, List<Button> trueButtons, List<Button> falseButtons){
        //Primero buscamos la condicion
        Integer highLightIndex = startIndex + 1;
        Integer scannedIndex = -1;
        if(highLightIndex < maxIndex && layoutFormula.getChildAt(highLightIndex).getTag(R.string.formula_button_tag).equals("(")){
            //Es el primer bloque
            if (!outerScopeBlock)
                conditionButtons.add((Button) layoutFormula.getChildAt(highLightIndex));
            scannedIndex = handlePartialBlock(outerScopeBlock, highLightIndex, conditionButtons, maxIndex);
            if (scannedIndex != -1) {
                //Es segundo bloque
                scannedIndex = handlePartialBlock(outerScopeBlock, scannedIndex, trueButtons, maxIndex);
                if (scannedIndex != -1) {
                    scannedIndex = handleLastBlock(outerScopeBlock, scannedIndex, falseButtons, maxIndex);
                }
            }
        }
        return scannedIndex;
    }

    /**
     * Scans forward from startIndex to the first '$', tracking bracket depth. Returns the index of
     * the '$' when the depth is back to 0. Returns -1 when the row ends first, when a ')' closes
     * more than was opened, or when a nested IF is malformed. A '$' inside open brackets still
     * ends the scan, and the result is then -1.
     */
    private Integer handlePartialBlock(Boolean outerScopeBlock, Integer startIndex, List<Button> conditionButtons,Integer maxIndex){
        Boolean closedBlock = false;
        Integer conditionIndex = startIndex;
        Integer nestedCounter = 0;
        Boolean keepOnScanning = true;
        while(conditionIndex + 1 < maxIndex && keepOnScanning && !closedBlock){
            conditionIndex++;
            if (layoutFormula.getChildAt(conditionIndex).getTag(R.string.formula_button_tag).equals("(")){
                nestedCounter++;
                conditionButtons.add((Button) layoutFormula.getChildAt(conditionIndex));
            }else if (layoutFormula.getChildAt(conditionIndex).getTag(R.string.formula_button_tag).equals(")")) {
                if (nestedCounter == 0)
                    keepOnScanning = false;// Un ) sin abrir antes del separador: bloque mal formado
                else {
                    nestedCounter--;
                    conditionButtons.add((Button) layoutFormula.getChildAt(conditionIndex));
                }
            } else if (layoutFormula.getChildAt(conditionIndex).getTag(R.string.formula_button_tag).equals("$")) {
                closedBlock = true;
                if (!outerScopeBlock)
                    conditionButtons.add((Button) layoutFormula.getChildAt(conditionIndex));
            } else if (layoutFormula.getChildAt(conditionIndex).getTag(R.string.formula_button_tag).equals("FX-IF")) {//Si se detecta otro if adentro del bloque, realizamos la misma operacion de resaltado de colores con el sub bloque
                conditionButtons.add((Button) layoutFormula.getChildAt(conditionIndex));
                // A nested IF returns the index of its own ')', and scanning resumes just after
                // it.
                conditionIndex = highlightConditionalColors(false, conditionIndex, maxIndex, conditionButtons, conditionButtons, conditionButtons);
                if (conditionIndex == -1) {//Si este último retorna -1 es por que el bloque que estabamos leyendo estaba mal formado.
                    keepOnScanning = false;
                }
            }
            else {
                conditionButtons.add((Button) layoutFormula.getChildAt(conditionIndex));
            }
        }
        if (closedBlock && nestedCounter ==0) {
            //Primer bloque bien cerrado
            return conditionIndex;
        } else {
            return -1;
        }
    }

    /**
     * Like handlePartialBlock, but it ends at the first ')' at depth 0, which closes the IF, and a
     * '$' here is simply collected. Returns that index, or -1 if the row ends first.
     */
    private Integer handleLastBlock(Boolean outerScopeBlock, Integer startIndex, List<Button> conditionButtons, Integer maxIndex){
        Boolean closedBlock = false;
        Integer conditionIndex = startIndex;
        Integer nestedCounter = 0;
        Boolean keepOnScanning = true;
        while(conditionIndex +1  < maxIndex && keepOnScanning && !closedBlock){
            conditionIndex++;
            if (layoutFormula.getChildAt(conditionIndex).getTag(R.string.formula_button_tag).equals("(")){
                nestedCounter++;
                conditionButtons.add((Button) layoutFormula.getChildAt(conditionIndex));
            }else if (layoutFormula.getChildAt(conditionIndex).getTag(R.string.formula_button_tag).equals(")")) {
                if (nestedCounter == 0) {
                    closedBlock = true;
                    if (!outerScopeBlock)
                        conditionButtons.add((Button) layoutFormula.getChildAt(conditionIndex));
                } else {
                    nestedCounter--;
                    conditionButtons.add((Button) layoutFormula.getChildAt(conditionIndex));
                }
            }else if (layoutFormula.getChildAt(conditionIndex).getTag(R.string.formula_button_tag).equals("FX-IF")) {//Si se detecta otro if adentro del bloque, realizamos la misma operacion de resaltado de colores con el sub bloque
                conditionButtons.add((Button) layoutFormula.getChildAt(conditionIndex));
                conditionIndex = highlightConditionalColors(false, conditionIndex, maxIndex, conditionButtons, conditionButtons, conditionButtons);
                if (conditionIndex == -1) {//Si este último retorna -1 es por que el bloque que estabamos leyendo estaba mal formado.
                    keepOnScanning = false;
                }
            }
            else {
                conditionButtons.add((Button) layoutFormula.getChildAt(conditionIndex));
            }
        }

        if (closedBlock) {
            //Bloque bien cerrado
            return conditionIndex;
        } else {
            return -1;
        }
    }

    /**
     * Lists the chosen tab's non-hidden columns except the one being edited, so a column cannot
     * pick itself. The tab's column list is reset both before and after it is read.
     */
    private void refreshSelectableColumnViews(Integer selectedTabIndex) {
        if (layoutColumns.getChildCount() > 0)
            layoutColumns.removeAllViews();

        Tab selectedTab = tabList.get(selectedTabIndex);
        selectedTab.resetColumnConfigList();
        for (ColumnConfig columnConfig : selectedTab.getAllColumnConfigListIgnoringHiddens()) {
            if (!columnConfig.getId().equals(mColumnConfig.getId()))
                addToColumns(columnConfig);
        }
        selectedTab.resetColumnConfigList();
    }

    private void addToColumns(ColumnConfig columnConfig) {
        // The default view tag holds the formula identifier read by buttonColumnListener. The
        // keyed tag holds the 'Tab - Column' label shown in the formula row.
        View v  = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.button_formula_large, null);
        Button button = v.findViewById(R.id.btn_formula);
        button.setText(columnConfig.getTitle());
        button.setTag(columnConfig.getIdentifierForFormula());
        String name = String.format("%s - %s", columnConfig.getTab().getTitle(), columnConfig.getTitle());
        button.setTag(R.string.formula_button_name, name);
        button.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        button.setOnClickListener(buttonColumnListener);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, buttonPadding, 0);
        button.setLayoutParams(layoutParams);
        layoutColumns.addView(button);
    }

    /**
     * The list order defines the positions the picker returns, with the IF entry last at index 5.
     * onActivityResult matches entries by title rather than by index.
     */
    private ArrayList<String> loadFunctionListTitles() {
        ArrayList<String> list = new ArrayList<>();
        list.add(getString(R.string.formulaGenerator_average));
        list.add(getString(R.string.formulaGenerator_wAverage));
        list.add(getString(R.string.formulaGenerator_sum));
        list.add(getString(R.string.formulaGenerator_max));
        list.add(getString(R.string.formulaGenerator_min));
        list.add(getString(R.string.formulaGenerator_if));
        return list;
    }
    /**
     * Display symbols in picker order. Case 221 maps ≤ and ≥ to the stored <= and >=.
     */
    private ArrayList<String> loadConditionalsListTitles() {
        ArrayList<String> list = new ArrayList<>();
        list.add("<");
        list.add("\u2264");
        list.add(">");
        list.add("\u2265");
        list.add("=");
        return list;
    }

    /**
     * Saves in a background task behind a progress dialog that cannot be cancelled, then reports
     * to the target fragment and dismisses. A non-null mColumnValueExt saves the per-student
     * override, and a null one saves the column formula.
     */
    private void saveFormula(){
        AdditioAsyncTask saveFormulaTask = new AdditioAsyncTask() {
            private final ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
            private Exception mException;
            Boolean mSavedWithoutErrors = true;

            // Serialised state of every value of the column before the write, returned to the
            // caller as OldColumnValues.
            private List<Map> oldColumnValues = new ArrayList<>();
            @Override
            public void onPreExecute() {
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                // Values with rubric marks are serialised together with their rubric values. All
                // other values are serialised together with their ColumnValueExt.
                for(ColumnValue columnValue : mColumnConfig.getColumnValueList() ){

                    List<RubricValue> rubricValueList = new ArrayList<>();
                    if(columnValue.getRubricMarkList() != null
                            && columnValue.getRubricMarkList().size() > 0 ){
                        //En el caso de las columnas de tipo rúbrica obtenemos los datos de RubricMarkList.
                        for(RubricMark rubricMark : columnValue.getRubricMarkList()){
                            rubricValueList.add(rubricMark.getRubricValue());
                        }
                        oldColumnValues.add(((AppCommons)mContext).getCommandStackManager().parseForShareColumnValueRubric(ShareStructureHelper.gson, columnValue,rubricValueList));
                    }else {
                        oldColumnValues.add(((AppCommons)mContext).getCommandStackManager().parseForShareColumnValue(ShareStructureHelper.gson, columnValue, columnValue.getColumnValueExt()));
                    }
                }

                if (mColumnValueExt == null) {//Si es nulo la formula que aplicamos es la de la columna
                    mColumnConfig.getTab().resetColumnConfigList();
                }

                DaoSession daoSession = ((AppCommons) mContext).getDaoSession();
                SQLiteDatabase db = daoSession.getDatabase();
                // All writes share one transaction. setTransactionSuccessful is reached only if
                // nothing threw, so endTransaction in finally commits on success and rolls back
                // otherwise.
                db.beginTransaction();

                try {

                    PersistentLogger.log("FormulaGeneratorDlgFragment:SaveFormula");
                    if(mColumnValueExt != null){
                        mColumnValueExt.insertOrUpdate(daoSession);
                        // The DAO session is cleared and the cached lists are reset after the
                        // write, so recalculation reads the stored override.
                        daoSession.clear();
                        mColumnValue.resetColumnValueExtList();
                        mColumnConfig.resetColumnValueList();
                        mColumnConfig.resetCalculatedColumnConfigChildren();
                        // Validacion de referencias circulares cuando se vuelve a la formula de la columna
                        if (mColumnValueExt.getFormula() == null){
                            // The student's value is compared with the column's value for the same
                            // student group. A cycle throws CircularReferences, which the catch
                            // turns into a rollback and a specific message.
                            ColumnValue mCloneOriginalColumnValueForOldColumnConfig = mColumnConfig.getColumnValueByStudentGroup(mColumnValue.getStudentGroup());
                            if(!ColumnConfig.checkIfDoesNotHaveCircularReferences(daoSession, mColumnValue, mCloneOriginalColumnValueForOldColumnConfig)){
                                throw new Exception("CircularReferences");
                            }
                        }
                        PersistentLogger.log(mColumnValueExt.getFormula());

                        // Recalculates this value first, then the values of columns that depend on
                        // it.
                        mColumnValue.updateForcingRecalculation();
                        mColumnValue.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                        mColumnValue.resetColumnValueExtList();
                    }else {
                        // Column path: stores the new formula, recalculates every value of the
                        // column and then the dependent columns.
                        mColumnConfig.update();
                        PersistentLogger.log(mColumnConfig.getFormula());
                        mColumnConfig.resetColumnValueList();
                        mColumnConfig.resetCalculatedColumnConfigChildren();
                        mColumnConfig.updateColumnValuesForcingRecalculation();
                        mColumnConfig.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
                        mColumnConfig.resetColumnValueList();
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    // The failure is recorded. onPostExecute then keeps the dialog open and shows
                    // an error.
                    mSavedWithoutErrors = false;
                    mException = e;
                    if(!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }finally {
                    db.endTransaction();
                }
            }

            @Override
            public void onPostExecute() {

                if(mSavedWithoutErrors) {
                    Intent i = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("ColumnConfig", mColumnConfig);
                    bundle.putSerializable("OldColumnValues", (Serializable) oldColumnValues);

                    if (operation != null) {
                        bundle.putInt("operation", operation);
                    }
                    if (mColumnConfigOriginal != null){
                        bundle.putSerializable("ColumnConfigOriginal", mColumnConfigOriginal);
                    }
                    if (mColumnValueExt != null) {
                        // refresh is true when the override formula changed, for example from null
                        // to 2#*#3. TextUtils.equals treats two nulls as equal.
                        bundle.putBoolean("refresh", !TextUtils.equals(mColumnValueExt.getFormula(), mColumnValueExtFormulaOriginal));
                        bundle.putString("oldFormula", mColumnValueExtFormulaOriginal);
                        bundle.putString("newFormula", mColumnValueExt.getFormula());
                        bundle.putSerializable("ColumnValue", mColumnValue);
                        i.putExtras(bundle);
                    }else {
                        // In column mode, refresh is also true when there is no original snapshot
                        // to compare with.
                        bundle.putBoolean("refresh", (mColumnConfigOriginal == null || !TextUtils.equals(mColumnConfig.getFormula(), mColumnConfigOriginal.getFormula())));
                        i.putExtras(bundle);
                    }
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
                    dismiss();
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                }else{
                    // On failure the in-memory column is reloaded from the database, because in
                    // column mode its formula was set before the rolled-back write.
                    mColumnConfig.refresh();// Refrescamos para que se lea con los datos actualizados
                    if ("CircularReferences".equals(mException.getMessage()))
                        new CustomAlertDialog(FormulaGeneratorDlgFragment.this, null)
                                .showMessageDialog(getString(R.string.formulaGenerator_circularReferences));
                    else
                        new CustomAlertDialog(FormulaGeneratorDlgFragment.this, null)
                                .showWarningDialog(getString(R.string.alert), getString(R.string.unknown_error));
                }
                // The progress dialog is closed after either outcome.
                if(progressDialog.isShowing()) progressDialog.dismiss();
            }
        };
        saveFormulaTask.execute();
        if (!saveFormulaTask.isShutdown())
            saveFormulaTask.shutdown();
    }
}
