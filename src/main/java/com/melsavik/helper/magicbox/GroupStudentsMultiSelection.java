/*
 * Tracks the student groups picked in a multi-selection by their ids and reports whether a column
 * value lies outside an active selection.
 */
package com.melsavik.helper.magicbox;

import com.melsavik.model.ColumnValue;
import com.melsavik.model.StudentGroup;

import java.util.HashSet;
import java.util.Set;

public class GroupStudentsMultiSelection
{
    /**
     * Stores ids only, so adding the same group twice keeps one entry and count gives distinct
     * ids.
     */
    private Set<Long> students = new HashSet<>();

    public boolean isActive()
    {
        return students.size() > 0;
    }

    public int count()
    {
        return students.size();
    }

    public void add(StudentGroup student)
    {
        students.add(student.getId());
    }

    public boolean contains(Long id)
    {
        return students.contains(id);
    }

    public boolean contains(StudentGroup student)
    {
        return students.contains(student.getId());
    }

    public void remove(StudentGroup student)
    {
        students.remove(student.getId());
    }

    public void clear()
    {
        students.clear();
    }

    // A value is invalid when a selection is active and its group is not part of it
    public boolean invalidMultiSelection(ColumnValue value)
    {
        if (!isActive())
        {
            return false;
        }
        StudentGroup student = value.getStudentGroup();

        // A value with no student group is never treated as invalid.
        return student != null && !contains(student);
    }

    public Set<Long> getStudents()
    {
        // Returns the live set, so changes made through it alter the selection.
        return students;
    }
}
