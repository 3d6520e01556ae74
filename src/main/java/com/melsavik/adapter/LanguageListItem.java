package com.melsavik.adapter;

/**
 * Row model for LanguageListAdapter: a language's display name, its locale code and whether it
 * is the selected language.
 */
public class LanguageListItem {

    private String language;
    private String locale;
    private boolean selected = false;

    public LanguageListItem() {
        super();
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
