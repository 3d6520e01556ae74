/*
 * Copies streams into byte arrays, writes byte arrays to paths, and builds a summary for each File
 * in a list of what that file is linked to. fileRelationsDescription reads each File's related
 * groups, student groups, notes, column values, column configs, events and planning sections. It
 * splits the notes into template, diary and plain notes. It then picks either a single group's
 * title and color or a comma-joined list of counts. The two byte helpers do not depend on it or on
 * each other, and the class keeps no state between calls.
 */
package com.melsavik.helper;

import android.content.Context;
import android.graphics.Color;

import com.melsavik.additio.FilesListFragment;
import com.melsavik.additio.R;
import com.melsavik.domain.AppCommons;
import com.melsavik.model.File;
import com.melsavik.model.Group;
import com.melsavik.model.Note;
import com.melsavik.model.StudentGroup;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FileHelper {

	/**
	 * Copies the stream into memory in chunks of up to 1024 bytes until read returns -1, so an
	 * empty stream yields an empty array; the input stream is not closed here, so the caller still
	 * owns it.
	 */
	public static byte[] getBytesFromStream(InputStream is) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n = 0;
		while ((n = is.read(buffer, 0, buffer.length)) != -1) {
			output.write(buffer, 0, n);
		}
		return output.toByteArray();
	}

	/**
	 * The stream is opened before the try, so a failure to open localPath propagates without
	 * printing a stack trace; once it is open, write errors are printed and rethrown, and the
	 * finally block closes the stream either way.
	 */
	public static void saveBytesToFile(byte[] fileBytes, String localPath) throws IOException {
		FileOutputStream fileOutputStream = new FileOutputStream(localPath);
		try {
			fileOutputStream.write(fileBytes);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			fileOutputStream.close();
		}
	}

	/**
	 * Returns a map from File id to a description holding a label, a student name and a color; if
	 * two files in filesList share an id, only the later one's entry is kept.
	 */
	@SuppressWarnings("boxing")
	public static HashMap<Long,FilesListFragment.FileRelationDescription> fileRelationsDescription(final Context context, final List<File> filesList) {
		HashMap<Long,FilesListFragment.FileRelationDescription> fileRelations = new HashMap<Long,FilesListFragment.FileRelationDescription>();

		for (File file : filesList) {

			// Defaults of empty label, empty student name and black; the count-summary branch
			// keeps the black color and the empty student name.
			String groupName = "";
			String studentName = "";
			int groupColor = Color.BLACK;

			List<Group> fileGroups = file.getRelatedGroups();
			List<StudentGroup> fileStudentGroups = file.getRelatedStudentGroups();
			List<Note> fileRelatedNotes = file.getRelatedNotes();
			List<?> fileRelatedColumnValues = file.getRelatedColumnValues();
			List<?> fileRelatedColumnConfigs = file.getRelatedColumnConfigs();
			List<?> fileRelatedEvents = file.getRelatedEvents();
			List<Note> fileRelatedGroupDiaryNotes = new ArrayList<Note>();
			List<Note> fileRelatedTemplateNotes = new ArrayList<Note>();
			List<?> fileRelatedPlanningSections = file.getRelatedPlanningSections();

			// Templates are pulled out before diaries are, so a template note that also has the
			// diary type is counted only as a template.
			for (Note note : fileRelatedNotes) {
				if (note.getIsTemplate()) {
					fileRelatedTemplateNotes.add(note);
				}
			}
			// removeAll changes the list returned by getRelatedNotes itself, leaving only
			// non-template notes for the diary pass.
			fileRelatedNotes.removeAll(fileRelatedTemplateNotes);

			for (Note note : fileRelatedNotes) {
				if (note.getType() == Note.NOTE_DAIRY_TYPE) {
					fileRelatedGroupDiaryNotes.add(note);
				}
			}
			// From here fileRelatedNotes holds only plain notes, and the branch tests below count
			// only those.
			fileRelatedNotes.removeAll(fileRelatedGroupDiaryNotes);

			// Exactly one group and no student groups, plain notes, column values, configs or
			// events: show that group's own title and color.
			if (fileGroups.size() == 1 && fileStudentGroups.size() == 0 && fileRelatedNotes.size() == 0 && fileRelatedColumnValues.size() == 0 && fileRelatedColumnConfigs.size() == 0 && fileRelatedEvents.size() == 0) {
				groupName = fileGroups.get(0).getTitle();
				groupColor = fileGroups.get(0).getRGBColor();
			} else if (fileGroups.size() == 1 && fileStudentGroups.size() == 1 && fileRelatedNotes.size() == 0 && fileRelatedColumnValues.size() == 0 && fileRelatedColumnConfigs.size() == 0 && fileRelatedEvents.size() == 0) {
				groupName = fileGroups.get(0).getTitle();
				studentName = fileStudentGroups.get(0).getStudent().getFullName((((AppCommons) context.getApplicationContext()).getDaoSession()));
				groupColor = fileGroups.get(0).getRGBColor();
			} else {
				// Otherwise builds the label as counts in a fixed order: groups, student groups,
				// plain notes, templates, diaries, column configs, column values, events, planning
				// sections, using the singular string for 1 and the plural otherwise; e.g. 2
				// groups and 1 note give "2 " + file_groups + ", 1 " + file_note.
				if (fileGroups.size() > 0) {
					if (fileGroups.size() == 1) {
						groupName = groupName + fileGroups.size() + " " + context.getString(R.string.file_group);
					} else {
						groupName = groupName + fileGroups.size() + " " + context.getString(R.string.file_groups);
					}
				}

				if (fileStudentGroups.size() > 0) {
					// The separator is added only when text already precedes it, so the label
					// never starts with a comma; each following section uses the same check.
					if (groupName.length() > 0) groupName = groupName + ", ";
					if (fileStudentGroups.size() == 1) {
						groupName = groupName + fileStudentGroups.size() + " " + context.getString(R.string.file_studentGroup);
					} else {
						groupName = groupName + fileStudentGroups.size() + " " + context.getString(R.string.file_studentGroups);
					}
				}

				if (fileRelatedNotes.size() > 0) {
					if (groupName.length() > 0) groupName = groupName + ", ";
					if (fileRelatedNotes.size() == 1) {
						groupName = groupName + fileRelatedNotes.size() + " " + context.getString(R.string.file_note);
					} else {
						groupName = groupName + fileRelatedNotes.size() + " " + context.getString(R.string.file_notes);
					}
				}

				if (fileRelatedTemplateNotes.size() > 0) {
					if (groupName.length() > 0) groupName = groupName + ", ";
					if (fileRelatedTemplateNotes.size() == 1) {
						groupName = groupName + fileRelatedTemplateNotes.size() + " " + context.getString(R.string.file_template);
					} else {
						groupName = groupName + fileRelatedTemplateNotes.size() + " " + context.getString(R.string.file_templates);
					}
				}

				if (fileRelatedGroupDiaryNotes.size() > 0) {
					if (groupName.length() > 0) groupName = groupName + ", ";
					if (fileRelatedGroupDiaryNotes.size() == 1) {
						groupName = groupName + fileRelatedGroupDiaryNotes.size() + " " + context.getString(R.string.file_groupDiary);
					} else {
						groupName = groupName + fileRelatedGroupDiaryNotes.size() + " " + context.getString(R.string.file_groupDiaries);
					}
				}

				if (fileRelatedColumnConfigs.size() > 0) {
					if (groupName.length() > 0) groupName = groupName + ", ";
					if (fileRelatedColumnConfigs.size() == 1) {
						groupName = groupName + fileRelatedColumnConfigs.size() + " " + context.getString(R.string.file_columnConfig);
					} else {
						groupName = groupName + fileRelatedColumnConfigs.size() + " " + context.getString(R.string.file_columnConfigs);
					}
				}

				if (fileRelatedColumnValues.size() > 0) {
					if (groupName.length() > 0) groupName = groupName + ", ";
					if (fileRelatedColumnValues.size() == 1) {
						groupName = groupName + fileRelatedColumnValues.size() + " " + context.getString(R.string.file_columnValue);
					} else {
						groupName = groupName + fileRelatedColumnValues.size() + " " + context.getString(R.string.file_columnValues);
					}
				}

				if (fileRelatedEvents.size() > 0) {
					if (groupName.length() > 0) groupName = groupName + ", ";
					if (fileRelatedEvents.size() == 1) {
						groupName = groupName + fileRelatedEvents.size() + " " + context.getString(R.string.file_event);
					} else {
						groupName = groupName + fileRelatedEvents.size() + " " + context.getString(R.string.file_events);
					}
				}
				
				// Planning sections are counted only in this summary branch.
				if (fileRelatedPlanningSections.size() > 0) {
					if (groupName.length() > 0) groupName = groupName + ", ";
					if (fileRelatedPlanningSections.size() == 1) {
						groupName = groupName + fileRelatedPlanningSections.size() + " " + context.getString(R.string.file_planningSection);
					} else {
						groupName = groupName + fileRelatedPlanningSections.size() + " " + context.getString(R.string.file_planningSections);
					}
				}
			}

			// Every file gets an entry; one with no relations at all gets an empty label.
			FilesListFragment.FileRelationDescription fileRelationDescription = new FilesListFragment.FileRelationDescription(groupName, studentName, groupColor);

			fileRelations.put(file.getId(), fileRelationDescription);
		}
		return fileRelations;
	}

}
