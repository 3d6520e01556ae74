/*
 * PopupMenu that turns on icons for its items before it shows. show walks the fields of PopupMenu
 * and its superclasses, finds the one named mPopup, and calls setForceShowIcon(true) on that
 * field's value by reflection. Any failure is printed, and the menu still shows, just without
 * forced icons.
 */
package com.melsavik.custom;

import android.content.Context;
import android.view.MenuInflater;
import android.view.View;
import android.widget.PopupMenu;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IconPopupMenu extends PopupMenu {

    /**
     * Alias of this, used as the instance whose mPopup field is read.
     */
    private PopupMenu self = this;

    public IconPopupMenu(Context context, View anchor) {
        super(context, anchor);
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public MenuInflater getMenuInflater() {
        return super.getMenuInflater();
    }

    @Override
    public void show() {
        // Forces the popup helper to show menu item icons via reflection
        try {
            Field[] fields = getAllFields(new ArrayList<Field>(), PopupMenu.class).toArray(new Field[0]);
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(self);
                    // Resolves the helper's runtime class, so getMethod can find a public
                    // setForceShowIcon that it declares or inherits.
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    // Stops at the first mPopup, which is PopupMenu's own because its fields are
                    // collected before those of any superclass.
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.show();
    }


    /**
     * Appends the declared fields of type, then those of each superclass up to Object, to the
     * given list and returns that same list.
     */
    public static List<Field> getAllFields(List<Field> fields, Class<?> type) {
        fields.addAll(Arrays.asList(type.getDeclaredFields()));

        if (type.getSuperclass() != null) {
            fields = getAllFields(fields, type.getSuperclass());
        }

        return fields;
    }
}
