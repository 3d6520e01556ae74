/*
 * Shows a dialog listing the values a mark type allows and reports the chosen one back to the
 * target fragment through its onActivityResult. onCreate reads the arguments and resolves the mark
 * type. A column's tab can override that type. onActivityCreated attaches the adapter and starts
 * an async load. The load fills two parallel lists: the value entities and the adapter rows built
 * from them, in the same order. A tap sends RESULT_OK with the value, the list position and the
 * checkbox state. The "nothing" label sends RESULT_OK with a null value. Any other dismissal sends
 * RESULT_CANCELED, and the mResultSent flag keeps that from following an OK result.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.melsavik.adapter.MarkTypeValueListAdapter;
import com.melsavik.adapter.MarkTypeValueListItem;
import com.melsavik.additio.GroupDetailsFragment;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.MarkType;
import com.melsavik.model.MarkTypeValue;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MarkTypePickerTypeDlgFragment extends CustomDialogFragment {

    private ListView							markTypeValueList;
    private Context								context;
    /**
     * Set just before each OK result dismisses the dialog, so onDismiss knows not to also send a
     * cancel result.
     */
    private Boolean								mResultSent				= false;

    /**
     * Adapter rows, rebuilt in the same order as markTypeValues so a row position also indexes the
     * matching value.
     */
    private ArrayList<MarkTypeValueListItem>	markTypeValueListItems;
    /**
     * Entities behind the rows; cleared before each load and searched again when a row is tapped.
     */
    private ArrayList<MarkTypeValue>			markTypeValues;
    /**
     * Optional list passed by the caller; when present it replaces the mark type's own values, but
     * only for picker-type mark types.
     */
    private ArrayList<MarkTypeValue>			markTypeValuesList;

    private MarkTypeValueListAdapter			markTypeValueListAdapter;
    private MarkType							markType;
    private ColumnValue							columnValue;
    private ColumnConfig						columnConfig;

    /**
     * Initial state of the jump-to-next-student checkbox; the checkbox's state at selection time
     * is what goes back in the result.
     */
    private Boolean								jumpToNextStudent		= false;
    private CheckBox							cbJumpStudent;
    private MarkTypePickerTypeDlgFragment		self					= this;
    private View rootView;

    // ---------------------------------------------------------
    // NewInstance cuando en el bean se asigna el markType
    // ---------------------------------------------------------
    public static MarkTypePickerTypeDlgFragment newInstance(MarkType markType) {

	// Each factory stores its bean under a key that onCreate checks, so the key strings here must
	// stay equal to the ones read there.
	MarkTypePickerTypeDlgFragment f = new MarkTypePickerTypeDlgFragment();
	Bundle args = new Bundle();
	args.putSerializable("MarkType", markType);
	f.setArguments(args);
	return f;
    }

    // ---------------------------------------------------------
    // NewInstance cuando en el bean se asigna el columnConfig
    // ---------------------------------------------------------
    public static MarkTypePickerTypeDlgFragment newInstance(ColumnConfig columnConfig) {

	// A column config makes onCreate take the mark type from the column's tab, and it hides the
	// jump-to-next-student row.
	MarkTypePickerTypeDlgFragment f = new MarkTypePickerTypeDlgFragment();
	Bundle args = new Bundle();
	args.putSerializable("ColumnConfig", columnConfig);
	f.setArguments(args);
	return f;
    }

    // ---------------------------------------------------------
    // NewInstance cuando en el bean se asigna el columnValue
    // ---------------------------------------------------------
    public static MarkTypePickerTypeDlgFragment newInstance(ColumnValue columnValue) {

		// Same as the two-argument form with the jump-to-next-student checkbox starting unchecked.
		return newInstance(columnValue, false);
    }

	// ---------------------------------------------------------
	// NewInstance cuando en el bean se asigna el columnValue
	// ---------------------------------------------------------
	public static MarkTypePickerTypeDlgFragment newInstance(ColumnValue columnValue, Boolean jumpToNextStudent) {

		MarkTypePickerTypeDlgFragment f = new MarkTypePickerTypeDlgFragment();
		Bundle args = new Bundle();
		args.putSerializable("ColumnValue", columnValue);
		args.putBoolean("jumpToNextStudent", jumpToNextStudent);
		f.setArguments(args);
		return f;
	}

    // ---------------------------------------------------------
    // NewInstance cuando en el bean se asigna el markType
    // ---------------------------------------------------------
    public static MarkTypePickerTypeDlgFragment newInstance(MarkType markType, ArrayList<MarkTypeValue> markTypeValuesList) {

	// The extra list is only used when the mark type is a picker type; other types ignore it while
	// loading.
	MarkTypePickerTypeDlgFragment f = new MarkTypePickerTypeDlgFragment();
	Bundle args = new Bundle();
	args.putSerializable("MarkType", markType);
	args.putSerializable("MarkTypeValuesList", markTypeValuesList);
	f.setArguments(args);
	return f;
    }

    // ---------------------------------------------------------
    // OnCreate
    // ---------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {

	// Arguments are read in a fixed order, so a ColumnValue or ColumnConfig argument overrides any
	// mark type stored under "MarkType", and ColumnConfig is applied last.
	super.onCreate(savedInstanceState);

	setStyle(STYLE_NO_TITLE, R.style.GridDefaultDialog);

	if (getArguments() != null && getArguments().containsKey("MarkType")) {
	    markType = (MarkType) getArguments().getSerializable("MarkType");
	}

	if (getArguments() != null && getArguments().containsKey("ColumnValue")) {

	    columnValue = (ColumnValue) getArguments().getSerializable("ColumnValue");

	    // On an attendance tab the group's attendance mark type is used instead of the column's
	    // own mark type.
	    if (columnValue.getColumnConfig().getTab().isAssistance()) {
		markType = columnValue.getColumnConfig().getTab().getGroup().getAttendanceMarkType();
	    } else {
		markType = columnValue.getColumnConfig().getMarkType();
	    }
	}

	if (getArguments() != null && getArguments().containsKey("ColumnConfig")) {

	    columnConfig = (ColumnConfig) getArguments().getSerializable("ColumnConfig");

	    if (columnConfig.getTab().isAssistance()) {
		markType = columnConfig.getTab().getGroup().getAttendanceMarkType();
	    } else {
		markType = columnConfig.getMarkType();
	    }
	}

	if (getArguments() != null && getArguments().containsKey("jumpToNextStudent")) {
	    jumpToNextStudent = getArguments().getBoolean("jumpToNextStudent");
	}

	if (getArguments() != null && getArguments().containsKey("MarkTypeValuesList")) {
	    markTypeValuesList = (ArrayList<MarkTypeValue>) getArguments().getSerializable("MarkTypeValuesList");
	}

	// Both lists are created empty here and only filled by loadMarkTypesValueList, which
	// onActivityCreated calls after the view exists.
	markTypeValueListItems = new ArrayList<MarkTypeValueListItem>();
	markTypeValues = new ArrayList<MarkTypeValue>();

	if (!Constants.DEVELOPMENT_MODE)
	    FirebaseCrashlytics.getInstance().log("MarkTypePickerTypeDlgFragment");
    }

    // ---------------------------------------------------------
    // OnCreateView
    // ---------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

	// The application context is kept and later passed to the adapter and used to reach
	// AppCommons.
	context = getActivity().getApplicationContext();

	rootView = inflater.inflate(R.layout.dlgfragment_mark_type_picker_type, container, false);

	this.markTypeValueList = (ListView) rootView.findViewById(R.id.lv_mark_type_values);

	final TypefaceTextView txtStudent = (TypefaceTextView) rootView.findViewById(R.id.txt_student);

	if (columnValue != null && columnValue.getStudentGroup() != null && columnValue.getStudentGroup().getStudent() != null) {
	    txtStudent.setText(columnValue.getStudentGroup().getStudent().getFullName(((AppCommons) context.getApplicationContext()).getDaoSession()));
	} else {
	    txtStudent.setVisibility(View.GONE);
	}

	final TypefaceTextView txtColumn = (TypefaceTextView) rootView.findViewById(R.id.txt_column);

	if (columnValue != null && columnValue.getColumnConfig() != null && columnValue.getColumnConfig().getTitle() != null) {
	    txtColumn.setText(columnValue.getColumnConfig().getTitle());
	} else if (columnConfig != null && columnConfig.getTitle() != null) {
	    txtColumn.setText(columnConfig.getTitle());
	} else {
	    txtColumn.setVisibility(View.GONE);
	}

	final TypefaceTextView txtNothing = (TypefaceTextView) rootView.findViewById(R.id.txt_nothing);

	// The "nothing" label takes the group colour from whichever bean was given; with neither bean
	// its colour is left as laid out.
	if (columnValue != null) {
	    txtNothing.setTextColor(columnValue.getStudentGroup().getGroup().getRGBColor());
	} else if (columnConfig != null) {
	    txtNothing.setTextColor(columnConfig.getTab().getGroup().getRGBColor());
	}

	txtNothing.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {

	    @Override
	    public void onDebouncedClick(View v) {

		selectMarkTypeNone();
	    }
	});

	cbJumpStudent = (CheckBox) rootView.findViewById(R.id.chck_jump_to_next_student);

	// The jump row only shows for a GroupDetailsFragment target editing a single cell, since a
	// column config has no student to move on from; the checkbox is still read when the row is
	// hidden.
	if (getTargetFragment() instanceof GroupDetailsFragment && columnConfig == null) {

	    final RelativeLayout rlJumpStudent = (RelativeLayout) rootView.findViewById(R.id.rl_jump_to_next_student);
	    rlJumpStudent.setVisibility(View.VISIBLE);

	    // mutate() gives this checkbox its own drawable state, so the colour filter does not tint
	    // other views that share the same background.
	    final Drawable d = cbJumpStudent.getBackground().mutate();

	    if (columnValue != null)
		d.setColorFilter(columnValue.getStudentGroup().getGroup().getRGBColor(), PorterDuff.Mode.MULTIPLY);
	    else
		d.setColorFilter(context.getResources().getColor(R.color.additio_red), PorterDuff.Mode.MULTIPLY);

	    cbJumpStudent.setChecked(jumpToNextStudent);
	}

	// The comment panel needs a non-empty comment and a group for the divider colour; otherwise it
	// is hidden.
	if (getTargetFragment() instanceof GroupDetailsFragment) {

	    final RelativeLayout rlComment = (RelativeLayout) rootView.findViewById(R.id.rl_comment);

	    if (columnValue != null && columnValue.getStudentGroup() != null && columnValue.getStudentGroup().getGroup() != null
		    && columnValue.getComment() != null && !columnValue.getComment().isEmpty()) {
		rlComment.setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.view_comment_divider).setBackgroundColor(columnValue.getStudentGroup().getGroup().getRGBColor());
		TypefaceTextView comment = (TypefaceTextView) rootView.findViewById(R.id.txt_comment);
		comment.setText(columnValue.getComment());
		comment.setMovementMethod(new ScrollingMovementMethod());
		comment.setFocusable(false);
	    } else {
		rlComment.setVisibility(View.GONE);
	    }
	}

	return rootView;
    }

    /**
     * Devuelve al fragment destino un resultado sin MarkTypeValue para borrar el valor seleccionado
     */
    private void selectMarkTypeNone() {
	// The result carries the same beans it was opened with, so the target can tell which cell or
	// column to clear.
	Intent data = new Intent();
	Bundle extras = new Bundle();

	if (columnValue != null)
	    extras.putSerializable("ColumnValue", columnValue);
	if (columnConfig != null)
	    extras.putSerializable("ColumnConfig", columnConfig);

	// A null value and a null index tell the target to clear the mark; jumpToNextStudent still
	// follows the checkbox.
	extras.putSerializable("MarkTypeValue", null);
	extras.putBoolean("jumpToNextStudent", cbJumpStudent.isChecked());
	extras.putSerializable("MarkTypeIndex", null);

	data.putExtras(extras);
	getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);

	this.mResultSent = true;
	this.dismiss();
    }

    /**
     * Runs after onCreateView, so markTypeValueList is already inflated; the adapter is only
     * created once, but the list is reloaded on each call.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

	if (markTypeValueListAdapter == null) {

	    markTypeValueListAdapter = new MarkTypeValueListAdapter(context, markTypeValueListItems, R.layout.list_item_mark_type_value);

	    // ---------------------------------------------------------
	    // Seteamos el adaptador a la listview
	    // ---------------------------------------------------------
	    this.markTypeValueList.setAdapter(markTypeValueListAdapter);
	}

	// ---------------------------------------------------------
	// Actualizamos el contenido de la listview con los valores
	// del markType
	// ---------------------------------------------------------
	loadMarkTypesValueList();

	// The listener is set after the load starts; rows only appear once onPostExecute fills them
	// and notifies the adapter.
	markTypeValueList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

			selectMark(view, position);
	    }
	});

	super.onActivityCreated(savedInstanceState);
    }

	/**
	 * Devuelve al fragment destino el markTypeValue seleccionado
	 *
	 * @param v - View
	 * @param position - Posicion del markTypeValue en la lista
	 */
	private void selectMark(View v, int position) {
	    // The row's ViewHolder is used instead of the position to find the entity, first by id.
	    MarkTypeValueListAdapter.ViewHolder viewHolder = (MarkTypeValueListAdapter.ViewHolder) v.getTag();
	    MarkTypeValue markTypeValue = MarkTypeValue.getEntityFromIterableById(markTypeValues, viewHolder.getId());

	    // Numeric values built in loadMarkTypesValueList get no id set here, so a second search by
	    // name and numeric value can still find them.
	    if (markTypeValue == null) {
		markTypeValue = MarkTypeValue.getMarkTypeValueFromIterable(markTypeValues, viewHolder.getMarkTypeValue().getName(), viewHolder.getNumericValue());
	    }

	    // Si hemos encontrado el markTypeValue
	    if (markTypeValue != null) {

		Intent data = new Intent();
		Bundle extras = new Bundle();

		if (columnValue != null)
		    extras.putSerializable("ColumnValue", columnValue);
		if (columnConfig != null)
		    extras.putSerializable("ColumnConfig", columnConfig);

		extras.putSerializable("MarkTypeValue", markTypeValue);
		extras.putBoolean("jumpToNextStudent", cbJumpStudent.isChecked());
		// The position refers to the row in the list as loaded, which is the same index in
		// markTypeValues.
		extras.putSerializable("MarkTypeIndex", position);

		data.putExtras(extras);
		getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);

		this.mResultSent = true;
		this.dismiss();
	    }
	}

    /**
     * Dimensions are set on every resume, so the dialog is sized again when it returns to the
     * foreground.
     */
    @Override
    public void onResume() {
	super.onResume();

	setPickerMarkTypeDialogDimensions();
    }

    // ---------------------------------------------------------
    // Change dialog dimensions when config change
    // ---------------------------------------------------------
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

	super.onConfigurationChanged(newConfig);

	// On tablets the dialog keeps its size after a configuration change; other devices are
	// resized.
	if (!((AppCommons) context.getApplicationContext()).getIsTablet()) {
	    setPickerMarkTypeDialogDimensions();
	}
    }

    // ---------------------------------------------------------
    // Send cancel result to target fragment
    // ---------------------------------------------------------
    @Override
    public void onDismiss(DialogInterface dialog) {

	// Reached both after an explicit selection and after an outside dismissal; the flag separates
	// them.
	if (!this.mResultSent) {
	    Intent data = new Intent();
	    Bundle extras = new Bundle();

	    // The cancel result only carries the ColumnValue, not a ColumnConfig, so a column-config
	    // caller gets empty extras.
	    if (columnValue != null)
		extras.putSerializable("ColumnValue", columnValue);

	    data.putExtras(extras);
	    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, data);
	}

	super.onDismiss(dialog);
    }

    // ---------------------------------------------------------
    // Cargamos la lista de valores del markType
    // ---------------------------------------------------------
    private void loadMarkTypesValueList() {
 // Fills markTypeValues in the background, then builds the rows and scrolls to the current value
 // on completion.
 AdditioAsyncTask task = new AdditioAsyncTask() {

     // Index of the first value whose numeric value matches the cell's, or 0 when none matches;
     // the task runnable reads it after the loop.
     int selectionPosition								= 0;

     // true cuando el proceso ha ido bien false si no
     Boolean			mSavedWithoutErrors	= true;

     @Override
     public void onPreExecute() {

       // Clearing both lists first keeps a repeated load from adding duplicates.
       markTypeValues.clear();
       markTypeValueListItems.clear();
     }

     @Override
     public void doInBackground() {

       Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

       try {

	 // The mark type's type selects the source of values: picker types use stored or passed
	 // values, numeric types are generated, and icon types are reloaded.
	 if (markType.getType().equals(MarkType.MARK_TYPE_PICKER_TYPE)) {

	   if (markTypeValuesList != null)
	     markTypeValues.addAll(markTypeValuesList);
	   else
	     markTypeValues.addAll(markType.getMarkTypeValueList());
	 }

	 else if (markType.getType().equals(MarkType.MARK_TYPE_NUMERIC_TYPE)) {

	   double markTypeNumber, decimalAddition;
	   DecimalFormat df = new DecimalFormat("0.##");

	   // Numeric values are listed from the maximum down to the minimum, one interval apart.
	   markTypeNumber = markType.getNumericMaxValue();

	   while (markTypeNumber >= markType.getNumericMinValue()) {

	     // ---------------------------------------------------------
	     // Insertamos la nueva medida
	     // ---------------------------------------------------------
	     MarkTypeValue markTypeValue = new MarkTypeValue();

	     markTypeValue.setMarkType(markType);
	     // The label drops trailing zeros with at most two decimals: with max 10, min 0 and
	     // interval 2.5 the names are "10", "7.5", "5", "2.5" and "0".
	     markTypeValue.setName(df.format(markTypeNumber));

	     // ---------------------------------------------------------
	     // Necesitamos guardar el valor númerico con el formato correcto
	     // ---------------------------------------------------------
	     decimalAddition = (double) Math.round(markTypeNumber * 100d) / 100d;
	     markTypeValue.setNumericValue(decimalAddition);

	     // Repeated subtraction can drift, for example to 6.999999 instead of 7; the rounding
	     // above keeps the stored value at two decimals so it still equals the saved cell value.
	     markTypeNumber -= markType.getNumericInterval();

	     markTypeValues.add(markTypeValue);
	   }
	 }

	 else if (markType.getType().equals(MarkType.MARK_TYPE_ICON_TYPE)) {

	   // Recargamos el MarkTypeValueList de la tabla maestra
	   markType.resetMarkTypeValueList();
	   markTypeValues.addAll(markType.getMarkTypeValueList());
	 }
       }

       catch (Exception e) {

	 // A failed load leaves both lists empty, since they were cleared before, and onPostExecute
	 // then skips filling rows.
	 if (!Constants.DEVELOPMENT_MODE)
	   FirebaseCrashlytics.getInstance().recordException(e);
	 mSavedWithoutErrors = false;
       }

     }

     @Override
     public void onPostExecute() {

       // ---------------------------------------------------------
       // Todo ha ido bien, rellenamos la lista
       // ---------------------------------------------------------
       if (mSavedWithoutErrors) {

	 Boolean selection = false;
	 MarkTypeValueListItem item;

	 for (MarkTypeValue mtv : markTypeValues) {

	   // ---------------------------------------------------------
	   // Pasamos el markTypeValue a su iten de la lista
	   // ---------------------------------------------------------
	   item = MarkTypeValueListItem.convertMarkTypeValue(mtv);

	   // ---------------------------------------------------------
	   // Seleccionamos el que coincida con el de la columnValue
	   // ---------------------------------------------------------
	   if (columnValue != null) {

	     // A row is marked selected only when both the numeric value and the name match the cell;
	     // the scroll position below needs only the numeric match.
	     item.setSelected(mtv.getNumericValue() != null && mtv.getNumericValue().equals(columnValue.getNumericValue()) && mtv.getName() != null
		 && mtv.getName().equals(columnValue.getTextValue()));

	     // ---------------------------------------------------------
	     // Este es el valor para dejarlo seleccionado después
	     // ---------------------------------------------------------
	     if (mtv.getNumericValue() != null && mtv.getNumericValue().equals(columnValue.getNumericValue())) {
	       // Once set, selection stays true, so later rows no longer advance selectionPosition:
	       // for values 10, 7.5, 5, 2.5 and a cell value of 5 it stops at 2.
	       selection = true;
	     }
	   }

	   if (!selection)
	     selectionPosition++;

	   markTypeValueListItems.add(item);
	 }

	 // Without any match the count would equal the list size, so it goes back to the top instead.
	 if (!selection)
	   selectionPosition = 0;

	 // ---------------------------------------------------------
	 // Notificamos el cambio para que se repinte (esto es necesario hacerlo siempre)
	 // ---------------------------------------------------------
	 markTypeValueListAdapter.notifyDataSetChanged();

	 // ---------------------------------------------------------
	 // Posicionamos la lista cerca del valor seleccionado
	 // ---------------------------------------------------------
	 markTypeValueList.post(new Runnable() {

	   @Override
	   public void run() {

	     // Runs after layout via post so the rows exist; subtracting 3 aims to place the current
	     // value a few rows below the top rather than at the edge.
	     markTypeValueList.setSelection(selectionPosition - 3);

	     // ---------------------------------------------------------
	     // Obtenemos el view del item que queremos que focus
	     // ---------------------------------------------------------
	     View focusedItem = markTypeValueList.getChildAt(selectionPosition - 3);

	     // ---------------------------------------------------------
	     // Comprobamos si el view no es nulo (el view es nulo si el item no está en la pantalla)
	     // ---------------------------------------------------------
	     if (focusedItem != null)
	       focusedItem.requestFocus();
	   }
	 });
       }
     }
   };
   // shutdown is called right after execute when isShutdown reports false.
   task.execute();

   // if the AsyncTask is not shutdown we shut it down
   if (!task.isShutdown()) {
     task.shutdown();
   }
    }

}
