/*
 * Sends an event to a remote connector service on a background task and turns the outcome into
 * feedback for the user. Each of the two nested task classes calls the service in doInBackground
 * and stores the response, a RetrofitError or another exception in its fields. onPostExecute then
 * checks those fields in that order and hands the first one set to a static helper. The helpers
 * map network and HTTP failures to localized warning dialogs. Otherwise they list the students and
 * parents that the response returns and show a timed banner in the activity's fl_alert layout. The
 * caller's sendToGroup flag and targetMode integer decide which messages apply.
 */
package com.melsavik.helper.communications;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Student;
import com.melsavik.synchronization.EdvoiceConnectorResponse;
import com.melsavik.synchronization.EdvoiceSendEventBodyData;
import com.melsavik.synchronization.RestError;
import com.melsavik.synchronization.SynchronizationManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import retrofit.RetrofitError;

/**
 * Holds the static error and response handlers that both subclasses share. Each subclass keeps its
 * own context, views and result fields and fills in the task lifecycle.
 */
public abstract class SendEdvoiceEventCaller extends AdditioAsyncTask {

    /**
     * Delay in milliseconds passed to postDelayed, so a banner shown by showAlert hides itself
     * after five seconds.
     */
    private final static long INTERVAL_ALERT = 5000;

    /**
     * Shows a warning dialog only for errors of kind NETWORK or HTTP. Errors of any other kind
     * return without showing anything.
     */
    public static void manageEdvoiceRetrofitErrors(Context context, RetrofitError retrofitError, boolean sendToGroup) {
        CustomAlertDialog customAlertDialog = new CustomAlertDialog(context, null);
        RestError re = null;

        // A network failure has no server body to read, so the generic server error text is shown.
        if (retrofitError.getKind() == RetrofitError.Kind.NETWORK) {
            String title = context.getResources().getString(R.string.alert);
            String msg = context.getResources().getString(R.string.error_server);
            customAlertDialog.showWarningDialog(title, msg);
        } else if (retrofitError.getKind() == RetrofitError.Kind.HTTP) {
            String title = context.getResources().getString(R.string.alert);
            String msg = "";
            // The body may not parse as a RestError. The exception is swallowed and re stays null,
            // which sends a 403 to the error's own localized message below.
            try {
                re = (RestError) retrofitError.getBodyAs(RestError.class);
            } catch (Exception ex) {
                // WE WILL TRY TO CAST BUT MAYBE IT'S NOT AN ADDITIO ERROR...
            }
            int statusCode = retrofitError.getResponse().getStatus();
            // On a 403 with a parsed body, the body's own code picks the text. For example, code
            // 501 gives the no-active-plan message, while a code not listed, such as 504, falls to
            // the default and uses the error's localized message.
            if (statusCode == 403) {
                if (re != null) {
                    switch (re.getCode()) {
                        case 500:
                            msg = context.getResources().getString(R.string.communications_enable_error_needToBePartOfCenter);
                            break;
                        case 501:
                            msg = context.getResources().getString(R.string.communications_enable_error_centerHasNoActivePlan);
                            break;
                        case 502:
                            msg = context.getResources().getString(R.string.communications_enable_error_sharedGroupWithNoPlan);
                            break;
                        case 503:
                            msg = context.getResources().getString(R.string.communications_enable_error_alreadyUsing3FreeLicense);
                            break;
                        case 510:
                            msg = context.getResources().getString(R.string.communications_enable_error_alreadyCommunicationsEnabled);
                            break;
                        case 511:
                            msg = context.getResources().getString(R.string.communications_enable_error_alreadyCommunicationsDisabled);
                            break;
                        case 512:
                            msg = context.getResources().getString(R.string.communications_enable_error_communicationsDisabled);
                            break;

                        case 513:
                            msg = context.getResources().getString(R.string.communications_enable_error_communicationsExpired);
                            break;
                        case 514:
                            msg = context.getResources().getString(R.string.communications_enable_error_alreadyStudentCommunicationsEnabled);
                            break;
                        case 515:
                            msg = context.getResources().getString(R.string.communications_enable_error_alreadyParentCommunicationsEnabled);
                            break;
                        case 540:
                            msg = context.getResources().getString(R.string.communications_enable_error_noAttachment);
                            break;

                        default:
                            msg = retrofitError.getLocalizedMessage();
                            break;
                    }
                } else {
                    msg = (retrofitError.getLocalizedMessage());
                }
            } else if (statusCode == 404) {
                if (sendToGroup) {
                    msg = context.getResources().getString(R.string.communications_enable_error_communicationsDisabled);
                } else {
                    msg = context.getResources().getString(R.string.communications_enable_error_communicationsDisabled_student);
                }

            } else {
                msg = retrofitError.getLocalizedMessage();
            }
            customAlertDialog.showWarningDialog(title, msg);
        }
    }


    /**
     * Uses the exception's message when it is non-null and non-empty, and the generic server error
     * text otherwise. The context must be an Activity, because it is cast to one for the dialog.
     */
    public static void manageEdvoiceExceptions(Context context, Exception ex) {
        String msg = "";
        if (ex.getMessage() != null && !ex.getMessage().isEmpty()) {
            msg = ex.getMessage();
        } else {
            msg = context.getString(R.string.error_server);
        }
        CustomAlertDialog customAlertDialog = new CustomAlertDialog((Activity) context, null);
        String title = context.getResources().getString(R.string.alert);
        customAlertDialog.showWarningDialog(title, msg);
    }


    /**
     * Turns a successful call into either a timed banner or a warning dialog. Names from the
     * response's students and parents lists are shown under the common web error text. The
     * context's application must be an AppCommons, since it is cast to get the DaoSession used to
     * resolve full names.
     */
    public static void ManageEdvoiceConnectorResponse(Context context, Fragment fragment, Activity activity, EdvoiceConnectorResponse response, boolean sendToGroup, int targetMode) {
        String alertTitle = "Edvoice: " + context.getResources().getString(R.string.communications_messages_common_sent_web_title);

        DaoSession daoSession;

        daoSession = ((AppCommons) (context).getApplicationContext()).getDaoSession();


        // For group sends, any entry in either list gives a blue banner that names each entry and
        // tags it as student or parent. Two empty lists give the green success banner.
        if (sendToGroup) {
            if (response.getStudents().size() > 0 || response.getParents().size() > 0) {

                String msg = context.getResources().getString(R.string.communications_messages_error_common_web) + ": ";
                for (Student student : response.getStudents()) {
                    msg += "\n- " + student.getFullName(daoSession) + " (" + context.getResources().getString(R.string.communications_messages_target_student) + ")";
                }
                for (Student parent : response.getParents()) {
                    msg += "\n- " + parent.getFullName(daoSession) + " (" + context.getResources().getString(R.string.communications_invitation_parents_title) + ")";
                }

                showAlert(activity, alertTitle, msg, context.getResources().getDrawable(R.drawable.layout_round_all_blue));
            } else {
                showAlert(activity, alertTitle, context.getResources().getString(R.string.communications_messages_common_sent_web_content), context.getResources().getDrawable(R.drawable.layout_round_all_green));
            }

        } else {
            // For single sends, targetMode picks which list matters, and only the values 1, 2 and
            // 3 are handled. Any other value leaves msg empty and both flags false, so a blue
            // banner with an empty message is shown.
            String msg = "";
            Boolean isWarning = false;
            Boolean isSent = false;
            // In mode 3 both lists count. When both are non-empty, the not-sent text is followed
            // by the invalid-student note and then the invalid-parents note. Within this branch
            // both size checks below hold, so both notes are appended and the result goes to a
            // warning dialog.
            if (targetMode == 3) {
                if (response.getStudents().size() > 0 && response.getParents().size() > 0) {
                    msg = context.getResources().getString(R.string.communications_messages_common_notSent_web_content);
                    if (response.getStudents().size() > 0) {
                        msg += (". \n" + context.getResources().getString(R.string.communications_messages_invalid_student_web) + ".");
                    }
                    if (response.getParents().size() > 0) {
                        msg += (". \n" + context.getResources().getString(R.string.communications_messages_invalid_parents_web) + ".");
                    }
                    isWarning = true;
                } else {
                    // Two empty lists mean success. If exactly one list has entries, for example
                    // one student and no parents, that name is listed and neither flag is set,
                    // which leads to a blue banner.
                    if (response.getStudents().size() == 0 && response.getParents().size() == 0) {
                        msg = context.getResources().getString(R.string.communications_messages_common_sent_web_content);
                        isSent = true;
                    } else {
                        msg = context.getResources().getString(R.string.communications_messages_error_common_web) + ":";
                        for (Student student : response.getStudents()) {
                            msg += "\n- " + student.getFullName(daoSession) + " (" + context.getResources().getString(R.string.communications_messages_target_student) + ")";
                        }
                        for (Student parent : response.getParents()) {
                            msg += "\n- " + parent.getFullName(daoSession) + " (" + context.getResources().getString(R.string.communications_invitation_parents_title) + ")";
                        }
                    }
                }
            } else if (targetMode == 2) {
                if (response.getParents().size() > 0) {
                    msg = context.getResources().getString(R.string.communications_messages_common_notSent_web_content) + ".\n" + context.getResources().getString(R.string.communications_messages_invalid_parents_web) + ".";
                    isWarning = true;
                } else {
                    msg = context.getResources().getString(R.string.communications_messages_common_sent_web_content);
                    isSent = true;
                }
            } else if (targetMode == 1) {
                if (response.getStudents().size() > 0) {
                    msg = context.getResources().getString(R.string.communications_messages_common_notSent_web_content) + ".\n" + context.getResources().getString(R.string.communications_messages_invalid_student_web) + ".";
                    isWarning = true;
                } else {
                    msg = context.getResources().getString(R.string.communications_messages_common_sent_web_content);
                    isSent = true;
                }
            }

            // A warning opens a dialog built on the fragment and is never shown as a banner. Other
            // outcomes use the banner, green when isSent is set and blue otherwise.
            if (isWarning) {
                CustomAlertDialog customAlertDialog = new CustomAlertDialog(fragment, null);
                String title = context.getResources().getString(R.string.alert);
                customAlertDialog.showWarningDialog(title, msg);

            } else {
                if (isSent) {
                    showAlert(activity, alertTitle, msg, context.getResources().getDrawable(R.drawable.layout_round_all_green));
                } else {
                    showAlert(activity, alertTitle, msg, context.getResources().getDrawable(R.drawable.layout_round_all_blue));
                }
            }
        }
    }

    /**
     * Fills and shows the fl_alert banner that the activity's layout must contain. Any exception
     * on the way, such as a missing view, is caught so it never reaches the caller, and it is sent
     * to Crashlytics unless DEVELOPMENT_MODE is set.
     */
    private static void showAlert(Activity activity, String title, String message, Drawable background) {
        try {
            final FrameLayout flAlert = activity.findViewById(R.id.fl_alert);
            // setBackground does not exist below API level 16 (Jelly Bean), so older devices use
            // the deprecated setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                flAlert.setBackgroundDrawable(background);
            } else {
                flAlert.setBackground(background);
            }
            TypefaceTextView tvAlertTitle = flAlert.findViewById(R.id.tv_alert_title);
            tvAlertTitle.setText(title);

            TypefaceTextView tvAlertMessage = flAlert.findViewById(R.id.tv_alert_msg);
            tvAlertMessage.setText(message);

            flAlert.setVisibility(View.VISIBLE);
            // Brings the banner in front of its sibling views so it is not drawn beneath them.
            flAlert.bringToFront();
            // new Handler() binds to the current thread's Looper, so this must run on a thread
            // that has one, such as the UI thread. The posted runnable hides the banner once
            // INTERVAL_ALERT has passed.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    flAlert.setVisibility(View.GONE);
                    if (handler != null) {
                        handler.removeCallbacks(this);
                    }
                }
            }, INTERVAL_ALERT);

        } catch (Exception ex) {

            if (!Constants.DEVELOPMENT_MODE) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }

        }
    }



    /**
     * Sends the event to the whole group identified by groupGUID. sendToGroup is fixed to true, so
     * a 404 uses the group message and the response is handled by the group branch, which ignores
     * targetMode.
     */
    public static class SendEdvoiceEventGroup extends SendEdvoiceEventCaller {
        private Context context;
        private Activity activity;
        private Fragment fragment;
        /**
         * The three result fields below are written by doInBackground and read by onPostExecute. A
         * thrown call leaves response null and sets exactly one error field.
         */
        private EdvoiceConnectorResponse response = null;
        private RetrofitError mRetrofitError = null;
        private Exception mException = null;
        private LoginAndLicenseManager loginManager;
        private String groupGUID;
        private EdvoiceSendEventBodyData bodyData;
        private boolean sendToGroup;
        private int targetMode;

        public SendEdvoiceEventGroup(Activity activity, Fragment fragment, Context context, EdvoiceSendEventBodyData bodyData, String groupGUID, int targetMode) {
            this.activity = activity;
            this.context = context;
            this.fragment = fragment;
            this.bodyData = bodyData;
            this.groupGUID = groupGUID;
            this.targetMode = targetMode;
            this.sendToGroup = true;
            loginManager = LoginAndLicenseManager.getInstance();
        }

        /**
         * Nothing needs preparing before the call.
         */
        @Override
        public void onPreExecute() {

        }

        @Override
        public void doInBackground() {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            try {
                // If the service returns null without throwing, all three result fields stay null
                // and onPostExecute falls to its generic server error dialog.
                response = new SynchronizationManager().getEdvoiceConnectorService(context).sendEventGroup(groupGUID, bodyData);


            } catch (RetrofitError rex) {
                // RetrofitError must be caught before Exception so it reaches its own handler.
                // Reversing the two catch blocks would not compile.
                mRetrofitError = rex;
            } catch (Exception ex) {
                mException = ex;
            }
        }

        @Override
        public void onPostExecute() {
            // A response takes priority over the error fields, then a RetrofitError over any other
            // exception, so only one handler ever runs.
            if (response != null) {
                ManageEdvoiceConnectorResponse(context, fragment, activity, response, sendToGroup, targetMode);
            } else {
                if (mRetrofitError != null) {
                    manageEdvoiceRetrofitErrors(context, mRetrofitError, sendToGroup);
                } else if (mException != null) {
                    manageEdvoiceExceptions(context, mException);
                } else {
                    // Reached only when the call returned null without throwing. This dialog is
                    // built on the fragment, unlike manageEdvoiceExceptions, which casts the
                    // context.
                    CustomAlertDialog customAlertDialog = new CustomAlertDialog(fragment, null);
                    String title = context.getResources().getString(R.string.alert);
                    String msg = context.getResources().getString(R.string.error_server);
                    customAlertDialog.showWarningDialog(title, msg);
                }
            }

        }
    }

    /**
     * Sends the event to a single target identified by groupGUID together with studentGroupGUID.
     * sendToGroup is fixed to false, so a 404 uses the student message and targetMode decides
     * which response list is checked.
     */
    public static class SendEdvoiceEventSingle extends SendEdvoiceEventCaller {
        private Context context;
        private Activity activity;
        private Fragment fragment;
        private EdvoiceConnectorResponse response = null;
        private RetrofitError mRetrofitError = null;
        private Exception mException = null;
        private LoginAndLicenseManager loginManager;
        private String groupGUID;
        /**
         * The second identifier passed to sendEventSingle, alongside groupGUID.
         */
        private String studentGroupGUID;
        private EdvoiceSendEventBodyData bodyData;
        private boolean sendToGroup;
        private int targetMode;

        public SendEdvoiceEventSingle(Activity activity, Fragment fragment, Context context, EdvoiceSendEventBodyData bodyData, String groupGUID, String studentGroupGUID, int targetMode) {
            this.activity = activity;
            this.context = context;
            this.fragment = fragment;
            this.bodyData = bodyData;
            this.groupGUID = groupGUID;
            this.studentGroupGUID = studentGroupGUID;
            this.targetMode = targetMode;
            this.sendToGroup = false;
            loginManager = LoginAndLicenseManager.getInstance();
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public void doInBackground() {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            try {
                // As in the group task, a null return leaves every result field null, and only a
                // thrown error fills mRetrofitError or mException.
                response = new SynchronizationManager().getEdvoiceConnectorService(context).sendEventSingle(groupGUID, studentGroupGUID, bodyData);

            } catch (RetrofitError rex) {
                mRetrofitError = rex;
            } catch (Exception ex) {
                mException = ex;
            }
        }

        @Override
        public void onPostExecute() {
            // Uses the same dispatch order as the group task: response, then RetrofitError, then
            // other exception, then the generic dialog.
            if (response != null) {
                ManageEdvoiceConnectorResponse(context, fragment, activity, response, sendToGroup, targetMode);
            } else {
                if (mRetrofitError != null) {
                    manageEdvoiceRetrofitErrors(context, mRetrofitError, sendToGroup);
                } else if (mException != null) {
                    manageEdvoiceExceptions(context, mException);
                } else {
                    // Reached only when the call returned null without throwing, and it shows the
                    // generic server error text through a dialog built on the fragment.
                    CustomAlertDialog customAlertDialog = new CustomAlertDialog(fragment, null);
                    String title = context.getResources().getString(R.string.alert);
                    String msg = context.getResources().getString(R.string.error_server);
                    customAlertDialog.showWarningDialog(title, msg);
                }
            }

        }
    }

}
