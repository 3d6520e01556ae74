package com.melsavik.adapter;

/**
 * One help entry of a screen section as the server's help service returns it. The entries are
 * only collected so far; no caller reads their contents.
 */
public class FloatingHelpListItem {
}
