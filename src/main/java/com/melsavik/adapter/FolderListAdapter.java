package com.melsavik.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melsavik.additio.R;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FolderItem;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.dialog.FolderEditorDlgFragment;
import com.melsavik.domain.Constants;
import com.melsavik.model.Folder;
import com.melsavik.model.MarkType;
import com.melsavik.model.Rubric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The lists of groups, mark types, rubrics, files, notes, conditional values and standard/skill
 * groups, with their folders. Each top-level FolderItem is a row; a folder (type -1) row opens to
 * show the items the map holds for it, and closes again when tapped. Tapping an item row runs the
 * item's click listener. In edit mode a folder tap opens the folder editor instead (result to the
 * fragment, request code 223); in select-folder mode it runs the folder item's click listener and
 * the selected folder is highlighted. Item rows are drawn by the matching list adapter: types 0
 * (groups) and 3, 4 (standard/skill groups) by GroupListAdapter, 1 (mark types), 2 (rubrics) and 7
 * (conditional values) by MarkListAdapter, 5 (files) by FileListAdapter and 6 (notes) by
 * AnnotationListAdapter.
 */
public class FolderListAdapter extends RecyclerView.Adapter<FolderListAdapter.RowHolder> {

    public static final int TYPE_FOLDER = -1;
    public static final int TYPE_GROUP = 0;
    public static final int TYPE_MARK_TYPE = 1;
    public static final int TYPE_RUBRIC = 2;
    public static final int TYPE_SKILL_GROUP = 3;
    public static final int TYPE_STANDARD_GROUP = 4;
    public static final int TYPE_FILE = 5;
    public static final int TYPE_NOTE = 6;
    public static final int TYPE_CONDITIONAL_VALUE = 7;

    /** Request code of the folder editor opened on a folder row in edit mode. */
    private static final int FOLDER_EDITOR_REQUEST_CODE = 223;

    /**
     * Told when a file row's actions menu or its relations text is tapped, with the file's id.
     */
    public interface ActionsCallback {
        void OnMenuActions(View v, Long resourceId);

        void OnRelationsInfo(View v, Long resourceId);
    }

    private final ArrayList<FolderItem> items;
    private final Map<Folder, ArrayList<FolderItem>> foldedItems;
    private final Fragment fragment;
    private final boolean withCheckBoxes;

    /** The rows shown: the top-level items with the contents of each open folder after it. */
    private final List<FolderItem> rows = new ArrayList<>();
    private final Set<Object> openFolders = new HashSet<>();

    private int color = 0;
    private boolean editMode = false;
    private boolean selectFolderMode = false;
    private MarkType selectedMarkType;
    private Rubric selectedRubric;
    private ActionsCallback actionsCallback;

    public FolderListAdapter(ArrayList<FolderItem> items, Map<Folder, ArrayList<FolderItem>> foldedItems, Fragment fragment) {
        this(items, foldedItems, fragment, false);
    }

    /**
     * With withCheckBoxes, file and group rows show a checkbox with their selected state.
     */
    public FolderListAdapter(ArrayList<FolderItem> items, Map<Folder, ArrayList<FolderItem>> foldedItems, Fragment fragment,
                             boolean withCheckBoxes) {
        this.items = items;
        this.foldedItems = foldedItems;
        this.fragment = fragment;
        this.withCheckBoxes = withCheckBoxes;
    }

    /**
     * Colour of the folder icons, the selected folder and the file rows' tint; 0 means the default
     * red.
     */
    public void setColor(int color) {
        this.color = color;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setSelectFolderMode(boolean selectFolderMode) {
        this.selectFolderMode = selectFolderMode;
    }

    public void setSelectedMarkType(MarkType selectedMarkType) {
        this.selectedMarkType = selectedMarkType;
    }

    public void setSelectedRubric(Rubric selectedRubric) {
        this.selectedRubric = selectedRubric;
    }

    public void setActionsCallback(ActionsCallback actionsCallback) {
        this.actionsCallback = actionsCallback;
    }

    // region rows

    /**
     * Rebuilt on every count, so changes made in place to the item list and the map show after
     * notifyDataSetChanged.
     */
    private void buildRows() {
        rows.clear();
        for (FolderItem item : items) {
            rows.add(item);
            if (item.type == TYPE_FOLDER && openFolders.contains(getFolderKey(item))) {
                List<FolderItem> contents = foldedItems != null ? foldedItems.get((Folder) item.object) : null;
                if (contents != null) {
                    rows.addAll(contents);
                }
            }
        }
    }

    /** A folder is known by its id, or by itself when it has none. */
    private static Object getFolderKey(FolderItem folderItem) {
        Folder folder = (Folder) folderItem.object;
        return folder != null && folder.getId() != null ? folder.getId() : folder;
    }

    private int getFolderSize(FolderItem folderItem) {
        List<FolderItem> contents = foldedItems != null ? foldedItems.get((Folder) folderItem.object) : null;
        return contents != null ? contents.size() : 0;
    }

    @Override
    public int getItemCount() {
        buildRows();
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).type;
    }

    // endregion

    // region views

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        if (viewType == TYPE_FOLDER) {
            return new FolderRowHolder(context);
        }
        FrameLayout container = new FrameLayout(context);
        container.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RowHolder(container);
    }

    @Override
    public void onBindViewHolder(@NonNull final RowHolder holder, int position) {
        final FolderItem item = rows.get(position);
        if (holder instanceof FolderRowHolder) {
            bindFolder((FolderRowHolder) holder, item);
        } else {
            bindItem(holder, item);
        }
    }

    private int getColor(Context context) {
        return color != 0 ? color : context.getResources().getColor(R.color.additio_red);
    }

    private void bindFolder(final FolderRowHolder holder, final FolderItem item) {
        Context context = holder.itemView.getContext();
        Folder folder = (Folder) item.object;
        boolean open = openFolders.contains(getFolderKey(item));
        int folderColor = getColor(context);

        holder.icon.setImageResource(open ? R.drawable.ic_folder_open : R.drawable.ic_folder);
        holder.icon.setColorFilter(folderColor, PorterDuff.Mode.MULTIPLY);
        holder.name.setText(folder != null ? folder.getName() : null);
        int size = getFolderSize(item);
        holder.count.setText(size > 0 ? String.valueOf(size) : null);

        // The chosen folder of a folder selector is shown on a light tint of the list colour.
        boolean selected = selectFolderMode && Boolean.TRUE.equals(item.isSelected());
        holder.itemView.setBackgroundColor(selected
                ? Color.argb(60, Color.red(folderColor), Color.green(folderColor), Color.blue(folderColor))
                : Color.TRANSPARENT);

        holder.itemView.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS_FAST) {
            @Override
            public void onDebouncedClick(View v) {
                onFolderClick(item);
            }
        });
    }

    private void onFolderClick(FolderItem item) {
        if (selectFolderMode) {
            if (item.clickListener != null) {
                item.clickListener.run();
            }
        } else if (editMode) {
            if (fragment != null && fragment.isAdded()) {
                DialogFragment folderEditor = FolderEditorDlgFragment.newInstance((Folder) item.object);
                folderEditor.setTargetFragment(fragment, FOLDER_EDITOR_REQUEST_CODE);
                folderEditor.show(fragment.getParentFragmentManager(), "FolderEditorDlgFragment");
            }
        } else {
            Object key = getFolderKey(item);
            if (!openFolders.remove(key)) {
                openFolders.add(key);
            }
            notifyDataSetChanged();
        }
    }

    private void bindItem(final RowHolder holder, final FolderItem item) {
        FrameLayout container = (FrameLayout) holder.itemView;
        Context context = container.getContext();
        View previous = container.getChildCount() > 0 ? container.getChildAt(0) : null;

        BaseAdapter rowAdapter = getRowAdapter(context, item);
        View row = rowAdapter != null ? rowAdapter.getView(0, previous, container) : null;
        if (row != previous) {
            container.removeAllViews();
            if (row != null) {
                container.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }

        View.OnClickListener rowClick = new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                if (item.clickListener != null) {
                    item.clickListener.run();
                }
            }
        };
        container.setOnClickListener(rowClick);

        if (row != null && item.type == TYPE_NOTE) {
            // The note row's labels forward their taps to a ListView; here they act as a row tap.
            View labels = row.findViewById(R.id.chipView);
            if (labels != null) {
                labels.setOnClickListener(rowClick);
            }
        }
    }

    /**
     * The adapter that draws the item's row, holding just that item.
     */
    private BaseAdapter getRowAdapter(Context context, FolderItem item) {
        switch (item.type) {
            case TYPE_GROUP:
                return new GroupListAdapter(context, newList((GroupListItems) item.object), R.layout.list_item_group,
                        true, withCheckBoxes);
            case TYPE_SKILL_GROUP:
            case TYPE_STANDARD_GROUP: {
                GroupListAdapter adapter = new GroupListAdapter(context,
                        newList(toGroupListItem((StandardSkillGroupItem) item.object, getColor(context))), R.layout.list_item_group, true, false);
                adapter.setHasSubTitles();
                return adapter;
            }
            case TYPE_MARK_TYPE:
                return newMarkListAdapter(context, (MarkListItems) item.object);
            case TYPE_RUBRIC:
                return newMarkListAdapter(context, toMarkListItem((RubricListItems) item.object));
            case TYPE_CONDITIONAL_VALUE:
                return newMarkListAdapter(context, toMarkListItem((ConditionalValueListItems) item.object));
            case TYPE_FILE:
                return new FileListAdapter(context, newList((FileListItem) item.object), R.layout.list_item_file,
                        withCheckBoxes, getColor(context), actionsCallback == null ? null : new FileListAdapter.ActionsCallback() {
                            @Override
                            public void OnMenuActions(View v, Long resourceId) {
                                actionsCallback.OnMenuActions(v, resourceId);
                            }

                            @Override
                            public void OnRelationsInfo(View v, Long resourceId) {
                                actionsCallback.OnRelationsInfo(v, resourceId);
                            }
                        });
            case TYPE_NOTE:
                return new AnnotationListAdapter(context, newList((AnnotationListItem) item.object), R.layout.list_item_annotation, true);
            default:
                return null;
        }
    }

    private MarkListAdapter newMarkListAdapter(Context context, MarkListItems item) {
        MarkListAdapter adapter = new MarkListAdapter(context, newList(item), R.layout.list_item_marktype);
        adapter.setSelectedMarkType(selectedMarkType);
        adapter.setSelectedRubric(selectedRubric);
        return adapter;
    }

    private static <T> ArrayList<T> newList(T item) {
        return new ArrayList<>(Collections.singletonList(item));
    }

    private static MarkListItems toMarkListItem(RubricListItems rubric) {
        MarkListItems item = new MarkListItems();
        item.setItemId(rubric.getItemId());
        item.setItemIndex(rubric.getItemIndex());
        item.setItemDescription(rubric.getItemDescription());
        item.setItemIsRubric(true);
        return item;
    }

    private static MarkListItems toMarkListItem(ConditionalValueListItems conditionalValue) {
        MarkListItems item = new MarkListItems();
        item.setItemId(conditionalValue.getItemId());
        item.setItemIndex(conditionalValue.getItemIndex());
        item.setItemDescription(conditionalValue.getItemDescription());
        return item;
    }

    /**
     * A standard/skill group row: its title, followed by how many of its items are selected when
     * there are any, its description below, in its colour (the list colour when it has none).
     */
    private static GroupListItems toGroupListItem(StandardSkillGroupItem group, int listColor) {
        GroupListItems item = new GroupListItems();
        item.setId(group.getId());
        Integer selected = group.getChildrenSelectedCount();
        item.setItemTitle(selected != null && selected > 0
                ? String.format("%s (%d)", group.getTitle(), selected) : group.getTitle());
        item.setItemSubTitle(TextUtils.isEmpty(group.getDescription()) ? null : group.getDescription());
        item.setItemColor(group.getColor() != 0 ? group.getColor() : listColor);
        item.setShared(false);
        item.setOwner(false);
        item.setArchived(false);
        item.setHighlighted(false);
        return item;
    }

    // endregion

    /**
     * Holds one row; item rows show their list adapter's row inside a frame.
     */
    public static class RowHolder extends RecyclerView.ViewHolder {
        RowHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * A folder row, built in code: the folder icon, the name and the number of items inside.
     */
    static class FolderRowHolder extends RowHolder {
        final ImageView icon;
        final TypefaceTextView name;
        final TypefaceTextView count;

        FolderRowHolder(Context context) {
            super(new LinearLayout(context));
            LinearLayout row = (LinearLayout) itemView;
            float density = context.getResources().getDisplayMetrics().density;
            int padding = Math.round(12 * density);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            icon = new ImageView(context);
            int iconSize = Math.round(24 * density);
            row.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));

            name = new TypefaceTextView(context);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setTextColor(context.getResources().getColor(R.color.additio_new_black));
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            nameParams.setMargins(padding, 0, padding, 0);
            row.addView(name, nameParams);

            count = new TypefaceTextView(context);
            count.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            count.setTextColor(Color.GRAY);
            row.addView(count, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
