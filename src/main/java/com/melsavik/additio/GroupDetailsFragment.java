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

public class GroupDetailsFragment extends AdditioFragment {


    private final int GROUP_DETAILS_TIME_BETWEEN_CLICKS = 999;
    /**
     * Built-in tabs are identified by these fixed positions, which the click handler switches on.
     */
    private final int TABS_DEFAULT_ADD_POSITION = 1000;
    private final int TABS_DEFAULT_PLANNING_POSITION = 1002;
    private final int TABS_DEFAULT_ANNOTATIONS_POSITION = 1003;
    private final int TABS_DEFAULT_CALENDAR_POSITION = 1004;
    private final int TABS_DEFAULT_RESOURCES_POSITION = 1005;

    private final int GROUP_DETAILS_GRID = 0;
    private final int GROUP_DETAILS_ANNOTATIONS = 1;
    private final int GROUP_DETAILS_CALENDAR = 2;
    private final int GROUP_DETAILS_PLANNING = 3;
    private final int GROUP_DETAILS_RESOURCES = 4;
    private int GROUP_ATTENDANCE_GROUP_BASE = 5;

    private final long INTERVAL_ALERT = 5000;

    private Group mGroup;

    private final GroupDetailsFragment self = this;

    private View rootView;

    private LayoutInflater layoutInflater;

    private ArrayList<Tab> mTabList = new ArrayList<>();

    private ActionBarView actionBarView;

    @BindView(R.id.layout_details)
    ViewGroup fragmentContainer;

    @BindView(R.id.floating_add_button)
    FloatingAddButtonController fabController;

    @BindView(R.id.rl_content)
    ViewGroup rlContent;

    private LinearLayout layoutList;
    private RecyclerView folderListView;

    private GregorianCalendar weekCalendar;
    private boolean startOnMonday;
    private boolean hideDaysWithoutEvents;
    private boolean hideWeekends;

    private List<File> files;

    private View vResources;
    private List<Note> annotations;

    private View vAnnotations;
    private View vCalendar;
    private View vAttendanceGroupBase;
    private RecyclerView calendarListView;

    private ArrayList<CalendarEventItems> calendarListItems;

    private List<List<Event>> eventsWeek;

    private CustomSearchView searchView;

    private EditText edtSearch;
    private TypefaceTextView txtSearchCancel;
    private TypefaceTextView txtAnnotationsSearchCancel;

    private AdditioLabelsTextView mChipEditTextView;

    private TypefaceTextView txtTitleDatePlanner;

    private GroupTabPlanningViewController vPlanningCtrl;

    private GroupTabGridViewController vGridCtrl;
    private int currentView = GROUP_DETAILS_GRID;
    private LinearLayout.LayoutParams paramsPlanner;

    private LoginAndLicenseManager loginManager;
    private PremiumManager premiumManager;
    private CommandStackManager commandStackManager;

    private final ArrayList<Tab> mDefaultTabList = new ArrayList<>();

    private Boolean showHiddenTabs = false;
    private  Boolean showHiddenColumns = false;

    private List<String> filterLabels = new ArrayList<>();

    ArrayList<Folder> folders = new ArrayList<>();

    private final ArrayList<FolderItem> listFolderItems = new ArrayList<>();
    private final Map<Folder, ArrayList<FolderItem>> mapAnnotationsFolded = new HashMap<>();
    private final ArrayList<Note> annotationsWithoutFolder= new ArrayList<>();

    private FolderListAdapter folderListAdapter;

    private FolderListAdapter.ActionsCallback fileActions;
    private final Map<Folder, ArrayList<FolderItem>> mapFilesFolded = new HashMap<>();
    private final ArrayList<File> filesWithoutFolder = new ArrayList<>();

    private String currentImageCapturePath;
    private boolean initWithStandardsEnabled = false;
    private boolean initWithSkillsEnabled = false;
    private boolean initWithSpecificSkillsEnabled = false;

    private boolean menuOptionSearchVisible = false;
    private boolean menuOptionMagicBoxVisible = false;

    private boolean showSelectedCells = false;

    private Context mContext;

    private Resources mResources;

    private VideoTutorialController videoTutorialController;

    private DaoSession mDaoSession;
    private Tab mSelectedTab;

    /**
     * Clicks closer together than GROUP_DETAILS_TIME_BETWEEN_CLICKS (999) are handed to the
     * debouncer, so a double tap does not select a tab twice.
     */
    public DebouncedOnClickListener tabOnClickListener = new DebouncedOnClickListener(GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
        @Override
        public void onDebouncedClick(View v) {


            if (vGridCtrl != null) {
                vGridCtrl.deselectAllStudentGroupRow();
            }

            Tab selectedTab = getCurrentTab();
            // With no current tab, 0 matches none of the built-in positions and falls to the
            // default case.
            int tabPos = 0;
            if(selectedTab != null){
                tabPos = selectedTab.getPosition();
            }

            ImageView background = v.findViewById(R.id.background);

            // The switch uses the position of the tab that is current before this click, not the
            // clicked one. Built-in tabs (1002–1005) reselect with defaults. Any other position,
            // including 0 when no tab is current, takes the default branch.
            switch (tabPos) {
                case TABS_DEFAULT_CALENDAR_POSITION:
                case TABS_DEFAULT_ANNOTATIONS_POSITION:
                case TABS_DEFAULT_PLANNING_POSITION:
                case TABS_DEFAULT_RESOURCES_POSITION:
                    // The background view's tag must hold the tab's index as an Integer, or this
                    // cast throws.
                    selectTab((Integer) background.getTag());
                    break;
                default:
                    // The grid being busy or the clicked view having no background both skip the
                    // tab change, but the FAB below still toggles.
                    if(vGridCtrl != null && vGridCtrl.isBusy() || background == null){
                        break;
                    }

                    selectTab((Integer) background.getTag(),false, false);
                    CountlyManager.getInstance().trackEvent("attendance_old_opened");
                    break;

            }

            // This runs for every debounced click, including those where the tab selection was
            // skipped above.
            fabController.changeFolded();


        }
    };

    public DebouncedOnClickListener attendanceGroupBaseOnClickListener = new DebouncedOnClickListener(GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
        @Override
        public void onDebouncedClick(View v) {

            // Refresh the action bar before folding the FAB and building the attendance view.
            updateActionBarView();


            fabController.changeFolded();

            initAttendanceGroupBase();

        }
    };

    public GroupDetailsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("Group")) {
                mGroup = (Group) args.getSerializable("Group");
            }

            // Each flag is true only when its key is present and set to true. A missing key leaves
            // it false.
            initWithStandardsEnabled = args.containsKey("standardsEnabled") && args.getBoolean("standardsEnabled");
            initWithSkillsEnabled = args.containsKey("skillsEnabled") && args.getBoolean("skillsEnabled");
            initWithSpecificSkillsEnabled = args.containsKey("specificSkillsEnabled") && args.getBoolean("specificSkillsEnabled");

            if (args.containsKey("selecTab")) {
                mSelectedTab = (Tab) args.getSerializable("selecTab");
            }
        }

        // Fall back to an empty Group so later code never has to check mGroup for null.
        if (mGroup == null) {
            mGroup = new Group();
        }

        // The retained instance keeps its fields across configuration changes, and
        // onConfigurationChanged adjusts the existing views instead.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutInflater = inflater;
        rootView = inflater.inflate(R.layout.fragment_group_details, container, false);

        mContext = getContext();
        mResources = getResources();
        AppCommons appCommons = (AppCommons) mContext.getApplicationContext();
        mDaoSession = appCommons.getDaoSession();
        loginManager = LoginAndLicenseManager.getInstance();
        premiumManager = appCommons.getPremiumManager();

        // Comparing against the literal is null-safe. A null or any other value reads as false.
        startOnMonday = "true".equals(Settings.getMondayFirstWeekDay(mDaoSession).getValue());
        hideDaysWithoutEvents = "true".equals(Settings.getHidePlannerDaysWithoutEvents(mDaoSession).getValue());
        hideWeekends = "true".equals(Settings.getHideWeekends(mDaoSession).getValue());

        commandStackManager = appCommons.getCommandStackManager();

        setHasOptionsMenu(true);
        // Binding must happen before initializeViews, which relies on the bound views.
        ButterKnife.bind(self, rootView);

        initializeViews(rootView);
        updateLastOpened();
        updateActionBarView();

        CountlyManager.getInstance().trackEvent("gradebook_opened");

        // The student dialog opens only when the arguments carry a "Student" entry.
        if (getArguments() != null && getArguments().containsKey("Student")) {
            Student student = (Student) getArguments().getSerializable("Student");
            showStudentDialog(student.getId(), 20);
        }

        // The refresh is posted so it runs after the inflated view is attached, not during
        // onCreateView.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                refresh(true);
            }
        });

        showChangeMinSDKDialogFragment();

        ((MainActivity) getActivity()).logAnalyticsEvent("group_open", null);

        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateActionBarView();

        int smallestScreenWidth = Helper.getSmallestScreenWidth(mContext);
        boolean isTablet = ((AppCommons) mContext.getApplicationContext()).getIsTablet();

        // resize the planner to the new orientation
        if (paramsPlanner != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape planner width comes from the smallest screen side. Tablets use 95%
                // (600 gives 570) and phones 150% (400 gives 600), so the phone planner is wider
                // than the screen.
                paramsPlanner.width = isTablet ? (int) (smallestScreenWidth * 0.95F) : (int) (smallestScreenWidth * 1.5F);
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Portrait uses the smallest side unchanged. Any other orientation leaves the
                // width as it was.
                paramsPlanner.width = smallestScreenWidth;
            }
        }

        // drop the alphabet track view from the list, if present
        if (vResources != null && layoutList != null) {
            for (int i = 0; i < layoutList.getChildCount(); i++) {
                View child = layoutList.getChildAt(i);
                // Each tag checked must be null or an Integer, or the cast throws. Only the first
                // match is removed, and the method returns at once, so removing inside the loop
                // never skips a child.
                if (child.getTag() != null && (Integer) child.getTag() == ViewHelper.ALPHABET_TRACK_TAG) {
                    layoutList.removeView(child);
                    return;
                }
            }
        }
    }
}
