package com.melsavik.model;

import com.melsavik.domain.Constants;
import com.melsavik.helper.NumberHelper;
import com.melsavik.synchronization.Shareable;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.QueryBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class ColumnConfig extends AdditioSuperClass<com.melsavik.model.ColumnConfig> implements Serializable, Shareable<com.melsavik.model.ColumnConfig> {

    @SerializedName("use_conditional_value_in_formula")
    private Boolean useConditionalValueInFormula;
    @SerializedName("use_rounded_value_in_formula")
    private Boolean useRoundedValueInFormula;
    /**
     * Being transient keeps the session out of Java serialization and Gson output, so a
     * deserialized instance has no session.
     */
    private transient DaoSession daoSession;
    private Integer type;

    /**
     * Validates a tokenized FX-IF expression by building an equivalent JavaScript if/else
     * and evaluating it. Returns the index after the expression, or -1 if it is invalid.
     */
    private static Integer checkConditionalInFormula(ArrayList<String> allowed, int i) {
        // Worked example: tokens FX-IF ( [C-a] > 5 , 1 , 0 ) build "if((1*1)>5){1}else{0}", and
        // the return value is the index just past the closing ")". Column references and other FX-
        // tokens become "(1*1)" and a nested FX-IF becomes "1", so the script checks only the
        // shape of the expression, never real values.
        int contador = 0;
        // igual records that the condition already holds its one comparison. A second "=", "<",
        // "<=", ">" or ">=" in the condition rejects the expression, and so does a condition with
        // none.
        Boolean igual = false;
        String testFromula = "";

        try {
            ScriptEngine engine = new ScriptEngineManager().getEngineByName("javascript");
            if(allowed.get(i).contains("FX-IF")){
                testFromula = testFromula + "if(";
                i++;
            }

            if(!allowed.get(i).equals("(")){
                return -1;
            }
            i++;

            //recorro la primera condicion hasta la coma
            while (i < allowed.size() && !allowed.get(i).equals(",")) {
                if (allowed.get(i).contains("FX-IF")) {
                    // The nested call returns the index after its own closing parenthesis, so the
                    // loop continues from there without incrementing.
                    i = checkConditionalInFormula(allowed, i);
                    if(i == -1){
                        return -1;
                    }
                    testFromula = testFromula + "1";
                    continue;
                }
                else if(allowed.get(i).contains("FX-") || allowed.get(i).contains("[")){
                    testFromula = testFromula + "(1*1)";
                }
                else if (allowed.get(i).equals("=")) {
                    if(!igual){
                        igual = true;
                        // A single "=" becomes "==" so the script reads it as a comparison, not an
                        // assignment.
                        testFromula = testFromula + "==";
                    }
                    else{
                        return -1;
                    }
                } else {
                    if((allowed.get(i).equals("<") || allowed.get(i).equals("<=") ||
                            allowed.get(i).equals(">") || allowed.get(i).equals(">=")) && !igual){
                        igual = true;
                    }
                    else if(allowed.get(i).equals("<") || allowed.get(i).equals("<=") || allowed.get(i).equals(">")
                            || allowed.get(i).equals(">=")){
                        return -1;
                    }
                    testFromula = testFromula + allowed.get(i);
                }
                i++;
            }
            // The condition loop stops on the comma, which is skipped just below before the
            // then-branch starts.
            if(!igual){
                return -1;
            }
            //recorro la segunda condicion hasta la coma
            i++;
            testFromula = testFromula + "){";
            while (i < allowed.size() && !allowed.get(i).equals(",")) {
                if (allowed.get(i).contains("FX-IF")) {
                    i = checkConditionalInFormula(allowed, i);
                    if(i == -1){
                        return -1;
                    }
                    if(i<allowed.size()){
                        if(!allowed.get(i).equals("+") && !allowed.get(i).equals("-") &&
                                !allowed.get(i).equals("/") && !allowed.get(i).equals("*") &&
                                !allowed.get(i).equals("") && !allowed.get(i).equals(",") &&
                                !allowed.get(i).equals(")")){
                            return -1;
                        }
                    }
                    testFromula = testFromula + "1";
                }
                else if(allowed.get(i).contains("FX-") || allowed.get(i).contains("[")){
                    // In the then-branch only an operator, "", "," or ")" may follow an operand.
                    // The follower is checked here but left for the next loop pass.
                    i++;
                    if(i<allowed.size()){
                        if(!allowed.get(i).equals("+") && !allowed.get(i).equals("-") &&
                                !allowed.get(i).equals("/") && !allowed.get(i).equals("*") &&
                                !allowed.get(i).equals("") && !allowed.get(i).equals(",") &&
                                !allowed.get(i).equals(")")){
                            return -1;
                        }
                    }
                    testFromula = testFromula + "(1*1)";
                }
                else if (allowed.get(i).equals("<") || allowed.get(i).equals("<=") || allowed.get(i).equals(">")
                        || allowed.get(i).equals(">=") || allowed.get(i).equals("=")) {
                    return -1;
                } else {
                    if(isNumeric(allowed.get(i))){
                        if(i+1<allowed.size()){
                            if(!allowed.get(i+1).equals("+") && !allowed.get(i+1).equals("-") &&
                                    !allowed.get(i+1).equals("/") && !allowed.get(i+1).equals("*") &&
                                    !allowed.get(i+1).equals("") && !allowed.get(i+1).equals(",") &&
                                    !allowed.get(i+1).equals(")")){
                                return -1;
                            }
                        }
                    }
                    testFromula = testFromula + allowed.get(i);
                    i++;
                }
            }
            i++;
            testFromula = testFromula + "}else{";

            // In the else-branch contador counts open parentheses. The first ")" at depth zero
            // closes this FX-IF: it is not added to the script, it ends the loop, and i is left
            // pointing past it.
            Boolean finElse = false;
            while (i < allowed.size() && !finElse) {
                if (allowed.get(i).contains("FX-IF")) {
                    i = checkConditionalInFormula(allowed, i);
                    if(i == -1){
                        return -1;
                    }
                    if(i<allowed.size()){
                        if(!allowed.get(i).equals("+") && !allowed.get(i).equals("-") &&
                                !allowed.get(i).equals("/") && !allowed.get(i).equals("*") &&
                                !allowed.get(i).equals("") && !allowed.get(i).equals(")")){
                            return -1;
                        }
                    }
                    testFromula = testFromula + "1";
                }
                else if(allowed.get(i).contains("FX-") || allowed.get(i).contains("[")){
                    i++;
                    if(i<allowed.size()){
                        if(!allowed.get(i).equals("+") && !allowed.get(i).equals("-") &&
                                !allowed.get(i).equals("/") && !allowed.get(i).equals("*") &&
                                !allowed.get(i).equals("") && !allowed.get(i).equals(")")){
                            return -1;
                        }
                    }
                    testFromula = testFromula + "(1*1)";
                }
                else if (allowed.get(i).equals(",")) {
                    // A comma in the else-branch would be a fourth argument, so it is rejected.
                    return -1;
                }
                else{
                    if(allowed.get(i).equals("(")){
                        contador++;
                    }
                    else if(allowed.get(i).equals(")")){
                        if(contador == 0){
                            finElse = true;
                        }
                        else{
                            contador--;
                        }
                    }
                    if(isNumeric(allowed.get(i))){
                        if(i+1<allowed.size()){
                            if(!allowed.get(i+1).equals("+") && !allowed.get(i+1).equals("-") &&
                                    !allowed.get(i+1).equals("/") && !allowed.get(i+1).equals("*") &&
                                    !allowed.get(i+1).equals("") && !allowed.get(i+1).equals(")")){
                                return -1;
                            }
                        }
                    }
                    if (allowed.get(i).equals("<") || allowed.get(i).equals("<=") || allowed.get(i).equals(">")
                            || allowed.get(i).equals(">=") || allowed.get(i).equals("=")) {
                        return -1;
                    }
                    if(!finElse){
                        testFromula = testFromula + allowed.get(i);
                    }
                    i++;
                }
            }
            // If the tokens run out before the closing parenthesis, the last consumed token is not
            // ")", and the expression is rejected.
            if(!allowed.get(i-1).equals(")")){
                return -1;
            }
            testFromula = testFromula + "}";
            engine.eval(testFromula);
        } catch (Exception e) {
            return -1;
        }

        return i;
    }

    /**
     * Double.parseDouble also accepts forms such as "1e3", "NaN", "Infinity" and surrounding
     * whitespace, so these count as numeric too.
     */
    public static boolean isNumeric(String str) {
        if (str == null)
            return false;
        try {
            Double.parseDouble(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /******************************************************************************************
     *    OTHER METHODS                                                                       *
     ******************************************************************************************/
    public Boolean checkCircularReferences(ColumnConfig squaredColumnConfig) {
        // True means no cycle. The lookups use this instance's session.
        return checkIfDoesNotHaveCircularReferencesWithCurrentCalculatedColumn(daoSession, this, squaredColumnConfig);
    }

    /**
     * Returns false when squaredColumnConfig can be reached from currentColumnConfig. Per-student
     * formula overrides are followed first, then the column formula, and the search recurses only
     * into calculated formula columns.
     */
    public static Boolean checkIfDoesNotHaveCircularReferencesWithCurrentCalculatedColumn(
        DaoSession daoSession, ColumnConfig currentColumnConfig, ColumnConfig squaredColumnConfig) {
        Boolean check = true;

        //si es calculada personal tenemos que revisar que las notas personales que
        //hay debajo no haya ninguna ciclica
        if (check) {
            for (StudentGroup studentGroup : currentColumnConfig.getTab().getGroup().getStudentGroupList()) {
                if (check) {
                    ColumnValue valueForFormule = currentColumnConfig.getColumnValueByStudentGroup(studentGroup);
                    ColumnValue valueForLoop = squaredColumnConfig.getColumnValueByStudentGroup(studentGroup);

                    if (valueForFormule != null &&
                        valueForFormule.getColumnValueExt() != null &&
                        valueForFormule.getColumnValueExt().getFormula() != null &&
                        valueForFormule.getColumnValueExt().getFormula().length() > 0) {
                        check = checkIfDoesNotHaveCircularReferences(daoSession, valueForFormule, valueForLoop);
                    }
                }
            }
        }

        //revisamos que no haya ningun cruce de referencias
        if (check) {
            ArrayList<ColumnConfig> columnConfigs = getColumnConfigsFromFormula(daoSession, currentColumnConfig.getFormula(), true);
            for (ColumnConfig columnConfig : columnConfigs) {
                if (columnConfig.isCalculatedFormulaColumn()) {
                    // A direct reference to the squared column is a cycle and ends the search at
                    // once.
                    if (columnConfig.getGuid().equals(squaredColumnConfig.getGuid())) {
                        return false;
                    }
                    if (check) {
                        check = checkIfDoesNotHaveCircularReferencesWithCurrentCalculatedColumn(daoSession, columnConfig, squaredColumnConfig);
                    }
                }
            }
        }
        return check;
    }

    /**
     * The same walk at the level of single values. Returns false when squaredColumnValue is
     * reached through the formula chain of currentColumnValue for its student group.
     */
    public static Boolean checkIfDoesNotHaveCircularReferences(
            DaoSession daoSession, ColumnValue currentColumnValue, ColumnValue squaredColumnValue) {
        Boolean check = true;

        // revisamos que no haya ningun cruce de referencias
        if (check) {
            String formula = currentColumnValue.getFormula();
            ArrayList<ColumnValue> columnValues =
                    ColumnValue.getColumnValuesFromFormula(daoSession, formula,
                            currentColumnValue.getStudentGroup(), true, false);

            for (ColumnValue columnValue : columnValues) {
                if (columnValue.getGuid().equals(squaredColumnValue.getGuid())) {
                    return false;
                }
                if (check) {
                    check = checkIfDoesNotHaveCircularReferences(daoSession, columnValue, squaredColumnValue);
                }
            }
        }

        return check;
    }


    /**
     * True when a calculated column with no children, or any per-student formula, contains this
     * column's identifier. The match is a LIKE substring search on the "[C-guid]" token.
     */
    public Boolean checkIfBelongsToAFormula() {
        Boolean existInColum = true;
        if (daoSession != null) {
            ArrayList<ColumnConfig> lcc = new ArrayList<>(daoSession.getColumnConfigDao().queryBuilder().
                    where(ColumnConfigDao.Properties.IsCalculatedColumn.eq(true),
                    ColumnConfigDao.Properties.Formula.like("%" + getIdentifierForFormula() + "%"))
                    .list());

            ArrayList<ColumnConfig> definitiveLcc = new ArrayList<>();
            for(ColumnConfig cc : lcc){
                // Calculated columns that have children are not counted as using this column.
                if(cc.getSortedColumnConfigChildren().size() == 0){
                    definitiveLcc.add(cc);
                }
            }

            existInColum = definitiveLcc.size() > 0;

            QueryBuilder<ColumnValueExt> qb1 = daoSession.getColumnValueExtDao().queryBuilder();
            qb1.where(ColumnValueExtDao.Properties.Formula.like("%" + getIdentifierForFormula() + "%"));
            existInColum = existInColum || qb1.list().size() > 0;
        } else {
            // A detached instance, for example one rebuilt through Serializable, has no session
            // and cannot run the query.
            throw new DaoException("Entity is detached from DAO context");
        }
        return existInColum;
    }

    /**
     * The same check limited to calculated columns of other tabs. Per-student formulas are not
     * considered here.
     */
    public Boolean checkIfBelongsToAFormulaFromOtherTab(){
        Boolean existInColumFromOtherTab = true;
        if (daoSession != null) {
            ArrayList<ColumnConfig> lcc = new ArrayList<>(daoSession.getColumnConfigDao().queryBuilder().
                    where(
                            ColumnConfigDao.Properties.TabId.notEq(getTabId()),
                            ColumnConfigDao.Properties.IsCalculatedColumn.eq(true),
                            ColumnConfigDao.Properties.Formula.like("%" + getIdentifierForFormula() + "%")
                    )
                    .list());

            ArrayList<ColumnConfig> definitiveLcc = new ArrayList<>();
            for(ColumnConfig cc : lcc){
                if(cc.getSortedColumnConfigChildren().size() == 0){
                    definitiveLcc.add(cc);
                }
            }

            existInColumFromOtherTab = definitiveLcc.size() > 0;
        } else {
            throw new DaoException("Entity is detached from DAO context");
        }
        return existInColumFromOtherTab;
    }

    public String convertCalculatedAttendanceSelectedOptionsToJson(ArrayList<AttendanceMarkType> list)
    {
        // Returns null if Gson fails to serialize the list.
        String attendanceSelectedOptions = null;
        Gson gson = new Gson();
        try {
            attendanceSelectedOptions = gson.toJson(list);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return attendanceSelectedOptions;
    }

    public ArrayList<AttendanceMarkType> getCalculatedAttendanceSelectedOptionsFromJson()
    {
        // No stored options, or JSON that fails to parse, leaves the empty list.
        ArrayList<AttendanceMarkType> list = new ArrayList<>();
        if(getCalculatedAttendanceSelectedOptions() != null){
            Gson gson = new Gson();
            try {
                list = gson.fromJson(getCalculatedAttendanceSelectedOptions(),
                        new TypeToken<ArrayList<AttendanceMarkType>>(){}.getType());
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
        return list;
    }

    public Boolean isPositiveForCalculatedAttendance(String newValue1){
        Boolean result = false;
        if(getCalculatedAttendanceSelectedOptions() != null){
            ArrayList<AttendanceMarkType> options = convertCalculatedAttendanceOptionsToList();
            // An empty value never counts as positive. A match compares the value with the icon
            // image of each stored option.
            if(newValue1.length()>0){
                for(AttendanceMarkType amt : options){
                    if(amt.getIconImage().equals(newValue1)){
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    public Boolean isPositiveForCalculatedAttendanceWithOptions(String option, ArrayList<AttendanceMarkType> options){
        Boolean result = false;
        // The options come from the caller, yet the stored option text must still be non-null for
        // any match.
        if(getCalculatedAttendanceSelectedOptions() != null && option.length()>0){
            for(AttendanceMarkType amt : options){
                if(amt.getIconImage().equals(option)){
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    public static Integer getMaxPosition(List<ColumnConfig> list){
        // An empty list, or one with no positions set, gives -1, so max+1 is 0 for the first
        // column.
        Integer max = -1;
        for(ColumnConfig cc : list){
            if(cc.getPosition() != null){
                max = cc.getPosition()>max?cc.getPosition():max;
            }
        }
        return max;
    }

    public ValueRange getValueRange(Double value) {
        if (null == value) {
            return null;
        }
        // Ranges are tried in list order and the first match wins. Each bound is inclusive or
        // exclusive by its flag: with from 5 exclusive and to 7 inclusive, 5 gives no match and 7
        // matches.
        for (ValueRange vr : this.getValueRangeList()) {
            if (vr.getFromIncluded() && vr.getToIncluded()
                    && (vr.getFromValue() <= value)
                    && (value <= vr.getToValue())) {
                return vr;
            } else if (vr.getFromIncluded() && !vr.getToIncluded()
                    && (vr.getFromValue() <= value)
                    && (value < vr.getToValue())) {
                return vr;
            } else if (!vr.getFromIncluded() && vr.getToIncluded()
                    && (vr.getFromValue() < value)
                    && (value <= vr.getToValue())) {
                return vr;
            } else if (!vr.getFromIncluded() && !vr.getToIncluded()
                    && (vr.getFromValue() < value)
                    && (value < vr.getToValue())) {
                return vr;
            }
        }
        return null;
    }

    public String getIdentifierForFormula() {
        // Formulas refer to columns by this token. It is also the text that the LIKE queries and
        // the replacement loop search for.
        return "[C-" + getGuid() + "]";
    }

    /************ FORMULA CALCULATION **************/
    public static String formulaFromStudentGroup(DaoSession daoSession,
                                                 String formula,
                                                 StudentGroup studentGroup,
                                                 ArrayList<ColumnConfig> columnConfigList,
                                                 Double avgRealGrade) {
        return formulaFromStudentGroup(daoSession, formula, studentGroup, columnConfigList, false, avgRealGrade);
    }

    public static String decomposeFXIF(DaoSession session, String formula, StudentGroup group, ArrayList<ColumnConfig> columnConfigsArray, Boolean isExam, Double avgRealGrade){
        // Only matches with no nested FX-IF are resolved in this pass, so inner conditionals are
        // replaced before the ones that wrap them.
        ArrayList<String> formulas = matchFXTypeFromFormula("FX-IF", formula);

        List<String> filtered = new ArrayList<>(Collections2.filter(formulas, new Predicate<String>() {
            @Override
            public boolean apply(String it) {
                return !it.contains("FX-IF");
            }
        }));

        for(String item : filtered){
            String condition = "FX-IF("+item+")";
            // The extra true flag stops the nested evaluation from decomposing FX-IF again. A null
            // result is replaced by an empty string.
            String old = formulaFromStudentGroup(session, condition, group, columnConfigsArray, isExam, avgRealGrade, true);
            old = old != null ? old : "";
            formula = formula.replace(condition, old);
        }

        //si en la formula seguimos detectando FX-IF volvemos a empezar
        if (formula.contains("FX-IF")){
            formula = decomposeFXIF(session, formula, group, columnConfigsArray, isExam, avgRealGrade);
        }

        return formula;
    }
    public static String formulaFromStudentGroup(DaoSession daoSession, String formulaPlainText,
                                                 StudentGroup studentGroup,
                                                 ArrayList<ColumnConfig> columnConfigsArray,
                                                 Boolean isExam, Double avgRealGrade) {
        return formulaFromStudentGroup(daoSession, formulaPlainText, studentGroup, columnConfigsArray, isExam, avgRealGrade, false);
    }

    public static String formulaFromStudentGroup(DaoSession daoSession, String formulaPlainText,
                                                 StudentGroup studentGroup,
                                                 ArrayList<ColumnConfig> columnConfigsArray,
                                                 Boolean isExam, Double avgRealGrade, Boolean firstCallToFXIF) {
        if (formulaPlainText == null || formulaPlainText.length() == 0) {
            return Constants.FORMULA_NULL_CHAR;
        }

        // Column ids are read from the original text, before any replacement, so their count can
        // be compared with the null markers at the end.
        ArrayList<String> idsElevadas = regexMatchColumnConfigsIdFromFormula(formulaPlainText);

        formulaPlainText = replaceBeforeCalculateValuesFXToValidEvaluatedExpresions(daoSession, formulaPlainText, studentGroup, avgRealGrade);

        // "%" is rewritten as "*1/100", so "50%" becomes "50*1/100", which is 0.5.
        formulaPlainText = formulaPlainText
                .replace(Constants.FORMULA_SPLIT_CHAR, "")
                .replace(Constants.FORMULA_PERCENT_CHAR, "*1/100");

        // Inside decomposeFXIF the formula is a single FX-IF being evaluated, so decomposing it
        // again is skipped.
        if (!firstCallToFXIF && formulaPlainText.contains("FX-IF")) {
            formulaPlainText = decomposeFXIF(daoSession, formulaPlainText, studentGroup, columnConfigsArray, isExam, avgRealGrade);
        }

        for (ColumnConfig columnConfig : columnConfigsArray) {
            String identifier = columnConfig.getIdentifierForFormula();
            if (formulaPlainText.contains(identifier)) {
                // With no value for this student, the identifier is left in the text unchanged.
                ColumnValue columnValue = studentGroup.getColumnValueByColumnConfig(columnConfig);

                Double resultNumber = null;
                if (columnValue != null) {
                    if (columnConfig.isCalculated()) {
                        // An overwritten value always wins over the column's computed one.
                        if (columnValue.isOverwrite()) {
                            resultNumber = columnValue.getNumericValue();
                        } else if (columnConfig.isCalculatedFormulaColumn()) {
                            if (columnConfig.useRoundedValueInFormula() || columnConfig.useConditionalValueInFormula()) {
                                // For exams, or for values that still need the version 3
                                // migration, the referenced column is recomputed from its own
                                // formula instead of using the stored number. This recursion ends
                                // only if the reference chain has no cycle.
                                if (isExam || columnValue.needVersion3Migration()) {
                                    String formula = columnConfig.getFormula();
                                    resultNumber = resultForFormulaWithExpression(formulaFromStudentGroup(daoSession, formula,
                                            studentGroup, columnConfigsArray, isExam, avgRealGrade));
                                } else {
                                    resultNumber = columnValue.getNumericValue();
                                }
                                // Rounding comes before the conditional value, so the conditional
                                // mapping sees the rounded number.
                                if (columnConfig.useRoundedValueInFormula()) {
                                    resultNumber = NumberHelper.roundDouble(resultNumber, columnValue.getColumnConfig().getRoundingMode(), columnValue.getColumnConfig().getRoundingDecimal());
                                }
                                // The conditional text decides the number: null becomes 0, an
                                // empty string means no value, and otherwise a decimal comma is
                                // read as a point, so "7,5" becomes 7.5. Text that still fails to
                                // parse becomes 0.
                                if (columnConfig.useConditionalValueInFormula() && resultNumber != null) {
                                    String strNumber = ColumnValue.applyRoundAndConditionalValues(columnConfig, resultNumber, "").getStringValue();
                                    if (strNumber == null) {
                                        resultNumber = 0d;
                                    } else if (!strNumber.isEmpty()) {
                                        try {
                                            resultNumber = Double.valueOf(strNumber.replace(",", "."));
                                        } catch (NumberFormatException nfe) {
                                            resultNumber = 0d;
                                        }
                                    } else {
                                        resultNumber = null;
                                    }
                                }
                            } else {
                                if (isExam || columnValue.needVersion3Migration()) {
                                    String formula = columnConfig.getFormula();
                                    resultNumber = resultForFormulaWithExpression(formulaFromStudentGroup(daoSession, formula,
                                            studentGroup, columnConfigsArray, isExam, avgRealGrade));
                                } else {
                                    resultNumber = columnValue.getNumericValue();
                                }
                            }
                        } else if (columnConfig.isCalculatedAttendanceColumn()) {
                            if (isExam || columnValue.needVersion3Migration()) {
                                resultNumber = columnValue.resultFromCalculatedAttendance();
                            } else {
                                resultNumber = columnValue.getNumericValue();
                            }

                            if (columnConfig.useRoundedValueInFormula()) {
                                resultNumber = NumberHelper.roundDouble(resultNumber,
                                        columnValue.getColumnConfig().getRoundingMode(),
                                        columnValue.getColumnConfig().getRoundingDecimal());
                            }
                            if (columnConfig.useConditionalValueInFormula() && resultNumber != null) {
                                String strNumber = ColumnValue.applyRoundAndConditionalValues(columnConfig, resultNumber, "").getStringValue();
                                if (strNumber == null) {
                                    resultNumber = 0d;
                                } else if (!strNumber.isEmpty()) {
                                    try {
                                        resultNumber = Double.valueOf(strNumber.replace(",", "."));
                                    } catch (NumberFormatException nfe) {
                                        resultNumber = 0d;
                                    }
                                } else {
                                    resultNumber = null;
                                }
                            }
                        }
                    } else {//take note
                        resultNumber = columnValue.getNumericValue();
                        if (columnConfig.useConditionalValueInFormula() && resultNumber != null) {
                            String strNumber = ColumnValue.applyRoundAndConditionalValues(columnConfig, resultNumber, "").getStringValue();
                            if (strNumber == null) {
                                resultNumber = 0d;
                            } else if (!strNumber.isEmpty()) {
                                try {
                                    resultNumber = Double.valueOf(strNumber.replace(",", "."));
                                } catch (NumberFormatException nfe) {
                                    resultNumber = 0d;
                                }
                            } else {
                                resultNumber = null;
                            }
                        }
                    }
                    if (resultNumber == null) {
                        // Each value goes in parentheses so its sign stays grouped: "5-[C-x]" with
                        // -2.0 becomes "5-(-2.0)". A missing value becomes the null marker, also
                        // in parentheses.
                        formulaPlainText = formulaPlainText.replace(identifier, "(" + Constants.FORMULA_NULL_CHAR + ")");
                    } else {
                        formulaPlainText = formulaPlainText.replace(identifier, "(" + resultNumber.toString() + ")");
                    }

                }
            }
        }

        // Counts the null markers left after substitution. The marker is used as a regex pattern,
        // and each search restarts one character after the previous match start, so overlapping
        // matches are counted too.
        String theWord = Constants.FORMULA_NULL_CHAR;
        Pattern thePattern = Pattern.compile(theWord);
        Matcher theMatcher = thePattern.matcher(formulaPlainText);
        int counter = 0;
        int startIndex = 0;

        //  find() attempts to find the next match, and returns true if found.
        while (theMatcher.find(startIndex)) {
            counter++;
            //  theMatcher.start() returns the starting index of a match. The search for the next
            //  match starts from the previous match's start position plus 1.
            startIndex = theMatcher.start() + 1;
        }

        formulaPlainText = replaceAfterCalculateValuesFXToValidEvaluatedExpressions(formulaPlainText);
        // Null markers turn into 0 only after counting, so the count still reflects the missing
        // values.
        formulaPlainText = formulaPlainText.replace(Constants.FORMULA_NULL_CHAR, "0");

        if (studentGroup.getGroup().getTreatEmptyAsZero()) {
            return formulaPlainText;
        }
        // When the number of null markers equals the number of column ids found in the original
        // text, the result is null instead of an expression of zeros, unless the group treats
        // empty as zero. One present value is enough to return the expression with the missing
        // ones as 0.
        if (idsElevadas.size() != 0 && idsElevadas.size() == counter) {
            return null;
        }
        return formulaPlainText;
    }
}
