package com.melsavik.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.melsavik.adapter.ColumnConfigFxListItem;
import com.melsavik.domain.AppCommons;
import com.melsavik.helper.ShareStructureHelper;
import com.melsavik.synchronization.Shareable;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.gson.Gson;

import de.congrace.exp4j.ExpressionBuilder;
import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.QueryBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ColumnConfig extends AdditioSuperClass<ColumnConfig> implements Serializable, Shareable<ColumnConfig> {

  private transient DaoSession daoSession;

  private MarkType markType;

  /**
   * Rúbrica asociada a la columna de evaluación
   */
  private Rubric rubric;

  /**
   * Inserts columnConfig right after this column in this tab, under the same parent, then
   * renumbers the tab's non-deleted columns from 0.
   */
  public ColumnConfig insertColumnConfig(ColumnConfig columnConfig) {

    columnConfig.setTabId(getTabId());
    columnConfig.setTab(getTab());
    columnConfig.setHidden(false);

    ArrayList<ColumnConfig> columnConfigList = new ArrayList<ColumnConfig>();
    ColumnConfig afterColumnConfig = this;

    for (ColumnConfig column : getTab().getAllColumnConfigList()) {
      if (column.getDeleted() != null && column.getDeleted() == 0) {
        column.resetColumnValueList();
        columnConfigList.add(column);
      }
    }

    getTab().resetColumnConfigList();


    // If this column is not among the non-deleted columns, the new column is saved but left out of
    // the renumbering.
    Integer position = columnConfigList.indexOf(afterColumnConfig);

    if (position >= 0) {
      if (position + 1 < columnConfigList.size()) {
        columnConfigList.add(position + 1, columnConfig);
      } else {
        columnConfigList.add(columnConfig);
      }
    }

    //mantengo el parentColumnConfigId
    columnConfig.setParentColumnConfig(this.getParentColumnConfig());
    // Inserted before renumbering so the new column has a row for update() to write its position
    // to.
    columnConfig.insertOrUpdate(daoSession);

    position = 0;
    for (ColumnConfig column : columnConfigList) {
      column.setPosition(position);
      column.update();
      ++position;
    }

    // Values are created only once the column and its position are stored.
    columnConfig.createRelatedColumnValues(daoSession);

    return columnConfig;
  }

  public static ColumnConfig createCopyFromColumnConfig(Context context, Tab targetTab, ColumnConfig previousColumnConfig, ColumnConfig columnConfig, Boolean isCopy, boolean setDefaultGroup) {

    DaoSession daoSession = ((AppCommons) context.getApplicationContext()).getDaoSession();
    Group targetGroup = targetTab.getGroup();
    Group sourceGroup = columnConfig.getTab().getGroup();

    SQLiteDatabase db = daoSession.getDatabase();
    db.beginTransaction();
    ColumnConfig newColumnConfig = null;

    try {
      ArrayList<ColumnConfig> columnConfigList = new ArrayList<ColumnConfig>();

      for (ColumnConfig column : targetTab.getAllColumnConfigList()) {
        column.resetColumnValueList();
        if (column.getDeleted() != null && column.getDeleted() == 0) {
          columnConfigList.add(column);
        }
      }

      targetTab.resetColumnConfigList();

      ColumnConfig afterColumnConfig = previousColumnConfig;
      Integer position = columnConfigList.indexOf(afterColumnConfig);

      List<ColumnConfig> columnsConfig = new ArrayList<>();

      columnsConfig.addAll(innerCreateCopyFromColumnConfig(daoSession, targetGroup, targetTab, sourceGroup, columnConfig, isCopy, setDefaultGroup, previousColumnConfig.getParentColumnConfig()));


      // The copies are placed under the same parent, so the parent's category formula and every
      // column that depends on it are rebuilt.
      ColumnConfig parentColumnConfig = previousColumnConfig.getParentColumnConfig();
      if (parentColumnConfig != null) {
        parentColumnConfig.updateCategoryColumnFormula();
        parentColumnConfig.update();
        parentColumnConfig.updateColumnValuesForcingRecalculation();
        parentColumnConfig.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
      }

      previousColumnConfig.resetColumnConfigList();

      if (columnsConfig.size() > 0) {
        newColumnConfig = columnsConfig.get(0);

        if (position >= 0) {
          position++;
          // Copies go after the previous column and all of its children, so they never split that
          // column's subtree.
          int childrenCount = getChildrenCount(previousColumnConfig);

          if (position + childrenCount < columnConfigList.size()) {

            // Inserting the reversed list one by one at the same index leaves the copies in their
            // original order, e.g. A,B,C inserted as C,B,A at index 5 ends as A,B,C. Reversing
            // back keeps get(0) and the dependents update on the original order.
            Collections.reverse(columnsConfig);
            for (ColumnConfig column : columnsConfig) {
              columnConfigList.add(position + childrenCount, column);
            }
            Collections.reverse(columnsConfig);
          } else {
            columnConfigList.addAll(columnsConfig);

          }

        }

        // Recalculated only when the copy stays in the source group.
        if (columnConfig.getFormula() != null && sourceGroup.equals(targetGroup)) {
          newColumnConfig.update();
          newColumnConfig.updateColumnValuesForcingRecalculation();
        }

        // Positions are rewritten as 0..n-1 over the non-deleted columns; if the previous column
        // was not found, the copies are not in the list and keep the positions they were created
        // with.
        position = 0;
        for (ColumnConfig column : columnConfigList) {
          column.setPosition(position);
          daoSession.getColumnConfigDao().update(column);
          ++position;
        }

        daoSession.getTabDao().update(targetTab);

        updateDependentsStandardSkillsColumns(targetGroup, columnsConfig);


      } else {
        newColumnConfig = null;
      }

      // Any exception is printed and the whole transaction rolls back.
      db.setTransactionSuccessful();
    } catch (Exception e) {

      e.printStackTrace();
    } finally {

      db.endTransaction();
    }

    return newColumnConfig;
  }

  public static ColumnConfig createLinkFromColumnConfig(Context context, Tab targetTab, ColumnConfig selectedColumnConfig, ColumnConfig columnConfig) {

    DaoSession daoSession = ((AppCommons) context.getApplicationContext()).getDaoSession();
    ColumnConfig newColumnConfig = null;
    SQLiteDatabase db = daoSession.getDatabase();
    db.beginTransaction();
    try {
      ArrayList<ColumnConfig> columnConfigList = new ArrayList<ColumnConfig>();

      for (ColumnConfig column : targetTab.getAllColumnConfigList()) {
        column.resetColumnValueList();
        if (column.getDeleted() != null && column.getDeleted() == 0) {
          columnConfigList.add(column);
        }
      }

      targetTab.resetColumnConfigList();

      // The link goes right after selectedColumnConfig; if that column is not found, the link is
      // saved but not renumbered.
      int position = columnConfigList.indexOf(selectedColumnConfig);
      newColumnConfig = innerCreateLinkFromColumnConfig(daoSession, targetTab, selectedColumnConfig, columnConfig);

      if (position >= 0) {
        position = position + 1;

        if (position < columnConfigList.size()) {
          columnConfigList.add(position, newColumnConfig);
        } else {
          columnConfigList.add(newColumnConfig);
        }
      }

      int posicion = 0;
      for (ColumnConfig column : columnConfigList) {
        column.setPosition(posicion);
        daoSession.getColumnConfigDao().update(column);
        posicion++;
      }

      daoSession.getTabDao().update(targetTab);
      // Values are recalculated only after all positions and the tab are written.
      newColumnConfig.updateColumnValuesForcingRecalculation();

      db.setTransactionSuccessful();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      db.endTransaction();
    }
    return newColumnConfig;
  }

  /**
   * Only for groups migrated to 6.0. Gathers every skill and standard touched by the copied
   * columns, directly, through a standard's skills, or through rubric rows, and recalculates each
   * group column tied to one of them.
   */
  private static void updateDependentsStandardSkillsColumns(Group targetGroup, List<ColumnConfig> columnsConfig) {

    if (targetGroup.isMigrated_6_0()) {
      // LinkedHashSet drops duplicates so each dependent column is recalculated once, in discovery
      // order.
      LinkedHashSet<Standard> standardList = new LinkedHashSet<>();
      LinkedHashSet<Skill> skillList = new LinkedHashSet<>();
      // Buscar todos los estándares y habilidades relacionadas con la columna.
      for (ColumnConfig columnConfig : columnsConfig) {
        skillList.addAll(Collections2.transform(columnConfig.getColumnConfigSkillList(), new Function<ColumnConfigSkill, Skill>() {
          @Override
          public Skill apply(ColumnConfigSkill input) {
            return input.getSkill();
          }
        }));

        Collection<Standard> standards = Collections2.transform(columnConfig.getColumnConfigStandardList(), new Function<ColumnConfigStandard, Standard>() {
          @Override
          public Standard apply(ColumnConfigStandard input) {
            return input.getStandard();
          }
        });
        standardList.addAll(standards);
        for (Collection<Skill> skills : Collections2.transform(standards, new Function<Standard, Collection<Skill>>() {
          @Override
          public Collection<Skill> apply(Standard input) {
            return Collections2.transform(input.getStandardSkillList(), new Function<StandardSkill, Skill>() {
              @Override
              public Skill apply(StandardSkill input) {
                return input.getSkill();
              }
            });
          }
        })) {

          skillList.addAll(skills);
        }

        if (columnConfig.isRubricColumn()) {
          for (RubricRow rubricRow : columnConfig.getRubric().getRubricRowList()) {
            skillList.addAll(Collections2.transform(rubricRow.getRubricRowSkillList(), new Function<RubricRowSkill, Skill>() {
              @Override
              public Skill apply(RubricRowSkill input) {
                return input.getSkill();
              }
            }));

            Collection<Standard> rubricRowStandards = Collections2.transform(rubricRow.getRubricRowStandardList(), new Function<RubricRowStandard, Standard>() {
              @Override
              public Standard apply(RubricRowStandard input) {
                return input.getStandard();
              }
            });

            standardList.addAll(rubricRowStandards);

            for (Collection<Skill> skills : Collections2.transform(rubricRowStandards, new Function<Standard, Collection<Skill>>() {
              @Override
              public Collection<Skill> apply(Standard input) {
                return Collections2.transform(input.getStandardSkillList(), new Function<StandardSkill, Skill>() {
                  @Override
                  public Skill apply(StandardSkill input) {
                    return input.getSkill();
                  }
                });
              }
            })) {

              skillList.addAll(skills);
            }
          }
        }
      }

      // Buscar en grupoStandardList, grupoSkillList si tienen columnas relacionadas
      LinkedHashSet<ColumnConfig> columnConfigWithStandardSkillDependents = new LinkedHashSet<>();

      for (Standard standard : standardList) {
        for (GroupStandard groupStandard : targetGroup.getGroupStandardList()) {
          if (groupStandard.getStandardId() == standard.getId() && groupStandard.getColumnConfig() != null) {
            columnConfigWithStandardSkillDependents.add(groupStandard.getColumnConfig());
          }
        }

        for (StandardSkill standardSkill : standard.getStandardSkillList()) {
          skillList.add(standardSkill.getSkill());
        }
      }

      for (Skill skill : skillList) {
        for (GroupSkill groupSkill : targetGroup.getGroupSkillList()) {
          if (groupSkill.getSkillId() == skill.getId() && groupSkill.getColumnConfig() != null) {
            columnConfigWithStandardSkillDependents.add(groupSkill.getColumnConfig());
          }
        }
      }

      // Actualizar las columnas calculadas cuyas columnas dependientes son las que se han copiado.
      for (ColumnConfig dependentCol : columnConfigWithStandardSkillDependents) {
        dependentCol.updateColumnValuesForcingRecalculation();
      }
    }
  }

  /**
   * Copies each student's value from columnConfig in another group, matching students by
   * case-insensitive name and surname or by the same id; the first source student that matches
   * wins.
   */
  private void createColumnValuesMatchingStudents(ColumnConfig columnConfig) {
    createRelatedColumnValues(daoSession);
    Group targetGroup = getTab().getGroup();
    Group sourceGroup = columnConfig.getTab().getGroup();


    for (StudentGroup targetStudentGroup : targetGroup.getStudentGroupList()) {
      Student studentGroup = targetStudentGroup.getStudent();

      Student student = null;

      for (StudentGroup sourceStudentGroup : sourceGroup.getStudentGroupList()) {
        student = sourceStudentGroup.getStudent();
        if ((studentGroup.getName().toLowerCase().equals(student.getName().toLowerCase()) && studentGroup.getSurname().toLowerCase().equals(student.getSurname().toLowerCase()))
                || studentGroup.getId().equals(student.getId())) {
          break;
        }
        student = null;
      }

      if (student != null) {
        StudentGroup sourceStudentGroup = null;

        // No break here, so the last StudentGroup with that student id is used.
        for (StudentGroup columnConfigStudentGroup : sourceGroup.getStudentGroupList()) {
          if (columnConfigStudentGroup.getStudentId() == student.getId()) {
            sourceStudentGroup = columnConfigStudentGroup;
          }
        }

        if (sourceStudentGroup != null) {
          ColumnValue sourceColumnValue = columnConfig.getColumnValueByStudentGroup(sourceStudentGroup);
          ColumnValue targetColumnValue = getColumnValueByStudentGroup(targetStudentGroup);

          targetColumnValue.updateFieldsFromEntity(sourceColumnValue);
          targetColumnValue.update();

          // Rubric marks are inserted as new rows tied to the target value rather than moved.
          for (RubricMark rubricMark : sourceColumnValue.getRubricMarkList()) {
            RubricMark newRubricMark = new RubricMark();
            newRubricMark.updateFieldsFromEntity(rubricMark);
            newRubricMark.setRubricValue(rubricMark.getRubricValue());
            newRubricMark.setColumnValue(targetColumnValue);
            newRubricMark.insertOrUpdate(daoSession);
          }
        }

      }
    }

  }

  private void addColumnValues(List<ColumnValue> columnValueMigrationList) {

    for (ColumnValue columnValue : columnValueMigrationList) {

      ColumnValue newColumnValue = columnValue.clone();
      newColumnValue.setColumnConfig(this);

      daoSession.getColumnValueDao().insert(newColumnValue);

      // Rubric marks are copied only when the source value's column has a rubric.
      if (columnValue.getColumnConfig().getRubricId() != null) {
        for (RubricMark rubricMark : columnValue.getRubricMarkList()) {
          RubricMark newRubricMark = rubricMark.clone();
          newRubricMark.setColumnValue(newColumnValue);
          daoSession.getRubricMarkDao().insert(newRubricMark);
        }
      }
    }

  }

  /**
   * No filter on the deleted flag, so deleted columns that use markType are returned as well.
   */
  public static ArrayList<ColumnConfig> getAllUsingMarkType(final DaoSession daoSession, final MarkType markType) {
    if (daoSession == null) {
      throw new DaoException("Entity is detached from DAO context");
    } else {

      QueryBuilder<ColumnConfig> qb = daoSession.getColumnConfigDao().queryBuilder();
      qb.where(ColumnConfigDao.Properties.MarkTypeId.eq(markType.getId()));

      return new ArrayList<ColumnConfig>(qb.list());
    }
  }

  /**
   * Returns an unsaved clone for columnTab. Outside unassigned groups (role 0), mark types and
   * rubrics with a non-zero role are swapped for a matching local one, imported when none exists.
   */
  private static ColumnConfig createColumnConfigCopy(DaoSession daoSession, ColumnConfig columnConfig, Tab columnTab) {

    ColumnConfig newColumnConfig = null;
    MarkTypeDao markTypeDao = daoSession.getMarkTypeDao();

    newColumnConfig = columnConfig.clone();

    Group oldGroup = columnConfig.getTab().getGroup();
    boolean oldGroupIsUnassigned = oldGroup.getRole() != null && oldGroup.getRole() == 0;


    if (!oldGroupIsUnassigned) {
      Gson gson = ShareStructureHelper.gson;
      MarkType markType = columnConfig.getMarkType();

      if (markType != null && markType.getRole() != null && markType.getRole() != 0) {

        MarkType usedMarkType = null;

        // A defaultTypeIdentifier of 0 marks a custom mark type, matched by content; the others
        // are looked up by their identifier.
        if (markType.getDefaultTypeIdentifier() == 0) {
          usedMarkType = MarkType.getMarkTypeLike(daoSession, markType);

          if (usedMarkType == null) {
            Map<String, Object> markTypeMap = markType.parseForShare(gson, null);
            usedMarkType = ShareStructureHelper.importMarkTypeStructure(daoSession, new HashMap<>(), markTypeMap);
            ArrayList<MarkType> markTypeAll = new ArrayList<>(markTypeDao.queryBuilder().build().list());
            Integer maxPosition = MarkType.getMaxPosition(markTypeAll);
            // An imported mark type goes after every existing one.
            usedMarkType.setPosition(maxPosition + 1);
            markTypeDao.update(usedMarkType);
          }

        } else {
          usedMarkType = MarkType.getByDefaultTypeIdentifier(daoSession, markType.getDefaultTypeIdentifier());
        }

        newColumnConfig.setMarkTypeId(usedMarkType.getId());
        newColumnConfig.setMarkType(usedMarkType);
      }

      Rubric rubric = columnConfig.getRubric();

      if (rubric != null && rubric.getRole() != null && rubric.getRole() != 0) {
        Rubric usedRubric = Rubric.getRubricLike(daoSession, rubric);
        if (usedRubric == null) {
          Map<String, Object> rubricMap = rubric.parseForShare(gson, null);
          List<Map<String, Object>> rubricMapList = new ArrayList<Map<String, Object>>();
          rubricMapList.add(rubricMap);
          usedRubric = ShareStructureHelper.importRubricStructure(daoSession, gson.toJson(rubricMapList));
        }

        newColumnConfig.setRubricId(usedRubric.getId());
        newColumnConfig.setRubric(usedRubric);
      }
    }
    newColumnConfig.setTab(columnTab);
    newColumnConfig.setHidden(false);
    // Position equals the current column count, i.e. the end of the tab; the cache is then reset
    // so the next read includes the new column.
    newColumnConfig.setPosition(columnTab.getColumnConfigList().size());

    columnTab.resetColumnConfigList();

    return newColumnConfig;
  }


  /**
   * Returns an unsaved calculated column whose formula only references refColumnConfig, e.g. guid
   * "abc" gives "[C-abc]". Attendance settings, mark type and rubric are cleared so the link only
   * mirrors the source value.
   */
  private static ColumnConfig createLinkColumn(ColumnConfig refColumnConfig) {
    ColumnConfig newColumnConfig = null;

    newColumnConfig = refColumnConfig.clone();
    newColumnConfig.setCalculatedAttendanceEndDate(null);
    newColumnConfig.setCalculatedAttendanceMaxValue(null);
    newColumnConfig.setCalculatedAttendanceMinValue(null);
    newColumnConfig.setCalculatedAttendanceSelectedOptions(null);
    newColumnConfig.setCalculatedAttendanceStartDate(null);
    newColumnConfig.setFormula("[C-" + refColumnConfig.getGuid() + "]");
    newColumnConfig.setIsCalculatedColumn(true);
    newColumnConfig.setMarkType(null);
    newColumnConfig.setHidden(false);
    newColumnConfig.setIsAssistance(false);
    newColumnConfig.setFolded(null);
    newColumnConfig.setRubricId(null);
    newColumnConfig.setVirtualMarkTypeType(1);

    return newColumnConfig;
  }

  /**
   * An empty item list returns "". Example for operationId 2 with guids g1 and g2 at 40 and 60:
   * "FX-WAVG([C-g1]:[40];[C-g2]:[60])", with each percent written as getAsPercent() prints it.
   * splitFinalGradeAverage only switches the weighted and plain average variants.
   */
  public static String getFunctionFormula(final int operationId, ArrayList<ColumnConfigFxListItem> columnConfigFxList, Boolean splitFinalGradeAverage) {
    String functionFormula = "";
    int size = columnConfigFxList.size();

    if (size > 0) {

      switch (operationId) {
        case 2:
        case 6:
          String formula = "" + (!splitFinalGradeAverage ? "FX-WAVG" : "FX-WAVGAW") + "(";

          for (ColumnConfigFxListItem item : columnConfigFxList) {
            formula += "[C-" + item.getGuid() + "]:[" + item.getAsPercent() + "];";
          }

          // The prefix makes the string non-empty, and because the list is non-empty the removed
          // last character is always the trailing ';'.
          formula = formula.length() > 0 ? formula.substring(0, formula.length() - 1) : formula;

          functionFormula += (formula + ")");
          break;
        case 3:
          formula = "" + "FX-SUM" + "(";

          for (ColumnConfigFxListItem item : columnConfigFxList) {
            formula += "[C-" + item.getGuid() + "];";
          }

          formula = formula.length() > 0 ? formula.substring(0, formula.length() - 1) : formula;

          functionFormula += (formula + ")");
          break;
        case 4:
          formula = "" + "FX-MAX" + "(";

          for (ColumnConfigFxListItem item : columnConfigFxList) {
            formula += "[C-" + item.getGuid() + "];";
          }

          formula = formula.length() > 0 ? formula.substring(0, formula.length() - 1) : formula;

          functionFormula += (formula + ")");
          break;
        case 5:
          formula = "" + "FX-MIN" + "(";

          for (ColumnConfigFxListItem item : columnConfigFxList) {
            formula += "[C-" + item.getGuid() + "];";
          }

          formula = formula.length() > 0 ? formula.substring(0, formula.length() - 1) : formula;

          functionFormula += (formula + ")");
          break;
        case 7:
          formula = "FX-AVGDFB" + "(";

          for (ColumnConfigFxListItem item : columnConfigFxList) {
            formula += "[C-" + item.getGuid() + "];";
          }

          formula = formula.length() > 0 ? formula.substring(0, formula.length() - 1) : formula;

          functionFormula += (formula + ")");
          break;
        default:
          formula = "" + (!splitFinalGradeAverage ? "FX-AVG" : "FX-AVGAW") + "(";

          for (ColumnConfigFxListItem item : columnConfigFxList) {
            formula += "[C-" + item.getGuid() + "];";
          }

          formula = formula.length() > 0 ? formula.substring(0, formula.length() - 1) : formula;

          functionFormula += (formula + ")");
          break;
      }
    }


    return functionFormula;


  }

  public static String getFunctionFormula(final int operationId, ArrayList<ColumnConfigFxListItem> columnConfigFxList) {
    return getFunctionFormula(operationId, columnConfigFxList, false);
  }

  /**
   * Inverse of getFunctionFormula. GUIDs that no longer resolve to a column are skipped, so the
   * result can be shorter than the number of references in the formula.
   */
  public static ArrayList<ColumnConfigFxListItem> splitFunctionFormula(Context context, final int operationId, String formula) {
    ArrayList<ColumnConfigFxListItem> splittedFunction = new ArrayList<>();

    if (operationId == 2 || operationId == 6) {

      // Weighted operations carry a percent after each reference; the percent must be an optional
      // minus sign, digits and an optional dot decimal part, otherwise that pair is not matched at
      // all.
      Pattern pattern = Pattern.compile("\\[C-(.*?)\\]:\\[(-?\\d+(\\.\\d*)?)\\]");
      Matcher matcher = pattern.matcher(formula);

      while (matcher.find()) {
        String columnConfigGuid = matcher.group(1);

        if (columnConfigGuid != null && !columnConfigGuid.isEmpty()) {
          // The context itself must be the AppCommons instance; unlike the other methods, it is
          // cast without getApplicationContext().
          DaoSession daoSession = ((AppCommons) context).getDaoSession();
          ColumnConfig columnConfigItem = ColumnConfig.getEntityByGuid(daoSession, new ColumnConfig(), columnConfigGuid);

          if (columnConfigItem != null) {
            ColumnConfigFxListItem item = ColumnConfigFxListItem.convertColumnConfig(columnConfigItem);
            double asPercent = Double.parseDouble(matcher.group(2).replace(",", "."));
            item.setAsPercent(asPercent);
            splittedFunction.add(item);
          }
        }
      }

    } else {

      Pattern pattern = Pattern.compile("\\[C-(.*?)\\]");
      Matcher matcher = pattern.matcher(formula);

      while (matcher.find()) {
        String columnConfigGuid = matcher.group(1);

        if (columnConfigGuid != null && !columnConfigGuid.isEmpty()) {
          DaoSession daoSession = ((AppCommons) context).getDaoSession();
          ColumnConfig columnConfigItem = ColumnConfig.getEntityByGuid(daoSession, new ColumnConfig(), columnConfigGuid);

          if (columnConfigItem != null) {
            ColumnConfigFxListItem item = ColumnConfigFxListItem.convertColumnConfig(columnConfigItem);
            splittedFunction.add(item);
          }
        }
      }
    }

    return splittedFunction;
  }

  /**
   * Returns true only when the formula, with every column reference and function call replaced by
   * (1*1), evaluates in exp4j; any exception, including a null formula, yields false.
   */
  public static Boolean isValidCalculatedFormula(String formula) {
    Boolean validFormula = false;

    try {
      // 1/100 replaced by 1
      formula = formula.replace("[%*1/100]", "#*#" + "(" + "#1#/#1#" + ")");
      ArrayList<String> formulaArray = new ArrayList<String>(
              Arrays.asList(formula.split("#")));

      String formulaSum = "";

      int i = 0;
      while (i < formulaArray.size()) {
        if (formulaArray.get(i).contains("FX-IF")) {
          // checkConditionalInFormula returns the index just past the whole conditional, or -1
          // when the conditional is malformed.
          i = checkConditionalInFormula(formulaArray, i);

          if (i == -1) {
            return false;
          }
          if (i < formulaArray.size()) {
            String operator = formulaArray.get(i);
            // After a conditional, an empty token is also accepted, but "%" is not, unlike after a
            // column or function token.
            boolean validOperator =
                    operator.equals("+")
                            || operator.equals("-")
                            || operator.equals("/")
                            || operator.equals("*")
                            || operator.equals("")
                            || operator.equals(")");
            if (!validOperator) {
              return false;
            }
          }
          formulaSum = String.format("%s%s", formulaSum, "(1*1)");
        } else if (formulaArray.get(i).contains("FX-")
                || formulaArray.get(i).contains("[")
                ) {
          if (i + 1 < formulaArray.size()) {
            String operator = formulaArray.get(i + 1);
            boolean validOperator =
                    operator.equals("+") || operator.equals("-")
                            || operator.equals("/") || operator.equals("*") || operator.equals("%")
                            || operator.equals(")");
            if (!validOperator) {
              return false;
            }
          }
          // The whole token is swapped for (1*1), so only operator placement is checked here,
          // never which column or function is referenced.
          formulaArray.set(i, formulaArray.get(i).replace(formulaArray.get(i), "(1*1)"));
          formulaSum = String.format("%s%s", formulaSum, formulaArray.get(i));
          i = i + 1;
        } else {
          formulaSum = String.format("%s%s", formulaSum, formulaArray.get(i));
          i++;
        }
      }

      // Only the thrown exception matters here; the calculated value is discarded.
      new ExpressionBuilder(formulaSum).build().calculate();

      validFormula = true;

    } catch (Exception e) {

    }

    return validFormula;
  }


}
