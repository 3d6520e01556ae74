package com.melsavik.helper;

/**
 * The usage statistics the server returns with the user when asked for "statistics". They are
 * stored as JSON in the account's user data and read back with Gson; the app reads no field of
 * them.
 */
public class UserStatistics {

}
