package com.melsavik.adapter;

import com.melsavik.model.Group;
import com.melsavik.model.Student;
import com.melsavik.model.StudentGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Row model for the student lists: the student's id, names and picture, the id of the
 * StudentGroup it comes from, the group's colour and whether the group shows pictures. Built by
 * convertStudentList; rows start selected, as the lists' select-all boxes start checked.
 */
public class StudentListItem {

    private Long id;
    private Long studentGroupId;
    private String name;
    private String surname;
    private byte[] picture;
    private int color = 0;
    private boolean showPicture = false;
    private boolean selected = true;

    public StudentListItem() {
        super();
    }

    /**
     * The student id, which callers look up in the group's students.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getStudentGroupId() {
        return studentGroupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public byte[] getPicture() {
        return picture;
    }

    public int getColor() {
        return color;
    }

    public boolean getShowPicture() {
        return showPicture;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * One row per StudentGroup, in list order. The colour and the picture flag come from the
     * StudentGroup's group; a row without a group, or a group without a colour, gets colour 0.
     */
    public static ArrayList<StudentListItem> convertStudentList(List<StudentGroup> studentGroups) {
        ArrayList<StudentListItem> items = new ArrayList<StudentListItem>();

        for (StudentGroup studentGroup : studentGroups) {
            Student student = studentGroup.getStudent();
            Group group = studentGroup.getGroup();

            StudentListItem item = new StudentListItem();
            item.setId(student.getId());
            item.studentGroupId = studentGroup.getId();
            item.setName(student.getName());
            item.setSurname(student.getSurname());
            item.picture = student.getPicture();

            if (group != null) {
                Integer groupColor = group.getRGBColor();
                item.color = groupColor != null ? groupColor : 0;
                item.showPicture = Boolean.TRUE.equals(group.getShowStudentsPicture());
            }

            items.add(item);
        }

        return items;
    }

    /**
     * The first item whose student id equals id, or null when there is none.
     */
    public static StudentListItem getStudentListItemByIdFromIterable(Iterable<StudentListItem> items, Long id) {
        for (StudentListItem item : items) {
            if (item.getId() != null && item.getId().equals(id)) {
                return item;
            }
        }

        return null;
    }
}
