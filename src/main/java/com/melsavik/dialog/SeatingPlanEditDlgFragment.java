/*
 * Shows a dialog that renames the SeatingPlan passed in its arguments and hands it back to the
 * target fragment. onCreate reads the plan. onCreateView builds the single text field, fills it
 * with the current name, tints the OK text with the group colour and focuses the field so the
 * keyboard opens. OK writes the typed name into the plan, delivers it through the target's
 * onActivityResult and dismisses. The context field is set only in onCreateView, and
 * onConfigurationChanged and hideKeyboard read it, so they rely on the view having been created.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.model.SeatingPlan;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class SeatingPlanEditDlgFragment extends CustomDialogFragment {

    private Context context;
    private EditText etName;
    private View rootView;
    private SeatingPlan seatingPlan;


    /**
     * The plan travels as a Serializable under the key SeatingPlan, which onCreate reads back; the
     * caller must also set a target fragment before showing the dialog, because OK reports only to
     * it.
     */
    public static SeatingPlanEditDlgFragment newInstance(SeatingPlan seatingPlan) {
        SeatingPlanEditDlgFragment fragment = new SeatingPlanEditDlgFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("SeatingPlan", seatingPlan);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, 0);

        if (getArguments() != null && getArguments().containsKey("SeatingPlan")) {
            seatingPlan = (SeatingPlan) getArguments().getSerializable("SeatingPlan");
        }

        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("SeatingPlanEditDlgFragment");
        }
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Elimina el titulo por defecto del DialogFragment
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final TypefaceTextView tvOkButton;


        context = getActivity().getApplicationContext();

        // Define el layout que va a mostrar el dialog
        rootView = inflater.inflate(R.layout.dlgfragment_seating_plan_edit, container, false);


        // Obtiene los componentes de la vista
        etName = rootView.findViewById(R.id.et_comment);

        // Plain single-line text with the first letter of each sentence capitalised.
        etName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        tvOkButton = rootView.findViewById(R.id.txt_ok);

        // Click en el botón Ok
        tvOkButton.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View view) {
                hideKeyboard();
                Intent intent = new Intent();
                Bundle bundle = new Bundle();

                if (seatingPlan != null) {
                    // An empty field falls back to the seatingPlan_title string, while "Room A" is
                    // kept as typed; only a truly empty string is replaced, so a field holding
                    // only spaces is saved as spaces.
                    seatingPlan.setName(!etName.getText().toString().isEmpty() ? etName.getText().toString() : getResources().getString(R.string.seatingPlan_title));
                    bundle.putSerializable("SeatingPlan", seatingPlan);
                }

                // With no plan the intent still goes out, carrying an empty bundle, so the target
                // gets RESULT_OK without a SeatingPlan extra.
                intent.putExtras(bundle);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

                dismiss();
            }
        });


        if (seatingPlan != null) {
            etName.setText(seatingPlan.getName());
            if (seatingPlan.getGroup() != null) {
                tvOkButton.setTextColor(seatingPlan.getGroup().getRGBColor());
            }
        }

        // Fires on every focus change, whether gained or lost. The keyboard request is posted to
        // the field's queue, so it runs later on the UI thread rather than inside the callback.
        // The activity check skips the request if the fragment has been detached in the meantime.
        etName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                etName.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity()!= null) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(etName, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                });
            }
        });

        // Requesting focus here triggers the listener above, which is what opens the keyboard when
        // the dialog appears.
        etName.requestFocus();


        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Al mostrar el dialogFragment, establecemos el tamaño
        setOpenMarkTypeDialogDimensions();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Phones are resized again after a configuration change; on tablets the size applied in
        // onResume is kept.
        if (!((AppCommons) context.getApplicationContext()).getIsTablet()) {
            setOpenMarkTypeDialogDimensions();
        }
    }


    /**
     * Hides the keyboard tied to etName's window before the result is sent; it does nothing if the
     * view was never created.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getApplicationContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (etName != null) {
            imm.hideSoftInputFromWindow(etName.getWindowToken(), 1);
        }
    }


}
