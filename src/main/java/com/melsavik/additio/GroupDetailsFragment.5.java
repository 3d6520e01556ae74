package com.melsavik.additio;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.melsavik.adapter.AnnotationListItem;
import com.melsavik.adapter.FolderListAdapter;
import com.melsavik.controllers.GroupTabGridViewController;
import com.melsavik.controllers.GroupTabPlanningViewController;
import com.melsavik.controllers.VideoTutorialController;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.AdditioLabelsTextView;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FolderItem;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.dialog.standardskill.StandardSkillGroupDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.Helper;
import com.melsavik.helper.ViewAttachedToActivity;
import com.melsavik.helper.ViewAttachedToFragment;
import com.melsavik.helper.magicbox.MagicBoxService;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Folder;
import com.melsavik.model.Group;
import com.melsavik.model.Note;
import com.melsavik.model.Tab;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupDetailsFragment extends AdditioFragment {
    private final GroupDetailsFragment self;
    private final int GROUP_DETAILS_TIME_BETWEEN_CLICKS;
    private final ArrayList<Tab> mDefaultTabList;
    private final ArrayList<FolderItem> listFolderItems;
    private final Map<Folder, ArrayList<FolderItem>> mapAnnotationsFolded;
    private final ArrayList<Note> annotationsWithoutFolder;
    private View vAnnotations;
    private boolean menuOptionSearchVisible;
    private boolean menuOptionMagicBoxVisible;
    @BindView(R.id.rl_content)
    ViewGroup rlContent;
    ArrayList<Folder> folders;
    private RecyclerView folderListView;
    private Group mGroup;
    private ArrayList<Tab> mTabList;
    private GroupTabGridViewController vGridCtrl;
    private GroupTabPlanningViewController vPlanningCtrl;
    private DaoSession mDaoSession;
    private Context mContext;
    private Tab mSelectedTab;
    private int currentView;
    private View rootView;
    private LayoutInflater layoutInflater;
    private List<Note> annotations;
    private FolderListAdapter folderListAdapter;
    private AdditioLabelsTextView mChipEditTextView;
    private TypefaceTextView txtAnnotationsSearchCancel;
    private VideoTutorialController videoTutorialController;

    private void selectTab(Integer position, Boolean updateGroupDetails, Boolean keepModifications) {
        Tab currentTab = getCurrentTab();

        // Work is skipped when the requested tab is already current, unless updateGroupDetails
        // forces a rebuild. A null current tab always counts as a change.
        if (updateGroupDetails || currentTab == null || !currentTab.getIndex().equals(position)) {
            // Both menu flags start false and are set again only by the default branch, so every
            // other tab hides search and magic box.
            menuOptionSearchVisible = false;
            menuOptionMagicBoxVisible = false;
            ArrayList<Tab> tabsList = new ArrayList<>();
            tabsList.addAll(mTabList);
            tabsList.addAll(mDefaultTabList);
            // Custom and default tabs are cleared together, so exactly one tab ends up flagged as
            // selected. Null entries in either list are skipped.
            for (Tab tb : tabsList) {
                if (tb != null) {
                    tb.setTabSelected(false);
                }
            }
            final Tab tab = Tab.getTabByIndex(tabsList, position);
            // For Educamos or Polp groups, when school integration disables attendance, position
            // 1001 is refused. The return leaves every tab unselected, leaves mSelectedTab
            // unchanged, and skips the menu refresh below.
            if ((mGroup.isEducamos() || mGroup.isPolp())
                    && tab != null
                    && LoginAndLicenseManager.getInstance().checkIfSchoolIntegrationDisablesAttendanceTab() &&
                    tab.getPosition() == 1001) {
                new CustomAlertDialog(this, null)
                        .showMessageDialog(getString(R.string.educamos_actionOnlyForEducamos));
                return;
            }
            if (tab != null) {
                tab.setTabSelected(true);
                mSelectedTab = tab;
                switch (tab.getPosition()) {
                    case 1002:
                        // Below API 16 the planning tab opens only if the user presses the
                        // positive button of the warning. Cancel leaves the content area as it
                        // was, although this tab is already flagged as selected.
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
                    case 1003:
                        selectAnnotationsTab();
                        break;
                    case 1004:
                        selectCalendarTab();
                        break;
                    case 1005:
                        selectResourcesTab();
                        break;
                    // Any position not listed above is a column grid tab. Search is offered on all
                    // of them, but magic box only on plain tabs: not skills, specific skills,
                    // standards or attendance, and with type null or 0.
                    default:
                        selectColumnConfigTab(keepModifications);
                        if (!mSelectedTab.isSkillsTab() && !mSelectedTab.isSpecificSkillsTab() && !mSelectedTab.isStandardsTab()
                                && !mSelectedTab.isAssistance() && (mSelectedTab.getType() == null || mSelectedTab.getType() == 0)) {
                            menuOptionMagicBoxVisible = true;
                        }
                        menuOptionSearchVisible = true;
                        break;
                }
                // This runs after the view for the tab has been built from its column config list.
                tab.resetColumnConfigList();
            }
        }
        // This also runs when the tab did not change, so menu visibility always reflects the two
        // flags.
        self.getActivity().invalidateOptionsMenu();

        if (!this.menuOptionMagicBoxVisible) {
            MagicBoxService.hide(self);
        }
    }

    /**
     * The grid controller is created once and reused. Listeners and group are bound only on
     * creation, while tab and refresh are applied on every call.
     */
    private void selectColumnConfigTab(Boolean keepModifications) {

        /** Remove old view from layout */
        if (vGridCtrl != null && vGridCtrl.getParent() != null) {
            ((ViewGroup) vGridCtrl.getParent()).removeAllViews();
        }

        // An Android view can have only one parent, so the reused controller is detached above
        // before being added to rlContent again.
        if (vGridCtrl == null) {
            vGridCtrl = new GroupTabGridViewController(mContext, null);
            vGridCtrl.setOnEmptyGroupStandardsCallback(new Runnable() {
                @Override
                public void run() {
                    DialogInterface.OnClickListener standardListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Each empty-content prompt selects its special tab first,
                                    // then opens the dialog. Request code 137 routes the dialog
                                    // result back to this fragment.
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

            // Same setter as the callback above, but with special tab 4 and
            // StandardSkillGroupDlgFragment mode 2.
            vGridCtrl.setOnEmptyGroupSkillsCallback(new Runnable() {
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
            vGridCtrl.attachActivity(getActivity());
            vGridCtrl.attachFragment(self);
            vGridCtrl.setGroup(mGroup);
        }

        vGridCtrl.setTab(mSelectedTab);
        vGridCtrl.refresh(keepModifications);

        /** Add control to the layout */
        rlContent.removeAllViews();
        rlContent.addView(vGridCtrl);

        initVideoTutorial();

        // currentView codes set by the tab methods: 0 grid, 1 annotations, 3 planning.
        currentView = 0;
    }

    /**
     * Position 1001 always shows tutorial type 2. Other grid tabs show type 1 only when the
     * student list is non-null and empty; a null list hides the video.
     */
    private void initVideoTutorial() {
        videoTutorialController = (VideoTutorialController) rootView.findViewById(R.id.video_tutorial_view);

        if (mSelectedTab.getPosition() == 1001) {
            videoTutorialController.setType(2);
            videoTutorialController.show();

        } else {

            videoTutorialController.setType(1);

            if (mGroup.getStudentGroupList() != null && mGroup.getStudentGroupList().size() == 0) {
                videoTutorialController.show();
            } else {
                videoTutorialController.hideVideo();
            }
        }
    }

    private void selectPlanningTab(Tab tab) {

        /** Remove old view from layout */
        if (vPlanningCtrl != null && vPlanningCtrl.getParent() != null) {
            ((ViewGroup) vPlanningCtrl.getParent()).removeAllViews();
        }

        if (vPlanningCtrl == null) {
            vPlanningCtrl = new GroupTabPlanningViewController(mContext, null);
        }

        // Unlike the grid controller, the planning controller is re-attached and re-bound on every
        // selection.
        vPlanningCtrl.attachActivity(getActivity());
        vPlanningCtrl.attachFragment(self);
        vPlanningCtrl.setGroup(mGroup);
        vPlanningCtrl.setOnChangeModeListener(new Runnable() {
            @Override
            public void run() {
                // A refresh that fails because the view is not attached is only logged. The
                // controller is still added to the layout.
                try {
                    vPlanningCtrl.refresh();
                } catch (ViewAttachedToActivity.ViewNotAttachedToActivityException e) {
                    e.printStackTrace();
                } catch (ViewAttachedToFragment.ViewNotAttachedToFragmentException e) {
                    e.printStackTrace();
                }
            }
        });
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
        currentView = 3;

        videoTutorialController = (VideoTutorialController) rootView.findViewById(R.id.video_tutorial_view);
        videoTutorialController.setType(3);
        videoTutorialController.show();
    }

    private void selectAnnotationsTab() {
        /*
         * Remove old view from layout
         */
        if (vAnnotations != null && vAnnotations.getParent() != null) {
            ((ViewGroup) vAnnotations.getParent()).removeAllViews();
        }

        if (vAnnotations == null) {
            vAnnotations = layoutInflater.inflate(R.layout.group_details_annotations_inflate, null);
        }

        TypefaceTextView tvGroupTitle = (TypefaceTextView) vAnnotations.findViewById(R.id.tv_group_title);
        final Integer mGroupColor = mGroup.getRGBColor();
        tvGroupTitle.setTextColor(mGroupColor);
        vAnnotations.findViewById(R.id.v_header_divider).setBackgroundColor(mGroupColor);

        // The panel width is scaled from the smallest screen width: 95% on tablets, 120% on phones
        // in landscape, 100% in portrait. Example: 400 gives 380, 480 or 400.
        int itemWidth = Helper.getSmallestScreenWidth(mContext);
        RelativeLayout layMain = (RelativeLayout) vAnnotations.findViewById(R.id.layout_main);
        ViewGroup.LayoutParams layParams = layMain.getLayoutParams();
        AppCommons appCommons = (AppCommons) this.getActivity().getApplicationContext();
        if (appCommons.getIsTablet()) {
            layParams.width = (int) (itemWidth * 0.95f);
        } else {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                layParams.width = (int) (itemWidth * 1.2f);
            } else {
                layParams.width = (int) (itemWidth);
            }
        }
        layMain.setLayoutParams(layParams);

        ImageView imgAdd = vAnnotations.findViewById(R.id.img_add);
        imgAdd.setColorFilter(mGroupColor, PorterDuff.Mode.MULTIPLY);
        // Read-only or disabled groups keep the add button's space but hide it. The click handler
        // checks isEnabled again at click time.
        if (mGroup.isReadOnly() || !mGroup.isEnabled()) {
            imgAdd.setVisibility(View.INVISIBLE);
        } else {
            imgAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mGroup.isEnabled()) {
                        Note note = new Note();
                        note.setGroup(mGroup);

                        // The new note is created with its group only. 52 is passed to the editor
                        // as the origin code.
                        int WHEN_USER_CLICKS_ADD_NEW_NOTE_WHEN_ONLY_ONE_EVENT_FOR_TODAY = 52;
                        showEditorDialog(note, true, false, WHEN_USER_CLICKS_ADD_NEW_NOTE_WHEN_ONLY_ONE_EVENT_FOR_TODAY);
                    }
                }
            });
        }

        /** Define interactive search bar*/
        mChipEditTextView = vAnnotations.findViewById(R.id.chipView);
        mChipEditTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(final CharSequence text, int start, int before, int count) {
                // Any non-empty text rebuilds a filtered adapter on each keystroke. Empty text
                // restores the adapter over the unfiltered listFolderItems and
                // mapAnnotationsFolded.
                if (text.length() > 0) {
                    final List<AnnotationListItem> noteItemsWithoutFolder = AnnotationListItem.convertNoteToAnnotationItemList(mContext, annotationsWithoutFolder);
                    Predicate<AnnotationListItem> isValid = new Predicate<AnnotationListItem>() {
                        @Override
                        public boolean apply(AnnotationListItem aNotesListItm) {
                            Boolean toCheckLabels = null;
                            Boolean toCheckText = null;
                            Boolean isValidNote = false;

                            // Each item is reloaded by id and must be in annotations to pass at
                            // all.
                            Note note = Note.getEntityById(mDaoSession, new Note(), Long.valueOf(aNotesListItm.getItemId()));
                            if (annotations.contains(note)) isValidNote = true;
                            if (isValidNote) {
                                // Label matching applies only above two characters. For example,
                                // "ab" matches by raw text alone. The item must carry every chip
                                // label, and then its text must contain the plain text. An empty
                                // plain text matches any item that has the labels.
                                if (text.length() > 2) {
                                    //checkLabel
                                    String mNotesSearchText = mChipEditTextView.getPlainText();

                                    if (mNotesSearchText.length() > 0 || mChipEditTextView.getLabels().size() > 0) {
                                        if (aNotesListItm.getItemLabels().containsAll(mChipEditTextView.getLabels())) {
                                            toCheckLabels = aNotesListItm.getSearchableText().toLowerCase().contains(mNotesSearchText.toLowerCase());
                                        }
                                    }
                                }

                                // When the label path did not apply or the labels did not match,
                                // the item falls back to matching the whole raw input text.
                                if (toCheckLabels == null) {
                                    toCheckText = aNotesListItm.getSearchableText().toLowerCase().contains(text.toString().toLowerCase());
                                }
                            }

                            return isValidNote && (toCheckLabels != null ? toCheckLabels : toCheckText);
                        }
                    };

                    ArrayList<FolderItem> listFilteredFolderItems = new ArrayList<>();
                    Map<Folder, ArrayList<FolderItem>> mapAnnotationsFoldedFiltered = new HashMap<>();

                    for (Folder folder : folders) {

                        List<Note> noteListOrdered = folder.getNoteListOrdered();
                        // A folder is listed only if at least one of its notes passes the filter,
                        // so empty and fully filtered-out folders disappear during a search.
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

                            if (listFolderNotes.size() > 0) {
                                FolderItem item = new FolderItem(-1, folder);
                                listFilteredFolderItems.add(item);
                                mapAnnotationsFoldedFiltered.put(folder, listFolderNotes);
                            }
                        }
                    }

                    // Notes without a folder are appended at the top level after all matching
                    // folders.
                    ArrayList<AnnotationListItem> noteWithoutFolder = new ArrayList<>(Collections2.filter(noteItemsWithoutFolder, isValid));

                    for (final AnnotationListItem annotationItem : noteWithoutFolder) {
                        final FolderItem childItem = new FolderItem(6, annotationItem);
                        childItem.setOnClickListener(clickListenerAnnotations(annotationItem));
                        listFilteredFolderItems.add(childItem);
                    }

                    FolderListAdapter newFolderListAdapter = new FolderListAdapter(listFilteredFolderItems, mapAnnotationsFoldedFiltered, self);
                    folderListAdapter = newFolderListAdapter;
                    folderListAdapter.setColor(mGroupColor);
                } else {
                    folderListAdapter = new FolderListAdapter(listFolderItems, mapAnnotationsFolded, self);
                    folderListAdapter.setColor(mGroupColor);
                }
                folderListView.setAdapter(folderListAdapter);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mChipEditTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus hides the keyboard and the cancel button. setText("") fires
                // onTextChanged with empty text, which restores the unfiltered list.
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

        // This is assigned after the focus listener is registered. That works only because the
        // listener reads the field when focus changes, not at registration.
        txtAnnotationsSearchCancel = vAnnotations.findViewById(R.id.txt_search_cancel);
        txtAnnotationsSearchCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                /* Reset search*/
                mChipEditTextView.clearFocus();
                // clearFocus triggers the focus-loss reset above; the annotations are then
                // reloaded.
                updateAnnotations();
            }
        });

        // The chip adapter is set up before the list is loaded and the view is added to rlContent.
        setChipEditTextViewAdapter();

        /* Update the annotations list */
        updateAnnotations();

        /* Remove old view from main layout */
        rlContent.removeAllViews();

        /* Add control into the main layout */
        rlContent.addView(vAnnotations);
        currentView = 1;

        videoTutorialController = (VideoTutorialController) rootView.findViewById(R.id.video_tutorial_view);
        videoTutorialController.setType(1);
        if (mGroup.getStudentGroupList().size() == 0) {
            videoTutorialController.show();
        } else {
            videoTutorialController.hideVideo();
        }
    }

}
