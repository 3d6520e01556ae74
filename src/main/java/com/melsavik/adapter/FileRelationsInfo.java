package com.melsavik.adapter;

/**
 * One coloured part of a file relation description line: its text and its text colour.
 */
public class FileRelationsInfo {

    private String text;
    private int color = 0;

    public FileRelationsInfo() {
        super();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
