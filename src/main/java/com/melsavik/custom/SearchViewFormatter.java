package com.melsavik.custom;

import android.content.res.Resources;
import android.text.InputType;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.melsavik.additio.R;

/**
 * Styles a SearchView: the background of its field, the search and close icons, the text and
 * hint colours, the hint text and the input type. Each setter records one setting (0 or -1
 * leaves it alone) and returns the formatter; format applies them. The text settings go to the
 * field the user types in: the chip field of a CustomSearchView, otherwise the platform's query
 * field.
 */
public class SearchViewFormatter {

    private int searchBackGroundResource = 0;
    private int searchIconResource = 0;
    private boolean searchIconInside = false;
    private boolean searchIconOutside = false;
    private int searchCloseIconResource = 0;
    private int searchTextColorResource = 0;
    private int searchHintColorResource = 0;
    private int searchHintTextResource = 0;
    private int inputType = -1;

    public SearchViewFormatter setSearchBackGroundResource(int searchBackGroundResource) {
        this.searchBackGroundResource = searchBackGroundResource;
        return this;
    }

    /**
     * The search icon, shown inside the field when inside is true and on the collapsed search
     * button when outside is true.
     */
    public SearchViewFormatter setSearchIconResource(int searchIconResource, boolean inside, boolean outside) {
        this.searchIconResource = searchIconResource;
        this.searchIconInside = inside;
        this.searchIconOutside = outside;
        return this;
    }

    public SearchViewFormatter setSearchCloseIconResource(int searchCloseIconResource) {
        this.searchCloseIconResource = searchCloseIconResource;
        return this;
    }

    public SearchViewFormatter setSearchTextColorResource(int searchTextColorResource) {
        this.searchTextColorResource = searchTextColorResource;
        return this;
    }

    public SearchViewFormatter setSearchHintColorResource(int searchHintColorResource) {
        this.searchHintColorResource = searchHintColorResource;
        return this;
    }

    public SearchViewFormatter setSearchHintTextResource(int searchHintTextResource) {
        this.searchHintTextResource = searchHintTextResource;
        return this;
    }

    public SearchViewFormatter setInputType(int inputType) {
        this.inputType = inputType;
        return this;
    }

    public void format(SearchView searchView) {
        if (searchView == null) {
            return;
        }
        Resources resources = searchView.getContext().getResources();

        if (searchBackGroundResource != 0) {
            View plate = searchView.findViewById(getPlatformId(resources, "search_plate"));
            if (plate != null) {
                plate.setBackgroundResource(searchBackGroundResource);
            }
        }

        if (searchIconResource != 0) {
            if (searchIconInside) {
                setImage(searchView, getPlatformId(resources, "search_mag_icon"), searchIconResource);
            }
            if (searchIconOutside) {
                setImage(searchView, getPlatformId(resources, "search_button"), searchIconResource);
            }
        }

        if (searchCloseIconResource != 0) {
            setImage(searchView, getPlatformId(resources, "search_close_btn"), searchCloseIconResource);
        }

        View field = searchView.findViewById(R.id.chipView);
        if (field == null) {
            field = searchView.findViewById(getPlatformId(resources, "search_src_text"));
        }
        if (field instanceof TextView) {
            TextView textView = (TextView) field;
            if (searchTextColorResource != 0) {
                textView.setTextColor(resources.getColor(searchTextColorResource));
            }
            if (searchHintColorResource != 0) {
                textView.setHintTextColor(resources.getColor(searchHintColorResource));
            }
            if (searchHintTextResource != 0) {
                textView.setHint(resources.getString(searchHintTextResource));
            }
            if (inputType != -1) {
                // A type given without a class (e.g. only a text variation) keeps the field's
                // class.
                int type = inputType;
                if ((type & InputType.TYPE_MASK_CLASS) == 0) {
                    type |= textView.getInputType() & InputType.TYPE_MASK_CLASS;
                }
                textView.setInputType(type);
            }
        }
    }

    private static int getPlatformId(Resources resources, String name) {
        return resources.getIdentifier("android:id/" + name, null, null);
    }

    private static void setImage(SearchView searchView, int id, int resource) {
        View view = searchView.findViewById(id);
        if (view instanceof ImageView) {
            ((ImageView) view).setImageResource(resource);
        }
    }
}
