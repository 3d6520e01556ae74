/*
 * Keeps a linear undo/redo history of at most 100 commands, with a cursor on the last applied one.
 * Adding a command after some undos drops the redo entries beyond the cursor, and adding to a full
 * history drops the oldest command. Each undo or redo also records which part of the screen should
 * refresh, read afterwards through refreshGridColumns and refreshStudents.
 */
package com.melsavik.helper;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;

public class CommandStack {

    private static final int MAX_NUM_COMMANDS = 100;
    private Boolean refreshStudents = false;
    private Boolean refreshGridColumns = false;
    /**
     * Index of the last applied command. -1 means the history is empty or every command has been
     * undone.
     */
    private int position = -1;

    private ArrayList<Command> commands = new ArrayList<>();

    public void undo() {
        // Undo runs the command at the cursor, then moves the cursor back one. Tab commands set
        // neither refresh flag, student-group commands set only refreshStudents, and all other
        // commands set only refreshGridColumns.
        if (position >= 0 && commands.size() > position) {
            Command command = commands.get(position);
            if (!(command.getType() == Command.TYPE_TAB_DELETED || command.getType() == Command.TYPE_TAB_CREATED)) {
                if (!(command.getType() == Command.TYPE_STUDENT_GROUP_DELETED || command.getType() == Command.TYPE_STUDENT_GROUP_CREATED)) {
                    refreshGridColumns = true;
                    refreshStudents = false;
                } else {
                    refreshGridColumns = false;
                    refreshStudents = true;
                }
            } else {
                refreshGridColumns = false;
                refreshStudents = false;
            }
            command.undo();
            position--;
        }
    }

    public void redo() {
        // Redo first moves the cursor forward and then runs that command, setting the refresh
        // flags with the same rules as undo.
        if (commands.size() - 1 > position) {
            position++;
            Command command = commands.get(position);
            if (!(command.getType() == Command.TYPE_TAB_DELETED || command.getType() == Command.TYPE_TAB_CREATED)) {
                if (!(command.getType() == Command.TYPE_STUDENT_GROUP_DELETED || command.getType() == Command.TYPE_STUDENT_GROUP_CREATED)) {
                    refreshGridColumns = true;
                    refreshStudents = false;
                } else {
                    refreshGridColumns = false;
                    refreshStudents = true;
                }
            } else {
                refreshGridColumns = false;
                refreshStudents = false;
            }
            command.redo();
        }
    }

    public void addCommand(Context context, int type, Map<String, Object> valueParamsBefore, Map<String, Object> valueParamsAfter, String group_id) {
        Command command = new Command(context, type, valueParamsBefore, valueParamsAfter, group_id);
        // After undos the list is cut at the cursor. For example, with 5 commands and the cursor
        // at 2, only indexes 0 to 2 are kept, so the new command becomes index 3 and the old redo
        // entries are lost. Cutting never leaves a full list, so the size limit is checked only
        // when nothing was cut.
        if (position != commands.size() - 1) {
            commands = new ArrayList<>(commands.subList(0, position + 1));
        } else {
            // With 100 commands and the cursor at 99, the oldest command is removed and the cursor
            // drops to 98. It then returns to 99 for the new command, so the cursor still points
            // at the last applied one.
            if (commands.size() == MAX_NUM_COMMANDS) {
                commands.remove(0);
                position--;
            }
        }

        position++;
        commands.add(command);
    }

    public void clearCommands() {
        commands = new ArrayList<>();
        position = -1;
    }

    public Boolean showUndo() {
        return commands.size() > 0 && position >= 0;
    }

    /**
     * True whenever commands exist past the cursor, which is only possible after undo, since
     * adding a command cuts them off.
     */
    public Boolean showRedo() {
        return position < commands.size() - 1;
    }

    public Boolean refreshGridColumns() {
        return refreshGridColumns;
    }

    public Boolean refreshStudents() {
        return refreshStudents;
    }
}
