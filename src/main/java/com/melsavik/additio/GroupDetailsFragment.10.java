package com.melsavik.additio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.AdditioLabelsTextView;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.domain.Constants;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.ShareStructureHelper;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.Student;
import com.melsavik.model.Tab;
import com.melsavik.synchronization.EdvoiceConnector;
import com.melsavik.synchronization.EdvoiceConnectorResponse;
import com.melsavik.synchronization.EdvoiceSendDocumentBodyData;
import com.melsavik.synchronization.EdvoiceSendMarkBodyData;
import com.melsavik.synchronization.EdvoiceSendMessageBodyData;
import com.melsavik.synchronization.EdvoiceSendRubricBodyData;
import com.melsavik.synchronization.RestError;
import com.melsavik.synchronization.SynchronizationManager;
import de.pecheur.chips.BaseChip;
import de.pecheur.chips.ChipEditTextView;
import de.pecheur.chips.SimpleChip;
import java.util.List;

import retrofit.RetrofitError;

public class GroupDetailsFragment extends AdditioFragment {

    private final GroupDetailsFragment self;

    private Context mContext;
    private DaoSession mDaoSession;

    private Group mGroup;
    
    // Labels
    private AdditioLabelsTextView mChipEditTextView;

    /**
     * manageResponse is passed through as the group flag for both response reporting and the 404
     * text. It selects the group-style result listing, not whether a result is shown at all.
     */
    private void sendEdvoiceMessage(EdvoiceSendMessageBodyData body, boolean sendToGroup, String evvvoiceCenterId, String evoiceGroupId, int mode, boolean manageResponse ) {
        AdditioAsyncTask task = new AdditioAsyncTask() {

            private EdvoiceConnectorResponse response = null;
            private RetrofitError mRetrofitError = null;
            private Exception mException = null;

            @Override
            public void onPreExecute() {
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                try {
                    SynchronizationManager synchronizationManager = new SynchronizationManager();
                    EdvoiceConnector edvoiceConnector = synchronizationManager.getEdvoiceConnectorService(mContext);

                    // sendToGroup picks the endpoint. evoiceGroupId is only sent on the
                    // student-group path.
                    if (sendToGroup) {
                        response = edvoiceConnector.sendMessageToGroup(evvvoiceCenterId, body);
                    } else {
                        response = edvoiceConnector.sendMessageToStudentGroup(evvvoiceCenterId, evoiceGroupId, body);
                    }
                } catch (RetrofitError error) {
                    mRetrofitError = error;
                } catch (Exception e) {
                    mException = e;
                }
            }

            @Override
            public void onPostExecute() {
                // The checks run in a fixed order: response, then Retrofit error, then other
                // exception. The final generic server error covers the case where the connector
                // returned null without throwing.
                if (response != null) {
                    ManageEdvoiceConnectorResponse(response, manageResponse, mode);
                } else {
                    if (mRetrofitError != null) {
                        manageEdvoiceRetrofitErrors(mRetrofitError, manageResponse);
                    } else {
                        if (mException != null) {
                            manageEdvoiceExceptions(mException);
                        } else {
                            CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, null);
                            customAlertDialog.showWarningDialog(mContext.getResources().getString(R.string.alert), mContext.getResources().getString(R.string.error_server));
                        }
                    }
                }
            }

        };
        // shutdown is requested right after execute, whenever the task does not already report
        // being shut down.
        task.execute();

        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    private void sendEdvoiceRubric(EdvoiceSendRubricBodyData body, String evvvoiceCenterId,int mode, boolean manageResponse ) {
        AdditioAsyncTask task = new AdditioAsyncTask() {

            EdvoiceConnectorResponse response = null;
            RetrofitError mRetrofitError = null;
            Exception mException = null;

            @Override
            public void onPreExecute() {
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                try {
                    SynchronizationManager synchronizationManager = new SynchronizationManager();
                    EdvoiceConnector edvoiceConnector = synchronizationManager.getEdvoiceConnectorService(mContext);
                    response = edvoiceConnector.sendRubrics(evvvoiceCenterId, body);

                } catch (RetrofitError error) {
                    mRetrofitError = error;
                } catch (Exception e) {
                    mException = e;
                }
            }

            @Override
            public void onPostExecute() {
                if (response != null) {
                    ManageEdvoiceConnectorResponse(response,manageResponse,mode);
                } else {
                    if (mRetrofitError != null) {
                        manageEdvoiceRetrofitErrors(mRetrofitError, manageResponse);
                    } else {
                        if (mException != null) {
                            manageEdvoiceExceptions(mException);
                        } else {
                            CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, null);
                            customAlertDialog.showWarningDialog(mContext.getResources().getString(R.string.alert), mContext.getResources().getString(R.string.error_server));
                        }
                    }
                }
            }

        };
        task.execute();

        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    private void sendEdvoiceMark(EdvoiceSendMarkBodyData body, String edvoiceGroupId, int mode, boolean manageResponse) {
        AdditioAsyncTask task = new AdditioAsyncTask() {

            private EdvoiceConnectorResponse response = null;
            private RetrofitError mRetrofitError = null;
            private Exception mException = null;

            @Override
            public void onPreExecute() {
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                try {
                    SynchronizationManager synchronizationManager = new SynchronizationManager();
                    EdvoiceConnector edvoiceConnector = synchronizationManager.getEdvoiceConnectorService(mContext);
                    response = edvoiceConnector.sendMarks(edvoiceGroupId, body);

                } catch (RetrofitError error) {
                    mRetrofitError = error;
                } catch (Exception e) {
                    mException = e;
                }
            }

            @Override
            public void onPostExecute() {
                if (response != null) {
                    ManageEdvoiceConnectorResponse(response,manageResponse,mode);
                } else {
                    if (mRetrofitError != null) {
                        manageEdvoiceRetrofitErrors(mRetrofitError, manageResponse);
                    } else {
                        if (mException != null) {
                            manageEdvoiceExceptions(mException);
                        } else {
                            CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, null);
                            customAlertDialog.showWarningDialog(mContext.getResources().getString(R.string.alert), mContext.getResources().getString(R.string.error_server));
                        }
                    }
                }
            }

        };
        task.execute();

        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    /**
     * Always reports as a non-group send (false), so the 404 text and result styling use the
     * per-target rules with the given mode.
     */
    private void sendEdvoiceDocumentSingle(EdvoiceSendDocumentBodyData body, String evvvoiceCenterId, String evoiceGroupId, int mode) {
        AdditioAsyncTask task = new AdditioAsyncTask() {

            private EdvoiceConnectorResponse response = null;
            private RetrofitError mRetrofitError = null;
            private Exception mException = null;

            @Override
            public void onPreExecute() {
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                try {
                    SynchronizationManager synchronizationManager = new SynchronizationManager();
                    EdvoiceConnector edvoiceConnector = synchronizationManager.getEdvoiceConnectorService(mContext);

                    response = edvoiceConnector.sendDocumentToStudentGroup(evvvoiceCenterId, evoiceGroupId, body);

                } catch (RetrofitError error) {
                    mRetrofitError = error;
                } catch (Exception e) {
                    mException = e;
                }
            }

            @Override
            public void onPostExecute() {
                if (response != null) {
                    ManageEdvoiceConnectorResponse(response,false,mode);
                } else {
                    if (mRetrofitError != null) {
                        manageEdvoiceRetrofitErrors(mRetrofitError, false);
                    } else {
                        if (mException != null) {
                            manageEdvoiceExceptions(mException);
                        } else {
                            CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, null);
                            customAlertDialog.showWarningDialog(mContext.getResources().getString(R.string.alert), mContext.getResources().getString(R.string.error_server));
                        }
                    }
                }
            }

        };
        task.execute();

        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    /**
     * Always reports as a group send (true). mode is forwarded but ignored by the group branch of
     * the response handler.
     */
    private void sendEdvoiceDocumentGroup(EdvoiceSendDocumentBodyData body, String evvvoiceCenterId, int mode) {
        AdditioAsyncTask task = new AdditioAsyncTask() {

            private EdvoiceConnectorResponse response = null;
            private RetrofitError mRetrofitError = null;
            private Exception mException = null;

            @Override
            public void onPreExecute() {
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                try {
                    SynchronizationManager synchronizationManager = new SynchronizationManager();
                    EdvoiceConnector edvoiceConnector = synchronizationManager.getEdvoiceConnectorService(mContext);

                    response = edvoiceConnector.sendDocumentToGroup(evvvoiceCenterId,body);

                } catch (RetrofitError error) {
                    mRetrofitError = error;
                } catch (Exception e) {
                    mException = e;
                }
            }

            @Override
            public void onPostExecute() {
                if (response != null) {
                    ManageEdvoiceConnectorResponse(response,true,mode);
                } else {
                    if (mRetrofitError != null) {
                        manageEdvoiceRetrofitErrors(mRetrofitError, true);
                    } else {
                        if (mException != null) {
                            manageEdvoiceExceptions(mException);
                        } else {
                            CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, null);
                            customAlertDialog.showWarningDialog(mContext.getResources().getString(R.string.alert), mContext.getResources().getString(R.string.error_server));
                        }
                    }
                }
            }

        };
        task.execute();

        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    private void importStructureToGroup(final String serializedTabsStructure, final Integer tabModeImport, final Tab selectedTab) {
        AdditioAsyncTask task = new AdditioAsyncTask() {

            private final ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);

            @Override
            public void onPreExecute() {
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                // Stays null for any mode other than single or current, and the helper then
                // receives no target tab.
                Tab selectedTabToImport = null;
                if (tabModeImport.equals(Constants.TAB_MODE_SINGLE)) {
                    String importTabStr = mContext.getString(R.string.share_tab_import_recently);

                    // The tab is found by its localized title. Repeated single-tab imports reuse
                    // the same tab, while renaming it or switching language makes the next import
                    // create another one.
                    Tab tabToImport = mGroup.findTabByTitle(importTabStr);
                    if (tabToImport == null) {
                        List tabs = mGroup.getTabList();
                        // Appends the new tab after all existing ones. With positions 0 to 4 the
                        // new tab gets 5.
                        int lastPosition = Tab.getMaxPosition(tabs) + 1;

                        tabToImport = Tab.createDefault();
                        tabToImport.setTitle(importTabStr);
                        tabToImport.setGroup(mGroup);
                        tabToImport.setPosition(lastPosition);

                        // The tab is inserted before the structure import so the helper receives a
                        // tab that already exists in storage.
                        tabToImport.getDao(mContext).insert(tabToImport);
                    }

                    selectedTabToImport = tabToImport;
                } else if (tabModeImport.equals(Constants.TAB_MODE_CURRENT)) {
                    selectedTabToImport = selectedTab;
                }

                ShareStructureHelper.importStructureToGroup(mContext, serializedTabsStructure, mGroup, tabModeImport, selectedTabToImport);
            }

            @Override
            public void onPostExecute() {
                // The group view is refreshed before the progress dialog closes and the
                // confirmation is shown.
                refresh(false);

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // This cast requires the fragment's context to be a MainActivity.
                CustomAlertDialog customAlertDialog = new CustomAlertDialog((MainActivity) mContext, null);
                customAlertDialog.showMessageDialog(mContext.getResources().getString(R.string.group_import_structure_confirmation));
            }

        };
        task.execute();

        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    /**
     * Only NETWORK and HTTP kinds produce a dialog. Any other RetrofitError kind returns without
     * showing anything. The boolean only affects the 404 text.
     */
    public void manageEdvoiceRetrofitErrors(RetrofitError error, boolean isSendMessageToGroup) {
        CustomAlertDialog customAlert = new CustomAlertDialog((Activity) mContext, null);
        RestError restError = null;

        if (error.getKind() == RetrofitError.Kind.NETWORK) {
            customAlert.showWarningDialog(mContext.getResources().getString(R.string.alert), mContext.getResources().getString(R.string.error_server));

        } else if (error.getKind() == RetrofitError.Kind.HTTP) {
            String title = mContext.getResources().getString(R.string.alert);
            String message;

            // A body that cannot be read as RestError leaves restError null. A 403 then falls back
            // to the error's own localized message instead of a code-specific one.
            try {
                restError = (RestError) error.getBodyAs(RestError.class);
            } catch (Exception e) {
                restError = null;
            }

            // The HTTP status is checked first, and the body code is only consulted for 403. A
            // body code of 500 inside a 403 response is unrelated to an HTTP 500 status.
            switch (error.getResponse().getStatus()) {
                case 403:
                    if (restError != null) {
                        switch (restError.getCode()) {
                            case 500:
                                message = mContext.getResources().getString(R.string.communications_enable_error_needToBePartOfCenter);
                                break;
                            case 501:
                                message = mContext.getResources().getString(R.string.communications_enable_error_centerHasNoActivePlan);
                                break;
                            case 502:
                                message = mContext.getResources().getString(R.string.communications_enable_error_sharedGroupWithNoPlan);
                                break;
                            case 503:
                                message = mContext.getResources().getString(R.string.communications_enable_error_alreadyUsing3FreeLicense);
                                break;
                            case 510:
                                message = mContext.getResources().getString(R.string.communications_enable_error_alreadyCommunicationsEnabled);
                                break;
                            case 511:
                                message = mContext.getResources().getString(R.string.communications_enable_error_alreadyCommunicationsDisabled);
                                break;
                            case 512:
                                message = mContext.getResources().getString(R.string.communications_enable_error_communicationsDisabled);
                                break;
                            case 513:
                                message = mContext.getResources().getString(R.string.communications_enable_error_communicationsExpired);
                                break;
                            case 514:
                                message = mContext.getResources().getString(R.string.communications_enable_error_alreadyStudentCommunicationsEnabled);
                                break;
                            case 515:
                                message = mContext.getResources().getString(R.string.communications_enable_error_alreadyParentCommunicationsEnabled);
                                break;
                            case 540:
                                message = mContext.getResources().getString(R.string.communications_enable_error_noAttachment);
                                break;
                            default:
                                message = error.getLocalizedMessage();
                        }
                    } else {
                        message = error.getLocalizedMessage();
                    }
                    break;
                // On 404 the text differs only by whether the send went to a group or to a student
                // group. The body is not consulted here.
                case 404:
                    if (isSendMessageToGroup) {
                        message = mContext.getResources().getString(R.string.communications_enable_error_communicationsDisabled);
                    } else {
                        message = mContext.getResources().getString(R.string.communications_enable_error_communicationsDisabled_student);
                    }

                    break;
                default:
                    message = error.getLocalizedMessage();
            }

            customAlert.showWarningDialog(title, message);
        }
    }

    public void manageEdvoiceExceptions(Exception e) {
        String errorStr;
        // A null or empty exception message falls back to the generic server error text, so the
        // dialog never shows a blank message.
        if (e.getMessage() != null && !e.getMessage().isEmpty()) {
            errorStr = e.getMessage();
        } else {
            errorStr = mContext.getString(R.string.error_server);
        }

        String dialogMessage = errorStr;

        CustomAlertDialog customAlert = new CustomAlertDialog(self, null);
        customAlert.showWarningDialog(mContext.getResources().getString(R.string.alert), dialogMessage);
    }

    /**
     * Reports the outcome of a send. When isMessageToGroup is true, targetList is ignored: any
     * student or parent left in the response is listed by name on the blue style, and an empty
     * response gets the green success text. Otherwise targetList picks which lists are checked: 1
     * students only, 2 parents only, 3 both.
     */
    public void ManageEdvoiceConnectorResponse(EdvoiceConnectorResponse response, boolean isMessageToGroup, int targetList) {
        String messageStr = "";
        boolean isError = false;
        boolean isWarning = false;
        String title = "Edvoice: " + mContext.getResources().getString(R.string.communications_messages_common_sent_web_title);

        if (isMessageToGroup) {
            if (response.getStudents().size() >0 || response.getParents().size() > 0){
                messageStr = mContext.getResources().getString(R.string.communications_messages_error_common_web) + ": ";
                for (Student student : response.getStudents()) {
                    messageStr = messageStr + "\n- " + student.getFullName(mDaoSession) + " (" + mContext.getResources().getString(R.string.communications_messages_target_student) + ")";
                }
                for (Student student : response.getParents()) {
                    messageStr = messageStr + "\n- " + student.getFullName(mDaoSession) + " (" + mContext.getResources().getString(R.string.communications_invitation_parents_title) + ")";
                }
                showAlert(getActivity(), title, messageStr, mContext.getResources().getDrawable(R.drawable.layout_round_all_blue));
            }else {
                messageStr = mContext.getResources().getString(R.string.communications_messages_common_sent_web_content);
                showAlert(getActivity(), title,
                        messageStr,
                        mContext.getResources().getDrawable(R.drawable.layout_round_all_green));
            }
        } else {
            switch (targetList) {
                case 3:
                    // In mode 3, the warning dialog appears only when both lists are non-empty.
                    // With exactly one non-empty list, the names are listed instead: 2 students
                    // and 0 parents gives an error listing two "(student)" lines on the blue
                    // style.
                    if (response.getStudents().size() > 0 && response.getParents().size() > 0) {
                        messageStr = mContext.getResources().getString(R.string.communications_messages_common_notSent_web_content);
                        // Both size checks are already known to be true inside this branch, so the
                        // message always ends with both the student and the parent notice.
                        if (response.getStudents().size() > 0) {
                            messageStr = messageStr + ". \n" +mContext.getResources().getString(R.string.communications_messages_invalid_student_web) + ".";
                        }
                        if (response.getParents().size() > 0) {
                            messageStr = messageStr + ". \n" + mContext.getResources().getString(R.string.communications_messages_invalid_parents_web) + ".";
                        }
                        isWarning = true;
                    } else {
                        if (response.getStudents().size() == 0 && response.getParents().size() == 0) {
                            messageStr = mContext.getResources().getString(R.string.communications_messages_common_sent_web_content);
                        } else {
                            messageStr = mContext.getResources().getString(R.string.communications_messages_error_common_web) + ":";
                            for (Student student : response.getStudents()) {
                                messageStr = messageStr + "\n- " + student.getFullName(mDaoSession) + " (" + mContext.getResources().getString(R.string.communications_messages_target_student) + ")";
                            }
                            for (Student student : response.getParents()) {
                                messageStr = messageStr + "\n- " + student.getFullName(mDaoSession) + " (" + mContext.getResources().getString(R.string.communications_invitation_parents_title) + ")";
                            }
                            isError = true;
                        }
                    }
                    break;
                case 2:
                    if (response.getParents().size() > 0) {
                        messageStr = mContext.getResources().getString(R.string.communications_messages_common_notSent_web_content) + ".\n"
                                + mContext.getResources().getString(R.string.communications_messages_invalid_parents_web) + ".";
                        isWarning = true;
                    } else {
                        messageStr = mContext.getResources().getString(R.string.communications_messages_common_sent_web_content);
                    }
                    break;
                case 1:
                    if (response.getStudents().size() > 0) {
                        messageStr = mContext.getResources().getString(R.string.communications_messages_common_notSent_web_content) + ".\n"
                                + mContext.getResources().getString(R.string.communications_messages_invalid_student_web) + ".";
                        isWarning = true;
                    } else {
                        messageStr = mContext.getResources().getString(R.string.communications_messages_common_sent_web_content);
                    }
                    break;
                default:
                    // Unknown target: empty message shown with the non-success style
                    isError = true;
                    break;
            }

            // A warning takes precedence over an error. Modes 1 and 2 only set isWarning, so
            // without a warning they always end on the green style.
            if (isWarning) {
                CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, null);
                customAlertDialog.showWarningDialog(mContext.getResources().getString(R.string.alert), messageStr);
            } else {
                if (isError) {
                    showAlert(getActivity(), title, messageStr,
                            getResources().getDrawable(R.drawable.layout_round_all_blue));
                } else {
                    showAlert(getActivity(), title, messageStr,
                            getResources().getDrawable(R.drawable.layout_round_all_green));
                }

            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Creates a chip only for text that matches one of the given labels, ignoring case, and is not
     * already present in the field. For any other text it returns null.
     */
    private static class ExistingChipCreator implements ChipEditTextView.ChipCreator {

        List<String> mChips;
        AdditioLabelsTextView mChipEditTextView;

        public ExistingChipCreator(List<String> mChips, AdditioLabelsTextView mChipEditTextView) {
            this.mChips = mChips;
            this.mChipEditTextView = mChipEditTextView;
        }

        @Override
        public BaseChip createChip(CharSequence text) {
            boolean createChip = false;
            // With an empty label list the loop never runs and no chip is ever created.
            for (String chip : mChips) {
                // The match ignores case, but the presence count and the new chip use the typed
                // text as entered. With labels ["Exam"], typing "exam" creates a chip reading
                // "exam".
                if (chip.equalsIgnoreCase(text.toString()) && mChipEditTextView.getCount(text.toString()) <= 0) {
                    createChip = true;
                    break;
                }
            }
            if (createChip) {
                return new SimpleChip(text, false);
            }
            return null;
        }

    }

}
