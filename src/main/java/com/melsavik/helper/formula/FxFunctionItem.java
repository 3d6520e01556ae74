/*
 * Holds one column reference parsed from an FX formula, with its weight rounded to two decimals,
 * and defines equality and ordering on both so parsed lists can be sorted and compared.
 */
package com.melsavik.helper.formula;

class FxFunctionItem implements Comparable<FxFunctionItem>
{

    protected String guid;

    /**
     * Null for unweighted items, otherwise the rounded weight as Double.toString text.
     */
    protected String weight;

    FxFunctionItem(String guid, String weight)
    {
        this.guid = guid;
        if (weight == null)
        {
            this.weight = null;
        }
        else
        {
            double value = Double.parseDouble(weight);
            // 1.236 becomes 1.24, and the text 5, arrives as 5. and is stored as 5.0, so different
            // spellings of one weight compare equal.
            double roundOff = Math.round(value * 100D) / 100D;
            this.weight = Double.toString(roundOff);
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof FxFunctionItem))
        {
            return false;
        }
        FxFunctionItem thatObj = (FxFunctionItem) o;
        return (this.guid != null ? this.guid.equals(thatObj.guid) : thatObj.guid == null) &&
               (this.weight != null ? this.weight.equals(thatObj.weight) : thatObj.weight == null);

    }

    @Override
    public int hashCode()
    {
        int result = this.guid != null ? this.guid.hashCode() : 0;
        return 31 * result + (this.weight != null ? this.weight.hashCode() : 0);
    }

    @Override
    public int compareTo(FxFunctionItem o)
    {
        // Orders by column id, then puts a null weight before a non-null one, and compares weights
        // as text, which sorts equal lists alike.
        int compare = this.guid.compareTo(o.guid);
        if (compare == 0)
        {
            if (this.weight == null || o.weight == null)
            {
                compare = this.weight == null ? (o.weight == null ? 0 : -1) : 1;
            }
            else
            {
                compare = this.weight.compareTo(o.weight);
            }
        }
        return compare;
    }
}
