/*
 * Compares two category formulas solely through the FX-function item comparison.
 */
package com.melsavik.helper.formula;

public class CategoryFormula
{

    public static boolean equals(String formula1, String formula2)
    {

        return FxFunctionFormulaItem.equals(formula1, formula2);

    }
}
