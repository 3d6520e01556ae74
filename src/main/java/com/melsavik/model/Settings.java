/*
 * Stores app preferences as string code and value rows in the SETTINGS table through greenDAO,
 * with each preference found by its CODE text. Every static getter repeats one read-or-create
 * pattern: it asks the SettingsDao from the given DaoSession for rows whose CODE equals its key
 * constant and returns the first match. If no row matches, it inserts a new row holding that key's
 * default value and returns that row. Both paths return an entity that has its id set, so callers
 * can write changes back through the same DAO. getDao offers the same DAO when only an Android
 * Context is at hand.
 */
package com.melsavik.model;

import android.content.Context;

import com.melsavik.domain.AppCommons;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.Serializable;

/**
 * Entity for one SETTINGS row: id, code and value map to the columns _id, CODE and VALUE in that
 * order, matching SettingsDao.Properties and readEntity. It implements Serializable, so instances
 * can be passed wherever Java serialization is used.
 */
public class Settings implements Serializable {

	/**
	 * Each key and default pair below follows one scheme: the first string is the CODE text stored
	 * in the table, and the second is the VALUE text written when the row is first created. The
	 * default "1" is the same string as SETTINGS_STUDENT_FULLNAME_FORMAT_SN_KEY, so a row created
	 * by the getter starts on that format.
	 */
	private static final String SETTINGS_STUDENT_FULLNAME_FORMAT_KEY = "SETTING_STUDENT_NAME_REPRESENTATION";
	private static final String SETTINGS_STUDENT_FULLNAME_FORMAT_DEFAULT_KEY = "1";
	/**
	 * These are public so callers can compare a returned value with them, for example
	 * getValue().equals(SETTINGS_STUDENT_FULLNAME_FORMAT_NS_KEY); all values are stored as text,
	 * never as numbers.
	 */
	public static final String SETTINGS_STUDENT_FULLNAME_FORMAT_SN_KEY = "1";
	public static final String SETTINGS_STUDENT_FULLNAME_FORMAT_NS_KEY = "2";

	/**
	 * Boolean flags throughout this class are stored as the text "true" or "false", and no getter
	 * here converts them to boolean.
	 */
	private static final String SETTINGS_CREATE_CALENDAR_ADDITO = "SETTING_CREATE_ADDITIO_CALENDAR";
	private static final String SETTINGS_CREATE_CALENDAR_ADDITO_DEFAULT_KEY = "false";

	private static final String SETTINGS_SHOW_PERSONAL_CALENDAR_EVENTS = "SETTING_USER_CALENDARS_ACCESS";
	private static final String SETTINGS_SHOW_PERSONAL_CALENDAR_EVENTS_DEFAULT_KEY = "false";

	private static final String SETTINGS_HIDE_PLANNER_DAYS_WITHOUT_EVENTS = "SETTING_HIDE_EMPTY_DAYS_PLANNER";
	private static final String SETTINGS_HIDE_PLANNER_DAYS_WITHOUT_EVENTS_DEFAULT_KEY = "false";

	/**
	 * Public, unlike most key constants, so other code can refer to this stored CODE directly.
	 */
	public static final String SETTINGS_MONDAY_FIRST_WEEK_DAY = "SETTING_MONDAY_FIRST_WEEK_DAY";
	private static final String SETTINGS_MONDAY_FIRST_WEEK_DAY_DEFAULT_KEY = "true";

	private static final String SETTING_GROUP_SORT_BY_LASTOPENED = "SETTING_GROUP_SORT_BY_LASTOPENED";
	private static final String SETTING_GROUP_SORT_BY_LASTOPENED_DEFAULT_KEY = "true";

	private static final String SETTINGS_HIDE_WEEKENDS = "SETTING_HIDE_WEEKENDS";
	private static final String SETTINGS_HIDE_WEEKENDS_DEFAULT_KEY = "true";

	/**
	 * The stored CODE text differs from the constant's name. Rows are matched only by the string,
	 * so renaming the constant has no effect on existing data. Changing the string makes the
	 * getter miss old rows and insert a fresh default.
	 */
	private static final String SETTINGS_SHOW_QUOTES_STARTUP = "SETTING_HIDE_QUOTES_STARTUP";
	private static final String SETTINGS_SHOW_QUOTES_STARTUP_DEFAULT_KEY = "true";

	private static final String SETTINGS_HIDE_LESSONS = "SETTING_HIDE_GROUP_LESSONS_CALENDAR";
	private static final String SETTINGS_HIDE_LESSONS_DEFAULT_KEY = "false";

	/**
	 * The default "1" equals SETTINGS_FILE_INTERNAL_STORAGE_KEY; the other allowed value is
	 * SETTINGS_FILE_EXTERNAL_STORAGE_KEY, "2".
	 */
	private static final String SETTINGS_FILE_STORAGE_KEY = "SETTING_FILE_STORAGE_REPRESENTATION";
	private static final String SETTINGS_FILE_STORAGE_DEFAULT_KEY = "1";

	public static final String SETTINGS_FILE_EXTERNAL_STORAGE_KEY = "2";
	public static final String SETTINGS_FILE_INTERNAL_STORAGE_KEY = "1";

	/**
	 * These two public CODE strings have no default constant.
	 * getFileStorageExternalDirectorySettings seeds the first of them with an empty value, and
	 * this class has no getter for the second.
	 */
	public static final String SETTINGS_FILE_EXTERNAL_STORAGE_DIRECTORY_KEY = "SETTINGS_FILE_EXTERNAL_STORAGE_DIRECTORY_KEY";
	public static final String SETTINGS_FILE_DIRECTORY_HAS_CHANGED_KEY = "SETTINGS_FILE_DIRECTORY_HAS_CHANGED";

	private static final String SETTINGS_HIDE_HELP_MENU = "SETTING_HIDE_HELP_MENU";
	private static final String SETTINGS_HIDE_HELP_MENU_DEFAULT_KEY = "false";

	private static final String SETTINGS_HIDE_HELP_MEDIA = "SETTING_HIDE_HELP_MEDIA";
	private static final String SETTINGS_HIDE_HELP_MEDIA_DEFAULT_KEY = "false";

	private static final String SETTINGS_HIDE_RECOMENDATION = "SETTING_HIDE_RECOMENDATION";
	private static final String SETTINGS_HIDE_RECOMENDATION_DEFAULT_KEY = "false";

	private static final String SETTINGS_HIDE_FRIEND_RECOMENDATION = "SETTING_HIDE_FRIEND_RECOMENDATION";
	private static final String SETTINGS_HIDE_FRIEND_RECOMENDATION_DEFAULT_KEY = "false";

	private static final String SETTING_RANDOMIZE_COMPLETE_CIRCLE = "SETTING_RANDOMIZE_COMPLETE_CIRCLE";
	private static final String SETTING_RANDOMIZE_COMPLETE_CIRCLE_DEFAULT_KEY = "true";

	private static final String SETTINGS_SHOW_FOLLOW_UP_PLANNING_SECTION = "SETTING_SHOW_FOLLOW_UP_PLANNING_SECTION";
	private static final String SETTINGS_SHOW_FOLLOW_UP_PLANNING_SECTION_DEFAULT_KEY = "true";

	/**
	 * The day count is kept as the text "5" and returned unparsed; a caller that needs a number
	 * must convert it and handle text that is not numeric.
	 */
	public static final String SETTINGS_SYNC_ALERT_DAYS = "SETTINGS_SYNC_ALERT_DAYS";
	private static final String SETTINGS_SYNC_ALERT_DAYS_DEFAULT_KEY = "5";
	private static final String SETTINGS_HIDE_SYNC_MENU_ALERT = "SETTINGS_HIDE_SYNC_MENU_ALERT";
	private static final String SETTINGS_HIDE_SYNC_MENU_ALERT_DEFAULT_KEY = "false";

	/**
	 * A fixed serialization version keeps the class's serialized form identified by the same
	 * number across rebuilds.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Null until the row is inserted; SettingsDao.updateKeyAfterInsert then fills it with the
	 * SQLite row id.
	 */
	private Long id;
	private String code;
	private String value;

	/**
	 * The getters use this constructor and then set code and value before inserting.
	 */
	public Settings() {

	}

	public Settings(Long id) {
		this.id = id;
	}

	/**
	 * SettingsDao.readEntity calls this with the cursor's _id, CODE and VALUE columns in that
	 * order, each possibly null.
	 */
	public Settings(Long id, String code, String value) {
		this.id = id;
		this.code = code;
		this.value = value;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * The cast requires the Application object to be an AppCommons, otherwise it throws
	 * ClassCastException. The returned DAO is the same one the static getters take from a
	 * DaoSession.
	 */
	public SettingsDao getDao(Context context) {
		DaoSession daoSession = ((AppCommons) context.getApplicationContext()).getDaoSession();
		return daoSession.getSettingsDao();
	}

	/**
	 * The query runs twice when a row exists, once for the size check and once to fetch the row.
	 * The CODE column has no unique constraint, so if several rows share the code, the first one
	 * the query returns wins.
	 */
	public static Settings getStudentFullNameFormatSetting(DaoSession daoSession) {
		SettingsDao settingDao = daoSession.getSettingsDao();
		QueryBuilder<Settings> queryBuilder = settingDao.queryBuilder();
		queryBuilder.where(SettingsDao.Properties.Code.eq(SETTINGS_STUDENT_FULLNAME_FORMAT_KEY));

		Settings setting;

		if (queryBuilder.list().size() > 0) {
			setting = queryBuilder.list().get(0);
		} else {
			setting = new Settings();
			setting.setCode(SETTINGS_STUDENT_FULLNAME_FORMAT_KEY);
			setting.setValue(SETTINGS_STUDENT_FULLNAME_FORMAT_DEFAULT_KEY);
			// insert writes the row, and through updateKeyAfterInsert it sets this entity's id, so
			// the returned object refers to the stored row.
			settingDao.insert(setting);
		}

		return setting;
	}

	/**
	 * Same pattern for the calendar flag; a missing row is created as "false".
	 */
	public static Settings getCreateAdditioCalendar(DaoSession daoSession) {
		SettingsDao settingDao = daoSession.getSettingsDao();
		QueryBuilder<Settings> queryBuilder = settingDao.queryBuilder();
		queryBuilder.where(SettingsDao.Properties.Code.eq(SETTINGS_CREATE_CALENDAR_ADDITO));

		Settings setting;

		if (queryBuilder.list().size() > 0) {
			setting = queryBuilder.list().get(0);
		} else {
			setting = new Settings();
			setting.setCode(SETTINGS_CREATE_CALENDAR_ADDITO);
			setting.setValue(SETTINGS_CREATE_CALENDAR_ADDITO_DEFAULT_KEY);
			settingDao.insert(setting);
		}

		return setting;
	}

	/**
	 * A missing row is created as "false". The first call on an empty table inserts it, and later
	 * calls find it and return the stored value, so the default is written only once.
	 */
	public static Settings getShowPersonalCalendarEvents(DaoSession daoSession) {
		SettingsDao settingDao = daoSession.getSettingsDao();
		QueryBuilder<Settings> queryBuilder = settingDao.queryBuilder();
		queryBuilder.where(SettingsDao.Properties.Code.eq(SETTINGS_SHOW_PERSONAL_CALENDAR_EVENTS));

		Settings setting;

		if (queryBuilder.list().size() > 0) {
			setting = queryBuilder.list().get(0);
		} else {
			setting = new Settings();
			setting.setCode(SETTINGS_SHOW_PERSONAL_CALENDAR_EVENTS);
			setting.setValue(SETTINGS_SHOW_PERSONAL_CALENDAR_EVENTS_DEFAULT_KEY);
			settingDao.insert(setting);
		}

		return setting;
	}

	/**
	 * Same read-or-create pattern; the default here is "false".
	 */
	public static Settings getHidePlannerDaysWithoutEvents(DaoSession daoSession) {
		SettingsDao settingDao = daoSession.getSettingsDao();
		QueryBuilder<Settings> queryBuilder = settingDao.queryBuilder();
		queryBuilder.where(SettingsDao.Properties.Code.eq(SETTINGS_HIDE_PLANNER_DAYS_WITHOUT_EVENTS));

		Settings setting;

		if (queryBuilder.list().size() > 0) {
			setting = queryBuilder.list().get(0);
		} else {
			setting = new Settings();
			setting.setCode(SETTINGS_HIDE_PLANNER_DAYS_WITHOUT_EVENTS);
			setting.setValue(SETTINGS_HIDE_PLANNER_DAYS_WITHOUT_EVENTS_DEFAULT_KEY);
			settingDao.insert(setting);
		}

		return setting;
	}

	/**
	 * This uses the public key constant and defaults to "true".
	 */
	public static Settings getMondayFirstWeekDay(DaoSession daoSession) {
		SettingsDao settingDao = daoSession.getSettingsDao();
		QueryBuilder<Settings> queryBuilder = settingDao.queryBuilder();
		queryBuilder.where(SettingsDao.Properties.Code.eq(SETTINGS_MONDAY_FIRST_WEEK_DAY));

		Settings setting;

		if (queryBuilder.list().size() > 0) {
			setting = queryBuilder.list().get(0);
		} else {
			setting = new Settings();
			setting.setCode(SETTINGS_MONDAY_FIRST_WEEK_DAY);
			setting.setValue(SETTINGS_MONDAY_FIRST_WEEK_DAY_DEFAULT_KEY);
			settingDao.insert(setting);
		}

		return setting;
	}

	/**
	 * The default here is "true"; the CODE text is SETTING_GROUP_SORT_BY_LASTOPENED.
	 */
	public static Settings getSortGroupsByLastOpened(DaoSession daoSession) {
		SettingsDao settingDao = daoSession.getSettingsDao();
		QueryBuilder<Settings> queryBuilder = settingDao.queryBuilder();
		queryBuilder.where(SettingsDao.Properties.Code.eq(SETTING_GROUP_SORT_BY_LASTOPENED));

		Settings setting;

		if (queryBuilder.list().size() > 0) {
			setting = queryBuilder.list().get(0);
		} else {
			setting = new Settings();
			setting.setCode(SETTING_GROUP_SORT_BY_LASTOPENED);
			setting.setValue(SETTING_GROUP_SORT_BY_LASTOPENED_DEFAULT_KEY);
			settingDao.insert(setting);
		}

		return setting;
	}

	/**
	 * The default here is "true", unlike the other hide flags here, which default to "false".
	 */
	public static Settings getHideWeekends(DaoSession daoSession) {
		SettingsDao settingDao = daoSession.getSettingsDao();
		QueryBuilder<Settings> queryBuilder = settingDao.queryBuilder();
		queryBuilder.where(SettingsDao.Properties.Code.eq(SETTINGS_HIDE_WEEKENDS));

		Settings setting;

		if (queryBuilder.list().size() > 0) {
			setting = queryBuilder.list().get(0);
		} else {
			setting = new Settings();
			setting.setCode(SETTINGS_HIDE_WEEKENDS);
			setting.setValue(SETTINGS_HIDE_WEEKENDS_DEFAULT_KEY);
			settingDao.insert(setting);
		}

		return setting;
	}

	/**
	 * This looks up the row whose CODE is the text SETTING_HIDE_QUOTES_STARTUP, and it creates
	 * that row with "true" when missing.
	 */
	public static Settings getShowQuotesAtStartup(DaoSession daoSession) {
		SettingsDao settingDao = daoSession.getSettingsDao();
		QueryBuilder<Settings> queryBuilder = settingDao.queryBuilder();
		queryBuilder.where(SettingsDao.Properties.Code.eq(SETTINGS_SHOW_QUOTES_STARTUP));

		Settings setting;

		if (queryBuilder.list().size() > 0) {
			setting = queryBuilder.list().get(0);
		} else {
			setting = new Settings();
			setting.setCode(SETTINGS_SHOW_QUOTES_STARTUP);
			setting.setValue(SETTINGS_SHOW_QUOTES_STARTUP_DEFAULT_KEY);
			settingDao.insert(setting);
		}

		return setting;
	}

	/**
	 * The stored CODE text is SETTING_HIDE_GROUP_LESSONS_CALENDAR, and the default is "false".
	 */
	public static Settings getHideLessons(DaoSession daoSession) {
		SettingsDao settingDao = daoSession.getSettingsDao();
		QueryBuilder<Settings> queryBuilder = settingDao.queryBuilder();
		queryBuilder.where(SettingsDao.Properties.Code.eq(SETTINGS_HIDE_LESSONS));

		Settings setting;

		if (queryBuilder.list().size() > 0) {
			setting = queryBuilder.list().get(0);
		} else {
			setting = new Settings();
			setting.setCode(SETTINGS_HIDE_LESSONS);
			setting.setValue(SETTINGS_HIDE_LESSONS_DEFAULT_KEY);
			settingDao.insert(setting);
		}

		return setting;
	}

	/**
	 * A missing row is created with "1", the internal storage value; compare the result with the
	 * public storage key constants.
	 */
	public static Settings getFileStorageSetting(DaoSession daoSession) {
		SettingsDao settingDao = daoSession.getSettingsDao();
		QueryBuilder<Settings> queryBuilder = settingDao.queryBuilder();
		queryBuilder.where(SettingsDao.Properties.Code.eq(SETTINGS_FILE_STORAGE_KEY));

		Settings setting;

		if (queryBuilder.list().size() > 0) {
			setting = queryBuilder.list().get(0);
		} else {
			setting = new Settings();
			setting.setCode(SETTINGS_FILE_STORAGE_KEY);
			setting.setValue(SETTINGS_FILE_STORAGE_DEFAULT_KEY);
			settingDao.insert(setting);
		}

		return setting;
	}

	/**
	 * The seed value is written inline as an empty string rather than taken from a default
	 * constant.
	 */
	public static Settings getFileStorageExternalDirectorySettings(DaoSession daoSession) {
		SettingsDao settingDao = daoSession.getSettingsDao();
		QueryBuilder<Settings> queryBuilder = settingDao.queryBuilder();
		queryBuilder.where(SettingsDao.Properties.Code.eq(SETTINGS_FILE_EXTERNAL_STORAGE_DIRECTORY_KEY));

		Settings setting;

		if (queryBuilder.list().size() > 0) {
			setting = queryBuilder.list().get(0);
		} else {
			setting = new Settings();
			setting.setCode(SETTINGS_FILE_EXTERNAL_STORAGE_DIRECTORY_KEY);
			// An empty string rather than null means bindValues binds the VALUE column, so
			// readEntity later returns "" instead of null for this row.
			setting.setValue("");
			settingDao.insert(setting);
		}

		return setting;
	}

	/**
	 * The default here is "false".
	 */
	public static Settings getHideHelpMenu(DaoSession daoSession) {
		SettingsDao settingDao = daoSession.getSettingsDao();
		QueryBuilder<Settings> queryBuilder = settingDao.queryBuilder();
		queryBuilder.where(SettingsDao.Properties.Code.eq(SETTINGS_HIDE_HELP_MENU));

		Settings setting;

		if (queryBuilder.list().size() > 0) {
			setting = queryBuilder.list().get(0);
		} else {
			setting = new Settings();
			setting.setCode(SETTINGS_HIDE_HELP_MENU);
			setting.setValue(SETTINGS_HIDE_HELP_MENU_DEFAULT_KEY);
			settingDao.insert(setting);
		}

		return setting;
	}

	/**
	 * The method name says Media menu, but the stored CODE is SETTING_HIDE_HELP_MEDIA; the default
	 * is "false".
	 */
	public static Settings getHideMediaMenu(DaoSession daoSession) {
		SettingsDao settingDao = daoSession.getSettingsDao();
		QueryBuilder<Settings> queryBuilder = settingDao.queryBuilder();
		queryBuilder.where(SettingsDao.Properties.Code.eq(SETTINGS_HIDE_HELP_MEDIA));

		Settings setting;

		if (queryBuilder.list().size() > 0) {
			setting = queryBuilder.list().get(0);
		} else {
			setting = new Settings();
			setting.setCode(SETTINGS_HIDE_HELP_MEDIA);
			setting.setValue(SETTINGS_HIDE_HELP_MEDIA_DEFAULT_KEY);
			settingDao.insert(setting);
		}

		return setting;
	}

	/**
	 * The stored CODE is SETTING_HIDE_RECOMENDATION, spelled that way, and the default is "false".
	 */
	public static Settings getHideCentersRecommendations(DaoSession daoSession) {
		SettingsDao settingDao = daoSession.getSettingsDao();
		QueryBuilder<Settings> queryBuilder = settingDao.queryBuilder();
		queryBuilder.where(SettingsDao.Properties.Code.eq(SETTINGS_HIDE_RECOMENDATION));

		Settings setting;

		if (queryBuilder.list().size() > 0) {
			setting = queryBuilder.list().get(0);
		} else {
			setting = new Settings();
			setting.setCode(SETTINGS_HIDE_RECOMENDATION);
			setting.setValue(SETTINGS_HIDE_RECOMENDATION_DEFAULT_KEY);
			settingDao.insert(setting);
		}

		return setting;
	}

	/**
	 * The stored CODE is SETTING_HIDE_FRIEND_RECOMENDATION, and the default is "false".
	 */
	public static Settings getHideFriendsRecommendations(DaoSession daoSession) {
		SettingsDao settingDao = daoSession.getSettingsDao();
		QueryBuilder<Settings> queryBuilder = settingDao.queryBuilder();
		queryBuilder.where(SettingsDao.Properties.Code.eq(SETTINGS_HIDE_FRIEND_RECOMENDATION));

		Settings setting;

		if (queryBuilder.list().size() > 0) {
			setting = queryBuilder.list().get(0);
		} else {
			setting = new Settings();
			setting.setCode(SETTINGS_HIDE_FRIEND_RECOMENDATION);
			setting.setValue(SETTINGS_HIDE_FRIEND_RECOMENDATION_DEFAULT_KEY);
			settingDao.insert(setting);
		}

		return setting;
	}

	/**
	 * The default here is "true".
	 */
	public static Settings getRandomizeCompleteCircle(DaoSession daoSession) {
		SettingsDao settingDao = daoSession.getSettingsDao();
		QueryBuilder<Settings> queryBuilder = settingDao.queryBuilder();
		queryBuilder.where(SettingsDao.Properties.Code.eq(SETTING_RANDOMIZE_COMPLETE_CIRCLE));

		Settings setting;

		if (queryBuilder.list().size() > 0) {
			setting = queryBuilder.list().get(0);
		} else {
			setting = new Settings();
			setting.setCode(SETTING_RANDOMIZE_COMPLETE_CIRCLE);
			setting.setValue(SETTING_RANDOMIZE_COMPLETE_CIRCLE_DEFAULT_KEY);
			settingDao.insert(setting);
		}

		return setting;
	}

	/**
	 * The default here is "true".
	 */
	public static Settings getShowFollowUpPlanningSections(DaoSession daoSession) {
		SettingsDao settingDao = daoSession.getSettingsDao();
		QueryBuilder<Settings> queryBuilder = settingDao.queryBuilder();
		queryBuilder.where(SettingsDao.Properties.Code.eq(SETTINGS_SHOW_FOLLOW_UP_PLANNING_SECTION));

		Settings setting;

		if (queryBuilder.list().size() > 0) {
			setting = queryBuilder.list().get(0);
		} else {
			setting = new Settings();
			setting.setCode(SETTINGS_SHOW_FOLLOW_UP_PLANNING_SECTION);
			setting.setValue(SETTINGS_SHOW_FOLLOW_UP_PLANNING_SECTION_DEFAULT_KEY);
			settingDao.insert(setting);
		}

		return setting;
	}

	/**
	 * The default here is "false".
	 */
	public static Settings getHideSyncMenuAlert(DaoSession daoSession) {
		SettingsDao settingDao = daoSession.getSettingsDao();
		QueryBuilder<Settings> queryBuilder = settingDao.queryBuilder();
		queryBuilder.where(SettingsDao.Properties.Code.eq(SETTINGS_HIDE_SYNC_MENU_ALERT));

		Settings setting;

		if (queryBuilder.list().size() > 0) {
			setting = queryBuilder.list().get(0);
		} else {
			setting = new Settings();
			setting.setCode(SETTINGS_HIDE_SYNC_MENU_ALERT);
			setting.setValue(SETTINGS_HIDE_SYNC_MENU_ALERT_DEFAULT_KEY);
			settingDao.insert(setting);
		}

		return setting;
	}

	/**
	 * The default "5" is stored as text, and the returned entity's value must be parsed by any
	 * caller that needs a number.
	 */
	public static Settings getSyncAlertDays(DaoSession daoSession) {
		SettingsDao settingDao = daoSession.getSettingsDao();
		QueryBuilder<Settings> queryBuilder = settingDao.queryBuilder();
		queryBuilder.where(SettingsDao.Properties.Code.eq(SETTINGS_SYNC_ALERT_DAYS));

		Settings setting;

		if (queryBuilder.list().size() > 0) {
			setting = queryBuilder.list().get(0);
		} else {
			setting = new Settings();
			setting.setCode(SETTINGS_SYNC_ALERT_DAYS);
			setting.setValue(SETTINGS_SYNC_ALERT_DAYS_DEFAULT_KEY);
			settingDao.insert(setting);
		}

		return setting;
	}
}
