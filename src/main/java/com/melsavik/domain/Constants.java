package com.melsavik.domain;

import com.melsavik.model.File;
import com.melsavik.model.FileRelation;
import com.melsavik.model.Note;

/**
 * Application-wide constants: build mode, preference keys, fragment tags, product identifiers,
 * grid sizes in fake pixels, palettes and the type codes stored in the model.
 */
public class Constants {

    /**
     * Development builds log more, skip crash reporting and talk to the development sync host.
     */
    public static final boolean DEVELOPMENT_MODE = false;

    // region Click debouncing (milliseconds)
    public static final int GROUP_DETAILS_TIME_BETWEEN_CLICKS = 1000;
    public static final int GROUP_DETAILS_TIME_BETWEEN_CLICKS_FAST = 250;
    // endregion

    // region Fragment tags
    public static final String TAG_GROUP_LIST = "GroupListFragment";
    public static final String TAG_GROUP_DETAILS = "GroupDetailsFragment";
    public static final String TAG_SETTINGS = "SettingsFragment";
    public static final String TAG_TODAY = "TodayListFragment";
    // endregion

    // region Shared preference keys
    public static final String LANGUAGE_KEY = "selectedLanguage";
    /**
     * Key of the stored premium flag in the "User" preferences; SplashActivity treats only 1001 as
     * premium.
     */
    public static final String PREMIUM_KEY = "premiumValue";
    public static final String PREFS_VERSION_WHEN_PREMIUM = "versionWhenPremium";
    public static final String PREFS_FIRST_SYNC_DONE = "firstSyncDone";
    public static final String PREFS_LAST_SYNC_DATE = "lastSyncDate";
    public static final String PREFS_LAST_SYNC_DATE_NEW = "lastSyncDateNew";
    public static final String PREFS_EXPORT_CSV_SPLITTER = "exportCsvSplitter";
    public static final String PREFS_EXPORT_CSV_ENCODING = "exportCsvEncoding";
    public static final String PREFS_HIDE_VIDEO_TUTORIAL_TODAY = "hideVideoTutorialToday";
    public static final String PREFS_HIDE_VIDEO_TUTORIAL_EMPTY_GROUP = "hideVideoTutorialEmptyGroup";
    public static final String PREFS_HIDE_VIDEO_TUTORIAL_ATTENDANCE = "hideVideoTutorialAttendance";
    public static final String PREFS_HIDE_VIDEO_TUTORIAL_PLANNING = "hideVideoTutorialPlanning";
    public static final String PREFS_HIDE_VIDEO_TUTORIAL_RUBRICS = "hideVideoTutorialRubrics";
    public static final String PREFS_HIDE_VIDEO_TUTORIAL_CONDITIONAL_COLORS = "hideVideoTutorialConditionalColors";
    // endregion

    // region Push messages
    /**
     * Action of the local broadcast that carries a push message to MainActivity.
     */
    public static final String BROADCAST_ACTION = "com.melsavik.additio.DISPLAY_MESSAGE";
    /**
     * Extra of that broadcast holding the message text.
     */
    public static final String GCM_MSG_KEY = "message";
    /**
     * Placeholder sender id; registration goes through the push stand-in.
     */
    public static final String GCM_SENDER_ID = "PUSH_SENDER_ID";
    // endregion

    // region Store products (identifiers only; billing answers unpaid)
    /**
     * Placeholder for the store's public key. It is no key: nothing can verify a purchase with it.
     */
    public static final String GOOGLE_PLAY_LICENSE_KEY = "GOOGLE_PLAY_LICENSE_KEY_PLACEHOLDER";
    public static final String PRODUCT_PREMIUM = "premium";
    public static final String PRODUCT_PREMIUM_SMARTPHONE = "premium_smartphone";
    public static final String SKU_PREMIUM_DEVELOP = "premium_develop";
    public static final String PRODUCT_SUBSCRIPTION_PLAN_ADDITIO_FOR_TEACHERS = "subscription_plan_for_teachers";
    public static final String PRODUCT_SUBSCRIPTION_PLAN_PLUS_AUTORENEWABLE_NO_TRIAL = "subscription_plan_plus_autorenewable_no_trial";
    // endregion

    // region Subscription status codes, as sent by the server
    public static final int SUBSCRIPTION_STATUS_ACTIVE = 1;
    public static final int SUBSCRIPTION_STATUS_TRIALING = 2;
    public static final int SUBSCRIPTION_STATUS_CANCELLLED = 3;
    // endregion

    // region Files
    /**
     * Folder, under the chosen storage, that holds the user's resources.
     */
    public static final String ADDITIO_RESOURCES_FOLDER = "resources";
    /**
     * Folder, under the chosen storage, for copies made only to share or attach a resource.
     */
    public static final String ADDITIO_TEMPORAL_RESOURCES_FOLDER = "temporal_resources";
    /**
     * Folder, under the app's files directory, for downloaded student pictures.
     */
    public static final String ADDITIO_TEMPORAL_STUDENT_PICTURE_FOLDER = "temporal_student_pictures";
    /**
     * File types stored in FILE.TYPE, the same codes as the model's.
     */
    public static final int FILE_TYPE_DOCUMENT = File.TYPE_DOCUMENT;
    public static final int FILE_TYPE_LINK = File.TYPE_LINK;
    /**
     * Media kinds a file is shown as, from its extension.
     */
    public static final int FILE_MEDIA_TYPE_IMAGE = 1;
    public static final int FILE_MEDIA_TYPE_VIDEO = 2;
    /**
     * FILE_RELATION.TYPE of a resource attached to a grid cell.
     */
    public static final int FILE_RELATION_TYPE_COLUMN_VALUE = FileRelation.TYPE_COLUMN_VALUE;
    /**
     * Marker the first line of an imported students CSV must contain; fields are split by ';'.
     */
    public static final String CSV_IMPORT_FILE_FORMAT = "name;surname";
    /**
     * Longest side, in pixels, of a stored student photo.
     */
    public static final int STUDENT_PHOTO_MAX_SIZE = 300;
    // endregion

    // region Notes
    public static final int NOTE_TYPE_NORMAL = Note.NOTE_DEFAULT_TYPE;
    public static final int NOTE_TYPE_DIARY = Note.NOTE_DAIRY_TYPE;
    // endregion

    // region Skills
    /**
     * SKILL_GROUP.TYPE: key skills (0, the value older rows got) and specific skills.
     */
    public static final int TYPE_KEY_SKILL = 0;
    public static final int TYPE_SPECIFIC_SKILL = 1;
    // endregion

    // region Centers reports
    public static final int TYPE_INCIDENTS = 0;
    public static final int TYPE_FOLLOW_UPS = 1;
    // endregion

    // region Structure import: how tabs are brought in
    public static final int TAB_MODE_SEARCH = 0;
    public static final int TAB_MODE_SINGLE = 1;
    public static final int TAB_MODE_DUPLICATE = 2;
    public static final int TAB_MODE_CURRENT = 3;
    public static final int TAB_MODE_WITHOUT_ACTIVITIES = 4;
    // endregion

    // region Mark types
    /**
     * Numeric values of the attendance marks, by position: present, absent, late, justified
     * absence, justified lateness and expulsion.
     */
    public static final double[] ATTENDANCE_DEFAULT_VALUES = {0, 1, 2, 3, 4, 5};
    /**
     * Most values a numeric mark type may generate between its minimum and maximum.
     */
    public static final int MARKTYPE_NUMERIC_VALUES = 100;
    // endregion

    // region Formulas
    /**
     * Separates the parts of a stored formula, e.g. "10.00#*#FX-AVG(...)".
     */
    public static final String FORMULA_SPLIT_CHAR = "#";
    public static final String FORMULA_PERCENT_CHAR = "%";
    /**
     * Stands for a missing value while a formula is evaluated; it is also read as a regex.
     */
    public static final String FORMULA_NULL_CHAR = "NULLVALUE";
    // endregion

    // region Grid sizes (fake pixels)
    public static final int COLUMN_OFFSET = 40;
    public static final int COLUMN_DEFAULT = 100;
    public static final int COLUMN_DEFAULT_WIDTH = 60;
    public static final int COLUMN_MAX_WIDTH = 360;
    public static final double COLUMN_ATT_SUM = 90;
    public static final int COLUMN_STANDARD_SKILL_WIDTH = 110;
    public static final int RADAR_COLUMN_OFFSET = 60;
    /**
     * Factor applied to the student column width on phones.
     */
    public static final double SMARTPHONE_STUDENT_ROW_WIDTH = 0.7;
    /**
     * Screens whose longer side is below this many pixels are too small to run the app.
     */
    public static final int SCREENSIZE_LIMIT_SMALL = 400;
    // endregion

    // region Tabs
    /**
     * Fixed tab positions every group reserves before its own tabs (the sample group's tabs start at 5).
     */
    public static final int TABS_DEFAULT_NUMBER = 5;
    /**
     * Up to this many tabs, each tab fades by a fixed 0.1 step.
     */
    public static final int TABS_DEFAULT_OPACITY_NUMBER = 10;
    /**
     * From that count on, the fade range is shared among the tabs, never below the minimum.
     */
    public static final float TABS_OPACITY_RANGE = 0.9f;
    public static final float TABS_MIN_OPACITY = 0.1f;
    // endregion

    /**
     * Recently opened groups listed in the side menu.
     */
    public static final int MENU_RECENT_GROUPS_NUMBER = 5;

    // region Palettes ("#RRGGBB")
    public static final String[] COLORS_STANDARD = {
            "#E53935", "#D81B60", "#8E24AA", "#5E35B1", "#3949AB", "#1E88E5",
            "#039BE5", "#00ACC1", "#00897B", "#43A047", "#7CB342", "#C0CA33",
            "#FDD835", "#FFB300", "#FB8C00", "#F4511E", "#6D4C41", "#757575"
    };

    public static final String[] COLORS_COLUMN = {
            "#EF9A9A", "#F48FB1", "#CE93D8", "#B39DDB", "#9FA8DA", "#90CAF9",
            "#81D4FA", "#80DEEA", "#80CBC4", "#A5D6A7", "#C5E1A5", "#E6EE9C",
            "#FFF59D", "#FFE082", "#FFCC80", "#FFAB91", "#BCAAA4", "#EEEEEE"
    };

    public static final String[] COLORS_RANGE_BACKGROUND = {
            "#FFCDD2", "#F8BBD0", "#E1BEE7", "#C5CAE9", "#BBDEFB", "#B2EBF2",
            "#C8E6C9", "#F0F4C3", "#FFF9C4", "#FFE0B2", "#D7CCC8", "#FFFFFF"
    };

    public static final String[] COLORS_RANGE_TEXT = {
            "#C62828", "#AD1457", "#6A1B9A", "#283593", "#1565C0", "#00838F",
            "#2E7D32", "#9E9D24", "#F9A825", "#EF6C00", "#4E342E", "#000000"
    };
    // endregion
}
