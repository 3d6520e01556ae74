package com.melsavik.synchronization;

/**
 * A structure shared through the server (a group's tabs and columns, a planning, rubrics or
 * holidays) as JSON text, with the key others import it by.
 */
public class SharedStructure {

    /**
     * The kind of structure; its value is what the server stores and filters by.
     */
    public enum Type {
        GROUP(1),
        PLANNING(2),
        RUBRICS(3),
        HOLIDAYS(4);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private String key;
    private String name;
    private String description;
    private int platform;
    private int type;
    private int share;
    private String structure;

    /**
     * @param share 1 to share with the user's school as well, 0 for the key only
     */
    public SharedStructure(String name, String description, int platform, int type, int share, String structure) {
        this.name = name;
        this.description = description;
        this.platform = platform;
        this.type = type;
        this.share = share;
        this.structure = structure;
    }

    /**
     * Set by the server when the structure is stored.
     */
    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getType() {
        return type;
    }

    public String getStructure() {
        return structure;
    }

}
