/*
 * Decides whether two formula strings apply the same single FX function to the same columns.
 * equals rejects blank and multi-part inputs and maps each string to a function code with
 * getFxFunction. Only when the codes match does it parse each string into FxFunctionItem lists,
 * which are sorted and compared. Column order and weight spelling therefore do not matter, but
 * every column occurrence counts.
 */
package com.melsavik.helper.formula;

import com.melsavik.domain.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FxFunctionFormulaItem
{


    public static boolean equals(String item1, String item2)
    {
        // Two blank or null inputs are equal, and one blank input never matches a non-blank one.
        if ((item1 == null || item1.trim().isEmpty()) && (item2 == null || item2.trim().isEmpty()))
        {
            return true;
        }
        else if (item1 == null || item1.trim().isEmpty())
        {
            return false;
        }
        else if (item2 == null || item2.trim().isEmpty())
        {
            return false;
        }
        // Splitting on the formula separator must leave exactly one piece, because a string with
        // several parts is not one function item.
        String[] items1 = item1.split(Constants.FORMULA_SPLIT_CHAR);
        if (items1.length != 1)
        {
            return false;
        }
        item1 = items1[0];

        String[] items2 = item2.split(Constants.FORMULA_SPLIT_CHAR);
        if (items2.length != 1)
        {
            return false;
        }
        item2 = items2[0];

        // A string naming no known FX function yields -1, so the result is false even for
        // identical strings.
        int fx1 = getFxFunction(item1);
        if (fx1 < 0)
        {
            return false;
        }
        int fx2 = getFxFunction(item2);
        if (fx2 < 0)
        {
            return false;
        }
        if (item1.equals(item2))
        {
            return true;
        }
        else if (fx1 != fx2)
        {
            return false;
        }
        else
        {
            ArrayList<FxFunctionItem> list1 = getFxFunctionItemsFromFormulaItem(item1);
            ArrayList<FxFunctionItem> list2 = getFxFunctionItemsFromFormulaItem(item2);
            if (list1.size() != list2.size())
            {
                return false;
            }
            // Sorting makes order irrelevant: [C-b] then [C-a] equals [C-a] then [C-b], and a
            // repeated column must repeat on both sides.
            Collections.sort(list1);
            Collections.sort(list2);
            return list1.equals(list2);
        }
    }

    // Longer names are checked before their prefixes (e.g. FX-AVGAW before FX-AVG)
    private static int getFxFunction(String item)
    {
        if (item.contains("FX-SUM"))
        {
            return 3;
        }
        else if (item.contains("FX-AVGAW"))
        {
            return 1;
        }
        else if (item.contains("FX-AVGDFB"))
        {
            return 7;
        }
        else if (item.contains("FX-AVG"))
        {
            return 0;
        }
        else if (item.contains("FX-WAVGAW"))
        {
            return 6;
        }
        else if (item.contains("FX-WAVG"))
        {
            return 2;
        }
        else if (item.contains("FX-MAX"))
        {
            return 4;
        }
        else if (item.contains("FX-MIN"))
        {
            return 5;
        }

        return -1;
    }

    private static ArrayList<FxFunctionItem> getFxFunctionItemsFromFormulaItem(String item)
    {
        ArrayList<FxFunctionItem> list = new ArrayList<>();
        if (item != null && item.length() != 0)
        {
            Pattern pattern;
            int function = getFxFunction(item);
            Matcher matcher;
            // Weighted average (FX-WAVG) items carry a weight next to each column
            if (function == 2)
            {
                // Group 1 is the column id inside [C-...] and group 2 is the bracketed weight
                // after a colon, with an optional minus and a dot or comma decimal.
                pattern = Pattern.compile("\\[C-(.*?)\\]:\\[(-?\\d+([.,]\\d*)?)\\]");
                matcher = pattern.matcher(item);
                while (matcher.find())
                {
                    String guid = matcher.group(1);
                    // The comma becomes a dot so Double.parseDouble accepts it, so [C-7]:[2,5]
                    // yields id 7 and weight 2.5.
                    String weight = matcher.group(2).replace(",", ".");
                    list.add(new FxFunctionItem(guid, weight));
                }
            }
            else
            {
                // All other codes, FX-WAVGAW included, read only the column id and leave the
                // weight null.
                pattern = Pattern.compile("\\[C-(.*?)]");
                matcher = pattern.matcher(item);
                while (matcher.find())
                {
                    String guid = matcher.group(1);
                    list.add(new FxFunctionItem(guid, null));
                }
            }
        }
        return list;
    }
}
