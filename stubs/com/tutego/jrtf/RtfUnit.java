// Stand-in for the RTF writer's RtfUnit: length units, converted to the twips RTF uses.
package com.tutego.jrtf;

/**
 * Length unit of sizes given to the writer.
 */
public enum RtfUnit {

    CM(1440.0 / 2.54);

    private final double mTwipsPerUnit;

    RtfUnit(double twipsPerUnit) {
        mTwipsPerUnit = twipsPerUnit;
    }

    /** The length in twips (1/1440 inch), rounded. */
    int toTwips(double value) {
        return (int) Math.round(value * mTwipsPerUnit);
    }
}
