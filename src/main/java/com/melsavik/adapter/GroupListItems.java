/*
 * Turns model Group objects into flat list rows for an adapter. convertGroupList walks any
 * Iterable and passes each element to convertGroup. convertGroup copies the id, highlight, archive
 * state, colour and title into a fresh row, derives ownership from the role code and builds a
 * date-range subtitle. The row flags are boxed Booleans. Only the shared and owner getters map an
 * unset value to false, so the archived, highlighted and selected getters can return null.
 */
package com.melsavik.adapter;

import com.melsavik.model.Group;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class GroupListItems {

    /**
     * Holds the group's database id; convertGroup also narrows the same value into itemIndex.
     */
    private Long id;

    private Boolean shared;
    private Boolean owner;

    private Boolean selected;
    private Boolean archived;

    private Boolean highlighted;

    private int itemIndex;

    private String itemTitle;

    private int itemColor;

    private String itemSubTitle;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * A null flag reads as false here, so callers can unbox the result without a null check;
     * through this getter, setShared(null) looks the same as setShared(false).
     */
    public Boolean getShared() {
        return shared == null ? false : shared;
    }

    public void setShared(Boolean shared) {
        this.shared = shared;
    }

    public Boolean getOwner() {
        return owner == null ? false : owner;
    }

    public void setOwner(Boolean owner) {
        this.owner = owner;
    }

    /**
     * Unlike getShared and getOwner, this returns the stored value as is, which stays null until
     * setArchived is called.
     */
    public Boolean getArchived() {
        return archived;
    }

    public void setArchived(Boolean archived) {
        this.archived = archived;
    }

    public int getItemIndex() {
        return itemIndex;
    }

    public void setItemIndex(int itemIndex) {
        this.itemIndex = itemIndex;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public void setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
    }

    public int getItemColor() {
        return itemColor;
    }

    public void setItemColor(int itemColor) {

        this.itemColor = itemColor;
    }

    public String getItemSubTitle() {
        return itemSubTitle;
    }

    public void setItemSubTitle(String itemSubTitle) {
        this.itemSubTitle = itemSubTitle;
    }

    public Boolean getHighlighted() {
        return highlighted;
    }

    public void setHighlighted(Boolean highlighted) {
        this.highlighted = highlighted;
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    /*
     * ============================================================ | Custom Methods | ============================================================
     */

    public static ArrayList<GroupListItems> convertGroupList(Iterable<Group> iterable) {
        // The result follows the input's iteration order, and an empty iterable yields an empty
        // list; each element must be non-null because convertGroup dereferences it.
        ArrayList<GroupListItems> groupListItems = new ArrayList<GroupListItems>();

        for (Group group : iterable) {
            GroupListItems tempGroupItem = convertGroup(group);
            groupListItems.add(tempGroupItem);
        }
        return groupListItems;
    }

    public static GroupListItems convertGroup(Group group) {
        GroupListItems tempGroupItem = new GroupListItems();

        tempGroupItem.setId(group.getId());
        tempGroupItem.setHighlighted(group.getHighlight());

        // Role code 0 makes the row owned; any other value, for example 1, gives owner false.
        tempGroupItem.setOwner(group.getRole() == 0);
        tempGroupItem.setShared(group.getIsShared());
        tempGroupItem.setArchived(group.isArchived());
        tempGroupItem.setItemColor(group.getRGBColor());
        // The Long id is narrowed to int for the index, and a null id throws here on unboxing.
        tempGroupItem.setItemIndex(group.getId().intValue());
        tempGroupItem.setItemTitle(group.getTitle());
        // Every converted row starts out selected, whatever the group's state.
        tempGroupItem.setSelected(true);

        // The subtitle is set only when both dates exist; otherwise it stays null.
        if (group.getStartDate() != null && group.getEndDate() != null) {
            // The pattern gives a two-digit day, the month abbreviated in the default locale and a
            // four-digit year, and the two dates are joined by " - ". A new formatter is built per
            // call because SimpleDateFormat keeps mutable state.
            SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
            String groupDatesSubtitle = String.format("%s - %s", formatter.format(group.getStartDate()), formatter.format(group.getEndDate()));
            tempGroupItem.setItemSubTitle(groupDatesSubtitle);
        }

        return tempGroupItem;
    }

}
