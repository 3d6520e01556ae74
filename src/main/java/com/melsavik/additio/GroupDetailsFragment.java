/*
 * Shows one group's workspace: grid tabs of students and columns, plus built-in annotations,
 * calendar week, resources, planning and web attendance views, one at a time inside rlContent.
 * reloadTabViews rebuilds the tab list from the database and gives every tab an index, and
 * selectTab turns an index into the matching view while keeping mSelectedTab and currentView in
 * step. Dialogs opened from menus, lists and buttons report back through onActivityResult by
 * request code, which first goes to the active grid or planning controller and otherwise to a
 * switch that writes to the database and refreshes the affected view. Slow work such as loading
 * files, loading week events, undo and redo, message sends and structure import runs in
 * AdditioAsyncTask, which shows a progress dialog and updates the views in onPostExecute. The
 * options menu and the action bar are rebuilt from the group's flags and the login state each time
 * the menu is invalidated.
 */
package com.melsavik.additio;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.recyclerview.widget.RecyclerView;
import butterknife.BindView;
import butterknife.ButterKnife;
import com.melsavik.adapter.CalendarEventItems;
import com.melsavik.adapter.FolderListAdapter;
import com.melsavik.controllers.FloatingAddButtonController;
import com.melsavik.controllers.GroupTabGridViewController;
import com.melsavik.controllers.GroupTabPlanningViewController;
import com.melsavik.controllers.VideoTutorialController;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.AdditioLabelsTextView;
import com.melsavik.custom.CustomSearchView;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FolderItem;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.CountlyManager;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.domain.PremiumManager;
import com.melsavik.helper.CommandStackManager;
import com.melsavik.helper.Helper;
import com.melsavik.helper.ViewHelper;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Event;
import com.melsavik.model.File;
import com.melsavik.model.Folder;
import com.melsavik.model.Group;
import com.melsavik.model.Note;
import com.melsavik.model.Settings;
import com.melsavik.model.Student;
import com.melsavik.model.Tab;
import com.melsavik.widgets.ActionBarView;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import androidx.core.content.FileProvider;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.dialog.share.ShareStructureCodeDlgFragment;
import com.melsavik.domain.Constants;
import com.melsavik.domain.FileManager;
import com.melsavik.domain.PermissionRequestCode;
import com.melsavik.helper.AttachFilesHelper;
import com.melsavik.helper.PopUpMenuHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.Date;
import android.os.Build;
import androidx.fragment.app.DialogFragment;
import com.melsavik.custom.FloatingAddButtonOptionView;
import com.melsavik.dialog.ChangeMinSDKDialogFragment;
import com.melsavik.dialog.CollaborateInfoDlgFragment;
import com.melsavik.dialog.ContactWithDlgFragment;
import com.melsavik.dialog.EdVoiceSendDlgFragment;
import com.melsavik.dialog.ExportDlgFragment;
import com.melsavik.dialog.GroupCopyStructureDlgFragment;
import com.melsavik.dialog.GroupDlgFragment;
import com.melsavik.dialog.HelpDlgFragment;
import com.melsavik.dialog.ImportInfoDlgFragment;
import com.melsavik.dialog.SchoolInfoDlgFragment;
import com.melsavik.dialog.ShareGroupDlgFragment;
import com.melsavik.dialog.ShowWorkGroupsDlgFragment;
import com.melsavik.dialog.SortDlgFragment;
import com.melsavik.dialog.share.ImportStructureGroupDlgFragment;
import com.melsavik.helper.StarterLimitationsHelper;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.text.InputType;
import android.util.Base64;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import com.melsavik.custom.SearchViewFormatter;
import com.melsavik.custom.WorkGroupChipEditText;
import com.melsavik.dialog.standardskill.StandardSkillGroupDlgFragment;
import com.melsavik.model.WorkGroup;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import de.pecheur.chips.SimpleChipCreator;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.RelativeLayout;
import com.melsavik.adapter.AnnotationListItem;
import com.melsavik.helper.ViewAttachedToActivity;
import com.melsavik.helper.ViewAttachedToFragment;
import com.melsavik.helper.magicbox.MagicBoxService;
import com.google.common.collect.Collections2;
import android.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;
import com.melsavik.adapter.FileListItem;
import com.melsavik.dialog.DatePickerDlgFragment;
import com.melsavik.dialog.EventDlgFragment;
import com.melsavik.helper.FileHelper;
import com.melsavik.model.FileRelation;
import java.util.Calendar;
import android.app.ActionBar;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.Pair;
import com.melsavik.dialog.ActionBarDropDownDlgFragment;
import com.melsavik.dialog.SeatingPlanDlgFragment;
import com.melsavik.dialog.StudentRandomDlgFragment;
import com.melsavik.dialog.TabDlgFragment;
import com.melsavik.dialog.share.ShareStructureGroupDlgFragment;
import com.melsavik.helper.magicbox.MagicBoxType;
import android.Manifest;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import com.melsavik.dialog.FileListDlgFragment;
import com.melsavik.dialog.FileNameDlgFragment;
import com.melsavik.dialog.FolderSelectorDlgFragment;
import com.melsavik.dialog.StudentDlgFragment;
import com.melsavik.dialog.StudentImportDlgFragment;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.model.FileDao;
import com.melsavik.model.Label;
import com.google.common.base.Function;
import de.pecheur.chips.BaseChip;
import de.pecheur.chips.ChipEditTextView;
import de.pecheur.chips.SimpleChip;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.Toast;
import com.melsavik.adapter.CalendarPlannerAdapter;
import com.melsavik.adapter.WeekSectionRecycleViewAdapter;
import com.melsavik.dialog.AnnotationDlgFragment;
import com.melsavik.dialog.PlanningPreviewDlgFragment;
import com.melsavik.helper.communications.SendEdvoiceEventCaller;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.EventDao;
import com.melsavik.model.GroupLessons;
import com.melsavik.model.StudentGroup;
import com.melsavik.synchronization.EdvoiceSendDocumentBodyData;
import com.melsavik.synchronization.EdvoiceSendEventBodyData;
import com.melsavik.synchronization.EdvoiceSendMarkBodyData;
import com.melsavik.synchronization.EdvoiceSendMessageBodyData;
import com.melsavik.synchronization.EdvoiceSendRubricBodyData;
import de.greenrobot.dao.query.QueryBuilder;
import com.melsavik.helper.ShareStructureHelper;
import com.melsavik.synchronization.EdvoiceConnector;
import com.melsavik.synchronization.EdvoiceConnectorResponse;
import com.melsavik.synchronization.RestError;
import com.melsavik.synchronization.SynchronizationManager;
import retrofit.RetrofitError;


/**
 * Holds the state shared by all tab views: the group, both tab lists, the selected tab, the lazily
 * built content views and the folder and file lists that the annotations and resources tabs fill.
 * Each content view is created on first use and reused, and before it is added again it is
 * detached from its old parent.
 */
public class GroupDetailsFragment extends AdditioFragment {


    /**
     * Minimum interval handed to the two DebouncedOnClickListener fields below. The search-cancel
     * listeners of the resources and annotations tabs use
     * Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS instead.
     */
    private final int GROUP_DETAILS_TIME_BETWEEN_CLICKS = 999;
    /**
     * Tab.getPosition values that mark built-in tabs: 1000 add, 1002 planning, 1003 annotations,
     * 1004 calendar, 1005 resources. Attendance uses the literal 1001 in initializeGroupTabViews,
     * selectTab and initVideoTutorial. Any other position belongs to a grid tab, so every switch
     * on position sends grid tabs to its default branch.
     */
    private final int TABS_DEFAULT_ADD_POSITION = 1000;
    private final int TABS_DEFAULT_PLANNING_POSITION = 1002;
    private final int TABS_DEFAULT_ANNOTATIONS_POSITION = 1003;
    private final int TABS_DEFAULT_CALENDAR_POSITION = 1004;
    private final int TABS_DEFAULT_RESOURCES_POSITION = 1005;

    /**
     * Values of currentView, naming the kind of view that rlContent holds. selectTabView compares
     * against them so it swaps the content only when the kind changes, and each select...Tab
     * method sets the matching value after adding its view.
     */
    private final int GROUP_DETAILS_GRID = 0;
    private final int GROUP_DETAILS_ANNOTATIONS = 1;
    private final int GROUP_DETAILS_CALENDAR = 2;
    private final int GROUP_DETAILS_PLANNING = 3;
    private final int GROUP_DETAILS_RESOURCES = 4;
    /**
     * Set as currentView by initAttendanceGroupBase once the web attendance view fills rlContent.
     * Because it differs from all four constants above, the next selectTabView of any tab replaces
     * the content.
     */
    private int GROUP_ATTENDANCE_GROUP_BASE = 5;

    /**
     * Milliseconds showAlert waits before hiding its banner; 5000 gives five seconds.
     */
    private final long INTERVAL_ALERT = 5000;

    /**
     * Group shown here, read from the Group argument or created empty in onCreate. reloadTabViews,
     * refreshSpecialTabs, updateLastOpened and fillNoteItemsFromGroup check isAttachedInDAO first,
     * so an unsaved group gives no tabs and no notes.
     */
    private Group mGroup;

    /**
     * Reference to the fragment that inner anonymous classes can pass where this would mean the
     * inner object.
     */
    private final GroupDetailsFragment self = this;

    private View rootView;

    /**
     * Kept from onCreateView because the annotations, calendar, resources and attendance views are
     * inflated later, on their first selection.
     */
    private LayoutInflater layoutInflater;

    /**
     * Grid tabs of the group in display order. reloadTabViews clears it and then replaces it with
     * a new list whose indexes run 0..n-1, so other code should not keep references to the old
     * list object.
     */
    private ArrayList<Tab> mTabList = new ArrayList<>();

    /**
     * Replaced by a new ActionBarView on every updateActionBarView call.
     */
    private ActionBarView actionBarView;

    /**
     * Filled by ButterKnife.bind in onCreateView; rlContent has no other assignment, so every
     * select...Tab method depends on that binding.
     */
    @BindView(R.id.layout_details)
    ViewGroup fragmentContainer;

    @BindView(R.id.floating_add_button)
    FloatingAddButtonController fabController;

    @BindView(R.id.rl_content)
    ViewGroup rlContent;

    /**
     * layoutList is set by updateResources and searched by onConfigurationChanged. folderListView
     * is reassigned by both updateAnnotations and updateResources, so it points at the list of
     * whichever tab was set up last.
     */
    private LinearLayout layoutList;
    private RecyclerView folderListView;

    /**
     * Start of the week shown by the calendar tab. It is created anew by selectCalendarTab, moved
     * by setNextWeek, setPreviousWeek and the date picker result, and read by loadWeekCalendar.
     */
    private GregorianCalendar weekCalendar;
    /**
     * The three calendar settings are read once in onCreateView; a setting changed later takes
     * effect only when the view is created again.
     */
    private boolean startOnMonday;
    private boolean hideDaysWithoutEvents;
    private boolean hideWeekends;

    /**
     * Files related to the group. reloadResources writes it on its background thread and reads it
     * in onPostExecute; actionLinkFile passes it to the link dialog.
     */
    private List<File> files;

    private View vResources;
    /**
     * Notes listed in the annotations tab, rebuilt by fillNoteItemsFromGroup. The search predicate
     * accepts only notes contained here.
     */
    private List<Note> annotations;

    private View vAnnotations;
    private View vCalendar;
    private View vAttendanceGroupBase;
    private RecyclerView calendarListView;

    /**
     * Items of one day of the calendar week; loadWeekCalendar replaces it once per day while
     * building sections.
     */
    private ArrayList<CalendarEventItems> calendarListItems;

    /**
     * One list of events per displayed day, in day order. Reset in onPreExecute of
     * loadWeekCalendar and filled on its background thread.
     */
    private List<List<Event>> eventsWeek;

    /**
     * Search view from the options menu. initializeSearchView reassigns it every time the menu is
     * created, and resetGroupFilter reads it.
     */
    private CustomSearchView searchView;

    private EditText edtSearch;
    private TypefaceTextView txtSearchCancel;
    private TypefaceTextView txtAnnotationsSearchCancel;

    private AdditioLabelsTextView mChipEditTextView;

    /**
     * Title of the calendar tab. refreshWeek writes it, so refreshWeek needs selectCalendarTab to
     * have run first; refreshPlanification guards on vCalendar for that reason.
     */
    private TypefaceTextView txtTitleDatePlanner;

    /**
     * Both controllers are created on first selection of their tab and reused afterwards. Several
     * callers check vGridCtrl for null because no grid tab may have been shown yet.
     */
    private GroupTabPlanningViewController vPlanningCtrl;

    private GroupTabGridViewController vGridCtrl;
    /**
     * Starts as grid even though rlContent is empty at first; selectColumnConfigTab adds the grid
     * explicitly rather than relying on this value.
     */
    private int currentView = GROUP_DETAILS_GRID;
    /**
     * Layout params of the calendar's main view, kept by selectCalendarTab so
     * onConfigurationChanged can resize the planner without re-inflating it.
     */
    private LinearLayout.LayoutParams paramsPlanner;

    private LoginAndLicenseManager loginManager;
    private PremiumManager premiumManager;
    private CommandStackManager commandStackManager;

    /**
     * Built-in tabs: attendance, and for Plus or starter users annotations, calendar and
     * resources, plus planner entries that updateActionBarActions and getOthersActions append.
     * reloadTabViews numbers them after the grid tabs, so one index space covers both lists and
     * selectTab searches both.
     */
    private final ArrayList<Tab> mDefaultTabList = new ArrayList<>();

    /**
     * Toggled by the two checkable menu items; onCreateOptionsMenu restores their checked state
     * from these values.
     */
    private Boolean showHiddenTabs = false;
    private  Boolean showHiddenColumns = false;

    /**
     * Chip labels currently in the search view. Labels for work groups begin with the txtGroup
     * string and ": "; the others are treated as student names by initAttendanceGroupBase.
     */
    private List<String> filterLabels = new ArrayList<>();

    /**
     * Folders shown by whichever list was filled last: fillNoteItemsFromGroup and reloadResources
     * both clear and refill it. The two search watchers filter only the folders found here.
     */
    ArrayList<Folder> folders = new ArrayList<>();

    /**
     * Top-level rows of the current list: folder headers sorted by folder position, followed by
     * loose items. Shared by the annotations and resources tabs, both of which clear it before
     * refilling.
     */
    private final ArrayList<FolderItem> listFolderItems = new ArrayList<>();
    /**
     * Children of each folder header in the annotations list, keyed by the Folder object.
     */
    private final Map<Folder, ArrayList<FolderItem>> mapAnnotationsFolded = new HashMap<>();
    /**
     * Notes without a folder, kept so the annotations search can filter them separately.
     */
    private final ArrayList<Note> annotationsWithoutFolder= new ArrayList<>();

    private FolderListAdapter folderListAdapter;

    /**
     * Popup-menu callback built by updateResources; every resources adapter gets it, including the
     * filtered ones made while searching.
     */
    private FolderListAdapter.ActionsCallback fileActions;
    /**
     * Children of each folder header in the resources list, keyed by the Folder object.
     */
    private final Map<Folder, ArrayList<FolderItem>> mapFilesFolded = new HashMap<>();
    private final ArrayList<File> filesWithoutFolder = new ArrayList<>();

    /**
     * Path returned by AttachFilesHelper.takePicture; request 88 turns it into a content URI and
     * then deletes the file.
     */
    private String currentImageCapturePath;
    /**
     * Read from the arguments in onCreate and passed by refresh(true) to
     * redirectToStandardOrSkillsTabs.
     */
    private boolean initWithStandardsEnabled = false;
    private boolean initWithSkillsEnabled = false;
    private boolean initWithSpecificSkillsEnabled = false;

    /**
     * Set by selectTab: search for any grid tab, magic box only for plain grid tabs.
     * onCreateOptionsMenu and getOthersActions read them.
     */
    private boolean menuOptionSearchVisible = false;
    private boolean menuOptionMagicBoxVisible = false;

    /**
     * While true, closing a context menu keeps the selected grid rows; deselectAllCells resets it.
     */
    private boolean showSelectedCells = false;

    private Context mContext;

    private Resources mResources;

    private VideoTutorialController videoTutorialController;

    private DaoSession mDaoSession;
    /**
     * Tab last selected by selectTab or selectTabView. getCurrentTab prefers it over the selected
     * flags in mTabList.
     */
    private Tab mSelectedTab;

    /**
     * Shared by the attendance, annotations, calendar and resources options of the floating
     * button. The clicked view's background carries the tab index that reloadTabViews stored in
     * its tag.
     */
    public DebouncedOnClickListener tabOnClickListener = new DebouncedOnClickListener(GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
        @Override
        public void onDebouncedClick(View v) {


            // Any selected grid rows are cleared before switching tabs so no selection carries
            // over.
            if (vGridCtrl != null) {
                vGridCtrl.deselectAllStudentGroupRow();
            }

            // The switch below tests the position of the tab that is current now, not of the
            // clicked one; with no current tab, tabPos stays 0 and the default branch runs.
            Tab selectedTab = getCurrentTab();
            int tabPos = 0;
            if(selectedTab != null){
                tabPos = selectedTab.getPosition();
            }

            ImageView background = v.findViewById(R.id.background);

            // Coming from a built-in tab, selection goes through selectTab(index), which passes
            // updateGroupDetails false and keepModifications true.
            switch (tabPos) {
                case TABS_DEFAULT_CALENDAR_POSITION:
                case TABS_DEFAULT_ANNOTATIONS_POSITION:
                case TABS_DEFAULT_PLANNING_POSITION:
                case TABS_DEFAULT_RESOURCES_POSITION:
                    selectTab((Integer) background.getTag());
                    break;
                default:
                    // Coming from a grid tab, the click is ignored while the grid controller
                    // reports busy or the clicked view has no background.
                    if(vGridCtrl != null && vGridCtrl.isBusy() || background == null){
                        break;
                    }

                    // updateGroupDetails false means a click on the tab that is already current
                    // only refreshes the menu; keepModifications false is handed to the grid
                    // refresh when a grid tab is selected.
                    selectTab((Integer) background.getTag(),false, false);
                    CountlyManager.getInstance().trackEvent("attendance_old_opened");
                    break;

            }

            // Runs after either branch of the switch, including the ones that skip selection.
            fabController.changeFolded();


        }
    };

    /**
     * Used instead of tabOnClickListener for the attendance option when a student in the group has
     * a base id; it opens the web attendance page rather than a local tab.
     */
    public DebouncedOnClickListener attendanceGroupBaseOnClickListener = new DebouncedOnClickListener(GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
        @Override
        public void onDebouncedClick(View v) {

            updateActionBarView();


            fabController.changeFolded();

            // Runs after the action bar and floating button updates, so the web view replaces the
            // content last.
            initAttendanceGroupBase();

        }
    };

    /**
     * Public no-argument constructor needed by the fragment framework to re-create the fragment;
     * data arrives through the arguments bundle.
     */
    public GroupDetailsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Absent arguments leave every flag false and mGroup null, which the fallback below
        // replaces.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("Group")) {
                mGroup = (Group) args.getSerializable("Group");
            }

            // A flag is true only when its key is present and holds true.
            initWithStandardsEnabled = args.containsKey("standardsEnabled") && args.getBoolean("standardsEnabled");
            initWithSkillsEnabled = args.containsKey("skillsEnabled") && args.getBoolean("skillsEnabled");
            initWithSpecificSkillsEnabled = args.containsKey("specificSkillsEnabled") && args.getBoolean("specificSkillsEnabled");

            // A tab passed in selecTab becomes mSelectedTab, so the first refresh(true) selects it
            // instead of the first tab.
            if (args.containsKey("selecTab")) {
                mSelectedTab = (Tab) args.getSerializable("selecTab");
            }
        }

        // An empty Group keeps later calls from failing on null; methods that read stored data
        // check isAttachedInDAO and do nothing for it.
        if (mGroup == null) {
            mGroup = new Group();
        }

        // The instance survives activity re-creation, so the lazily built controllers and views
        // are reused when onCreateView runs again.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater is kept because the other tab views are inflated later, on first selection.
        layoutInflater = inflater;
        rootView = inflater.inflate(R.layout.fragment_group_details, container, false);

        mContext = getContext();
        mResources = getResources();
        AppCommons appCommons = (AppCommons) mContext.getApplicationContext();
        mDaoSession = appCommons.getDaoSession();
        loginManager = LoginAndLicenseManager.getInstance();
        premiumManager = appCommons.getPremiumManager();

        // Each setting is stored as text; only the exact value true counts, so a missing or
        // different value reads as false.
        startOnMonday = "true".equals(Settings.getMondayFirstWeekDay(mDaoSession).getValue());
        hideDaysWithoutEvents = "true".equals(Settings.getHidePlannerDaysWithoutEvents(mDaoSession).getValue());
        hideWeekends = "true".equals(Settings.getHideWeekends(mDaoSession).getValue());

        commandStackManager = appCommons.getCommandStackManager();

        // Lets this fragment add items to the options menu through onCreateOptionsMenu.
        setHasOptionsMenu(true);
        // Binding has to come before initializeViews and before any tab selection, because
        // rlContent is assigned only here.
        ButterKnife.bind(self, rootView);

        // Builds the floating button options and the built-in tabs before updateActionBarView
        // appends its planner tab to mDefaultTabList.
        initializeViews(rootView);
        // Saves the last-opened time before the view is shown; failures are only logged.
        updateLastOpened();
        updateActionBarView();

        CountlyManager.getInstance().trackEvent("gradebook_opened");

        // A Student argument opens that student's dialog straight away, with request code 20.
        if (getArguments() != null && getArguments().containsKey("Student")) {
            Student student = (Student) getArguments().getSerializable("Student");
            showStudentDialog(student.getId(), 20);
        }

        // Posted so refresh(true) runs only once the view is attached, when rlContent, the
        // activity and the menu are ready for tab selection.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                refresh(true);
            }
        });

        // Shown before the view is returned; it appears at most once while the AppCommons flag
        // stays set.
        showChangeMinSDKDialogFragment();

        ((MainActivity) getActivity()).logAnalyticsEvent("group_open", null);

        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateActionBarView();

        // Both values are read once for the planner resize below.
        int smallestScreenWidth = Helper.getSmallestScreenWidth(mContext);
        boolean isTablet = ((AppCommons) mContext.getApplicationContext()).getIsTablet();

        // resize the planner to the new orientation
        if (paramsPlanner != null) {
            // The planner is resized only if the calendar tab was built, since paramsPlanner is
            // set in selectCalendarTab.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape planner width comes from the smallest screen side. Tablets use 95%
                // (600 gives 570) and phones 120% (400 gives 480), as in the calendar tab.
                paramsPlanner.width = isTablet ? (int) (smallestScreenWidth * 0.95F) : (int) (smallestScreenWidth * 1.2F);
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                paramsPlanner.width = smallestScreenWidth;
            }
        }

        // drop the alphabet track view from the list, if present
        if (vResources != null && layoutList != null) {
            // Only the first child tagged ALPHABET_TRACK_TAG is removed; the return then ends the
            // method, which is safe because nothing follows the loop.
            for (int i = 0; i < layoutList.getChildCount(); i++) {
                View child = layoutList.getChildAt(i);
                // The tag is cast to Integer, so a child whose non-null tag is not an Integer
                // would throw here.
                if (child.getTag() != null && (Integer) child.getTag() == ViewHelper.ALPHABET_TRACK_TAG) {
                    layoutList.removeView(child);
                    return;
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Crashlytics gets a breadcrumb for each result outside development mode.
        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("GroupDetailsFragment");
        }

        // result tells whether a tab controller consumed the result; only unconsumed results reach
        // the switch on request codes below.
        boolean result = false;
        if (mSelectedTab != null) {
            // With no selected tab neither controller is asked and the switch below always runs.
            switch (mSelectedTab.getPosition()) {
            case TABS_DEFAULT_PLANNING_POSITION:
                result = this.vPlanningCtrl.handleResult(requestCode, resultCode, data);
                break;

            // Tab positions whose results are handled by neither controller
            case TABS_DEFAULT_ADD_POSITION:
                break;

            case TABS_DEFAULT_ANNOTATIONS_POSITION:
                break;
            case TABS_DEFAULT_CALENDAR_POSITION:
                break;
            case TABS_DEFAULT_RESOURCES_POSITION:
                break;
            default:
                // Any position that is not built-in is a grid tab, so the grid controller sees the
                // result first.
                result = this.vGridCtrl.handleResult(requestCode, resultCode, data);
                break;
            }
        }

        // Request codes are matched to the dialogs opened in this fragment: 1 group editor, 5 new
        // tab, 6 tab editor, 28 sort, 44 copy tabs, 32 event, 50 and 52 note editors, 72 date
        // picker, 84 link files, 86 file name, 96 seating plan, 115 share structure, 116 import
        // structure, 131 and 141 info dialogs, 224 folder selector.
        if (!result) {
            switch (requestCode) {
                // onGroupUpdated handles a null intent or missing extras by doing nothing.
                case 1: // Group edited
                    this.onGroupUpdated(data);
                    break;
                // A new tab is recorded as an undoable command and selected only if it is visible
                // under the current hidden-tabs setting.
                case 5: // Add new tab
                    if (resultCode == Activity.RESULT_OK) {
                        if (data.getExtras().containsKey("Tab")) {

                            if (!Constants.DEVELOPMENT_MODE) {
                                FirebaseCrashlytics.getInstance().log("TAB_DIALOG_FRAGMENT");
                            }

                            // The tab list is reloaded before looking at the new tab, so it
                            // already appears in mTabList with its final index.
                            Tab tab = (Tab) data.getExtras().get("Tab");
                            if (tab != null) {
                                this.reloadTabViews();

                                // Command type 10 records the creation with the tab id as
                                // description; a tab without id is not recorded.
                                if (tab.getId() != null) {
                                    this.addCommand(10, null, null,
                                                    tab.getId().toString());
                                }

                                // Only the tab whose index matches is flagged, then selectTab with
                                // force true rebuilds the view even if that index was already
                                // current.
                                if (!tab.isHidden() || this.showHiddenTabs) {
                                    // Select selected tab
                                    for (Tab _tab : mTabList) {
                                        _tab.setTabSelected(_tab.getIndex().equals(tab.getIndex()));
                                    }
                                    this.selectTab(tab.getIndex(), true);
                                }
                            }
                        }
                    }
                    break;
                // A null Tab extra means the tab was deleted; a non-null one means it was updated.
                case 6: // Tab updated or deleted
                    if (resultCode == Activity.RESULT_OK) {

                        if (data.getExtras().containsKey("Tab")) {

                            if (!Constants.DEVELOPMENT_MODE) {
                                FirebaseCrashlytics.getInstance().log("TAB_DIALOG_FRAGMENT_UPDATE");
                            }

                            Tab tab = (Tab) data.getExtras().get("Tab");
                            // Deletion path: the deleted tab may have been the selected one, so
                            // mSelectedTab is rechecked against the reloaded group tabs.
                            if (tab == null) {
                                if (mSelectedTab != null) {

                                    // Clears the cached tab list so getTabList below reloads from
                                    // the database without the deleted tab.
                                    mGroup.resetTabList();

                                    // Register command
                                    if (data.getExtras().containsKey("TabDeleted") &&
                                        data.getExtras().get("TabDeleted") != null) {
                                        Tab deletedTab = (Tab) data
                                                .getExtras()
                                                .get("TabDeleted");
                                        // Command type 11 is recorded only when both TabDeleted
                                        // and ColumnConfigs are present; the column configs travel
                                        // in the reverse-command map, keyed ColumnConfigs.
                                        if (data
                                                .getExtras()
                                                .containsKey("ColumnConfigs")) {
                                            List columnConfigs = (List) data
                                                    .getExtras()
                                                    .get("ColumnConfigs");
                                            Map<String, Object> reverseComctx = new HashMap<>();
                                            reverseComctx.put("ColumnConfigs", columnConfigs);

                                            addCommand(11,
                                                       reverseComctx,
                                                       null,
                                                       deletedTab.getId().toString());
                                        }
                                    }

                                    // Check deleted tab
                                    try {
                                        // When the selected tab is no longer in the group,
                                        // mSelectedTab becomes null so getCurrentTab falls back to
                                        // the selected flags; otherwise it is refreshed from the
                                        // database.
                                        Tab entity = Tab.getEntityFromIterableById(
                                                mGroup.getTabList(),
                                                mSelectedTab.getId());
                                        if (entity == null) {
                                            mSelectedTab = null;
                                        } else {
                                            mSelectedTab.refresh();
                                        }
                                    } catch (Exception e) {
                                        if (!Constants.DEVELOPMENT_MODE) {
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }

                                }

                                // After a deletion the first grid tab is selected, or index 1 of
                                // the combined numbering when no grid tab is left, which is the
                                // second entry of mDefaultTabList.
                                this.reloadTabViews();

                                if (mTabList.size() > 0) {
                                    selectTab(0, true);
                                } else {
                                    selectTab(1, true);
                                }

                            } else { // update tab

                                // Update path: tabs are reloaded first so titles, hidden state and
                                // indexes are current before reselecting.
                                this.reloadTabViews();

                                // getCurrentTab returns mSelectedTab when set, so this is usually
                                // the tab that was shown before the dialog.
                                Tab selTab = this.getCurrentTab();
                                if (selTab != null && selTab.getId() != null) {
                                    // Only when the updated tab is the shown one does the grid get
                                    // onTabViewUpdated; for another tab the selection flags are
                                    // just restored.
                                    if (selTab.getId().equals(tab.getId())) {
                                        if (this.showHiddenTabs || !selTab.isHidden()) {
                                            this.selectTabView(selTab.getIndex());
                                            if (this.vGridCtrl != null) {
                                                this.vGridCtrl.onTabViewUpdated(tab);
                                            }
                                        } else { // selTab.isHidden && !showHiddenTabs
                                            // The shown tab was just hidden while hidden tabs are
                                            // not displayed, so selection moves to the first tab,
                                            // or index 1 if there are no grid tabs.
                                            this.selectTab(mTabList.size() > 0 ? 0 : 1, true);
                                        }
                                    } else {
                                        // Passing an Integer picks the selectTabView overload that
                                        // also swaps the content view and updates the grid.
                                        this.selectTabView(selTab.getIndex());
                                    }
                                } else if (selTab != null) {
                                    this.selectTabView(selTab.getIndex());
                                }
                            }
                        }
                    }
                    break;

                // Rows are deselected in every case, even when the sort dialog returned nothing.
                case 28: // Tabs sorted
                    if (data != null && data.getExtras() != null) {

                        if (!Constants.DEVELOPMENT_MODE) {
                            FirebaseCrashlytics.getInstance().log("SORT_DIALOG_FRAGMENT");
                        }

                        // After sorting, indexes have changed, so the first tab is selected
                        // instead of the old index.
                        if (data.getExtras().containsKey("TabsSorted") &&
                            data.getExtras().getBoolean("TabsSorted")) {
                            this.reloadTabViews();

                            // Select first available tab
                            this.selectTab(this.mTabList.size() > 0 ? 0 : 1, true);
                        }
                    }

                    // Reset selection of all rows
                    if (this.vGridCtrl != null) {
                        this.vGridCtrl.deselectAllStudentGroupRow();
                    }
                    break;
                // Result of the student dialog opened from the calendar with code 43; the group's
                // cached student list is cleared so it reloads.
                case 43:
                    if (resultCode == Activity.RESULT_OK) {
                        this.mGroup.resetStudentGroupList();
                    }
                    break;
                // Shared by the note editor opened from the calendar (50) and from the annotations
                // tab (52); 51 is handled the same way but refreshes nothing.
                case 50:
                case 51:
                case 52:
                    if (resultCode == Activity.RESULT_OK) {
                        // The returned note is attached to this group; a null id means it is new
                        // and is inserted and added to the cached note list, otherwise it is
                        // updated.
                        if (data != null && data.getExtras().containsKey("Note")) {

                            Note note = (Note) data.getExtras().getSerializable("Note");
                            note.setGroup(mGroup);

                            if (note.getId() == null) {
                                mDaoSession.getNoteDao().insert(note);
                                mGroup.getNoteList().add(note);
                            } else {
                                mDaoSession.getNoteDao().update(note);
                            }

                        }
                    } else if (resultCode == 23) { // Note deleted
                        // Result code 23 removes the returned note from the cached list and from
                        // the database.
                        if (data != null && data.getExtras().containsKey("Note")) {
                            Note note = (Note) data.getExtras().getSerializable("Note");
                            mGroup.getNoteList().remove(note);
                            mDaoSession.getNoteDao().delete(note);
                        }
                    }

                    // Only the view that opened the editor is refreshed: 50 reloads the calendar
                    // week, 52 the annotations list.
                    switch (requestCode) {
                        case 50:
                            this.refreshPlanification();
                            break;
                        case 52:
                            this.refreshAnnotations();
                            break;
                    }

                    break;
                case 72: // Week date picked
                    if (resultCode == Activity.RESULT_OK) {
                        if (data != null && data.getExtras() != null) {
                            if (data.getExtras().containsKey("Date")) {
                                Date date = (Date) data.getExtras().get("Date");
                                // Inside case 72 this test is always true; the picked date moves
                                // weekCalendar, which initializeWeekDate then snaps to the first
                                // day of that week before reloading.
                                if (requestCode == 72) {
                                    this.weekCalendar.setTime(date);
                                    this.initializeWeekDate();
                                    this.refreshPlanification();
                                }
                            }
                        }
                    }
                    break;
                // Result of the link-files dialog opened by actionLinkFile.
                case 84:

                    if (resultCode == Activity.RESULT_OK) {
                        this.refreshResources();
                    }
                    break;
                // A ShareNotPermission extra set to true closes the group and shows the group
                // list.
                case 132:
                    if (data != null && data.getExtras() != null) {
                        if (data.getExtras().containsKey("ShareNotPermission")) {
                            Boolean itShouldReturnToPreviousActivity = data.getExtras()
                                                                           .getBoolean(
                                                                                   "ShareNotPermission");
                            if (itShouldReturnToPreviousActivity) {
                                // Close group, reload groups and display
                                // GroupListFragment
                                ((MainActivity) getActivity()).loadMenu();
                                ((MainActivity) getActivity()).openGroupListFragment();
                            }
                        }
                    }
                    break;
                // Result of FileNameDlgFragment: OK saves the file, as an update when isEditing is
                // true.
                case 86: // File added

                    if (data != null && data.getExtras().containsKey("value") &&
                        data.getExtras().containsKey("isEditing")) {
                        File file = (File) data.getExtras().getSerializable("value");
                        Boolean isEditing = data.getExtras().getBoolean("isEditing");

                        if (resultCode == Activity.RESULT_OK) {
                            saveFile(file, isEditing);
                        } else {
                            // Cancelling a new file deletes the physical copy that was made for
                            // it; a cancelled edit keeps the file.
                            if (!isEditing) {
                                // Remove unused resource file
                                AttachFilesHelper.removePhysicalResource(file);
                            }
                        }
                    }

                    break;
                // The three picker codes share handling: any returned URI goes to the new-file
                // flow.
                case 93:
                case 89:
                case 124:
                    if (data != null) {
                        Uri imgUri = data.getData();
                        if (imgUri != null) {
                            // Add file to create file dialog after choose from file explorer
                            AttachFilesHelper.createNewFileFromUri(mContext, this, imgUri);
                        }
                    }
                    break;
                case 94: // Document scanner

                    if (resultCode == Activity.RESULT_OK && data != null) {

                        // The scanner returns its result as a URI string in the FileUriString
                        // extra.
                        Uri resultUri = Uri.parse(data.getStringExtra("FileUriString"));
                        if (resultUri != null) {
                            // Add file to create file dialog
                            AttachFilesHelper.createNewFileFromUri(mContext, this, resultUri);
                        }

                    }
                    break;
                case 88: // Camera image

                    if (resultCode == Activity.RESULT_OK && this.currentImageCapturePath != null) {

                        // The capture path is turned into a content URI with the package name plus
                        // .fileprovider as authority.
                        Uri photoURI = FileProvider.getUriForFile(
                                mContext,
                                mContext
                                        .getApplicationContext()
                                        .getPackageName() + ".fileprovider",
                                new java.io.File(this.currentImageCapturePath));

                        if (photoURI != null) {
                            // Add file to create file dialog
                            AttachFilesHelper.createNewFileFromUri(mContext, this, photoURI);
                            // Remove tmp file created to copy into out directory
                            FileManager.deletefile(this.currentImageCapturePath);
                        }

                    }
                    break;
                // Result of the folder selector opened by selectFolder: the chosen folder,
                // possibly null, and the FolderItem wrapping the file.
                case 224: // Move file to folder
                    if (resultCode == Activity.RESULT_OK && data != null && data
                            .getExtras() != null) {
                        if (data.getExtras().containsKey("Folder") &&
                            data.getExtras().containsKey("FolderItem")) {
                            Folder newFolder = (Folder) data.getExtras().getSerializable("Folder");
                            FolderItem folderItem = (FolderItem) data
                                    .getExtras()
                                    .getSerializable("FolderItem");

                            // Both folders reset their cached file lists so each reloads with the
                            // file moved; a file without id has no stored old folder to reset.
                            File file = (File) folderItem.object;
                            if (file.getId() != null) {
                                if (file.getFolder() != null) {
                                    file.getFolder().resetFileList();
                                }
                            }
                            // A null folder leaves the file outside any folder.
                            file.setFolder(newFolder);
                            if (newFolder != null) {
                                newFolder.resetFileList();
                            }
                            // Only the file row is updated; the resources list is then reloaded to
                            // regroup it.
                            mDaoSession.getFileDao().update(file);

                            this.refreshResources();
                        }
                    }
                    break;
                // The search filter is cleared before the work-group list is reset, so the grid
                // refreshes without stale work-group chips.
                case 151: // Reset work groups
                    this.resetGroupFilter();
                    this.mGroup.resetWorkGroupList();
                    this.vGridCtrl.refresh(true);
                    break;

                // The import-info dialog (opened with 141) continues to the student import.
                case 141:
                    this.showImportStudentsModal();
                    break;
                // The school-info or collaborate-info dialog (opened with 131) continues to
                // structure sharing.
                case 131:
                    this.showShareStructureModal();
                    break;
                // A share code received from the share dialog is shown in a dialog that can pass
                // it on.
                case 115: // Structure share code received
                    if (data != null && data.getExtras() != null && data.getExtras().containsKey("Code")) {

                        if (!Constants.DEVELOPMENT_MODE) {
                            FirebaseCrashlytics.getInstance().log("GROUP_DETAILS_SHARE_STRUCTURE");
                        }

                        ShareStructureCodeDlgFragment.newInstance(
                                data.getExtras().getString("Code"),
                                getString(R.string.group_structure_share),
                                getString(R.string.group_structure_share_code_info),
                                getString(R.string.group_structure_share_code_email_subject),
                                getString(R.string.group_structure_share_code_email_body),
                                mGroup)
                                .show(getFragmentManager(), "ShareStructureCodeDlgFragment");
                    }
                    break;
                // tabModeImport defaults to TAB_MODE_SEARCH when the extra is missing; the import
                // itself runs in importStructureToGroup.
                case 116: // Import shared structure
                    if (data != null && data.getExtras() != null) {

                        if (data.getExtras().containsKey("SharedStructure") &&
                            data.getExtras().getSerializable("SharedStructure") != null) {

                            if (!Constants.DEVELOPMENT_MODE) {
                                FirebaseCrashlytics.getInstance().log("GROUP_DETAILS_IMPORT_STRUCTURE");
                            }

                            // mSelectedTab is passed as the target tab in case the mode imports
                            // into the current tab.
                            Integer tabModeImport = data
                                    .getExtras()
                                    .getInt("tabModeImport", Constants.TAB_MODE_SEARCH);
                            this.importStructureToGroup(
                                    data.getExtras().getString("SharedStructure"),
                                    tabModeImport,
                                    this.mSelectedTab);
                        }
                    }
                    break;
                // After tabs are copied from another group the whole view is refreshed without
                // reselecting.
                case 44: // Tabs copied
                    if (data != null && data.getExtras() != null) {

                        if (data.getExtras().containsKey("Group")) {

                            if (!Constants.DEVELOPMENT_MODE) {
                                FirebaseCrashlytics.getInstance().log("GROUP_DETAILS_COPY_TABS");
                            }

                            // refresh(false) keeps the current tab and refreshes every built view.
                            this.refresh(false);

                            // The confirmation is posted so it appears after the refresh work
                            // queued on the view.
                            this.rootView.post(new Runnable() {
                                @Override
                                public void run() {
                                    new CustomAlertDialog(self, null)
                                            .showWarningDialog(
                                                    self.getString(R.string.alert),
                                                    self.getString(
                                                            R.string.import_structure_done));
                                }
                            });
                        }
                    }
                    break;
                // Seating plan result: a refresh extra set to true refreshes all views.
                case 96:
                    Boolean refresh = false;
                    if (data.getExtras().containsKey("refresh")) {
                        refresh = data.getExtras().getBoolean("refresh");
                    }
                    if (refresh) {
                        this.refresh(false);
                    }
                    break;
                // refreshAll set to true refreshes all views; a missing extra counts as false.
                case 27:
                    Boolean refreshAll = false;
                    if (data.getExtras().containsKey("refreshAll")) {
                        refreshAll = data.getExtras().getBoolean("refreshAll");
                    }
                    if (refreshAll) {
                        this.refresh(false);
                    }
                    break;
                // Reads the send options from the extras and dispatches to the matching send task.
                case 135:
                    sendMessageToEdvoiceByArguments(data);
                    break;
                // Any returned Event reloads the calendar week.
                case 32:
                    if (data != null && data.getExtras() != null) {
                        if (data.getExtras().containsKey("Event")) {
                            this.refreshWeek();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Rebuilt on every invalidateOptionsMenu; item visibility is collected in a map and applied in
     * one pass at the end.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.group_details_actions, menu);

        // Shows the magic-wand reset item only when that setting is exactly true.
        boolean existsAllMagicWandOperations = "true".equals(Settings
                .getRandomizeCompleteCircle(mDaoSession)
                .getValue());
        // Editing items need a group that is not read-only and is enabled.
        boolean enabledAddStudentGroups = !mGroup.isReadOnly() && mGroup.isEnabled();

        // Each item appears once in the map except import students, whose later put replaces the
        // earlier value.
        Map<Integer, Boolean> menuItems = new HashMap<>();
        menuItems.put(R.id.action_edit_group, true);
        menuItems.put(R.id.action_sort, enabledAddStudentGroups);

        // Import students only when the group is editable and no student has a base id
        boolean shouldShowImportStudentMenuOption = enabledAddStudentGroups &&
                                                    !mGroup.hasAnyStudentGroupBaseId();
        // Students are imported only into groups with no student carrying a base id.
        menuItems.put(R.id.action_import_students, shouldShowImportStudentMenuOption);

        menuItems.put(R.id.action_copy_tabs, enabledAddStudentGroups);

        // Sharing the group needs an enabled group and a logged-in user.
        boolean isEnabledAndLoggedGroupToShare = mGroup.isEnabled() && loginManager.userIsLogged();

        menuItems.put(R.id.action_share_group, isEnabledAndLoggedGroupToShare);
        menuItems.put(R.id.action_share_structure, mGroup.isEnabled());
        menuItems.put(R.id.action_import_structure, enabledAddStudentGroups);
        menuItems.put(R.id.action_export, mGroup.isEnabled());
        menuItems.put(R.id.action_contact, mGroup.isEnabled());

        // Filter is visible only when the selected tab is a grid tab, as set in selectTab.
        menuItems.put(R.id.action_filter, this.menuOptionSearchVisible);
        menuItems.put(R.id.action_group_resetMagicWand, existsAllMagicWandOperations);

        // Undo and redo are always visible; their enabled state is set from the command stack
        // further down.
        menuItems.put(R.id.action_undo, true);
        menuItems.put(R.id.action_redo, true);

        menuItems.put(R.id.action_show_work_groups, true);
        menuItems.put(R.id.action_enable_video_tutorial, false);
        menuItems.put(R.id.action_help, true);
        menuItems.put(R.id.action_search, false);

        // The two messaging items are only made visible for logged users; otherwise they keep
        // their visibility from the menu resource.
        if (loginManager.userIsLogged()) {
            menuItems.put(R.id.action_edvoice, true);
            if ((this.mGroup.isCommunicationsEnabled() &&
                 this.mGroup.getRole().intValue() != 3) // Role 3 cannot send messages
            ) {
                menuItems.put(R.id.action_edvoice_send_message, true);
            }
        }

        //if the user is a Starter user, it only displays a limited group filter option
        if (loginManager.userIsStarter()) {
            // Starters see the work-groups item marked as limited; choosing it shows the starter
            // limitation instead of the dialog.
            PopUpMenuHelper.showActionAsLimited(menu.findItem(R.id.action_show_work_groups),
                                                mContext);
        }

        // For groups with either school-integration flag, this put replaces the earlier value, so
        // import students is hidden whatever the other conditions said.
        if (this.mGroup.isEducamos() || this.mGroup.isPolp()) {
            menuItems.put(R.id.action_import_students, false);
        }

        // menu.findItem returns null for an id missing from group_details_actions, so every key in
        // the map has to exist in that menu resource.
        for (Map.Entry<Integer, Boolean> entry : menuItems.entrySet()) {
            Integer menuIdentifier = entry.getKey();
            Boolean visibility = entry.getValue();
            MenuItem item = menu.findItem(menuIdentifier);
            item.setVisible(visibility);
        }

        // The hidden-columns and hidden-tabs items are always shown and checked from the fields,
        // so their state survives menu rebuilds.
        MenuItem miShowHiddenColumns = menu.findItem(R.id.action_show_hidden_columns);
        miShowHiddenColumns.setVisible(true);
        miShowHiddenColumns.setChecked(this.showHiddenColumns);

        MenuItem miShowHiddenTabs = menu.findItem(R.id.action_show_hidden_tabs);
        miShowHiddenTabs.setVisible(true);
        miShowHiddenTabs.setChecked(this.showHiddenTabs);

        MenuItem actionUndo = menu.findItem(R.id.action_undo);
        MenuItem actionRedo = menu.findItem(R.id.action_redo);

        // Enabled state reflects whether the command stack holds anything to undo or redo for this
        // group.
        actionUndo.setEnabled(commandStackManager.showUndo(mGroup));
        actionRedo.setEnabled(commandStackManager.showRedo(mGroup));

        // The search view is set up again on every menu rebuild because the action view is new
        // each time.
        this.initializeSearchView(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Selected grid rows are cleared before any menu action.
        if (vGridCtrl!=null) {
            vGridCtrl.deselectAllStudentGroupRow();
        }
        switch (item.getItemId()) {
            // Each dialog is opened with the request code that onActivityResult matches: 1 edit,
            // 28 sort, 47 export, 44 copy tabs.
            case R.id.action_edit_group: {
                DialogFragment dlgFragment = GroupDlgFragment.newInstance(mGroup);
                dlgFragment.setTargetFragment(this, 1);
                dlgFragment.setShowsDialog(true);
                dlgFragment.show(getFragmentManager(), "addGroupDlgFragment");
                break;
            }
            case R.id.action_sort: {
                DialogFragment dlgFragment = SortDlgFragment.newInstance(mGroup);
                dlgFragment.setShowsDialog(true);
                dlgFragment.setTargetFragment(this, 28);
                dlgFragment.show(getFragmentManager(), "sortDlgFragment");
                break;
            }
            // Toggles the check mark and refreshes all views without reselecting, which reloads
            // tabs with or without hidden ones.
            case R.id.action_show_hidden_tabs: {
                item.setChecked(!item.isChecked());
                showHiddenTabs = item.isChecked();
                refresh(false);
                break;
            }
            // Only the grid needs redrawing when hidden columns are toggled.
            case R.id.action_show_hidden_columns: {
                item.setChecked(!item.isChecked());
                showHiddenColumns = item.isChecked();
                refreshGridColumns();
                break;
            }
            case R.id.action_export: {
                DialogFragment dlgFragment = ExportDlgFragment.newInstance(mGroup);
                dlgFragment.setShowsDialog(true);
                dlgFragment.setTargetFragment(this, 47);
                dlgFragment.show(getFragmentManager(), "exportDialogFragment");
                break;
            }
            case R.id.action_help: {
                DialogFragment dlgFragment = HelpDlgFragment.newInstance();
                dlgFragment.setShowsDialog(true);
                dlgFragment.show(getFragmentManager(), "helpDlgFragment");
                break;
            }
            case R.id.action_copy_tabs: {
                DialogFragment dlgFragment = GroupCopyStructureDlgFragment.newInstance(mGroup);
                dlgFragment.setShowsDialog(true);
                dlgFragment.setTargetFragment(this, 44);
                dlgFragment.show(getFragmentManager(), "GroupPickerDlgFragment");
                break;
            }
            // When communications are off, an info activity opens; a user with a school id gets
            // the short text, others also get the video.
            case R.id.action_edvoice: {
                if (!mGroup.isCommunicationsEnabled()) {
                    Intent i = new Intent(mContext,EdvoiceYoutubeActivity.class);
                    Bundle b = new Bundle();
                    // getCurrentUserSchoolId of 0 or more counts as having a school.
                    if (loginManager!=null && loginManager.getCurrentUserSchoolId()>=0) {
                        b.putString("info", getString(R.string.edvoice_info_short));
                    }else {
                        b.putString("video_id",getString(R.string.edvoice_video_id));
                        b.putString("info", getString(R.string.edvoice_info));
                    }
                    i.putExtras(b);
                    getActivity().startActivityForResult(i, 150);
                }
                // Returns false, unlike most cases here, which return true after the switch.
                return false;
            }
            // Not reachable from the menu as built, since onCreateOptionsMenu hides this item.
            case R.id.action_enable_video_tutorial: {
                VideoTutorialController p = rootView.findViewById(R.id.video_tutorial_view);
                p.show(true);
                break;
            }
            // Logged users without a collaborate license see the school-info dialog first while
            // its preference allows it, and go on from its result 131 to sharing; users with the
            // license go straight to sharing.
            case R.id.action_share_structure: {
                if (loginManager.userIsLogged()) {
                    boolean hasCollaboratePlus = loginManager != null && loginManager.userHasCollaborateLicense();
                    if (SchoolInfoDlgFragment.getPrefsShowSchoolInfo(mContext) && !hasCollaboratePlus)
                        showSchoolInfoModal();
                    else {
                        showShareStructureModal();
                    }
                } else {
                    premiumManager.showFeatureAvailableForSubscription(this);
                }
                break;
            }
            // Import is offered only to logged users; others get the subscription prompt.
            case R.id.action_import_structure: {
                if (loginManager.userIsLogged()) {
                    DialogFragment dlgFragment = ImportStructureGroupDlgFragment.newInstance(mGroup, mSelectedTab);
                    dlgFragment.setShowsDialog(true);
                    dlgFragment.setTargetFragment(self, 116);
                    dlgFragment.show(getFragmentManager(), "ImportStructureGroupDlgFragment");
                } else {
                    premiumManager.showFeatureAvailableForSubscription(this);
                }
                break;
            }
            // The info-dialog preference decides whether to show import information before the
            // import; for logged users a collaborate license skips it.
            case R.id.action_import_students: {
                boolean siiInfoShow = ImportInfoDlgFragment.getPrefsShowImportInfo(mContext);
                if (loginManager.userIsLogged()) {
                    boolean hasCollaboratePlus = loginManager != null && loginManager.userHasCollaborateLicense();

                    if (siiInfoShow && !hasCollaboratePlus)
                        showImportInfoModal();
                    else {
                        showImportStudentsModal();
                    }
                } else {
                    if (siiInfoShow)
                        showImportInfoModal();
                    else {
                        showImportStudentsModal();
                    }
                }
                // Returns directly, skipping the shared return at the end.
                return true;
            }
            // The occupied flag keeps a second undo or redo from starting while one runs;
            // undoActions clears it in onPostExecute, whether or not the undo failed.
            case R.id.action_undo: {
                if (!commandStackManager.isOcupated()){
                    commandStackManager.setOcupated(true);
                    // The two fields are filled when the Runnable is constructed, before the undo
                    // runs, so run can compare the button state before and after.
                    Runnable refreshAfterCommand = new Runnable() {
                        Boolean oldShowUndoButton = commandStackManager.showUndo(mGroup);
                        Boolean oldShowRedoButton = commandStackManager.showRedo(mGroup);
                        @Override
                        public void run() {
                            // The menu is rebuilt only if the undo or redo availability changed.
                            if (oldShowUndoButton != commandStackManager.showUndo(mGroup) || oldShowRedoButton != commandStackManager.showRedo(mGroup)){
                                self.getActivity().invalidateOptionsMenu();
                            }
                            // The command stack reports what the undone command touched: columns
                            // refresh the grid columns and planning, students reload students and
                            // column configs, anything else reloads tabs and selects the first.
                            if (commandStackManager.refreshGridColumns(mGroup)){
                                vGridCtrl.refreshGridColumns();
                                self.refreshPlanning();
                            } else if (commandStackManager.refreshStudents(mGroup)){
                                vGridCtrl.refreshStudentsAndReloadColumnConfigs();
                            } else {
                                self.refreshTabViews();
                                selectTab(mTabList.size() > 0 ? 0 : 1, true);
                            }
                        }
                    };
                    // Runs in the background; refreshAfterCommand runs on the UI thread only after
                    // a successful undo.
                    undoActions(commandStackManager, mGroup, self, refreshAfterCommand);
                }
                break;
            }
            // Same flow as undo, with redoActions performing the step.
            case R.id.action_redo: {
                if (!commandStackManager.isOcupated()) {
                    commandStackManager.setOcupated(true);
                    Runnable refreshAfterCommand = new Runnable() {
                        final Boolean oldShowUndoButton = commandStackManager.showUndo(mGroup);
                        final Boolean oldShowRedoButton = commandStackManager.showRedo(mGroup);
                        @Override
                        public void run() {
                            if (oldShowUndoButton != commandStackManager.showUndo(mGroup) || oldShowRedoButton != commandStackManager.showRedo(mGroup)){
                                self.getActivity().invalidateOptionsMenu();
                            }
                            if (commandStackManager.refreshGridColumns(mGroup)){
                                vGridCtrl.refreshGridColumns();
                                self.refreshPlanning();
                            } else if (commandStackManager.refreshStudents(mGroup)){
                                vGridCtrl.refreshStudentsAndReloadColumnConfigs();
                            } else {
                                self.refreshTabViews();
                                selectTab(mTabList.size() > 0 ? 0 : 1, true);
                            }
                        }
                    };
                    redoActions(commandStackManager, mGroup, self, refreshAfterCommand);
                }
                break;
            }
            // Users with a collaborate license share directly; others see the collaborate info
            // dialog, whose result 131 leads on to structure sharing.
            case R.id.action_share_group:{
                if (loginManager.userHasCollaborateLicense()) {
                    DialogFragment dlgFragment = ShareGroupDlgFragment.newInstance(mGroup);
                    dlgFragment.setShowsDialog(true);
                    dlgFragment.setTargetFragment(this, 132);
                    dlgFragment.show(getFragmentManager(), "ShareGroupDlgFragment");
                }else{
                    DialogFragment dlgFragment = CollaborateInfoDlgFragment.newInstance();
                    dlgFragment.setShowsDialog(true);
                    dlgFragment.setTargetFragment(self, 131);
                    dlgFragment.show(getFragmentManager(), "CollaborateInfoDlgFragment");
                }

                break;
            }
            // Starters see a limitation notice with id 3 instead of the work-groups dialog.
            case R.id.action_show_work_groups:{
                if(loginManager.userIsStarter()) {
                    StarterLimitationsHelper.showStarterLimitation(getFragmentManager(), 3, mContext);
                }else{
                    DialogFragment dlgFragment = ShowWorkGroupsDlgFragment.newInstance(mGroup);
                    dlgFragment.setShowsDialog(true);
                    dlgFragment.setTargetFragment(this, 153);
                    dlgFragment.show(getFragmentManager(), "ShowWorkGroupsDlgFragment");
                }
                break;
            }
            case R.id.action_contact:{
                DialogFragment dlgFragment = ContactWithDlgFragment.newInstance(mGroup, null);
                dlgFragment.setShowsDialog(true);
                dlgFragment.setTargetFragment(this, 54);
                dlgFragment.show(getFragmentManager(), "ContactWithDlgFragment");
                break;
            }
            // Request 134 is the target of the send dialog.
            case R.id.action_edvoice_send_message:{
                DialogFragment dlgFragment = EdVoiceSendDlgFragment.newInstance(mGroup);
                dlgFragment.setShowsDialog(true);
                dlgFragment.setTargetFragment(this, 134);
                dlgFragment.show(getFragmentManager(), "EdVoiceSendMessageDlgFragment");
                break;
            }
            // Does nothing until a grid tab has been shown and the controller exists.
            case R.id.action_group_resetMagicWand:{
                if (vGridCtrl!=null){
                    vGridCtrl.resetMagicWand();
                }
                break;
            }
            // Items not handled here go to the base class, and its return value is passed on.
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Closing a context menu clears grid selection unless showSelectedCells was set to keep it.
     */
    @Override
    public void onContextMenuClosed() {
        if (vGridCtrl!=null && !showSelectedCells) {
            vGridCtrl.deselectAllStudentGroupRow();
        }
    }

    public ActionBarView getActionBarView() {
        return actionBarView;
    }

    public FloatingAddButtonController getFabController() {
        return fabController;
    }

    /**
     * Warns on devices below API 17 that support will end; the AppCommons flag keeps it from
     * showing again while set.
     */
    public void showChangeMinSDKDialogFragment() {
        AppCommons appCommons = ((AppCommons) mContext.getApplicationContext());
        int currentapiVersion = Build.VERSION.SDK_INT;
        // The flag is set right after showing, so later calls do nothing.
        if (!appCommons.getShowMessageMinSDK() && currentapiVersion < Build.VERSION_CODES.JELLY_BEAN_MR1){
            DialogFragment dlgFragment = new ChangeMinSDKDialogFragment();
            dlgFragment.setShowsDialog(true);
            dlgFragment.setTargetFragment(this, -1);
            dlgFragment.show(getFragmentManager(), "addStudentDlgFragment");
            appCommons.setShowMessageMinSdk(true);
        }
    }

    /**
     * Callers set this to keep the selected cells when the next context menu closes.
     */
    public void setShowSelectedCells(boolean showSelectedCells) {
        this.showSelectedCells = showSelectedCells;
    }

    /**
     * Clears grid selection and the keep-selection flag, but only once a grid controller exists.
     */
    public void deselectAllCells() {
        if (vGridCtrl!=null) {
            vGridCtrl.deselectAllStudentGroupRow();
            this.showSelectedCells = false;
        }
    }

    /**
     * Initializes the views that are general to all tab spaces, such as the floating add button
     * and its options, and sets up the tab list.
     */
    protected void initializeViews(final View view) {
        // Only the tab views need setting up here; the content views are built on first selection.
        initializeGroupTabViews(view);
    }

    /**
     * Sets up the floating add button options for the default tabs (attendance and, for plus or
     * starter users, annotations, calendar and resources) and registers those tabs.
     */
    private void initializeGroupTabViews(final View view) {
        //INITIALIZE TABS
        mGroup.resetTabList();
        // mTabList starts empty; reloadTabViews fills it later.
        mTabList = new ArrayList<>();

        // Replaces the ButterKnife-bound reference with a lookup in the view being set up, so the
        // controller matches this view.
        fabController = view.findViewById(R.id.floating_add_button);
        fabController.setGroup(mGroup);

        // Every option takes the group's color.
        Integer eventColor = mGroup.getRGBColor();

        FloatingAddButtonOptionView attendanceFAB = new FloatingAddButtonOptionView(mContext,
                getResources().getString(R.string.group_Attendance),
                getResources().getDrawable(R.drawable.ic_attendance),
                eventColor);

        // Groups with any student base id get the web attendance listener, others the local
        // attendance tab.
        if (mGroup.hasAnyStudentGroupBaseId()){
            attendanceFAB.setOnClickListener(attendanceGroupBaseOnClickListener);
        }else{
            attendanceFAB.setOnClickListener(tabOnClickListener);
        }

        fabController.addOption(attendanceFAB);

        // The attendance tab comes from the group, not from a new Tab like the others.
        Tab attendanceTab = mGroup.getAssistanceTab();
        if (attendanceTab != null) {
            // Links the tab to position 1001 and to the option's background view, whose tag
            // reloadTabViews sets to the tab index.
            attendanceTab.addDefaultTab(1001, attendanceFAB.findViewById(R.id.background));
        }
        // Added whether or not the group returned an attendance tab.
        mDefaultTabList.add(attendanceTab);

        // The other three built-in tabs exist only for Plus subscribers, when no premium manager
        // is set, and for starters.
        if (isCurrentSubscriptionPlanPlus() || loginManager.userIsStarter()){
            FloatingAddButtonOptionView annotationsFAB = new FloatingAddButtonOptionView(mContext,
                    getResources().getString(R.string.menu_notes),
                    getResources().getDrawable(R.drawable.ic_annotations),
                    eventColor);
            annotationsFAB.setOnClickListener(tabOnClickListener);
            fabController.addOption(annotationsFAB);
            Tab annotationsTab = new Tab();
            annotationsTab.setGroup(mGroup);
            // Each option's background view is what tabOnClickListener reads the index from.
            annotationsTab.addDefaultTab(1003, annotationsFAB.findViewById(R.id.background));
            mDefaultTabList.add(annotationsTab);

            FloatingAddButtonOptionView calendarFAB = new FloatingAddButtonOptionView(mContext,
                    getResources().getString(R.string.menu_calendar),
                    getResources().getDrawable(R.drawable.ic_calendar),
                    eventColor);
            calendarFAB.setOnClickListener(tabOnClickListener);
            fabController.addOption(calendarFAB);
            Tab calendarTab = new Tab();
            calendarTab.setGroup(mGroup);
            calendarTab.addDefaultTab(1004, calendarFAB.findViewById(R.id.background));
            mDefaultTabList.add(calendarTab);

            FloatingAddButtonOptionView resources = new FloatingAddButtonOptionView(mContext,
                    getResources().getString(R.string.menu_files),
                    getResources().getDrawable(R.drawable.ic_resources),
                    eventColor);
            resources.setOnClickListener(tabOnClickListener);
            fabController.addOption(resources);
            Tab resourcesTab = new Tab();
            resourcesTab.setGroup(mGroup);
            resourcesTab.addDefaultTab(1005, resources.findViewById(R.id.background));
            mDefaultTabList.add(resourcesTab);
        }

        // Lays out the options once all of them are added.
        fabController.updateViews();
    }

    /**
     * Updates the last time this group was opened.
     */
    private void updateLastOpened() {
        // Any failure while saving is logged to Crashlytics outside development mode and otherwise
        // ignored.
        try {
            // Nothing is written for a group that is not stored.
            if (mGroup.isAttachedInDAO()) {
                //When a group is opened for the first time the row height of the table is not set.
                if (mGroup.getRowHeight() == null) {
                    // A first-opened group has no row height; 55.0 is stored as its starting
                    // value.
                    mGroup.setRowHeight(55.0);
                    mGroup.update();
                }

                // The last-opened write is flagged with setPreventIncrementLocalCounterLastupdate
                // before update.
                if (mGroup.isAttachedInDAO()) {
                    mGroup.setLastOpened(new Date());
                    // This flag is set just before the write and applies to that update.
                    mGroup.setPreventIncrementLocalCounterLastupdate(true);
                    mGroup.update();

                    ((MainActivity) getActivity()).loadMenu();
                }
            }
        } catch (Exception e) {
            // Errors are only recorded outside development mode.
            if(!Constants.DEVELOPMENT_MODE) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Applies the group editor's result: an archived group goes back to the list, a missing group
     * too, and an edited one updates special tabs and refreshes the current tab.
     */
    private void onGroupUpdated(Intent returnIntent) {
        // A null intent, null extras or no Group key leaves everything unchanged.
        if (returnIntent!=null && returnIntent.getExtras()!=null && returnIntent.getExtras().containsKey("Group")){
            Group newGroup = ((Group) returnIntent.getExtras().getSerializable("Group"));
            // A cloud-archived group cannot stay open, so the menu is reloaded and the group list
            // shown.
            if (newGroup!=null && newGroup.isCloudArchived()){
                ((MainActivity) getActivity()).loadMenu();
                ((MainActivity) getActivity()).openGroupListFragment();
            } else if (newGroup!=null) {
                // Only the attendance mark type is copied into mGroup; the skill and standard
                // flags drive tab changes instead.
                mGroup.setAttendanceMarkTypeId(newGroup.getAttendanceMarkTypeId());
                // Set when a special tab is deleted, so a selected special tab can be replaced
                // below.
                boolean groupStructureChanged = false;
                // True only when the key is present and holds true.
                boolean refreshAll = returnIntent.getExtras().containsKey("refreshAll") && returnIntent.getExtras().getBoolean("refreshAll");
                Tab currentTab = getCurrentTab();
                // A null flag leaves that special tab as it is; false removes it and true adds it.
                if (newGroup.getSkillsEnabled() != null) {
                    if (!newGroup.getSkillsEnabled()) {
                        mGroup.resetGroupKeySkillList();
                        deleteSpecialTab(2);
                        groupStructureChanged = true;
                    } else {
                        addSpecialTab(2);
                    }
                }
                if (newGroup.getSpecificSkillsEnabled() != null) {
                    if (!newGroup.getSpecificSkillsEnabled()) {
                        mGroup.resetGroupSpecificSkillList();
                        deleteSpecialTab(4);
                        groupStructureChanged = true;
                    } else {
                        addSpecialTab(4);
                    }
                }
                if (newGroup.getStandardsEnabled() != null) {
                    // Starters lose the standards tab even when standards are enabled.
                    if (!newGroup.getStandardsEnabled() || loginManager.userIsStarter()) {
                        mGroup.resetGroupStandardList();
                        deleteSpecialTab(3);
                        groupStructureChanged = true;
                    } else {
                        addSpecialTab(3);
                    }
                }
                //On the Planning, Resources, Calendar or Annotations tabs only that tab is refreshed,
                //no other extra is checked.
                switch (currentTab.getPosition()){
                    // For annotations, calendar, resources and planning, refreshAll reloads
                    // everything and reselects the tab before that tab's own refresh.
                    case 1003:
                        if (refreshAll){
                            this.refresh(true);
                            this.selectTab(getCurrentTab().getIndex(), true);
                        }
                        refreshAnnotations();
                        break;
                    case 1004:
                        if (refreshAll){
                            this.refresh(true);
                            this.selectTab(getCurrentTab().getIndex(), true);
                        }
                        refreshPlanification();
                        break;
                    case 1005:
                        if (refreshAll){
                            this.refresh(true);
                            this.selectTab(getCurrentTab().getIndex(), true);
                        }
                        refreshResources();
                        break;
                    case 1002:
                        if (refreshAll){
                            this.refresh(true);
                            this.selectTab(getCurrentTab().getIndex(), true);
                        }
                        refreshPlanning();
                        break;
                        // Grid tab: if the selected tab is a special tab and a special tab was
                        // just deleted, selection moves to the first tab; otherwise the grid
                        // refreshes fully or only its view.
                        default:
                            // Reads mSelectedTab, which getCurrentTab also returned as currentTab
                            // when it was set.
                            if (groupStructureChanged &&
                                    (mSelectedTab.isStandardsTab() || mSelectedTab.isSpecificSkillsTab() || mSelectedTab.isSkillsTab())) {
                                selectTab(mTabList.size() > 0 ? 0 : 1, true);
                            } else {
                                if (refreshAll) {
                                    this.refresh(false);
                                } else {
                                    // Without refreshAll only the grid's view is redrawn, keeping
                                    // loaded data.
                                    vGridCtrl.refreshView();
                                }
                            }
                            break;
                }
                //Redirect to standards or skills tab if needed
                redirectToStandardOrSkillsTabs(returnIntent.getExtras().containsKey("standardsEnabled") && returnIntent.getExtras().getBoolean("standardsEnabled"),
                        returnIntent.getExtras().containsKey("skillsEnabled") && returnIntent.getExtras().getBoolean("skillsEnabled"),
                        returnIntent.getExtras().containsKey("specificSkillsEnabled") && returnIntent.getExtras().getBoolean("specificSkillsEnabled"));

                ((MainActivity) getActivity()).loadMenu();
            }else{
                ((MainActivity) getActivity()).loadMenu();
                ((MainActivity) getActivity()).openGroupListFragment();
            }
        }
    }

    /**
     * Offers to configure newly enabled skills, specific skills or standards, in that order of
     * priority: only the first true flag gets a prompt.
     */
    private void redirectToStandardOrSkillsTabs(Boolean activateStandards, Boolean activateSkills, Boolean activateSpecificSkills) {
        // With all three flags false nothing is shown.
        if (activateSkills || activateSpecificSkills || activateStandards) {

            // Mode 0 of StandardSkillGroupDlgFragment goes with special tab 2, mode 2 with tab 4
            // and mode 1 with tab 3.
            if (activateSkills) {
                DialogInterface.OnClickListener onConfirmListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // -1 is DialogInterface.BUTTON_POSITIVE; the matching special tab is
                        // selected before its configuration dialog opens, with request 137.
                        if (which == -1) {
                            setSpecialTabSelected(2);

                            // Opened on confirm only; cancelling leaves the tab selection
                            // unchanged.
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
                // Standards is the fallback when neither skills flag was set.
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

    /**
     * A missing premium manager counts as Plus, so the built-in tabs and special tabs stay
     * available.
     */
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
        // The filter item's action view is a CustomSearchView provided by the menu resource.
        MenuItem searchMenuItem = menu.findItem(R.id.action_filter);
        // Rebinding here replaces the previous search view, and resetGroupFilter works on this
        // one.
        searchView = (CustomSearchView) searchMenuItem.getActionView();
        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        // The keyboard shows a search action.
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        //SearchView
        final SearchViewFormatter searchViewFormatter = new SearchViewFormatter();

        // Styling is applied through SearchViewFormatter before the chip field is looked up.
        searchViewFormatter
                .setSearchBackGroundResource(R.drawable.texfield_searchview_holo_light)
                .setSearchIconResource(R.drawable.ic_action_search, true, true)
                .setSearchTextColorResource(R.color.textcolor_white)
                .setSearchHintColorResource(R.color.gray_additio)
                .setSearchHintTextResource(R.string.search_hint)
                .setSearchCloseIconResource(R.drawable.ic_action_cancel)
                .setInputType(InputType.TYPE_TEXT_VARIATION_FILTER);

        searchViewFormatter.format(searchView);

        // The chip field inside the search view holds the filter labels as chips.
        final WorkGroupChipEditText textView = (WorkGroupChipEditText) searchView.findViewById(R.id.chipView);


        // Starters get no work-group suggestions; everyone else gets the group's work-group
        // titles.
        if (!this.loginManager.userIsStarter()) {
            // set our adapter
            List<String> pharmacies = new ArrayList<>();
            List<WorkGroup> workGroupList = WorkGroup.getAllWorkGroupsFromGroup(mDaoSession, mGroup);
            for (WorkGroup workGroup : workGroupList) {
                pharmacies.add(workGroup.getTitle());
            }
            // Suggestions use the work_group_name text view inside each dropdown row.
            textView.setAdapter(new ArrayAdapter<String>(this.mContext, R.layout.chips_dropdown_work_group, R.id.work_group_name, pharmacies));
        }

        // Chips are made by SimpleChipCreator with false passed to it, and shrink when focus
        // leaves.
        textView.setCreator(new SimpleChipCreator(false));
        textView.setOnFocusShrinkChips(true);
        textView.setText("");

        // On each click the suggestions are rebuilt so work groups already chosen are left out,
        // and the keyboard is shown for the chip field.
        OnClickListener mSearchViewClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Actualitzar el text de la llista de WorkGroups en cada click.
                if (!loginManager.userIsStarter()) {
                    actualizeWorkGroupLabels(textView);
                }

                // Focus is requested before asking for the keyboard so the soft input targets the
                // chip field.
                textView.requestFocus();
                final InputMethodManager keyboard = (InputMethodManager)
                        mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(textView, InputMethodManager.SHOW_IMPLICIT);
            }
        };

        textView.setOnClickListener(mSearchViewClickListener);
        // Deleting a chip updates the suggestions, copies the remaining labels and refilters.
        textView.setOnChipDeleted(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Actualitzar el text de la llista de WorkGroups en esborrar un chip.
                if (!loginManager.userIsStarter()) {
                    actualizeWorkGroupLabels(textView);
                }

                // filterLabels is replaced by the chip field's label list each time.
                filterLabels = textView.getLabels();
                refreshStudentsByFilter();
            }
        });

        // The same listener runs when the search icon opens the view.
        searchView.setOnSearchClickListener(mSearchViewClickListener);
        // Picking a suggestion turns it into a chip, then suggestions and the filter are updated.
        textView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The chip is added before the labels are read, so the new one is included.
                textView.itemSelected(position);

                // Actualitzar el text de la llista de WorkGroups en seleccionar un element.
                if (!loginManager.userIsStarter()) {
                    actualizeWorkGroupLabels(textView);
                }

                filterLabels = textView.getLabels();
                refreshStudentsByFilter();

            }
        });
        // A chip created by typing also refilters.
        textView.setOnChipCreated(new Runnable() {
            @Override
            public void run() {
                filterLabels = textView.getLabels();
                refreshStudentsByFilter();
            }
        });

        // Close button resets the filter
        int closeButtonId = this.searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
        // The close button is found through the framework id android:id/search_close_btn, looked
        // up by name, and replaced by resetGroupFilter.
        ImageView searchCloseIcon = (ImageView) searchView.findViewById(closeButtonId);
        searchCloseIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetGroupFilter();
            }
        });
    }

    /**
     * Clears all filter state: labels, query text, the grid filter and the chips, then rebuilds
     * the menu.
     */
    public void resetGroupFilter() {

        // Assumes initializeSearchView has already run; searchView is null before the menu is
        // first built.
        WorkGroupChipEditText textView = (WorkGroupChipEditText) searchView.findViewById(R.id.chipView);

        // filterLabels is cleared in place, so references to the same list see it empty.
        filterLabels.clear();
        searchView.setQuery("", false);

        // The grid is refreshed only when it had a filter.
        if (vGridCtrl != null && vGridCtrl.getFilterQuery() != null) {
            vGridCtrl.setFilterQuery(null);
            vGridCtrl.refresh(true);
        }

        // Collapses the search view and resets its keyboard action.
        searchView.clearFocus();
        searchView.onActionViewCollapsed();
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        textView.setText("");

        // An open web attendance view reloads without the filter.
        if (vAttendanceGroupBase != null && vAttendanceGroupBase.isShown()) {
            initAttendanceGroupBase();
        }
        // The menu rebuild creates a fresh search view through initializeSearchView.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Applies filterLabels to the grid and reloads the web attendance view when it is showing.
     */
    public void refreshStudentsByFilter() {
        if (vGridCtrl != null) {
            vGridCtrl.deselectAllStudentGroupRow();
            // An empty label list is passed as null, which the grid treats as no filter.
            vGridCtrl.setFilterQuery((filterLabels.size() > 0) ? filterLabels : null);
            vGridCtrl.refresh(true);
        }
        // isShown needs the view and all its ancestors visible, so a hidden attendance view is not
        // reloaded.
        if (vAttendanceGroupBase != null && vAttendanceGroupBase.isShown()) {
            initAttendanceGroupBase();
        }
    }

    /**
     * Opens the server-side attendance page for today in a WebView, or in a browser below API 24,
     * after checking for a network connection.
     */
    private void initAttendanceGroupBase() {

        // With no active network, or one not connected, only a warning dialog is shown and the
        // view is left as it is.
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isConnected()) {
            //no network
            CustomAlertDialog mCustomAlertDialog = new CustomAlertDialog(self, null);
            mCustomAlertDialog.showWarningDialog(getResources().getString(R.string.alert), getResources().getString(R.string.error_server));
        } else {
            // removeAllViews on the parent also removes the parent's other children; the parent is
            // usually rlContent, which is cleared again below.
            if (vAttendanceGroupBase != null && vAttendanceGroupBase.getParent() != null) {
                ((ViewGroup) vAttendanceGroupBase.getParent()).removeAllViews();
            }


            // The view is inflated once and reused.
            if (vAttendanceGroupBase == null) {
                vAttendanceGroupBase = layoutInflater.inflate(R.layout.group_details_attendance_group_base_inflate, null);
            }

            // The resource path ends with today's date in yyyy-MM-dd format, in the device locale.
            String centersEndPoint = Helper.getCentersBaseUrl();
            // The requested resource becomes the r parameter of the access URL built below.
            String attendanceResource = "/groups/" + mGroup.getGuid() + "/attendance/" + new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            String filter = "";
            String idToken = "";
            int authType;
            // With filter labels, a JSON body with students and workGroups arrays is
            // Base64-encoded and appended as ?filter= to the resource path.
            if (this.filterLabels.size() > 0) {

                // class and work groups
                JSONArray jsonArrayClass = new JSONArray();
                JSONArray jsonArrayWorkGroup = new JSONArray();

                // fill the arrays
                for (String item : this.filterLabels) {
                    // A label without the txtGroup prefix and ": " is a student entry; with it,
                    // the prefix is removed and the rest is matched against work-group titles.
                    if (!item.contains(this.mContext.getString(R.string.txtGroup) + ": ")) {
                        // class
                        jsonArrayClass.put(item);
                    } else {
                        // work group
                        String groupTitle = item.replaceAll(this.mContext.getString(R.string.txtGroup) + ": ", "");

                        // The first work group with an equal title gives the guid; a title with no
                        // match adds nothing to the array.
                        String workGroupUUID = null;
                        List<WorkGroup> workGroups = WorkGroup.getAllWorkGroupsFromGroup(this.mDaoSession, this.mGroup);
                        for (WorkGroup workGroup : workGroups) {
                            if (workGroup.getTitle().equals(groupTitle)) {
                                workGroupUUID = workGroup.getGuid();
                                break;
                            }
                        }

                        // For labels Ana and a work group labelled with the prefix and Red, the
                        // body is {"students":["Ana"],"workGroups":[guid of Red]}.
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

                // Starts as an empty array, so a failed encoding still yields a filter value from
                // empty input.
                byte[] data = new byte[0];
                try {
                    data = jsonBody.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                //filtro en Base64
                String base64FilterJson = Base64.encodeToString(data, Base64.DEFAULT);
                // Base64.DEFAULT wraps the output into lines and ends it with a newline; the
                // result is appended as it is.
                if (base64FilterJson != null) {
                    filter = "?filter=" + base64FilterJson;
                }
            }

            // auth_type goes into the URL as 1 for a social-account login and 0 otherwise, telling
            // the page which kind of appid it gets.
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
                // Set in this branch even when encoding failed and idToken stayed empty.
                authType = 0;
            }

            // Parameter order is appid, auth_type, then r, with the filter appended at the end of
            // r; only appid is passed through Uri.encode.
            String url = centersEndPoint + "access/device" + "?" + "appid" + "=" + Uri.encode(idToken) + "&" + "auth_type" + "=" + authType + "&" + "r" + "=" + attendanceResource + filter;

            // Below API 24 the page is not loaded in the app; a confirmation opens it in the
            // system browser.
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
                // The WebView settings enable JavaScript and DOM storage, allow content access,
                // zoom without on-screen buttons, fit wide pages to the screen, and turn the app
                // cache off.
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

                // Each page start shows a progress dialog and page finish dismisses the one stored
                // last.
                webView.setWebViewClient(new WebViewClient() {
                    private ProgressDialog progressDialog;

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {

                        try {
                            // Creating or showing the dialog may fail when the context is gone;
                            // such failures are ignored.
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
                        // Only the dialog still referenced is dismissed.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }


                });

                // The web view replaces whatever rlContent held, and currentView is set so the
                // next selectTabView swaps it out.
                rlContent.removeAllViews();
                rlContent.addView(vAttendanceGroupBase);
                currentView = GROUP_ATTENDANCE_GROUP_BASE;

                // Opening the page is tracked as attendance_opened for analytics.
                webView.loadUrl(url);
                CountlyManager.getInstance().trackEvent("attendance_opened");
                this.videoTutorialController = rootView.findViewById(R.id.video_tutorial_view);
                this.videoTutorialController.setType(2);

                // The tutorial of type 2 is shown for a group with no students, hidden otherwise.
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
        // Labels already chosen, compared as the txtGroup prefix plus ": " plus the title.
        List<String> workGroupsAlreadyAdded = chipView.getLabels();
        List<WorkGroup> workGroupList = WorkGroup.getAllWorkGroupsFromGroup(mDaoSession, mGroup);
        for (WorkGroup workGroup : workGroupList) {
            // Only work groups not yet present as chips are offered.
            if (!workGroupsAlreadyAdded.contains(mContext.getString(R.string.txtGroup) + ": " + workGroup.getTitle())) {
                pharmacies.add(workGroup.getTitle());
            }
        }
        // set our adapter
        chipView.setAdapter(new ArrayAdapter<String>(this.mContext, R.layout.chips_dropdown_work_group, R.id.work_group_name, pharmacies));
    }

    /**
     * Returns mSelectedTab when set; otherwise the first grid tab flagged selected, or null.
     * Built-in tabs are not searched in the fallback.
     */
    private Tab getCurrentTab() {
        Tab mTab = null;
        if (mSelectedTab != null) {
            mTab = mSelectedTab;
        } else {
            // Tabs whose isSelected is null count as not selected.
            for (Tab tab : mTabList) {
                if (tab.getIsSelected() != null && tab.getIsSelected()) {
                    mTab = tab;
                    break;
                }
            }
        }
        // Callers have to handle null here, for example before any tab is selected.
        return mTab;
    }

    /**
     * Marks the tab with this index selected and shows its view, swapping rlContent only when the
     * kind of view changes; unlike selectTab it does not rebuild tab content. Called with an
     * Integer; the int overload below only sets flags.
     */
    private void selectTabView(Integer viewIndex) {
        // A copy of mTabList is used, so only grid tabs are found by index here.
        ArrayList<Tab> mTabListCopy = new ArrayList<>(mTabList);

        for (Tab tab : mTabListCopy) {
            if (tab != null)
                tab.setTabSelected(false);
        }
        // An index not in mTabList leaves every tab deselected and mSelectedTab unchanged.
        Tab tab = Tab.getTabByIndex(mTabListCopy, viewIndex);

        if (tab != null) {
            tab.setTabSelected(true);
            mSelectedTab = tab;
            // The built-in branches re-add existing views, which must have been built by an
            // earlier select...Tab call.
            switch (tab.getPosition()) {
                case TABS_DEFAULT_ANNOTATIONS_POSITION:
                    // The view is swapped only when the content kind differs, so staying on the
                    // same kind keeps its state.
                    if (currentView != GROUP_DETAILS_ANNOTATIONS) {
                        rlContent.removeAllViews();
                        rlContent.addView(vAnnotations);
                        currentView = GROUP_DETAILS_ANNOTATIONS;
                    }
                    break;
                case TABS_DEFAULT_CALENDAR_POSITION:
                    if (currentView != GROUP_DETAILS_CALENDAR) {
                        rlContent.removeAllViews();
                        rlContent.addView(vCalendar);
                        currentView = GROUP_DETAILS_CALENDAR;
                    }
                    break;
                case TABS_DEFAULT_PLANNING_POSITION:
                    if (currentView != GROUP_DETAILS_PLANNING) {
                        rlContent.removeAllViews();
                        if (vPlanningCtrl != null)
                            rlContent.addView(vPlanningCtrl);
                        currentView = GROUP_DETAILS_PLANNING;
                    }
                    break;
                case TABS_DEFAULT_RESOURCES_POSITION:
                    if (currentView != GROUP_DETAILS_RESOURCES) {
                        rlContent.removeAllViews();
                        rlContent.addView(vResources);
                        currentView = GROUP_DETAILS_RESOURCES;
                    }
                    break;
                // Grid tabs swap in the grid controller only when coming from another view kind,
                // then always point it at the new tab.
                default:
                    if (currentView != GROUP_DETAILS_GRID) {
                        rlContent.removeAllViews();
                        rlContent.addView(vGridCtrl);
                        currentView = GROUP_DETAILS_GRID;
                    }
                    // onSelectTabView is called even when the view was already showing, so the
                    // grid can react to a tab change within grids.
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
                        // Tabs without id never match, so an unsaved tab cannot be selected this
                        // way.
                        return workGroup.getId() != null && workGroup.getId().equals(tab.getId());
                    }
                });

        // Found tabs are selected with force true, rebuilding their view.
        if (myTab.isPresent()) {
            this.selectTab(myTab.get().getIndex(), true);
        }
    }

    /**
     * Shortest form: not forced and keeping modifications.
     */
    private void selectTab(Integer position) {
        this.selectTab(position, false);
    }

    /**
     * The second argument is passed on as updateGroupDetails, and keepModifications is always true
     * in this form.
     */
    private void selectTab(Integer position, Boolean forceChange) {
        this.selectTab(position, forceChange, true);
    }

    /**
     * Selects a tab by its index across grid and built-in tabs and builds its content.
     * updateGroupDetails forces a rebuild even for the current tab; keepModifications is handed to
     * the grid refresh.
     */
    private void selectTab(Integer position, Boolean updateGroupDetails, Boolean keepModifications) {
        Tab currentTab = getCurrentTab();

        // With the same tab already current and no force, all of the selection work is skipped,
        // but the menu is still invalidated below.
        if (updateGroupDetails || currentTab == null || !currentTab.getIndex().equals(position)) {
            menuOptionSearchVisible = false;
            menuOptionMagicBoxVisible = false;
            // Grid and built-in tabs are searched together because reloadTabViews numbers them in
            // one sequence.
            ArrayList<Tab> tabsList = new ArrayList<>();
            tabsList.addAll(mTabList);
            tabsList.addAll(mDefaultTabList);
            for (Tab tb : tabsList) {
                if (tb != null) {
                    tb.setTabSelected(false);
                }
            }
            // An index that matches no tab leaves all tabs deselected and mSelectedTab unchanged.
            final Tab tab = Tab.getTabByIndex(tabsList, position);
            // For groups with either school-integration flag, attendance (position 1001) can be
            // blocked; the message is shown and the method returns before invalidating the menu.
            if ((mGroup.isEducamos() || mGroup.isPolp())
                    && tab != null
                    && LoginAndLicenseManager.getInstance().checkIfSchoolIntegrationDisablesAttendanceTab() &&
                    tab.getPosition() == 1001) {
                new CustomAlertDialog(this, null)
                        .showMessageDialog(getString(R.string.educamos_actionOnlyForEducamos));
                // The return happens after every tab was deselected, and mSelectedTab keeps its
                // previous value.
                return;
            }
            // The tab is recorded as selected before its view is built, so a builder reading
            // mSelectedTab sees the new tab.
            if (tab != null) {
                tab.setTabSelected(true);
                mSelectedTab = tab;
                switch (tab.getPosition()) {
                    case TABS_DEFAULT_PLANNING_POSITION:
                        // Below API 16 planning opens only after the user confirms a restriction
                        // notice.
                        if (Build.VERSION.SDK_INT < 16) {
                            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            selectPlanningTab(tab);
                                            break;
                                    }
                                }
                            };
                            new CustomAlertDialog(this, onClickListener)
                                    .showConfirmDialogCustom(getString(R.string.alert),
                                            String.format("%s\n%s", getString(R.string.msg_api_restriction), getString(R.string.msg_api_restriction_planning)),
                                            getString(R.string.showcase_next),
                                            getString(R.string.cancel));
                        } else {
                            selectPlanningTab(tab);
                        }
                        break;
                    case TABS_DEFAULT_ANNOTATIONS_POSITION:
                        selectAnnotationsTab();
                        break;
                    case TABS_DEFAULT_CALENDAR_POSITION:
                        selectCalendarTab();
                        break;
                    case TABS_DEFAULT_RESOURCES_POSITION:
                        selectResourcesTab();
                        break;
                    // Any tab that is not built-in is shown in the grid.
                    default:
                        selectColumnConfigTab(keepModifications);
                        // Magic box is offered only for plain tabs: not skills, specific skills,
                        // standards or attendance, with type null or 0.
                        if (!mSelectedTab.isSkillsTab() && !mSelectedTab.isSpecificSkillsTab() && !mSelectedTab.isStandardsTab()
                                && !mSelectedTab.isAssistance() && (mSelectedTab.getType() == null || mSelectedTab.getType() == 0)) {
                            menuOptionMagicBoxVisible = true;
                        }
                        menuOptionSearchVisible = true;
                        break;
                }
                // Clears the tab's cached column configs so they are reloaded from the database
                // the next time they are read.
                tab.resetColumnConfigList();
            }
        }
        // Rebuilding the menu applies the new search and magic box flags.
        self.getActivity().invalidateOptionsMenu();

        // Magic box is hidden whenever the selected tab does not allow it.
        if (!this.menuOptionMagicBoxVisible) {
            MagicBoxService.hide(self);
        }
    }

    /**
     * Shows the grid for mSelectedTab, creating and wiring the grid controller on first use.
     */
    private void selectColumnConfigTab(Boolean keepModifications) {

        /** Remove old view from layout */
        if (vGridCtrl != null && vGridCtrl.getParent() != null) {
            ((ViewGroup) vGridCtrl.getParent()).removeAllViews();
        }

        // Created once; the three empty-content callbacks and the attachments are set only at
        // creation time.
        if (vGridCtrl == null) {
            vGridCtrl = new GroupTabGridViewController(mContext, null);
            // Each callback asks for confirmation, then selects the special tab and opens its
            // configuration dialog with request 137: tab 3 with mode 1, tab 2 with mode 0, tab 4
            // with mode 2.
            vGridCtrl.setOnEmptyGroupStandardsCallback(new Runnable() {
                @Override
                public void run() {
                    DialogInterface.OnClickListener standardListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    setSpecialTabSelected(3);

                                    DialogFragment standardSkillColumnConfigDlgFragment = StandardSkillGroupDlgFragment.newInstance(1, mGroup);
                                    standardSkillColumnConfigDlgFragment.setShowsDialog(true);
                                    standardSkillColumnConfigDlgFragment.setTargetFragment(self, 137);
                                    standardSkillColumnConfigDlgFragment.show(self.getFragmentManager(), "StandardSkillColumnConfigDlgFragment");
                                    break;
                            }
                        }
                    };
                    new CustomAlertDialog(self, standardListener)
                            .showConfirmDialog(mContext.getString(R.string.alert), mContext.getString(R.string.selectModal_standards_emptyMessage));
                }
            });

            // Same pattern for skills, using special tab 2 and dialog mode 0.
            vGridCtrl.setOnEmptyGroupSkillsCallback(new Runnable() {
                @Override
                public void run() {
                    DialogInterface.OnClickListener standardListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    setSpecialTabSelected(2);

                                    DialogFragment subHeaderColumnDlgFragment = StandardSkillGroupDlgFragment.newInstance(0, mGroup);
                                    subHeaderColumnDlgFragment.setShowsDialog(true);
                                    subHeaderColumnDlgFragment.setTargetFragment(self, 137);
                                    subHeaderColumnDlgFragment.show(self.getFragmentManager(), "SubHeaderColumnDlgFragment");
                                    break;
                            }
                        }
                    };
                    new CustomAlertDialog(self, standardListener)
                            .showConfirmDialog(mContext.getString(R.string.alert), mContext.getString(R.string.selectModal_skills_emptyMessage));
                }
            });

            // Used instead of the callback above when only specific skills are shown: special tab 4
            // and StandardSkillGroupDlgFragment mode 2.
            vGridCtrl.setOnEmptyGroupSpecificSkillsCallback(new Runnable() {
                @Override
                public void run() {
                    DialogInterface.OnClickListener standardListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    setSpecialTabSelected(4);

                                    DialogFragment subHeaderColumnDlgFragment = StandardSkillGroupDlgFragment.newInstance(2, mGroup);
                                    subHeaderColumnDlgFragment.setShowsDialog(true);
                                    subHeaderColumnDlgFragment.setTargetFragment(self, 137);
                                    subHeaderColumnDlgFragment.show(self.getFragmentManager(), "SubHeaderColumnDlgFragment");
                                    break;
                            }
                        }
                    };
                    new CustomAlertDialog(self, standardListener)
                            .showConfirmDialog(mContext.getString(R.string.alert), mContext.getString(R.string.selectModal_skills_emptyMessage));
                }
            });
            // The controller needs the activity, this fragment and the group before its first
            // refresh.
            vGridCtrl.attachActivity(getActivity());
            vGridCtrl.attachFragment(self);
            vGridCtrl.setGroup(mGroup);
        }

        // The tab is set before refresh so the refresh loads that tab's columns.
        vGridCtrl.setTab(mSelectedTab);
        // keepModifications is passed through to the grid refresh.
        vGridCtrl.refresh(keepModifications);

        /** Add control to the layout */
        rlContent.removeAllViews();
        rlContent.addView(vGridCtrl);

        // The tutorial depends on mSelectedTab, so it is set up after the grid is in place.
        initVideoTutorial();

        currentView = GROUP_DETAILS_GRID;
    }

    /**
     * Picks the tutorial for the selected tab: attendance always shows type 2, other tabs show
     * type 1 only for a group with no students.
     */
    private void initVideoTutorial() {
        videoTutorialController = (VideoTutorialController) rootView.findViewById(R.id.video_tutorial_view);

        // Needs mSelectedTab to be set; position 1001 is the attendance tab.
        if (mSelectedTab.getPosition() == 1001) {
            videoTutorialController.setType(2);
            videoTutorialController.show();

        } else {

            videoTutorialController.setType(1);

            // A null student list hides the tutorial like a non-empty one.
            if (mGroup.getStudentGroupList() != null && mGroup.getStudentGroupList().size() == 0) {
                videoTutorialController.show();
            } else {
                videoTutorialController.hideVideo();
            }
        }
    }

    /**
     * Shows the planning controller, creating it on first use and refreshing it each time.
     */
    private void selectPlanningTab(Tab tab) {

        /** Remove old view from layout */
        if (vPlanningCtrl != null && vPlanningCtrl.getParent() != null) {
            ((ViewGroup) vPlanningCtrl.getParent()).removeAllViews();
        }

        // Unlike the grid, the activity, fragment, group and mode listener are set again on every
        // selection.
        if (vPlanningCtrl == null) {
            vPlanningCtrl = new GroupTabPlanningViewController(mContext, null);
        }

        // Attachment has to come before refresh, which can throw when the view is not attached to
        // an activity or fragment.
        vPlanningCtrl.attachActivity(getActivity());
        vPlanningCtrl.attachFragment(self);
        vPlanningCtrl.setGroup(mGroup);
        // Changing mode inside the planning view refreshes it; attachment errors are only printed.
        vPlanningCtrl.setOnChangeModeListener(new Runnable() {
            @Override
            public void run() {
                try {
                    vPlanningCtrl.refresh();
                } catch (ViewAttachedToActivity.ViewNotAttachedToActivityException e) {
                    e.printStackTrace();
                } catch (ViewAttachedToFragment.ViewNotAttachedToFragmentException e) {
                    e.printStackTrace();
                }
            }
        });
        // Refreshed before it is added to rlContent.
        try {
            vPlanningCtrl.refresh();
        } catch (ViewAttachedToActivity.ViewNotAttachedToActivityException e) {
            e.printStackTrace();
        } catch (ViewAttachedToFragment.ViewNotAttachedToFragmentException e) {
            e.printStackTrace();
        }

        /** Add control to the layout */
        rlContent.removeAllViews();
        rlContent.addView(vPlanningCtrl);
        currentView = GROUP_DETAILS_PLANNING;

        // The planning tab always shows tutorial type 3.
        videoTutorialController = (VideoTutorialController) rootView.findViewById(R.id.video_tutorial_view);
        videoTutorialController.setType(3);
        videoTutorialController.show();
    }

    /**
     * Builds the annotations tab: colored header, width, add button, the chip search box and the
     * note list.
     */
    private void selectAnnotationsTab() {
        /*
         * Remove old view from layout
         */
        if (vAnnotations != null && vAnnotations.getParent() != null) {
            ((ViewGroup) vAnnotations.getParent()).removeAllViews();
        }

        // Inflated once and reused; its listeners are set again below on every selection.
        if (vAnnotations == null) {
            vAnnotations = layoutInflater.inflate(R.layout.group_details_annotations_inflate, null);
        }

        TypefaceTextView tvGroupTitle = (TypefaceTextView) vAnnotations.findViewById(R.id.tv_group_title);
        final Integer mGroupColor = mGroup.getRGBColor();
        tvGroupTitle.setTextColor(mGroupColor);
        vAnnotations.findViewById(R.id.v_header_divider).setBackgroundColor(mGroupColor);

        // Width follows the same rule as the calendar tab: 95% of the smallest screen side on
        // tablets, 120% in phone landscape, 100% in phone portrait. A 400 side on a landscape
        // phone gives 480.
        int itemWidth = Helper.getSmallestScreenWidth(mContext);
        RelativeLayout layMain = (RelativeLayout) vAnnotations.findViewById(R.id.layout_main);
        ViewGroup.LayoutParams layParams = layMain.getLayoutParams();
        AppCommons appCommons = (AppCommons) this.getActivity().getApplicationContext();
        // The app context tells whether the device is a tablet.
        if (appCommons.getIsTablet()) {
            layParams.width = (int) (itemWidth * 0.95f);
        } else {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                layParams.width = (int) (itemWidth * 1.2f);
            } else {
                layParams.width = itemWidth;
            }
        }
        layMain.setLayoutParams(layParams);

        ImageView imgAdd = vAnnotations.findViewById(R.id.img_add);
        imgAdd.setColorFilter(mGroupColor, PorterDuff.Mode.MULTIPLY);
        // Read-only or disabled groups get no add button, but it keeps its space because it is
        // made invisible, not gone.
        if (mGroup.isReadOnly() || !mGroup.isEnabled()) {
            imgAdd.setVisibility(View.INVISIBLE);
        } else {
            imgAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checked again at click time, because the group may have been disabled since
                    // the listener was set.
                    if (mGroup.isEnabled()) {
                        Note note = new Note();
                        note.setGroup(mGroup);

                        // A new note goes to the editor with request 52, so its result refreshes
                        // the annotations list.
                        int WHEN_USER_CLICKS_ADD_NEW_NOTE_WHEN_ONLY_ONE_EVENT_FOR_TODAY = 52;
                        showEditorDialog(note, true, false, WHEN_USER_CLICKS_ADD_NEW_NOTE_WHEN_ONLY_ONE_EVENT_FOR_TODAY);
                    }
                }
            });
        }

        /** Define interactive search bar*/
        mChipEditTextView = vAnnotations.findViewById(R.id.chipView);
        // Every text change rebuilds the list adapter: filtered when text is present, the full
        // list when empty.
        mChipEditTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(final CharSequence text, int start, int before, int count) {
                // Text of any length filters; labels and plain text are combined only from three
                // characters up.
                if (text.length() > 0) {
                    // Loose notes are converted again from annotationsWithoutFolder on each
                    // change.
                    final List<AnnotationListItem> noteItemsWithoutFolder = AnnotationListItem.convertNoteToAnnotationItemList(mContext, annotationsWithoutFolder);
                    Predicate<AnnotationListItem> isValid = new Predicate<AnnotationListItem>() {
                        @Override
                        public boolean apply(AnnotationListItem aNotesListItm) {
                            Boolean toCheckLabels = null;
                            Boolean toCheckText = null;
                            Boolean isValidNote = false;

                            // The item's note is loaded by id; items whose note is not in
                            // annotations never match.
                            Note note = Note.getEntityById(mDaoSession, new Note(), Long.valueOf(aNotesListItm.getItemId()));
                            if (annotations.contains(note)) isValidNote = true;
                            if (isValidNote) {
                                // From three characters on, an item carrying every chip label must
                                // contain the plain text, without chips, in its searchable text.
                                if (text.length() > 2) {
                                    //checkLabel
                                    String mNotesSearchText = mChipEditTextView.getPlainText();

                                    // When there is neither plain text nor a chip, the full-text
                                    // check below decides instead.
                                    if (mNotesSearchText.length() > 0 || mChipEditTextView.getLabels().size() > 0) {
                                        // Example: chips exam, plain text quiz; an item labelled
                                        // exam matches only if its text contains quiz. An item
                                        // without the label falls back to the full-text check.
                                        if (aNotesListItm.getItemLabels().containsAll(mChipEditTextView.getLabels())) {
                                            toCheckLabels = aNotesListItm.getSearchableText().toLowerCase().contains(mNotesSearchText.toLowerCase());
                                        }
                                    }
                                }

                                // toCheckLabels stays null when the label rule did not apply, so
                                // the whole typed text is matched instead, case-insensitively.
                                if (toCheckLabels == null) {
                                    toCheckText = aNotesListItm.getSearchableText().toLowerCase().contains(text.toString().toLowerCase());
                                }
                            }

                            // The rule result wins when it was computed; otherwise the full-text
                            // result decides.
                            return isValidNote && (toCheckLabels != null ? toCheckLabels : toCheckText);
                        }
                    };

                    ArrayList<FolderItem> listFilteredFolderItems = new ArrayList<>();
                    Map<Folder, ArrayList<FolderItem>> mapAnnotationsFoldedFiltered = new HashMap<>();

                    // Only folders collected by the last fill are searched, and a folder is listed
                    // only when at least one of its notes matches.
                    for (Folder folder : folders) {

                        List<Note> noteListOrdered = folder.getNoteListOrdered();
                        if (noteListOrdered.size() > 0) {
                            ArrayList<AnnotationListItem> folderNotes = new ArrayList<>(
                                    Collections2.filter(
                                            AnnotationListItem.convertNoteToAnnotationItemList(mContext, noteListOrdered),
                                            isValid)
                            );

                            ArrayList<FolderItem> listFolderNotes = new ArrayList<>();
                            for (final AnnotationListItem annotationItem : folderNotes) {
                                final FolderItem childItem = new FolderItem(6, annotationItem);
                                childItem.setOnClickListener(clickListenerAnnotations(annotationItem));
                                listFolderNotes.add(childItem);
                            }

                            // Empty folders are left out of the filtered list.
                            if (listFolderNotes.size() > 0) {
                                FolderItem item = new FolderItem(-1, folder);
                                listFilteredFolderItems.add(item);
                                mapAnnotationsFoldedFiltered.put(folder, listFolderNotes);
                            }
                        }
                    }

                    // Matching loose notes follow the folders.
                    ArrayList<AnnotationListItem> noteWithoutFolder = new ArrayList<>(Collections2.filter(noteItemsWithoutFolder, isValid));

                    for (final AnnotationListItem annotationItem : noteWithoutFolder) {
                        final FolderItem childItem = new FolderItem(6, annotationItem);
                        childItem.setOnClickListener(clickListenerAnnotations(annotationItem));
                        listFilteredFolderItems.add(childItem);
                    }

                    // Adapter and folder map are fresh objects, so the stored full lists stay
                    // intact for when the text is cleared.
                    FolderListAdapter newFolderListAdapter = new FolderListAdapter(listFilteredFolderItems, mapAnnotationsFoldedFiltered, self);
                    folderListAdapter = newFolderListAdapter;
                    folderListAdapter.setColor(mGroupColor);
                } else {
                    // Empty text restores the full list built by fillNoteItemsFromGroup.
                    folderListAdapter = new FolderListAdapter(listFolderItems, mapAnnotationsFolded, self);
                    folderListAdapter.setColor(mGroupColor);
                }
                folderListView.setAdapter(folderListAdapter);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Losing focus hides the keyboard, hides cancel and clears the text, which fires the
        // watcher with empty text and restores the full list.
        mChipEditTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus shows the cancel text.
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    txtAnnotationsSearchCancel.setVisibility(View.GONE);
                    mChipEditTextView.setText("");
                } else {
                    if (txtAnnotationsSearchCancel.getVisibility() != View.VISIBLE)
                        txtAnnotationsSearchCancel.setVisibility(View.VISIBLE);
                }
            }
        });

        // Found after the focus listener is set; the listener reads the field only when focus
        // changes.
        txtAnnotationsSearchCancel = vAnnotations.findViewById(R.id.txt_search_cancel);
        txtAnnotationsSearchCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                /* Reset search*/
                mChipEditTextView.clearFocus();
                updateAnnotations();
            }
        });

        // Label suggestions are loaded before the list, so the chip field works as soon as it is
        // shown.
        setChipEditTextViewAdapter();

        /* Update the annotations list */
        updateAnnotations();

        /* Remove old view from main layout */
        rlContent.removeAllViews();

        /* Add control into the main layout */
        rlContent.addView(vAnnotations);
        // Set after the view is added, so selectTabView does not swap it out again.
        currentView = GROUP_DETAILS_ANNOTATIONS;

        videoTutorialController = (VideoTutorialController) rootView.findViewById(R.id.video_tutorial_view);
        videoTutorialController.setType(1);
        // The annotations tab shows tutorial type 1 for a group with no students and hides it
        // otherwise.
        if (mGroup.getStudentGroupList().size() == 0) {
            videoTutorialController.show();
        } else {
            videoTutorialController.hideVideo();
        }
    }


    /**
     * Builds the calendar week view: sizes and colors the header, wires the add, previous, next
     * and go-to buttons, then loads the current week.
     */
    private void selectCalendarTab() {

        if (vCalendar != null && vCalendar.getParent() != null) {
            //clean the layout to reuse
            ((ViewGroup) vCalendar.getParent()).removeAllViews();

        }

        // Inflated once and reused.
        if (vCalendar == null) {
            //Inflate the view
            vCalendar = layoutInflater.inflate(R.layout.group_details_planification_inflate, null);
        }

        //Parameterize some views
        int smallestScreenWidth = Helper.getSmallestScreenWidth(mContext);

        //Size the main view
        RelativeLayout rlMain = (RelativeLayout) vCalendar.findViewById(R.id.layout_main);
        // The params object is kept so onConfigurationChanged can resize the planner later.
        paramsPlanner = (LinearLayout.LayoutParams) rlMain.getLayoutParams();

        // Same width rule as the annotations tab; a 600 side on a tablet gives 570.
        if (((AppCommons) getActivity().getApplicationContext()).getIsTablet()) {
            paramsPlanner.width = (int) (smallestScreenWidth * 0.95F);
        } else {
            //Check the landscape and portrait on phones
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                paramsPlanner.width = (int) (smallestScreenWidth * 1.2F);
            } else {
                paramsPlanner.width = smallestScreenWidth;
            }

        }

        // Applying the params makes the new width take effect.
        rlMain.setLayoutParams(paramsPlanner);

        //Color the title with the group's color
        TypefaceTextView tvShortName = (TypefaceTextView) vCalendar.findViewById(R.id.title);
        Integer groupColor = mGroup.getRGBColor();
        tvShortName.setTextColor(groupColor);

        vCalendar.findViewById(R.id.v_header_divider).setBackgroundColor(groupColor);


        txtTitleDatePlanner = (TypefaceTextView) vCalendar.findViewById(R.id.title_date);
        txtTitleDatePlanner.setTextColor(groupColor );

        ImageView imgAdd = (ImageView) vCalendar.findViewById(R.id.add_event);
        imgAdd.setColorFilter(groupColor, PorterDuff.Mode.MULTIPLY);

        // Only editable, enabled groups get an add-event button; others see it invisible.
        if (!mGroup.isReadOnly() && mGroup.isEnabled()) {

            imgAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mGroup.isEnabled()) {
                        Event event = new Event();
                        event.setGroupId(mGroup.getId());

                        // A new event for this group is prepared by Event.createNewCalendarEvent
                        // before the editor opens.
                        Event newEvent = Event.createNewCalendarEvent(event);

                        DialogFragment eventDlgFragment = EventDlgFragment.newInstance(newEvent, true);
                        // Request 32 makes the result reload the week.
                        eventDlgFragment.setTargetFragment(GroupDetailsFragment.this, 32);
                        eventDlgFragment.setShowsDialog(true);
                        eventDlgFragment.show(getFragmentManager(), "addEventDlgFragment");
                    }

                }
            });

        } else {
            imgAdd.setVisibility(View.INVISIBLE);
        }


        // Specify the calendarListView component
        calendarListView = (RecyclerView) vCalendar.findViewById(R.id.listview);

        ((SimpleItemAnimator) calendarListView.getItemAnimator()).setSupportsChangeAnimations(false);

        // The list does not scroll vertically on its own.
        calendarListView.setLayoutManager(new LinearLayoutManager(mContext) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        calendarListView.setHasFixedSize(false);

        // Starts empty; loadWeekCalendar fills it per day.
        calendarListItems = new ArrayList<>();

        // A new calendar on each selection, so coming back to the tab shows the current week.
        weekCalendar = (GregorianCalendar) GregorianCalendar.getInstance();

        // Moves the calendar to the first day of its week before loading.
        initializeWeekDate();

        //Set the buttons behavior
        LinearLayout btnPreviousWeek = (LinearLayout) vCalendar.findViewById(R.id.layout_previous);
        // The previous and next buttons move the week by seven days and reload.
        btnPreviousWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPreviousWeek();
            }
        });


        LinearLayout btnNextWeek = (LinearLayout) vCalendar.findViewById(R.id.layout_next);
        btnNextWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setNextWeek();
            }
        });

        //Set the goto date button
        ImageView btnGoToDate = (ImageView) vCalendar.findViewById(R.id.goto_date);
        btnGoToDate.setColorFilter(groupColor, PorterDuff.Mode.MULTIPLY);

        btnGoToDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on today, not on the shown week.
                Calendar gregCalendar = Calendar.getInstance();

                DialogFragment datePicker = DatePickerDlgFragment.newInstance(gregCalendar.getTime());
                // Request 72 is handled in onActivityResult by moving weekCalendar and reloading.
                datePicker.setTargetFragment(GroupDetailsFragment.this, 72);
                datePicker.show(getActivity().getSupportFragmentManager(), "datePicker");
            }
        });

        //Update the view
        refreshWeek();

        //Add the view to the root view
        rlContent.removeAllViews();
        // Added after refreshWeek, which loads in the background and fills the list when done.
        rlContent.addView(vCalendar);
        currentView = GROUP_DETAILS_CALENDAR;

        videoTutorialController = (VideoTutorialController) rootView.findViewById(R.id.video_tutorial_view);
        videoTutorialController.setType(1);

        // Tutorial type 1 is shown only for a group with no students.
        if (mGroup.getStudentGroupList().size() == 0) {
            videoTutorialController.show();
        } else {
            videoTutorialController.hideVideo();
        }



    }

    /**
     * Builds the resources tab: colored header, width, the add menu, the search box, then loads
     * the group's files in the background.
     */
    private void selectResourcesTab() {
        if (vResources != null && vResources.getParent() != null) {
            //Clean the layout to reuse
            ((ViewGroup) vResources.getParent()).removeAllViews();
        }

        // Inflated once and reused.
        if (vResources == null) {
            //Inflate the view
            vResources = layoutInflater.inflate(R.layout.group_details_resources_inflate, null);
        }

        //Put the group's color
        TypefaceTextView tvGroupTitle = (TypefaceTextView) vResources.findViewById(R.id.tv_group_title);
        Integer groupColor = mGroup.getRGBColor();
        tvGroupTitle.setTextColor(groupColor);

        vResources.findViewById(R.id.v_header_divider).setBackgroundColor(groupColor);

        //Parameterize some views

        int smallestScreenWidth = Helper.getSmallestScreenWidth(mContext);


        //Size the main view
        RelativeLayout rlMain = (RelativeLayout) vResources.findViewById(R.id.layout_main);
        // Same width rule as the other built-in tabs.
        ViewGroup.LayoutParams params = rlMain.getLayoutParams();
        if (((AppCommons) getActivity().getApplicationContext()).getIsTablet()) {
            params.width = (int) (smallestScreenWidth * 0.95F);
        } else {
            //Check the landscape and portrait on phones
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                params.width = (int) (smallestScreenWidth * 1.2F);
            } else {
                params.width = smallestScreenWidth;
            }

        }
        rlMain.setLayoutParams(params);

        //set the action for the button add new resource
        ImageView imgAdd = (ImageView) vResources.findViewById(R.id.img_add);
        imgAdd.setColorFilter(groupColor, PorterDuff.Mode.MULTIPLY);

        // The add button works only for editable, enabled groups.
        if (!mGroup.isReadOnly() && mGroup.isEnabled()) {

            imgAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View anchor) {
                    if (mGroup.isEnabled()) {
                        //New popup menu
                        if (!loginManager.userIsLogged()) {
                            // Users who are not logged in get the resources alert instead of the
                            // menu.
                            premiumManager.showResourcesAlert(GroupDetailsFragment.this);
                        } else {
                            // The popup is anchored to the add button.
                            PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);

                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                                public boolean onMenuItemClick(MenuItem item) {
                                    // Each choice starts one way of attaching a file; results come
                                    // back through the request codes handled in onActivityResult.
                                    switch (item.getItemId()) {
                                        case R.id.action_student_add_capture_image:
                                            actionAddImageCapture();
                                            break;

                                        case R.id.action_student_add_capture_video:
                                            actionAddVideoCapture();
                                            break;

                                        case R.id.action_student_link_file:
                                            actionLinkFile();
                                            break;

                                        case R.id.action_student_add_from_gallery:
                                            actionAddFromGallery();
                                            break;

                                        case R.id.action_student_add_recording:
                                            actionAddRecording();
                                            break;

                                        default:
                                            break;
                                    }
                                    return true;
                                }
                            });
                            // The student file-actions menu is reused for these choices.
                            popupMenu.inflate(R.menu.student_file_actions);

                            //Show the menu
                            popupMenu.show();
                        }
                    }


                }
            });

        } else {
            // Hide add button when the group is read-only or disabled
            imgAdd.setVisibility(View.INVISIBLE);
        }


        // The search box filters files and folders by their searchable text.
        edtSearch = (EditText) vResources.findViewById(R.id.edt_search);

        edtSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(final CharSequence text, int start,
                                      int before, int count) {

                // Empty text restores the unfiltered lists built by reloadResources.
                if (text.length() > 0) {
                    // Loose files are converted again from filesWithoutFolder each time.
                    ArrayList<FileListItem> fileListItems = FileListItem.convertFileToFileListItem(filesWithoutFolder, mGroup.isReadOnly(), mContext);

                    // Keeps the files related to this group whose text matches the search
                    Predicate<FileListItem> p = new Predicate<FileListItem>() {
                        @Override
                        public boolean apply(FileListItem input) {
                            // A file matches only if it still has a relation to this group and its
                            // searchable text contains the typed text, case-insensitively.
                            return (FileRelation.getFileRelation(mContext,input.getItemId(),mGroup.getGuid()) != null) && input.getSearchableText().toLowerCase().contains(text.toString().toLowerCase());
                        }
                    };


                    // These locals have the same names as the fields, so the filtered lists are
                    // built apart and the field lists stay intact.
                    ArrayList<FolderItem> listFolderItems = new ArrayList<>();
                    Map<Folder, ArrayList<FolderItem>> mapFilesFolded = new HashMap<>();

                    for (Folder folder : folders) {

                        // Only folders collected by the last reloadResources are searched.
                        List<File> fileList = folder.getFileListOrdered();
                        if (fileList.size() > 0) {
                            ArrayList<FolderItem> folderItems = new ArrayList<>();
                            // Relation descriptions are loaded for each folder's files before
                            // conversion.
                            HashMap<Long,FilesListFragment.FileRelationDescription> map =FileHelper.fileRelationsDescription(mContext, fileList);

                            List<FileListItem> folderListItems = FileListItem.convertFileToFileListItem(fileList,null,false,map,mContext);
                            folderListItems = new ArrayList<>(Collections2.filter(folderListItems, p));
                            for (FileListItem fileListItem : folderListItems) {
                                FolderItem folderItem = new FolderItem(5, fileListItem);
                                folderItem.setOnClickListener(clickListenerFiles(fileListItem));
                                folderItems.add(folderItem);
                            }

                            // A folder appears only when at least one of its files matches.
                            if (folderItems.size() > 0) {
                                FolderItem folderItem = new FolderItem(-1, folder);
                                listFolderItems.add(folderItem);
                                mapFilesFolded.put(folder, folderItems);
                            }
                        }
                    }

                    // Matching loose files are appended after the folders.
                    fileListItems = new ArrayList<>(Collections2.filter(fileListItems, p));
                    for (FileListItem fileListItem : fileListItems) {
                        FolderItem folderItem = new FolderItem(5, fileListItem);
                        folderItem.setOnClickListener(clickListenerFiles(fileListItem));
                        listFolderItems.add(folderItem);
                    }

                    // Here the names refer to the filtered locals.
                    folderListAdapter = new FolderListAdapter(listFolderItems, mapFilesFolded, self);
                } else {
                    //Set or restore the adapter
                    folderListAdapter = new FolderListAdapter(listFolderItems, mapFilesFolded, self);
                }
                // Both the filtered and the restored adapter get the file popup callback and group
                // color.
                folderListAdapter.setActionsCallback(fileActions);
                folderListAdapter.setColor(groupColor);
                folderListView.setAdapter(folderListAdapter);

            }
        });

        // Losing focus hides the keyboard and the cancel text and clears the search, which
        // restores the full list.
        edtSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {

                    //Hide keyboard
                    InputMethodManager imm = (InputMethodManager) mContext
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    txtSearchCancel.setVisibility(View.GONE);
                    // Clearing the text fires the watcher with empty text.
                    edtSearch.setText("");
                } else {
                    if (txtSearchCancel.getVisibility() != View.VISIBLE) {
                        txtSearchCancel.setVisibility(View.VISIBLE);
                    }
                }

            }
        });


        // The cancel text only removes focus; the focus listener then clears the search.
        txtSearchCancel = (TypefaceTextView) vResources.findViewById(R.id.txt_search_cancel);
        txtSearchCancel.setTextColor(groupColor);
        txtSearchCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                edtSearch.clearFocus();
            }
        });


        // updateResources sets up the list and starts the background load.
        updateResources();

        rlContent.removeAllViews();
        rlContent.addView(vResources);
        currentView = GROUP_DETAILS_RESOURCES;

        videoTutorialController = (VideoTutorialController) rootView.findViewById(R.id.video_tutorial_view);
        videoTutorialController.setType(1);

        if (mGroup.getStudentGroupList().size() == 0) {
            videoTutorialController.show();
        } else {
            videoTutorialController.hideVideo();
        }


    }


    /**
     * Rebuilds the note lists from the database and sets a new adapter, layout manager and empty
     * message.
     */
    private void updateAnnotations() {
        // Refills the shared lists, so this must run before the adapter below is made from them.
        fillNoteItemsFromGroup();
        // The adapter reads the same list and map objects that fillNoteItemsFromGroup filled.
        folderListAdapter = new FolderListAdapter(listFolderItems,
                mapAnnotationsFolded, this);
        folderListAdapter.setColor(mGroup.getRGBColor());

        folderListView = (RecyclerView) vAnnotations.findViewById(R.id.rv_folder_list_items);
        ((SimpleItemAnimator) folderListView.getItemAnimator()).setSupportsChangeAnimations(false);

        // Unlike the calendar list, this list scrolls itself.
        folderListView.setLayoutManager(new LinearLayoutManager(mContext) {
            @Override
            public boolean canScrollVertically() {
                return true;
            }
        });
        folderListView.setAdapter(folderListAdapter);
        folderListView.setHasFixedSize(false);

        // The empty message is shown only when no note qualified for the list.
        if (annotations.size() > 0) {
            RelativeLayout layoutEmptyMessage = (RelativeLayout) vAnnotations.findViewById(R.id.layout_empty_message);
            layoutEmptyMessage.setVisibility(View.GONE);

        } else {
            RelativeLayout layoutEmptyMessage = (RelativeLayout) vAnnotations.findViewById(R.id.layout_empty_message);
            layoutEmptyMessage.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Opens the editor for the note behind a list item, with request 52 so its result refreshes
     * the annotations.
     */
    private Runnable clickListenerAnnotations(final AnnotationListItem annotationListItem) {
        Runnable listener = new Runnable() {
            @Override
            public void run() {
                Long id = annotationListItem.getItemId();
                // Reloaded from the database by id so the editor gets current values.
                Note note = mDaoSession.getNoteDao().load(id);
                showEditorDialog(note, true, false, 52);
            }
        };
        return listener;
    }

    /**
     * Builds the file popup callback, binds the list view and starts the background load that
     * fills it.
     */
    private void updateResources() {
        // The callback is stored in fileActions so every adapter, filtered or not, can offer it.
        FolderListAdapter.ActionsCallback actionsCallback = new FolderListAdapter.ActionsCallback() {
            @Override
            public void OnMenuActions(View anchor, Long fileId) {
                //Open the options menu
                final File file = mDaoSession.getFileDao().load(fileId);
                // A file deleted since the list was built has no popup.
                if (file != null) {
                    PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            switch (item.getItemId()) {
                                case R.id.action_file_edvoice:
                                    sendFileToEdvoice(file);
                                    break;

                                case R.id.action_file_rename:
                                    renameFile(file);
                                    break;

                                case R.id.action_file_unattach:
                                    final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    unlinkFile(file);
                                                    break;
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                    break;
                                            }
                                        }
                                    };

                                    String title = getString(R.string.alert);
                                    // Links are named without an extension, other files as
                                    // name.extension.
                                    String fileNameShow = file.getType() == Constants.FILE_TYPE_LINK ? file.getName() : String.format("%s.%s", file.getName(), file.getExtension());
                                    String formatedMssg = String.format(getString(R.string.file_confirmToUnlink), fileNameShow);

                                    CustomAlertDialog alertDialog = new CustomAlertDialog(GroupDetailsFragment.this, dialogClickListener);
                                    alertDialog.showConfirmDialog(title, formatedMssg);
                                    break;

                                case R.id.action_file_share:
                                    shareFile(file);
                                    break;

                                case R.id.action_file_email:
                                    sendFileInToEmail(file);
                                    break;
                                case R.id.action_select_folder:
                                    // Starters see a limitation notice with id 6 instead of the
                                    // folder selector.
                                    if (loginManager.userIsStarter()) {
                                        StarterLimitationsHelper.showStarterLimitation(getFragmentManager(), 6, mContext);
                                    } else {
                                        //Open the select folder dialog
                                        selectFolder(file);
                                    }
                                    break;


                                default:
                                    break;

                            }

                            return true;
                        }
                    });
                    popupMenu.inflate(R.menu.file_actions);

                    // Delete is hidden here; unattach removes the file from this group.
                    popupMenu.getMenu().findItem(R.id.action_file_delete).setVisible(false);
                    // The send item appears only when the group has communications enabled.
                    popupMenu.getMenu().findItem(R.id.action_file_edvoice).setVisible(mGroup.isCommunicationsEnabled());

                    MenuItem selectFolderMenuItem = popupMenu.getMenu().findItem(R.id.action_select_folder);
                    // For starters the folder item is shown but marked limited.
                    if (loginManager.userIsStarter()) {
                        PopUpMenuHelper.showActionAsLimited(selectFolderMenuItem, mContext);
                        selectFolderMenuItem.setVisible(true);
                    }

                    //Show the menu
                    popupMenu.show();

                }
            }

            @Override
            public void OnRelationsInfo(View anchor, Long fileId) {

            }
        };
        // Stored before the list is bound, so reloadResources can attach it.
        fileActions = actionsCallback;

        // add the adapter to the list
        layoutList = LinearLayout.class.cast(vResources.findViewById(R.id.layout_list));
        folderListView = (RecyclerView) vResources.findViewById(R.id.rv_folder_list_items);

        ((SimpleItemAnimator) folderListView.getItemAnimator()).setSupportsChangeAnimations(false);
        folderListView.setLayoutManager(new LinearLayoutManager(mContext) {
            @Override
            public boolean canScrollVertically() {
                return true;
            }
        });

        // Binds whatever adapter is current until reloadResources replaces it.
        folderListView.setAdapter(folderListAdapter);
        folderListView.setHasFixedSize(false);

        // The background load replaces the adapter when it finishes.
        reloadResources();
    }

    /**
     * Opens the file behind a list item, reloading it from the database by id.
     */
    private Runnable clickListenerFiles(final FileListItem fileListItem) {
        Runnable listener = new Runnable() {
            @Override
            public void run() {
                // The file is loaded again at click time, so the list may be older than the data.
                File file = mDaoSession.getFileDao().load(fileListItem.getItemId());
                showResourceForFile(file);

            }
        };


        return listener;
    }

    /**
     * Refresh all component an tabs
     *
     * @param pselectTab
     */
    public void refresh(Boolean pselectTab) {
        // The action bar and button color are updated first, then tabs are reloaded and special
        // tabs ensured before any selection.
        updateActionBarView();
        fabController.changeBackgroundColor(mGroup.getRGBColor());
        reloadTabViews();
        // Can insert special tabs and reload the tab list, so it runs before a tab is chosen by
        // index.
        refreshSpecialTabs();

        // With pselectTab true the remembered tab is rebuilt, or the first grid tab, or index 1
        // when there are none.
        if (pselectTab) {
            if (mSelectedTab != null) {
                selectTab(mSelectedTab.getIndex(), true);
            } else if (mTabList.size() > 0) {
                selectTab(0, true);
            } else {
                selectTab(1, true);
            }

            // Uses the flags read from the arguments in onCreate, so the configuration prompt can
            // appear on each call with true.
            redirectToStandardOrSkillsTabs(initWithStandardsEnabled, initWithSkillsEnabled, initWithSpecificSkillsEnabled);
        } else {
            // Without pselectTab the current tab keeps its selection and every built view is
            // refreshed in place.
            Tab tab = getCurrentTab();
            if (tab != null) {
                selectTabView(tab.getIndex());
            }

            // The refreshes below do nothing for views that were never built.
            refreshGridColumns();
            refreshAnnotations();
            refreshPlanification();
            refreshResources();
        }
    }

    /**
     * Refresh all tabs of view
     */
    public void refreshTabViews() {
        // Reloads tabs and restores selection flags only; needs mSelectedTab to be set.
        reloadTabViews();
        // intValue picks the int overload, which only sets flags and leaves rlContent unchanged.
        selectTabView(mSelectedTab.getIndex().intValue());
    }

    /**
     * Select a TabView
     *
     * @param pindex
     */
    private void selectTabView(int pindex) {
        // Flags only: the view is not swapped and mSelectedTab is unchanged.
        ArrayList<Tab> tabList = new ArrayList<>();
        tabList.addAll(mTabList);

        for (Tab tab : tabList) {
            if (tab != null) {
                tab.setTabSelected(false);
            }
        }
        // An index not among grid tabs leaves them all deselected.
        Tab tab = Tab.getTabByIndex(tabList, pindex);
        if (tab != null) {
            tab.setTabSelected(true);
        }
    }

    /**
     * Reload all tabs
     */
    private void reloadTabViews() {
        // Rebuilds mTabList from the database in display order and numbers built-in tabs after it.
        // Failures are only logged, and the list may be left half built.
        try {
            // An unsaved group keeps the current lists.
            if (!mGroup.isAttachedInDAO()) {
                return;
            }
            // Cleared before the group list is reset, so no stale tab remains if the rebuild fails
            // below.
            mTabList.clear();

            // Reload tabList to add new created tab not saved yet in parent group
            mGroup.resetTabList();

            // Attendance is not in this list; hidden tabs are included only when showHiddenTabs is
            // true.
            ArrayList<Tab> tabList = mGroup.getTabListWithoutAssistance(showHiddenTabs);
            int i = 0;
            // Every tab gets the same opacity value: the group's tab count plus the fixed number
            // of default tabs. For example, 5 tabs plus 5 default tabs gives 10.
            int opacity = tabList.size() + Constants.TABS_DEFAULT_NUMBER;

            // Logged Plus users see every tab. Others see all but standards (type 3) as starters,
            // and all but types 2, 3 and 4 when not starters.
            for (Tab tab : tabList) {
                // Without Plus, starters skip standards tabs (3) and other users skip all special tabs (2, 3, 4)
                if ((loginManager.userIsLogged() && isCurrentSubscriptionPlanPlus())
                        || ((!loginManager.userIsStarter() || tab.getType() == null || tab.getType() != 3)
                        && (loginManager.userIsStarter() || tab.getType() == null
                        || (tab.getType() != 3 && tab.getType() != 2 && tab.getType() != 4)))) {
                    // These indexes are replaced after the reorder below, but i keeps the count of
                    // accepted tabs for numbering the built-in tabs.
                    tab.setIndex(i++);
                    tab.setOpacity(opacity);
                    tab.setTabSelected(false);
                    mTabList.add(tab);
                }
            }
            // Special tabs are moved to the end in the order skills, specific skills, standards,
            // each group keeping its relative order.
            ArrayList specialTabs = new ArrayList<>();
            ArrayList<Tab> tabsNotSpecials = new ArrayList<>();

            for (Tab tab : mTabList) {
                if (tab.isSkillsTab() || tab.isSpecificSkillsTab() || tab.isStandardsTab()) {
                    specialTabs.add(tab);
                } else {
                    tabsNotSpecials.add(tab);
                }
            }

            // Example: tabs Standards, A, Skills, B become A, B, Skills, Standards.
            for (Tab specialTab : (ArrayList<Tab>) specialTabs) {
                if (specialTab.isSkillsTab()) {
                    tabsNotSpecials.add(specialTab);
                }
            }

            for (Tab specialTab : (ArrayList<Tab>) specialTabs) {
                if (specialTab.isSpecificSkillsTab()) {
                    tabsNotSpecials.add(specialTab);
                }
            }

            for (Tab specialTab : (ArrayList<Tab>) specialTabs) {
                if (specialTab.isStandardsTab()) {
                    tabsNotSpecials.add(specialTab);
                }
            }

            // Indexes follow the final order: 0 for A, 1 for B, 2 for Skills, 3 for Standards.
            for (Tab tab : tabsNotSpecials) {
                tab.setIndex(tabsNotSpecials.indexOf(tab));
            }

            // A new list object replaces mTabList here.
            mTabList = tabsNotSpecials;

            // Reload default TabViews
            for (Tab tab : mDefaultTabList) {
                // Built-in tabs continue after the grid tabs; with 4 grid tabs the first built-in
                // tab gets 4, the next 5.
                tab.setIndex(i++);
                tab.setOpacity(opacity);
                tab.setTabSelected(false);
                // The index is stored as the tag of the tab's background view, which
                // tabOnClickListener and getPlannerActions read back.
                tab.getBackground().setTag(tab.getIndex());
            }

        } catch (Exception ex) {
            // Errors are only recorded outside development mode.
            if (!Constants.DEVELOPMENT_MODE) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    /**
     * Force the update of grid grid columns when it is active
     */
    private void refreshGridColumns() {
        // Each refresh method does nothing until its view exists.
        if (vGridCtrl != null) {
            vGridCtrl.setShowHiddenColumns(showHiddenColumns);
            vGridCtrl.refreshGridColumns();
            vGridCtrl.refreshGroupInfoViews();
            vGridCtrl.updateViewsColor();
            vGridCtrl.updateStudentListViews();
        }
    }

    /**
     * Force the update of annotations view when it is active
     */
    private void refreshAnnotations() {
        // Label suggestions are reloaded along with the notes.
        if (vAnnotations != null) {
            setChipEditTextViewAdapter();
            updateAnnotations();
        }
    }

    /**
     * Force the update of resources view when it is active
     */
    private void refreshResources() {
        // Restarts the background file load for a tab that was built.
        if (vResources != null) {
            updateResources();
        }
    }

    /**
     * Force the update of planning view when it is active
     */
    private void refreshPlanning() {
        // Attachment errors from the planning refresh are only printed.
        if (vPlanningCtrl != null) {
            try {
                vPlanningCtrl.refresh();
            } catch (ViewAttachedToActivity.ViewNotAttachedToActivityException | ViewAttachedToFragment.ViewNotAttachedToFragmentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Force the update of planification calendar view when it is active
     */
    private void refreshPlanification() {
        // Only a built calendar tab is reloaded.
        if (vCalendar != null) {
            refreshWeek();
        }
    }

    /**
     * Looks only at mTabList, that is, at tabs visible after the plan filter of reloadTabViews.
     */
    private Boolean getExistsSpecialTab(int tabType) {
        Tab tab;
        // Returns on the first tab with the wanted type.
        for (int i = mTabList.size() - 1; i >= 0; i--) {
            tab = mTabList.get(i);
            if (tab.getType() != null && tab.getType() == tabType) {
                return true;
            }
        }

        return false;
    }

    /**
     * Keeps the enabled flags and the special tabs in agreement for users whose plan allows them.
     */
    private void refreshSpecialTabs() {
        if (!mGroup.isAttachedInDAO()) {
            return;
        }

        // Only logged users with Plus, a collaborate license or a starter account get this sync.
        if (loginManager.userIsLogged() && (loginManager.hasPlusAccess() || loginManager.userHasCollaborateLicense() || loginManager.userIsStarter())) {
            // An existing tab forces its flag to true and saves the group, so a tab created
            // elsewhere turns the feature on here.
            if (mGroup.getStandardTab() != null && !mGroup.getStandardsEnabled()) {
                mGroup.setStandardsEnabled(true);
                mGroup.update();
            }

            if (mGroup.getSkillTab() != null && !mGroup.getSkillsEnabled()) {
                mGroup.setSkillsEnabled(true);
                mGroup.update();
            }

            if (mGroup.getSpecificSkillTab() != null && !mGroup.getSpecificSkillsEnabled()) {
                mGroup.setSpecificSkillsEnabled(true);
                mGroup.update();
            }

            // Tab types: 2 skills, 4 specific skills, 3 standards
            if (mGroup.getSkillsEnabled() != null && mGroup.getSkillsEnabled()) {
                addSpecialTab(2);
            }

            if (mGroup.getSpecificSkillsEnabled() != null && mGroup.getSpecificSkillsEnabled()) {
                addSpecialTab(4);
            }

            // Starters never get a standards tab added here.
            if (mGroup.getStandardsEnabled() != null && mGroup.getStandardsEnabled() && !loginManager.userIsStarter()) {
                addSpecialTab(3);
            }

        }
    }

    /**
     * Creates and saves a special tab of the given type unless one is already visible, then
     * reloads tabs.
     */
    private void addSpecialTab(int pTabType) {
        // Existence is checked against mTabList only.
        if (!getExistsSpecialTab(pTabType)) {
            Tab tab = new Tab();
            String title = "";
            if (pTabType == 3) {
                title = getString(R.string.standards_title);
            } else if (pTabType == 2) {
                title = getString(R.string.key_skills_title);
            } else if (pTabType == 4) {
                title = getString(R.string.specific_skills_title);
            }
            tab.setTitle(title);
            tab.setType(pTabType);
            // New special tabs start with the smallest header, horizontal titles, visible and not
            // quick.
            tab.setHeaderHeight(Tab.HEADER_HEIGHT_MIN);
            tab.setVerticalColumnTitles(false);
            tab.setHidden(false);
            tab.setIsQuick(false);

            tab.setGroup(mGroup);
            tab.getGroup().resetTabList();
            // Position is one above the highest returned by Tab.getMaxPosition; if the highest is
            // 7 the new tab gets 8.
            tab.setPosition(Tab.getMaxPosition(tab.getGroup().getTabList()) + 1);
            mDaoSession.getTabDao().insert(tab);

            // The new tab is placed in the right order by the reload.
            reloadTabViews();
        }
    }

    /**
     * Deletes every visible tab of the given type from the group's cached list and from the
     * database, then reloads tabs.
     */
    private void deleteSpecialTab(int tabType) {
        Tab tab;
        // Walks mTabList from the end; mTabList itself is not changed inside the loop.
        for (int i = mTabList.size() - 1; i >= 0; i--) {
            tab = mTabList.get(i);
            if (tab.getType() != null && tab.getType() == tabType) {
                // The cached list is updated too, so getTabList reflects the deletion without a
                // reset.
                mGroup.getTabList().remove(tab);
                mDaoSession.getTabDao().delete(tab);
            }
        }

        // Reloads even when nothing was deleted.
        reloadTabViews();
    }

    /**
     * Selects the special tab of the given type; with several, the one with the lowest index is
     * selected last.
     */
    private void setSpecialTabSelected(int pTabType) {
        Tab tab;
        // Walks from the end of mTabList.
        for (int i = mTabList.size() - 1; i >= 0; i--) {
            tab = mTabList.get(i);
            if (tab.getType() != null && tab.getType() == pTabType) {
                selectSpecialTab(tab);
            }
        }
    }

    /**
     * Points the grid at a special tab and marks it selected.
     */
    private void selectSpecialTab(Tab pTab) {
        // Tabs not yet saved are ignored.
        if (pTab.getId() == null) {
            return;
        }

        // The grid is refreshed keeping modifications, before the selection is marked.
        if (vGridCtrl != null) {
            vGridCtrl.setTab(pTab);
            vGridCtrl.refresh(true);
        }

        // getIndex returns an Integer, so this calls the overload that also swaps in the grid view
        // and sets mSelectedTab.
        selectTabView(pTab.getIndex());
    }

    /**
     * Recolors the action bar with the group's color and installs a new ActionBarView as its
     * custom view.
     */
    private void updateActionBarView() {
        final ActionBar actionBar = getActivity().getActionBar();

        // Tablets and phones in landscape use the white logo; phones in portrait use the square
        // one.
        if (((AppCommons) mContext.getApplicationContext()).getIsTablet()) {
            actionBar.setIcon(mContext.getResources().getDrawable(R.drawable.menu_logo_white));
        } else {
            if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                actionBar.setIcon(mContext.getResources().getDrawable(R.drawable.menu_logo_white));
            } else {
                actionBar.setIcon(mContext.getResources().getDrawable(R.drawable.menu_logo_square));
            }
        }

        // A new view each time, so actions from an older view no longer appear.
        actionBarView = new ActionBarView(mContext, null);
        updateActionBarActions(actionBarView);
        actionBar.setBackgroundDrawable(new ColorDrawable(mGroup.getRGBColor()));

        // The title display is switched off and on again before the custom view is set.
        actionBar.setDisplayShowTitleEnabled(false);

        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarView);

        // The overflow button is drawn in white over the group color.
        Helper.changeOverflowButtonColor(getActivity(), getResources().getColor(R.color.background_white));
    }

    /**
     * Update actions on group detail fragment
     */
    private void updateActionBarActions(final ActionBarView pActionBarView) {
        // Only phones in portrait take this branch; tablets and landscape always show the planner
        // button.
        if (mResources.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE &&
                !((AppCommons) mContext.getApplicationContext()).getIsTablet()) {
            // On Phone on Portrait mode we have to put the evaluate and planner options into the others menu until we are sure that we have enough space on the menu
            pActionBarView.post(new Runnable() {
                @Override
                public void run() {
                    // Runs after layout, once the evaluation button has a position on screen.
                    Rect evaluationButtonPosition = new Rect();
                    pActionBarView.findViewById(R.id.rl_actions_evaluation).getGlobalVisibleRect(evaluationButtonPosition);
                    // A left edge below 0 means the button is off screen, so it is hidden and
                    // getOthersActions offers it instead.
                    if (evaluationButtonPosition.left < 0) {
                        pActionBarView.setEvaluationVisibility(View.GONE);
                    } else {
                        pActionBarView.setEvaluationVisibility(View.VISIBLE);
                        pActionBarView.setEvaluationClickListener(getEvaluationActions(pActionBarView));
                    }
                }
            });
            // In phone portrait, chat, learning analytics and planner are hidden from the bar; the
            // planner is then reached through others.
            pActionBarView.setChatVisibility(View.GONE);
            pActionBarView.setLearningAnalyticsVisibility(View.GONE);
            pActionBarView.setPlannerVisibility(View.GONE);
        } else {
            // Evaluation and planner are both wired in this branch.
            pActionBarView.setEvaluationClickListener(getEvaluationActions(pActionBarView));
            pActionBarView.setPlannerVisibility(View.VISIBLE);

            // The planner tab's background is the action bar view itself, so reloadTabViews writes
            // the planner index into that view's tag.
            Tab tab = new Tab();
            tab.setGroup(mGroup);
            tab.addDefaultTab(TABS_DEFAULT_PLANNING_POSITION, pActionBarView);
            mDefaultTabList.add(tab);

            pActionBarView.setPlannerClickListener(getPlannerActions(pActionBarView));
        }
        // The others button is wired in both layouts.
        pActionBarView.setOthersClickListener(getOthersActions(pActionBarView));
    }

    /**
     * Get actions for evaluation options on action bar
     *
     * @return Option actions
     */
    public Runnable getEvaluationActions(final ActionBarView pActionBarView) {
        // Opens a dropdown listing the grid tabs, with an add button that opens the new-tab dialog
        // (request 5).
        return new Runnable() {
            @Override
            public void run() {
                ArrayList<Pair<String, Runnable>> optionsList = new ArrayList<>();

                // Tabs are reloaded first so the dropdown shows current titles and indexes.
                reloadTabViews();

                final ActionBarDropDownDlgFragment actionBarDropDownDlgFragment = new ActionBarDropDownDlgFragment();
                actionBarDropDownDlgFragment.setParentView(pActionBarView.findViewById(R.id.rl_actions_evaluation));
                for (final Tab tabIteration : mTabList) {
                    Runnable selectTab = new Runnable() {
                        @Override
                        public void run() {
                            // Selection is forced when the content is not the grid, so leaving a
                            // built-in tab always rebuilds the grid.
                            selectTab(tabIteration.getIndex(), currentView != GROUP_DETAILS_GRID);
                        }
                    };

                    // Special tabs are listed with their fixed titles, other tabs with their own.
                    if (tabIteration.isSkillsTab()) {
                        optionsList.add(new Pair(mContext.getResources().getString(R.string.key_skills_title), selectTab));
                    } else if (tabIteration.isSpecificSkillsTab()) {
                        optionsList.add(new Pair(mContext.getResources().getString(R.string.specific_skills_title), selectTab));
                    } else if (tabIteration.isStandardsTab()) {
                        optionsList.add(new Pair(mContext.getResources().getString(R.string.standards_title), selectTab));
                    } else {
                        optionsList.add(new Pair(tabIteration.getTitle(), selectTab));
                    }
                }
                // At most 10 options are passed to the dropdown.
                actionBarDropDownDlgFragment.setMaxOptions(10);
                actionBarDropDownDlgFragment.addOptions(optionsList);
                // The tabs themselves are handed over as well as their labels.
                actionBarDropDownDlgFragment.addTabs(mTabList);
                actionBarDropDownDlgFragment.setIsOthersMenu(false);
                // The current tab's index marks the selected entry.
                if (getCurrentTab() != null) {
                    actionBarDropDownDlgFragment.setSelectedItem(getCurrentTab().getIndex());
                }
                actionBarDropDownDlgFragment.setShowAddButton(true);
                // Request 5 is handled in onActivityResult, which selects the new tab.
                actionBarDropDownDlgFragment.setAddButtonAction(new Runnable() {
                    @Override
                    public void run() {
                        DialogFragment newFragmentGroup = TabDlgFragment.newInstance(mGroup);
                        newFragmentGroup.setShowsDialog(true);
                        newFragmentGroup.setTargetFragment(GroupDetailsFragment.this, 5);
                        newFragmentGroup.show(getFragmentManager(), "addTabDlgFragment");
                    }
                });
                actionBarDropDownDlgFragment.setShowsDialog(true);
                actionBarDropDownDlgFragment.show(getActivity().getSupportFragmentManager(), "ActionBarDropDownDlgFragment");
            }
        };
    }

    /**
     * Get actions for planner options on action bar
     *
     * @return Option actions
     */
    public Runnable getPlannerActions(final ActionBarView pActionBarView) {
        // Selects the planner tab whose index reloadTabViews stored in the action bar view's tag,
        // then folds the button.
        return new Runnable() {
            @Override
            public void run() {
                if (vGridCtrl != null) {
                    vGridCtrl.deselectAllStudentGroupRow();
                }
                reloadTabViews();

                // Reloading first ensures the tag holds a current index.
                selectTab((Integer) pActionBarView.getTag());
                // The floating button is folded after the switch.
                fabController.setFolded(true);
            }
        };
    }

    /**
     * Get actions for others options on action bar
     *
     * @return Option actions
     */
    public Runnable getOthersActions(final ActionBarView pActionBarView) {
        // Builds the others dropdown: hidden evaluation and planner entries on phones in portrait,
        // magic box when allowed, random student and seating plan.
        return new Runnable() {
            @Override
            public void run() {
                // Posted so button positions are measured after layout.
                pActionBarView.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<Pair<String, Runnable>> optionsList = new ArrayList<>();

                        // Phones in portrait get the entries that the bar hides.
                        if (mResources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT &&
                                !((AppCommons) mContext.getApplicationContext()).getIsTablet()) {
                            Rect evaluationButtonPosition = new Rect();
                            pActionBarView.findViewById(R.id.rl_actions_evaluation).getGlobalVisibleRect(evaluationButtonPosition);
                            // The evaluation entry appears only while its button is off screen.
                            if (evaluationButtonPosition.left < 0) {
                                optionsList.add(new Pair<>(getString(R.string.sort_tabs), getEvaluationActions(pActionBarView)));
                            }

                            // Each opening of this menu in portrait appends another planner tab to
                            // mDefaultTabList, tied to the action bar view, and reloads tabs to
                            // number it.
                            Tab tab = new Tab();
                            tab.setGroup(mGroup);
                            tab.addDefaultTab(1002, pActionBarView);
                            mDefaultTabList.add(tab);

                            reloadTabViews();

                            optionsList.add(new Pair<>(getString(R.string.menu_actions_planner), getPlannerActions(pActionBarView)));
                        }

                        // Set by selectTab for plain grid tabs only.
                        if (menuOptionMagicBoxVisible) {
                            Runnable action = new Runnable() {
                                @Override
                                public void run() {
                                    // && binds tighter than ||, so starters pass even when not
                                    // logged in; logged users need Plus access.
                                    if (loginManager.userIsLogged() && loginManager.hasPlusAccess() || loginManager.userIsStarter()) {
                                        MagicBoxService.toggle(self, mGroup, MagicBoxType.GRID);
                                    } else {
                                        CustomAlertDialog dialog = new CustomAlertDialog(GroupDetailsFragment.this, null);
                                        dialog.showMessageDialog(getString(R.string.onlyAvailableWithForTeachersOrSchools));
                                    }
                                }
                            };

                            optionsList.add(new Pair<>(getString(R.string.magicBox_title), action));
                        }

                        // Random student opens with request 57, which onActivityResult does not
                        // handle.
                        Runnable actionRandom = new Runnable() {
                            @Override
                            public void run() {
                                DialogFragment newFragment = StudentRandomDlgFragment.newInstance(mGroup);
                                newFragment.setShowsDialog(true);
                                newFragment.setTargetFragment(GroupDetailsFragment.this, 57);
                                newFragment.show(getFragmentManager(), "StudentRandomDlgFragment");
                            }
                        };
                        optionsList.add(new Pair<>(getString(R.string.evaluate_coevaluate_randomStudent), actionRandom));

                        // Seating plan uses request 96, whose refresh extra can trigger a full
                        // refresh.
                        Runnable seatingPlanRun = new Runnable() {
                            @Override
                            public void run() {
                                DialogFragment newFragment = SeatingPlanDlgFragment.newInstance(mGroup);
                                newFragment.setShowsDialog(true);
                                newFragment.setTargetFragment(GroupDetailsFragment.this, 96);
                                newFragment.show(getFragmentManager(), "SeatingPlanDlgFragment");
                            }
                        };
                        optionsList.add(new Pair<>(getString(R.string.seatingPlan_title), seatingPlanRun));

                        // The dropdown is anchored to the others button.
                        ActionBarDropDownDlgFragment actionBarDropDownDlgFragment = new ActionBarDropDownDlgFragment();
                        actionBarDropDownDlgFragment.setParentView(pActionBarView.findViewById(R.id.rl_actions_others));

                        // With the planner tab current in phone portrait, the first entry is
                        // marked selected.
                        if (mResources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && !((AppCommons) mContext.getApplicationContext()).getIsTablet()) {
                            if (getCurrentTab() != null && getCurrentTab().getPosition() == 1002) {
                                actionBarDropDownDlgFragment.setSelectedItem(0);
                            }
                        }
                        // Entries appear in the order they were added above.
                        actionBarDropDownDlgFragment.addOptions(optionsList);

                        actionBarDropDownDlgFragment.setShowsDialog(true);
                        actionBarDropDownDlgFragment.show(getActivity().getSupportFragmentManager(), "ActionBarDropDownDlgFragment");
                    }
                });
            }
        };
    }

    /**
     * Show information of the group
     */
    private void showSchoolInfoModal() {
        // Request 131 leads on to structure sharing when the dialog returns.
        DialogFragment newFragment = SchoolInfoDlgFragment.newInstance(mGroup);
        newFragment.setShowsDialog(true);
        newFragment.setTargetFragment(self, 131);
        newFragment.show(getFragmentManager(), "SchoolInfoDlgFragment");
    }

    /**
     * Share the structure of the group
     */
    private void showShareStructureModal() {
        // Request 115 brings back the share code shown by ShareStructureCodeDlgFragment.
        DialogFragment newFragment = ShareStructureGroupDlgFragment.newInstance(mGroup);
        newFragment.setShowsDialog(true);
        newFragment.setTargetFragment(self, 115);
        newFragment.show(getFragmentManager(), "ShareStructureGroupDlgFragment");
    }

    /**
     * Import an structure to group
     */
    private void showImportInfoModal() {
        // Request 141 leads on to the student import dialog.
        DialogFragment newFragment = ImportInfoDlgFragment.newInstance(mGroup);
        newFragment.setShowsDialog(true);
        newFragment.setTargetFragment(self, 141);
        newFragment.show(getFragmentManager(), "ImportInfoDlgFragment");
    }

    /**
     * Chip creator for the annotations search: makes a chip only for text that names a known note
     * label.
     */
    private static class ExistingChipCreator implements ChipEditTextView.ChipCreator {
        List<String> mChips;
        AdditioLabelsTextView mChipEditTextView;

        public ExistingChipCreator(List<String> chips, AdditioLabelsTextView chipEditTextView) {
            this.mChips = chips;
            this.mChipEditTextView = chipEditTextView;
        }

        /**
         * Returns a chip when the text equals a known label ignoring case and no chip with that
         * text exists yet; otherwise returns null instead of a chip.
         */
        @Override
        public BaseChip createChip(CharSequence text) {
            boolean isExistChips = false;
            for (String tempSmpleChip : mChips) {
                if (tempSmpleChip.equalsIgnoreCase(text.toString())) {
                    isExistChips = true;
                    break;
                }
            }
            // getCount of 0 or less means no chip with this text yet, so duplicates are refused.
            if (isExistChips && mChipEditTextView.getCount(text.toString()) <= 0) {
                return new SimpleChip(text, false);
            } else {
                return null;
            }
        }
    }

    /**
     * Opens the student import for this group with request 21.
     */
    private void showImportStudentsModal() {
        DialogFragment studentImportDlgFragment;
        studentImportDlgFragment = StudentImportDlgFragment.newInstance(mGroup);
        studentImportDlgFragment.setShowsDialog(true);
        // Request 21 is not in this fragment's switch; it can be consumed by the grid controller.
        studentImportDlgFragment.setTargetFragment(this, 21);
        studentImportDlgFragment.show(getFragmentManager(), "StudentImportDlgFragment");
    }

    /**
     * Opens the student editor unless one is already open under the same tag.
     */
    private void showStudentDialog(Long idStudent, int requestCode) {
        Student student;
        // The tag check stops a second editor from stacking on a double tap.
        if (getFragmentManager().findFragmentByTag("addStudentDlgFragment") == null) {
            // A null id opens the editor with no student.
            if (idStudent == null) {
                student = null;
            } else {
                student = mDaoSession.getStudentDao().load(idStudent);
            }
            DialogFragment studentDlgFragment = StudentDlgFragment.newInstance(student, mGroup);
            studentDlgFragment.setShowsDialog(true);
            studentDlgFragment.setTargetFragment(GroupDetailsFragment.this, requestCode);
            studentDlgFragment.show(getFragmentManager(), "addStudentDlgFragment");
        }
    }

    /**
     * Adding one WEEK_OF_YEAR moves the calendar seven days, keeping the weekday.
     */
    protected void setNextWeek() {
        weekCalendar.add(Calendar.WEEK_OF_YEAR, 1);
        refreshWeek();
    }

    /**
     * Moves back seven days and reloads.
     */
    protected void setPreviousWeek() {
        weekCalendar.add(Calendar.WEEK_OF_YEAR, -1);
        refreshWeek();
    }

    /**
     * Starts the background load of the week and sets the title from weekCalendar at once.
     */
    public void refreshWeek() {
        // The event list fills in later, when the load finishes.
        loadWeekCalendar(getActivity());

        SimpleDateFormat sdf;
        int week;

        // The week number follows the calendar's first day of week set by initializeWeekDate.
        week = weekCalendar.get(Calendar.WEEK_OF_YEAR);
        sdf = new SimpleDateFormat("MMMM yyyy", mResources.getConfiguration().locale);
        // Title is the month name and year in upper case, a dash, the group_week text and the week
        // number.
        txtTitleDatePlanner.setText(sdf.format(weekCalendar.getTime()).toUpperCase(mResources.getConfiguration().locale) + " - " + mResources.getString(R.string.group_week) + " " + week);
    }

    private void setChipEditTextViewAdapter() {
        // Suggestions come from every label used on notes.
        List<Label> allLabels = Label.getAllFromNotes(mContext);
        final Collection<String> labelNames = Collections2.transform(allLabels, new Function<Label, String>() {
            @Override
            public String apply(Label input) {
                return input.getName();
            }
        });
        List<String> listSampleChips = new ArrayList<>(labelNames);
        // The adapter list is also handed to ExistingChipCreator, so suggestions and accepted
        // chips come from the same names.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, R.layout.chips_dropdown_item_1, listSampleChips);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        // Chips keep their full size when focus leaves.
        mChipEditTextView.setAdapter(adapter);

        //if entered text is not in the adapter's list, it makes a simple chip
        mChipEditTextView.setCreator(new ExistingChipCreator(listSampleChips, mChipEditTextView));

        // Choose whether to shrink chips after losing focus.
        mChipEditTextView.setOnFocusShrinkChips(false);
    }

    /**
     * Agrega un comando a la lista de comandos de la aplicacin.
     * Comrpueba si hubo cambios en la disposicin de los botones de undo/redo con respecto al anterior.
     * Si es asi, invalida el menu para refrescar los botones de undo/redo.
     *
     * @param type        Tipo de comando.
     * @param inMap       Parametros de entrada
     * @param outMap      Parametros de salida
     * @param description Descripcion del comando
     */
    public void addCommand(int type, Map<String, Object> inMap, Map<String, Object> outMap, String description) {
        // The undo and redo state is sampled before adding the command, so the menu is rebuilt
        // only when one of them changes.
        Boolean showUndoButton;
        Boolean showRedoButton;

        // Compares boxed Booleans with !=, which compares references; the results of showUndo and
        // showRedo are autoboxed Boolean values.
        showUndoButton = commandStackManager.showUndo(mGroup);
        showRedoButton = commandStackManager.showRedo(mGroup);
        // The command is stored for this group with its type, maps and description.
        commandStackManager.addCommand(mContext.getApplicationContext(), mGroup, type, inMap, outMap, description);

        // Rebuilding the menu updates the enabled state of undo and redo.
        if ((showUndoButton != commandStackManager.showUndo(mGroup)) || (showRedoButton != commandStackManager.showRedo(mGroup))) {
            self.getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Sets the week's first day from the settings and moves weekCalendar to that day of its week.
     */
    private void initializeWeekDate() {
        // Hiding weekends always starts on Monday, so the five shown days are Monday to Friday.
        if (!hideWeekends) {
            if (startOnMonday) {
                weekCalendar.setFirstDayOfWeek(Calendar.MONDAY);
            } else {
                weekCalendar.setFirstDayOfWeek(Calendar.SUNDAY);
            }
        } else {
            weekCalendar.setFirstDayOfWeek(Calendar.MONDAY);
        }

        // With Monday first, a Thursday moves back to the Monday of the same week; with Sunday
        // first, to the Sunday before.
        weekCalendar.set(Calendar.DAY_OF_WEEK, weekCalendar.getFirstDayOfWeek());
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////Anotaciones//////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////Funciones///////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void fillNoteItemsFromGroup() {
        // Builds the annotations list from the group's notes: folder headers sorted by folder
        // position, then loose notes newest first.
        Note note;
        int i = 0;

        // All four shared collections are cleared first, including the folders that the resources
        // tab may have filled.
        folders.clear();
        listFolderItems.clear();
        mapAnnotationsFolded.clear();
        annotationsWithoutFolder.clear();

        FolderItem mFolderItem;
        Folder mFolder;
        AnnotationListItem item;
        // Loose items are collected apart and appended after the sorted headers.
        final ArrayList<FolderItem> listAnnotationItemsWithoutFolder = new ArrayList<>();

        int idx = 0;
        // Resetting the cached list makes getNoteList reload from the database.
        mGroup.resetNoteList();
        annotations = new ArrayList<>();

        // An unsaved group yields an empty list and an empty annotations list.
        if (mGroup.isAttachedInDAO()) {
            final List<Note> notes = mGroup.getNoteList();
            // Sorts the group's note list in place, newest date first.
            Collections.sort(notes, new Comparator<Note>() {
                public int compare(Note o1, Note o2) { //Fecha descendente
                    return o2.getDate().compareTo(o1.getDate());
                }
            });

            for (i = 0; i < notes.size(); i++) {
                note = notes.get(i);
                // Notes tied to an event belong to the calendar and are skipped here.
                if (note.getEventId() != null) {
                    continue;
                }

                // Diary notes are skipped too.
                if (note.getType() != null && note.getType() == Constants.NOTE_TYPE_DIARY) {
                    continue;
                }

                annotations.add(note);

                // idx counts only kept notes, so items are numbered 0, 1, 2 without gaps.
                item = AnnotationListItem.convertNoteToAnnotationItem(mContext, note, idx++);
                mFolder = note.getFolder();

                mFolderItem = new FolderItem(6, item);
                mFolderItem.setOnClickListener(clickListenerAnnotations(item));

                // The first note of a folder adds the folder header; later notes of that folder go
                // into its child list.
                if (mFolder != null) {
                    FolderItem mPaperFolderItem = new FolderItem(-1, mFolder);
                    // Example: notes N1 in folder F at position 2, N2 without folder, N3 in folder
                    // G at position 1 give headers G, F, then N2.
                    if (mapAnnotationsFolded.containsKey(mFolder)) {
                        mapAnnotationsFolded.get(mFolder).add(mFolderItem);
                    } else {
                        folders.add(mFolder);
                        listFolderItems.add(mPaperFolderItem);
                        ArrayList<FolderItem> mFolderList = new ArrayList<>();
                        mFolderList.add(mFolderItem);
                        mapAnnotationsFolded.put(mFolder, mFolderList);
                    }
                } else {
                    // A loose note is kept both as a list item and as a Note for the search.
                    listAnnotationItemsWithoutFolder.add(mFolderItem);
                    annotationsWithoutFolder.add(note);
                }
            }

            // All items in the list at this point are folder headers, so the comparator orders
            // them by folder position, lowest first.
            Collections.sort(listFolderItems, new Comparator<FolderItem>() {
                @Override
                public int compare(FolderItem item1, FolderItem item2) {
                    // Any pair that is not two headers compares equal.
                    if (item1.type == -1 && item2.type == -1) {
                        Folder obj1 = (Folder) item1.object;
                        Folder obj2 = (Folder) item2.object;
                        int position1 = obj1.getPosition();
                        int position2 = obj2.getPosition();

                        if (position1 > position2) {
                            return 1;
                        } else if (obj1.getPosition().equals(obj2.getPosition())) {
                            return 0;
                        } else return -1;
                    }
                    return 0;
                }
            });
        }

        // Loose items are added last, after sorting, so they keep date order below the folders.
        listFolderItems.addAll(listAnnotationItemsWithoutFolder);
    }

    ///////////////////////////////////////////////////////////
    //Mtodos correspondientes al listado de recursos//////////
    /////////////////////////////////////////////////////////

    private void actionLinkFile() {
        // Opens the link dialog with the current files, with request 84 so the list reloads on OK.
        DialogFragment fileListDlgFragment;
        // files comes from the last reloadResources and is null before the first load.
        fileListDlgFragment = FileListDlgFragment.newInstance(mGroup, files);
        fileListDlgFragment.setTargetFragment(GroupDetailsFragment.this, 84);
        fileListDlgFragment.setShowsDialog(true);
        fileListDlgFragment.setRetainInstance(true);
        fileListDlgFragment.show(getFragmentManager(), "fileListDlgFragment");
    }

    // Se llama cuando se pulsa en el menu hacer una foto.
    private void actionAddImageCapture() {
        // The returned path is kept for the camera result, request 88.
        currentImageCapturePath = AttachFilesHelper.takePicture(mContext, this);
    }


    private void actionAddVideoCapture() {
        // Video capture is started by AttachFilesHelper; its result returns through
        // onActivityResult.
        AttachFilesHelper.recordVideo(mContext, this);
    }

    private void actionAddRecording() {
        FragmentActivity current = self.getActivity();
        // Recording needs RECORD_AUDIO permission.
        int permissionCheck = ContextCompat.checkSelfPermission(current, Manifest.permission.RECORD_AUDIO);
        // Without the permission, the request is sent and the recording is not started in this
        // call.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(current, new String[]{Manifest.permission.RECORD_AUDIO}, PermissionRequestCode.MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
        } else {
            // With the permission, recording starts at once.
            AttachFilesHelper.recordAudio(this);
        }
    }

    private void actionAddFromGallery() {
        // Picking from the gallery is handled by AttachFilesHelper with this fragment as the
        // target.
        AttachFilesHelper.pickPictureFromGallery(mContext, this);
    }

    /**
     * Loads the group's files in the background, then rebuilds the folder and loose-file lists and
     * sets a new adapter.
     */
    private void reloadResources() {
        AdditioAsyncTask task = new AdditioAsyncTask() {
            // The dialog is created with the activity of the moment this task is built.
            private final ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
            // True si el salvado se ejecuta sin errores, false eoc.
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                try {
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                    try {
                        // Files are found through their relations to the group's guid.
                        List<FileRelation> fileRelations = FileRelation.getFileRelationsForRelatedObjectGuid(mContext, mGroup.getGuid(), "");
                        files = FileRelation.getFilesFromFileRelations(fileRelations);
                    } catch (Exception e) {
                        mSavedWithoutErrors = false;
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    mSavedWithoutErrors = false;
                    e.printStackTrace();
                }
            }

            @Override
            public void onPostExecute() {
                // On failure the dialog is dismissed and the list is left unchanged.
                if (!mSavedWithoutErrors) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } else {
                    FolderItem mFolderItem;
                    Folder mFolder;
                    File mFile;

                    // Shared collections are cleared on the UI thread, after loading, so the lists
                    // stay consistent while the list is shown.
                    folders.clear();
                    listFolderItems.clear();
                    filesWithoutFolder.clear();
                    mapFilesFolded.clear();

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // An empty result shows the empty message, and the no-resources hint only for
                    // editable groups.
                    if (files.size() > 0) {
                        vResources.findViewById(R.id.layout_empty_message).setVisibility(View.GONE);

                        final ArrayList<FolderItem> listFileItemsWithoutFolder = new ArrayList<>();
                        // List items are built first, then each is matched back to its File by id
                        // to find its folder.
                        final List<FileListItem> listFileListItems = FileListItem.convertFileToFileListItem(files, mGroup.isReadOnly(), mContext);

                        for (FileListItem itemFilesListItem : listFileListItems) {
                            // The file is looked up by the item's id in the loaded files.
                            mFile = File.getEntityFromIterableById(files, itemFilesListItem.getItemId());
                            mFolder = mFile.getFolder();

                            mFolderItem = new FolderItem(5, itemFilesListItem);
                            mFolderItem.setOnClickListener(clickListenerFiles(itemFilesListItem));

                            // Grouping follows the same pattern as fillNoteItemsFromGroup: a
                            // header for each folder's first file, children after.
                            if (mFolder != null) {
                                FolderItem mPaperFolderItem = new FolderItem(-1, mFolder);
                                if (mapFilesFolded.containsKey(mFolder)) {
                                    mapFilesFolded.get(mFolder).add(mFolderItem);
                                } else {
                                    folders.add(mFolder);
                                    listFolderItems.add(mPaperFolderItem);
                                    ArrayList<FolderItem> mFolderList = new ArrayList<>();
                                    mFolderList.add(mFolderItem);
                                    mapFilesFolded.put(mFolder, mFolderList);
                                }
                            } else {
                                listFileItemsWithoutFolder.add(mFolderItem);
                                filesWithoutFolder.add(mFile);
                            }
                        }

                        // Headers are ordered by folder position, lowest first.
                        Collections.sort(listFolderItems, new Comparator<FolderItem>() {
                            @Override
                            public int compare(FolderItem item1, FolderItem item2) {
                                if (item1.type == -1 && item2.type == -1) {
                                    Folder obj1 = (Folder) item1.object;
                                    Folder obj2 = (Folder) item2.object;
                                    int position1 = obj1.getPosition();
                                    int position2 = obj2.getPosition();

                                    if (position1 > position2) {
                                        return 1;
                                    } else if (obj1.getPosition().equals(obj2.getPosition())) {
                                        return 0;
                                    } else return -1;
                                }
                                return 0;
                            }
                        });

                        // Loose files follow the folders.
                        listFolderItems.addAll(listFileItemsWithoutFolder);
                    } else {
                        vResources.findViewById(R.id.layout_empty_message).setVisibility(View.VISIBLE);
                        // Read-only groups hide the no-resources hint.
                        vResources.findViewById(R.id.txt_no_resources).setVisibility(mGroup.isReadOnly() ? View.GONE : View.VISIBLE);
                    }

                    // The adapter gets the group color and the popup callback stored by
                    // updateResources.
                    folderListAdapter = new FolderListAdapter(listFolderItems, mapFilesFolded, self);
                    folderListAdapter.setColor(mGroup.getRGBColor());
                    folderListAdapter.setActionsCallback(fileActions);
                    folderListView.setAdapter(folderListAdapter);
                }
            }
        };

        // The task is started, then shutdown is called unless the task already reports shut down.
        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    /**
     * @param item       Entidad que se quiere guardar.
     * @param isEditItem Indica si se edita o es una entidad nueva.
     */
    private void saveFile(final File item, final Boolean isEditItem) {
        // Saves a new or edited file in one database transaction, then refreshes the list and, for
        // a new file, attaches it to the group.
        AdditioAsyncTask task = new AdditioAsyncTask() {
            private final ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
            // True si el salvado se ejecuta sin errores, false eoc.
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                // Insert or update runs inside a transaction, and endTransaction in finally closes
                // it on every path.
                SQLiteDatabase db = mDaoSession.getDatabase();
                FileDao entityDao = mDaoSession.getFileDao();
                // Only setTransactionSuccessful commits; an exception skips it so the change is
                // rolled back.
                db.beginTransaction();
                try {
                    if (!isEditItem) {
                        // A new file's position is one above the highest over all stored files,
                        // not only this group's; with a highest of 12 it gets 13.
                        int positionIdx = File.getMaxPosition(entityDao.loadAll()).intValue();
                        item.setPosition(positionIdx + 1);
                        entityDao.insert(item);
                    } else {
                        entityDao.update(item);
                    }
                    // Reached only when the write did not throw.
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    mSavedWithoutErrors = false;
                } finally {
                    // Runs even after a failure, ending the transaction without committing.
                    db.endTransaction();
                }
            }

            @Override
            public void onPostExecute() {
                // On failure an edited item is refreshed from the database and a generic error is
                // shown.
                if (!mSavedWithoutErrors) {
                    // On a failed edit the item is reloaded from the database, so its in-memory
                    // fields match the stored row again.
                    if (isEditItem) {
                        mDaoSession.getFileDao().refresh(item);
                    }
                    CustomAlertDialog customAlertDialog = new CustomAlertDialog(GroupDetailsFragment.this, null);
                    customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.unknown_error));
                } else {
                    // On success the resources list reloads.
                    refreshResources();
                }

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // New items are passed to createFileRelation after the dialog is dismissed,
                // only when they were saved without errors.
                if (!isEditItem && mSavedWithoutErrors) {
                    // A new file becomes part of the group only through createFileRelation, after
                    // the save succeeded.
                    createFileRelation(item);
                }
            }
        };

        // Started, then shut down unless already shut down.
        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    /**
     * Opens the name editor for an existing file; request 86 saves it as an edit.
     */
    public void renameFile(File item) {
        DialogFragment fileNameDlgFragment;
        // The boolean arguments are passed as true and false to FileNameDlgFragment.
        fileNameDlgFragment = FileNameDlgFragment.newInstance(item, true, false);
        fileNameDlgFragment.setTargetFragment(GroupDetailsFragment.this, 86);
        fileNameDlgFragment.setShowsDialog(true);
        fileNameDlgFragment.setRetainInstance(true);
        fileNameDlgFragment.show(getFragmentManager(), "fileNameDlgFragment");
    }

    /**
     * Links and drive files are shared as links; local files only when they exist on disk.
     */
    private void shareFile(final File fileItem) {
        // Link types use the name and URL instead of a local path.
        if (fileItem.getType().intValue() == File.TYPE_LINK || fileItem.getType().intValue() == File.TYPE_GOOGLE_DRIVE) {
            FileManager.shareLink(mContext, self, fileItem.getName(), fileItem.getUrl());
        } else {
            java.io.File file = FileManager.getFile(fileItem.getPath());
            // A missing local file makes this do nothing.
            if (file != null && file.exists()) {
                FileManager.shareFile(mContext, self, file, fileItem.getName(), fileItem.getExtension());
            }
        }
    }

    /**
     * Delegates to FileManager with this fragment as host.
     */
    private void sendFileInToEmail(final File fileItem) {
        FileManager.sendFileInToEmail(mContext, self, fileItem);
    }

    /**
     * Removes only the relation between the file and this group; the file record stays.
     */
    private void unlinkFile(File item) {
        // The relation is found by file id and group guid.
        FileRelation relation = FileRelation.getFileRelation(mContext, item.getId(), mGroup.getGuid());
        relation.delete();
        refreshResources();
    }

    /**
     * Opens a local file with FileManager or a link in a browser; a missing path or URL shows a
     * warning.
     */
    public void showResourceForFile(final File mFile) {
        // Local files need a non-empty path.
        if (mFile.isLocalFile()) {
            // A null or empty path shows the not-exists warning and stops.
            if (mFile.getPath() == null || mFile.getPath().isEmpty()) {
                CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, null);
                customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.file_notExists));
                return;
            }

            // Es un archivo local.
            java.io.File file = FileManager.getFile(mFile.getPath());

            // A path whose file is not on disk does nothing.
            if (file != null && file.exists()) {
                FileManager.showResource(file, mFile.getName(), mFile.getExtension(), mContext, GroupDetailsFragment.this);
            }
        } else {
            // Es un link.
            if (mFile.getUrl() != null) {
                // Links open in any app that handles ACTION_VIEW for the URL.
                Intent browserIntent = new Intent();
                // FLAG_ACTIVITY_NEW_TASK is added to the browser intent.
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                browserIntent.setAction(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(mFile.getUrl()));
                startActivity(browserIntent);
            } else {
                CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, null);
                customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.file_notExists));
            }
        }
    }

    /**
     * Relaciona el archivo que pasa como parmetro con este
     * grupo con el objetivo de que quede adjunto.
     */
    public void createFileRelation(final File file) {
        // Wraps the single file in a list for the attach helper.
        List<File> fileList = new ArrayList<>();
        fileList.add(file);
        Runnable onFinish = new Runnable() {
            @Override
            public void run() {
                refreshResources();
            }
        };
        // The list reloads once the attachment finishes.
        AttachFilesHelper.attachFilesToCurrentObject(mContext.getApplicationContext(), mGroup, fileList, GroupDetailsFragment.this, onFinish);
    }

    /**
     * Opens the folder picker with the file's current folder and the group color; request 224
     * moves the file.
     */
    public void selectFolder(File item) {
        FolderSelectorDlgFragment folderSelectorDlgFragment;

        // Type 5 matches the file items of the resources list.
        folderSelectorDlgFragment = FolderSelectorDlgFragment.newInstance(item.getFolder(), 5, mGroup.getRGBColor());
        folderSelectorDlgFragment.setItem(new FolderItem(5, item));
        folderSelectorDlgFragment.setTargetFragment(GroupDetailsFragment.this, 224);
        folderSelectorDlgFragment.show(getFragmentManager(), "folderSelectorDlgFragment");
    }

    /**
     * Sends one file through FileManager for this group.
     */
    private void sendFileToEdvoice(final File file) {
        FileManager.sendFileInToEdvoice(mContext, self, self, file, self.mGroup, null);
    }

    /**
     * Reads the send options from the result extras and starts one send task: a file, an event, or
     * a text message on a column, a value, a student or the group.
     */
    private void sendMessageToEdvoiceByArguments(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {

            ColumnConfig columnConfig = null;
            StudentGroup studentGroup = null;
            ColumnValue columnValue = null;
            Group group = null;
            Event event = null;
            // sendTarget stays 0 when the extra is missing.
            int sendTarget = 0;
            File file = null;
            Boolean rubric = null;
            Boolean confirmation = null;
            Boolean attachComment = null;
            Boolean attachResult = null;
            String mensaje = null;
            String titulo = null;

            // Extras that are missing stay null.
            if (intent.getExtras().containsKey("ColumnConfig")) {
                columnConfig = (ColumnConfig) intent.getExtras().getSerializable("ColumnConfig");
            }
            if (intent.getExtras().containsKey("ColumnValue")) {
                columnValue = (ColumnValue) intent.getExtras().getSerializable("ColumnValue");
            }
            if (intent.getExtras().containsKey("StudentGroup")) {
                studentGroup = (StudentGroup) intent.getExtras().getSerializable("StudentGroup");
            }
            if (intent.getExtras().containsKey("Group")) {
                group = (Group) intent.getExtras().getSerializable("Group");
            }
            if (intent.getExtras().containsKey("SendTarget")) {
                sendTarget = intent.getExtras().getInt("SendTarget");
            }
            if (intent.getExtras().containsKey("Title")) {
                titulo = intent.getExtras().getString("Title");
            }
            if (intent.getExtras().containsKey("Message")) {
                mensaje = intent.getExtras().getString("Message");
            }
            if (intent.getExtras().containsKey("Confirmation")) {
                confirmation = intent.getExtras().getBoolean("Confirmation");
            }
            if (intent.getExtras().containsKey("Event")) {
                event = (Event) intent.getExtras().getSerializable("Event");
            }
            if (intent.getExtras().containsKey("File")) {
                file = (File) intent.getExtras().getSerializable("File");
            }
            if (intent.getExtras().containsKey("AttachComment")) {
                attachComment = intent.getExtras().getBoolean("AttachComment");
            }
            if (intent.getExtras().containsKey("AttachRubric")) {
                attachResult = intent.getExtras().getBoolean("AttachRubric");
            }
            if (intent.getExtras().containsKey("Rubric")) {
                rubric = intent.getExtras().getBoolean("Rubric");
            }

            // A file is checked first; with both Group and StudentGroup extras, both the group and
            // single sends start.
            if (file != null) {
                EdvoiceSendDocumentBodyData edvoiceSendDocumentBodyData = new EdvoiceSendDocumentBodyData(mensaje, titulo, sendTarget, file, "ANDROID");
                // The group send uses the group guid; the single send uses the student group's
                // group guid and its own guid.
                if (group != null) {
                    sendEdvoiceDocumentGroup(edvoiceSendDocumentBodyData, group.getGuid(), sendTarget);
                }
                // The single send needs the student group's group for its guid.
                if (studentGroup != null) {
                    sendEdvoiceDocumentSingle(edvoiceSendDocumentBodyData, studentGroup.getGroup().getGuid(), studentGroup.getGuid(), sendTarget);
                }

            } else if (event != null) {
                // Events without a group id are not sent.
                if (event.getGroupId() != null) {
                    EdvoiceSendEventBodyData edvoiceSendEventBodyData = new EdvoiceSendEventBodyData(mensaje, titulo, sendTarget, event, confirmation, "ANDROID");
                    // Events with a student group go to that student; others go to the whole
                    // group.
                    if (event.getStudentGroupId() != null) {
                        new SendEdvoiceEventCaller.SendEdvoiceEventSingle(getActivity(), this.self, mContext, edvoiceSendEventBodyData, event.getGroup().getGuid(),
                                event.getStudentGroup().getGuid(), sendTarget).execute();
                    } else {
                        new SendEdvoiceEventCaller.SendEdvoiceEventGroup(getActivity(), this.self, mContext, edvoiceSendEventBodyData, event.getGroup().getGuid(),
                                sendTarget).execute();
                    }
                }
            } else if (mensaje != null && mensaje.length() > 0) {
                if (columnConfig != null) {
                    // A Rubric extra of any value picks the rubric body; without it a mark is
                    // sent, with AttachRubric as attachResult.
                    if (rubric != null) {
                        EdvoiceSendRubricBodyData edvoiceSendRubricBodyData = new EdvoiceSendRubricBodyData(mensaje, titulo, sendTarget, columnConfig, null, attachComment, "ANDROID");
                        sendEdvoiceRubric(edvoiceSendRubricBodyData, columnConfig.getTab().getGroup().getGuid(), sendTarget, true);
                    } else {
                        EdvoiceSendMarkBodyData edvoiceSendMarkBodyData = new EdvoiceSendMarkBodyData(mensaje, titulo, sendTarget, columnConfig, null, attachComment, attachResult, "ANDROID");
                        sendEdvoiceMark(edvoiceSendMarkBodyData, columnConfig.getTab().getGroup().getGuid(), sendTarget, true);
                    }
                } else if (columnValue != null) {
                    if (rubric != null) {
                        EdvoiceSendRubricBodyData edvoiceSendRubricBodyData = new EdvoiceSendRubricBodyData(mensaje, titulo, sendTarget, null, columnValue, attachComment, "ANDROID");
                        sendEdvoiceRubric(edvoiceSendRubricBodyData, columnValue.getColumnConfig().getTab().getGroup().getGuid(), sendTarget, false);
                    } else {
                        EdvoiceSendMarkBodyData edvoiceSendMarkBodyData = new EdvoiceSendMarkBodyData(mensaje, titulo, sendTarget, null, columnValue, attachComment, attachResult, "ANDROID");
                        sendEdvoiceMark(edvoiceSendMarkBodyData, columnValue.getColumnConfig().getTab().getGroup().getGuid(), sendTarget, false);
                    }
                } else if (studentGroup != null) {
                    // Student messages send with manageResponse false and are handled per target.
                    EdvoiceSendMessageBodyData edvoiceSendMessageBodyData = new EdvoiceSendMessageBodyData(mensaje, titulo, sendTarget, "ANDROID");
                    sendEdvoiceMessage(edvoiceSendMessageBodyData, false, studentGroup.getGroup().getGuid(), studentGroup.getGuid(), sendTarget, false);
                } else if (group != null) {
                    // Group messages send with manageResponse true, so the response is read as a
                    // group result.
                    EdvoiceSendMessageBodyData edvoiceSendMessageBodyData = new EdvoiceSendMessageBodyData(mensaje, titulo, sendTarget, "ANDROID");
                    sendEdvoiceMessage(edvoiceSendMessageBodyData, true, group.getGuid(), null, sendTarget, true);
                }
            }

        }
    }

    /**
     * Shows a banner in the activity's fl_alert view and hides it after INTERVAL_ALERT.
     */
    private void showAlert(Activity context, String title, String message, Drawable drawable) {
        try {
            // The banner belongs to the activity layout, not to this fragment's view.
            final FrameLayout flAlert = (FrameLayout) context.findViewById(R.id.fl_alert);

            // Below API 16 the deprecated setBackgroundDrawable sets the background.
            if (Build.VERSION.SDK_INT < 16) {
                flAlert.setBackgroundDrawable(drawable);
            } else {
                flAlert.setBackground(drawable);
            }

            ((TypefaceTextView) flAlert.findViewById(R.id.tv_alert_title)).setText(title);
            ((TypefaceTextView) flAlert.findViewById(R.id.tv_alert_msg)).setText(message);

            flAlert.setVisibility(View.VISIBLE);
            flAlert.bringToFront();

            // Ocultar la alerta tras 5 segundos
            final Handler alertHandler = new Handler();
            // The hide runs on the main thread after 5000 ms.
            alertHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    flAlert.setVisibility(View.GONE);
                    // The runnable removes itself from the handler after hiding.
                    alertHandler.removeCallbacks(this);
                }
            }, INTERVAL_ALERT);

        } catch (Exception ex) {
            if (!Constants.DEVELOPMENT_MODE) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    /**
     * Shows a message dialog with no listener.
     */
    protected void showCustomAlertDialog(String message) {
        CustomAlertDialog CustomAlertDialog = new CustomAlertDialog(this, null);
        CustomAlertDialog.showMessageDialog(message);
    }

    /**
     * Opens the note editor with the request code that decides which view refreshes on return.
     */
    private void showEditorDialog(Note note, Boolean visibleSwitch, Boolean editable, int requestCode) {
        DialogFragment editorDlgFragment = AnnotationDlgFragment.newInstance(note, visibleSwitch, editable);
        editorDlgFragment.setTargetFragment(this, requestCode);
        // The dialog is retained across configuration changes.
        editorDlgFragment.setRetainInstance(true);
        editorDlgFragment.setShowsDialog(true);
        editorDlgFragment.show(getFragmentManager(), "editorDlgFragment");
    }

    /**
     * Runs commandStackManager.undo for the group in the background, then the given Runnable and a
     * toast on success.
     */
    private void undoActions(CommandStackManager commandStackManager, Group group, GroupDetailsFragment groupDetailsFragment, Runnable runnableToRun) {
        AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {

            private ProgressDialog progressDialog;
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                // The progress dialog uses the fragment's current context.
                progressDialog = new ProgressDialog(groupDetailsFragment.getContext(), R.style.ProgressDialog);
                progressDialog.setMessage(groupDetailsFragment.getString(R.string.loading));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            public void doInBackground() {

                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                try {

                    // Failures are recorded and turn off the success path, so no refresh runs.
                    commandStackManager.undo(group);

                } catch (Exception ex) {
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                    this.mSavedWithoutErrors = false;
                }

            }

            @Override
            public void onPostExecute() {

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // The Runnable and toast run only on success.
                if (mSavedWithoutErrors) {
                    if (runnableToRun != null) {
                        runnableToRun.run();
                    }

                    Toast.makeText(groupDetailsFragment.getContext(), groupDetailsFragment.getString(R.string.undoneAction), Toast.LENGTH_LONG).show();
                }

                // The occupied flag clears whether the undo succeeded or not.
                commandStackManager.setOcupated(false);
            }
        };

        additioAsyncTask.execute();
        if (!additioAsyncTask.isShutdown()) {
            additioAsyncTask.shutdown();
        }
    }

    /**
     * Same flow as undoActions, calling redo instead.
     */
    private void redoActions(CommandStackManager commandStackManager, Group group, GroupDetailsFragment groupDetailsFragment, Runnable runnableToRun) {
        AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {

            private ProgressDialog progressDialog;
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                progressDialog = new ProgressDialog(groupDetailsFragment.getContext(), R.style.ProgressDialog);
                progressDialog.setMessage(groupDetailsFragment.getString(R.string.loading));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            public void doInBackground() {

                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                try {

                    // Failures are recorded and skip the refresh.
                    commandStackManager.redo(group);

                } catch (Exception ex) {
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                    this.mSavedWithoutErrors = false;
                }
            }

            @Override
            public void onPostExecute() {

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (mSavedWithoutErrors) {
                    if (runnableToRun != null) {
                        runnableToRun.run();
                    }

                    Toast.makeText(groupDetailsFragment.getContext(), groupDetailsFragment.getString(R.string.undoneAction), Toast.LENGTH_LONG).show();
                }

                // The occupied flag clears on every path.
                commandStackManager.setOcupated(false);
            }
        };

        additioAsyncTask.execute();
        if (!additioAsyncTask.isShutdown()) {
            additioAsyncTask.shutdown();
        }
    }

    /**
     * Loads each shown day's events in the background, then builds one list section per day.
     */
    private void loadWeekCalendar(Context context) {
        AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {

            private ProgressDialog progressDialog;
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                // The dialog uses the context passed in, the activity from refreshWeek.
                progressDialog = new ProgressDialog(context, R.style.ProgressDialog);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.setCancelable(false);
                progressDialog.show();

                // eventsWeek is replaced on the UI thread before the background work starts.
                eventsWeek = new ArrayList<>();
            }

            @Override
            public void doInBackground() {

                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                try {

                    // Seven days, or five when weekends are hidden.
                    int daysDelta = 7; // Mostramos 7 dias

                    if (hideWeekends) { // Si hay que ocultar los fines de semana
                        daysDelta -= 2;
                    }

                    // Starts from weekCalendar, which initializeWeekDate set to the first day of
                    // the week.
                    Calendar calIni = Calendar.getInstance();
                    calIni.setTime(weekCalendar.getTime());

                    // Midnight of that day is the start of the first query range.
                    calIni.set(Calendar.HOUR_OF_DAY, 0);
                    calIni.clear(Calendar.MINUTE);
                    calIni.clear(Calendar.SECOND);
                    calIni.clear(Calendar.MILLISECOND);

                    // The first range runs from this midnight to the next.
                    Date startDate = calIni.getTime();

                    // Each range spans one day.
                    calIni.add(Calendar.DATE, 1);

                    Date endDate = calIni.getTime();


                    // Each pass queries one day and then moves the range forward a day.
                    for (int i = 0; i < daysDelta; i++) {

                        List<Long> groupLessonsList = new ArrayList<>();

                        for (GroupLessons groupLessons : mGroup.getGroupLessonsList()) {
                            groupLessonsList.add(groupLessons.getId());
                        }

                        List<Event> listEvents = new ArrayList<>();


                        QueryBuilder qb = null;

                        // When the hide-lessons setting is true, events with a group lessons id
                        // are left out.
                        boolean hideLessons = Settings.getHideLessons(((AppCommons) context.getApplicationContext()).getDaoSession()).getValue().equals("true");

                        // Both queries are limited to this group.
                        if (hideLessons) {
                            qb = mDaoSession.getEventDao().queryBuilder().where(EventDao.Properties.StartDate.between(startDate, endDate),
                                    EventDao.Properties.GroupLessonsId.isNull()).where(EventDao.Properties.GroupId.eq(mGroup.getId()));
                        } else {
                            qb = mDaoSession.getEventDao().queryBuilder().where(EventDao.Properties.StartDate.between(startDate, endDate)).where(EventDao.Properties.GroupId.eq(mGroup.getId()));
                        }

                        // The query result is copied into the day's list.
                        listEvents.addAll(qb.build().list());

                        // Each event's cached notes are reset and the event is refreshed from the
                        // database.
                        for (Event event : listEvents) {
                            event.resetNoteList();
                            mDaoSession.getEventDao().refresh(event);
                        }

                        // One list per day, in day order; a day with no events adds an empty list.
                        eventsWeek.add(listEvents);

                        // The next range starts where this one ended.
                        startDate = calIni.getTime();
                        calIni.add(Calendar.DATE, 1);
                        endDate = calIni.getTime();

                    }

                } catch (Exception ex) {
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                    this.mSavedWithoutErrors = false;
                }

            }

            @Override
            public void onPostExecute() {
                // On failure no list is built and only the dialog is dismissed.
                if (mSavedWithoutErrors) {
                    if (eventsWeek != null && eventsWeek.size() > 0) {

                        // One adapter holds a section per shown day.
                        WeekSectionRecycleViewAdapter weekSectionAdapter = new WeekSectionRecycleViewAdapter(context, R.layout.list_header_week);
                        Calendar weekCalendarRestore = Calendar.getInstance();
                        weekCalendarRestore.set(Calendar.HOUR_OF_DAY, 0);
                        weekCalendarRestore.clear(Calendar.MINUTE);
                        weekCalendarRestore.clear(Calendar.SECOND);
                        weekCalendarRestore.clear(Calendar.MILLISECOND);
                        weekCalendarRestore.setTime(weekCalendar.getTime());

                        int daysDelta = 1;

                        // Sections start on Monday when the week starts on Monday or weekends are
                        // hidden, otherwise on Sunday, matching initializeWeekDate.
                        weekCalendarRestore.set(Calendar.DAY_OF_WEEK, (startOnMonday || hideWeekends) ? Calendar.MONDAY : Calendar.SUNDAY);

                        // These fields give the section headers midnight times.
                        weekCalendarRestore.set(Calendar.HOUR_OF_DAY, 0);
                        weekCalendarRestore.clear(Calendar.MINUTE);
                        weekCalendarRestore.clear(Calendar.SECOND);
                        weekCalendarRestore.clear(Calendar.MILLISECOND);

                        Date startDate = weekCalendarRestore.getTime();

                        boolean renewList;

                        // eventsWeek index i matches the day that starts at startDate.
                        for (int i = 0; i < eventsWeek.size(); i++) {

                            renewList = false;

                            // A fresh list per day.
                            calendarListItems = new ArrayList<>();

                            List<Event> listEventAux = eventsWeek.get(i);

                            if (listEventAux.size() > 0) {

                                calendarListItems.addAll(CalendarEventItems.convertEventsToCalendarEventList(context, listEventAux));

                                for (CalendarEventItems calendarEventItems : calendarListItems) {
                                    // Items with no note get -1 as note id; clicking their
                                    // annotation then finds no note and creates one.
                                    if (calendarEventItems.getItemAnnotationId() == null) {
                                        calendarEventItems.setItemAnnotationId((long) -1);
                                    }
                                }
                            } else {
                                // Empty days are skipped when the setting hides them, or shown
                                // with one empty item.
                                if (hideDaysWithoutEvents) {
                                    renewList = true;
                                } else {
                                    calendarListItems.add(CalendarEventItems.empty());
                                }
                            }

                            if (!renewList) {

                                // Group ids are cleared on every item before the adapter gets
                                // them.
                                for (CalendarEventItems calendarEventItems : calendarListItems) {
                                    calendarEventItems.setItemGroupId(null);
                                }

                                // One planner adapter per day; its callbacks open the event, note,
                                // student and planning dialogs.
                                CalendarPlannerAdapter calendarPlannerAdapter = new CalendarPlannerAdapter(context, calendarListItems, R.layout.list_item_planner, true, new CalendarPlannerAdapter.ICalendarPlannerOptionsEvents() {
                                    @Override
                                    public void onClickCalendar(View v, CalendarEventItems calendarEventItems) {
                                        DialogFragment eventDlgFragment = EventDlgFragment.newInstance(mDaoSession.getEventDao().load(calendarEventItems.getItemEventId()), true);
                                        eventDlgFragment.setTargetFragment(self, 32);
                                        eventDlgFragment.setShowsDialog(true);
                                        eventDlgFragment.show(getFragmentManager(), "addEventDlgFragment");
                                    }

                                    @Override
                                    public void onClickAnnotation(View v, CalendarEventItems calendarEventItems) {

                                        // A missing note is created tied to the event, its student
                                        // group if any, and the group; the editor returns with
                                        // request 50.
                                        Note itemAnnotation = null;

                                        if (calendarEventItems.getItemAnnotationId() != null) {
                                            itemAnnotation = mDaoSession.getNoteDao().load(calendarEventItems.getItemAnnotationId());
                                        }

                                        // Covers both the -1 id and a stored id that no longer
                                        // loads.
                                        if (itemAnnotation == null) {
                                            itemAnnotation = new Note();
                                            Event event = mDaoSession.getEventDao().load(calendarEventItems.getItemEventId());

                                            if (event != null) {
                                                itemAnnotation.setEvent(event);
                                                if (event.getStudentGroup() != null) {
                                                    itemAnnotation.setStudentGroup(event.getStudentGroup());
                                                }
                                                itemAnnotation.setEvent(event);
                                            }
                                            itemAnnotation.setGroup(mGroup);
                                        }

                                        showEditorDialog(itemAnnotation, true, true, 50);
                                    }

                                    @Override
                                    public void onClickGroup(View v, CalendarEventItems calendarEventItems) {

                                    }

                                    @Override
                                    public void onClickStudent(View v, CalendarEventItems calendarEventItems) {
                                        // Request 43 resets the group's student list when the
                                        // dialog returns OK.
                                        showStudentDialog(calendarEventItems.getItemStudentId(), 43);
                                    }

                                    @Override
                                    public void onClickPlanning(View v, CalendarEventItems calendarEventItems) {
                                        DialogFragment editorDlgFragment = PlanningPreviewDlgFragment.newInstance(mDaoSession.getPlanningDao().load(calendarEventItems.getItemPlanningId()));
                                        editorDlgFragment.show(getFragmentManager(), "PlanningPreviewDlgFragment");
                                    }
                                });

                                // The header shows the day formatted with format_planner, first
                                // letter in upper case.
                                weekSectionAdapter.addSection(Helper.setUpperCaseFirstChar(new SimpleDateFormat(getString(R.string.format_planner), mResources.getConfiguration().locale).format(startDate)),
                                        calendarPlannerAdapter);
                                calendarListView.setAdapter(weekSectionAdapter);
                                // 0 marks that at least one section was added.
                                daysDelta = 0;
                            }
                            // The day moves forward for skipped days too, keeping headers aligned.
                            weekCalendarRestore.add(Calendar.DATE, 1);
                            startDate = weekCalendarRestore.getTime();
                        }

                        // Ningún día mostrado: se deja la lista vacía
                        if (daysDelta > 0) {
                            // No section was added, so a fresh empty adapter clears the list.
                            weekSectionAdapter = new WeekSectionRecycleViewAdapter(context, R.layout.list_header_week);
                            calendarListView.setAdapter(weekSectionAdapter);
                        }
                    }
                }

                // Dismissed on every path.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };

        additioAsyncTask.execute();
        if (!additioAsyncTask.isShutdown()) {
            additioAsyncTask.shutdown();
        }

    }

    /**
     * Sends a text message to the group or to one student group, then reports the response or the
     * error.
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

                    // sendToGroup chooses the group endpoint; otherwise both ids go to the
                    // student-group endpoint.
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
                // A response is handled first; otherwise the Retrofit error, then any other
                // exception, then a generic server error.
                if (response != null) {
                    ManageEdvoiceConnectorResponse(response, manageResponse, mode);
                } else {
                    // Retrofit errors get status-specific messages.
                    if (mRetrofitError != null) {
                        manageEdvoiceRetrofitErrors(mRetrofitError, manageResponse);
                    } else {
                        if (mException != null) {
                            manageEdvoiceExceptions(mException);
                        } else {
                            // Reached only when the call produced neither a response nor an error.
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
     * Sends a rubric result and reports it the same way as sendEdvoiceMessage.
     */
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
                    // The id passed is the group guid of the rubric's column tab.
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

    /**
     * Sends a mark and reports it the same way.
     */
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
                    // The id passed is the group guid taken from the column config.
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
     * Sends a document to one student group; the response is read as a single-student result.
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
                    // false reads the response per target, as for one student.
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
     * Sends a document to the whole group; the response is read as a group result.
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
                    // true reads the response as a group result.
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

    /**
     * Imports a shared tab structure into the group in the background, then refreshes and
     * confirms.
     */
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

                Tab selectedTabToImport = null;
                // Single mode imports into a tab with the share_tab_import_recently title, created
                // at the end when missing.
                if (tabModeImport.equals(Constants.TAB_MODE_SINGLE)) {
                    String importTabStr = mContext.getString(R.string.share_tab_import_recently);

                    // An existing tab with that title is reused.
                    Tab tabToImport = mGroup.findTabByTitle(importTabStr);
                    if (tabToImport == null) {
                        List tabs = mGroup.getTabList();
                        // The new tab gets one above the highest position.
                        int lastPosition = Tab.getMaxPosition(tabs) + 1;

                        tabToImport = Tab.createDefault();
                        tabToImport.setTitle(importTabStr);
                        tabToImport.setGroup(mGroup);
                        tabToImport.setPosition(lastPosition);

                        tabToImport.getDao(mContext).insert(tabToImport);
                    }

                    selectedTabToImport = tabToImport;
                } else if (tabModeImport.equals(Constants.TAB_MODE_CURRENT)) {
                    // Current mode imports into the tab that was selected when the result arrived;
                    // other modes pass null.
                    selectedTabToImport = selectedTab;
                }

                // ShareStructureHelper does the import, given the mode and the target tab.
                ShareStructureHelper.importStructureToGroup(mContext, serializedTabsStructure, mGroup, tabModeImport, selectedTabToImport);
            }

            @Override
            public void onPostExecute() {
                // refresh(false) keeps the current tab and reloads every built view.
                refresh(false);

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // mContext is cast to MainActivity for the confirmation dialog.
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
     * Turns a Retrofit error into a warning dialog; kinds other than NETWORK and HTTP show
     * nothing.
     */
    public void manageEdvoiceRetrofitErrors(RetrofitError error, boolean isSendMessageToGroup) {
        CustomAlertDialog customAlert = new CustomAlertDialog((Activity) mContext, null);
        RestError restError = null;

        // Network failures show the generic server error.
        if (error.getKind() == RetrofitError.Kind.NETWORK) {
            customAlert.showWarningDialog(mContext.getResources().getString(R.string.alert), mContext.getResources().getString(R.string.error_server));

        } else if (error.getKind() == RetrofitError.Kind.HTTP) {
            String title = mContext.getResources().getString(R.string.alert);
            String message;

            try {
                // The body is read as a RestError when possible; a parse failure leaves it null
                // and the raw message is used.
                restError = (RestError) error.getBodyAs(RestError.class);
            } catch (Exception e) {
                restError = null;
            }

            // 403 maps RestError codes to specific messages; 404 depends on whether a group or a
            // student was targeted; other statuses use the error's message.
            switch (error.getResponse().getStatus()) {
                case 403:
                    if (restError != null) {
                        // Codes from 500 to 515 and 540 each have a message; any other code falls
                        // back to the error's message.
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
                            // Unknown codes use the error's localized message.
                            default:
                                message = error.getLocalizedMessage();
                        }
                    } else {
                        message = error.getLocalizedMessage();
                    }
                    break;
                // 404 names group or student communications as disabled.
                case 404:
                    if (isSendMessageToGroup) {
                        message = mContext.getResources().getString(R.string.communications_enable_error_communicationsDisabled);
                    } else {
                        message = mContext.getResources().getString(R.string.communications_enable_error_communicationsDisabled_student);
                    }

                    break;
                // Other statuses show the error's localized message.
                default:
                    message = error.getLocalizedMessage();
            }

            // One dialog with the chosen message.
            customAlert.showWarningDialog(title, message);
        }
    }

    /**
     * Shows an exception's message, or the generic server error when the message is null or empty.
     */
    public void manageEdvoiceExceptions(Exception e) {
        String errorStr;
        // An empty message counts as missing.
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
     * Shows the result of a send: the response lists students and parents that could not be
     * reached, and the banner or dialog depends on the target.
     */
    public void ManageEdvoiceConnectorResponse(EdvoiceConnectorResponse response, boolean isMessageToGroup, int targetList) {
        String messageStr = "";
        boolean isError = false;
        boolean isWarning = false;
        // The banner title starts with a fixed prefix followed by the sent-title string.
        String title = "Edvoice: " + mContext.getResources().getString(R.string.communications_messages_common_sent_web_title);

        // Group sends list every unreached student and parent on a blue banner, or show the sent
        // text on a green one.
        if (isMessageToGroup) {
            // Any unreached student or parent makes it a failure list.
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
            // For one student: target 3 checks students and parents, 2 only parents, 1 only
            // students.
            switch (targetList) {
                case 3:
                    // Both lists non-empty gives a warning dialog naming both kinds.
                    if (response.getStudents().size() > 0 && response.getParents().size() > 0) {
                        messageStr = mContext.getResources().getString(R.string.communications_messages_common_notSent_web_content);
                        if (response.getStudents().size() > 0) {
                            messageStr = messageStr + ". \n" +mContext.getResources().getString(R.string.communications_messages_invalid_student_web) + ".";
                        }
                        if (response.getParents().size() > 0) {
                            messageStr = messageStr + ". \n" + mContext.getResources().getString(R.string.communications_messages_invalid_parents_web) + ".";
                        }
                        isWarning = true;
                    } else {
                        // Neither list gives success; exactly one non-empty list gives an error
                        // listing names.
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
                // Unreached parents give a warning; otherwise success.
                case 2:
                    if (response.getParents().size() > 0) {
                        messageStr = mContext.getResources().getString(R.string.communications_messages_common_notSent_web_content) + ".\n"
                                + mContext.getResources().getString(R.string.communications_messages_invalid_parents_web) + ".";
                        isWarning = true;
                    } else {
                        messageStr = mContext.getResources().getString(R.string.communications_messages_common_sent_web_content);
                    }
                    break;
                // Unreached students give a warning; otherwise success.
                case 1:
                    if (response.getStudents().size() > 0) {
                        messageStr = mContext.getResources().getString(R.string.communications_messages_common_notSent_web_content) + ".\n"
                                + mContext.getResources().getString(R.string.communications_messages_invalid_student_web) + ".";
                        isWarning = true;
                    } else {
                        messageStr = mContext.getResources().getString(R.string.communications_messages_common_sent_web_content);
                    }
                    break;
                // Any other target leaves the message empty and marks it an error, so an empty
                // blue banner appears.
                default:
                    // Unknown target: empty message shown with the non-success style
                    isError = true;
                    break;
            }

            // Warnings use a dialog; errors and successes use the banner, blue or green.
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

    /**
     * The body is empty and does not call super, so nothing is written to outState here; fields
     * persist through the retained instance requested in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
}
