/*
 * Sends error, info and special-info log records to a remote service in the background. Each
 * public method wraps its work in an anonymous AdditioAsyncTask: onPreExecute gets the
 * Synchronization service from SynchronizationManager, doInBackground builds a Gson JsonObject
 * from the caller's fields plus the device fields from getLogExtraData and posts it, and
 * onPostExecute calls onTaskFinished on the activity. Each method executes the task and then shuts
 * it down unless it reports being shut down already. Failures while building or sending the record
 * are printed and swallowed, so callers never see them.
 */
package com.melsavik.domain;

import android.app.Activity;

import com.melsavik.additio.CustomFragmentActivity;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.synchronization.Synchronization;
import com.melsavik.synchronization.SynchronizationManager;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class NotifyLogManager {

    /**
     * errorWhere and trace must be non-null. An empty string leaves its key out of the payload,
     * while null throws inside doInBackground and is swallowed by the catch, so nothing is sent.
     */
    public static void notifyLogErrorTask(final Activity activity,
                                          final String code, final String product, final String platform,
                                          final String errorTitle, final String errorMessage, final String errorWhere,
                                          final String trace) {
        AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {

            private Synchronization mSynchronization;
            // The cast runs when the anonymous task is created, in the caller's thread. An
            // activity that is not a CustomFragmentActivity throws ClassCastException before
            // anything is sent.
            private final CustomFragmentActivity context = (CustomFragmentActivity) activity;
            SynchronizationManager synchronizationManager = new SynchronizationManager();

            @Override
            public void onPreExecute() {
                // mSynchronization is set here and read in doInBackground, so this hook has to run
                // first. If it has not run, the notify call throws NullPointerException, which the
                // catch swallows.
                mSynchronization = synchronizationManager.getServiceCrossplatform(context);
            }

            @Override
            public void doInBackground() {
                try {
                    JsonObject postData = new JsonObject();
                    postData.addProperty("code", code);
                    postData.addProperty("product", product);
                    postData.addProperty("platform", platform);
                    postData.addProperty("error_title", errorTitle);
                    postData.addProperty("error_message", errorMessage);
                    if (!errorWhere.isEmpty()) {
                        postData.addProperty("error_where", errorWhere);
                    }
                    if (!trace.isEmpty()) {
                        postData.addProperty("trace", trace);
                    }

                    // Device fields are added last, and addProperty replaces a key that already
                    // exists, so a device field wins on a name clash.
                    HashMap<String, String> extraData = getLogExtraData(context);
                    for (String key : extraData.keySet()) {
                        postData.addProperty(key, extraData.get(key));
                    }

                    mSynchronization.notifyLogError(postData);
                } catch (Exception e) {
                    // Printing is the only report; a failed log call never reaches the activity or
                    // the caller.
                    e.printStackTrace();
                }
            }

            @Override
            public void onPostExecute() {
                context.onTaskFinished();
            }

        };
        // shutdown is called only when isShutdown reports false, so a task that has already shut
        // down is not shut down a second time.
        additioAsyncTask.execute();
        if (!additioAsyncTask.isShutdown()) {
            additioAsyncTask.shutdown();
        }
    }

    public static void notifyLogInfoTask(final Activity activity, final String code,
                                         final String product, final String platform, final HashMap<String, String> paramsDict) {
        final AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {

            private Synchronization mSynchronization;
            private final CustomFragmentActivity context = (CustomFragmentActivity) activity;
            SynchronizationManager synchronizationManager = new SynchronizationManager();

            @Override
            public void onPreExecute() {
                mSynchronization = synchronizationManager.getServiceCrossplatform(context);
                // onTaskStarted here pairs with the onTaskFinished call in onPostExecute.
                context.onTaskStarted();
            }

            @Override
            public void doInBackground() {
                try {
                    JsonObject postData = new JsonObject();
                    postData.addProperty("code", code);
                    postData.addProperty("product", product);
                    postData.addProperty("platform", platform);
                    // Caller params are added after code, product and platform, so a paramsDict
                    // key named code replaces the code argument.
                    for (String key : paramsDict.keySet()) {
                        String value = paramsDict.get(key);
                        postData.addProperty(key, value);
                    }

                    // For example, a paramsDict entry os_name=x is overwritten here by the
                    // device's OS name.
                    HashMap<String, String> extraData = getLogExtraData(context);
                    for (String key : extraData.keySet()) {
                        postData.addProperty(key, extraData.get(key));
                    }

                    mSynchronization.notifyLogInfo(postData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPostExecute() {
                context.onTaskFinished();
            }
        };
        additioAsyncTask.execute();
        if (!additioAsyncTask.isShutdown()) {
            additioAsyncTask.shutdown();
        }
    }

    /**
     * Same flow as notifyLogInfoTask, but it accepts any Map and posts through
     * notifyLogSpecialInfo.
     */
    public static void notifyLogSpecialInfoTask(final Activity activity,
                                                final String code, final String product, final String platform,
                                                final Map<String, String> paramsDict) {
        final AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {
            private Synchronization mSynchronization;
            private final CustomFragmentActivity context = (CustomFragmentActivity) activity;
            SynchronizationManager synchronizationManager = new SynchronizationManager();

            @Override
            public void onPreExecute() {
                mSynchronization = synchronizationManager.getServiceCrossplatform(context);
                context.onTaskStarted();
            }

            @Override
            public void doInBackground() {
                try {
                    JsonObject postData = new JsonObject();
                    postData.addProperty("code", code);
                    postData.addProperty("product", product);
                    postData.addProperty("platform", platform);
                    for (String key : paramsDict.keySet()) {
                        String value = paramsDict.get(key);
                        postData.addProperty(key, value);
                    }

                    HashMap<String, String> extraData = getLogExtraData(context);
                    for (String key : extraData.keySet()) {
                        postData.addProperty(key, extraData.get(key));
                    }

                    mSynchronization.notifyLogSpecialInfo(postData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPostExecute() {
                context.onTaskFinished();
            }
        };
        additioAsyncTask.execute();
        if (!additioAsyncTask.isShutdown()) {
            additioAsyncTask.shutdown();
        }
    }


    /**
     * Builds a fresh map on each call with six device keys. Only the network type lookup uses the
     * activity.
     */
    public static HashMap<String, String> getLogExtraData(Activity activity) {
        HashMap<String, String> extraData = new HashMap<String, String>();
        extraData.put("device_name", DeviceInfoManager.getDeviceName());
        extraData.put("device_model", DeviceInfoManager.getDeviceModel());
        extraData.put("os_name", DeviceInfoManager.getSystemName());
        extraData.put("os_version", DeviceInfoManager.getSystemVersion());
        extraData.put("network_type", DeviceInfoManager.getCurrentNetworkType(activity));
        extraData.put("application_state", DeviceInfoManager.getApplicationState());

        return extraData;
    }

}
