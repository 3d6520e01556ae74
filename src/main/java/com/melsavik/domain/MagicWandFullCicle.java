package com.melsavik.domain;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers which students the random picker (magic wand) has already chosen in "complete circle"
 * mode, per group and per seating plan, so every student is picked once before anyone repeats.
 * The sets live in their own preferences file.
 */
public class MagicWandFullCicle {

    private static final String PREFS_NAME = "MagicWandFullCicle";
    private static final String KEY_GROUP = "group_";
    private static final String KEY_SEATING_PLAN = "seatingPlan_";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Students picked so far in the group, or null when none is stored.
     */
    public static Set<String> loadCurrentPickedStudentsGUID(Context context, String groupGUID) {
        return load(context, KEY_GROUP + groupGUID);
    }

    public static void saveCurrentPickedStudentsGUID(Context context, Set<String> pickedStudentsGUID, String groupGUID) {
        save(context, KEY_GROUP + groupGUID, pickedStudentsGUID);
    }

    public static void resetPickedStudentsInGroupGUID(Context context, String groupGUID) {
        getPreferences(context).edit().remove(KEY_GROUP + groupGUID).commit();
    }

    public static Boolean checkIfStudentIsPickedAtGroup(Context context, String groupGUID, String studentGUID) {
        Set<String> picked = loadCurrentPickedStudentsGUID(context, groupGUID);
        return picked != null && picked.contains(studentGUID);
    }

    /**
     * Students picked so far in the seating plan, or null when none is stored.
     */
    public static Set<String> loadCurrentPickedStudentsGUIDForSeatingPlan(Context context, String seatingPlanGUID) {
        return load(context, KEY_SEATING_PLAN + seatingPlanGUID);
    }

    public static void saveCurrentPickedStudentsGUIDForSeatingPlan(Context context, Set<String> pickedStudentsGUID, String seatingPlanGUID) {
        save(context, KEY_SEATING_PLAN + seatingPlanGUID, pickedStudentsGUID);
    }

    public static void resetPickedStudentsInGroupGUIDForSeatingPlan(Context context, String seatingPlanGUID) {
        getPreferences(context).edit().remove(KEY_SEATING_PLAN + seatingPlanGUID).commit();
    }

    public static boolean checkIfStudentGUIDIsPicked(Context context, String studentGUID, String seatingPlanGUID) {
        Set<String> picked = loadCurrentPickedStudentsGUIDForSeatingPlan(context, seatingPlanGUID);
        return picked != null && picked.contains(studentGUID);
    }

    /**
     * Forgets every pick, in all groups and seating plans.
     */
    public static void resetAllFullCicleRandomStudents(Context context) {
        getPreferences(context).edit().clear().commit();
    }

    private static Set<String> load(Context context, String key) {
        Set<String> stored = getPreferences(context).getStringSet(key, null);
        // A copy: the set returned by SharedPreferences must not be modified.
        return stored != null ? new HashSet<>(stored) : null;
    }

    private static void save(Context context, String key, Set<String> pickedStudentsGUID) {
        getPreferences(context).edit().putStringSet(key, new HashSet<>(pickedStudentsGUID)).commit();
    }
}
