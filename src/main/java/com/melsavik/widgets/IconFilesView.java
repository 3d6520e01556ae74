/*
 * Shows a file icon with a count badge, both tinted with colors that come from styled attributes
 * or setters. The badge shows the number of linked files and is set to INVISIBLE when that number
 * is zero or less. Clicks on the icon, the badge image or the badge text all reach this view,
 * which passes them to a single stored listener. setOnClickListener is overridden to keep that
 * listener instead of registering it on the container, and hasOnClickListeners reports on it.
 */
package com.melsavik.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;

public class IconFilesView extends LinearLayout implements View.OnClickListener {

    protected Context mContext = getContext();

    @BindView(R.id.iv_icon_file)
    ImageView ivIconFile;

    @BindView(R.id.fl_ballon)
    View flBallon;

    @BindView(R.id.iv_ballon)
    ImageView ivBallon;

    @BindView(R.id.tv_ballon)
    TextView tvBallon;

    private IconFilesView self = this;

    private int filesCount = 0;
    private int iconColor;
    private int badgeColor;
    private int textColor;
    private Drawable customSrc = null;

    private OnClickListener clickListener;

    public IconFilesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Values are read by their position in the IconFileView styleable array and then recycled
        // in the finally block.
        TypedArray attr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.IconFileView, 0, 0);

        this.setLayoutParams(new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Inflate layout
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = mInflater.inflate(R.layout.view_icon_files_item, this, true);
        ButterKnife.bind(this, mView);

        try {
            filesCount = attr.getInteger(2, 0);
            iconColor = attr.getColor(3, ContextCompat.getColor(getContext(), R.color.additio_new_black));
            badgeColor = attr.getColor(0, ContextCompat.getColor(getContext(), R.color.additio_new_black));
            textColor = attr.getColor(4, ContextCompat.getColor(getContext(), R.color.textcolor_white));
            // getDrawable returns null when the attribute is absent, and updateImageView then
            // keeps the icon from the layout.
            customSrc = attr.getDrawable(1);
        } finally {
            attr.recycle();
        }

        // Initialize custom component
        initializeViews();
        // initializeViews must come after the attribute reads because it shows the customSrc and
        // filesCount they set.
        updateColorViews();
    }

    public int getIconColor() {
        return iconColor;
    }

    public void setIconColor(int iconColor) {
        this.iconColor = iconColor;
        updateColorViews();
    }

    public int getBadgeColor() {
        return badgeColor;
    }

    public void setBadgeColor(int badgeColor) {
        this.badgeColor = badgeColor;
        updateColorViews();
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        updateColorViews();
    }

    public Drawable getCustomSrc() {
        return customSrc;
    }

    public void setCustomSrc(Drawable custom){
        customSrc = custom;
        updateImageView();
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        if (!isInEditMode()) {
            super.onDraw(canvas);
        }
    }

    public void setFilesLinked(int filesLinked) {
        this.filesCount = filesLinked;
        // String.format uses the default locale, so the digits may be localized. For example, 3
        // shows "3" with a visible badge, while 0 shows "0" but hides the badge.
        tvBallon.setText(String.format("%d", this.filesCount));

        if (this.filesCount > 0) {
            flBallon.setVisibility(VISIBLE);
        } else {
            // INVISIBLE, unlike GONE, keeps the badge's space in the layout.
            flBallon.setVisibility(INVISIBLE);
        }
    }


    private void initializeViews() {
        // The view registers itself on these three children, and onClick passes their clicks on to
        // the stored listener.
        ivIconFile.setOnClickListener(this);
        ivBallon.setOnClickListener(this);
        tvBallon.setOnClickListener(this);

        updateImageView();
        setFilesLinked(filesCount);
    }

    private void updateImageView()
    {
        // A null source leaves the current image in place instead of clearing it.
        if (customSrc != null) {
            ivIconFile.setImageDrawable(customSrc);
        }
    }

    private void updateColorViews(){
        // MULTIPLY tints by multiplying color channels, so white parts of the icon and badge take
        // the color fully.
        ivIconFile.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
        ivBallon.setColorFilter(badgeColor, PorterDuff.Mode.MULTIPLY);
        tvBallon.setTextColor(textColor);
    }

    @Override
    public boolean hasOnClickListeners() {
        boolean result = false;

        if(clickListener != null){
            result = true;
        }

        return result;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // The listener is only stored and never passed to View, so taps on the container outside
        // the three children do not reach it.
        clickListener = l;
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            // The listener receives the tapped child view, not this IconFilesView.
            clickListener.onClick(v);
        }
    }
}
