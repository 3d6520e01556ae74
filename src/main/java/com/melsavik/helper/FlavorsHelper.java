/*
 * Fixed flavor answers: this build reports Catalyst, not Additio.
 */
package com.melsavik.helper;

public class FlavorsHelper {
	
	public static boolean flavorIsAdditio() {
        return false;
    }

    public static boolean flavorIsCatalyst() {
        return true;
    }

}
