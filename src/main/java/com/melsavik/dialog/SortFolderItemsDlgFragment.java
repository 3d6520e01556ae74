/*
 * Shows a dialog where the user reorders items that are grouped by folder, with one
 * SortItemsFolderView per folder plus a final view for items that have no folder. newInstance
 * packs the folder map, the loose items and a type code into the arguments, onCreate reads them
 * back, and onCreateView builds the views from them. A spinner whose titles are built in the same
 * order as sortItemsFolderViews picks which view fills the container. For type 0 a checkbox stores
 * a "sort groups by last opened" setting and turns off dragging. Save writes that setting, asks
 * each view to save its positions unless the checkbox is checked, reports RESULT_OK to the target
 * fragment and dismisses.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.melsavik.adapter.DropdownAdapter;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FolderItem;
import com.melsavik.custom.SortItemsFolderView;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Folder;
import com.melsavik.model.Settings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

/**
 * Dialog fragment to manage sort folders subject items.
 */
public class SortFolderItemsDlgFragment extends CustomDialogFragment {

    /**
     * Application context, set in onCreateView; onConfigurationChanged and loadSortTitles read it,
     * so they depend on the view having been created first.
     */
    private Context context;
    private DaoSession daoSession;

    /**
     * Chooses the title, is passed to every SortItemsFolderView, and when 0 enables the recents
     * checkbox.
     */
    private int type;
    /**
     * Each folder mapped to its items; the keys are sorted by position in onCreateView to fix the
     * order of the views and spinner titles.
     */
    private Map<Folder, ArrayList<FolderItem>> folderItems;
    private ArrayList<FolderItem> itemsWithoutFolder;

    /**
     * Non-null only when type is 0, and the Save handler uses that null test to decide whether the
     * setting exists in this dialog.
     */
    private CheckBox cbSortRecents;
    /**
     * The stored setting at open time; views built after it was read get dragging turned off when
     * it is true.
     */
    private boolean groupSortByLastOpened = false;
    /**
     * Index i here matches title i in the spinner, because both are built from the same sorted
     * folder list and the same no-folder test.
     */
    private ArrayList<SortItemsFolderView> sortItemsFolderViews;

    public SortFolderItemsDlgFragment() {
    }

    /**
     * Create a new instance of SortFolderItemsDlgFragment.
     *
     * @param folderItems Map Folder - ArrayList FolderItem.
     * @param itemsWithoutFolder Array of FolderItem without folder.
     * @param type int FolderAdapter type.
     * @return SortFolderItemsDlgFragment instance.
     */
    public static SortFolderItemsDlgFragment newInstance(Map<Folder, ArrayList<FolderItem>> folderItems,
                                                            ArrayList<FolderItem> itemsWithoutFolder, int type) {

        SortFolderItemsDlgFragment sortFolderItemsDlgFragment = new SortFolderItemsDlgFragment();
        Bundle args = new Bundle();
        // The cast needs a Map implementation that is Serializable; any other Map fails here with
        // ClassCastException.
        args.putSerializable("MapItemsFolded", (Serializable) folderItems);
        args.putSerializable("ItemsWithoutFolder", itemsWithoutFolder);
        args.putInt("Type", type);

        sortFolderItemsDlgFragment.setArguments(args);

        return sortFolderItemsDlgFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Theme 0 keeps the default dialog theme for STYLE_NORMAL.
        setStyle(STYLE_NORMAL, 0);

        if(!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance()
                    .log("SortFolderItemsDlgFragment");
        }

        // Obtenemos el Mapa de folders con items, y los items sin folder.
        if (getArguments() != null && getArguments().containsKey("MapItemsFolded")) {
            // If a key is missing the field stays null, but onCreateView dereferences folderItems
            // and itemsWithoutFolder, so the fragment has to be built through newInstance.
            folderItems = (Map<Folder, ArrayList<FolderItem>>) getArguments().getSerializable("MapItemsFolded");
        }
        if (getArguments() != null && getArguments().containsKey("ItemsWithoutFolder")) {
            itemsWithoutFolder = (ArrayList<FolderItem>) getArguments().getSerializable("ItemsWithoutFolder");
        }
        if (getArguments() != null && getArguments().containsKey("Type")) {
            type = getArguments().getInt("Type");
        }

        //Creamos la lista de vistas
        sortItemsFolderViews = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Android only accepts a window feature request before content is set, so this runs before
        // the view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        context = getActivity().getApplicationContext();

        daoSession = ((AppCommons) context).getDaoSession();

        View view = inflater.inflate(R.layout.dlgfragment_sort_folder_items, container, false);

        // Título según el tipo de elementos.
        TypefaceTextView txtTitle = (TypefaceTextView) view.findViewById(R.id.txt_title);

        // For example, type 7 shows the conditional values title; any value not listed keeps the
        // text set in the layout.
        switch (type){
            case 0:
                txtTitle.setText(getText(R.string.group_sortGroups));
                break;
            case 1:
                txtTitle.setText(getText(R.string.settings_markTypes_sort));
                break;
            case 2:
                txtTitle.setText(getText(R.string.rubrics_sort));
                break;
            case 7:
                txtTitle.setText(getText(R.string.conditional_values_sort));
                break;
            case 5:
                txtTitle.setText(getText(R.string.files_sort));
                break;
        }

        // Texto de lista vacía.
        TypefaceTextView txtEmptyList = (TypefaceTextView) view.findViewById(R.id.txt_empty_list);

        // values().size() counts map entries, so a folder whose item list is empty still hides the
        // empty message; it shows only with no folders and no loose items.
        if(folderItems.values().size() == 0 && itemsWithoutFolder.size() == 0){
            txtEmptyList.setVisibility(View.VISIBLE);
        }else{
            txtEmptyList.setVisibility(View.GONE);
        }

        // Checkbox recents.
        final LinearLayout layoutSortRecents = (LinearLayout) view.findViewById(R.id.layout_sort_recents);

        if(type == 0) {
            final TypefaceTextView txtDescription = (TypefaceTextView) view.findViewById(R.id.title_description);
            layoutSortRecents.setVisibility(View.VISIBLE);
            cbSortRecents = (CheckBox) view.findViewById(R.id.cb_sort_recents);
            cbSortRecents.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // While checked, dragging is turned off on every folder view built so far and
                    // the description is hidden; unchecking turns both back on.
                    for (SortItemsFolderView listItem : sortItemsFolderViews) {
                        listItem.disableDragSection(isChecked);
                    }

                    if(isChecked){
                        txtDescription.setVisibility(View.GONE);
                    } else {
                        txtDescription.setVisibility(View.VISIBLE);
                    }
                }
            });

            Drawable drawable = cbSortRecents.getBackground();
            if (drawable != null) {
                // mutate gives this checkbox its own drawable state, so the red tint does not
                // spread to other views that share the same background.
                drawable = drawable.mutate();
                drawable.setColorFilter(context.getResources().getColor(R.color.textcolor_red), PorterDuff.Mode.MULTIPLY);
            }
            Settings settings = Settings.getSortGroupsByLastOpened(((AppCommons) context.getApplicationContext()).getDaoSession());
            // Only the exact string "true" counts as enabled; any other stored value leaves manual
            // sorting on.
            groupSortByLastOpened = "true".equals(settings.getValue());
            // This fires the listener, but sortItemsFolderViews is still empty at this point, so
            // only the description changes; the loops below turn off dragging on the views
            // themselves.
            cbSortRecents.setChecked(groupSortByLastOpened);
        }

        // Guardar.
        TypefaceTextView txtSave = (TypefaceTextView) view.findViewById(R.id.txt_save);
        txtSave.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {

                // The setting is written only when this dialog showed the checkbox, that is for
                // type 0.
                if (cbSortRecents != null) {
                    Settings settings = Settings.getSortGroupsByLastOpened(daoSession);
                    settings.setValue(cbSortRecents.isChecked() ? "true" : "false");
                    daoSession.getSettingsDao().update(settings);
                }

                // Dragged positions are kept only when manual order is in force; with the checkbox
                // checked, any reordering made in the views is not saved.
                if(cbSortRecents == null || !cbSortRecents.isChecked()) {
                    for (SortItemsFolderView listItem : sortItemsFolderViews) {
                        listItem.savePosition(daoSession);
                    }
                }

                // The caller learns of the change through onActivityResult with RESULT_OK and an
                // empty Intent, then the dialog closes.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent());
                dismiss();
            }
        });

        // Cancelar.
        TypefaceTextView txtCancel = (TypefaceTextView) view.findViewById(R.id.txt_cancel);
        txtCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // Cancel writes nothing and sends no result to the target fragment.
                dismiss();
            }
        });

        final LinearLayout llContainer = view.findViewById(R.id.ll_container);
        // Creamos las vistas con datos.
        ArrayList<Folder> folders = new ArrayList<>(folderItems.keySet());
        // Ordenamos por posición.
        Collections.sort(folders, new Comparator<Folder>() {
            public int compare(Folder f1, Folder f2) {
                // Ascending by position: folders at positions 2, 0, 1 come out as 0, 1, 2;
                // positions are unboxed for the greater-than test and compared with equals for
                // ties.
                if(f1.getPosition() > f2.getPosition()) {
                    return 1;
                }else if(f1.getPosition().equals(f2.getPosition())) {
                    return 0;
                }else{
                    return -1;
                }
            }
        });
        SortItemsFolderView folderItemView;
        // Se crea un tab por carpeta.
        for (Folder folder : folders) {
            // Each folder view gets the same type and this fragment, along with that folder's own
            // item list.
            folderItemView = new SortItemsFolderView(context, folder, folderItems.get(folder), type, this);
            if(groupSortByLastOpened){
                folderItemView.disableDragSection(true);
            }
            sortItemsFolderViews.add(folderItemView);
        }
        // Si hay items sin folder se crea una última pestaña.
        if(itemsWithoutFolder != null && itemsWithoutFolder.size() > 0){
            // A null folder marks the view for loose items, added last so it lines up with the
            // last spinner title.
            folderItemView = new SortItemsFolderView(context, null, itemsWithoutFolder, type, this);
            if(groupSortByLastOpened){
                folderItemView.disableDragSection(true);
            }
            sortItemsFolderViews.add(folderItemView);
        }
        // Se añade al spinner los nombres de los elementos tratados.
        final Spinner spinner = view.findViewById(R.id.spinner_items);
        // Must run after the folder views are built from the same sorted list, so that titles and
        // views share indexes.
        ArrayList<String> nameFolders = loadSortTitles(folders);
        spinner.setAdapter(new DropdownAdapter(getActivity(), R.layout.spinner_item_default, nameFolders));
        // Se carga en el layout la primera vista.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The container holds only one folder view at a time; choosing title i replaces it
                // with view i.
                llContainer.removeAllViews();
                llContainer.addView(sortItemsFolderViews.get(i));
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Selects the first entry so a view is shown as soon as the dialog opens.
        spinner.setSelection(0);

        return view;
    }

    /**
     * Cargamos en una lista con los nombres de los tabs, que se añadirá al spinner para ordenar.
     * @param folders ArrayList de Folder a cargados.
     * @return Lista con los nombres de los tabs ordenables.
     */
    private ArrayList<String> loadSortTitles(ArrayList<Folder> folders){
        // Folder names in the given order, followed by one "no folder" title under the same
        // condition used to add the loose-items view.
        ArrayList<String> nameFolders = new ArrayList<>();
        for (Folder folder : folders) {
            nameFolders.add(folder.getName());
        }
        // Verificamos si hay items sin carpeta.
        if(itemsWithoutFolder != null && itemsWithoutFolder.size() > 0){
            nameFolders.add(context.getString(R.string.folders_folder_none));
        }
        return nameFolders;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sizes the dialog window each time it comes back to the foreground.
        setDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Solo se recalculan las dimensiones fuera de tablet.
        if (!((AppCommons) context.getApplicationContext()).getIsTablet()) {
            setDialogDimensions();
        }
    }

}
