/*
 * Screen kinds a MagicBox is built for, compared when deciding reuse.
 */
package com.melsavik.helper.magicbox;

public enum MagicBoxType {
    GRID,
    SEATING_PLAN
}
