package com.melsavik.domain;

/**
 * Values that change between build environments: the development sync host, billing debug
 * output, sample data and the purchase and install-origin switches. The purchase switch is off and
 * the install-origin check is on, so both checks stay in force.
 */
public class ConstantsEnvironment {

    /**
     * Sync host used when Constants.DEVELOPMENT_MODE is on; one of the hosts BaseURLManager knows.
     */
    public static final String URL_HOST_SYNC_API_DEV = "https://dev1-sync.school.example/v1/";

    /**
     * Turns on the billing helper's debug logging.
     */
    public static final boolean BILLING_DEVELOPER_MODE = false;

    /**
     * When true every install counts as purchased. Off: the store decides.
     */
    public static final boolean IS_PURCHASED = false;

    /**
     * When true the splash refuses installs that did not come from the store.
     */
    public static final boolean CHECK_ORIGIN_GOOGLE_PLAY = true;

    /**
     * Lets the splash create the sample group and rubric on the first launch.
     */
    public static final boolean CREATE_SAMPLE_DATA = true;

    /**
     * Credentials of the S3 buckets (AWSUtil). None ship with the code: empty, so S3 requests are refused.
     */
    public static final String AWS_ACCESS_KEY_ID = "";
    public static final String AWS_SECRET_ACCESS_KEY = "";
}
