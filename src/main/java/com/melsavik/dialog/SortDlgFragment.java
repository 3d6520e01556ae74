/*
 * Dialog fragment that lets a user reorder one group's tabs, students, top-level columns of a
 * chosen tab, or attendance columns, and saves the new positions through the DAO session. A
 * category spinner rebuilds the shared listItems list shown by a SortListView. Before the user
 * switches away from a category, the order the list view reports is reloaded as entities and
 * cached for that category (per tab for columns), so switching back shows the edited order. Saving
 * caches the visible category, writes each cached index as the position of every entity whose
 * stored position differs, and tells the target fragment which kinds changed. Students can also be
 * re-sorted by name, ascending or descending, or back to stored position.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.melsavik.adapter.DropdownAdapter;
import com.melsavik.adapter.SortListAdapter;
import com.melsavik.adapter.SortListItem;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FloatingHelpLayout;
import com.melsavik.custom.SortListView;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnConfigDao;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.StudentGroupDao;
import com.melsavik.model.Tab;
import com.melsavik.model.TabDao;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortDlgFragment extends CustomDialogFragment
{
  /**
   * Replaced by updateList on every list rebuild; every instance wraps the same listItems object,
   * so in-place edits followed by notifyDataSetChanged are shown.
   */
  private SortListAdapter adapter;
  private Group           group;
  /**
   * Index of the chosen tab within the filtered tab list from
   * isNeitherStandardsSkillsNorAttendance, and also the slot used in columnsListItems.
   */
  private int             positionTabSelected       = 0;
  /**
   * Counts selections of the category spinner; the value 1 marks the first, initial one.
   */
  private int             check                     = 0;
  private SortListView<SortListItem> listView;
  /**
   * Cleared and refilled in place, never reassigned after onCreateView, because the adapters and
   * the list view all hold this instance.
   */
  private ArrayList<SortListItem>    listItems;
  private DaoSession      daoSession;
  private Context         context;
  private FloatingHelpLayout floatingHelp;
  private RelativeLayout  fragmentContainer;
  /**
   * Caches of the order last shown for each category, loaded from the DAO; while a cache is empty,
   * the stored entities are shown in stored order instead.
   */
  private ArrayList<Tab>  tabsListItems;
  /**
   * One list per filtered tab, indexed like positionTabSelected.
   */
  private ArrayList<ArrayList<ColumnConfig>> columnsListItems;
  private ArrayList<StudentGroup> studentsListItems;
  private ArrayList<ColumnConfig> attendanceListItems;
  /**
   * Category shown, in the order of loadSortTitles: 0 tabs, 1 students, 2 columns, 3 attendance.
   */
  private int optionSelected = 0;

  /**
   * Category and filtered-tab index to preselect, read from the arguments.
   */
  private int                   initialSelect      = 0;
  private int                   initialSubSelect   = 0;

  /**
   * Run by the cancel button before dismissing.
   */
  private Runnable deselectCells;

  /**
   * Modes passed to sortStudents by the three order buttons.
   */
  private int                   MODE_MANUAL        = 0;
  private int                   MODE_ASC           = 1;
  private int                   MODE_DESC          = 2;

  /**
   * Orders by stored position, lowest first.
   */
  public class StudentPositionComparator implements Comparator<StudentGroup>
  {
    @Override
    public int compare(StudentGroup a, StudentGroup b)
    {
      return a.getPosition().compareTo(b.getPosition());
    }
  }

  public class TabPositionComparator implements Comparator<Tab>
  {
    @Override
    public int compare(Tab a, Tab b)
    {
      return a.getPosition().compareTo(b.getPosition());
    }
  }

  /**
   * Orders students by full name from Z to A, by passing the names to the collator in swapped
   * order.
   */
  public class StudentDescComparator implements Comparator<StudentGroup>
  {
    @Override
    public int compare(StudentGroup a, StudentGroup b)
    {
      // A collator for the current configuration locale is obtained on every comparison.
      Collator usCollator = Collator.getInstance(getResources()
          .getConfiguration().locale);
      // PRIMARY strength compares base letters only, so names differing just in case or accents
      // compare as 0 and keep their relative order, since Collections.sort is stable.
      usCollator.setStrength(Collator.PRIMARY);

      String aName = a.getStudent().getFullName(daoSession).toString();
      String bName = b.getStudent().getFullName(daoSession).toString();

      return usCollator.compare(bName, aName);
    }
  }

  /**
   * Same name comparison as the descending one, but in A to Z order.
   */
  public class StudentAscComparator implements Comparator<StudentGroup>
  {
    @Override
    public int compare(StudentGroup a, StudentGroup b)
    {
      Collator usCollator = Collator.getInstance(getResources()
          .getConfiguration().locale);
      usCollator.setStrength(Collator.PRIMARY);

      String aName = a.getStudent().getFullName(daoSession).toString();
      String bName = b.getStudent().getFullName(daoSession).toString();

      return usCollator.compare(aName, bName);
    }
  }
  
  /**
   * Only the group is stored, so initialSelect and initialSubSelect stay 0.
   */
  public static SortDlgFragment newInstance(Group group)
  {
    SortDlgFragment f = new SortDlgFragment();

    Bundle args = new Bundle();
    args.putSerializable("Group", group);
    f.setArguments(args);
    return f;
  }

  /**
   * initialSelect picks the category shown first.
   */
  public static SortDlgFragment newInstance(Group group, int initialSelect)
  {
    SortDlgFragment f = new SortDlgFragment();

    Bundle args = new Bundle();
    args.putSerializable("Group", group);
    args.putInt("initialSelect", initialSelect);
    f.setArguments(args);
    return f;
  }

  /**
   * initialSubSelect is the filtered tab index preselected when the columns category (2) is shown.
   */
  public static SortDlgFragment newInstance(Group group, int initialSelect,
      int initialSubSelect)
  {
    SortDlgFragment f = new SortDlgFragment();

    Bundle args = new Bundle();
    args.putSerializable("Group", group);
    args.putInt("initialSelect", initialSelect);
    args.putInt("initialSubSelect", initialSubSelect);
    f.setArguments(args);
    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setStyle(STYLE_NORMAL, 0);

    // Missing keys keep the field defaults of 0.
    if (getArguments() != null && getArguments().containsKey("Group"))
      group = (Group) getArguments().getSerializable("Group");
    if (getArguments() != null && getArguments().containsKey("initialSelect"))
      initialSelect = getArguments().getInt("initialSelect");
    if (getArguments() != null && getArguments().containsKey("initialSubSelect"))
      initialSubSelect = getArguments().getInt("initialSubSelect");

    // Crash log breadcrumb, written only outside development mode.
    if(!Constants.DEVELOPMENT_MODE){
		FirebaseCrashlytics.getInstance().log("SortDlgFragment");
	}
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
    // The window feature is requested here, before the inflated view becomes the dialog content;
    // the transparent background lets the layout draw its own frame.
    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    getDialog().setCanceledOnTouchOutside(false);
    getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    // The application object is cast to AppCommons to reach the DAO session; the same context
    // serves the DAO loads when orders are cached.
    this.context = getActivity().getApplicationContext();
    this.daoSession = ((AppCommons) context).getDaoSession();

    View v = inflater.inflate(R.layout.dlgfragment_sort, container, false);

    fragmentContainer = (RelativeLayout) v
            .findViewById(R.id.fragment_container);

    tabsListItems = new ArrayList<Tab>();
    columnsListItems = new ArrayList<ArrayList<ColumnConfig>>();
    studentsListItems = new ArrayList<StudentGroup>();
    attendanceListItems = new ArrayList<ColumnConfig>();

    this.group.resetTabList();

    ArrayList<Tab> listTabs = Lists.newArrayList(Iterables.filter(group.getTabList(), isNeitherStandardsSkillsNorAttendance));
    // One empty cache slot per filtered tab, so index i in columnsListItems matches the i-th
    // filtered tab; updateColumnsListItems only stores into slots that exist.
    for (int i = 0; i < listTabs.size(); i++)
    {
      columnsListItems.add(new ArrayList<ColumnConfig>());
    }

    TypefaceTextView save = (TypefaceTextView) v.findViewById(R.id.txt_save);
    save.setTextColor(group.getRGBColor());
    // Debounced so quick repeated taps within the configured interval do not start more saves.
    save.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS)
    {
      @Override
      public void onDebouncedClick(View v)
      {
        updateSortedData();
      }
    });

    TypefaceTextView cancel = (TypefaceTextView) v.findViewById(R.id.txt_cancel);
    // Cancel drops all cached orders; nothing is written.
    cancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS)
    {
      @Override
      public void onDebouncedClick(View v)
      {
        if (deselectCells != null) {
          deselectCells.run();
        }
        dismiss();
      }
    });

    final LinearLayout layoutButtons = (LinearLayout) v.findViewById(R.id.layout_order_buttons);
    // optionSelected is a field, so when this view is built again on the same instance it may
    // still be 1, the students category, which is the only one with order buttons.
    if (optionSelected == 1) {
      layoutButtons.setVisibility(View.VISIBLE);
    }

    TypefaceTextView txtManual = (TypefaceTextView) v.findViewById(R.id.txt_manual);
    txtManual.setTextColor(group.getRGBColor());
    final View lineManual = v.findViewById(R.id.line_manual);
    lineManual.setBackgroundColor(group.getRGBColor());

    TypefaceTextView txtAsc = (TypefaceTextView) v.findViewById(R.id.txt_asc);
    txtAsc.setTextColor(group.getRGBColor());
    final View lineAsc = v.findViewById(R.id.line_asc);
    lineAsc.setBackgroundColor(group.getRGBColor());

    TypefaceTextView txtDesc = (TypefaceTextView) v.findViewById(R.id.txt_desc);
    txtDesc.setTextColor(group.getRGBColor());
    final View lineDesc = v.findViewById(R.id.line_desc);
    lineDesc.setBackgroundColor(group.getRGBColor());

    LinearLayout layoutManual = (LinearLayout) v.findViewById(R.id.layout_manual);
    // Each order button underlines itself, hides the other two lines and re-sorts the student list
    // in its mode.
    layoutManual.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS)
    {
      @Override
      public void onDebouncedClick(View v)
      {
        lineManual.setVisibility(View.VISIBLE);
        lineAsc.setVisibility(View.INVISIBLE);
        lineDesc.setVisibility(View.INVISIBLE);

        sortStudents(MODE_MANUAL);
      }
    });

    LinearLayout layoutAsc = (LinearLayout) v.findViewById(R.id.layout_asc);
    layoutAsc.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS)
    {
      @Override
      public void onDebouncedClick(View v)
      {
        lineManual.setVisibility(View.INVISIBLE);
        lineAsc.setVisibility(View.VISIBLE);
        lineDesc.setVisibility(View.INVISIBLE);

        sortStudents(MODE_ASC);
      }
    });

    LinearLayout layoutDesc = (LinearLayout) v.findViewById(R.id.layout_desc);
    layoutDesc.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS)
    {
      @Override
      public void onDebouncedClick(View v)
      {
        lineManual.setVisibility(View.INVISIBLE);
        lineAsc.setVisibility(View.INVISIBLE);
        lineDesc.setVisibility(View.VISIBLE);

        sortStudents(MODE_DESC);
      }
    });

    listView = (SortListView<SortListItem>) v.findViewById(R.id.listview);

    listItems = new ArrayList<SortListItem>();

    final Spinner spTabs = (Spinner) v.findViewById(R.id.spinner_tabs);
    // Tab spinner, shown only for the columns category; each selection switches which tab's
    // columns are listed.
    spTabs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
      {
        group.resetTabList();
        ArrayList<Tab> listTabs = Lists.newArrayList(Iterables.filter(group.getTabList(), isNeitherStandardsSkillsNorAttendance));
        if (listTabs != null && listTabs.size() > 0)
        {
          // The order of the tab being left is cached under the old index before
          // positionTabSelected moves, so switching tabs back and forth keeps each tab's edits.
          updateColumnsListItems(positionTabSelected);
          positionTabSelected = position;
          updateListItemsWithSelectedTab(listTabs);
          updateList();
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parentView)
      {
      }
    });

    final Spinner spinner = (Spinner) v.findViewById(R.id.spinner_items);
    String[] list = loadSortTitles();
    List<String> sortTitleList = new ArrayList<String>(Arrays.asList(list));
    DropdownAdapter dataAdapter = new DropdownAdapter(getActivity(), R.layout.spinner_item_default, sortTitleList);
    spinner.setAdapter(dataAdapter);
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
      {
        List<Tab> listColumns;
        int index = 0;

        // The first selection is the initial one; later ones keep the order of the list being left
        check++;
        if (check > 1)
        {
          updateListItems();
        }

        optionSelected = position;

        // Cleared rather than replaced, since every adapter and the list view hold this same
        // instance.
        listItems.clear();

        switch (position)
        {
          case 0:
            spTabs.setVisibility(View.GONE);
            layoutButtons.setVisibility(View.GONE);
            group.resetTabList();
            listColumns = Lists.newArrayList(Iterables.filter(group.getTabList(), isNeitherStandardsSkillsNorAttendance));
            // Sorted by position only on the initial selection; later, once tabsListItems was
            // filled on leaving, the cache supplies each item by index and listColumns only sets
            // the count.
            if (check == 1)
              Collections.sort(listColumns, new TabPositionComparator());

            if (listColumns != null && listColumns.size() > 0)
            {
              index = 0;
              for (Tab column : listColumns)
              {
                // Item i comes from the cache when it has entries; e.g. after moving the third tab
                // to the top, switching away and back, the cache starts with that tab.
                if (tabsListItems != null && tabsListItems.size() > 0)
                {
                  listItems.add(SortListItem.convertTab(tabsListItems.get(index)));
                }
                else 
                {
                  listItems.add(SortListItem.convertTab(column));
                }
                index = index + 1;
              }
            }
            break;
          case 1:
            spTabs.setVisibility(View.GONE);
            layoutButtons.setVisibility(View.VISIBLE);
            // Sorts the group's own student list in place, so the fallback below follows stored
            // position.
            Collections.sort(group.getStudentGroupList(), new StudentPositionComparator());

            index = 0;
            for (StudentGroup student : group.getStudentGroupList())
            {
              if (studentsListItems != null && studentsListItems.size() > 0)
              {
                listItems.add(SortListItem.convertStudentGroup(studentsListItems.get(index), daoSession));
              }
              else 
              {
                listItems.add(SortListItem.convertStudentGroup(student, daoSession));
              }
              index = index + 1;
            }
            break;
          case 2:
            // For columns this listener only fills the tab spinner; listItems stays empty here
            // until the tab spinner's listener calls updateListItemsWithSelectedTab and
            // updateList.
            spTabs.setVisibility(View.VISIBLE);
            layoutButtons.setVisibility(View.GONE);
            group.resetTabList();
            List<Tab> filterTabs = Lists.newArrayList(Iterables.filter(group.getTabList(), isNeitherStandardsSkillsNorAttendance));
            if (filterTabs != null && filterTabs.size() > 0)
            {
              List<String> tabsList = new ArrayList<>();
              for (Tab tab : filterTabs)
              {
                tabsList.add(tab.getTitle());
              }
              if (tabsList.size() > 0)
              {
                DropdownAdapter dataAdapter = new DropdownAdapter(getActivity(), R.layout.spinner_item_default, tabsList);
                spTabs.setAdapter(dataAdapter);
                spTabs.setSelection(initialSubSelect);
              }
            }

            break;
          case 3:
            spTabs.setVisibility(View.GONE);
            layoutButtons.setVisibility(View.GONE);
            group.resetTabList();
            // Attendance columns are appended after the clear above, and updateList below shows
            // them.
            updateListItemsAttendance();
            break;
        }

        updateList();
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView)
      {
      }
    });

    // Selects the initial category; the listener's first call sees check == 1 and so caches
    // nothing.
    spinner.setSelection(initialSelect);

    adapter = new SortListAdapter(getActivity().getApplicationContext(),
        listItems, R.layout.list_item_sort);

    return v;
  }

  /**
   * Fills listItems with the columns of the first attendance tab only, because of the break after
   * one pass, sorted by position; when the attendance cache has entries, it supplies item i
   * instead.
   */
  private void updateListItemsAttendance ()
  {
    ArrayList<Tab> listAttendance = Lists.newArrayList(Iterables.filter(group.getTabList(), isAttendance));
    if (listAttendance != null && listAttendance.size() > 0)
    {
      for (Tab tab : listAttendance)
      {
        Collections.sort(tab.getColumnConfigList(), new ColumnConfig.ColumnPositionComparator());
        int index = 0;
        for (ColumnConfig column : tab.getColumnConfigList())
        {
          if (attendanceListItems != null && attendanceListItems.size() > 0)
          {
            listItems.add(SortListItem.convertColumnConfig(attendanceListItems.get(index)));
          }
          else
          {
            listItems.add(SortListItem.convertColumnConfig(column));
          }
          index = index + 1;
        }
        
        break;
      }
    }
  }

  /**
   * Fills listItems with the top-level columns (no parent) of the filtered tab at
   * positionTabSelected, in stored order, or in that tab's cached order when one exists; an
   * assistance tab adds nothing. With a cache, items stop once index passes its size, e.g. 5
   * columns and a 4-item cache list 4.
   */
  private void updateListItemsWithSelectedTab(List<Tab> listColumns)
  {
    listItems.clear();

    int index = 0;
    // positionTabSelected must be a valid index into listColumns.
    Tab currentTab = listColumns.get(positionTabSelected);

    // Reset before the in-place sort and again at the end, so the sorted list is only used while
    // building listItems.
    currentTab.resetColumnConfigList();
    Collections.sort(currentTab.getColumnConfigList(), new ColumnConfig.ColumnPositionComparator());

    for (ColumnConfig column : currentTab.getColumnConfigList())
    {
      if (column.getParentColumnConfig() == null && (currentTab.getIsAssistance() == null || currentTab.getIsAssistance() == false))
      {
        if (columnsListItems.size() > 0 && columnsListItems.get(positionTabSelected) != null && columnsListItems.get(positionTabSelected).size() > 0)
        {
          if (columnsListItems.get(positionTabSelected).size() > index)
          {
            listItems.add(SortListItem.convertColumnConfig(columnsListItems.get(positionTabSelected).get(index)));
          }
        }
        else
        {
          listItems.add(SortListItem.convertColumnConfig(column));
        }
        index++;
      }
    }

    currentTab.resetColumnConfigList();
  }

  /**
   * Builds a new adapter over the same listItems and passes the items to the list view, whose
   * getSortedListItems is later read when caching.
   */
  private void updateList()
  {
    adapter = new SortListAdapter(getActivity().getApplicationContext(), listItems, R.layout.list_item_sort);
    listView.setAdapter(adapter);
    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    listView.setListItems(listItems);
  }

  /**
   * Reloads entities by id, in the order the list view reports, for the category in
   * optionSelected, and replaces that category's cache. It is called when leaving a category and
   * when saving; category 2 delegates to updateColumnsListItems for the current tab.
   */
  private void updateListItems ()
  {
    ColumnConfigDao columnConfigDao;
    StudentGroupDao studentGroupDao;
    TabDao tabDao;
    
    switch (optionSelected)
    {
      case 0:
        tabsListItems.clear();
        tabDao = ((AppCommons) context.getApplicationContext()).getDaoSession().getTabDao();
        for (SortListItem item : listView.getSortedListItems())
        {
          tabsListItems.add(tabDao.load(item.getId()));
        }
        break;
      case 1:
        studentsListItems.clear();
        studentGroupDao = ((AppCommons) context.getApplicationContext()).getDaoSession().getStudentGroupDao();
        for (SortListItem item : listView.getSortedListItems())
        {
          studentsListItems.add(studentGroupDao.load(item.getId()));
        }
        break;
      case 2:
        updateColumnsListItems(positionTabSelected);
        break;
      case 3:
        attendanceListItems.clear();
        columnConfigDao = ((AppCommons) context.getApplicationContext()).getDaoSession().getColumnConfigDao();
        for (SortListItem item : listView.getSortedListItems())
        {
          attendanceListItems.add(columnConfigDao.load(item.getId()));
        }
        break;
    }
  }
  
  /**
   * Replaces the cache slot at position with columns loaded by id in list view order; when the
   * view reports no items or the slot does not exist, the cache is left as it was.
   */
  private void updateColumnsListItems (int position)
  {
    if (listView.getSortedListItems().size() > 0 && columnsListItems.size() > position)
    {
      ArrayList<ColumnConfig> list = columnsListItems.get(position);
      if (list.size() > 0)
      {
        list.clear();
      }
      final ColumnConfigDao columnConfigDao = ((AppCommons) context.getApplicationContext()).getDaoSession().getColumnConfigDao();
      // Collections2.transform returns a lazy view, so the DAO loads run while addAll copies it.
      list.addAll(
          Collections2.transform(listView.getSortedListItems(), new Function<SortListItem, ColumnConfig>()
          {
            @Override
            public ColumnConfig apply(SortListItem item)
            {
              return columnConfigDao.load(item.getId());
            }
          }));
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    setDialogDimensions();
  }

  @Override
  public void onConfigurationChanged(Configuration configuration)
  {
    super.onConfigurationChanged(configuration);

    // Only non-tablets re-apply the dialog size on a configuration change; tablets keep the size
    // applied in onResume.
    if (!((AppCommons) context.getApplicationContext()).getIsTablet())
      setDialogDimensions();

    // Posted to the container's queue so the help overlay is removed after the current
    // configuration handling; the field is cleared even when the view was not attached.
    fragmentContainer.post(new Runnable()
    {
      @Override
      public void run()
      {
        if (floatingHelp != null && floatingHelp.getParent() != null)
          fragmentContainer.removeView(floatingHelp);

        floatingHelp = null;
      }
    });
  }

  public void setDeselectCellsRunnableOnDismiss(Runnable deselectCells) {
    this.deselectCells = deselectCells;
  }

  /**
   * Re-sorts the group's student list in place for the given mode and rebuilds listItems from it,
   * so a later students selection in the category spinner also starts from this order.
   */
  private void sortStudents (final int mode)
  {
    AdditioAsyncTask sortTask = new AdditioAsyncTask()
    {
      private ArrayList<SortListItem> tmpListItems = new ArrayList<>();

      @Override
      public void onPreExecute()
      {
        // The shared list is emptied first and refilled only in onPostExecute; the background
        // phase builds into tmpListItems instead.
        listItems.clear();
      }

      @Override
      public void doInBackground()
      {
        if (mode == MODE_MANUAL)
        {
          Collections.sort(group.getStudentGroupList(), new StudentPositionComparator());
        }
        else if (mode == MODE_ASC)
        {
          Collections.sort(group.getStudentGroupList(), new StudentAscComparator());
        }
        else if (mode == MODE_DESC)
        {
          Collections.sort(group.getStudentGroupList(), new StudentDescComparator());
        }

        for (StudentGroup student : group.getStudentGroupList())
        {
          tmpListItems.add(SortListItem.convertStudentGroup(student, daoSession));
        }
      }

      @Override
      public void onPostExecute()
      {
        if (tmpListItems.size() > 0)
        {
          listItems.addAll(tmpListItems);
        }

        // Notified even when nothing was added, so the adapter shows the cleared list.
        adapter.notifyDataSetChanged();
      }
    };

    sortTask.execute();
    if (!sortTask.isShutdown())
    {
      sortTask.shutdown();
    }
  }

  /**
   * Writes the cached orders as positions in a background task, then reports to the target
   * fragment and dismisses.
   */
  private void updateSortedData ()
  {
    AdditioAsyncTask saveTask = new AdditioAsyncTask()
    {
      private Boolean tabsSorted;
      private Boolean columnsSorted;
      private Boolean studentsSorted;

      @Override
      public void onPreExecute()
      {
        tabsSorted = false; columnsSorted = false; studentsSorted = false;
      }

      @Override
      public void doInBackground()
      {
        // Caches the visible category; the other categories were cached when the user left them.
        updateListItems();

        List<Tab> listTabs = Lists.newArrayList(Iterables.filter(group.getTabList(), isNeitherStandardsSkillsNorAttendance));
        List<ColumnConfig> listColumns;

        if (listTabs.size() > 0)
        {
          if (tabsListItems != null)
          {
            // Cache index i becomes the position of the tab with the same id; e.g. cache [T7, T3]
            // with T3 stored at 0 sets T3 to 1 and sets tabsSorted. Only tabs whose position
            // changes are written.
            for (int i = 0; i < tabsListItems.size(); i++)
            {
              for (Tab tab : listTabs)
              {
                if (tab.getId().equals(tabsListItems.get(i).getId()) && tab.getPosition() != i)
                {
                  tabsSorted = true;
                  tab.setPosition(i);
                  (daoSession.getTabDao()).update(tab);
                }
              }
            }
          }
          
          if (columnsListItems != null)
          {
            // Cache slot i belongs to the i-th filtered tab; its order is matched against that
            // tab's top-level columns, with positions counted from 0 among them.
            for (int i = 0; i < listTabs.size(); i++)
            {
              if (i < columnsListItems.size())
              {
                listColumns = listTabs.get(i).getColumnConfigsWithoutParents();
                for (int j = 0; j < columnsListItems.get(i).size(); j++)
                {
                  for (ColumnConfig column : listColumns)
                  {
                    if (column.getId().equals(columnsListItems.get(i).get(j).getId()) && column.getPosition() != j)
                    {
                      columnsSorted = true;
                      column.setPosition(j);
                      (daoSession.getColumnConfigDao()).update(column);
                    }
                  }
                }
                // The tab's column list is reset after its columns are written.
                listTabs.get(i).resetColumnConfigList();
              }
            }
          }
        }

        // Student positions follow the cached order the same way, matched against the group's
        // student list by id.
        if (studentsListItems != null)
        {
          for (int i = 0; i < studentsListItems.size(); i++)
          {
            for (StudentGroup student : group.getStudentGroupList())
            {
              if (student.getId().equals(studentsListItems.get(i).getId()) && student.getPosition() != i)
              {
                studentsSorted = true;
                student.setPosition(i);
                (daoSession.getStudentGroupDao()).update(student);
              }
            }
          }
        }

        List<Tab> listAttendance = Lists.newArrayList(Iterables.filter(group.getTabList(), isAttendance));
        if (attendanceListItems != null)
        {
          // Every attendance tab is checked against the single attendance cache; only columns
          // whose ids appear in it can move, and changes set columnsSorted since there is no
          // separate attendance flag.
          for (Tab tab : listAttendance)
          {
            List<ColumnConfig> attendanceList = tab.getColumnConfigList();
            for (int i = 0; i < attendanceListItems.size(); i++)
            {
              for (ColumnConfig column : attendanceList)
              {
                if (column.getId().equals(attendanceListItems.get(i).getId()) && column.getPosition() != i)
                {
                  columnsSorted = true;
                  column.setPosition(i);
                  (daoSession.getColumnConfigDao()).update(column);
                }
              }
            }
          }
        }
      }

      @Override
      public void onPostExecute()
      {
        Intent i = new Intent();
        Bundle bundle = new Bundle();

        bundle.putSerializable("TabsSorted", tabsSorted);
        bundle.putSerializable("ColumnsSorted", columnsSorted);
        bundle.putSerializable("StudentsSorted", studentsSorted);
        i.putExtras(bundle);
        // The result is passed straight to the target fragment's onActivityResult, so the caller
        // must have set a target fragment; the three flags tell it which kinds of entities
        // changed.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);

        dismiss();
      }
    };

    saveTask.execute();
    if (!saveTask.isShutdown())
    {
      saveTask.shutdown();
    }
  }

  /**
   * The order of these titles defines the category indices used by the switch statements.
   */
  private String[] loadSortTitles()
  {
    String[] list = new String[4];

    list[0] = getString(R.string.sort_tabs);
    list[1] = getString(R.string.sort_students);
    list[2] = getString(R.string.sort_columnConfigs);
    list[3] = getString(R.string.sort_attendance);

    return list;
  }

  Predicate<Tab> isNotAttendance = new Predicate<Tab>()
      {
          @Override
          public boolean apply(Tab tab) {
              return !tab.isAssistance();
          }
      };

  /**
   * Keeps tabs that are not assistance tabs and whose type is null or not 2, 3 or 4;
   * positionTabSelected and columnsListItems index the list this filter produces.
   */
  Predicate<Tab> isNeitherStandardsSkillsNorAttendance = new Predicate<Tab>()
            {
                @Override
                public boolean apply(Tab tab) {
                    return !tab.isAssistance() && (tab.getType() == null || (tab.getType() != null && tab.getType() != 2 && tab.getType() != 4 && tab.getType() != 3));
                }
            };

    /**
     * Selects the assistance tabs read by the attendance category and by the attendance step of
     * saving.
     */
    Predicate<Tab> isAttendance = new Predicate<Tab>()
          {
              @Override
              public boolean apply(Tab tab) {
                  return tab.isAssistance();
              }
          };

}
