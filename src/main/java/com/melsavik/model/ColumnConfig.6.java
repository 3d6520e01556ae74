package com.melsavik.model;

import android.content.Context;

import com.melsavik.adapter.ColumnConfigFxListItem;
import com.melsavik.domain.Constants;
import com.melsavik.synchronization.Shareable;
import com.google.common.base.Strings;

import de.congrace.exp4j.ExpressionBuilder;

import java.io.Serializable;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Column configuration entity. The static helpers rewrite formula text containing FX-...
 * statements into plain arithmetic that exp4j can evaluate.
 */
public class ColumnConfig extends AdditioSuperClass<ColumnConfig> implements Serializable, Shareable<ColumnConfig> {

    private Boolean showMaxValue;

    /**
     * First pass, run before values are calculated. It expands FX-AVG, FX-WAVG, FX-SUM and
     * FX-AVGDFB into sums of column identifiers. Other kinds pass through unchanged. studentGroup
     * is read only for FX-WAVG, and maxValue only for FX-AVGDFB, where it must not be null.
     */
    private static String replaceBeforeCalculateValuesFXToValidEvaluatedExpresions(DaoSession daoSession, String formula, StudentGroup studentGroup, Double maxValue) {

        StringBuilder formulaResult = new StringBuilder();

        // String.split reads the separator constant as a regular expression and drops trailing
        // empty parts.
        for (String parts : formula.split(Constants.FORMULA_SPLIT_CHAR)) {
            String part = parts;
            // Each part gets a single expansion, chosen by the first FX name getFxMethod finds.
            // Columns are taken from every [C-...] reference in the whole part, not only from
            // inside the FX parentheses.
            switch (ColumnConfig.getFxMethod(part)) {
                case 0:
                    // Compruebo se incluye la FX-AVG
                    ArrayList<ColumnConfig> avgColumnConfigs = getColumnConfigsFromFormula(daoSession, part, true);
                    if (avgColumnConfigs.size() > 0) {
                        StringBuilder subFormula = new StringBuilder();
                        for (ColumnConfig avgColumnConfig : avgColumnConfigs) {
                            subFormula.append("+").append(avgColumnConfig.getIdentifierForFormula());
                        }
                        if (subFormula.length() > 0) {
                            subFormula.deleteCharAt(0);
                        }
                        // For example, references to A and B give "((A+B)/2)". A column referenced
                        // twice is listed twice and counted twice in the divisor.
                        part = String.format(Locale.getDefault(), "((%s)/%d)", subFormula.toString(), avgColumnConfigs.size());
                    }
                    break;
                case 2:
                    // Compruebo se incluye la FX-WAVG
                    ArrayList<ColumnConfigFxListItem> weightedColumnConfigsFromFormula = getWeightedColumnConfigsFromFormula(daoSession, part);
                    if (weightedColumnConfigsFromFormula.size() > 0) {
                        // A plain column adds its weight only if studentGroup has a value for it.
                        // Calculated columns always add theirs. The weights are then scaled to the
                        // columns that count: with A at 40 and B at 60, and no value for B, the
                        // result is "(A*(40.0/40.0))+(B*(60.0/40.0))".
                        Double sumPercent = 0.0;
                        for (ColumnConfigFxListItem columnConfigFxListItem : weightedColumnConfigsFromFormula) {
                            if (!columnConfigFxListItem.getColumnConfig().isCalculated()) {
                                if (studentGroup.getColumnValueByColumnConfig(columnConfigFxListItem.getColumnConfig()) != null) {
                                    sumPercent += columnConfigFxListItem.getAsPercent();
                                }
                            } else {
                                sumPercent += columnConfigFxListItem.getAsPercent();
                            }
                        }

                        String subFormula = "";
                        if (sumPercent > 0.0) {
                            for (ColumnConfigFxListItem columnConfigFxListItem : weightedColumnConfigsFromFormula) {
                                subFormula = String.format("%s+(%s*(%s/%s))", subFormula, columnConfigFxListItem.getColumnConfig().getIdentifierForFormula(), columnConfigFxListItem.getAsPercent(), sumPercent);
                            }

                            if (subFormula.length() > 0) {
                                subFormula = subFormula.substring(1);
                            }
                        } else {
                            // No weight counted, so the whole average becomes "(null)".
                            subFormula = "null";
                        }

                        part = "(" + subFormula + ")";
                    }
                    break;
                case 3:
                    ArrayList<ColumnConfig> columnConfigsFromFormula = getColumnConfigsFromFormula(daoSession, part, true);
                    if (columnConfigsFromFormula.size() > 0) {
                        StringBuilder subFormula = new StringBuilder();
                        for (ColumnConfig columnConfig : columnConfigsFromFormula) {
                            subFormula.append("+").append(columnConfig.getIdentifierForFormula());
                        }
                        if (subFormula.length() > 0) {
                            subFormula.deleteCharAt(0);
                        }
                        part = "(" + subFormula + ")";
                    }
                    break;
                case 7:
                    // Compruebo se incluye la FX-AVGDFB
                    ArrayList<ColumnConfig> avgdfbColumnConfigs = getColumnConfigsFromFormula(daoSession, part, true);
                    if (avgdfbColumnConfigs.size() > 0) {
                        StringBuilder subFormula = new StringBuilder();
                        for (ColumnConfig columnConfig : avgdfbColumnConfigs) {
                            // A missing or zero max value is replaced by 10 and written back
                            // through update(), so this pass can change stored columns.
                            Double itemMaxValue = 10.0;
                            if (columnConfig.getMaxValue() != null) {
                                if (columnConfig.getMaxValue().equals(0.0)) {
                                    columnConfig.setMaxValue(itemMaxValue);
                                    columnConfig.update();
                                }

                                itemMaxValue = columnConfig.getMaxValue();
                            } else {
                                columnConfig.setMaxValue(itemMaxValue);
                                columnConfig.update();
                            }

                            subFormula.append("+").append(columnConfig.getIdentifierForFormula()).append("/").append(itemMaxValue);
                        }
                        if (subFormula.length() > 0) {
                            subFormula.deleteCharAt(0);
                        }
                        // Each column is scaled to its own max, then to maxValue. A (max 20) and B
                        // (max 10) with maxValue 10 give "((A/20.0+B/10.0)*10.0/2)".
                        part = String.format(Locale.getDefault(), "((%s)*%s/%d)", subFormula.toString(), maxValue.toString(), avgdfbColumnConfigs.size());
                    }
                    break;
            }

            // Every part, including the first, is preceded by the separator, so the result always
            // starts with it.
            formulaResult.append(Constants.FORMULA_SPLIT_CHAR).append(part);
        }

        return formulaResult.toString();
    }

    /**
     * Second pass, over calculated values. The aggregates are replaced first, so FX-IF conditions
     * see numbers. FX-IF goes last. A MAX or MIN argument that still holds an FX-IF does not
     * evaluate and is skipped.
     */
    private static String replaceAfterCalculateValuesFXToValidEvaluatedExpressions(String formula) {
        String tmp = replaceFXAVGAvoidWhiteToValidEvaluatedExpression(formula);
        tmp = replaceFXWAVGAvoidWhiteToValidEvaluatedExpression(tmp);
        tmp = replaceFXMaxToValidEvaluatedExpression(tmp);
        tmp = replaceFXMinToValidEvaluatedExpression(tmp);
        tmp = replaceFXIfToValidEvaluatedExpressionsFromFormula(tmp);
        return tmp;
    }

    private static String replaceFXAVGAvoidWhiteToValidEvaluatedExpression(String formula){
        HashMap<String, String> avgFormula = new HashMap<>();
        ArrayList<String> fxAvgAvoidWrite = matchFXTypeFromFormula("FX-AVGAW", formula);
        for(String avgArguments : fxAvgAvoidWrite) {

            ArrayList<String> validItemsToAvg = new ArrayList<>();
            String avgTokenMatched = "FX-AVGAW(" + avgArguments + ")";


            // Splits on every ';', including those inside nested parentheses. Arguments equal to
            // the null marker, or the marker in parentheses, are dropped: "8;<null>;6" gives
            // "((8+6)/2)".
            for (String columnConfigValue : avgArguments.split(";")) {
                if(!columnConfigValue.equals(Constants.FORMULA_NULL_CHAR)){
                    if(!columnConfigValue.equals("("+Constants.FORMULA_NULL_CHAR+")")) {
                        validItemsToAvg.add(columnConfigValue);
                    }
                }
            }

            // With every argument dropped, the statement becomes NULL rather than 0.
            String avgValueResult = "NULL";
            if(validItemsToAvg.size() > 0){
                StringBuilder avgValuesBuilder = new StringBuilder();
                for(String validItemToAvg : validItemsToAvg){
                    avgValuesBuilder.append("+").append(validItemToAvg);
                }

                if(avgValuesBuilder.length() > 0){
                    avgValuesBuilder.deleteCharAt(0);
                }
                avgValueResult = "((" + avgValuesBuilder + ")/" + validItemsToAvg.size() + ")";
            }

            avgFormula.put(avgTokenMatched, avgValueResult);
        }

        // Identical statements share one key, and String.replace swaps every occurrence of it at
        // once.
        for (String key : avgFormula.keySet()) {
            formula = formula.replace(key, avgFormula.get(key));
        }

        return formula;
    }

    private static String replaceFXWAVGAvoidWhiteToValidEvaluatedExpression(String formula){
        HashMap<String, String> wavgFormula = new HashMap<>();
        ArrayList<String> fxWavgAvoidWrite = matchFXTypeFromFormula("FX-WAVGAW", formula);
        for(String wavgArguments : fxWavgAvoidWrite) {

            List<String> validItemsToWavg = new ArrayList<>();
            List<Double> weightsInvalidItemsToWavg = new ArrayList<>();
            Double sumWeight = 0.0;
            String wavgTokenMatched = "FX-WAVGAW(" + wavgArguments + ")";


            // Each argument must have the form "value:[weight]". Without a ':', cvParts[1] throws.
            // Without a bracketed number the weight stays null and adding it throws.
            for (String columnConfigValue : wavgArguments.split(";")) {
                String[] cvParts = columnConfigValue.split(":");
                String itemValue = cvParts[0];
                String weightValue = cvParts[1];
                if(!itemValue.equals(Constants.FORMULA_NULL_CHAR)){
                    if(!itemValue.equals("("+ Constants.FORMULA_NULL_CHAR+")")) {
                        Pattern pattern = Pattern.compile("\\[(-?\\d+(\\.\\d*)?)\\]");
                        Matcher matcher = pattern.matcher(weightValue);

                        Double weight = null;
                        while (matcher.find() && weight == null) {
                            weight = Double.parseDouble(matcher.group(1));
                        }

                        validItemsToWavg.add(itemValue);
                        weightsInvalidItemsToWavg.add(weight);

                        // Only kept items add to sumWeight, so dropped weights are shared out:
                        // "7:[30];<null>:[20];5:[50]" gives "(7*(30.0/80.0))+(5*(50.0/80.0))".
                        sumWeight += weight;
                    }
                }
            }

            // Unlike FX-AVGAW, an all-null weighted average becomes 0.
            String wavgValueResult = "0";
            if(validItemsToWavg.size() > 0){
                StringBuilder wavgValuesBuilder = new StringBuilder();
                for(int i = 0; i < validItemsToWavg.size(); i++){
                    wavgValuesBuilder.append(String.format("+(%s*(%s/%s))", validItemsToWavg.get(i), weightsInvalidItemsToWavg.get(i), sumWeight));
                }

                if(wavgValuesBuilder.length() > 0){
                    wavgValuesBuilder.deleteCharAt(0);
                }
                wavgValueResult = "(" + wavgValuesBuilder + ")";
            }

            wavgFormula.put(wavgTokenMatched, wavgValueResult);
        }

        for (String key : wavgFormula.keySet()) {
            formula = formula.replace(key, wavgFormula.get(key));
        }

        return formula;
    }

    private static String replaceFXMaxToValidEvaluatedExpression(String formula){
        HashMap<String, String> maxFormula = new HashMap<>();

        ArrayList<String> fxMaxStatements = matchFXTypeFromFormula("FX-MAX", formula);
        for (String maxArguments : fxMaxStatements) {

            ArrayList<String> validItemsToMax = new ArrayList<>();
            String maxTokenMatched = "FX-MAX(" + maxArguments + ")";

            for (String columnConfigValue : maxArguments.split(";")) {
                if (!columnConfigValue.equals(Constants.FORMULA_NULL_CHAR)) {
                    validItemsToMax.add(columnConfigValue);
                }
            }

            String maxValueResult = "0";
            if (validItemsToMax.size() > 0) {
                // Items that fail to evaluate are skipped. If none evaluate, the sentinel survives
                // and the result is "(0.0)".
                Double maxValue = Double.MIN_VALUE;

                for (String validItemToMax : validItemsToMax) {
                    Double value = ColumnConfig.resultForFormulaWithExpression(validItemToMax);
                    if (value == null) {
                        continue;
                    }

                    if (value > maxValue) {
                        maxValue = value;
                    }
                }
                if (maxValue == Double.MIN_VALUE) {
                    maxValue = 0.0;
                }

                maxValueResult = "(" + maxValue + ")";
            }

            maxFormula.put(maxTokenMatched, maxValueResult);
        }

        for (String key : maxFormula.keySet()) {
            formula = formula.replace(key, maxFormula.get(key));
        }

        return formula;
    }

    private static String replaceFXMinToValidEvaluatedExpression(String formula){
        HashMap<String, String> minFormula = new HashMap<>();

        ArrayList<String> fxMinStatements = matchFXTypeFromFormula("FX-MIN", formula);
        for (String minArguments : fxMinStatements) {

            ArrayList<String> validItemsToMin = new ArrayList<>();
            String minTokenMatched = "FX-MIN(" + minArguments + ")";

            for (String columnConfigValue : minArguments.split(";")) {
                if (!columnConfigValue.equals(Constants.FORMULA_NULL_CHAR)) {
                    validItemsToMin.add(columnConfigValue);
                }
            }

            String minValueResult = "0";
            if (validItemsToMin.size() > 0) {
                // MAX_VALUE marks "nothing evaluated" and is turned into 0.0 below.
                Double minValue = Double.MAX_VALUE;

                for (String validItemToMin : validItemsToMin) {
                    Double value = ColumnConfig.resultForFormulaWithExpression(validItemToMin);
                    if (value == null) {
                        continue;
                    }

                    if (value < minValue) {
                        minValue = value;
                    }
                }
                if (minValue == Double.MAX_VALUE) {
                    minValue = 0.0;
                }

                minValueResult = "(" + minValue + ")";
            }

            minFormula.put(minTokenMatched, minValueResult);
        }

        for (String key : minFormula.keySet()) {
            formula = formula.replace(key, minFormula.get(key));
        }

        return formula;
    }

    private static String replaceFXIfToValidEvaluatedExpressionsFromFormula(String formula) {
        HashMap<String, String> ifFormula = new HashMap<>();

        ArrayList<String> fxIfStatements = matchFXTypeFromFormula("FX-IF", formula);
        for(String ifArguments : fxIfStatements){

            String ifTokenMatched = "FX-IF(" + ifArguments + ")";
            ArrayList<String> evaluatorValues = new ArrayList<>();

            // Splits on every ','. Null-marker arguments are removed before positions are
            // assigned, so one shifts later arguments left.
            for(String columnConfigValue : ifArguments.split(",")){
                if(!columnConfigValue.equals(Constants.FORMULA_NULL_CHAR)){
                    evaluatorValues.add(columnConfigValue);
                }
            }

            String evaluatedValue = "0";
            // Fewer than two arguments, a condition that cannot be evaluated, or a false condition
            // with no else branch all give "0".
            if(evaluatorValues.size() > 1) {
                String conditionFormula = evaluatorValues.get(0);
                String meetConditionFormula = evaluatorValues.get(1);

                Boolean hasNotMeetConditionFormula = evaluatorValues.size() > 2;
                String notMeetConditionFormula = hasNotMeetConditionFormula ? evaluatorValues.get(2) : "0";

                Boolean formulaEvaluatorResult = evaluateLogicalExpresion(conditionFormula);

                if (formulaEvaluatorResult != null) {
                    if (formulaEvaluatorResult) {
                        evaluatedValue = meetConditionFormula;
                    } else if (hasNotMeetConditionFormula) {
                        evaluatedValue = notMeetConditionFormula;
                    }
                }
            }

            ifFormula.put(ifTokenMatched, evaluatedValue);
        }

        for (String key : ifFormula.keySet()) {
            formula = formula.replace(key, ifFormula.get(key));
        }

        return formula;
    }

    private static Boolean evaluateLogicalExpresion(String expression) {
        if (expression != null) {
            Boolean parsedExp = false;
            try {
                // A single "=" (not part of "<=" or ">=") becomes the equality operator
                int indexEqual = expression.indexOf("=");
                // The > 0 check keeps charAt(indexEqual - 1) in range. A leading '=' is never
                // rewritten.
                if (indexEqual != -1 && indexEqual > 0) {
                    if (expression.charAt(indexEqual - 1) != '<' && expression.charAt(indexEqual - 1) != '>') {
                        // replace rewrites every '=', not just the first one checked. "a!=b"
                        // becomes "a!==b", which is why "!==" is in the operator list below.
                        expression = expression.replace("=", "==");
                    }
                }

                parsedExp = evaluateBooleanExpression(expression);

            } catch (Exception ex) {
                return null;
            }

            return parsedExp;
        }

        return null;
    }

    private static Boolean evaluateBooleanExpression(String expression) {
        String exp = expression.trim();
        // Strips outer parentheses only when the first '(' closes at the last character. "(a)+(b)"
        // is kept whole.
        while (exp.length() > 1 && exp.charAt(0) == '(' && topLevelIndexOf(exp.substring(1), ")") == exp.length() - 2) {
            exp = exp.substring(1, exp.length() - 1).trim();
        }

        // "||" is split before "&&", so "&&" binds tighter: "a<1 && b>2 || c==3" splits at "||".
        for (String operator : new String[]{"||", "&&"}) {
            int index = topLevelIndexOf(exp, operator);
            if (index != -1) {
                // Both sides are always evaluated. A null from either side makes the whole result
                // null.
                Boolean left = evaluateBooleanExpression(exp.substring(0, index));
                Boolean right = evaluateBooleanExpression(exp.substring(index + operator.length()));
                if (left == null || right == null) {
                    return null;
                }
                return operator.equals("||") ? (left || right) : (left && right);
            }
        }

        // Longer operators come before their prefixes, so "!==" is not read as "!=" and "<=" is
        // not read as "<".
        for (String operator : new String[]{"!==", "===", "!=", "==", "<=", ">=", "<", ">"}) {
            int index = topLevelIndexOf(exp, operator);
            // index > 0 requires a left operand, so an operator at the very start is not used as a
            // split point.
            if (index > 0) {
                Double left = resultForFormulaWithExpression(exp.substring(0, index));
                Double right = resultForFormulaWithExpression(exp.substring(index + operator.length()));
                if (left == null || right == null) {
                    return null;
                }
                // Equality is exact. Double.compare also orders -0.0 below 0.0, so "-0==0" is
                // false.
                int comparison = Double.compare(left, right);
                if (operator.equals("<=")) {
                    return comparison <= 0;
                } else if (operator.equals(">=")) {
                    return comparison >= 0;
                } else if (operator.equals("<")) {
                    return comparison < 0;
                } else if (operator.equals(">")) {
                    return comparison > 0;
                } else if (operator.startsWith("!")) {
                    return comparison != 0;
                } else {
                    return comparison == 0;
                }
            }
        }

        return null;
    }

    private static int topLevelIndexOf(String expression, String token) {
        int depth = 0;
        for (int i = 0; i < expression.length(); i++) {
            // The token is tested before depth is updated. A ')' that closes back to depth 0 is
            // therefore not at top level; the next one is.
            if (depth == 0 && expression.startsWith(token, i)) {
                return i;
            }
            char ch = expression.charAt(i);
            if (ch == '(') {
                depth++;
            } else if (ch == ')') {
                depth--;
            }
        }
        return -1;
    }

    protected static Double resultForFormulaWithExpression(String expression) {

        if (expression != null) {
            Double exprDouble = null;

            try {
                // Any exp4j failure, such as bad syntax or an unknown name, is reported as null.
                exprDouble = new ExpressionBuilder(expression).build().calculate();
            } catch (Exception ex) {
                return null;
            }

            return exprDouble;
        }

        return null;
    }

    public static ArrayList<ColumnConfig> getColumnConfigsFromFormula(DaoSession daoSession, String formula, Boolean exludeFXFormulas, Boolean getDeletedEntities) {
        ArrayList<ColumnConfig> result = new ArrayList<>();
        ArrayList<String> columnConfigIdsOfFormula = regexMatchColumnConfigsIdFromFormula(formula);

        for (String strColumnConfigId : columnConfigIdsOfFormula) {
            ColumnConfig columnConfig = AdditioSuperClass.getEntityByGuid(daoSession, new ColumnConfig(), strColumnConfigId, getDeletedEntities);
            if (columnConfig != null) {
                // When FX columns are not excluded, a formula column is listed and then its own
                // references are expanded recursively. Duplicates and reference order are kept.
                // Guids that are not found are skipped.
                if (!exludeFXFormulas && columnConfig.isCalculatedFormulaColumn()) {
                    result.add(columnConfig);
                    ArrayList<ColumnConfig> intraResult = getColumnConfigsFromFormula(daoSession, columnConfig.getFormula(), exludeFXFormulas, getDeletedEntities);
                    result.addAll(intraResult);
                } else {
                    result.add(columnConfig);
                }
            }
        }

        return result;
    }

    public static ArrayList<ColumnConfig> getColumnConfigsFromFormula(DaoSession daoSession, String formula, Boolean exludeFXFormulas) {
        return getColumnConfigsFromFormula(daoSession, formula, exludeFXFormulas, false);
    }

    public static ArrayList<ColumnConfig> getColumnConfigsFromFormulaWithDeletes(DaoSession daoSession, String formula, Boolean exludeFXFormulas) {
        return getColumnConfigsFromFormula(daoSession, formula, exludeFXFormulas, true);
    }

    /**
     * Longer names that share a prefix are tested first ("FX-AVGAW" and "FX-AVGDFB" before
     * "FX-AVG", "FX-WAVGAW" before "FX-WAVG"). A part holding FX-SUM returns 3 whatever else it
     * contains. Anything unmatched, such as FX-MIN or FX-IF, returns 5.
     */
    public static int getFxMethod(String part) {
        if (part.contains("FX-SUM")) {
            return 3;
        } else if (part.contains("FX-AVGAW")) {
            return 1;
        } else if (part.contains("FX-AVGDFB")) {
            return 7;
        } else if (part.contains("FX-AVG")) {
            return 0;
        } else if (part.contains("FX-WAVGAW")) {
            return 6;
        } else if (part.contains("FX-WAVG")) {
            return 2;
        } else if (part.contains("FX-MAX")) {
            return 4;
        } else {
            return 5;
        }
    }

    public static ArrayList<ColumnConfigFxListItem> getWeightedColumnConfigsFromFormula(DaoSession daoSession, String formula) {
        ArrayList<ColumnConfigFxListItem> result = new ArrayList<>();

        // Only "[C-guid]:[weight]" pairs match. The guid stops at the first ']', and references
        // without a weight are ignored.
        Pattern pattern = Pattern.compile("\\[C-(.*?)\\]:\\[(-?\\d+(\\.\\d*)?)\\]");
        Matcher matcher = pattern.matcher(formula);
        while (matcher.find()) {
            String uuid = matcher.group(1);
            if (uuid != null && !uuid.isEmpty()) {
                ColumnConfig columnConfig = AdditioSuperClass.getEntityByGuid(daoSession, new ColumnConfig(), uuid);

                if (columnConfig != null) {
                    ColumnConfigFxListItem columnConfigFxListItem = ColumnConfigFxListItem.convertColumnConfig(columnConfig);
                    columnConfigFxListItem.setAsPercent(Double.parseDouble(matcher.group(2).replace(",", ".")));

                    result.add(columnConfigFxListItem);
                }
            }
        }

        return result;
    }

    public static ArrayList<String> regexMatchColumnConfigsIdFromFormula(String formula) {
        ArrayList<String> result = new ArrayList<>();
        if (formula != null && formula.length() != 0) {
            // Returns ids in order of appearance, duplicates included. It returns an empty list
            // for null or empty input.
            Pattern pattern = Pattern.compile("\\[C-(.*?)\\]");
            Matcher matcher = pattern.matcher(formula);
            while (matcher.find()) {
                result.add(matcher.group(1));
            }

            return result;
        }

        return result;
    }

    public String addMaxValueIfNeedToString(String value) {
        String result = value;
        // For example, value "7" with max 9.125 gives "7 / 9.13": HALF_UP rounding to at most two
        // decimals. The pattern uses the default locale, so the decimal separator may be ','.
        if (this.showMaxValue() && (this.getMaxValue() != null) && !Strings.isNullOrEmpty(value)) {
            DecimalFormat df = new DecimalFormat("0.##");
            df.setRoundingMode(RoundingMode.HALF_UP);
            // Mark type 8 gets a trailing " %".
            if (getMarkType() != null && getMarkType().getType().intValue() == 8) {
                result = value + " / " + df.format(this.getMaxValue()) + " %";
            } else {
                result = value + " / " + df.format(this.getMaxValue());
            }
        }

        return result;
    }

    /**
     * Returns the argument text of each statement: "FX-MAX(a;(b))" gives "a;(b)". The prefix is
     * compiled as a regular expression.
     */
    public static ArrayList<String> matchFXTypeFromFormula(String prefixTokenFx, String formula) {
        ArrayList<String> result = new ArrayList<>();
        if (formula != null && formula.length() != 0) {
            Pattern fxStatementPattern = Pattern.compile(prefixTokenFx);
            Matcher fxStatementMatcher = fxStatementPattern.matcher(formula);

            while (fxStatementMatcher.find()) {
                String fxStatementData = fxStatementMatcher.group(0);
                if (fxStatementData.length() > 0) {
                    // Collects the text between the parenthesis that follows the token and its matching closing one
                    String method = "";
                    int braceCount = 0;
                    boolean OK = false;
                    for (int i = fxStatementMatcher.start() + fxStatementData.length(); i < formula.length() && !OK; i++) {
                        char ch = formula.charAt(i);
                        if (ch == '(') {
                            braceCount++;
                        }
                        if (ch == ')') {
                            braceCount--;
                        }
                        OK = braceCount == 0;
                        // The first character after the token is skipped as the opening '('. If it
                        // is not '(', the count is already 0, the scan stops, and nothing is
                        // added.
                        if (!(i == fxStatementMatcher.start() + fxStatementData.length() || OK)) {
                            method = method + ch;
                        }
                    }
                    if (method.length() > 0) {
                        result.add(method);
                    }
                }
            }
        }

        return result;
    }

    public void setDefaults(){
        setAddAverageRow(false);
        setHidden(false);
        setWidth(120.0);
        setType(0);
        setIsLocked(false);
        setVisibility(0);
    }

    public int getNumberOfRelatedFiles(Context context) {
        List<FileRelation> relatedFileList = FileRelation.getFileRelationsForRelatedObjectGuid(context, getGuid(), null);
        // A null list counts as no related files.
        if (relatedFileList != null) {
            return relatedFileList.size();
        } else {
            return 0;
        }
    }
}
