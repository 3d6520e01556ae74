/*
 * Gives each list item one text that SearchableListAdapter's filter matches queries against.
 */
package com.melsavik.adapter;

public interface Searchable {
    public String getSearchableText();
}
