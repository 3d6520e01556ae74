package com.melsavik.additio;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import com.melsavik.controllers.GroupTabGridViewController;
import com.melsavik.controllers.GroupTabPlanningViewController;
import com.melsavik.controllers.VideoTutorialController;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomSearchView;
import com.melsavik.custom.SearchViewFormatter;
import com.melsavik.custom.WorkGroupChipEditText;
import com.melsavik.dialog.standardskill.StandardSkillGroupDlgFragment;
import com.melsavik.domain.Constants;
import com.melsavik.domain.CountlyManager;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.domain.PremiumManager;
import com.melsavik.helper.Helper;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.Tab;
import com.melsavik.model.WorkGroup;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import de.pecheur.chips.SimpleChipCreator;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupDetailsFragment extends AdditioFragment {

	@BindView(R.id.rl_content)
    ViewGroup rlContent;

    private LoginAndLicenseManager loginManager;
    private PremiumManager premiumManager;
    private ArrayList<Tab> mTabList;
    private Tab mSelectedTab; //Tab seleccionat
    private CustomSearchView searchView;
    private List<String> filterLabels;
    private Group mGroup;
    private DaoSession mDaoSession;
    private Context mContext;
    private GroupTabGridViewController vGridCtrl;
    private GroupTabPlanningViewController vPlanningCtrl;
    private View vAnnotations;
    private View vResources;
    private View vCalendar;
    private View rootView;
    private int currentView;
    private View vAttendanceGroupBase;
    private int GROUP_ATTENDANCE_GROUP_BASE;
    private LayoutInflater layoutInflater;
    private final GroupDetailsFragment self;
    private VideoTutorialController videoTutorialController;

    private void redirectToStandardOrSkillsTabs(Boolean activateStandards, Boolean activateSkills, Boolean activateSpecificSkills) {
        if (activateSkills || activateSpecificSkills || activateStandards) {

            if (activateSkills) {
                DialogInterface.OnClickListener onConfirmListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == -1) {
                            setSpecialTabSelected(2);

                            DialogFragment nextFragment = StandardSkillGroupDlgFragment.newInstance(0,
                                    mGroup);
                            nextFragment.setShowsDialog(true);
                            nextFragment.setTargetFragment(self, 137);
                            nextFragment.show(getFragmentManager(), "StandardSkillGroupDlgFragment");
                        }
                    }
                };

                CustomAlertDialog mCustomAlertDialog = new CustomAlertDialog(self, onConfirmListener);
                mCustomAlertDialog.showConfirmDialog(getString(R.string.alert), getString(R.string.group_skills_configure));
            } else if (activateSpecificSkills) {
                DialogInterface.OnClickListener onConfirmListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == -1) {
                            setSpecialTabSelected(4);
                            DialogFragment nextFragment = StandardSkillGroupDlgFragment.newInstance(2,
                                    mGroup);
                            nextFragment.setShowsDialog(true);
                            nextFragment.setTargetFragment(self, 137);
                            nextFragment.show(getFragmentManager(), "StandardSkillGroupDlgFragment");
                        }
                    }
                };

                CustomAlertDialog mCustomAlertDialog = new CustomAlertDialog(self, onConfirmListener);
                mCustomAlertDialog.showConfirmDialog(getString(R.string.alert), getString(R.string.group_specific_skills_configure));
            } else {
                DialogInterface.OnClickListener onConfirmListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == -1) {
                            setSpecialTabSelected(3);
                            DialogFragment nextFragment = StandardSkillGroupDlgFragment.newInstance(1,
                                    mGroup);
                            nextFragment.setShowsDialog(true);
                            nextFragment.setTargetFragment(self, 137);
                            nextFragment.show(getFragmentManager(), "StandardSkillGroupDlgFragment");
                        }
                    }
                };

                CustomAlertDialog mCustomAlertDialog = new CustomAlertDialog(self, onConfirmListener);
                mCustomAlertDialog.showConfirmDialog(getString(R.string.alert), getString(R.string.group_standards_configure));
            }
        }
    }

    private Boolean isCurrentSubscriptionPlanPlus() {
        return this.premiumManager == null || this.premiumManager.isCurrentSubscriptionPlanPlus();
    }

    /**
     * Seteja la configuració de la SearchView.
     *
     * @param menu menu exposat.
     */
    private void initializeSearchView(Menu menu) {

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.action_filter);
        searchView = (CustomSearchView) searchMenuItem.getActionView();
        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        //SearchView
        final SearchViewFormatter searchViewFormatter = new SearchViewFormatter();

        searchViewFormatter
                .setSearchBackGroundResource(R.drawable.texfield_searchview_holo_light)
                .setSearchIconResource(R.drawable.ic_action_search, true, true)
                .setSearchTextColorResource(R.color.textcolor_white)
                .setSearchHintColorResource(R.color.gray_additio)
                .setSearchHintTextResource(R.string.search_hint)
                .setSearchCloseIconResource(R.drawable.ic_action_cancel)
                .setInputType(InputType.TYPE_TEXT_VARIATION_FILTER);

        searchViewFormatter.format(searchView);

        final WorkGroupChipEditText textView = (WorkGroupChipEditText) searchView.findViewById(R.id.chipView);


        if (!this.loginManager.userIsStarter()) {
            // set our adapter
            List<String> pharmacies = new ArrayList<>();
            List<WorkGroup> workGroupList = WorkGroup.getAllWorkGroupsFromGroup(mDaoSession, mGroup);
            for (WorkGroup workGroup : workGroupList) {
                pharmacies.add(workGroup.getTitle());
            }
            textView.setAdapter(new ArrayAdapter<String>(this.mContext, R.layout.chips_dropdown_work_group, R.id.work_group_name, pharmacies));
        }

        textView.setCreator(new SimpleChipCreator(false));
        textView.setOnFocusShrinkChips(true);
        textView.setText("");

        OnClickListener mSearchViewClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Actualitzar el text de la llista de WorkGroups en cada click.
                if (!loginManager.userIsStarter()) {
                    actualizeWorkGroupLabels(textView);
                }

                textView.requestFocus();
                final InputMethodManager keyboard = (InputMethodManager)
                        mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(textView, InputMethodManager.SHOW_IMPLICIT);
            }
        };

        textView.setOnClickListener(mSearchViewClickListener);
        textView.setOnChipDeleted(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Actualitzar el text de la llista de WorkGroups en esborrar un chip.
                if (!loginManager.userIsStarter()) {
                    actualizeWorkGroupLabels(textView);
                }

                filterLabels = textView.getLabels();
                refreshStudentsByFilter();
            }
        });

        searchView.setOnSearchClickListener(mSearchViewClickListener);
        textView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                textView.itemSelected(position);

                // Actualitzar el text de la llista de WorkGroups en seleccionar un element.
                if (!loginManager.userIsStarter()) {
                    actualizeWorkGroupLabels(textView);
                }

                filterLabels = textView.getLabels();
                refreshStudentsByFilter();

            }
        });
        textView.setOnChipCreated(new Runnable() {
            @Override
            public void run() {
                filterLabels = textView.getLabels();
                refreshStudentsByFilter();
            }
        });

        // Close button resets the filter
        int closeButtonId = this.searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
        ImageView searchCloseIcon = (ImageView) searchView.findViewById(closeButtonId);
        searchCloseIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetGroupFilter();
            }
        });
    }

    public void resetGroupFilter() {

        WorkGroupChipEditText textView = (WorkGroupChipEditText) searchView.findViewById(R.id.chipView);

        filterLabels.clear();
        searchView.setQuery("", false);

        if (vGridCtrl != null && vGridCtrl.getFilterQuery() != null) {
            vGridCtrl.setFilterQuery(null);
            vGridCtrl.refresh(true);
        }

        searchView.clearFocus();
        searchView.onActionViewCollapsed();
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        textView.setText("");

        if (vAttendanceGroupBase != null && vAttendanceGroupBase.isShown()) {
            initAttendanceGroupBase();
        }
        getActivity().invalidateOptionsMenu();
    }

    public void refreshStudentsByFilter() {
        if (vGridCtrl != null) {
            vGridCtrl.deselectAllStudentGroupRow();
            vGridCtrl.setFilterQuery((filterLabels.size() > 0) ? filterLabels : null);
            vGridCtrl.refresh(true);
        }
        if (vAttendanceGroupBase != null && vAttendanceGroupBase.isShown()) {
            initAttendanceGroupBase();
        }
    }

    private void initAttendanceGroupBase() {

        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isConnected()) {
            //no network
            CustomAlertDialog mCustomAlertDialog = new CustomAlertDialog(self, null);
            mCustomAlertDialog.showWarningDialog(getResources().getString(R.string.alert), getResources().getString(R.string.error_server));
        } else {
            if (vAttendanceGroupBase != null && vAttendanceGroupBase.getParent() != null) {
                ((ViewGroup) vAttendanceGroupBase.getParent()).removeAllViews();
            }


            if (vAttendanceGroupBase == null) {
                vAttendanceGroupBase = layoutInflater.inflate(R.layout.group_details_attendance_group_base_inflate, null);
            }

            String centersEndPoint = Helper.getCentersBaseUrl();
            String attendanceResource = "/groups/" + mGroup.getGuid() + "/attendance/" + new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            String filter = "";
            String idToken = "";
            int authType;
            if (this.filterLabels.size() > 0) {

                // class and work groups
                JSONArray jsonArrayClass = new JSONArray();
                JSONArray jsonArrayWorkGroup = new JSONArray();

                // fill the arrays
                for (String item : this.filterLabels) {
                    if (!item.contains(this.mContext.getString(R.string.txtGroup) + ": ")) {
                        // class
                        jsonArrayClass.put(item);
                    } else {
                        // work group
                        String groupTitle = item.replaceAll(this.mContext.getString(R.string.txtGroup) + ": ", "");

                        String workGroupUUID = null;
                        List<WorkGroup> workGroups = WorkGroup.getAllWorkGroupsFromGroup(this.mDaoSession, this.mGroup);
                        for (WorkGroup workGroup : workGroups) {
                            if (workGroup.getTitle().equals(groupTitle)) {
                                workGroupUUID = workGroup.getGuid();
                                break;
                            }
                        }

                        if (workGroupUUID != null) {
                            jsonArrayWorkGroup.put(workGroupUUID);
                        }
                    }
                }

                // initialize the json object
                JSONObject jsonBody = new JSONObject();
                try {
                    jsonBody.put("students", jsonArrayClass);
                    jsonBody.put("workGroups", jsonArrayWorkGroup);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                byte[] data = new byte[0];
                try {
                    data = jsonBody.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                //filtro en Base64
                String base64FilterJson = Base64.encodeToString(data, Base64.DEFAULT);
                if (base64FilterJson != null) {
                    filter = "?filter=" + base64FilterJson;
                }
            }

            if (loginManager.isLoggedWithSocialAccount()) {
                idToken = this.loginManager.getCurrentUserIdToken();
                authType = 1;
            } else {
                String userAppId = loginManager.getCurrentUserEmail() + ":" + loginManager.getCurrentUserPassword();
                try {
                    byte[] userAppIdArray = userAppId.getBytes("UTF-8");
                    idToken = Base64.encodeToString(userAppIdArray, Base64.DEFAULT);
                    idToken = idToken.replace(System.getProperty("line.separator"), "");
                } catch (UnsupportedEncodingException e) {
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().log("STUDENT_DLG_FRAGMENT");
                    }
                }
                authType = 0;
            }

            String url = centersEndPoint + "access/device" + "?" + "appid" + "=" + idToken + "&" + "auth_type" + "=" + authType + "&" + "r" + "=" + attendanceResource + filter;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                final String urlRedirect = url;
                DialogInterface.OnClickListener onConfirmListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == -1) {
                            Uri webpage = Uri.parse(urlRedirect);
                            Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
                            startActivity(myIntent);
                        }
                    }
                };

                CustomAlertDialog mCustomAlertDialog = new CustomAlertDialog(self, onConfirmListener);
                mCustomAlertDialog.showConfirmDialogCustom(getString(R.string.alert), getString(R.string.min_version_web_view), getString(R.string.group_list_archiveAlert_button), getString(R.string.cancel));
            } else {
                WebView webView = vAttendanceGroupBase.findViewById(R.id.webView);

                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setAllowContentAccess(true);
                webSettings.setBuiltInZoomControls(true);
                webSettings.setDisplayZoomControls(false);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setUseWideViewPort(true);
                webSettings.setAppCacheEnabled(false);

                webView.setWebViewClient(new WebViewClient() {
                    private ProgressDialog progressDialog;

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {

                        try {
                            progressDialog = new ProgressDialog(mContext, R.style.ProgressDialog);
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.setCancelable(false);
                            progressDialog.setMessage(getString(R.string.loading));
                            progressDialog.show();
                        } catch (Exception ignored) {
                        }

                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }


                });

                rlContent.removeAllViews();
                rlContent.addView(vAttendanceGroupBase);
                currentView = GROUP_ATTENDANCE_GROUP_BASE;

                webView.loadUrl(url);
                CountlyManager.getInstance().trackEvent("attendance_opened");
                this.videoTutorialController = rootView.findViewById(R.id.video_tutorial_view);
                this.videoTutorialController.setType(2);

                if (mGroup.getStudentGroupList().size() == 0) {
                    this.videoTutorialController.show();
                } else {
                    this.videoTutorialController.hideVideo();
                }
            }
        }


    }

    /**
     * Actualitza les vistes amb les workroups
     *
     * @param chipView vista a actualitzar
     */
    public void actualizeWorkGroupLabels(WorkGroupChipEditText chipView) {
        // Actualitzar el label dels grups de treball si existeixen:
        List<String> pharmacies = new ArrayList<>();
        List<String> workGroupsAlreadyAdded = chipView.getLabels();
        List<WorkGroup> workGroupList = WorkGroup.getAllWorkGroupsFromGroup(mDaoSession, mGroup);
        for (WorkGroup workGroup : workGroupList) {
            if (!workGroupsAlreadyAdded.contains(mContext.getString(R.string.txtGroup) + ": " + workGroup.getTitle())) {
                pharmacies.add(workGroup.getTitle());
            }
        }
        // set our adapter
        chipView.setAdapter(new ArrayAdapter<String>(this.mContext, R.layout.chips_dropdown_work_group, R.id.work_group_name, pharmacies));
    }

    private Tab getCurrentTab() {
        Tab mTab = null;
        if (mSelectedTab != null) {
            mTab = mSelectedTab;
        } else {
            for (Tab tab : mTabList) {
                if (tab.getIsSelected() != null && tab.getIsSelected()) {
                    mTab = tab;
                    break;
                }
            }
        }
        return mTab;
    }

    private void selectTabView(Integer viewIndex) {
        ArrayList<Tab> mTabListCopy = new ArrayList<>(mTabList);

        for (Tab tab : mTabListCopy) {
            if (tab != null)
                tab.setTabSelected(false);
        }
        Tab tab = Tab.getTabByIndex(mTabListCopy, viewIndex);

        if (tab != null) {
            tab.setTabSelected(true);
            mSelectedTab = tab;
            switch (tab.getPosition()) {
                case 1003:
                    if (currentView != 1) {
                        rlContent.removeAllViews();
                        rlContent.addView(vAnnotations);
                        currentView = 1;
                    }
                    break;
                case 1004:
                    if (currentView != 2) {
                        rlContent.removeAllViews();
                        rlContent.addView(vCalendar);
                        currentView = 2;
                    }
                    break;
                case 1002:
                    if (currentView != 3) {
                        rlContent.removeAllViews();
                        if (vPlanningCtrl != null)
                            rlContent.addView(vPlanningCtrl);
                        currentView = 3;
                    }
                    break;
                case 1005:
                    if (currentView != 4) {
                        rlContent.removeAllViews();
                        rlContent.addView(vResources);
                        currentView = 4;
                    }
                    break;
                default:
                    if (currentView != 0) {
                        rlContent.removeAllViews();
                        rlContent.addView(vGridCtrl);
                        currentView = 0;
                    }
                    vGridCtrl.setTab(mSelectedTab);
                    vGridCtrl.onSelectTabView();
                    break;
            }

        }
    }

    public void selectTabViewByTab(final Tab tab) {
        Optional<Tab> myTab = Iterables.tryFind(this.mTabList,
                new Predicate<Tab>() {
                    @Override
                    public boolean apply(Tab workGroup) {
                        return workGroup.getId() != null && workGroup.getId().equals(tab.getId());
                    }
                });

        if (myTab.isPresent()) {
            this.selectTab(myTab.get().getIndex(), true);
        }
    }

    private void selectTab(Integer position) {
        this.selectTab(position, false);
    }

    private void selectTab(Integer position, Boolean forceChange) {
        this.selectTab(position, forceChange, true);
    }


}
