/*
 * Queues notifications about mark and attendance changes in a local table, then uploads them in
 * packs. The two save hooks first check that the group has communications enabled. They build a
 * settings map from defaults and the group's or tab's JSON config, then pass the values to
 * handleSendColumnValueNotification, which either saves a notification or marks one deletable.
 * Each row is keyed by a channel (student-group GUID plus a student or parent suffix) and by the
 * value's GUID, so repeated saves update one row per recipient. startSynchronization sends the
 * stored rows, including those marked deletable, and deletes each pack it sent.
 */
package com.melsavik.helper;

import android.content.Context;
import android.text.TextUtils;

import com.melsavik.additio.R;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.Group;
import com.melsavik.model.MarkType;
import com.melsavik.model.PendingEdvoiceNotification;
import com.melsavik.model.PendingEdvoiceNotificationDao;
import com.melsavik.model.Student;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.Tab;
import com.melsavik.synchronization.SynchronizationManager;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PendingEdvoiceNotificationService {

    public static final int MESSAGE_TYPE_TEXT = 0;
    public static final int MESSAGE_TYPE_MARK = 1;
    public static final int MESSAGE_TYPE_ATTENDANCE = 2;
    public static final int MESSAGE_TYPE_EVENT = 3;
    public static final int MESSAGE_TYPE_DOCUMENT = 4;
    public static final String TAG_ICON_MARK = "@icon_";
    public static final int CHANNEL_SUFIX_STUDENT = 1;
    public static final int CHANNEL_SUFIX_PARENT = 2;

    /**
     * Number of rows per database read and per upload request in startSynchronization.
     */
    private static final int SYNC_PACK_SIZE = 2000;

    private Context mContext;
    private PendingEdvoiceNotificationDao pendingEdvoiceNotificationDao;
    private LoginAndLicenseManager loginManager;
    /**
     * Message of the last pack that failed during startSynchronization; null after a run with no
     * failure.
     */
    private String lastError;

    public PendingEdvoiceNotificationService(Context context) {
        mContext = context;
        // The application object must be an AppCommons, since it supplies the DAO session.
        pendingEdvoiceNotificationDao = ((AppCommons) mContext.getApplicationContext()).getDaoSession().getPendingEdvoiceNotificationDao();
        loginManager = LoginAndLicenseManager.getInstance();
    }

    public String getLastError() {
        return lastError;
    }

    public void setLastError(String lastError) {
        this.lastError = lastError;
    }

    /**
     * Returns true when any pack failed, not on success. lastError is cleared first and ends
     * holding the message of the last failing pack. A failed pack keeps its rows for a later call,
     * while the loop goes on to the earlier packs.
     */
    public boolean startSynchronization() {
        long numPendingItems = pendingEdvoiceNotificationDao.queryBuilder().buildCount().count();
        Integer numberPacks = 0;
        lastError = null;
        boolean hasError = false;

        // Counts whole packs beyond the first. 4500 rows give 2, so the loop reads offsets 4000,
        // 2000 and 0. Exactly 4000 rows also give 2, and the empty read at offset 4000 is skipped
        // by the size check below.
        numberPacks = (Double.valueOf((1.0 * numPendingItems) / SYNC_PACK_SIZE)).intValue();

        // Packs are sent from the last one to the first so that deletions don't shift the remaining offsets
        for (int i = numberPacks; i >= 0; i--) {
            List<PendingEdvoiceNotification> listPendingEdvoiceNotification = pendingEdvoiceNotificationDao.queryBuilder()
                    .limit(SYNC_PACK_SIZE).offset(i * SYNC_PACK_SIZE)
                    .build().list();

            if (listPendingEdvoiceNotification.size() > 0) {
                try {
                    (new SynchronizationManager()).getEdvoiceConnectorService(mContext).sendPendingEdvoiceNotifications(listPendingEdvoiceNotification);
                    // Rows are deleted only after the send call returns without throwing; if it
                    // throws, none of this pack is deleted.
                    for (PendingEdvoiceNotification pendingEdvoiceNotification : listPendingEdvoiceNotification) {
                        pendingEdvoiceNotificationDao.delete(pendingEdvoiceNotification);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    lastError = ex.getMessage();
                    hasError = true;
                }
            }
        }

        return hasError;
    }

    public void handleSaveColumnConfigNotification(ColumnConfig columnConfig) {
        // Reset before iterating, so the column's value list is loaded afresh rather than from a
        // cached copy.
        columnConfig.resetColumnValueList();

        Tab tab = columnConfig.getTab();
        Group group = tab.getGroup();
        if (group.isCommunicationsEnabled()) {
            Map<String, Object> communicationsAttendanceConfig = null;

            if (tab.isAssistance()) {
                ArrayList<Integer> validModes = new ArrayList<>();
                validModes.add(1);
                validModes.add(3);

                // Attendance notifications go out only for attendance modes 1 and 3; any other
                // mode, including null, skips the column.
                if (validModes.contains(group.getCommunicationsAttendanceMode())) {
                    // Sets defaults that the group's JSON overrides. enabled is on, and who is -1,
                    // which later becomes channel suffix 0 and saves nothing unless visibility or
                    // the JSON sets who. There is no default for values, so the JSON must supply
                    // it.
                    communicationsAttendanceConfig = new HashMap<>();
                    communicationsAttendanceConfig.put("enabled", 1.0);
                    communicationsAttendanceConfig.put("who", -1d);

                    if (group.getCommunicationsAttendanceVisibility() != null) {
                        // Visibility 2 maps who to 0 (student channel), 3 to 1 (parent), and 4 and
                        // 5 to 2 (both); any other value keeps -1. These are Integers while the
                        // default is a Double, which is why readers cast to Number.
                        switch (group.getCommunicationsAttendanceVisibility()) {
                            case 2:
                                communicationsAttendanceConfig.put("who", 0);
                                break;
                            case 3:
                                communicationsAttendanceConfig.put("who", 1);
                                break;
                            case 5:
                            case 4:
                                communicationsAttendanceConfig.put("who", 2);
                                break;
                        }
                    }

                    try {
                        // A null or "null" group config makes the parse return null, which drops
                        // these defaults and sends nothing. A config missing a required key throws
                        // here; the exception is only printed, so none of the column's values are
                        // handled.
                        communicationsAttendanceConfig = parseCommunicationsConfig(group.getCommunicationsConfig(), communicationsAttendanceConfig);
                        for (ColumnValue columnValue : columnConfig.getColumnValueList()) {
                            handleSendColumnValueNotification(communicationsAttendanceConfig, group, tab, columnConfig, columnValue, null);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else if (tab.isQuick()) {
                try {
                    // Quick tabs read their own config with no defaults, so their JSON must itself
                    // define enabled, who and values.
                    communicationsAttendanceConfig = parseCommunicationsConfig(tab.getCommunicationsConfig());
                    for (ColumnValue columnValue : columnConfig.getColumnValueList()) {
                        handleSendColumnValueNotification(communicationsAttendanceConfig, group, tab, columnConfig, columnValue, null);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Makes the same decision as the column-level hook, for one edited value. prevColumnValue,
     * which may be null, lets an icon or picker value that leaves the configured list withdraw its
     * earlier notification.
     */
    public void handleSaveColumnValueNotification(ColumnValue columnValue, ColumnValue prevColumnValue) {
        ColumnConfig columnConfig = columnValue.getColumnConfig();
        Tab tab = columnConfig.getTab();
        Group group = tab.getGroup();

        if (group.isCommunicationsEnabled()) {
            Map<String, Object> communicationsAttendanceConfig = null;

            if (tab.isAssistance()) {
                ArrayList<Integer> validModes = new ArrayList<>();
                validModes.add(1);
                validModes.add(3);

                if (validModes.contains(group.getCommunicationsAttendanceMode())) {
                    communicationsAttendanceConfig = new HashMap<>();
                    communicationsAttendanceConfig.put("enabled", 1.0);
                    communicationsAttendanceConfig.put("who", -1d);

                    if (group.getCommunicationsAttendanceVisibility() != null) {
                        switch (group.getCommunicationsAttendanceVisibility()) {
                            case 2:
                                communicationsAttendanceConfig.put("who", 0);
                                break;
                            case 3:
                                communicationsAttendanceConfig.put("who", 1);
                                break;
                            case 5:
                            case 4:
                                communicationsAttendanceConfig.put("who", 2);
                                break;
                        }
                    }

                    try {
                        communicationsAttendanceConfig = parseCommunicationsConfig(group.getCommunicationsConfig(), communicationsAttendanceConfig);
                        handleSendColumnValueNotification(communicationsAttendanceConfig, group, tab, columnConfig, columnValue, prevColumnValue);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else if (tab.isQuick()) {
                try {
                    communicationsAttendanceConfig = parseCommunicationsConfig(tab.getCommunicationsConfig());
                    handleSendColumnValueNotification(communicationsAttendanceConfig, group, tab, columnConfig, columnValue, prevColumnValue);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private Map<String, Object> parseCommunicationsConfig(String communicationsConfig) throws Exception {
        return parseCommunicationsConfig(communicationsConfig, new HashMap<String ,Object>());
    }

    /**
     * Copies the defaults, overlays every key of the JSON object, and returns a new map holding
     * only enabled, who and values. Returns null when the config string is null or the text
     * "null". Throws when any of the three keys is absent after the merge; a key present with a
     * null value passes. The caller's default map is not modified.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> parseCommunicationsConfig(String communicationsConfig, Map<String, Object> defaultConfig) throws Exception {
        Map<String, Object> result = null;
        Map<String, Object> jsonConfig;
        Map<String, Object> mergedMap;

        if (defaultConfig == null) {
            defaultConfig = new HashMap<>();
        }

        List<String> expectedProperties = Arrays.asList("enabled", "who", "values");

        if (communicationsConfig != null && !communicationsConfig.equals("null")) {
            Type typeOfObject = new TypeToken<Map<String, Object>>() {
            }.getType();

            try {
                mergedMap = new HashMap<>();
                for (Map.Entry<String, Object> configEntry : defaultConfig.entrySet()) {
                    mergedMap.put(configEntry.getKey(), configEntry.getValue());
                }

                jsonConfig = ShareStructureHelper.gson.fromJson(communicationsConfig, typeOfObject);

                for (Map.Entry<String, Object> configEntry : jsonConfig.entrySet()) {
                    mergedMap.put(configEntry.getKey(), configEntry.getValue());
                }

                result = new HashMap<>();
                for (String property : expectedProperties) {
                    if (!mergedMap.containsKey(property)) {
                        throw new Exception(String.format("Expected attribute \"%s\" not defined", property));
                    }

                    result.put(property, mergedMap.get(property));
                }
            } catch (Exception ex) {
                throw ex;
            }
        }

        return result;
    }

    /**
     * Does nothing for a null config, a config whose enabled is not above zero, or a calculated
     * column. Rubric columns and plain text marks save when non-empty text exists, and otherwise
     * mark the notification deletable. Icon and picker marks are further filtered by the config's
     * values list.
     */
    private void handleSendColumnValueNotification(Map<String, Object> communicationsConfig, Group group, Tab tab, ColumnConfig columnConfig, ColumnValue columnValue, ColumnValue prevColumnValue) {
        if (communicationsConfig != null) {
            boolean columnConfigValid;
            String currentValue = "";
            String prevValue = null;
            // who values -1, 0, 1 and 2 become suffixes 0, 1, 2 and 3. The save step acts on 1
            // (student), 2 (parent) and 3 (both) only, so 0 saves nothing.
            int channelSuffix = ((Number) communicationsConfig.get("who")).intValue() + 1;

            columnConfigValid = ((Number) communicationsConfig.get("enabled")).intValue() > 0;

            if (columnConfigValid && !columnConfig.isCalculated()) {
                if (columnConfig.isRubricColumn()) {
                    currentValue = TextUtils.isEmpty(columnValue.getTextValue()) ? null : columnValue.getTextValue();

                    if (currentValue == null) {
                        deleteColumnValueNotification(group, tab, columnConfig, columnValue, channelSuffix);
                    } else {
                        saveColumnValueNotification(group, tab, columnConfig, columnValue, channelSuffix);
                    }
                } else {
                    MarkType markType = columnConfig.getMarkType();

                    // Icon and picker values are taken as stored, so an empty string is not turned
                    // into null and goes on to the values filter. Other mark types treat empty
                    // text as no value.
                    if (markType.getType() == MarkType.MARK_TYPE_ICON_TYPE) {
                        currentValue = columnValue.getIconNameValue();
                        if (prevColumnValue != null) {
                            prevValue = prevColumnValue.getIconNameValue();
                        }
                    } else if (markType.getType() == MarkType.MARK_TYPE_PICKER_TYPE) {
                        currentValue = columnValue.getTextValue();
                        if (prevColumnValue != null) {
                            prevValue = prevColumnValue.getTextValue();
                        }
                    } else {
                        currentValue = TextUtils.isEmpty(columnValue.getTextValue()) ? null : columnValue.getTextValue();
                        if (prevColumnValue != null) {
                            prevValue = TextUtils.isEmpty(prevColumnValue.getTextValue()) ? null : prevColumnValue.getTextValue();
                        }
                    }

                    if (currentValue == null) {
                        deleteColumnValueNotification(group, tab, columnConfig, columnValue, channelSuffix);
                    } else {
                        // An icon or picker value saves only when the filter accepts it. If it
                        // doesn't but the previous value was accepted, the earlier notification is
                        // marked deletable; if neither was, nothing changes. Example: values lists
                        // only icon a; changing a to b marks the deletion, while b to c does
                        // nothing.
                        if (markType.getType() == MarkType.MARK_TYPE_ICON_TYPE || markType.getType() == MarkType.MARK_TYPE_PICKER_TYPE) {
                            if (columnValueValidToSendNotification(communicationsConfig, markType, currentValue)) {
                                saveColumnValueNotification(group, tab, columnConfig, columnValue, channelSuffix);
                            } else if (prevColumnValue != null && columnValueValidToSendNotification(communicationsConfig, markType, prevValue)) {
                                deleteColumnValueNotification(group, tab, columnConfig, columnValue, channelSuffix);
                            }
                        } else {
                            saveColumnValueNotification(group, tab, columnConfig, columnValue, channelSuffix);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the title and text for a value and upserts one notification per channel chosen by
     * channelSuffix, returning the saved rows. The list is empty for a suffix outside 1 to 3.
     * Attendance tabs use the attendance string as title and the column title as prefix; other
     * tabs leave the title empty and put the tab and column titles into the prefix.
     */
    private List<PendingEdvoiceNotification> saveColumnValueNotification(Group group, Tab tab, ColumnConfig columnConfig, ColumnValue columnValue, int channelSuffix) {
        StudentGroup studentGroup = columnValue.getStudentGroup();
        Student student = studentGroup.getStudent();
        List<PendingEdvoiceNotification> listPendingEdvoiceNotification = new ArrayList<>();

        String studentFullName = String.format("\"%s %s\"", student.getName(), student.getSurname());
        String title = "";
        String title_prefix = "";
        String text_prefix = "";
        String text = "";
        String text_value = "";

        if (tab.isAssistance()) {
            title = mContext.getString(R.string.group_Attendance);
            title_prefix = columnConfig.getTitle() + ":";
        } else {
            title_prefix = mContext.getString(R.string.communications_notification_mark_new, tab.getTitle(), columnConfig.getTitle()) + ":";
        }

        // Icon marks send the icon name behind TAG_ICON_MARK, or nothing after the prefix when the
        // name is empty. Rubric and other columns send the text value, with null shown as empty.
        if (columnConfig.isRubricColumn()) {
            text = title_prefix + " " + (columnValue.getTextValue() != null ? columnValue.getTextValue() : "");
        } else {
            if (columnConfig.isMarkTypeColumn() && columnConfig.getMarkType().isTypeIcon()) {
                text = title_prefix + " " + (!TextUtils.isEmpty(columnValue.getIconNameValue()) ? TAG_ICON_MARK + columnValue.getIconNameValue() : "");
            } else {
                text = title_prefix + " " + (columnValue.getTextValue() != null ? columnValue.getTextValue() : "");
            }
        }


        // The channel appends the suffix digit to the student-group GUID as text, e.g. GUID g with
        // CHANNEL_SUFIX_PARENT gives g2. Case 3 writes both the 1 and 2 channels.
        switch (channelSuffix) {
            case 1:
                PendingEdvoiceNotification pendingEdvoiceNotification;

                pendingEdvoiceNotification = savePendingEdvoiceNotifications(columnValue, tab, title, text, studentGroup.getGuid() + CHANNEL_SUFIX_STUDENT);
                listPendingEdvoiceNotification.add(pendingEdvoiceNotification);
                break;

            case 2:
                pendingEdvoiceNotification = savePendingEdvoiceNotifications(columnValue, tab, title, text, studentGroup.getGuid() + CHANNEL_SUFIX_PARENT);
                listPendingEdvoiceNotification.add(pendingEdvoiceNotification);
                break;

            case 3:
                pendingEdvoiceNotification = savePendingEdvoiceNotifications(columnValue, tab, title, text, studentGroup.getGuid() + CHANNEL_SUFIX_STUDENT);
                listPendingEdvoiceNotification.add(pendingEdvoiceNotification);
                pendingEdvoiceNotification = savePendingEdvoiceNotifications(columnValue, tab, title, text, studentGroup.getGuid() + CHANNEL_SUFIX_PARENT);
                listPendingEdvoiceNotification.add(pendingEdvoiceNotification);
                break;
        }

        return listPendingEdvoiceNotification;
    }

    /**
     * Marking for deletion first runs a full save, so the row exists with current title and text;
     * then it sets deletable to 1 and updates the row. The row stays in the table and
     * startSynchronization uploads it like any other.
     */
    private void deleteColumnValueNotification(Group group, Tab tab, ColumnConfig columnConfig, ColumnValue columnValue, int channelSuffix) {
        List<PendingEdvoiceNotification> listPendingEdvoiceNotification = saveColumnValueNotification(group, tab, columnConfig, columnValue, channelSuffix);

        for (PendingEdvoiceNotification pendingEdvoiceNotification : listPendingEdvoiceNotification) {
            pendingEdvoiceNotification.setDeletable(1);
            pendingEdvoiceNotificationDao.update(pendingEdvoiceNotification);
        }
    }

    /**
     * Unlike deleteColumnValueNotification, deletes the stored rows for the chosen channels
     * outright, so nothing about them is uploaded. Suffixes outside 1 to 3 do nothing.
     */
    private void removeColumnValueNotification(ColumnValue columnValue, int channelSuffix) {
        StudentGroup studentGroup = columnValue.getStudentGroup();

        switch (channelSuffix) {
            case 1:
                removePendingEdvoiceNotifications(columnValue, studentGroup.getGuid() + CHANNEL_SUFIX_STUDENT);
                break;

            case 2:
                removePendingEdvoiceNotifications(columnValue, studentGroup.getGuid() + CHANNEL_SUFIX_PARENT);
                break;

            case 3:
                removePendingEdvoiceNotifications(columnValue, studentGroup.getGuid() + CHANNEL_SUFIX_STUDENT);
                removePendingEdvoiceNotifications(columnValue, studentGroup.getGuid() + CHANNEL_SUFIX_PARENT);
                break;
        }
    }

    /**
     * Looks up the row for this channel and value GUID, and creates one only when none exists.
     * Type, channel, GUID, group title and icon flag are set only on creation; deletable, title
     * and text are refreshed on every call.
     */
    private PendingEdvoiceNotification savePendingEdvoiceNotifications(ColumnValue columnValue, Tab tab, String title, String text, String channel) {
        int type = MESSAGE_TYPE_TEXT;
        Boolean isTypeIcon = null;

        if (tab.isAssistance()) {
            type = MESSAGE_TYPE_ATTENDANCE;
        } else {
            type = MESSAGE_TYPE_MARK;
        }

        PendingEdvoiceNotification pendingEdvoiceNotification = PendingEdvoiceNotification.findByChannelAndExternalGuid(pendingEdvoiceNotificationDao, channel, columnValue.getGuid());
        if (pendingEdvoiceNotification == null) {
            ColumnConfig columnConfig = columnValue.getColumnConfig();
            Group group = tab.getGroup();
            String groupTitle = group.getTitle();
            isTypeIcon = columnConfig.isMarkTypeColumn() ? columnConfig.getMarkType().isTypeIcon() : false;

            pendingEdvoiceNotification = new PendingEdvoiceNotification();
            pendingEdvoiceNotification.setType(type);
            pendingEdvoiceNotification.setChannel(channel);
            pendingEdvoiceNotification.setExternalGuid(columnValue.getGuid());
            pendingEdvoiceNotification.setGroupTitle(groupTitle);
            pendingEdvoiceNotification.setIsTypeIcon(isTypeIcon);
        }

        // Resetting deletable to 0 lets a save after a deletion mark revive the same row instead
        // of adding a second one.
        pendingEdvoiceNotification.setDeletable(0);
        pendingEdvoiceNotification.setTitle(title);
        pendingEdvoiceNotification.setText(text);
        pendingEdvoiceNotificationDao.insertOrReplace(pendingEdvoiceNotification);

        return pendingEdvoiceNotification;
    }

    /**
     * Does nothing when no row matches the channel and value GUID.
     */
    private void removePendingEdvoiceNotifications(ColumnValue columnValue, String channel) {
        PendingEdvoiceNotification pendingEdvoiceNotification = PendingEdvoiceNotification.findByChannelAndExternalGuid(pendingEdvoiceNotificationDao, channel, columnValue.getGuid());

        if (pendingEdvoiceNotification != null) {
            pendingEdvoiceNotification.delete();
        }
    }

    /**
     * A missing values entry accepts every value, and an empty list accepts none. A non-empty list
     * accepts the value when some entry's icon_image (icon marks) or name (picker marks) equals
     * it; other mark types never match.
     */
    private boolean columnValueValidToSendNotification(Map<String, Object> configNotifications, final MarkType columnValueMarkType, final String columnValueMarkValue) {
        boolean valid = false;
        List<Map<String, Object>> filteredMarks = (List) configNotifications.get("values");

        if (filteredMarks == null) {
            valid = true;
        } else {
            if (filteredMarks.size() > 0) {
                // Guava returns a filtered view, not a List, so the matches are copied into one.
                filteredMarks = new ArrayList<>(Collections2.filter(filteredMarks, new Predicate<Map<String, Object>>() {
                    @Override
                    public boolean apply(Map<String, Object> markInfo) {
                        if (columnValueMarkType.getType() == MarkType.MARK_TYPE_ICON_TYPE) {
                            return columnValueMarkValue.equals(markInfo.get("icon_image"));
                        } else if (columnValueMarkType.getType() == MarkType.MARK_TYPE_PICKER_TYPE) {
                            return columnValueMarkValue.equals(markInfo.get("name"));
                        } else {
                            return false;
                        }
                    }
                }));

                valid = filteredMarks.size() > 0;
            }
        }

        return valid;
    }

}
