package com.melsavik.adapter;

import com.melsavik.model.ColumnConfig;
import com.melsavik.model.DaoSession;

import java.util.ArrayList;
import java.util.List;

/**
 * List row model for a ColumnConfig. It holds the row's selection state and the TabListItem it
 * belongs to.
 */
public class ColumnConfigListItem {

    private Long id;
    private String title;
    private int color;
    private Boolean selected;
    private Boolean isCalculated;
    private Boolean isCategory;
    private Integer level;
    private ColumnConfig columnConfig;
    private TabListItem tabListItem;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public Boolean getIsCalculated() {
        return isCalculated;
    }

    public void setIsCalculated(Boolean isCalculated) {
        this.isCalculated = isCalculated;
    }

    public Boolean getCategory() {
        return isCategory;
    }

    public void setCategory(Boolean category) {
        isCategory = category;
    }

    public Integer getLevel() {
        // A missing level reads as 0, so callers multiplying by the level never unbox null.
        if (this.level != null) {
            return this.level;
        }

        return 0;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public ColumnConfig getColumnConfig() {
        return columnConfig;
    }

    public void setColumnConfig(ColumnConfig columnConfig) {
        this.columnConfig = columnConfig;
    }

    public TabListItem getTabListItem() {
        return tabListItem;
    }

    public void setTabListItem(TabListItem tabListItem) {
        this.tabListItem = tabListItem;
    }

    public static ArrayList<ColumnConfigListItem> convertColumnConfigList(List<ColumnConfig> listColumnConfig, TabListItem tabListItem) {

        ArrayList<ColumnConfigListItem> listColumnConfigListItem = new ArrayList<>();
        for (ColumnConfig columnConfig : listColumnConfig) {
            listColumnConfigListItem.add(convertColumnConfig(columnConfig, tabListItem));
        }

        return listColumnConfigListItem;
    }

    public static ColumnConfigListItem convertColumnConfig(ColumnConfig columnConfig, TabListItem tabListItem) {

        // New items start selected. Level is the column's number of ancestors. Color comes from
        // the group of the column's tab, so the tab and its group must be present.
        ColumnConfigListItem columnConfigListItem = new ColumnConfigListItem();
        columnConfigListItem.setId(columnConfig.getId());
        columnConfigListItem.setTitle(columnConfig.getTitle());
        columnConfigListItem.setSelected(true);
        columnConfigListItem.setIsCalculated(columnConfig.getIsCalculatedColumn());
        columnConfigListItem.setCategory(columnConfig.isCategoryColumn());
        columnConfigListItem.setLevel(ColumnConfig.getParentsCount(columnConfig));
        columnConfigListItem.setColor(columnConfig.getTab().getGroup().getRGBColor());
        columnConfigListItem.setTabListItem(tabListItem);
        columnConfigListItem.setColumnConfig(columnConfig);

        return columnConfigListItem;
    }

    public static ColumnConfigListItem getColumnConfigListItemByIdFromIterable(Iterable<ColumnConfigListItem> items, Long id) {
        ColumnConfigListItem selectedItem = null;
        // Scans the whole list and returns the last item with the given id, or null if none
        // matches. Every item must have a non-null id.
        for (ColumnConfigListItem columnConfigListItem : items) {
            if (columnConfigListItem.getId().equals(id)) {
                selectedItem = columnConfigListItem;
            }
        }
        return selectedItem;
    }

    public static int getSelectedCount(ArrayList<ColumnConfigListItem> columnConfigListItemList) {
        int selectedItems = 0;
        for (ColumnConfigListItem columnConfigListItem : columnConfigListItemList) {
            // Unboxes selected, so an item whose selection was never set throws. Items built by
            // convertColumnConfig always start selected.
            if (columnConfigListItem.getSelected()) {
                selectedItems++;
            }
        }
        return selectedItems;
    }

    /**
     * Marca/desmarca la columna en su tab correspondiente y propaga el
     * cambio a sus columnas padre, hijas o dependientes. El cambio que
     * se ha de propagar se calcula sobre las tabList items que aun estan
     * sin persistir en la base de datos tal cual
     *
     * @param daoSession     DaoSession de cracion de los daos. Necesario para realizar
     *                       la query y sacar las columnas que dependen de la columna de
     *                       la formual que se ha seleccionado/deseleccionado
     */
    public void setSelected(DaoSession daoSession, Boolean isSelected, ArrayList<TabListItem> TabListItemList) {

        // Recuperamos items sin guardar en BBDD para que funcione la selección
        ArrayList<ColumnConfigListItem> items = new ArrayList<>();
        // Collects the rows of every tab so that propagation can reach parent, child and formula
        // columns that live in other tabs.
        for (TabListItem tabListItem : TabListItemList) {
            items.addAll(tabListItem.getColumnConfigListItemList());
        }

        // Selecting pulls in the columns this one needs, while deselecting removes the columns
        // that need this one.
        if (isSelected) {
            ColumnConfigListItem.selectRelatedColumnConfigListItems(daoSession, this, items);
        } else {
            ColumnConfigListItem.deselectRelatedColumnConfigListItems(this, items);
        }
    }

    /**
     * Marca seleccionada <code>item</code> y propaga el cambio los items a los que afecta:
     * <ul>
     * <li>TabListItems padres recursivamente</li>
     * <li>TabListItems hijos recursicamente</li>
     * <li>Columna dependientes de su formula recursivamente</li>
     * </ul>
     *
     * @param daoSession   DaoSession de cracion de los daos. Necesario para realizar
     *                     la query y sacar las columnas que dependen de la columna de
     *                     la formual que se ha seleccioanda/deseleccionada
     */
    private static void selectRelatedColumnConfigListItems(DaoSession daoSession, ColumnConfigListItem item,
                                                           ArrayList<ColumnConfigListItem> TabListItems) {

        // Selecionamos el el item que toque
        item.setSelected(true);

        // Already-selected items are not skipped. Recursion therefore relies on parent links,
        // category children and formula references forming no cycle.
        ColumnConfig columnConfig = item.getColumnConfig();

        // Look if we have parent or child columnConfig...
        if (columnConfig.getParentColumnConfig() != null || columnConfig.isCategoryColumn()) {

            // Si tiene padres hacemos el metodo recursivamente para
            // seleccionarlos y los qeu tengan
            if (columnConfig.getParentColumnConfig() != null) {
                // Walks only upward. Selecting a child selects its ancestors but not its siblings,
                // and ancestors' tabs are not marked selected here.
                selectParentColumnConfigListItems(getColumnConfigListItemByIdFromIterable(TabListItems, columnConfig.getParentColumnConfigId()), TabListItems);
            }

            // Si tiene hijos los seleccionamos recurisvamente
            if (columnConfig.isCategoryColumn()) {
                List<ColumnConfig> columnConfigList = columnConfig.getColumnConfigList();

                for (ColumnConfig childColumnConfig : columnConfigList) {

                    // Buscamos en la lista
                    ColumnConfigListItem columnConfigListItem = getColumnConfigListItemByIdFromIterable(TabListItems, childColumnConfig.getId());

                    if (columnConfigListItem != null) {
                        // The child's tab is marked selected too, so a tab counts as selected once
                        // any of its propagated columns is.
                        columnConfigListItem.getTabListItem().setSelected(true);
                        selectRelatedColumnConfigListItems(daoSession, columnConfigListItem, TabListItems);
                    }
                }
            }
        }

        // A formula column is selected together with the columns its formula reads, and
        // recursively whatever those require.
        if (columnConfig.isCalculatedFormulaColumn()) {

            // Obtenemos las columnConfig involucradas
            List<ColumnConfig> dependColumnConfigList = ColumnConfig.getColumnConfigsFromFormula(daoSession, columnConfig.getFormula(), true);

            for (ColumnConfig dependantColumnConfig : dependColumnConfigList) {

                // Buscamos el item dependiente en la lista
                ColumnConfigListItem dependantColumnConfigListItem = getColumnConfigListItemByIdFromIterable(TabListItems, dependantColumnConfig.getId());

                // Columns not present in any listed tab are skipped.
                if (dependantColumnConfigListItem != null) {

                    // Marcamos el item como seecionado
                    dependantColumnConfigListItem.getTabListItem().setSelected(true);

                    // Lanzamos el proceso con la columna dependiente
                    selectRelatedColumnConfigListItems(daoSession, dependantColumnConfigListItem, TabListItems);
                }
            }
        }
    }

    /**
     * Selecciona un item y, recursivamente, todas sus columnas padre
     */
    private static void selectParentColumnConfigListItems(ColumnConfigListItem item,
                                                          ArrayList<ColumnConfigListItem> items) {

        // Selecionamos el el item que toque
        item.setSelected(true);

        ColumnConfig columnConfig = item.getColumnConfig();

        // Look if we have parent columnConfig...
        if (columnConfig.getParentColumnConfig() != null) {

            // Si tiene padres hacemos el metodo recursivamente para
            // seleccionarlos y los qeu tengan
            selectParentColumnConfigListItems(getColumnConfigListItemByIdFromIterable
                    (items, columnConfig.getParentColumnConfigId()), items);
        }
    }

    /**
     * Desmarca un item en una lista, todo su subarbol y las columnas
     * calculadas que dependen de el
     */
    private static void deselectRelatedColumnConfigListItems(ColumnConfigListItem item,
                                                             ArrayList<ColumnConfigListItem> items) {

        // The subtree is cleared first, then the formula columns that depend on this one. Parents
        // stay selected and tab selection is not changed.
        deselectChildrenColumnConfigListItems(item, items);

        List<ColumnConfig> dependentColumnConfigList = item.getColumnConfig().getDependentColumnConfigList();

        for (ColumnConfig dependentColumnConfig : dependentColumnConfigList) {
            // Only non-category formula columns are deselected through dependency. Category
            // columns that depend on this one stay selected.
            if (dependentColumnConfig.isCalculatedFormulaColumn() && !dependentColumnConfig.isCategoryColumn()) {
                // Buscamos el item dependiente en la lista
                ColumnConfigListItem dependantColumnConfigListItem =
                        getColumnConfigListItemByIdFromIterable(items, dependentColumnConfig.getId());
                if (dependantColumnConfigListItem != null) {
                    // Lanzamos el proceso con la columna dependiente
                    deselectRelatedColumnConfigListItems(dependantColumnConfigListItem, items);
                }
            }
        }
    }

    /**
     * Desmarca un item de la lista y todo los items que cuelgen de el
     * hacia abajo
     */
    private static void deselectChildrenColumnConfigListItems(ColumnConfigListItem item,
                                                              ArrayList<ColumnConfigListItem> items) {
        item.setSelected(false);

        ColumnConfig columnConfig = item.getColumnConfig();

        // Look if we have child columnConfigs...
        if (columnConfig.isCategoryColumn()) {

            List<ColumnConfig> columnConfigList = columnConfig.getColumnConfigList();
            for (ColumnConfig columnConfigTemp : columnConfigList) {
                // Children missing from the list are skipped, and so is their own subtree.
                ColumnConfigListItem columnConfigListItem = getColumnConfigListItemByIdFromIterable(items, columnConfigTemp.getId());
                if (columnConfigListItem != null) {
                    deselectChildrenColumnConfigListItems(columnConfigListItem, items);
                }
            }
        }
    }
}
