/*
 * Shows a list of text options as a floating contextual menu next to a touch point, which is read
 * from the "locations" argument array as x at index 0 and y at index 1. onCreate works out how
 * many options fit in one row. onCreateView inflates the layout, hides it, registers a one-time
 * layout listener and fills the rows with the options. When a row is full, another rounded row is
 * added below it. After the first layout, the window is moved beside the touch point and shown
 * after a delay. A click reports the option's index to the listener and dismisses the dialog.
 */
package com.melsavik.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;

import com.melsavik.additio.R;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.domain.Constants;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Basic contextual menu generic.
 */
public abstract class ContextualMenuBaseDlgFragment extends DialogFragment {

    /***
     * Interface on click option
     */
    public interface IOptionSelected{
        /**
         * The option argument is the index of the clicked option in the options list, and v is its
         * row view.
         */
        void onOptionSelected(View v, int option);
    }

    private static final int DIALOG_ALPHA = 180;

    private ContextualMenuBaseDlgFragment self = this;
    protected IOptionSelected onOptionItemSelected;
    private boolean showOptionDivider = true;
    /**
     * Counts the options already placed in the row now being filled, which is compared against
     * maxLayoutPosition.
     */
    private int currentLayoutPosition = 0;
    private int maxLayoutPosition;
    private View.OnLayoutChangeListener onLayoutChangeListener;
    /**
     * Rows added by createNewRow are kept so that each rebuild can remove them before laying the
     * options out again.
     */
    private List<View> extraRows = new ArrayList<>();

    protected View rootView;
    protected Context mContext;
    protected LayoutInflater mInflater;

    /**
     * The container that holds every row, unlike mContextualMenuItems, which points at the row
     * currently being filled.
     */
    protected ViewGroup mContextualLayoutRows;
    protected ViewGroup mContextualMenuItems;

    /**
     * The touch point from the arguments, and the anchor for both the row capacity and the window
     * position.
     */
    protected int[] locations;

    public boolean isShowOptionDivider() {
        return showOptionDivider;
    }

    public void setShowOptionDivider(boolean showOptionDivider) {
        this.showOptionDivider = showOptionDivider;
    }

    public IOptionSelected getOnOptionItemSelected() {
        return onOptionItemSelected;
    }

    public void setOnOptionItemSelected(IOptionSelected onOptionItemSelected) {
        this.onOptionItemSelected = onOptionItemSelected;
    }



    /**
     * Inflates the contextual menu view.
     *
     * @param inflater           inflater
     * @param root               root layout
     * @param attachToRoot       attach view to root layout
     * @return the inflate view of dialog
     */
    public View onBindContextualMenuView(LayoutInflater inflater, ViewGroup root, boolean attachToRoot){
        // Subclasses can override this to use another layout, but it must still contain the rows
        // container and the options container ids used below.
        return inflater.inflate(R.layout.dlgfragment_base_contextual_menu, root,attachToRoot);
    }

    /**
     * Gets the options container view.
     *
     * @param contextualMenuView           contextualOptionsView
     *
     * @return the options container view
     */
    public ViewGroup onBindOptionsContainerView(View contextualMenuView){
        return (ViewGroup)contextualMenuView.findViewById(R.id.ll_additio_contextual_menu);
    }


    // Lista de opciones
    private List<String> options = new ArrayList<>();

    public ContextualMenuBaseDlgFragment(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.GridDefaultDialog);
        if(!Constants.DEVELOPMENT_MODE)
            FirebaseCrashlytics.getInstance().log("ContextualMenuBaseDlgFragment");
        if (getArguments()!=null &&getArguments().containsKey("locations")){
            this.locations = getArguments().getIntArray("locations");
        }

        // Needs locations to be set already, so it runs after the arguments have been read.
        selectMaxLayoutColumns();
    }

    protected float getMaxLayoutColumns(){
        // The value is in pixels and is used as the width of one option column when dividing the
        // available space.
        return getActivity().getResources().getDimension(R.dimen.contextual_menu_width);
    }

    private void selectMaxLayoutColumns(){
        int screenParams[] = getScreenParams();
        float screenWidth = screenParams[0];
        float movePoint = locations[0];

        // Available space is measured towards the farther side of the screen.
        if (screenWidth / 2.0F >= movePoint){
            movePoint = screenWidth - movePoint;
        }

        // Example: with a screen width of 1080, a touch at x=200 (not past 540) leaves 880 px, and
        // with a 300 px column this gives floor(880/300)=2 per row. If the column is wider than
        // the space, the result is 0 and each option gets its own row.
        maxLayoutPosition =(int) Math.floor(movePoint / getMaxLayoutColumns());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The window features are set here, before the fragment's view becomes the dialog content,
        // so there is no title and no dimming behind the menu.
        Window window = getDialog().getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // A transparent background means only the rows' own rounded drawables are visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        mContext = getActivity().getApplicationContext();
        mInflater = inflater;
        rootView = onBindContextualMenuView(inflater, container, false);
        // Get the options container view.
        mContextualMenuItems = onBindOptionsContainerView(rootView);
        // Kept invisible until setPosition has moved the window, so the menu never appears at the
        // default centred position.
        rootView.setVisibility(View.INVISIBLE);
        initializeViews();

        // Options added before the view existed were only stored, and this call builds their rows.
        notifyDatasetChanged();

        return rootView;
    }


    public void initializeViews() {
        onLayoutChangeListener = new View.OnLayoutChangeListener(){


            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                // The listener removes itself, so positioning happens once, on the first layout
                // after the view is attached. The height comes from the rows container so that a
                // menu with several rows is centred on its full height.
                if(getDialog() != null){
                    v.removeOnLayoutChangeListener(this);
                    setPosition(getDialog().getWindow(), Math.abs(right-left),
                            mContextualLayoutRows != null ? mContextualLayoutRows.getHeight() : Math.abs(top-bottom));
                    rootView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rootView.setVisibility(View.VISIBLE);
                        }
                    }, 300);

                }

            }
        };

        // Registered on the first row before notifyDatasetChanged adds any children, so that their
        // first layout triggers it.
        mContextualMenuItems.addOnLayoutChangeListener(onLayoutChangeListener);

        // Assigned after the listener is created. This is safe because the listener reads it only
        // when the layout change happens.
        mContextualLayoutRows = (ViewGroup)rootView.findViewById(R.id.ll_additio_contextual_menu_container);

    }

    /**
     * Añade una opción al contextual menu
     * @param option opción a añadir
     */
    public void addOption(String option){
        options.add(option);
        notifyDatasetChanged();
    }

    /**
     * Obtiene el contenido de una opción
     * @param position
     * @return
     */
    public String getOption(int position){
        return  options.get(position);
    }

    /**
     * Elimina una opción del contextual menu
     * @param position
     */
    public void removeOption(int position){
        // Fails through List.remove if position is out of range. Later options shift down, and the
        // rebuild gives them their new indexes as tags.
        options.remove(position);
        notifyDatasetChanged();
    }


    /**
     * Rebuilds every row from the options list. Before onCreateView sets mContextualMenuItems, it
     * does nothing.
     */
    private void notifyDatasetChanged(){
        if ( mContextualMenuItems != null ){
            for (View row : extraRows) {
                mContextualLayoutRows.removeView(row);
            }
            extraRows.clear();
            // createNewRow moved mContextualMenuItems onto the last extra row, so it is reset to
            // the layout's first container here.
            mContextualMenuItems = onBindOptionsContainerView(rootView);
            mContextualMenuItems.removeAllViews();
            currentLayoutPosition = 0;
            for( int index = 0; index < options.size(); index++ ){
                // Only the final option in the whole list counts as last, not the last option in
                // each row.
                boolean isLast = (index == (options.size()-1));

                View optionView = getOptionView(index, isLast, options.get(index));
                // The click handler reads the index back from this tag.
                optionView.setTag(index);
                optionView.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
                    @Override
                    public void onDebouncedClick(View v) {
                        // Get the clicked option position.
                        if ( onOptionItemSelected != null ){
                            int position = (Integer) v.getTag();
                            onOptionItemSelected.onOptionSelected(v, position);
                            // The menu is dismissed only when a listener is set. Without one, a
                            // click has no effect.
                            dismiss();
                        }
                    }
                });

                // Example with two options per row and five options: the rows become [0,1], [2,3]
                // and [4].
                if (currentLayoutPosition<maxLayoutPosition){
                    mContextualMenuItems.addView(optionView);
                    currentLayoutPosition++;
                }else{
                    createNewRow(optionView);
                }


            }

            mContextualMenuItems.invalidate();
        }
    }

    private void createNewRow(View optionView){
        currentLayoutPosition = 0;

        LinearLayout newLayour = new LinearLayout(getContext());
        // The new row takes the layout params of the row it follows, so it is laid out the same
        // way.
        ViewGroup.LayoutParams params = mContextualMenuItems.getLayoutParams();

        Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.layout_round_contextmenu);


        newLayour.setLayoutParams(params);
        ViewCompat.setBackground(newLayour, drawable);

        mContextualLayoutRows.addView(newLayour);
        extraRows.add(newLayour);
        mContextualMenuItems = newLayour;

        mContextualMenuItems.addView(optionView);
        currentLayoutPosition++;
    }

    /**
     * Obtiene la vista correspondiente a una opción del menu.
     *
     * @param position  self explained.
     * @param isLast    if it is the last option in the list
     * @param optionText the text of the option.
     * @return the view.
     */
    public View getOptionView(int position, boolean isLast, String optionText){
        // Inflated against the current row only to get fitting layout params. It is not attached
        // here, because the caller adds it.
        View btnOption = mInflater.inflate(R.layout.view_additio_contextual_menu_button, mContextualMenuItems, false);

        TextView option = (TextView) btnOption.findViewById(R.id.tv_button1);
        View divider = btnOption.findViewById(R.id.v_split1);
        option.setText(optionText);

        if(isLast){
            divider.setVisibility(View.INVISIBLE);
        }else{
            // When showOptionDivider is false, the divider keeps whatever visibility the layout
            // gives it.
            if (showOptionDivider)
                divider.setVisibility(View.VISIBLE);
        }

        return btnOption;
    }

    /**
     * A horizontal gap between the touch point and the menu edge, applied on either side by
     * setPosition, which subclasses may change.
     */
    protected int DIALOG_OFFSET_X = 0;
    protected int DIALOG_OFFSET_Y = 0;

    /**
     * Establece la posición del dialog relativa a la pulsación del usuario.
     *
     * @param window       contiene los parámetros de posición de la ventana.
     * @param dialogWidth  ancho del dialogo.
     * @param dialogHeight altura del dialogo.
     */
    protected void setPosition(Window window, int dialogWidth, int dialogHeight){

        int gravity = Gravity.TOP | Gravity.LEFT;

        window.setGravity(gravity);

        WindowManager.LayoutParams params = window.getAttributes();

        int[] screenParams = getScreenParams();

        // Example: on a 1080 px screen, a touch at x=900 with a 400 px wide menu and no offset
        // gives x=500, so the menu ends at the touch point. A touch at x=200 starts the menu at
        // 200.
        if (locations[0]> (screenParams[0]/2)){
            params.x =(locations[0] - dialogWidth) - DIALOG_OFFSET_X;
        }else{
            params.x = locations[0] + DIALOG_OFFSET_X;
        }


        // The menu is centred vertically on the touch, so y=600 with a height of 300 gives 450.
        params.y = locations[1] - dialogHeight/2;

        window.setAttributes(params);
    }


    /**
     * Returns the default display's width at index 0 and its height at index 1, in pixels.
     */
    protected int[] getScreenParams(){
        int[] params = new int[2];
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        params[1] = displaymetrics.heightPixels;
        params[0] = displaymetrics.widthPixels;
        return params;
    }
}
