package com.melsavik.synchronization;

import com.melsavik.model.Student;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer to a message sent to families: the students, and the students whose parents, that the
 * message could not reach. Both lists are empty when it reached everyone.
 */
public class EdvoiceConnectorResponse {

    private List<Student> students;
    private List<Student> parents;

    /**
     * Never null.
     */
    public List<Student> getStudents() {
        if (students == null) {
            students = new ArrayList<>();
        }
        return students;
    }

    /**
     * Never null.
     */
    public List<Student> getParents() {
        if (parents == null) {
            parents = new ArrayList<>();
        }
        return parents;
    }

}
