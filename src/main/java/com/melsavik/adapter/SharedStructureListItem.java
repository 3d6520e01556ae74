package com.melsavik.adapter;

/**
 * Row model for SharedStructureListAdapter: one shared structure offered for import, with its
 * position id, title, description, share key and the structure's JSON text. Searched by title.
 */
public class SharedStructureListItem implements Searchable {

    private Integer id;
    private String title;
    private String description;
    private String key;
    private String structure;

    public SharedStructureListItem() {
        super();
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The title, or an empty text when there is none.
     */
    @Override
    public String getSearchableText() {
        return title != null ? title : "";
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getStructure() {
        return structure;
    }

    public void setStructure(String structure) {
        this.structure = structure;
    }
}
