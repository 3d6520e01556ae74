/*
 * Copies grading and planning structures between groups through JSON. parseGroupForShare writes
 * selected tabs, their columns, color and value ranges, mark types and rubrics under the keys
 * "tabs", "markTypes" and "rubrics". importStructureToGroup reads that same shape back, inserts
 * fresh copies, and remaps each shared guid to the new or matching rows. Planning and holiday data
 * take two steps: read methods turn JSON lists into unsaved entity copies, then build methods
 * insert them, linking activities to columns through the guid map an earlier tab import returned.
 * Each method that opens a transaction commits only when no exception escapes; exceptions are
 * printed and swallowed, so callers still get whatever return value was built.
 */
package com.melsavik.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.core.util.Pair;

import com.melsavik.adapter.ColumnConfigListItem;
import com.melsavik.adapter.TabListItem;
import com.melsavik.additio.R;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.CalendarService.CalendarServiceExtended;
import com.melsavik.model.ColorRange;
import com.melsavik.model.ColorRangeDao;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnConfigDao;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Event;
import com.melsavik.model.Group;
import com.melsavik.model.GroupLessons;
import com.melsavik.model.Holiday;
import com.melsavik.model.HolidayDao;
import com.melsavik.model.MarkType;
import com.melsavik.model.MarkTypeDao;
import com.melsavik.model.MarkTypeValue;
import com.melsavik.model.MarkTypeValueDao;
import com.melsavik.model.NonUTCDate;
import com.melsavik.model.Planning;
import com.melsavik.model.PlanningDao;
import com.melsavik.model.PlanningSection;
import com.melsavik.model.PlanningSectionActivity;
import com.melsavik.model.PlanningSectionActivityDao;
import com.melsavik.model.PlanningSectionDao;
import com.melsavik.model.PlanningUnit;
import com.melsavik.model.PlanningUnitDao;
import com.melsavik.model.Rubric;
import com.melsavik.model.RubricColumn;
import com.melsavik.model.RubricColumnDao;
import com.melsavik.model.RubricDao;
import com.melsavik.model.RubricRow;
import com.melsavik.model.RubricRowDao;
import com.melsavik.model.RubricValue;
import com.melsavik.model.RubricValueDao;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.Tab;
import com.melsavik.model.TabDao;
import com.melsavik.model.ValueRange;
import com.melsavik.model.ValueRangeDao;
import com.melsavik.synchronization.SynchronizationManager;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.reflect.TypeToken;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.LinkedTreeMap;

import java.lang.reflect.Type;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static methods; the gson field is the only state they share.
 */
public class ShareStructureHelper {
    /**
     * Converter used for both directions. LOWER_CASE_WITH_UNDERSCORES turns a field such as
     * markType into the key mark_type, the adapters handle Date, NonUTCDate and Boolean values,
     * and the exclusion strategy keeps the fields it rejects out of the JSON. Imports round-trip
     * each parsed map through toJson and fromJson with this instance, so keys written on share
     * must match what it expects on import.
     */
    public static Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .registerTypeAdapter(Date.class, new SynchronizationManager.DateSerializer())
            .registerTypeAdapter(NonUTCDate.class, new SynchronizationManager.NonUTCDateSerializer())
            .registerTypeAdapter(Boolean.class, new SynchronizationManager.BooleanSerializer())
            .setExclusionStrategies(new SynchronizationManager.RelationsExclusionStrategy())
            .create();

    /**
     * Imports one shared structure, as written by parseGroupForShare, into the group and returns a
     * map from each shared column guid to its newly inserted ColumnConfig. Mark types and rubrics
     * are created first so columns can find them by guid. Columns come next so formulas and parent
     * links can be remapped, and student column values come last, once every column exists.
     * tabMode and currentTab go unchanged to importTabStructureToGroup. On any exception the
     * transaction rolls back, but the map filled so far is still returned.
     */
    public static Map<String, ColumnConfig> importStructureToGroup(Context context, String registro, final Group group, int tabMode, Tab currentTab) {
        // Keyed by the column guid found in the shared JSON, with the newly inserted column as
        // value; importTabStructureToGroup fills it and the formula pass below reads it.
        HashMap<String, ColumnConfig> mapaGuidColumnaOriginalColumnaImportado = new HashMap<>();
        ArrayList<HashMap<String, Object>> tabsStructure = new ArrayList<>();
        ArrayList<HashMap<String, Object>> markTypesStructure = new ArrayList<>();
        ArrayList<HashMap<String, Object>> rubricsStructure = new ArrayList<>();

        DaoSession daoSession = ((AppCommons) context.getApplicationContext()).getDaoSession();
        SQLiteDatabase db = daoSession.getDatabase();

        // Parsing into Map<String, Object> makes Gson return nested objects as LinkedTreeMap,
        // arrays as ArrayList and numbers as Double. The casts below only name the outer list
        // type, and elements are later read as Object and cast to Map, so the element class never
        // has to be HashMap.
        Type type = new TypeToken<Map<String, Object>>(){}.getType();
        Map<String, Object> map = gson.fromJson(registro, type);
        // A missing key leaves the matching list empty, so that part of the import is skipped.
        if (map.containsKey("tabs"))
            tabsStructure = (ArrayList<HashMap<String, Object>>) map.get("tabs");
        if (map.containsKey("markTypes"))
            markTypesStructure = (ArrayList<HashMap<String, Object>>) map.get("markTypes");
        if (map.containsKey("rubrics"))
            rubricsStructure= (ArrayList<HashMap<String, Object>>) map.get("rubrics");

        MarkTypeDao markTypeDao = daoSession.getMarkTypeDao();
        ColorRangeDao colorRangeDao = daoSession.getColorRangeDao();
        MarkTypeValueDao markTypeValueDao = daoSession.getMarkTypeValueDao();

        RubricDao rubricDao = daoSession.getRubricDao();
        RubricRowDao rubricRowDao = daoSession.getRubricRowDao();
        RubricColumnDao rubricColumnDao = daoSession.getRubricColumnDao();
        RubricValueDao rubricValueDao = daoSession.getRubricValueDao();

        TabDao tabDao = daoSession.getTabDao();
        ColumnConfigDao columnConfigDao = daoSession.getColumnConfigDao();
        ValueRangeDao valueRangeDao = daoSession.getValueRangeDao();

        // Every insert below, including those made by the helper methods, shares this transaction
        // and is committed only if setTransactionSuccessful is reached.
        db.beginTransaction();

        try {
            // Map para relacionar guid anteriores y guid nuevos
            HashMap<String,MarkType> mapaGuidMarkType = new HashMap<>();
            // Both maps translate a guid from the shared JSON into the row that columns must link
            // to: either the freshly inserted copy or an existing look-alike that replaced it.
            HashMap<String,Rubric> mapaGuidRubric = new HashMap<>();

            // Recorrer la lista de tipos de nota y generar los tipos de notas en la nueva estructura
            int nextPosition = MarkType.getMaxPosition(markTypeDao.loadAll()) + 1;
            // New mark types are appended after the current highest position. If the largest
            // existing position is 4, three imported mark types get 5, 6 and 7. The counter
            // advances for every entry, including ones that importMarkTypeStructure folds into an
            // existing mark type.
            for (Object markTypeObject : markTypesStructure) {
                // The cast to Map holds because each element is a Gson map;
                // importMarkTypeStructure further requires it to be a LinkedTreeMap.
                MarkType markType = importMarkTypeStructure(daoSession, mapaGuidMarkType, (Map<String, Object>) markTypeObject);
                markType.setPosition(nextPosition);
                markType.update();
                nextPosition++;
            }

            // Recorrer la lista de rubricas y generar las rubricas en la nueva estructura
            nextPosition = Rubric.getMaxPosition(rubricDao.loadAll()) + 1;
            // Each rubric is rebuilt in a fixed order: the rubric, then its rows indexed by shared
            // guid, then its columns with their values. Values need both the new column and the
            // new row.
            for (Object rubricObject : rubricsStructure) {
                String jsonRubric = gson.toJson(rubricObject);
                Rubric rubric = gson.fromJson(jsonRubric, Rubric.class);

                // The deserialized object is only a source of field values; the fresh instance is
                // what gets inserted, and every entity type below follows the same pattern.
                Rubric rubricOriginal = new Rubric();
                rubricOriginal.updateFieldsFromEntity(rubric);
                rubricOriginal.setPosition(nextPosition);

                nextPosition++;

                // Inserted before its rows and columns so they can be attached to it.
                rubricDao.insert(rubricOriginal);
                mapaGuidRubric.put(rubric.getGuid(), rubricOriginal);

                // Recorrer las filas de la rubrica y generar las filas en la nueva estructura
                Map<String, Object> mapRubric = (Map<String, Object>) rubricObject;

                // rubricRows and rubricColumns are read without a presence check. A shared rubric
                // lacking either key makes the loop throw, which rolls back the whole import;
                // parseGroupForShare always writes both.
                ArrayList<HashMap<String, Object>> rubricRowsStructure = (ArrayList<HashMap<String, Object>>) mapRubric.get("rubricRows");
                Map<String, RubricRow> rubricRowMap = new HashMap<>();

                for (Object rubricRowObject : rubricRowsStructure) {
                    String jsonRubricRow = gson.toJson(rubricRowObject);
                    RubricRow rubricRow = gson.fromJson(jsonRubricRow, RubricRow.class);

                    RubricRow rubricRowOriginal = new RubricRow();
                    rubricRowOriginal.updateFieldsFromEntity(rubricRow);
                    rubricRowOriginal.setRubric(rubricOriginal);

                    rubricRowDao.insert(rubricRowOriginal);
                    // Indexed by the row guid from the JSON so each value below can find its new
                    // row through its rubric_row_guid entry.
                    rubricRowMap.put(rubricRow.getGuid(), rubricRowOriginal);
                }

                // Recorrer las columnas de la rubrica y generar los valores y las columnas en la nueva estructura
                ArrayList<HashMap<String, Object>> rubricColumnsStructure = (ArrayList<HashMap<String, Object>>) mapRubric.get("rubricColumns");

                for (Object rubricColumnObject : rubricColumnsStructure) {
                    String jsonRubricColumn = gson.toJson(rubricColumnObject);
                    RubricColumn rubricColumn = gson.fromJson(jsonRubricColumn, RubricColumn.class);

                    RubricColumn rubricColumnOriginal = new RubricColumn();
                    rubricColumnOriginal.updateFieldsFromEntity(rubricColumn);
                    rubricColumnOriginal.setRubric(rubricOriginal);

                    rubricColumnDao.insert(rubricColumnOriginal);

                    // A column's values are nested in that column's own map under rubricValues.
                    Map<String, Object> mapRubricColumn = (Map<String, Object>) rubricColumnObject;

                    ArrayList<HashMap<String, Object>> rubricValuesStructure = (ArrayList<HashMap<String, Object>>) mapRubricColumn.get("rubricValues");

                    for (Object rubricValueObject : rubricValuesStructure) {
                        Map<String, Object> mapRubricValue = (Map<String, Object>) rubricValueObject;

                        // If no row with that guid was imported, the lookup yields null and the
                        // value is inserted with a null row; importRubricStructure skips such
                        // values instead.
                        RubricRow rubricRowNode = rubricRowMap.get(mapRubricValue.get("rubric_row_guid"));

                        String jsonRubricValue = gson.toJson(rubricValueObject);
                        RubricValue rubricValue = gson.fromJson(jsonRubricValue, RubricValue.class);

                        RubricValue rubricValueOriginal = new RubricValue();
                        rubricValueOriginal.updateFieldsFromEntity(rubricValue);
                        rubricValueOriginal.setRubricColumn(rubricColumnOriginal);
                        rubricValueOriginal.setRubricRow(rubricRowNode);

                        rubricValueDao.insert(rubricValueOriginal);
                    }
                }

                // The look-alike check runs only after rows, columns and values exist. When an
                // existing rubric matches, the shared guid is redirected to it so columns link to
                // the existing rubric, and the just-built copy is hard-deleted.
                Rubric rubricSimilar = Rubric.getRubricLike(daoSession, rubricOriginal);
                if (rubricSimilar != null) {
                    mapaGuidRubric.put(rubric.getGuid(), rubricSimilar);
                    rubricOriginal.hardDelete();
                }
            }

            // Recorrer la lista de columnas y generar las columnas en la nueva estructura
            // Relational fields
            //   ColumnConfig.tab_id (tab) -> One
            //   ColumnConfig.parent_column_config_id (parentColumnConfig) -> One
            //   ColumnConfig.mark_type_id (markType) -> One
            //   ColumnConfig.rubric_id (rubric) -> One
            //   ColorRange.column_config_id (colorRangeList) -> Many
            //   ValueRange.column_config_id (valueRangeList) -> Many
            //   ValueRange.conditional_value_id (conditionalValue) -> One
            //   RubricValue.rubric_column_id (rubricValueList) -> Many
            ArrayList<ColumnConfig> lColumnConfigImportadas = new ArrayList<>();
            // Creates tabs and columns and fills both the guid-to-column map and
            // lColumnConfigImportadas, which the formula pass below depends on.
            importTabStructureToGroup(context, group, mapaGuidColumnaOriginalColumnaImportado, tabsStructure, colorRangeDao, tabDao, columnConfigDao,
                    valueRangeDao, mapaGuidMarkType, mapaGuidRubric, lColumnConfigImportadas, tabMode, currentTab);

            // Recorrer todas las columnas generadas y cambiar los identificadores de columnas
            // anteriores por los identificadores de columnas nuevas
            for (final String oldGuidColumna : mapaGuidColumnaOriginalColumnaImportado.keySet()) {
                // Formulas refer to other columns by guid, so once every column exists, each
                // imported formula containing an old guid is rewritten to the new one.
                // String.replace swaps every occurrence, so a formula mentioning guid abc twice
                // gets the new guid in both places. Guids of columns not imported here stay as
                // they were.
                Collection<ColumnConfig> columnConfigs = Collections2.filter(lColumnConfigImportadas, new Predicate<ColumnConfig>() {
                    @Override
                    public boolean apply(ColumnConfig input) {
                        String formula = input.getFormula();
                        boolean result = false;

                        // Columns with a null or empty formula never match.
                        if (formula != null && formula.length() > 0) {
                            result = formula.contains(oldGuidColumna);
                        }

                        return result;
                    }
                });

                ColumnConfig originalColumnConfig = mapaGuidColumnaOriginalColumnaImportado.get(oldGuidColumna);
                for(ColumnConfig columnConfig : columnConfigs) {
                    columnConfig.setFormula(columnConfig.getFormula().replace(oldGuidColumna, originalColumnConfig.getGuid()));
                    columnConfig.update();
                }
            }

            // Placed after all columns and formulas are final so that each student group entry
            // creates its related column values against the new columns.
            for (StudentGroup studentGroup : group.getStudentGroupList()) {
                studentGroup.createRelatedColumnValues();
                studentGroup.update();
            }

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            // The exception is only printed. endTransaction then rolls back every insert of this
            // call, and the method still returns the map.
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return mapaGuidColumnaOriginalColumnaImportado;
    }

    /**
     * Creates the tabs and columns of one shared structure. In TAB_MODE_CURRENT or TAB_MODE_SINGLE
     * with a non-null currentTab, every column goes into that tab; otherwise each shared tab gets
     * a destination of its own. Each column is inserted, stored under its shared guid in
     * mapaGuidColumnaOriginalColumnaImportado, appended to lColumnConfigImportadas, and given
     * copies of its color and value ranges. Parent, mark type and rubric links come only from the
     * maps passed in.
     */
    private static void importTabStructureToGroup(Context context, final Group group, HashMap<String, ColumnConfig> mapaGuidColumnaOriginalColumnaImportado, ArrayList<HashMap<String, Object>> tabsStructure, ColorRangeDao colorRangeDao, TabDao tabDao, ColumnConfigDao columnConfigDao, ValueRangeDao valueRangeDao, HashMap<String, MarkType> mapaGuidMarkType, HashMap<String, Rubric> mapaGuidRubric, ArrayList<ColumnConfig> lColumnConfigImportadas, Integer tabMode, Tab currentTab) {
        // Recorrer la lista de claves y generar los claves en la nueva estructura
        Map<String, Tab> mapaTitleTabImportada = new LinkedHashMap<>();
        // The cached tab list is reset before reading it so the starting position reflects the
        // group's current tabs.
        group.resetTabList();
        int nextPosition = Tab.getMaxPosition(group.getTabList()) + 1;

        Tab tabImport = null;

        // Any other mode, or a null currentTab, leaves tabImport null and switches to one
        // destination tab per shared tab.
        if (tabMode.equals(Constants.TAB_MODE_CURRENT) || tabMode.equals(Constants.TAB_MODE_SINGLE)) {
            if (currentTab != null)
                tabImport = currentTab;
        }

        for (Object tabObject : tabsStructure) {
            // Importar la clave si no existe una clave con el mismo título
            // O si se fuerza que se importen todas las claves
            String jsonTab = gson.toJson(tabObject);
            Tab tabOriginal = gson.fromJson(jsonTab, Tab.class);
            // Skills, specific-skills and standards tabs are never imported, and their columns are
            // dropped with them.
            if (tabOriginal.isSkillsTab() || tabOriginal.isSpecificSkillsTab() || tabOriginal.isStandardsTab()){
                continue;
            }
            Tab tabDestino;
            if(tabImport==null) {
                Tab tabImportada = tabOriginal;
                Tab tabAgregada = new Tab();

                tabAgregada.updateFieldsFromEntity(tabImportada);
                // Positions continue after the group's highest one. The counter advances for each
                // shared tab even when an existing tab is reused instead, so positions can have
                // gaps.
                tabAgregada.setPosition(nextPosition);
                tabAgregada.setGroup(group);

                nextPosition++;

                // In TAB_MODE_SEARCH an existing tab with the same title replaces the new copy.
                // Since that tab already has an id it is not inserted again, and the shared
                // columns are appended to it.
                if (tabMode.equals(Constants.TAB_MODE_SEARCH)) {
                    Tab tabSearch = group.findTabByTitle(tabAgregada.getTitle());
                    if (tabSearch != null)
                        tabAgregada = tabSearch;
                }

                // A tab is inserted only when it is new or the mode is TAB_MODE_DUPLICATE. Within
                // one call tabs are also merged by title: two shared tabs titled "Exams" both end
                // up in the first one inserted.
                if (tabAgregada.getId() == null || tabMode.equals(Constants.TAB_MODE_DUPLICATE)) {
                    if (mapaTitleTabImportada.containsKey(tabAgregada.getTitle())) {
                        tabAgregada = mapaTitleTabImportada.get(tabAgregada.getTitle());
                    } else {
                        tabDao.insert(tabAgregada);
                        mapaTitleTabImportada.put(tabAgregada.getTitle(), tabAgregada);
                    }
                }

                tabDestino = tabAgregada;
            } else {
                tabDestino = tabImport;
            }

            // Recorrer la lista de columnas de la clave y generar las columnas en la nueva estructura
            Map<String, Object> mapTab = (Map<String, Object>) tabObject;
            ArrayList<HashMap<String, Object>> columnConfigStructure = (ArrayList<HashMap<String, Object>>) mapTab.get("columnConfigs");
            // Column positions continue after the destination tab's highest. The cached list is
            // reset right after reading so later reads include the columns inserted here, and it
            // is reset again once the tab is done.
            int nextPositionColumn = ColumnConfig.getMaxPosition(tabDestino.getColumnConfigList()) + 1;
            tabDestino.resetColumnConfigList();

            for (Object columnaObject : columnConfigStructure) {
                String jsonColumna = gson.toJson(columnaObject);
                ColumnConfig columnaOriginal = gson.fromJson(jsonColumna, ColumnConfig.class);
                ColumnConfig columnaAgregada = new ColumnConfig();

                columnaAgregada.updateFieldsFromEntity(columnaOriginal);
                columnaAgregada.setTab(tabDestino);

                Map<String, Object> mapaColumnConfig = (Map<String, Object>) columnaObject;

                // Parents are found only among columns already imported in this call, across all
                // its tabs, so a parent must precede its child in the shared order. An unknown
                // parent guid leaves setParentColumnConfig uncalled.
                if (mapaColumnConfig.containsKey("parent_column_config_guid")) {
                    ColumnConfig parentColumnConfig = mapaGuidColumnaOriginalColumnaImportado.get((String)mapaColumnConfig.get("parent_column_config_guid"));

                    if (parentColumnConfig != null) {
                        columnaAgregada.setParentColumnConfig(parentColumnConfig);
                    }
                }

                // Actualizamos la referencia con la los nuevos identificadores de los tipos de notas generados en la preparación
                if (mapaColumnConfig.containsKey("mark_type_guid")) {
                    // The map may point to an existing mark type that replaced the imported copy;
                    // a guid missing from the map leaves setMarkType uncalled.
                    MarkType markType = mapaGuidMarkType.get((String)mapaColumnConfig.get("mark_type_guid"));

                    if (markType != null)
                        columnaAgregada.setMarkType(markType);
                }

                // Actualizamos la referencia con la los nuevos identificadores de la rúbrica generadas en la preparación
                if (mapaColumnConfig.containsKey("rubric_guid")) {
                    // Same rule as for mark types: the rubric may be an existing look-alike, and
                    // an unknown guid leaves setRubric uncalled.
                    Rubric rubric = mapaGuidRubric.get((String)mapaColumnConfig.get("rubric_guid"));

                    if (rubric != null)
                        columnaAgregada.setRubric(rubric);

                }

                columnaAgregada.setPosition(nextPositionColumn);
                nextPositionColumn++;
                columnConfigDao.insert(columnaAgregada);
                // Keyed by the guid from the JSON rather than the new one, because formulas, child
                // columns and planning activities still refer to the shared guid.
                mapaGuidColumnaOriginalColumnaImportado.put(columnaOriginal.getGuid(), columnaAgregada);

                // Crear los rangos de color de la columna nueva
                ArrayList<HashMap<String, Object>> colorRangeStructure = (ArrayList<HashMap<String, Object>>) mapaColumnConfig.get("colorRanges");

                // colorRanges and valueRanges are read without a presence check;
                // parseGroupForShare always writes both lists, possibly empty.
                for (Object colorRangeObject : colorRangeStructure) {
                    String jsonColorRange = gson.toJson(colorRangeObject);
                    ColorRange colorRange = gson.fromJson(jsonColorRange, ColorRange.class);

                    ColorRange colorRangeAgregado = new ColorRange();
                    colorRangeAgregado.updateFieldsFromEntity(colorRange);

                    colorRangeAgregado.setColumnConfig(columnaAgregada);
                    colorRangeDao.insert(colorRangeAgregado);
                }

                // Crear los rangos de valor de la columna nueva
                ArrayList<HashMap<String, Object>> valueRangeStructure = (ArrayList<HashMap<String, Object>>) mapaColumnConfig.get("valueRanges");
                LoginAndLicenseManager loginAndLicenseManager = LoginAndLicenseManager.getInstance();

                // Example: a column shared with five value ranges keeps all five for other users,
                // while a starter user gets only indices 0, 1 and 2.
                for (int i = 0; i < valueRangeStructure.size(); i++) {
                    // Los usuarios starter solo importan los tres primeros rangos de valor
                    if (loginAndLicenseManager.userIsStarter() && loginAndLicenseManager.userIsStarter() && i >= 3) {
                        continue;
                    }

                    Object valueRangeObject = valueRangeStructure.get(i);

                    String jsonValueRange = gson.toJson(valueRangeObject);
                    ValueRange valueRange = gson.fromJson(jsonValueRange, ValueRange.class);

                    ValueRange valueRangeAgregado = new ValueRange();
                    valueRangeAgregado.updateFieldsFromEntity(valueRange);

                    valueRangeAgregado.setColumnConfig(columnaAgregada);
                    valueRangeDao.insert(valueRangeAgregado);
                }

                // Collected for the formula rewrite in importStructureToGroup.
                lColumnConfigImportadas.add(columnaAgregada);
            }

            tabDestino.resetColumnConfigList();
        }
    }

    /**
     * Inserts the activities of one section in list order and attaches each to the section. When a
     * column guid is present and a guid map is given, it also attaches the column imported under
     * that guid; a guid the map lacks sets the column to null. An activity without a valid
     * position takes its list index: positions null, 5 and -1 become 0, 5 and 2. Opens no
     * transaction; buildPlanningSessions calls it inside its own.
     */
    public static void buildPlanningSessionActivities(Context context, DaoSession daoSession, PlanningSection planningSection, List<Pair<PlanningSectionActivity, String>> lPlanningSectionActivityAndGuidColumna, Map<String, ColumnConfig> mapaGuidColumnaOriginalColumnaImportado) {
        PlanningSectionActivityDao planningSectionActivityDao = daoSession.getPlanningSectionActivityDao();

        int contadorPositionActivity = 0;

        for (Pair<PlanningSectionActivity, String> planningSectionActivityAndGuidColumna : lPlanningSectionActivityAndGuidColumna) {
            PlanningSectionActivity planningSectionActivity = planningSectionActivityAndGuidColumna.first;
            String guidColumna = planningSectionActivityAndGuidColumna.second;

            planningSectionActivity.setPlanningSection(planningSection);

            if (planningSectionActivity.getPosition() == null || planningSectionActivity.getPosition() < 0)
                planningSectionActivity.setPosition(contadorPositionActivity);

            if (guidColumna != null && mapaGuidColumnaOriginalColumnaImportado != null) {
                ColumnConfig columnConfig = mapaGuidColumnaOriginalColumnaImportado.get(guidColumna);

                planningSectionActivity.setColumnConfig(columnConfig);
                // Resetting the column's cached activity list lets later reads include the
                // activity linked here.
                if (columnConfig != null)
                    columnConfig.resetPlanningSectionActivityList();
            }

            planningSectionActivityDao.insert(planningSectionActivity);

            contadorPositionActivity++;
        }
    }

    /**
     * Inserts the plannings from readPlanningStructure and ties them to events in order. One
     * iterator over the plannings is shared by all events. Each event consumes unit plannings
     * until it reaches a non-unit one, which becomes that event's planning, and the units
     * collected on the way get a new PlanningUnit dated from that event. Example: plannings U1,
     * U2, P1, P2 with events E1, E2 give E1 P1 plus U1 and U2 dated from E1, then E2 P2.
     */
    public static void buildPlanningSessions(Context context, ArrayList<Event> lEvents, Map<Planning, Map<PlanningSection, List<Pair<PlanningSectionActivity, String>>>> mapaPlanningAndListPlanningSessionAndListPlanningSectionActivity, Integer tabMode, Map<String, ColumnConfig> mapaGuidColumnaOriginalColumnaImportado) {
        DaoSession daoSession = ((AppCommons) context.getApplicationContext()).getDaoSession();
        SQLiteDatabase db = daoSession.getDatabase();

        db.beginTransaction();

        try {
            Iterator<Event> itEvents = lEvents.iterator();
            Iterator<Map.Entry<Planning,Map<PlanningSection,List<Pair<PlanningSectionActivity, String>>>>> itMapaPlanningAndListPlanningSessionAndListPlanningSectionActivity = mapaPlanningAndListPlanningSessionAndListPlanningSectionActivity.entrySet().iterator();

            PlanningDao planningDao = new Planning().getDao(context);
            PlanningUnitDao planningUnitDao = new PlanningUnit().getDao(context);

            PlanningSectionDao planningSectionDao = new PlanningSection().getDao(context);

            Event eventEntry;

            ArrayList<Planning> lPlannings = new ArrayList<>();

            boolean iterarEventos = true;

            // Stops when events run out or the plannings are used up. Plannings still unread when
            // the events run out are never inserted.
            while (itEvents.hasNext() && iterarEventos) {
                eventEntry = itEvents.next();

                Boolean encontrado = false;

                while (itMapaPlanningAndListPlanningSessionAndListPlanningSectionActivity.hasNext() && !encontrado) {
                    Map.Entry<Planning,Map<PlanningSection,List<Pair<PlanningSectionActivity, String>>>> entry = itMapaPlanningAndListPlanningSessionAndListPlanningSectionActivity.next();

                    Planning planning = entry.getKey();
                    // Read before the insert; unit status decides below whether this planning
                    // closes the current event.
                    Boolean planningIsUnit = planning.hasPlanningUnit();

                    Map<PlanningSection, List<Pair<PlanningSectionActivity, String>>> mapaPlanningSectionAndListPlanningSectionActivity = entry.getValue();

                    // Every planning takes the group of the event it is processed under, unit or
                    // not.
                    planning.setGroupId(eventEntry.getGroupId());
                    planningDao.insert(planning);

                    Iterator<Map.Entry<PlanningSection, List<Pair<PlanningSectionActivity, String>>>> itMapaPlanningSessionAndListPlanningSectionActivity = mapaPlanningSectionAndListPlanningSectionActivity.entrySet().iterator();

                    int contadorPositionSesion = 0;
                    // Sections without a valid position get their index in the map's iteration
                    // order. readPlanningStructure builds that map as a HashMap, so this order
                    // need not match the shared list.
                    while (itMapaPlanningSessionAndListPlanningSectionActivity.hasNext()) {
                        Map.Entry<PlanningSection, List<Pair<PlanningSectionActivity, String>>> entryPlanningSession = itMapaPlanningSessionAndListPlanningSectionActivity.next();
                        PlanningSection planningSection = entryPlanningSession.getKey();

                        planningSection.setPlanningId(planning.getId());

                        if (planningSection.getPosition() == null || planningSection.getPosition() < 0)
                            planningSection.setPosition(contadorPositionSesion);
                        planningSectionDao.insert(planningSection);

                        // TAB_MODE_WITHOUT_ACTIVITIES keeps the sections but skips all their
                        // activities.
                        if (!tabMode.equals(Constants.TAB_MODE_WITHOUT_ACTIVITIES)) {
                            List<Pair<PlanningSectionActivity, String>> lPlanningSectionActivity = entryPlanningSession.getValue();

                            buildPlanningSessionActivities(context, daoSession, planningSection, lPlanningSectionActivity, mapaGuidColumnaOriginalColumnaImportado);
                            planningSection.resetPlanningSectionActivityList();
                        }

                        contadorPositionSesion++;
                    }

                    planning.resetPlanningSectionList();

                    // A non-unit planning completes this event. Any earlier planning of the event
                    // is deleted and replaced, and the inner loop stops so the next planning goes
                    // to the next event.
                    if (!planningIsUnit) {
                        encontrado = true;

                        if (eventEntry.getPlanning() != null)
                            eventEntry.getPlanning().delete();

                        planning.setEventId(eventEntry.getId());
                        eventEntry.resetPlanningList();

                        // Las unidades acumuladas empiezan en la fecha de este evento
                        for(Planning p : lPlannings){
                            PlanningUnit pu = new PlanningUnit();
                            pu.setStartDate(eventEntry.getStartDate());
                            pu.setGroupId(eventEntry.getGroupId());
                            planningUnitDao.insert(pu);
                            p.setPlanningUnit(pu);
                            planningDao.update(p);
                        }

                        // Cleared so the next event starts a new run of units.
                        lPlannings.clear();
                    }else{
                        lPlannings.add(planning);
                    }

                    // Persists the event id and the unit links set after the insert.
                    planningDao.update(planning);
                }

                // Once the shared planning iterator is exhausted no later event can receive a
                // planning, so the outer loop ends.
                if (!itMapaPlanningAndListPlanningSessionAndListPlanningSectionActivity.hasNext()) {
                    iterarEventos = false;
                }
            }

            // Units that no later non-unit planning closed never received a start date and are
            // deleted before commit.
            if(lPlannings.size()>0){
                for(Planning p : lPlannings){
                    p.delete();
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Imports a JSON list of shared structures, each passed to importStructureToGroup in its own
     * transaction, and merges their guid maps; when two entries share a column guid, the later one
     * wins. In TAB_MODE_SINGLE every column goes into the tab titled by share_tab_import_recently,
     * which is found by title or created at the end of the group's tabs.
     */
    public static Map<String, ColumnConfig> importPlanningTabsStructure(Context context, String registro, Group group, Integer tabMode) {
        Map<String, ColumnConfig> mapaGuidColumnaOriginalColumnaImportado = new HashMap<>();

        Type type = new TypeToken<Map<String, Object>>(){}.getType();

        List<Object> importStructure = gson.fromJson(registro, List.class);

        Tab currentTab = null;
        if (tabMode.equals(Constants.TAB_MODE_SINGLE)) {
            String titleTab = context.getString(R.string.share_tab_import_recently);

            currentTab = group.findTabByTitle(titleTab);
            if (currentTab == null) {
                int maxPosition = Tab.getMaxPosition(group.getTabList());
                currentTab = Tab.createDefault();
                currentTab.setTitle(titleTab);
                currentTab.setGroup(group);
                currentTab.setPosition(maxPosition + 1);
                // Inserted right away, outside the per-structure transactions, so the tab stays
                // even if every import after it rolls back.
                currentTab.getDao(context).insert(currentTab);
            }
        }

        // Each element is serialized back to a string because importStructureToGroup takes JSON
        // text.
        for (Object importObject : importStructure) {
            String jsonImport = gson.toJson(importObject);

            Map<String, ColumnConfig> mapaGuidColumnaOriginalColumnaImportadoAperturas = importStructureToGroup(context, jsonImport, group, tabMode, currentTab);

            for (Map.Entry<String, ColumnConfig> entry : mapaGuidColumnaOriginalColumnaImportadoAperturas.entrySet()) {
                mapaGuidColumnaOriginalColumnaImportado.put(entry.getKey(), entry.getValue());
            }
        }

        return mapaGuidColumnaOriginalColumnaImportado;
    }

    /**
     * Reads a JSON list of plannings into unsaved copies, keyed in a LinkedHashMap so
     * buildPlanningSessions sees them in shared order. Units are dropped unless
     * seleccionarDetalleActividad is true. Sections and their activities are read only when
     * datosBasicos is true; otherwise each planning maps to an empty section map. Activities keep
     * the column guid they referenced so the later build can remap it.
     */
    public static Map<Planning, Map<PlanningSection, List<Pair<PlanningSectionActivity, String>>>> readPlanningStructure(String registro, boolean datosBasicos, boolean seleccionarDetalleActividad) {
        Map<Planning, Map<PlanningSection, List<Pair<PlanningSectionActivity, String>>>> mapaPlanningAndListPlanningSessionAndListPlanningSectionActivity;

        Type type = new TypeToken<Map<String, Object>>(){}.getType();

        List<Object> importStructure = gson.fromJson(registro, List.class);

        mapaPlanningAndListPlanningSessionAndListPlanningSectionActivity = new LinkedHashMap<>();

        for (Object importObject : importStructure) {
            String jsonImport = gson.toJson(importObject);
            Map<String, Object> forParsingMap = gson.fromJson(jsonImport, type);
            // Gson parses numbers in a Map<String, Object> as Double, hence the cast; an entry
            // counts as a unit only when is_unit is present and equals 1.
            boolean esUnidadDidactica = forParsingMap.get("is_unit")!=null && (double)forParsingMap.get("is_unit") == 1;

            if(!seleccionarDetalleActividad && esUnidadDidactica){
                continue;
            }

            Planning planningOriginal = gson.fromJson(jsonImport, Planning.class);
            Planning planningAgregado = new Planning();

            planningAgregado.updateFieldsFromEntity(planningOriginal);
            // The attached PlanningUnit is not saved here; buildPlanningSessions later sets a
            // saved unit on each unit planning it closes.
            if(esUnidadDidactica){
                planningAgregado.setPlanningUnit(new PlanningUnit());
            }

            // A HashMap, so section order is not preserved; see the position fallback in
            // buildPlanningSessions.
            Map<PlanningSection, List<Pair<PlanningSectionActivity, String>>> mapaAperturaAndListActividadAperturaAndGuidColumna = new HashMap<>();

            if (datosBasicos) {
                List<Object> importStructureSesion = new ArrayList<>();

                if(forParsingMap.containsKey("planningSections")){
                    importStructureSesion =  (List<Object>)forParsingMap.get("planningSections");
                }

                for (Object importObjectSesion : importStructureSesion) {
                    Map.Entry<PlanningSection, List<Pair<PlanningSectionActivity, String>>> entry = readPlanningSectionStructure(gson, importObjectSesion, datosBasicos);

                    mapaAperturaAndListActividadAperturaAndGuidColumna.put(entry.getKey(), entry.getValue());
                }
            }

            mapaPlanningAndListPlanningSessionAndListPlanningSectionActivity.put(planningAgregado, mapaAperturaAndListActividadAperturaAndGuidColumna);
        }

        return mapaPlanningAndListPlanningSessionAndListPlanningSectionActivity;
    }

    /**
     * Copies one shared activity into a new PlanningSectionActivity and pairs it with its
     * column_config_guid, or null when that key is absent. The guid still names the column as it
     * was in the shared structure; buildPlanningSessionActivities translates it through the import
     * map.
     */
    private static Pair<PlanningSectionActivity, String> readPlanningSectionActivityStructure(Gson gson, Object importObject, boolean importarDetalleActividadCompartida) {
        Type type = new TypeToken<Map<String, Object>>(){}.getType();

        String jsonImport;
        Map<String,Object> forParsingMap;
        PlanningSectionActivity planningSectionActivityOriginal;
        String guidColumna = null;
        Pair<PlanningSectionActivity, String> planningSectionActivityAndGuidColumna;
        PlanningSectionActivity planningSectionActivityAgregada;

        jsonImport = gson.toJson(importObject);
        forParsingMap = gson.fromJson(jsonImport, type);

        planningSectionActivityOriginal = gson.fromJson(jsonImport, PlanningSectionActivity.class);

        if (forParsingMap.containsKey("column_config_guid")) {
            guidColumna = (String)(forParsingMap.get("column_config_guid"));
        }
        planningSectionActivityAgregada = new PlanningSectionActivity();
        planningSectionActivityAgregada.updateFieldsFromEntity(planningSectionActivityOriginal);

        planningSectionActivityAndGuidColumna = new Pair <> (planningSectionActivityAgregada, guidColumna);
        return planningSectionActivityAndGuidColumna;
    }

    /**
     * Copies one shared section and its planningSectionActivities in listed order; a section
     * without that key yields an empty activity list.
     */
    private static Map.Entry<PlanningSection,List<Pair<PlanningSectionActivity, String>>> readPlanningSectionStructure(Gson gson, Object importObject, boolean importarDetalleActividadCompartida) {
        List<Pair<PlanningSectionActivity, String>> listPlanningSectionActivityAndGuidColumna = new ArrayList<Pair<PlanningSectionActivity, String>>();

        Type type = new TypeToken<Map<String, Object>>(){}.getType();
        String jsonImport;
        Map<String,Object> forParsingMap;

        jsonImport = gson.toJson(importObject);
        forParsingMap = gson.fromJson(jsonImport, type);

        PlanningSection planningSectionOriginal = gson.fromJson(jsonImport, PlanningSection.class);

        PlanningSection planningSectionAgregada = new PlanningSection();

        planningSectionAgregada.updateFieldsFromEntity(planningSectionOriginal);

        List<Object> importStructureActividadSesion = new ArrayList<>();
        if(forParsingMap.containsKey("planningSectionActivities")){
            importStructureActividadSesion =  (List<Object>)forParsingMap.get("planningSectionActivities");
        }

        for (Object importObjectActividadSesion : importStructureActividadSesion) {
            Pair<PlanningSectionActivity, String> planningSectionActivityAndGuidColumna = readPlanningSectionActivityStructure(gson, importObjectActividadSesion, importarDetalleActividadCompartida);

            listPlanningSectionActivityAndGuidColumna.add(planningSectionActivityAndGuidColumna);
        }

        return new AbstractMap.SimpleEntry<>(planningSectionAgregada, listPlanningSectionActivityAndGuidColumna);
    }

    /**
     * Parses a JSON list of holidays into new, unsaved Holiday copies for buildHolidayStructure;
     * nothing is written to the database.
     */
    public static List<Holiday> readHolidayStructure(Context context, String registro) {
        List<Holiday> lHolidays = new ArrayList<>();

        List<Object> importStructure = gson.fromJson(registro, List.class);

        for (Object importObject : importStructure) {
            String jsonImport = gson.toJson(importObject);

            Holiday holidayOriginal = gson.fromJson(jsonImport, Holiday.class);

            Holiday holidayAgregado = new Holiday();

            holidayAgregado.updateFieldsFromEntity(holidayOriginal);

            lHolidays.add(holidayAgregado);
        }

        return lHolidays;
    }

    /**
     * Inserts the given Holiday objects themselves, not copies. Unless skipUnebablingCalendar is
     * true, each holiday then calls deleteDeviceCalendarEvents and deleteEvents on every lesson
     * schedule of every group for its start and end dates, passing force to deleteEvents. The
     * calendar service and ordered group list are rebuilt for every holiday. All inserts share one
     * transaction that rolls back on any exception.
     */
    public static void buildHolidayStructure(Context context, List<Holiday> lHolidays, boolean skipUnebablingCalendar, boolean force) {
        DaoSession daoSession = ((AppCommons) context.getApplicationContext()).getDaoSession();
        SQLiteDatabase db = daoSession.getDatabase();

        HolidayDao holidayDao = daoSession.getHolidayDao();

        db.beginTransaction();

        try {
            for (Holiday holidayOriginal : lHolidays) {
                holidayDao.insert(holidayOriginal);

                if (!skipUnebablingCalendar) {
                    CalendarServiceExtended calendarService = new CalendarServiceExtended(context);

                    List<Group> lGroups = Group.getOrderedGroups(((AppCommons)context.getApplicationContext()).getDaoSession(), null, null, false);

                    for (Group group : lGroups) {
                        List<GroupLessons> lGroupLessons = group.getGroupLessonsList();

                        for (GroupLessons groupLessons : lGroupLessons) {
                            // Both calls use the holiday's own start and end dates.
                            groupLessons.deleteDeviceCalendarEvents(calendarService, holidayOriginal.getStartDate(), holidayOriginal.getEndDate());
                            groupLessons.deleteEvents(holidayOriginal.getStartDate(), holidayOriginal.getEndDate(), true, force);
                        }
                    }
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Parses and inserts holiday copies in one step, with no lesson or calendar cleanup, all in a
     * single transaction.
     */
    public static void importHolidayStructure(Context context, String registro) {
        DaoSession daoSession = ((AppCommons) context.getApplicationContext()).getDaoSession();
        SQLiteDatabase db = daoSession.getDatabase();

        db.beginTransaction();

        try {
            List<Object> importStructure = gson.fromJson(registro, List.class);

            HolidayDao holidayDao = daoSession.getHolidayDao();

            for (Object importObject : importStructure) {
                String jsonImport = gson.toJson(importObject);

                Holiday holidayOriginal = gson.fromJson(jsonImport, Holiday.class);

                Holiday holidayAgregado = new Holiday();

                holidayAgregado.updateFieldsFromEntity(holidayOriginal);

                holidayDao.insert(holidayAgregado);
            }

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Imports a JSON list of rubrics, each with rubricRows and rubricColumns whose rubricValues
     * name their row by rubric_row_guid. Returns the last rubric inserted, or null for an empty
     * list. Unlike the rubric import in importStructureToGroup, it links by id, skips values whose
     * row guid is unknown, and runs no look-alike check. On an exception the transaction rolls
     * back and the last assigned rubric is still returned.
     */
    public static Rubric importRubricStructure(DaoSession daoSession, String registro) {
        SQLiteDatabase db = daoSession.getDatabase();

        RubricDao rubricDao = daoSession.getRubricDao();
        RubricRowDao rubricRowDao = daoSession.getRubricRowDao();
        RubricColumnDao rubricColumnDao = daoSession.getRubricColumnDao();
        RubricValueDao rubricValueDao = daoSession.getRubricValueDao();

        Rubric rubricOriginal = null;

        db.beginTransaction();

        try {
            Type type = new TypeToken<Map<String, Object>>(){}.getType();

            List<Object> importStructure = gson.fromJson(registro, List.class);

            for (Object importObject : importStructure) {
                String jsonImport = gson.toJson(importObject);
                Map<String, Object> importMap = gson.fromJson(jsonImport, type);

                Rubric rubric = gson.fromJson(jsonImport, Rubric.class);

                // All rubrics are queried on each pass so each new rubric lands after the one
                // inserted before it: with a current maximum of 2, three shared rubrics get 3, 4
                // and 5.
                ArrayList<Rubric> lRubricsQueryBuilder = new ArrayList<>(rubricDao.queryBuilder().build().list());
                rubricOriginal = new Rubric();

                rubricOriginal.updateFieldsFromEntity(rubric);
                rubricOriginal.setPosition(Rubric.getMaxPosition(lRubricsQueryBuilder) + 1);

                rubricDao.insert(rubricOriginal);

                List<Object> importStructureRows = new ArrayList<>();
                List<Object> importStructureColumns = new ArrayList<>();

                if (importMap.containsKey("rubricRows")) {
                    importStructureRows = (List<Object>)importMap.get("rubricRows");
                }

                if (importMap.containsKey("rubricColumns")) {
                    importStructureColumns = (List<Object>)importMap.get("rubricColumns");
                }

                Map<String, RubricRow> lGuidRubricRow = new HashMap<>();

                for (Object importObjectRubricRow : importStructureRows) {
                    String jsonImportRubricRow = gson.toJson(importObjectRubricRow);
                    Map<String, Object> importMapRubricRow = gson.fromJson(jsonImportRubricRow, type);
                    RubricRow rubricRow = gson.fromJson(jsonImportRubricRow, RubricRow.class);

                    RubricRow rubricRowOriginal = new RubricRow();
                    rubricRowOriginal.updateFieldsFromEntity(rubricRow);
                    // Linked by id, which the rubric insert above has just assigned.
                    rubricRowOriginal.setRubricId(rubricOriginal.getId());

                    rubricRowDao.insert(rubricRowOriginal);

                    lGuidRubricRow.put(rubricRow.getGuid(), rubricRowOriginal);
                }

                for (Object importObjectRubricColumn : importStructureColumns) {
                    String jsonImportRubricColumn = gson.toJson(importObjectRubricColumn);
                    Map<String, Object> importMapRubricColumn = gson.fromJson(jsonImportRubricColumn, type);
                    RubricColumn rubricColumn = gson.fromJson(jsonImportRubricColumn, RubricColumn.class);

                    RubricColumn rubricColumnOriginal = new  RubricColumn();
                    rubricColumnOriginal.updateFieldsFromEntity(rubricColumn);
                    rubricColumnOriginal.setRubricId(rubricOriginal.getId());

                    rubricColumnDao.insert(rubricColumnOriginal);

                    List<Object> importStructureValues = new ArrayList<>();

                    if (importMapRubricColumn.containsKey("rubricValues")) {
                        importStructureValues = (List<Object>)importMapRubricColumn.get("rubricValues");
                    }

                    for (Object importObjectRubricValue : importStructureValues) {
                        String jsonImportRubricValue = gson.toJson(importObjectRubricValue);
                        Map<String, Object> importMapRubricValue = gson.fromJson(jsonImportRubricValue, type);
                        RubricValue rubricValue = gson.fromJson(jsonImportRubricValue, RubricValue.class);

                        // Values whose row was not imported are skipped rather than stored without
                        // a row.
                        if (lGuidRubricRow.containsKey(rubricValue.getRubricRowGuid())) {
                            RubricRow rubricRow = lGuidRubricRow.get(rubricValue.getRubricRowGuid());

                            RubricValue rubricValueOriginal = new RubricValue();
                            rubricValueOriginal.updateFieldsFromEntity(rubricValue);
                            rubricValueOriginal.setRubricRowId(rubricRow.getId());
                            rubricValueOriginal.setRubricColumnId(rubricColumnOriginal.getId());

                            rubricValueDao.insert(rubricValueOriginal);
                        }
                    }
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return rubricOriginal;
    }

    /**
     * Serializes the selected tabs, each with only its selected columns, into the JSON that
     * importStructureToGroup reads. Keys tying entities to their owner or to sync state are
     * removed, and links are replaced by guids (parent_column_config_guid, mark_type_guid,
     * rubric_guid, rubric_row_guid) so the import can rebuild them. Mark types and rubrics are
     * gathered from the columns once per column that uses them, so one used by three columns
     * appears three times.
     */
    public static String parseGroupForShare(DaoSession daoSession, ArrayList<TabListItem> lTabListItemSelected) {
        ArrayList<MarkType> lMarkType_Parsear = new ArrayList<>();
        ArrayList<Rubric> lRubric_Parsear = new ArrayList<>();

        ArrayList<Map<String, Object>> lTabMap = new ArrayList<>();
        ArrayList<Map<String, Object>> lMarkTypesMap = new ArrayList<>();
        ArrayList<Map<String, Object>> lRubricMap = new ArrayList<>();

        // Configured with the same settings as the static gson field.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(Date.class, new SynchronizationManager.DateSerializer())
                .registerTypeAdapter(NonUTCDate.class, new SynchronizationManager.NonUTCDateSerializer())
                .registerTypeAdapter(Boolean.class, new SynchronizationManager.BooleanSerializer())
                .setExclusionStrategies(new SynchronizationManager.RelationsExclusionStrategy())
                .create();

        Type type = new TypeToken<Map<String, Object>>(){}.getType();

        for (TabListItem tabListItem : lTabListItemSelected) {
            // Parsear Tab sin referencias al grupo
            String jsonTab = gson.toJson(tabListItem.getTab());
            Map<String, Object> tabMap = gson.fromJson(jsonTab, type);

            // Group and sync fields are dropped so the tab can be attached to another group.
            tabMap.remove("updated_at");
            tabMap.remove("deleted");
            tabMap.remove("group_guid");
            tabMap.remove("group__resolved_key");

            // Parsear todas las columnas de la Tab
            ArrayList<Map<String, Object>> lColumnConfigMap = new ArrayList<>();

            for (ColumnConfigListItem columnConfigListItem : tabListItem.getSelectedColumnConfigListItemList()) {
                ColumnConfig columnConfig = columnConfigListItem.getColumnConfig();

                String jsonColumnConfig = gson.toJson(columnConfig);
                Map<String, Object> columnConfigMap = gson.fromJson(jsonColumnConfig, type);

                // A category column's formula is rebuilt from its selected children only, so it
                // does not reference columns left out of the share.
                if (columnConfig.isCategoryColumn()) {
                    String formulaCategory = getCategoryColumnFormula(columnConfig, tabListItem);

                    columnConfigMap.put("formula", formulaCategory);
                }

                // The parent is sent by guid; on import it resolves only if the parent column is
                // shared earlier in the same structure.
                ColumnConfig parentColumnConfig = columnConfig.getParentColumnConfig();
                if (parentColumnConfig != null) {
                    columnConfigMap.put("parent_column_config_guid", parentColumnConfig.getGuid());
                }

                // For EdQuizz columns the quiz link is not shared.
                if (columnConfig.isEdQuizz()) {
                    columnConfigMap.remove("quiz_guid");
                }

                columnConfigMap.remove("updated_at");
                columnConfigMap.remove("deleted");
                columnConfigMap.remove("tab_guid");
                columnConfigMap.remove("tab_id");
                columnConfigMap.remove("tab__resolved_key");
                columnConfigMap.remove("mark_type__resolved_key");
                columnConfigMap.remove("calculated_column_config_formula_children");

                if (columnConfig.getMarkType() != null) {
                    columnConfigMap.put("mark_type_guid", columnConfig.getMarkType().getGuid());
                }

                if (columnConfig.getRubric() != null) {
                    columnConfigMap.put("rubric_guid", columnConfig.getRubric().getGuid());
                }

                // A non-calculated positive/negative column with no interval gets 1.0, so the
                // shared map always carries an interval for it.
                if (!columnConfig.isCalculated() && columnConfig.getMarkType() != null && columnConfig.getMarkType().getType() == MarkType.MARK_TYPE_POSITIVENEGATIVE_TYPE && columnConfig.getPositiveNegativeInterval() == null) {
                    columnConfigMap.put("positive_negative_interval", 1.0);
                }

                // Parsear todos los rangos de color de la columna
                ArrayList<Map<String, Object>> lColorRangeMap = new ArrayList<>();

                for (ColorRange colorRange : columnConfig.getColorRangeList()) {
                    String jsonColorRange = gson.toJson(colorRange);
                    Map<String, Object> colorRangeMap = gson.fromJson(jsonColorRange, type);

                    colorRangeMap.remove("updated_at");
                    colorRangeMap.remove("deleted");
                    colorRangeMap.remove("column_config_guid");
                    colorRangeMap.remove("column_config_id");
                    colorRangeMap.remove("mark_type_guid");
                    colorRangeMap.remove("mark_type_id");

                    lColorRangeMap.add(colorRangeMap);
                }

                columnConfigMap.put("colorRanges", lColorRangeMap);

                // Parsear todos los rangos de valor de la columna
                ArrayList<Map<String, Object>> lValueRangeMap = new ArrayList<>();

                for (ValueRange valueRange : columnConfig.getValueRangeList()) {
                    String jsonValueRange = gson.toJson(valueRange);
                    Map<String, Object> valueRangeMap = gson.fromJson(jsonValueRange, type);

                    valueRangeMap.remove("updated_at");
                    valueRangeMap.remove("deleted");
                    valueRangeMap.remove("column_config_guid");
                    valueRangeMap.remove("column_config_id");
                    valueRangeMap.remove("conditional_value_guid");
                    valueRangeMap.remove("conditional_value_id");

                    lValueRangeMap.add(valueRangeMap);
                }

                columnConfigMap.put("valueRanges", lValueRangeMap);

                lColumnConfigMap.add(columnConfigMap);

                // Not de-duplicated: each using column adds the mark type or rubric again.
                if (columnConfig.getMarkType() != null)
                    lMarkType_Parsear.add(columnConfig.getMarkType());

                if (columnConfig.getRubric() != null)
                    lRubric_Parsear.add(columnConfig.getRubric());
            }

            tabMap.put("columnConfigs", lColumnConfigMap);

            lTabMap.add(tabMap);
        }

        // Parsear todos los tipos de nota de las columnas
        for (MarkType markType : lMarkType_Parsear) {
            // parseForShare builds the mark type map; importMarkTypeStructure reads colorRanges
            // and markTypeValues lists from it.
            Map<String, Object> markTypeMap = markType.parseForShare(gson, null);

            lMarkTypesMap.add(markTypeMap);
        }

        // Parsear todas las rubricas de las columnas
        for (Rubric rubric : lRubric_Parsear) {
            String jsonRubric = gson.toJson(rubric);
            Map<String, Object> rubricMap = gson.fromJson(jsonRubric, type);

            rubricMap.remove("updated_at");
            rubricMap.remove("deleted");
            // role is removed along with the sync fields, so it is not shared.
            rubricMap.remove("role");

            // detalle de Rúbrica parseada
            // colunmas
            ArrayList<Map<String, Object>> lRubricColumnMap = new ArrayList<>();

            for (RubricColumn rubricColumn : rubric.getRubricColumnList()) {
                String jsonRubricColumn = gson.toJson(rubricColumn);
                Map<String, Object> rubricColumnMap = gson.fromJson(jsonRubricColumn, type);

                rubricColumnMap.remove("updated_at");
                rubricColumnMap.remove("deleted");
                rubricColumnMap.remove("rubric_guid");
                rubricColumnMap.remove("rubric_id");

                // valores de las columnas
                ArrayList<Map<String, Object>> lRubricValueMap = new ArrayList<>();

                for (RubricValue rubricValue : rubricColumn.getRubricValueList()) {
                    String jsonRubricValue = gson.toJson(rubricValue);
                    Map<String, Object> rubricValueMap = gson.fromJson(jsonRubricValue, type);

                    rubricValueMap.remove("updated_at");
                    rubricValueMap.remove("deleted");
                    // Both guids are written explicitly so the import can find the value's new row
                    // through rubric_row_guid.
                    rubricValueMap.put("rubric_column_guid", rubricColumn.getGuid());
                    rubricValueMap.put("rubric_row_guid", rubricValue.getRubricRow().getGuid());

                    lRubricValueMap.add(rubricValueMap);
                }

                rubricColumnMap.put("rubricValues", lRubricValueMap);

                lRubricColumnMap.add(rubricColumnMap);
            }

            rubricMap.put("rubricColumns", lRubricColumnMap);

            // filas
            ArrayList<Map<String, Object>> lRubricRowMap = new ArrayList<>();

            for (RubricRow rubricRow : rubric.getRubricRowList()) {
                String jsonRubricRow = gson.toJson(rubricRow);
                Map<String, Object> rubricRowMap = gson.fromJson(jsonRubricRow, type);

                rubricRowMap.remove("updated_at");
                rubricRowMap.remove("deleted");
                rubricRowMap.remove("rubric_guid");
                rubricRowMap.remove("rubric_id");

                lRubricRowMap.add(rubricRowMap);
            }

            rubricMap.put("rubricRows", lRubricRowMap);

            lRubricMap.add(rubricMap);
        }

        // Estructura final a compartir
        Map<String, Object> structureForShareMap = new HashMap<>();
        // These three keys are the ones importStructureToGroup looks up.
        structureForShareMap.put("tabs", lTabMap);
        structureForShareMap.put("markTypes", lMarkTypesMap);
        structureForShareMap.put("rubrics", lRubricMap);

        return gson.toJson(structureForShareMap);
    }

    /**
     * Builds a category column's formula from those of its sorted children that are also selected
     * in the same tab, matched by id, keeping the sorted order. Example: children A, B and C with
     * only A and C selected give the formula built from [A, C].
     */
    private static String getCategoryColumnFormula(ColumnConfig columnConfig, TabListItem tabListItem) {
        String formula;

        final ColumnConfig cColumnConfig = columnConfig;
        List<ColumnConfig> lColumnConfigsChildrenSortedFilted;

        List<ColumnConfigListItem> lColumnConfigSortedChildrenInTab;
        List<ColumnConfigListItem> lColumnConfigSortedChildrenInTab2;

        lColumnConfigSortedChildrenInTab = new ArrayList<>();
        lColumnConfigsChildrenSortedFilted = new ArrayList<>();

        for (ColumnConfig columnConfigChildrenSorted : columnConfig.getSortedColumnConfigChildren()) {
            final ColumnConfig cColumnConfigChildrenSorted = columnConfigChildrenSorted;

            Optional ocColumnConfigListItemInTab = Iterables.tryFind(tabListItem.getSelectedColumnConfigListItemList(), new Predicate<ColumnConfigListItem>() {
                @Override
                public boolean apply(ColumnConfigListItem input) {
                    return input.getId().equals(cColumnConfigChildrenSorted.getId());
                }
            });

            if (ocColumnConfigListItemInTab.isPresent()) {
                ColumnConfigListItem columnConfigListItem = (ColumnConfigListItem)ocColumnConfigListItemInTab.get();

                lColumnConfigSortedChildrenInTab.add(columnConfigListItem);
            }
        }

        lColumnConfigSortedChildrenInTab2 = lColumnConfigSortedChildrenInTab;

        // transform returns a lazy view; addAll copies it into the list passed to
        // getCategoryColumnFormulaWithChildren.
        lColumnConfigsChildrenSortedFilted.addAll(Collections2.transform(lColumnConfigSortedChildrenInTab2, new Function<ColumnConfigListItem, ColumnConfig>() {
            @Override
            public ColumnConfig apply(ColumnConfigListItem input) {
                return input.getColumnConfig();
            }
        }));

        formula = columnConfig.getCategoryColumnFormulaWithChildren(lColumnConfigsChildrenSortedFilted);

        return formula;
    }

    /**
     * Inserts a copy of one shared mark type with its color ranges and values, and records the
     * shared guid in mapaGuidMarkType. If MarkType.getMarkTypeLike then finds an existing match,
     * the guid is mapped to that match and the new copy is hard-deleted. markTypeObject must be a
     * Gson LinkedTreeMap holding colorRanges and markTypeValues lists. Opens no transaction of its
     * own; importStructureToGroup calls it inside one.
     */
    public static MarkType importMarkTypeStructure(DaoSession daoSession, HashMap<String,MarkType> mapaGuidMarkType, Map<String, Object> markTypeObject) {
        MarkTypeDao markTypeDao = daoSession.getMarkTypeDao();
        ColorRangeDao colorRangeDao = daoSession.getColorRangeDao();
        MarkTypeValueDao markTypeValueDao = daoSession.getMarkTypeValueDao();

        String jsonMarkType = gson.toJson(markTypeObject);
        MarkType markType = gson.fromJson(jsonMarkType, MarkType.class);

        MarkType markTypeOriginal = new MarkType();
        markTypeOriginal.updateFieldsFromEntity(markType);

        markTypeDao.insert(markTypeOriginal);
        mapaGuidMarkType.put(markType.getGuid(), markTypeOriginal);

        // The cast fails for any other Map implementation, such as a HashMap built by hand.
        LinkedTreeMap markTypeMap = (LinkedTreeMap) markTypeObject;

        ArrayList<HashMap<String, Object>> colorRangeStructure = (ArrayList<HashMap<String, Object>>) markTypeMap.get("colorRanges");

        // Crear los rangos de color del tipo de nota original
        for (Object colorRangeObject : colorRangeStructure) {
            String jsonColorRange = gson.toJson(colorRangeObject);
            ColorRange colorRange = gson.fromJson(jsonColorRange, ColorRange.class);

            ColorRange colorRangeAgregado = new ColorRange();
            colorRangeAgregado.updateFieldsFromEntity(colorRange);

            // Color ranges here belong to the mark type, not to a column.
            colorRangeAgregado.setMarkType(markTypeOriginal);
            colorRangeDao.insert(colorRangeAgregado);
        }

        // Crear los valores de nota del tipo de nota original
        ArrayList<HashMap<String, Object>> markTypeValues = (ArrayList<HashMap<String, Object>>) markTypeMap.get("markTypeValues");

        for (Object markTypeValueObject : markTypeValues) {
            String jsonMarkTypeValue = gson.toJson(markTypeValueObject);
            MarkTypeValue markTypeValue = gson.fromJson(jsonMarkTypeValue, MarkTypeValue.class);

            MarkTypeValue markTypeValueOriginal = new MarkTypeValue();
            markTypeValueOriginal.updateFieldsFromEntity(markTypeValue);

            markTypeValueOriginal.setMarkType(markTypeOriginal);
            markTypeValueDao.insert(markTypeValueOriginal);
        }

        // Runs only after the color ranges and values are inserted, so the match is sought against
        // the fully built copy.
        MarkType markTypeSimilar = MarkType.getMarkTypeLike(daoSession, markTypeOriginal);
        if (markTypeSimilar != null) {
            mapaGuidMarkType.put(markType.getGuid(), markTypeSimilar);
            markTypeOriginal.hardDelete();
        }

        // Returned even when hard-deleted above; columns are linked through mapaGuidMarkType, not
        // through this return value.
        return markTypeOriginal;
    }
}
