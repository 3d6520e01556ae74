/*
 * Holds what one row of SortListAdapter shows: an id, a title, a color, and flags for highlight,
 * shared, folder and drawer button. Static converters build an item from a model object by copying
 * its id and title and setting only the fields that object type uses, leaving the rest at their
 * defaults. Because its setter is private, the drawer flag can only be set through these
 * converters.
 */
package com.melsavik.adapter;

import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ConditionalValue;
import com.melsavik.model.DaoSession;
import com.melsavik.model.File;
import com.melsavik.model.Folder;
import com.melsavik.model.Group;
import com.melsavik.model.MarkType;
import com.melsavik.model.Rubric;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.Tab;

public class SortListItem {

        private Long id;
        private String title;
        /**
         * 0 means no color, and SortListAdapter then restores the layout's default title color and
         * clears the color bar.
         */
        private int color = 0;
        /**
         * These flags are boxed and can be set to null through the setters; SortListAdapter reads
         * null as false for highlighted, shared and folder.
         */
        private Boolean highlighted = false;
        private Boolean shared = false;
        private Boolean folder = false;
        /**
         * SortListAdapter unboxes this flag when drawing a row, so it must not be null, which
         * means convertGroup's showBtnDrawer argument must not be null either.
         */
        private Boolean showBtnDrawer = false;

        public SortListItem() {
            super();
        }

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

        public Boolean getHighlighted() {
            return highlighted;
        }

        public void setHighlighted(Boolean highlighted) {
            this.highlighted = highlighted;
        }

        public Boolean getShared() {
            return shared;
        }

        public void setShared(Boolean shared) {
            this.shared = shared;
        }

        public Boolean getFolder() {
            return folder;
        }

        public void setFolder(Boolean folder) {
            this.folder = folder;
        }

		private void setShowBtnDrawer(Boolean showBtnDrawer) {
			this.showBtnDrawer = showBtnDrawer;
		}

		public Boolean getShowBtnDrawer() {
			return showBtnDrawer;
		}

		/**
		 * Tab, column config and student group items keep every default: no color, no flags and no
		 * drawer button.
		 */
		public static SortListItem convertTab(Tab tab) {
            SortListItem tabSelector = new SortListItem();
            tabSelector.setId(tab.getId());
            tabSelector.setTitle(tab.getTitle());
            return tabSelector;
        }

        public static SortListItem convertColumnConfig(ColumnConfig columnConfig) {
            SortListItem tabColumnSelector = new SortListItem();
            tabColumnSelector.setId(columnConfig.getId());
            tabColumnSelector.setTitle(columnConfig.getTitle());
            return tabColumnSelector;
        }

        public static SortListItem convertStudentGroup(StudentGroup studentGroup, DaoSession daoSession) {
            SortListItem sortListItem = new SortListItem();
            sortListItem.setId(studentGroup.getId());
            // The title is the student's full name, resolved through the session, so getStudent
            // must return a student.
            sortListItem.setTitle(studentGroup.getStudent().getFullName(daoSession));
            return sortListItem;
        }

        public static SortListItem convertGroup(Group group, Boolean showBtnDrawer){
			// A group counts as shared when it has a role other than 0; a null role means not
			// shared.
			boolean shared = group.getRole()!=null && group.getRole()!= 0;
            SortListItem groupSelector = new SortListItem();
            groupSelector.setId(group.getId());
            groupSelector.setTitle(group.getTitle());
            // The group's RGB color feeds both the title and the color bar, and a color of 0
            // leaves them at the layout's defaults.
            groupSelector.setColor(group.getRGBColor());
            groupSelector.setHighlighted(group.getHighlight());
            groupSelector.setShared(shared);
            groupSelector.setShowBtnDrawer(showBtnDrawer);
            return groupSelector;
        }

        /**
         * Mark types, rubrics, files and conditional values all become uncolored, unhighlighted
         * rows that show the drawer button.
         */
        public static SortListItem convertMarkType(MarkType markType) {
            SortListItem groupSelector = new SortListItem();
            groupSelector.setId(markType.getId());
            groupSelector.setTitle(markType.getName());
            groupSelector.setHighlighted(false);
            groupSelector.setShowBtnDrawer(true);
            return groupSelector;
        }

        public static SortListItem convertRubric(Rubric rubric) {
            SortListItem sortListItem = new SortListItem();
            sortListItem.setId(rubric.getId());
            sortListItem.setTitle(rubric.getName());
            sortListItem.setHighlighted(false);
			sortListItem.setShowBtnDrawer(true);
            return sortListItem;
        }

        public static SortListItem convertFile(File file) {
            SortListItem sortListItem = new SortListItem();
            sortListItem.setId(file.getId());
            sortListItem.setTitle(file.getName());
            sortListItem.setHighlighted(false);
			sortListItem.setShowBtnDrawer(true);
            return sortListItem;
        }

        public static SortListItem convertConditionalValue(ConditionalValue conditionalValue) {
            SortListItem sortListItem = new SortListItem();
            sortListItem.setId(conditionalValue.getId());
            sortListItem.setTitle(conditionalValue.getName());
            sortListItem.setHighlighted(false);
			sortListItem.setShowBtnDrawer(true);
            return sortListItem;
        }

		public static SortListItem convertFolder(Folder folder){
			SortListItem sortListItem = new SortListItem();
			sortListItem.setId(folder.getId());
			sortListItem.setTitle(folder.getName());
			sortListItem.setHighlighted(false);
			// convertFolder is the only converter that marks an item as a folder, which makes
			// SortListAdapter show the folder icon and fade the color bar.
			sortListItem.setFolder(true);
			sortListItem.setShowBtnDrawer(true);
			return sortListItem;
		}

    }
