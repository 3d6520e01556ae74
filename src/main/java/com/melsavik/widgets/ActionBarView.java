/*
 * Builds a bar of five options (evaluation, chat, planner, learning analytics, others) from a
 * layout, with ButterKnife binding the child views into the annotated fields during construction.
 * Callers set each option's visibility and register one Runnable per option. A click first moves
 * the underline to that option's label and then runs the Runnable. The underline marks a single
 * selection: underlineOption clears it on all five labels before setting it on the chosen one, and
 * evaluation starts out underlined.
 */
package com.melsavik.widgets;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class ActionBarView extends RelativeLayout {

    protected Context mContext = getContext();

    @BindView(R.id.rl_actions_evaluation)
    RelativeLayout rlEvaluation;

    @BindView(R.id.txt_actions_evaluation)
    TypefaceTextView txtEvaluation;

    @BindView(R.id.actions_chat)
    TypefaceTextView txtChat;

    @BindView(R.id.actions_planner)
    TypefaceTextView txtPlanner;

    @BindView(R.id.actions_learning_analytics)
    TypefaceTextView txtLearningAnalytics;

    @BindView(R.id.rl_actions_others)
    RelativeLayout rlOthers;

    @BindView(R.id.txt_actions_others)
    TypefaceTextView txtOthers;

    protected ActionBarView self = this;

    private View actionBarView;

    public ActionBarView(Context context, AttributeSet attrs) {

        super(context, attrs);

        // A ViewGroup skips onDraw by default, and this call turns drawing back on for the
        // container.
        setWillNotDraw(false);

        // Inflate layout
        actionBarView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.action_bar_view, this, true);
        // Binding has to follow inflation because the bound ids live in the inflated layout; if
        // any of them is missing, the binding throws here.
        ButterKnife.bind(this, actionBarView);

        // Initialize custom component
        initializeViews();
    }

    private void initializeViews() {
        // Evaluation starts underlined, which is the same selected state that underlineOption
        // later moves between labels.
        txtEvaluation.setPaintFlags(txtEvaluation.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    public void setEvaluationVisibility(int visibility) {
        // The whole evaluation container is hidden or shown, label included; the argument is a
        // View constant such as VISIBLE, INVISIBLE or GONE.
        rlEvaluation.setVisibility(visibility);
    }

    public void setChatVisibility(int visibility) {
        txtChat.setVisibility(visibility);
    }

    public void setPlannerVisibility(int visibility) {
        txtPlanner.setVisibility(visibility);
    }

    public void setLearningAnalyticsVisibility(int visibility) {
        txtLearningAnalytics.setVisibility(visibility);
    }

    public void setOthersVisibility(int visibility) {
        rlOthers.setVisibility(visibility);
    }

    /**
     * Only a click on the container fires this, not a click on the label alone. A null action
     * still moves the underline, so the option can be selected without running any work.
     */
    public void setEvaluationClickListener(final Runnable action) {
        rlEvaluation.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                underlineOption(txtEvaluation);
                if (action != null) {
                    action.run();
                }
            }
        });
    }

    public void setChatClickListener(final Runnable action) {
        txtChat.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                underlineOption(txtChat);
                if (action != null) {
                    action.run();
                }
            }
        });
    }

    public void setLearningAnalyticsClickListener(final Runnable action) {

        txtLearningAnalytics.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                underlineOption(txtLearningAnalytics);
                if (action != null) {
                    action.run();
                }
            }
        });
    }

    public void setPlannerClickListener(final Runnable action) {

        txtPlanner.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                underlineOption(txtPlanner);
                if (action != null) {
                    action.run();
                }
            }
        });
    }

    /**
     * As with evaluation, the listener sits on the others container, while the underline goes on
     * its inner label.
     */
    public void setOthersClickListener(final Runnable action) {
        rlOthers.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                underlineOption(txtOthers);
                if (action != null) {
                    action.run();
                }
            }
        });
    }

    /**
     * Marks Others as selected from code, with no click and without running its action.
     */
    public void underlineOthers() {
        underlineOption(txtOthers);
    }

    /**
     * Each label loses only the underline bit through an AND with its complement, so its other
     * paint flags are kept; for example UNDERLINE|ANTI_ALIAS becomes ANTI_ALIAS.
     */
    public void underlineOption(TypefaceTextView option) {
        txtEvaluation.setPaintFlags(txtEvaluation.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
        txtChat.setPaintFlags(txtChat.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
        txtLearningAnalytics.setPaintFlags(txtLearningAnalytics.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
        txtPlanner.setPaintFlags(txtPlanner.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
        txtOthers.setPaintFlags(txtOthers.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));

        // This runs after the clearing, so the chosen label ends up underlined even though the
        // loop above cleared it too.
        option.setPaintFlags(option.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }
}
