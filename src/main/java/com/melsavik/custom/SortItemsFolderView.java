/*
 * Shows one folder's items as a reorderable list and writes the resulting order back to the
 * database. Construction inflates the layout, turns each FolderItem into a SortListItem by
 * reloading its entity through the application's DaoSession, and hands one shared listItems list
 * to both the adapter and the SortListView. savePosition later walks that same list and stores
 * each index as the entity's position. disableDragSection switches dragging and, for groups,
 * rebuilds the list before refreshing the adapter. When an empty item list is supplied, the
 * folder's files are loaded instead, each with a relation summary and a click action that opens a
 * local file or a link.
 */
package com.melsavik.custom;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;

import com.melsavik.adapter.ConditionalValueListItems;
import com.melsavik.adapter.FileListItem;
import com.melsavik.adapter.GroupListItems;
import com.melsavik.adapter.MarkListItems;
import com.melsavik.adapter.RubricListItems;
import com.melsavik.adapter.SortListAdapter;
import com.melsavik.adapter.SortListItem;
import com.melsavik.additio.FilesListFragment;
import com.melsavik.additio.R;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.FileManager;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.model.ConditionalValue;
import com.melsavik.model.DaoSession;
import com.melsavik.model.File;
import com.melsavik.model.Folder;
import com.melsavik.model.Group;
import com.melsavik.model.MarkType;
import com.melsavik.model.Note;
import com.melsavik.model.Rubric;
import com.melsavik.model.StudentGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SortItemsFolderView extends LinearLayout {

    private Context context;
    private Folder folder;
    /**
     * Items passed in by the caller; loadPendingItems replaces the whole list when it arrives
     * empty, and it is only read while init runs.
     */
    private ArrayList<FolderItem> folderItems;
    private DaoSession daoSession;
    private Fragment fragment;
    /**
     * Kind of entity the list holds, using the same codes as the FolderItem switch in init (0
     * group, 1 mark type, 2 rubric, 5 file, 7 conditional value). It stays -1 for the XML-style
     * constructors, so savePosition then writes nothing and disableDragSection skips the rebuild.
     */
    private int type = -1;
    /**
     * One list instance shared with the adapter and the list view, so rows added or cleared here
     * show after notifyDataSetChanged, and savePosition reads the list in whatever order it
     * stands.
     */
    private ArrayList<SortListItem> listItems;
    private SortListView<SortListItem> listView;
    private SortListAdapter adapter;
    private static final int DEFAULT_SECTION_ITEM_LAYOUT = R.layout.list_item_sort;

    LoginAndLicenseManager loginManager;

    /**
     * The context-only and XML-style constructors leave folder and folderItems null, so init shows
     * no title and builds an empty list.
     */
    public SortItemsFolderView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public SortItemsFolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }


    public SortItemsFolderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    /**
     * Every field that init reads is assigned before init runs, which is why init is called last.
     */
    public SortItemsFolderView(Context context, Folder folder, ArrayList<FolderItem> folderItems, int type, Fragment fragment) {
        super(context);
        this.context = context;
        this.folder = folder;
        this.folderItems = folderItems;
        this.type = type;
        this.fragment = fragment;
        init();
    }

    private void init() {

        //Layout
        ViewGroup.MarginLayoutParams params = new MarginLayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        // Full width, with the height wrapping the inflated title and list.
        this.setLayoutParams(params);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, inflate returns this layout itself, so the findViewById
        // calls below search its new children.
        View view = inflater.inflate(R.layout.sort_folder_item, this, true);
        ButterKnife.bind(this, view);

        loginManager = LoginAndLicenseManager.getInstance();

        //Aplication variables
        AppCommons appCommons;
        // The application object must be AppCommons, or this cast throws ClassCastException.
        appCommons = (AppCommons) context.getApplicationContext();
        daoSession = appCommons.getDaoSession();

        //Folder name
        if (folder != null) {
            TypefaceTextView tv = (TypefaceTextView) view.findViewById(R.id.txt_folder_title);
            tv.setText(folder.getName());
        }

        //Draggable List - Adapter
        listView = (SortListView<SortListItem>) view.findViewById(R.id.listview);

        listItems = new ArrayList<>();
        if(folderItems != null){
            // An empty list means the caller prepared nothing, so the folder's files are loaded
            // instead; this needs folder to be non-null. The loop below then reads the replaced
            // field, and if the folder has no files the list stays empty.
            if (folderItems.isEmpty()) {
                loadPendingItems();
            }

            appCommons = (AppCommons) context.getApplicationContext();
            DaoSession daoSession = appCommons.getDaoSession();

            for (FolderItem folderItem : folderItems) {
                // Each entity is loaded again by its id, and its row is built from that stored
                // entity. Type codes other than 0, 1, 2, 5 and 7 add no row.
                switch (folderItem.type) {
                    case 0: // group
                        GroupListItems groupItem = (GroupListItems) folderItem.object;
                        Group mGroup = Group.getEntityById(daoSession, new Group(), groupItem.getId());
                        // Group rows are built draggable here; disableDragSection later rebuilds
                        // them with dragging tied to its flag.
                        listItems.add(SortListItem.convertGroup(mGroup, true));
                        break;
                    case 1: // mark type
                        MarkListItems markItem = (MarkListItems) folderItem.object;
                        MarkType mTypeMark = MarkType.getEntityById(daoSession, new MarkType(), markItem.getItemId());
                        listItems.add(SortListItem.convertMarkType(mTypeMark));
                        break;
                    case 2: // rubric
                        RubricListItems rubricItem = (RubricListItems) folderItem.object;
                        Rubric mRubric = Rubric.getEntityById(daoSession, new Rubric(), rubricItem.getItemId());
                        listItems.add(SortListItem.convertRubric(mRubric));
                        break;
                    case 5: // file
                        FileListItem fileItem = (FileListItem) folderItem.object;
                        File mFile = File.getEntityById(daoSession, new File(), fileItem.getItemId());
                        listItems.add(SortListItem.convertFile(mFile));
                        break;
                    case 7: // conditional value
                        ConditionalValueListItems conditionalValueItem = (ConditionalValueListItems) folderItem.object;
                        ConditionalValue mCv = ConditionalValue.getEntityById(daoSession, new ConditionalValue(), conditionalValueItem.getItemId());
                        listItems.add(SortListItem.convertConditionalValue(mCv));
                        break;
                }
            }
        }

        adapter = new SortListAdapter(context, listItems, DEFAULT_SECTION_ITEM_LAYOUT);
        listView.setAdapter(adapter);
        // Single-choice mode lets at most one row be selected at a time.
        listView.setChoiceMode(SortListView.CHOICE_MODE_SINGLE);
        listView.setListItems(listItems);
    }


    /**
     * Stores each row's index as its entity's position, using this view's type for every row
     * rather than each item's own kind. Each entity is fetched by id and updated only when its
     * stored position is non-null and differs from the index. For example, rows [A stored 2, B
     * stored 0, C stored 2] write A=0 and B=1 and leave C at 2. An entity with a null position
     * never gets one here.
     */
    public void savePosition(DaoSession daoSession) {

        for (int i = 0; i < listItems.size(); i++) {

            SortListItem item = listItems.get(i);
            switch (type) {
                case 0: // group
                    Group mGroup = Group.getEntityById(daoSession, new Group(), item.getId());
                    if (mGroup.getPosition() != null && !mGroup.getPosition().equals(i)) {
                        mGroup.setPosition(i);
                        daoSession.getGroupDao().update(mGroup);
                    }
                    break;
                case 1: // mark type
                    MarkType mTypeMark = MarkType.getEntityById(daoSession, new MarkType(), item.getId());
                    if (mTypeMark.getPosition() != null && !mTypeMark.getPosition().equals(i)) {
                        mTypeMark.setPosition(i);
                        daoSession.getMarkTypeDao().update(mTypeMark);
                    }
                    break;
                case 2: // rubric
                    Rubric mRubric = Rubric.getEntityById(daoSession, new Rubric(), item.getId());
                    if (mRubric.getPosition() != null && !mRubric.getPosition().equals(i)) {
                        mRubric.setPosition(i);
                        daoSession.getRubricDao().update(mRubric);
                    }
                    break;
                case 5: // file
                    File file = File.getEntityById(daoSession, new File(), item.getId());
                    if (file.getPosition() != null && !file.getPosition().equals(i)) {
                        file.setPosition(i);
                        daoSession.getFileDao().update(file);
                    }
                    break;
                case 7: // conditional value
                    ConditionalValue conditionalValue = ConditionalValue.getEntityById(daoSession, new ConditionalValue(), item.getId());
                    if (conditionalValue.getPosition() != null && !conditionalValue.getPosition().equals(i)) {
                        conditionalValue.setPosition(i);
                        daoSession.getConditionalValueDao().update(conditionalValue);
                    }
                    break;
            }
        }
    }

    /**
     * Turns drag handling on or off through the adapter. For groups (type 0) it also reloads
     * listItems from the database, ordered according to the flag. Archived groups are dropped, and
     * each rebuilt row is draggable exactly when dragging is enabled. For other types only the
     * adapter state changes.
     */
    public void disableDragSection(Boolean isDragSectionDisabled) {
        adapter.setEnabled(!isDragSectionDisabled);

        if (type == 0) {
            listItems.clear();
            ArrayList<Group> groups = new ArrayList<>();
            if (folder != null) {
                // With a folder, only that folder's groups are listed.
                groups = (ArrayList<Group>) folder.getGroupListOrdered(isDragSectionDisabled);
            } else {
                //Si és Starter, no afegim els grups extres en una altra secció
                if(loginManager.userIsStarter()){
                    // Two queries that differ only in the last flag are merged. Groups from the
                    // first result that are absent from the second come first, then the whole
                    // second result follows, so none appears twice. For example, [A,B,C] and [B,D]
                    // give [A,C,B,D]. Absence is tested with contains, so it depends on Group
                    // equality.
                    ArrayList<Group> groupsNoExtra = Group.getOrderedGroups(daoSession, isDragSectionDisabled, null, false, false);
                    ArrayList<Group> groupsExtra = Group.getOrderedGroups(daoSession, isDragSectionDisabled, null, false, true);
                    for (Group groupNoExtra : groupsNoExtra) {
                        if (!groupsExtra.contains(groupNoExtra)) {
                            groups.add(groupNoExtra);
                        }
                    }
                    groups.addAll(groupsExtra);
                } else {
                    // Other users get the second query's result alone.
                    groups = Group.getOrderedGroups(daoSession, isDragSectionDisabled, null, false, true);
                }
            }

            for (Group mGroup : groups) {
                if (!mGroup.isArchived()) {
                    listItems.add(SortListItem.convertGroup(mGroup, !isDragSectionDisabled));
                }
            }
        }

        // Runs for every type, so the enabled state set above shows even when no rows were
        // rebuilt.
        adapter.notifyDataSetChanged();
    }

    //Only for files
    private void loadPendingItems() {

        // Reads the folder's files in stored order; if there are none, folderItems keeps the
        // caller's empty list.
        List<File> files = folder.getFileListOrdered();
        if (files.size() > 0) {
            // The per-file relation summaries, keyed by file id, are built first and passed into
            // the conversion.
            List<FileListItem> fileItems = FileListItem.convertFileToFileListItem(files, null, false, fileRelationsDescription(files), false, context);

            ArrayList<FolderItem> folderItems = new ArrayList<>();
            for (FileListItem fileItem : fileItems) {
                // Each file becomes a type 5 item with a click action that opens it, and the field
                // is replaced by the new list as a whole.
                FolderItem folderItem = new FolderItem(5, fileItem);
                folderItem.setOnClickListener(getClickListener(fileItem));
                folderItems.add(folderItem);
            }
            this.folderItems = folderItems;
        }
    }

    /**
     * Builds a label and colour for each file describing what it is linked to, keyed by file id. A
     * file linked to exactly one group and nothing else checked gets that group's title and
     * colour; one group plus one student group also adds the student's full name. Those two cases
     * ignore template, group-diary and planning-section counts. Otherwise the label lists the
     * non-zero counts, with singular or plural strings and the colour left black; for example, 2
     * groups, 1 note and 3 events give "2 groups, 1 note, 3 events".
     */
    private HashMap<Long, FilesListFragment.FileRelationDescription> fileRelationsDescription(List<File> modelFiles) {
        HashMap<Long, FilesListFragment.FileRelationDescription> filesDescription = new HashMap<>();
        FilesListFragment.FileRelationDescription fileDescription = null;

        for (File file : modelFiles) {

            List<Group> fileGroups = file.getRelatedGroups();
            List<StudentGroup> fileStudentGroups = file.getRelatedStudentGroups();
            List<Note> fileNotes = file.getRelatedNotes();
            List<?> fileColumnValues = file.getRelatedColumnValues();
            List<?> fileColumnConfigs = file.getRelatedColumnConfigs();
            List<?> fileEvents = file.getRelatedEvents();
            List<Note> fileGroupDiaryNotes = new ArrayList<>();
            List<Note> fileTemplateNotes = new ArrayList<>();
            List<?> filePlanningSections = file.getRelatedPlanningSections();

            //Separem les plantilles de les Notes
            for (Note fileNote : fileNotes) {
                // Templates are taken out first, so the group-diary pass below sees only
                // non-template notes.
                if (fileNote.getIsTemplate()) {
                    fileTemplateNotes.add(fileNote);
                }
            }
            fileNotes.removeAll(fileTemplateNotes);

            //Separem els GroupDiary de les Notes
            for (Note fileNote : fileNotes) {
                // Notes of type 2 count as group diaries; intValue() needs every remaining note to
                // have a non-null type.
                if (fileNote.getType().intValue() == 2) {
                    fileGroupDiaryNotes.add(fileNote);
                }
            }
            fileNotes.removeAll(fileGroupDiaryNotes);

            String groupsTitle = "";
            String studentTitle = "";
            int color = Color.BLACK;
            //se assigna etiqueta de acuerdo con la cantidad de elementos
            if (fileGroups.size() == 1 && fileStudentGroups.size() == 0 && fileNotes.size() == 0 && fileColumnValues.size() == 0 && fileColumnConfigs.size() == 0 && fileEvents.size() == 0) {
                groupsTitle = fileGroups.get(0).getTitle();
                color = fileGroups.get(0).getRGBColor();
            } else if (fileGroups.size() == 1 && fileStudentGroups.size() == 1 && fileNotes.size() == 0 && fileColumnValues.size() == 0 && fileColumnConfigs.size() == 0 && fileEvents.size() == 0) {
                groupsTitle = fileGroups.get(0).getTitle();
                studentTitle = fileStudentGroups.get(0).getStudent().getFullName(daoSession);
                color = fileGroups.get(0).getRGBColor();
            } else {

                // Each block below adds ", " only when the label already has text, so the label
                // never starts with a separator.
                if (fileGroups.size() > 0) {
                    if (fileGroups.size() == 1) {
                        groupsTitle = (fileGroups.size()) + " " + context.getString(R.string.file_group);
                    } else {
                        groupsTitle = (fileGroups.size()) + " " + context.getString(R.string.file_groups);
                    }

                }
                if (fileStudentGroups.size() > 0) {
                    if (groupsTitle.length() > 0) {
                        groupsTitle += ", ";
                    }
                    if (fileStudentGroups.size() == 1) {
                        groupsTitle += (fileStudentGroups.size()) + " " + context.getString(R.string.file_studentGroup);
                    } else {
                        groupsTitle += (fileStudentGroups.size()) + " " + context.getString(R.string.file_studentGroups);
                    }

                }
                if (fileNotes.size() > 0) {
                    if (groupsTitle.length() > 0) {
                        groupsTitle += ", ";
                    }
                    if (fileNotes.size() == 1) {
                        groupsTitle += (fileNotes.size()) + " " + context.getString(R.string.file_note);
                    } else {
                        groupsTitle += (fileNotes.size()) + " " + context.getString(R.string.file_notes);
                    }
                }
                if (fileTemplateNotes.size() > 0) {
                    if (groupsTitle.length() > 0) {
                        groupsTitle += ", ";
                    }
                    if (fileTemplateNotes.size() == 1) {
                        groupsTitle += (fileTemplateNotes.size()) + " " + context.getString(R.string.file_template);
                    } else {
                        groupsTitle += (fileTemplateNotes.size()) + " " + context.getString(R.string.file_templates);
                    }
                }
                if (fileGroupDiaryNotes.size() > 0) {
                    if (groupsTitle.length() > 0) {
                        groupsTitle += ", ";
                    }
                    if (fileGroupDiaryNotes.size() == 1) {
                        groupsTitle += (fileGroupDiaryNotes.size()) + " " + context.getString(R.string.file_groupDiary);
                    } else {
                        groupsTitle += (fileGroupDiaryNotes.size()) + " " + context.getString(R.string.file_groupDiaries);
                    }
                }
                if (fileColumnConfigs.size() > 0) {
                    if (groupsTitle.length() > 0) {
                        groupsTitle += ", ";
                    }
                    if (fileColumnConfigs.size() == 1) {
                        groupsTitle += (fileColumnConfigs.size()) + " " + context.getString(R.string.file_columnConfig);
                    } else {
                        groupsTitle += (fileColumnConfigs.size()) + " " + context.getString(R.string.file_columnConfigs);
                    }
                }
                if (fileColumnValues.size() > 0) {
                    if (groupsTitle.length() > 0) {
                        groupsTitle += ", ";
                    }
                    if (fileColumnValues.size() == 1) {
                        groupsTitle += (fileColumnValues.size()) + " " + context.getString(R.string.file_columnValue);
                    } else {
                        groupsTitle += (fileColumnValues.size()) + " " + context.getString(R.string.file_columnValues);
                    }
                }
                if (fileEvents.size() > 0) {
                    if (groupsTitle.length() > 0) {
                        groupsTitle += ", ";
                    }
                    if (fileEvents.size() == 1) {
                        groupsTitle += (fileEvents.size()) + " " + context.getString(R.string.file_event);
                    } else {
                        groupsTitle += (fileEvents.size()) + " " + context.getString(R.string.file_events);
                    }
                }
                if (filePlanningSections.size() > 0) {
                    if (groupsTitle.length() > 0) {
                        groupsTitle += ", ";
                    }
                    if (filePlanningSections.size() == 1) {
                        groupsTitle += (filePlanningSections.size()) + " " + context.getString(R.string.file_planningSection);
                    } else {
                        groupsTitle += (filePlanningSections.size()) + " " + context.getString(R.string.file_planningSections);
                    }
                }
            }

            // A file with no relations at all falls to the count branch and ends with empty titles
            // and black.
            fileDescription = new FilesListFragment.FileRelationDescription(groupsTitle, studentTitle, color);
            filesDescription.put(file.getId(), fileDescription);
        }

        return filesDescription;
    }

    /**
     * The lookup is deferred to click time: when run, the File is loaded by the item's id and
     * passed to the File overload.
     */
    private Runnable getClickListener(final FileListItem fileItem) {

        return new Runnable() {
            @Override
            public void run() {
                final AppCommons appCommons = (AppCommons) context.getApplicationContext();
                DaoSession daoSession = appCommons.getDaoSession();
                File file = daoSession.getFileDao().load(fileItem.getItemId());

                getClickListener(file).run();
            }
        };
    }

    /**
     * Refreshes the entity from the database before opening it, so path and url changes made after
     * the list was built are used.
     */
    private Runnable getClickListener(final File file) {
        return new Runnable() {
            @Override
            public void run() {
                final AppCommons appCommons = (AppCommons) context.getApplicationContext();

                DaoSession daoSession = appCommons.getDaoSession();
                daoSession.getFileDao().refresh(file);

                showResourceForFile(file);
            }
        };
    }

    /**
     * A local file needs a non-empty path; without one a warning dialog shows, and a path whose
     * file is missing on disk does nothing. A remote file needs a url; a null url shows the same
     * warning.
     */
    private void showResourceForFile(File file) {

        if (file.isLocalFile()) {
            if (file.getPath() == null || file.getPath().isEmpty()) {
                CustomAlertDialog dialog = new CustomAlertDialog(fragment, null);
                dialog.showWarningDialog(context.getString(R.string.alert), context.getString(R.string.file_notExists));
            } else {
                java.io.File externalFile = FileManager.getFile(file.getPath());
                if (externalFile != null && externalFile.exists()) {
                    FileManager.showResource(externalFile, file.getName(), file.getExtension(), context, fragment);
                }
            }
        } else {
            if (file.getUrl() == null) {
                CustomAlertDialog dialog = new CustomAlertDialog(fragment, null);
                dialog.showWarningDialog(context.getString(R.string.alert), context.getString(R.string.file_notExists));
            } else {
                // Any app that handles ACTION_VIEW for the parsed URI can open the link.
                Intent linkIntent = new Intent();
                linkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                linkIntent.setAction(Intent.ACTION_VIEW);
                linkIntent.setData(Uri.parse(file.getUrl()));
                // Started through the fragment, so this path needs the constructor that takes a
                // fragment.
                fragment.startActivity(linkIntent);
            }
        }
    }

}
