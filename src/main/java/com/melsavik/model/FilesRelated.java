package com.melsavik.model;

import android.content.Context;

import java.util.List;

/**
 * An entity that files can be attached to through FileRelation rows pointing at its GUID.
 */
public interface FilesRelated {

	/**
	 * The live relations of this entity, by position. type, when not empty, keeps only relations
	 * of that FileRelation type.
	 */
	public List<FileRelation> getFileRelations(Context context, String type);

	public int getFilesCount(Context context);

	/**
	 * The live files of the relations returned by getFileRelations.
	 */
	public List<File> getFiles(Context context, String type);
}
