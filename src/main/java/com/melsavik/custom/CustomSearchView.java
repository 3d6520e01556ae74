package com.melsavik.custom;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import com.melsavik.additio.R;

/**
 * A SearchView whose query field is a WorkGroupChipEditText (id R.id.chipView), so the search is
 * made of chips. The platform's own query field stays hidden; it follows the chip field's text,
 * which keeps the close button shown while there is something to clear.
 */
public class CustomSearchView extends SearchView {

    public CustomSearchView(Context context) {
        super(context);
        init();
    }

    public CustomSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        int queryTextId = getResources().getIdentifier("android:id/search_src_text", null, null);
        View queryText = findViewById(queryTextId);
        if (queryText == null || !(queryText.getParent() instanceof ViewGroup)) {
            return;
        }

        ViewGroup plate = (ViewGroup) queryText.getParent();
        WorkGroupChipEditText chipView = new WorkGroupChipEditText(getContext());
        chipView.setId(R.id.chipView);
        chipView.setBackground(null);
        chipView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().contentEquals(getQuery())) {
                    setQuery(s.toString(), false);
                }
            }
        });

        plate.addView(chipView, plate.indexOfChild(queryText), queryText.getLayoutParams());
        queryText.setVisibility(View.GONE);
    }
}
