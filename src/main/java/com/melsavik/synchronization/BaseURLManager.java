/*
 * Holds, in static state, the sync server base URL and an upload-only switch. initBaseURL and
 * getBaseURL choose the development or production URL from Constants.DEVELOPMENT_MODE; getBaseURL
 * does so lazily when nothing is set yet. setBaseURLFromEnvironment and setCustomBaseURL overwrite
 * the URL. getEnvironmentTypeFromBaseURL maps the stored URL back to the same numeric environment
 * codes.
 */
package com.melsavik.synchronization;

import com.melsavik.domain.Constants;
import com.melsavik.domain.ConstantsEnvironment;

public class BaseURLManager {

    /**
     * Empty until initialised or set; getBaseURL treats empty or null as unset.
     */
    private static String baseURL = "";

    private static String baseURLPROD = "https://sync.school.example/v1/";
    private static String baseURLDEV = ConstantsEnvironment.URL_HOST_SYNC_API_DEV;

    /**
     * Only ever assigned from primitives, so getOnlySyncUploads can unbox it without a null value.
     */
    private static Boolean onlySyncUploads = false;

    public static void initBaseURL() {

        baseURL = Constants.DEVELOPMENT_MODE ? baseURLDEV : baseURLPROD;
        // Initialising also clears the upload-only switch.
        onlySyncUploads = false;
    }

    public static String getBaseURL() {

        if (baseURL == null || baseURL.isEmpty()) {
            baseURL = Constants.DEVELOPMENT_MODE ? baseURLDEV : baseURLPROD;
        }

        return baseURL;
    }

    public static void setBaseURLFromEnvironment(int environmentType) {

        // Codes outside 0 to 9 keep this default, which is the same URL as code 0.
        String SYNC_URL = "https://sync.school.example/v1/";
        switch (environmentType) {
            case 0:
                SYNC_URL = "https://sync.school.example/v1/";
                break;
            case 7:
                SYNC_URL = "https://pre-sync.school.example/v1/";
                break;
            case 8:
                SYNC_URL = "https://beta-sync.school.example/v1/";
                break;
            case 9:
                SYNC_URL = "https://demos-sync.school.example/v1/";
                break;
            case 1:
                SYNC_URL = "https://dev1-sync.school.example/v1/";
                break;
            case 2:
                SYNC_URL = "https://dev2-sync.school.example/v1/";
                break;
            case 3:
                SYNC_URL = "https://dev3-sync.school.example/v1/";
                break;
            case 4:
                SYNC_URL = "https://dev4-sync.school.example/v1/";
                break;
            case 5:
                SYNC_URL = "https://dev5-sync.school.example/v1/";
                break;
            case 6:
                SYNC_URL = "https://dev6-sync.school.example/v1/";
                break;
        }

        baseURL = SYNC_URL;
    }

    public static int getEnvironmentTypeFromBaseURL() {

        // 10 means no match, e.g. after setCustomBaseURL, whose http URL equals none of the listed
        // ones.
        int type = 10;

        // Reads the stored value without getBaseURL's lazy default, so a call before any
        // initialisation finds the empty string and returns 10.
        if (baseURL.equals("https://sync.school.example/v1/")) {
            type = 0;
        } else if (baseURL.equals("https://pre-sync.school.example/v1/")) {
            type = 7;
        } else if (baseURL.equals("https://dev1-sync.school.example/v1/")) {
            type = 1;
        } else if (baseURL.equals("https://dev2-sync.school.example/v1/")) {
            type = 2;
        } else if (baseURL.equals("https://dev3-sync.school.example/v1/")) {
            type = 3;
        } else if (baseURL.equals("https://dev4-sync.school.example/v1/")) {
            type = 4;
        } else if (baseURL.equals("https://dev5-sync.school.example/v1/")) {
            type = 5;
        } else if (baseURL.equals("https://dev6-sync.school.example/v1/")) {
            type = 6;
        } else if (baseURL.equals("https://beta-sync.school.example/v1/")) {
            type = 8;
        } else if (baseURL.equals("https://demos-sync.school.example/v1/")) {
            type = 9;
        }

        return type;
    }

    public static void setCustomBaseURL(String customHost) {
        baseURL = "http://" + customHost + "/sync-cloud/rest/sync/web/v1/";
    }

    public static void setOnlySyncUploads(boolean value) {
        onlySyncUploads = value;
    }

    public static boolean getOnlySyncUploads() {
        return onlySyncUploads;
    }


}
