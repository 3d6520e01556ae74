/*
 * Numeric keypad view that keeps the typed text in strValue and mirrors it into a display
 * TextView. The constructor inflates the keypad layout into itself and calls setup, which colors
 * the display, backspace and background from the keypad style and connects every TextView key in
 * the grid to updateText. Every edit goes through updateText: it appends a key label, removes the
 * last character for an empty string, or clears on null. It then notifies the optional key
 * listener, lets the optional formatter rewrite the value, and refreshes the display.
 */
package com.melsavik.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.gridlayout.widget.GridLayout;

import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.keyboardnumber.KeyboardNumberFormatter;
import com.melsavik.custom.keyboardnumber.KeyboardNumberKeyListener;
import com.melsavik.custom.keyboardnumber.KeyboardNumberPad;
import com.melsavik.custom.keyboardnumber.KeyboardNumberPadHandler;

/**
 * Visual representation of a Numpad Dialog Picker.
 */
public class NumpadView extends LinearLayout implements KeyboardNumberPad {

    /**
     * Result of inflating with attachToRoot true, which is this view itself, so setup finds the
     * display, backspace and grid through it and its background is this view's background.
     */
    private View keyboardNumberView;

    private TextView display;
    private ImageView backspace;

    /** Default theme to utilize with the view */
    private int theme = R.style.KeyboardNumberTheme;
    /**
     * Starts empty; when a formatter is set it holds the formatter's result after each key, so the
     * next key is appended to that formatted text.
     */
    private String strValue = "";

    /**
     * Optional hooks, read again on every key press; when one is null its step in updateText is
     * skipped.
     */
    private KeyboardNumberFormatter implementsFormatterListener;
    private KeyboardNumberPadHandler implementsHandlerListener;
    private KeyboardNumberKeyListener implementsKeyListener;
    protected Context mContext = getContext();
    protected NumpadView self = this;

    /**
     * Constructor
     *
     * @param context The context of the device
     * @param attrs   The set of attributes to utilize
     */
    public NumpadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default; clearing the flag lets the onDraw override below
        // run.
        setWillNotDraw(false);

        // Initialize the view
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        keyboardNumberView = inflater.inflate(com.melsavik.additio.R.layout.view_numpad, this, true);

        ButterKnife.bind(this, keyboardNumberView);

        // Setup the view
        setup(null);
    }

    public KeyboardNumberFormatter getImplementsFormatterListener() {
        return implementsFormatterListener;
    }

    public void setImplementsFormatterListener(KeyboardNumberFormatter implementsFormatterListener) {
        this.implementsFormatterListener = implementsFormatterListener;
    }

    public KeyboardNumberPadHandler getImplementsHandlerListener() {
        return implementsHandlerListener;
    }

    public void setImplementsHandlerListener(KeyboardNumberPadHandler implementsHandlerListener) {
        this.implementsHandlerListener = implementsHandlerListener;
    }

    public KeyboardNumberKeyListener getImplementsKeyListener() {
        return implementsKeyListener;
    }

    public void setImplementsKeyListener(KeyboardNumberKeyListener implementsKeyListener) {
        this.implementsKeyListener = implementsKeyListener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();


        onNumberChanged();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // In a layout editor preview the LinearLayout drawing is skipped; on a device it draws as
        // usual.
        if (!isInEditMode())
            super.onDraw(canvas);
    }

    /**
     * Setups the layout and prepares the view
     */
    private void setup(Bundle state) {
        // Colors come from the fixed theme style, not from the attrs passed to the constructor, so
        // attributes on the XML tag do not change them.
        TypedArray a = getContext().obtainStyledAttributes(theme, R.styleable.KeyboardNumberPicker);

        int textColor = a.getColor(4, ContextCompat.getColor(getContext(),android.R.color.secondary_text_light));

        int displayBackground = a.getColor(3, ContextCompat.getColor(getContext(),android.R.color.transparent));

        // Set the theme colors on the views
        display = keyboardNumberView.findViewById(R.id.rpolicante_dialog_picker_display);

        display.setBackgroundColor(displayBackground);
        display.setTextColor(textColor);

        // Set the text field
        display.setText(strValue);

        int backspace_background = a.getColor(1, ContextCompat.getColor(getContext(),android.R.color.transparent));

        backspace = keyboardNumberView.findViewById(R.id.rpolicante_dialog_picker_backspace);
        backspace.setBackgroundColor(backspace_background);

        // A short tap passes an empty string, which updateText treats as deleting one character;
        // the long press below passes null, which clears everything, and returning true stops a
        // click from also firing.
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateText("");
            }
        });

        backspace.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                updateText(null);
                return true;
            }
        });



        int keypadBackground = a.getColor(0, ContextCompat.getColor(getContext(),android.R.color.background_light));

        keyboardNumberView.setBackgroundDrawable(new ColorDrawable(keypadBackground));


        View.OnClickListener onButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The key's visible label is what gets appended, so a key labelled 7 adds the
                // character 7.
                if (v instanceof TextView) {
                    String text = ((TextView)v).getText().toString();
                    updateText(text);
                }
            }
        };

        GridLayout grid = keyboardNumberView.findViewById(R.id.rpolicante_dialog_picker_grid);
        int cc = grid.getChildCount();
        // Only direct TextView children of the grid become keys; other child types get no
        // listener.
        for (int i=0; i<cc; i++) {
            if (grid.getChildAt(i) instanceof TextView) {
                ((TextView)grid.getChildAt(i)).setOnClickListener(onButtonClickListener);
            }
        }

        a.recycle();
    }

    /**
     * For key 5 on value 12 the result is 125; an empty string on 125 gives 12 and leaves an empty
     * value empty; null always gives an empty value.
     */
    private void updateText(String text) {


        // Any exception from the edit, the listener or the formatter is printed and swallowed, so
        // a key press never throws out of the click handler.
        try {
            String prevValue = strValue;

            if (text != null) {
                if (text.isEmpty()) {
                    if (strValue.length() > 0)
                        strValue = strValue.substring(0, strValue.length() - 1);
                } else {
                    strValue = strValue + text;
                }
            } else {
                strValue = "";
            }
            KeyboardNumberKeyListener keyListener = getImplementsKeyListener();

            if (keyListener != null) {
                // Both calls get the value from before the edit, and onTextChanged also gets the
                // raw new value; they run before formatting, so neither sees the formatter's
                // output.
                keyListener.beforeKeyPressed(this, prevValue, text);
                keyListener.onTextChanged(this, prevValue, strValue, text);
            }

            KeyboardNumberFormatter formatter = getImplementsFormatterListener();
            if(formatter!=null){
                strValue = formatter.formatNumber(this, strValue);
            }
            display.setText(strValue);

            if (keyListener != null) {
                // Receives the final formatted value, the same text the display now shows.
                keyListener.afterKeyPressed(this, strValue);
            }

            onNumberChanged();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    private void onNumberChanged() {

        display.getText().length();
    }

    public void clearKeyboard() {

        // Same effect as a long press on backspace: empties the value and notifies the listener
        // with a null key.
        updateText(null);
    }
}
