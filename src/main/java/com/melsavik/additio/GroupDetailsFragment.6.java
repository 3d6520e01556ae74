package com.melsavik.additio;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import com.melsavik.adapter.AnnotationListItem;
import com.melsavik.adapter.CalendarEventItems;
import com.melsavik.adapter.FileListItem;
import com.melsavik.adapter.FolderListAdapter;
import com.melsavik.controllers.VideoTutorialController;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FolderItem;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.dialog.DatePickerDlgFragment;
import com.melsavik.dialog.EventDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.domain.PremiumManager;
import com.melsavik.helper.FileHelper;
import com.melsavik.helper.Helper;
import com.melsavik.helper.PopUpMenuHelper;
import com.melsavik.helper.StarterLimitationsHelper;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Event;
import com.melsavik.model.File;
import com.melsavik.model.FileRelation;
import com.melsavik.model.Folder;
import com.melsavik.model.Group;
import com.melsavik.model.Note;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupDetailsFragment extends AdditioFragment {

    private Group mGroup;

    // Planner
    private LinearLayout.LayoutParams paramsPlanner;
    private final int GROUP_DETAILS_TIME_BETWEEN_CLICKS;

    private Context mContext;
    private LoginAndLicenseManager loginManager;
    private DaoSession mDaoSession;
    private PremiumManager premiumManager;

    private ArrayList<CalendarEventItems> calendarListItems;
    private RecyclerView calendarListView;
    private View vCalendar;
    private View vResources;
    private View vAnnotations;
    private GregorianCalendar weekCalendar;
    private TypefaceTextView txtTitleDatePlanner;

    private FolderListAdapter folderListAdapter;

    private RecyclerView folderListView;

    private List<Note> annotations;
    private EditText edtSearch;
    private TypefaceTextView txtSearchCancel;
    private FolderListAdapter.ActionsCallback fileActions;
    private LinearLayout layoutList;
    ArrayList<Folder> folders;
    private final ArrayList<File> filesWithoutFolder;

    private final ArrayList<FolderItem> listFolderItems;
    private final Map<Folder, ArrayList<FolderItem>> mapAnnotationsFolded;
    private final Map<Folder, ArrayList<FolderItem>> mapFilesFolded;

    @BindView(R.id.rl_content)
    ViewGroup rlContent;
    private int currentView; //Number of the tab that is showing now

    private LayoutInflater layoutInflater;

    /**
     * Adapters built inside anonymous listeners receive this field, because "this" there would be
     * the listener and not the fragment.
     */
    private final GroupDetailsFragment self;

    //Resources
    private VideoTutorialController videoTutorialController;

    private View rootView;


    private void selectCalendarTab() {

        // A view can have only one parent. The cached view must be detached from its old container
        // before it is added to rlContent again, or addView throws.
        if (vCalendar != null && vCalendar.getParent() != null) {
            //clean the layout to reuse
            ((ViewGroup) vCalendar.getParent()).removeAllViews();

        }

        // The view is inflated once and reused, so later selections keep its state.
        if (vCalendar == null) {
            //Inflate the view
            vCalendar = layoutInflater.inflate(R.layout.group_details_planification_inflate, null);
        }

        //Parameterize some views
        int smallestScreenWidth = Helper.getSmallestScreenWidth(mContext);

        //Size the main view
        RelativeLayout rlMain = (RelativeLayout) vCalendar.findViewById(R.id.layout_main);
        // This cast requires layout_main's parent in the layout file to be a LinearLayout.
        // Otherwise it throws ClassCastException.
        paramsPlanner = (LinearLayout.LayoutParams) rlMain.getLayoutParams();

        if (((AppCommons) getActivity().getApplicationContext()).getIsTablet()) {
            // Tablets get 95% of the smallest width, for example 600 to 570. Phones in landscape
            // get 120%, for example 360 to 432. Phones in portrait get the smallest width itself.
            paramsPlanner.width = (int) (smallestScreenWidth * 0.95F);
        } else {
            //Check the landscape and portrait on phones
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                paramsPlanner.width = (int) (smallestScreenWidth * 1.2F);
            } else {
                paramsPlanner.width = smallestScreenWidth;
            }

        }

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

        if (!mGroup.isReadOnly() && mGroup.isEnabled()) {

            imgAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The group's state is checked again at click time because it can change after
                    // the listener was attached.
                    if (mGroup.isEnabled()) {
                        Event event = new Event();
                        event.setGroupId(mGroup.getId());

                        Event newEvent = Event.createNewCalendarEvent(event);

                        DialogFragment test2 = EventDlgFragment.newInstance(newEvent, true);
                        // The target fragment receives the dialog result tagged with 32, and its
                        // handler has to match this value.
                        test2.setTargetFragment(GroupDetailsFragment.this, 32);
                        test2.setShowsDialog(true);
                        test2.show(getFragmentManager(), "addEventDlgFragment");
                    }

                }
            });

        } else {
            // INVISIBLE rather than GONE keeps the button's space, so the header layout does not
            // shift.
            imgAdd.setVisibility(View.INVISIBLE);
        }


        // Specify the calendarListView component
        calendarListView = (RecyclerView) vCalendar.findViewById(R.id.listview);

        ((SimpleItemAnimator) calendarListView.getItemAnimator()).setSupportsChangeAnimations(false);

        // The list does not scroll by itself. Because setHasFixedSize is false, its size can
        // follow its content.
        calendarListView.setLayoutManager(new LinearLayoutManager(mContext) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        calendarListView.setHasFixedSize(false);

        // The list of items starts empty on every selection of this tab.
        calendarListItems = new ArrayList<>();

        // This is reset to the current time every time the tab is selected, so coming back to this
        // tab starts again from today's week.
        weekCalendar = (GregorianCalendar) GregorianCalendar.getInstance();

        initializeWeekDate();

        //Set the buttons behavior
        LinearLayout btnPreviousWeek = (LinearLayout) vCalendar.findViewById(R.id.layout_previous);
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
                Calendar gregCalendar = Calendar.getInstance();

                // The picker always opens at today's date, not at the week currently shown.
                DialogFragment datePicker = DatePickerDlgFragment.newInstance(gregCalendar.getTime());
                // The result comes back to this fragment tagged with 72.
                datePicker.setTargetFragment(GroupDetailsFragment.this, 72);
                datePicker.show(getActivity().getSupportFragmentManager(), "datePicker");
            }
        });

        //Update the view
        refreshWeek();

        //Add the view to the root view
        rlContent.removeAllViews();
        rlContent.addView(vCalendar);
        currentView = 2;

        videoTutorialController = (VideoTutorialController) rootView.findViewById(R.id.video_tutorial_view);
        videoTutorialController.setType(1);

        // The tutorial video appears only while the group has no students.
        if (mGroup.getStudentGroupList().size() == 0) {
            videoTutorialController.show();
        } else {
            videoTutorialController.hideVideo();
        }



    }

    private void selectResourcesTab() {
        if (vResources != null && vResources.getParent() != null) {
            //Clean the layout to reuse
            ((ViewGroup) vResources.getParent()).removeAllViews();
        }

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
        // No cast is needed here because only the width is changed.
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

        // The add button works only for groups that are editable and enabled.
        if (!mGroup.isReadOnly() && mGroup.isEnabled()) {

            imgAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View anchor) {
                    if (mGroup.isEnabled()) {
                        //New popup menu
                        if (!loginManager.userIsLogged()) {
                            premiumManager.showResourcesAlert(GroupDetailsFragment.this);
                        } else {
                            PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);

                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                                public boolean onMenuItemClick(MenuItem item) {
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
                                    // Every item is reported as handled, including unknown ids.
                                    return true;
                                }
                            });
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

                // Any non-empty text filters the list. Empty text restores the adapter from the
                // field lists.
                if (text.length() > 0) {
                    ArrayList<FileListItem> fileListItems = FileListItem.convertFileToFileListItem(filesWithoutFolder, mGroup.isReadOnly(), mContext);

                    // Keeps the files related to this group whose text matches the search
                    Predicate<FileListItem> p = new Predicate<FileListItem>() {
                        @Override
                        public boolean apply(FileListItem input) {
                            // A file matches only if it has a relation to this group's guid and
                            // its searchable text contains the query, ignoring case. Each check
                            // loads the relation again, once per item per keystroke.
                            return (FileRelation.getFileRelation(mContext,input.getItemId(),mGroup.getGuid()) != null) && input.getSearchableText().toLowerCase().contains(text.toString().toLowerCase());
                        }
                    };


                    // These locals shadow the fields of the same name, so filtering never
                    // overwrites the unfiltered lists that the empty-text branch restores.
                    ArrayList<FolderItem> listFolderItems = new ArrayList<>();
                    Map<Folder, ArrayList<FolderItem>> mapFilesFolded = new HashMap<>();

                    // A folder header is added only when at least one of its files matches. Its
                    // matching files go into mapFilesFolded under that folder, not straight into
                    // the list.
                    for (Folder folder : folders) {

                        List<File> fileList = folder.getFileListOrdered();
                        if (fileList.size() > 0) {
                            ArrayList<FolderItem> folderItems = new ArrayList<>();
                            HashMap<Long,String> map =FileHelper.fileRelationsDescription(mContext, fileList);

                            List<FileListItem> folderListItems = FileListItem.convertFileToFileListItem(fileList,null,false,map,mContext);
                            folderListItems = new ArrayList<>(Collections2.filter(folderListItems, p));
                            for (FileListItem fileListItem : folderListItems) {
                                FolderItem folderItem = new FolderItem(5, fileListItem);
                                folderItem.setOnClickListener(clickListenerFiles(fileListItem));
                                folderItems.add(folderItem);
                            }

                            if (folderItems.size() > 0) {
                                FolderItem folderItem = new FolderItem(-1, folder);
                                listFolderItems.add(folderItem);
                                mapFilesFolded.put(folder, folderItems);
                            }
                        }
                    }

                    // Loose files are appended after all folder headers.
                    fileListItems = new ArrayList<>(Collections2.filter(fileListItems, p));
                    for (FileListItem fileListItem : fileListItems) {
                        FolderItem folderItem = new FolderItem(5, fileListItem);
                        folderItem.setOnClickListener(clickListenerFiles(fileListItem));
                        listFolderItems.add(folderItem);
                    }

                    // A new adapter is built on every text change. The action callback and color
                    // must be set again each time, as the lines below do.
                    folderListAdapter = new FolderListAdapter(listFolderItems, mapFilesFolded, self);
                } else {
                    //Set or restore the adapter
                    folderListAdapter = new FolderListAdapter(listFolderItems, mapFilesFolded, self);
                }
                folderListAdapter.setActionsCallback(fileActions);
                // groupColor is the value read when this tab was selected.
                folderListAdapter.setColor(groupColor);
                folderListView.setAdapter(folderListAdapter);

            }
        });

        edtSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Clearing the text here fires onTextChanged with an empty string, which puts back
                // the unfiltered adapter. Losing focus always ends the search.
                if (!hasFocus) {

                    //Hide keyboard
                    InputMethodManager imm = (InputMethodManager) mContext
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    txtSearchCancel.setVisibility(View.GONE);
                    edtSearch.setText("");
                } else {
                    if (txtSearchCancel.getVisibility() != View.VISIBLE) {
                        txtSearchCancel.setVisibility(View.VISIBLE);
                    }
                }

            }
        });


        // The focus listener above reads this field only when focus changes, so it must be
        // assigned before the search box can gain focus.
        txtSearchCancel = (TypefaceTextView) vResources.findViewById(R.id.txt_search_cancel);
        txtSearchCancel.setTextColor(groupColor);
        txtSearchCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // Clearing focus runs the focus listener, which hides the keyboard and the cancel
                // label and empties the search.
                edtSearch.clearFocus();
            }
        });


        // This must run before the search can fire, because the watcher uses folderListView and
        // fileActions, which are set there.
        updateResources();

        rlContent.removeAllViews();
        rlContent.addView(vResources);
        // currentView records the tab now shown: 4 for resources, 2 for calendar.
        currentView = 4;

        videoTutorialController = (VideoTutorialController) rootView.findViewById(R.id.video_tutorial_view);
        videoTutorialController.setType(1);

        if (mGroup.getStudentGroupList().size() == 0) {
            videoTutorialController.show();
        } else {
            videoTutorialController.hideVideo();
        }


    }


    /**
     * The adapter is rebuilt from the shared listFolderItems field with the annotation map.
     * fillNoteItemsFromGroup must run first.
     */
    private void updateAnnotations() {
        fillNoteItemsFromGroup();
        folderListAdapter = new FolderListAdapter(listFolderItems,
                mapAnnotationsFolded, this);
        folderListAdapter.setColor(mGroup.getRGBColor());

        // vAnnotations must already be inflated before this method is called.
        folderListView = (RecyclerView) vAnnotations.findViewById(R.id.rv_folder_list_items);
        ((SimpleItemAnimator) folderListView.getItemAnimator()).setSupportsChangeAnimations(false);

        folderListView.setLayoutManager(new LinearLayoutManager(mContext) {
            @Override
            public boolean canScrollVertically() {
                return true;
            }
        });
        folderListView.setAdapter(folderListAdapter);
        folderListView.setHasFixedSize(false);

        // The empty-state message is shown only when the group has no annotations.
        if (annotations.size() > 0) {
            RelativeLayout layoutEmptyMessage = (RelativeLayout) vAnnotations.findViewById(R.id.layout_empty_message);
            layoutEmptyMessage.setVisibility(View.GONE);

        } else {
            RelativeLayout layoutEmptyMessage = (RelativeLayout) vAnnotations.findViewById(R.id.layout_empty_message);
            layoutEmptyMessage.setVisibility(View.VISIBLE);
        }


    }

    /**
     * The note is loaded by id when the row is clicked, so the editor opens the stored state. The
     * result is tagged with 52.
     */
    private Runnable clickListenerAnnotations(final AnnotationListItem annotationListItem) {
        Runnable listener = new Runnable() {
            @Override
            public void run() {
                Long id = annotationListItem.getItemId();
                Note note = mDaoSession.getNoteDao().load(id);
                showEditorDialog(note, true, false, 52);
            }
        };
        return listener;
    }

    private void updateResources() {
        FolderListAdapter.ActionsCallback actionsCallback = new FolderListAdapter.ActionsCallback() {
            @Override
            public void OnMenuActions(View anchor, Long fileId) {
                //Open the options menu
                final File file = mDaoSession.getFileDao().load(fileId);
                // The file is loaded again by id and may no longer exist. In that case no menu is
                // shown.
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
                                                    // The file is unlinked only on the positive button.
                                                    // Any other button just closes the dialog.
                                                    unlinkFile(file);
                                                    break;
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                    break;
                                            }
                                        }
                                    };

                                    String title = getString(R.string.alert);
                                    // Links are shown by name only. Other files are shown as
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
                                    // Starter users see a limitation notice instead of the folder
                                    // picker.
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

                    // Delete is always hidden in this menu. Unlinking is the removal offered here.
                    popupMenu.getMenu().findItem(R.id.action_file_delete).setVisible(false);
                    popupMenu.getMenu().findItem(R.id.action_file_edvoice).setVisible(mGroup.isCommunicationsEnabled());

                    MenuItem selectFolderMenuItem = popupMenu.getMenu().findItem(R.id.action_select_folder);
                    // For starter users the entry stays visible but is marked as limited, and
                    // choosing it shows the notice above.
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
        // The search watcher reuses this callback for every adapter it builds.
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

        // This attaches whatever folderListAdapter holds at this moment. reloadResources runs
        // afterwards.
        folderListView.setAdapter(folderListAdapter);
        folderListView.setHasFixedSize(false);

        reloadResources();
    }

    /**
     * The file is loaded by id when the row is clicked, not when the list is built.
     */
    private Runnable clickListenerFiles(final FileListItem fileListItem) {
        Runnable listener = new Runnable() {
            @Override
            public void run() {
                File file = mDaoSession.getFileDao().load(fileListItem.getItemId());
                showResourceForFile(file);

            }
        };


        return listener;
    }



}
