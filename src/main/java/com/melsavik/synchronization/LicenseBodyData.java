package com.melsavik.synchronization;

import com.google.gson.annotations.SerializedName;

/**
 * Clase con los datos del body obtener la license.
 */

public class LicenseBodyData {

    /**
     * Only device_id, token and device_name have explicit JSON keys. Renaming any other field
     * changes what is sent, because Gson then takes the key from its field naming policy, which by
     * default is the field name.
     */
    @SerializedName("device_id")
    private String deviceId;

    @SerializedName("token")
    private String token;

    /**
     * The counts are ints, so when they are never set they stay 0 and are still sent as 0 rather
     * than left out.
     */
    private int appUsage;
    private int numberOfCalcColumnConfigs;
    private int numberOfDiaryNotes;
    private int numberOfEvents;
    private int numberOfFiles;
    private int numberOfGroups;
    private int numberOfGroupLessons;
    private int numberOfNotes;
    private int numberOfRubrics;
    private int numberOfStudents;
    private int numberOfTabs;
    private int numberOfAttendance;
    @SerializedName("device_name")
    private String deviceName;
    /**
     * A string left unset stays null, and Gson omits null fields unless serializeNulls is
     * configured.
     */
    private String version;
    private int platform;
    private int premium;

    /**
     * Constructor usado para generar la licence.
     *
     * @param deviceId                Identificador del dispositivo.
     * @param token                   Token.
     * @param appUsage                App usage.
     * @param numberOfCalcColumnConfigs  Number of calculation columns.
     * @param numberOfDiaryNotes      Number of diary notes.
     * @param numberOfEvents          Number of events.
     * @param numberOfFiles           Number of files.
     * @param numberOfGroups          Number of groups.
     * @param numberOfGroupLessons    Number of group lessons.
     * @param numberOfNotes           Number of notes.
     * @param numberOfRubrics         Number of rubrics.
     * @param numberOfStudents        Number of students.
     * @param numberOfTabs            Number of tabs.
     * @param numberOfAttendance      Number of attendance.
     * @param deviceName              Device name.
     * @param version                 App version.
     * @param platform                Platform number.
     * @param premium                 Premium.
     */
    public LicenseBodyData(String deviceId, String token, int appUsage, int numberOfCalcColumnConfigs,
                           int numberOfDiaryNotes, int numberOfEvents, int numberOfFiles, int numberOfGroups,
                           int numberOfGroupLessons, int numberOfNotes, int numberOfRubrics, int numberOfStudents,
                           int numberOfTabs, int numberOfAttendance, String deviceName, String version, int platform,
                           int premium) {
        this.deviceId = deviceId;
        this.token = token;
        this.appUsage = appUsage;
        this.numberOfCalcColumnConfigs = numberOfCalcColumnConfigs;
        this.numberOfDiaryNotes = numberOfDiaryNotes;
        this.numberOfEvents = numberOfEvents;
        this.numberOfFiles = numberOfFiles;
        this.numberOfGroups = numberOfGroups;
        this.numberOfGroupLessons = numberOfGroupLessons;
        this.numberOfNotes = numberOfNotes;
        this.numberOfRubrics = numberOfRubrics;
        this.numberOfStudents = numberOfStudents;
        this.numberOfTabs = numberOfTabs;
        this.numberOfAttendance = numberOfAttendance;
        this.deviceName = deviceName;
        this.version = version;
        this.platform = platform;
        this.premium = premium;
    }

    /**
     * Constructor de la clase.
     *
     * @param deviceId Identificador del dispositivo.
     * @param token    Token.
     */
    public LicenseBodyData(String deviceId, String token) {
        this.deviceId = deviceId;
        this.token = token;
    }

    /**
     * There are no getters, so these values are read only by reflection, as in Gson serialization.
     * Each setter replaces the value without validation, so negative counts pass through.
     */
    public void setAppUsage(int appUsage) {
        this.appUsage = appUsage;
    }

    public void setNumberOfCalcColumnConfigs(int numberOfCalcColumnConfigs) {
        this.numberOfCalcColumnConfigs = numberOfCalcColumnConfigs;
    }

    public void setNumberOfDiaryNotes(int numberOfDiaryNotes) {
        this.numberOfDiaryNotes = numberOfDiaryNotes;
    }

    public void setNumberOfEvents(int numberOfEvents) {
        this.numberOfEvents = numberOfEvents;
    }

    public void setNumberOfFiles(int numberOfFiles) {
        this.numberOfFiles = numberOfFiles;
    }

    public void setNumberOfGroups(int numberOfGroups) {
        this.numberOfGroups = numberOfGroups;
    }

    public void setNumberOfGroupLessons(int numberOfGroupLessons) {
        this.numberOfGroupLessons = numberOfGroupLessons;
    }

    public void setNumberOfNotes(int numberOfNotes) {
        this.numberOfNotes = numberOfNotes;
    }

    public void setNumberOfRubrics(int numberOfRubrics) {
        this.numberOfRubrics = numberOfRubrics;
    }

    public void setNumberOfStudents(int numberOfStudents) {
        this.numberOfStudents = numberOfStudents;
    }

    public void setNumberOfTabs(int numberOfTabs) {
        this.numberOfTabs = numberOfTabs;
    }

    public void setNumberOfAttendance(int numberOfAttendance) {
        this.numberOfAttendance = numberOfAttendance;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public void setPremium(int premium) {
        this.premium = premium;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
