/*
 * Shows a dialog that creates, edits or deletes one MarkType of five kinds (numeric, open text,
 * open number, named picker, icon picker), together with its list of option values. onCreate takes
 * the entity from the arguments bundle. onCreateView binds the form, wires every button and fills
 * the fields from the stored entity. onActivityCreated then builds the working value list and the
 * one adapter that both swipe lists share, and the spinner listener shows the section for the
 * chosen kind. Child dialogs report back through onActivityResult by request code. save compares
 * the form with the entity, validates it, writes the entity and then its values through the DAO,
 * and the host's target fragment gets RESULT_OK before the dialog closes.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import com.melsavik.adapter.DropdownAdapter;
import com.melsavik.adapter.MarkTypeValuesAdapter;
import com.melsavik.additio.R;
import com.melsavik.custom.BaseSwipeListViewListener;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.custom.SwipeListView;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.DialogHelper;
import com.melsavik.helper.Helper;
import com.melsavik.helper.StarterLimitationsHelper;
import com.melsavik.model.ColorRange;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.Folder;
import com.melsavik.model.Group;
import com.melsavik.model.MarkType;
import com.melsavik.model.MarkTypeDao;
import com.melsavik.model.MarkTypeValue;
import com.melsavik.model.MarkTypeValueDao;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class MarkTypeDlgFragment extends DialogFragment {

	/**
	 * Result codes returned by save: zero means success and each negative value names one failure.
	 * The save handler and the color-range handler switch on them to pick a warning, and
	 * checkDuplicateValues returns two of them.
	 */
	private static final int MARK_TYPE_DIALOG_ICON_DUPLICATED = -5;
	private static final int MARK_TYPE_DIALOG_PICKER_DUPLICATED = -4;
	private static final int MARK_TYPE_DIALOG_OK = 0;
	private static final int MARK_TYPE_DIALOG_MIN_MAX_ERROR = -3;
	private static final int MARK_TYPE_DIALOG_PICKER_ERROR = -2;
	private static final int MARK_TYPE_DIALOG_REQUIRED_FIELDS_ERROR = -1;
	private static final int MARK_TYPE_DIALOG_PICKER_EMPTY_NAME = -6;
	private static final int MARK_TYPE_DIALOG_PICKER_EMPTY_ICON = -7;
	/**
	 * Returned when save has stopped to ask whether grades already entered should be updated. That
	 * confirmation is already on screen, so the callers show nothing more and keep the dialog
	 * open.
	 */
	private static final int MARK_TYPE_DIALOG_PICKER_CHANGES_IN_VALUES = -8;

	/**
	 * Entity being edited, read from the arguments in onCreate. A new entity has no id until save
	 * inserts it, and many branches test getId() to tell creation from editing.
	 */
	private MarkType markType;
	private FloatLabeledEditText editTitle;
	private FloatLabeledEditText editMinValue;
	private FloatLabeledEditText editMaxValue;
	private FloatLabeledEditText editInterval;
	private FloatLabeledEditText editOpenTextDefault;
	private FloatLabeledEditText editOpenNumericDefault;
	private FloatLabeledEditText editOpenNumericMaxValue;
	private TypefaceTextView txtDefaultNumericValue;
	private TypefaceTextView txtDefaultValue;
	private TypefaceTextView txtFolder;
	/**
	 * Working copy of the option values, edited in place by both swipe lists through the shared
	 * adapter. onActivityCreated replaces it, and save compares it with the stored list before
	 * writing.
	 */
	private ArrayList<MarkTypeValue> markTypeValues;
	private Context context;
	private SwipeListView lvPickerValues;
	private SwipeListView lvPickerIcons;
	private ImageView ivDefaultIcon;
	private TypefaceTextView txtDefaultIconHint;
	private MarkTypeValuesAdapter markTypeValuesAdapter;
	// Por defecto es de tipo numérico
	private int type = 1;
	/**
	 * Kind read from the stored entity when the form is filled. The type field holds the kind
	 * chosen in the spinner, coded 1 numeric, 2 open text, 5 open number, 3 picker and 4 icons,
	 * and markTypeHasChanges compares the two.
	 */
	private int originalType = 1;
	/**
	 * Default picked for the numeric kind through the default-value dialog (request code 18); null
	 * means no default.
	 */
	private Double defaultNumericValue;
	/**
	 * Index into markTypeValues of the default option for the picker and icon kinds. onDeletedItem
	 * keeps it pointing at the same row, and null means no default.
	 */
	private Integer defaultPickerValue;
	private LoginAndLicenseManager loginManager;
	/**
	 * Folder chosen in the form. It starts as the entity's folder only for stored entities and is
	 * written into the entity only when save applies entity changes.
	 */
	private Folder selectedFolder;
	/**
	 * True when the dialog opened without a stored entity. The color-range button calls save,
	 * which may insert the entity, so cancel deletes it again in this mode.
	 */
	private Boolean createMode = false;

	/**
	 * Whether the rows are swiped open for deletion. The edit icons toggle it, and onDeletedItem
	 * removes a row only while it is true.
	 */
	private Boolean editMode = false;
	/**
	 * False until the spinner listener has handled its first report, which comes from loading.
	 * That report must not wipe the fields that onCreateView just filled.
	 */
	private Boolean selectedItemChanged = false;
	private MarkTypeDao markTypeDao;
	/**
	 * Counts the spinner reports that were handled. The first one comes from loading, so picker
	 * and icon values are cleared only from the second report on (check > 1), that is, when the
	 * user switches kind.
	 */
	private int check;
	// The selection a host reported while loading, before onActivityCreated
	private Integer loadedPosition;

	/**
	 * Builds a blank, visible, non-attendance entity with no id, so onCreate sets createMode and
	 * the form opens in creation mode.
	 */
	public static MarkTypeDlgFragment newInstance() {
		MarkType markType = new MarkType();
		markType.setHidden(false);
		markType.setIsAttendance(false);
		markType.setDefaultTypeIdentifier(0);
		return newInstance(markType);
	}

	/**
	 * Passes the entity as a Serializable under the key "MarkType". The framework can rebuild the
	 * fragment through the no-argument constructor, so the arguments bundle is the only input
	 * path.
	 */
	public static MarkTypeDlgFragment newInstance(MarkType markType) {
		MarkTypeDlgFragment frag = new MarkTypeDlgFragment();
		Bundle args = new Bundle();
		args.putSerializable("MarkType", markType);
		frag.setArguments(args);
		return frag;
	}

	public MarkTypeDlgFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Theme 0 lets DialogFragment pick its default theme for STYLE_NORMAL.
		setStyle(DialogFragment.STYLE_NORMAL, 0);
		// Get the parameters from bundle
		if (getArguments() != null && getArguments().containsKey("MarkType")) {
			markType = (MarkType) getArguments().getSerializable("MarkType");
			// A new entity starts with no folder even if the argument carries one.
			selectedFolder = markType.getId() == null ? null : markType.getFolder();
		}

		// Treats a missing argument the same as an entity without an id.
		createMode = markType == null || markType.getId() == null;
		if (!Constants.DEVELOPMENT_MODE) {
			FirebaseCrashlytics.getInstance().log("MarkTypeDlgFragment");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Remove dialog title
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Touching outside does not close the dialog, so unsaved changes can only be dropped
		// through cancel and its confirmation.
		getDialog().setCanceledOnTouchOutside(false);
		// Set full transparent background
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		View view = inflater.inflate(R.layout.dlgfragment_addmarktype, container, false);

		// The application context is cast to AppCommons here and in later methods to reach the DAO
		// session, so the app must use that Application class.
		context = getActivity().getApplicationContext();
		markTypeDao = ((AppCommons) context).getDaoSession().getMarkTypeDao();
		loginManager = LoginAndLicenseManager.getInstance();

		final ScrollView scrollView = (ScrollView) view.findViewById(R.id.sv);

		editTitle = (FloatLabeledEditText) view.findViewById(R.id.edit_title);
		editMinValue = (FloatLabeledEditText) view.findViewById(R.id.edit_min_value);
		// Signed decimal keypad for the numeric kind's min, max and interval. The open-number max
		// field below keeps its layout input type.
		editMinValue.getEditText().setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
		editMaxValue = (FloatLabeledEditText) view.findViewById(R.id.edit_max_value);
		editMaxValue.getEditText().setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
		editInterval = (FloatLabeledEditText) view.findViewById(R.id.edit_interval);
		editInterval.getEditText().setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
		editOpenTextDefault = (FloatLabeledEditText) view.findViewById(R.id.edit_opentext_default);
		editOpenNumericDefault = (FloatLabeledEditText) view.findViewById(R.id.edit_opennumeric_default);
		editOpenNumericDefault.getEditText()
				.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
		editOpenNumericMaxValue = (FloatLabeledEditText) view.findViewById(R.id.edit_opennumeric_max_value);
		final View dividerOpenTextDefault = view.findViewById(R.id.divider_opentext_default);
		final View dividerOpenNumericDefault = view.findViewById(R.id.divider_opennumeric_default);
		final View dividerOpenNumericMaxValue = view.findViewById(R.id.divider_opennumeric_max_value);

		LinearLayout layoutFolder = (LinearLayout) view.findViewById(R.id.ll_folder);

		// Only non-attendance types show the folder row. Otherwise the row keeps the visibility it
		// has in the layout.
		if (!markType.isAttendance()) {
			layoutFolder.setVisibility(View.VISIBLE);
		}

		TypefaceTextView txtColorRangeConfig = (TypefaceTextView) view.findViewById(R.id.color_range_config);
		// Saves first, so a new entity is inserted and changed values are written before color
		// ranges are edited. Only a successful save opens ColorRangeDlgFragment, with a copy of
		// the current ranges, and its result comes back under request code 54.
		txtColorRangeConfig.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {
				int resp = save();

				CustomAlertDialog customAlertDialog = new CustomAlertDialog(MarkTypeDlgFragment.this, null);
				switch (resp) {
					case MARK_TYPE_DIALOG_OK:
						DialogFragment colorRangeDlgFragment = ColorRangeDlgFragment.newInstance(
								new ArrayList<ColorRange>(markType.getColorRangeList()), getResources().getColor(R.color.additio_red));
						colorRangeDlgFragment.setTargetFragment(MarkTypeDlgFragment.this, 54);
						colorRangeDlgFragment.show(getActivity().getSupportFragmentManager(), "ColorRange");
						break;
					case MARK_TYPE_DIALOG_REQUIRED_FIELDS_ERROR:
						customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.markType_requiredFields));
						break;
					case MARK_TYPE_DIALOG_PICKER_ERROR:
						customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.markType_requiredFields_requiredOneOption));
						break;
					case MARK_TYPE_DIALOG_PICKER_DUPLICATED:
						customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.markType_optionValuesWithSameName));
						break;
					case MARK_TYPE_DIALOG_ICON_DUPLICATED:
						customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.markType_optionValuesWithSameIcon));
						break;
					case MARK_TYPE_DIALOG_PICKER_EMPTY_NAME:
						customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.markType_optionValuesWithoutName));
						break;
					case MARK_TYPE_DIALOG_PICKER_EMPTY_ICON:
						customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.markType_optionValuesWithoutIcon));
						break;
					case MARK_TYPE_DIALOG_MIN_MAX_ERROR:
						customAlertDialog.showMessageDialog(getString(R.string.markType_numericValuesAreIncorrect));
						break;
					// The user already sees the update-values confirmation that save opened.
					case MARK_TYPE_DIALOG_PICKER_CHANGES_IN_VALUES:
						break;

				}
			}
		});

		// The view bound here is R.id.txt_save. It hides the keyboard, runs save, and on success
		// notifies the target and closes; otherwise it shows the warning that matches the code.
		TypefaceTextView txtCancel = (TypefaceTextView) view.findViewById(R.id.txt_save);
		txtCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {
				DialogHelper.hideDialogKeyboard(context, getDialog());

				int resp = save();
				CustomAlertDialog customAlertDialog = new CustomAlertDialog(MarkTypeDlgFragment.this, null);
				switch (resp) {
					case MARK_TYPE_DIALOG_OK:
						// Avisamos del el elemento se ha añadido
						getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
						dismiss();
						break;
					case MARK_TYPE_DIALOG_REQUIRED_FIELDS_ERROR:
						customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.markType_requiredFields));
						break;
					case MARK_TYPE_DIALOG_PICKER_ERROR:
						customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.markType_requiredFields_requiredOneOption));
						break;
					case MARK_TYPE_DIALOG_PICKER_DUPLICATED:
						customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.markType_optionValuesWithSameName));
						break;
					case MARK_TYPE_DIALOG_ICON_DUPLICATED:
						customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.markType_optionValuesWithSameIcon));
						break;
					case MARK_TYPE_DIALOG_PICKER_EMPTY_NAME:
						customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.markType_optionValuesWithoutName));
						break;
					case MARK_TYPE_DIALOG_PICKER_EMPTY_ICON:
						customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.markType_optionValuesWithoutIcon));
						break;
					case MARK_TYPE_DIALOG_MIN_MAX_ERROR:
						customAlertDialog.showMessageDialog(getString(R.string.markType_numericValuesAreIncorrect));
						break;
					case MARK_TYPE_DIALOG_PICKER_CHANGES_IN_VALUES:
						break;
				}
			}
		});

		TypefaceTextView txtCancelButton = (TypefaceTextView) view.findViewById(R.id.txt_cancel);
		txtCancelButton.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {
				DialogHelper.hideDialogKeyboard(context, getDialog());

				// cancel decides whether to ask before discarding changes.
				cancel();
			}

		});

		final TypefaceTextView txtDelete = (TypefaceTextView) view.findViewById(R.id.txt_delete);
		// Only stored entities can be deleted. An entity still used by column configurations is
		// refused with a warning, and any other needs confirmation before the row is removed.
		txtDelete.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {
				DialogHelper.hideDialogKeyboard(context, getDialog());

				// Si tiene id, borrarlo
				if (markType.getId() != null) {
					if (markType.getColumnConfigList().size() > 0) {
						CustomAlertDialog customAlertDialog = new CustomAlertDialog(
								MarkTypeDlgFragment.this, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						});
						// Resets the entity's column-config list after reading it, so a later tap
						// reads it again instead of reusing this result.
						markType.resetColumnConfigList();
						customAlertDialog.showWarningDialog(getString(R.string.alert),
								getString(R.string.markType_canNotDeleteMarkTypeWithColumnsConfigs));
					} else {
						// Dialogo de confirmación para borrado de elemento
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Resets the folder's mark-type list so it no longer holds
										// the deleted entity.
										if (markType.getFolder() != null) {
											markType.getFolder().resetMarkTypeList();
										}

										markType.delete();
										// The host is told to refresh with RESULT_OK and the
										// dialog closes, with no separate save step.
										getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
										dismiss();
										break;
								}
							}
						};
						CustomAlertDialog customAlertDialog = new CustomAlertDialog(
								MarkTypeDlgFragment.this, dialogClickListener);
						customAlertDialog.showConfirmDialog(getString(R.string.alert),
								getString(R.string.markType_delete_message));
					}
				}
			}
		});

		// Si es edición ponemos el título adecuado.
		if (markType.getId() != null) {
			TypefaceTextView txtTitle = (TypefaceTextView) view.findViewById(R.id.txt_title);
			txtTitle.setText(R.string.markType_markTypeTitle);
			// Attendance types get the edit title but no delete button.
			if (!markType.isAttendance()) {
				txtDelete.setVisibility(View.VISIBLE);
			}
		}

		final LinearLayout layoutNumeric = (LinearLayout) view.findViewById(R.id.layout_numeric);

		final LinearLayout layoutOpen = (LinearLayout) view.findViewById(R.id.layout_open);

		final LinearLayout layoutPickerValues = (LinearLayout) view.findViewById(R.id.layout_picker_values);
		final RelativeLayout layoutPickerValuesRelative = (RelativeLayout) view.findViewById(R.id.layout_picker_values1);
		final LinearLayout layoutPickerIcons = (LinearLayout) view.findViewById(R.id.layout_picker_icons);
		final RelativeLayout layoutPickerIconsRelative = (RelativeLayout) view.findViewById(R.id.layout_picker_icons1);

		Spinner spinnerType = (Spinner) view.findViewById(R.id.spinner_type);

		// The item order here fixes which spinner position maps to which kind in the listener
		// switch below.
		String[] types = loadMarkTypes();
		final ArrayList<String> listTypes = new ArrayList<String>(Arrays.asList(types));
		spinnerType.setAdapter(new DropdownAdapter(getActivity(), R.layout.spinner_item_default, listTypes));
		spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// A device reports the selection made while loading when the spinner is first laid
				// out, after onActivityCreated. A host that reports it at once, before the adapter
				// exists, has it applied at the spinner's first report instead.
				if (markTypeValuesAdapter == null) {
					// Remembers the position until onActivityCreated has built the adapter.
					// Handling the report now would touch the adapter and value list while they
					// are still null.
					loadedPosition = position;
					return;
				}
				// Uses the remembered load-time position once, in place of the position in this
				// report.
				if (loadedPosition != null) {
					position = loadedPosition;
					loadedPosition = null;
				}
				// Any kind change leaves delete mode and hides every section; the switch below
				// shows only the section for the chosen kind.
				editMode = false;
				check++;
				layoutNumeric.setVisibility(View.GONE);
				layoutOpen.setVisibility(View.GONE);
				layoutPickerValues.setVisibility(View.GONE);
				layoutPickerIcons.setVisibility(View.GONE);
				layoutPickerValuesRelative.setVisibility(View.GONE);
				layoutPickerIconsRelative.setVisibility(View.GONE);

				// The first handled report (from loading) keeps the filled fields, and every later
				// one clears them, since the old kind's values do not fit the new one.
				if (selectedItemChanged) {
					cleanFields();
				}

				// Maps spinner position to type code: 0→1, 1→2, 2→5, 3→3, 4→4, so the codes do not
				// follow spinner order.
				switch (position) {
					// Numérico
					case 0:
						type = 1;
						layoutNumeric.setVisibility(View.VISIBLE);
						break;
					// TextoAbierto
					case 1:
						type = 2;
						layoutOpen.setVisibility(View.VISIBLE);
						editOpenTextDefault.setVisibility(View.VISIBLE);
						editOpenNumericDefault.setVisibility(View.GONE);
						editOpenNumericMaxValue.setVisibility(View.GONE);
						dividerOpenTextDefault.setVisibility(View.VISIBLE);
						dividerOpenNumericDefault.setVisibility(View.GONE);
						dividerOpenNumericMaxValue.setVisibility(View.GONE);
						break;
					// NúmeroAbierto
					case 2:
						type = 5;
						layoutOpen.setVisibility(View.VISIBLE);
						editOpenTextDefault.setVisibility(View.GONE);
						editOpenNumericDefault.setVisibility(View.VISIBLE);
						editOpenNumericMaxValue.setVisibility(View.VISIBLE);
						dividerOpenTextDefault.setVisibility(View.GONE);
						dividerOpenNumericDefault.setVisibility(View.VISIBLE);
						dividerOpenNumericMaxValue.setVisibility(View.VISIBLE);
						break;
					// Picker
					case 3:
						type = 3;
						markType.setType(type);
						// This callback runs after onActivityCreated, which creates
						// markTypeValuesAdapter and markTypeValues (see the start of the method).
						markTypeValuesAdapter.setMarkType(markType);
						// Only a user switch (second or later report) throws away options left
						// from the other list kind, both in the entity's list and the working
						// list.
						if (check > 1) {
							if (markTypeValues != null && markTypeValues.size() > 0) {
								markType.resetMarkTypeValueList();
								markTypeValues.clear();
								markTypeValuesAdapter.notifyDataSetChanged();
							}
						}

						// The list gets a fixed height of one row-height dimension per option, for
						// example 3 options × 48 px = 144 px, so every row shows inside the outer
						// ScrollView.
						int heightPicker = (int) getResources().getDimension(
								R.dimen.marktypes_list_increment_height)
								* markTypeValues.size();
						ViewGroup.LayoutParams paramsPicker = lvPickerValues.getLayoutParams();
						paramsPicker.height = heightPicker;
						lvPickerValues.setLayoutParams(paramsPicker);

						layoutPickerValues.setVisibility(View.VISIBLE);
						layoutPickerValuesRelative.setVisibility(View.VISIBLE);
						break;
					// Iconos
					case 4:
						type = 4;
						markType.setType(type);
						markTypeValuesAdapter.setMarkType(markType);

						// Si el marktype ya tiene marktypevalues, las borramos.
						if (check > 1) {
							if (markTypeValues != null && markTypeValues.size() > 0) {
								markType.resetMarkTypeValueList();
								markTypeValues.clear();
								markTypeValuesAdapter.notifyDataSetChanged();
							}
							// Switching into the icon kind also resets the default-icon preview to
							// its hint.
							ivDefaultIcon.setVisibility(View.GONE);
							txtDefaultIconHint.setVisibility(View.VISIBLE);
							ivDefaultIcon.setImageDrawable(null);
						}

						int heightIcons = (int) getResources().getDimension(
								R.dimen.marktypes_list_increment_height)
								* markTypeValues.size();
						ViewGroup.LayoutParams paramsIcons = lvPickerIcons.getLayoutParams();
						paramsIcons.height = heightIcons;
						lvPickerIcons.setLayoutParams(paramsIcons);

						layoutPickerIcons.setVisibility(View.VISIBLE);
						layoutPickerIconsRelative.setVisibility(View.VISIBLE);
						break;
				}
				// From here on, spinner reports count as user changes for cleanFields.
				selectedItemChanged = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});

		/************************ Numeric layout *******************************/
		txtDefaultNumericValue = (TypefaceTextView) view.findViewById(R.id.txt_default_numeric_value);
		// Para el caso de los numéricos, primero hay que concretar los valores
		// del interval para poder configurar el default.
		txtDefaultNumericValue.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {

				// A default can only be chosen from the steps of a range, so all three range
				// fields must be filled first.
				if (editMinValue.getText().toString().isEmpty() ||
						editMaxValue.getText().toString().isEmpty() ||
						editInterval.getText().toString().isEmpty()) {

					CustomAlertDialog customAlertDialog = new CustomAlertDialog(
							MarkTypeDlgFragment.this, null);
					customAlertDialog.showWarningDialog(getString(R.string.alert),
							getString(R.string.markType_numericValuesAreIncorrect));

				} else {
					double minValue = Helper.convertStringToDouble(editMinValue
							.getText().toString());
					double maxValue = Helper.convertStringToDouble(editMaxValue
							.getText().toString());
					double interval = Helper.convertStringToDouble(editInterval
							.getText().toString());

					// Copies the valid range into the entity in memory only, with no DAO write, so
					// the picker dialog can list the steps. Its choice comes back under request
					// code 18.
					if (verifyNumericValues(minValue, maxValue, interval)) {
						markType.setType(type);
						markType.setNumericMinValue(minValue);
						markType.setNumericMaxValue(maxValue);
						markType.setNumericInterval(interval);

						DialogFragment dialog = MarkTypePickerTypeDlgFragment
								.newInstance(markType);
						dialog.setShowsDialog(true);
						dialog.setTargetFragment(MarkTypeDlgFragment.this, 18);
						dialog.show(getFragmentManager(), "MarkTypePickerTypeDlgFragment");
					}
				}
			}
		});

		/************************ Picker layout ********************************/

		// Picker con lista de valor + nombre
		lvPickerValues = (SwipeListView) view.findViewById(R.id.lv_picker_values);

		final ImageView ivEditIconsValues = (ImageView) view.findViewById(R.id.iv_edit_values);
		ivEditIconsValues.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.additio_red), PorterDuff.Mode.MULTIPLY));
		// Toggles delete mode and swipes every row open or shut to show its delete action.
		ivEditIconsValues.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editMode = !editMode;
				lvPickerValues.swipeAllItems();
			}
		});

		ImageView ivAddItem = (ImageView) view.findViewById(R.id.iv_add_values);
		ivAddItem.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {
				// Copies edits typed into the rows back into markTypeValues before the list grows.
				getPickerValues();

				// A picker row starts with an empty name and no icon. The icon handler below does
				// the opposite, starting with no name and an empty icon, which later tells the
				// kinds apart in matching and validation.
				MarkTypeValue markTypeValue = new MarkTypeValue();
				markTypeValue.setMarkType(markType);
				markTypeValue.setName("");
				markTypeValue.setIconImage(null);
				markTypeValue.setNumericValue(0d);
				markType.resetMarkTypeValueList();
				// For an entity not yet attached to the DAO the positions come from an empty list.
				// saveMarkTypeValues renumbers every row from 0 anyway, so this position only
				// holds until a save.
				List<MarkTypeValue> currentValues = markType
						.isAttachedInDAO() ? markType
						.getMarkTypeValueList() : new ArrayList<MarkTypeValue>();
				markTypeValue.setPosition(MarkTypeValue
						.getMaxPosition(currentValues) + 1);
				// Grows the fixed-height list by one row height to fit the row added below.
				int height = lvPickerValues.getLayoutParams().height;
				height += (int) getResources().getDimension(
						R.dimen.marktypes_list_increment_height);
				ViewGroup.LayoutParams params = lvPickerValues.getLayoutParams();
				params.height = height;
				lvPickerValues.setLayoutParams(params);
				markTypeValues.add(markTypeValue);
				lvPickerValues.closeAllItems();
				editMode = false;
				markTypeValuesAdapter.notifyDataSetChanged();

				// Posted so the scroll runs after the layout pass that includes the new row.
				scrollView.post(new Runnable() {
					@Override
					public void run() {
						scrollView.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
			}
		});

		txtDefaultValue = (TypefaceTextView) view.findViewById(R.id.txt_default_value);
		txtDefaultValue.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {
				getPickerValues();
				// A default needs at least one option; otherwise the default is cleared and a
				// warning is shown.
				if (markTypeValues.size() <= 0) {
					// avisamos de que es obligatorio rellenar los campos
					defaultPickerValue = null;
					CustomAlertDialog customAlertDialog = new CustomAlertDialog(
							MarkTypeDlgFragment.this, null);
					customAlertDialog.showWarningDialog(getString(R.string.alert),
							getString(R.string.markType_numericValuesAreIncorrect));
				} else {
					try {
						DialogFragment dialog;
						if (markType.getId() != null) {

							// For a stored entity the working list is copied into the entity's own
							// value list in memory, because the picker dialog gets only the
							// entity. A new entity instead passes the list as a separate argument.
							markType.getMarkTypeValueList().clear();
							for (MarkTypeValue markTypeValue : markTypeValues) {
								markType.getMarkTypeValueList().add(markTypeValue);
							}

							dialog = MarkTypePickerTypeDlgFragment
									.newInstance(markType);
						} else {
							markType.setType(type);
							dialog = MarkTypePickerTypeDlgFragment
									.newInstance(markType, markTypeValues);
						}

						dialog.setShowsDialog(true);
						dialog.setTargetFragment(MarkTypeDlgFragment.this, 18);
						dialog.show(getFragmentManager(), "MarkTypePickerTypeDlgFragment");
					} catch (Exception e) {
					}
				}
			}
		});

		// Picker con lista de valor + icono
		lvPickerIcons = (SwipeListView) view.findViewById(R.id.lv_picker_icons);

		final ImageView ivEditValues = (ImageView) view.findViewById(R.id.iv_edit_icons);
		ivEditValues.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.additio_red), PorterDuff.Mode.MULTIPLY));
		ivEditValues.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editMode = !editMode;
				lvPickerIcons.swipeAllItems();
			}
		});

		ivAddItem = (ImageView) view.findViewById(R.id.iv_add_icons);
		ivAddItem.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {
				// Same flow as the picker add button, for the icon list.
				getPickerValues();

				MarkTypeValue markTypeValue = new MarkTypeValue();
				markTypeValue.setMarkType(markType);
				markTypeValue.setName(null);
				markTypeValue.setIconImage("");
				markTypeValue.setNumericValue(0d);
				markType.resetMarkTypeValueList();
				List<MarkTypeValue> currentValues = markType
						.isAttachedInDAO() ? markType
						.getMarkTypeValueList() : new ArrayList<MarkTypeValue>();
				markTypeValue.setPosition(MarkTypeValue
						.getMaxPosition(currentValues) + 1);
				int height = lvPickerIcons.getLayoutParams().height;
				height += (int) getResources().getDimension(
						R.dimen.marktypes_list_increment_height);
				ViewGroup.LayoutParams params = lvPickerIcons.getLayoutParams();
				params.height = height;
				lvPickerIcons.setLayoutParams(params);
				markTypeValues.add(markTypeValue);
				lvPickerIcons.closeAllItems();
				editMode = false;
				markTypeValuesAdapter.notifyDataSetChanged();

				scrollView.post(new Runnable() {
					@Override
					public void run() {
						scrollView.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
			}
		});

		ivDefaultIcon = (ImageView) view.findViewById(R.id.iv_default_icon);
		txtDefaultIconHint = (TypefaceTextView) view.findViewById(R.id.txt_icon_hint);
		LinearLayout layoutIcon = (LinearLayout) view.findViewById(R.id.layout_default_icon);
		// Offers as possible defaults only the rows whose icon name is set and resolves to a
		// drawable. The picker opens without a row index, so its result under request code 22 is
		// treated as a default choice.
		layoutIcon.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {
				getPickerValues();
				if (markTypeValues.size() <= 0) {
					defaultPickerValue = null;
				} else {
					ArrayList<String> iconNames = new ArrayList<String>();
					for (int i = 0; i < markTypeValues.size(); i++) {
						String iconName = markTypeValues.get(i).getIconImage();
						// El valor del icono está definido, es decir, no es
						// null y tampoco está vacío.
						if (!TextUtils.isEmpty(iconName)) {
							try {
								// getIdentifier returns 0 when no drawable has that name, so such
								// rows are left out.
								int resourceId = context.getResources()
										.getIdentifier(iconName, "drawable",
												context.getPackageName());

								// Comprobamos si el dibujo existe
								if (resourceId > 0) {
									iconNames.add(iconName);
								}
							} catch (Exception e) {
								// Se ha definido un nombre de recurso erróneo,
								// por lo tanto descartamos el valor.
							}
						}
					}

					String[] names = new String[iconNames.size()];
					for (int i = 0; i < iconNames.size(); i++) {
						names[i] = iconNames.get(i);
					}

					DialogFragment dialog = IconPickerDlgFragment.newInstance(names);
					dialog.setTargetFragment(MarkTypeDlgFragment.this, 22);
					dialog.setShowsDialog(true);
					dialog.show(getFragmentManager(), "iconPickerDlgFragment");
				}
			}

		});

		// Si no hay estado guardado, cargamos los datos del markType.
		if (savedInstanceState == null && markType != null) {

			// "0.##" prints at most two decimals and drops trailing zeros, for example 7.0 → "7",
			// 7.5 → "7.5" and 7.456 → "7.46". markTypeHasChanges formats stored values the same
			// way before comparing them with the field text.
			DecimalFormat decimalFormat = new DecimalFormat("0.##");

			editTitle.setText(markType.getName());

			if (markType.getType() != null) {

				// Kept so a later kind change can be detected.
				originalType = markType.getType();
				switch (markType.getType()) {
					// Numérico
					case MarkType.MARK_TYPE_NUMERIC_TYPE:
						// setSelection only queues a spinner report; the listener handles it after
						// onActivityCreated, as loadedPosition describes.
						spinnerType.setSelection(0);
						editMinValue
								.setText(markType.getNumericMinValue() != null ? decimalFormat
										.format(markType.getNumericMinValue()) : "0");
						editMaxValue
								.setText(markType.getNumericMaxValue() != null ? decimalFormat
										.format(markType.getNumericMaxValue()) : "0");
						editInterval
								.setText(markType.getNumericInterval() != null ? decimalFormat
										.format(markType.getNumericInterval()) : "0");
						if (markType.getDefaultNumericValue() != null) {
							txtDefaultNumericValue.setText(decimalFormat
									.format(markType.getDefaultNumericValue()));
							defaultNumericValue = markType.getDefaultNumericValue();
							markTypeValues = markType.getIntervalMarkTypeValueList();
						}
						break;
					// TextoAbierto
					case MarkType.MARK_TYPE_OPEN_TEXT_TYPE:
						spinnerType.setSelection(1);
						if (markType.getDefaultValue() != null) {
							editOpenTextDefault.setText(markType.getDefaultValue()
									.toString());
						}
						editOpenTextDefault.setVisibility(View.VISIBLE);
						editOpenNumericDefault.setVisibility(View.GONE);
						editOpenNumericMaxValue.setVisibility(View.GONE);
						dividerOpenTextDefault.setVisibility(View.VISIBLE);
						dividerOpenNumericDefault.setVisibility(View.GONE);
						dividerOpenNumericMaxValue.setVisibility(View.GONE);
						break;
					// NúmeroAbierto
					case MarkType.MARK_TYPE_OPEN_NUMBER_TYPE:
						spinnerType.setSelection(2);
						if (markType.getDefaultValue() != null) {
							editOpenNumericDefault.setText(markType.getDefaultValue()
									.toString());
						}
						if (markType.getNumericMaxValue() != null) {
							editOpenNumericMaxValue.setText(markType
									.getNumericMaxValue().toString());
						}
						editOpenNumericDefault.setVisibility(View.VISIBLE);
						editOpenNumericMaxValue.setVisibility(View.VISIBLE);
						dividerOpenNumericDefault.setVisibility(View.VISIBLE);
						dividerOpenNumericMaxValue.setVisibility(View.VISIBLE);
						editOpenTextDefault.setVisibility(View.GONE);
						dividerOpenTextDefault.setVisibility(View.GONE);
						break;
					// Picker
					case MarkType.MARK_TYPE_PICKER_TYPE:
						spinnerType.setSelection(3);

						// Restores the default by finding the first option whose name and numeric
						// value both equal the stored defaults. Its index in the entity's value
						// list becomes defaultPickerValue.
						if (markType.getDefaultNumericValue() != null) {
							markType.resetMarkTypeValueList();
							ArrayList<MarkTypeValue> clone = new ArrayList<MarkTypeValue>(
									markType.getMarkTypeValueList());
							for (int i = 0; i < clone.size(); i++) {
								MarkTypeValue element = clone.get(i);
								if (element.getName().equals(
										markType.getDefaultValue())
										&& element.getNumericValue().equals(
										markType.getDefaultNumericValue())) {
									txtDefaultValue.setText(String.format("%s - %s",
											element.getName(), decimalFormat
													.format(element.getNumericValue())));
									defaultPickerValue = i;
									break;
								}
							}
						}
						break;
					// Iconos
					case MarkType.MARK_TYPE_ICON_TYPE:
						spinnerType.setSelection(4);

						// An attendance type keeps a fixed localized title. Input type 0 is
						// InputType.TYPE_NULL, so the field takes no typing, and the spinner and
						// color ranges are locked or hidden.
						if (markType.isAttendance()) {
							editTitle.setText(context.getString(R.string.group_Attendance));
							editTitle.getEditText().setInputType(0);
							spinnerType.setEnabled(false);
							RelativeLayout rlColorRanges = (RelativeLayout) view.findViewById(R.id.rl_color_ranges);
							rlColorRanges.setVisibility(View.GONE);
							layoutPickerIcons.setVisibility(View.VISIBLE);
						}

						if (markType.getDefaultNumericValue() != null) {
							markType.resetMarkTypeValueList();
							ArrayList<MarkTypeValue> clone2 = new ArrayList<MarkTypeValue>(
									markType.getMarkTypeValueList());
							for (int i = 0; i < clone2.size(); i++) {
								MarkTypeValue currentMarkTypeValue = clone2.get(i);
								// Recorremos todo el listado de valores hasta
								// encontrar el icono por defecto
								if (currentMarkTypeValue.getIconImage().equals(
										markType.getDefaultValue())
										&& currentMarkTypeValue.getNumericValue()
										.equals(markType
												.getDefaultNumericValue())) {

									defaultPickerValue = i;
									int resourceId = context.getResources()
											.getIdentifier(
													currentMarkTypeValue.getIconImage(),
													"drawable",
													context.getPackageName());

									// Comprobamos si el dibujo existe
									if (resourceId > 0) {
										ivDefaultIcon.setVisibility(View.VISIBLE);
										txtDefaultIconHint.setVisibility(View.GONE);

										ivDefaultIcon
												.setImageDrawable(context
														.getResources()
														.getDrawable(resourceId));
									} else {
										// Reinicializamos la vista del icono
										ivDefaultIcon.setVisibility(View.GONE);
										txtDefaultIconHint.setVisibility(View.VISIBLE);
									}
									break;
								}
							}
						}
						break;
					default:
						break;
				}
			}
		}

		// Color ranges are offered only for stored entities.
		if (markType.getId() == null) {
			RelativeLayout rlColorRanges = (RelativeLayout) view.findViewById(R.id.rl_color_ranges);
			rlColorRanges.setVisibility(View.GONE);
		}

		// Desplegable de carpetas
		ImageView ivFolder = (ImageView) view.findViewById(R.id.iv_folder_config);
		ivFolder.setColorFilter(getResources().getColor(R.color.additio_red), PorterDuff.Mode.MULTIPLY);
		txtFolder = (TypefaceTextView) view.findViewById(R.id.txt_folder_config);

		if (markType.getId() != null && markType.getFolder() != null) {
			txtFolder.setText(markType.getFolder().getName());
		} else {
			txtFolder.setText(getString(R.string.folders_folder_none));
		}

		// Starter users get the limitation screen instead of the folder picker. The chosen folder
		// comes back under request code 224.
		layoutFolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (loginManager.userIsStarter()) {
					StarterLimitationsHelper.showStarterLimitation(getFragmentManager(), 6, context);
				} else {

					FolderSelectorDlgFragment dialog = FolderSelectorDlgFragment
							.newInstance(selectedFolder, 1, null);
					dialog.setTargetFragment(MarkTypeDlgFragment.this, 224);
					dialog.show(getFragmentManager(), "folderSelectorDlgFragment");
				}
			}
		});


		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Routes the results of the child dialogs by the request code each one was opened with: 22
		// icon, 18 default value, 54 color ranges, 119 value update, 224 folder.
		switch (requestCode) {
			// Selección de icono
			case 22: {
				if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null
						&& data.getExtras().containsKey("IconIndex")
						&& data.getExtras().containsKey("RowIndex")) {
					// RowIndex marks a row's own icon button, and a missing or out-of-range row
					// means the default-icon picker.
					Integer position = (Integer) data.getExtras().get("RowIndex");
					Integer iconIndex = (Integer) data.getExtras().get("IconIndex");
					String iconName = (String) data.getExtras().get("IconName");

					if (iconIndex != null) {
						if (position == null || markTypeValues.size() <= position) {

							// IconIndex counts only rows with a non-empty icon. For example, icons
							// ["a", "", "b"] with IconIndex 1 filter to ["a", "b"], pick "b", and
							// set defaultPickerValue to 2, its index in the full list.
							Predicate<MarkTypeValue> customPredicate = new Predicate<MarkTypeValue>() {
								public boolean apply(MarkTypeValue mtValue) {
									return !TextUtils.isEmpty(mtValue.getIconImage());
								}
							};
							ArrayList<MarkTypeValue> filtered = new ArrayList<MarkTypeValue>(Collections2.filter(markTypeValues, customPredicate));
							defaultPickerValue = markTypeValues.indexOf(filtered.get(iconIndex));
							Resources res = context.getResources();
							int resourceId = res.getIdentifier(filtered
											.get(iconIndex).getIconImage(), "drawable",
									context.getPackageName());

							// Comprobamos si el dibujo existe
							if (resourceId > 0) {
								ivDefaultIcon.setVisibility(View.VISIBLE);
								txtDefaultIconHint.setVisibility(View.GONE);
								ivDefaultIcon.setImageDrawable(res.getDrawable(resourceId));
							} else {
								// Reinicializamos la vista del icono
								ivDefaultIcon.setVisibility(View.GONE);
								txtDefaultIconHint.setVisibility(View.VISIBLE);
							}
						} else {
							markTypeValues.get(position).setIconImage(iconName);
							markTypeValuesAdapter.notifyDataSetChanged();
						}
					} else {
						// A null IconIndex clears the default and its preview and, for a row,
						// empties that row's icon.
						defaultPickerValue = null;
						// Reinicializamos la vista del icono
						ivDefaultIcon.setVisibility(View.GONE);
						txtDefaultIconHint.setVisibility(View.VISIBLE);

						if (position != null && markTypeValues.size() > position) {
							markTypeValues.get(position).setIconImage("");
							markTypeValuesAdapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
			// Selección del valor por defecto
			case 18: {
				if (data != null && data.getExtras() != null
						&& data.getExtras().containsKey("MarkTypeValue")) {
					MarkTypeValue defaultVal = (MarkTypeValue) data.getExtras().get("MarkTypeValue");
					DecimalFormat decimalFormat = new DecimalFormat("0.##");

					if (defaultVal != null) {
						// Any kind other than numeric stores the list index sent as
						// "MarkTypeIndex". The numeric kind stores the value itself, and a null
						// value clears whichever default applies.
						if (type != 1) {
							txtDefaultValue.setText(String.format("%s - %s",
									defaultVal.getName(),
									decimalFormat.format(defaultVal.getNumericValue())));
							defaultPickerValue = (Integer) data.getExtras().get("MarkTypeIndex");
						} else {
							// MODO NÚMERO
							txtDefaultNumericValue.setText(String.format("%s",
									decimalFormat.format(defaultVal.getNumericValue())));
							defaultNumericValue = defaultVal.getNumericValue();
						}
					} else {
						if (type != 1) {
							defaultPickerValue = null;
							txtDefaultValue.setText("");
						} else {
							defaultNumericValue = null;
							txtDefaultNumericValue.setText("");
						}
					}
				}
			}
			break;

			// Rangos de color
			case 54:
				if (data != null && data.getExtras() != null) {
					if (data.getExtras().containsKey("ColorRangeList")) {

						ArrayList<ColorRange> colorRangeList = (ArrayList<ColorRange>) data.getExtras().getSerializable("ColorRangeList");

						AppCommons appCommons = (AppCommons) context;
						// Color ranges are written through the DAO session at once, not deferred
						// to save.
						markType.manageColorRanges(appCommons.getDaoSession(), colorRangeList);
					}
				}
				break;

			// Actualización de valores cambiados
			case 119:
				// The update-values dialog has finished, so the option values are written and the
				// host is notified before the dialog closes.
				saveMarkTypeValues();

				getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
				dismiss();
				break;

			// Selección de carpeta
			case 224:
				if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
					if (data.getExtras().containsKey("Folder")) {

						// The folder only goes into selectedFolder; save moves it into the entity.
						// A null folder shows the "none" label.
						selectedFolder = (Folder) data.getExtras().getSerializable("Folder");

						if (selectedFolder != null) {
							txtFolder.setText(selectedFolder.getName());
						} else {
							txtFolder.setText(getString(R.string.folders_folder_none));
						}
					}
				}
				break;

		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs after onCreateView, so both lists exist. A stored entity's values are reloaded in
		// sorted order, which replaces any list set while the form was filled.
		if (markType.getId() != null) {

			markType.resetMarkTypeValueList();
			markTypeValues = new ArrayList<MarkTypeValue>();
			markTypeValues = markType.getSortedMarkTypeValues();

			// Ajustamos al tamaño total de los pickers para poder editarlos
			int heightListValues = (int) getResources().getDimension(R.dimen.marktypes_list_increment_height) * markTypeValues.size();
			ViewGroup.LayoutParams params = lvPickerValues.getLayoutParams();
			params.height += heightListValues;
			lvPickerValues.setLayoutParams(params);
			ViewGroup.LayoutParams paramsIcons = lvPickerIcons.getLayoutParams();
			paramsIcons.height += heightListValues;
			lvPickerIcons.setLayoutParams(paramsIcons);

		} else {
			markTypeValues = new ArrayList<MarkTypeValue>();
		}

		// The adapter is built once and both swipe lists share it, so a value edited in either
		// list lands in markTypeValues.
		if (markTypeValuesAdapter == null) {
			markTypeValuesAdapter = new MarkTypeValuesAdapter(context, markTypeValues, R.layout.list_item_marktype_values, new MarkTypeValuesAdapter.IconClickListener() {
				@Override
				public void onIconClick(int position) {
					// A row's icon button opens the picker with that row's index, which comes back
					// as RowIndex under request code 22.
					DialogFragment iconPickerDlgFragment = IconPickerDlgFragment.newInstance(position);
					iconPickerDlgFragment.setTargetFragment(MarkTypeDlgFragment.this, 22);
					iconPickerDlgFragment.setShowsDialog(true);
					iconPickerDlgFragment.show(getFragmentManager(), "iconPickerDlgFragment");
				}
			}, new MarkTypeValuesAdapter.ISwipeActions() {
				@Override
				public void onDeletedItem(int position) {
					if (editMode && markTypeValues.size() > 0) {
						// Deleting the default row clears the default and its display. Indices
						// above the removed row shift down by one, for example default 3 with row
						// 1 deleted becomes 2.
						if (defaultPickerValue != null && defaultPickerValue == position) {
							defaultPickerValue = null;
							if (txtDefaultValue.getVisibility() == View.VISIBLE) {
								txtDefaultValue.setText("");
							}
							if (ivDefaultIcon.getVisibility() == View.VISIBLE) {
								ivDefaultIcon.setImageDrawable(null);
								ivDefaultIcon.setVisibility(View.GONE);
								txtDefaultIconHint.setVisibility(View.VISIBLE);
							}
						}
						markTypeValues.remove(position);
						if (defaultPickerValue != null && defaultPickerValue > position) {
							defaultPickerValue--;
						}

						// The list for the entity's stored type shrinks by one row height, and
						// delete mode ends.
						if (markType.getType() != null) {
							if (lvPickerValues != null && markType.getType() == MarkType.MARK_TYPE_PICKER_TYPE) {
								int heightPicker = lvPickerValues.getLayoutParams().height;
								heightPicker -= (int) getResources().getDimension(R.dimen.marktypes_list_increment_height);
								ViewGroup.LayoutParams params = lvPickerValues.getLayoutParams();
								params.height = heightPicker;
								lvPickerValues.setLayoutParams(params);
								lvPickerValues.closeAllItems();
								editMode = false;
							} else if (lvPickerIcons != null && markType.getType() == MarkType.MARK_TYPE_ICON_TYPE) {
								int heightIcons = lvPickerIcons.getLayoutParams().height;
								heightIcons -= (int) getResources().getDimension(R.dimen.marktypes_list_increment_height);
								ViewGroup.LayoutParams paramsIcons = lvPickerIcons.getLayoutParams();
								paramsIcons.height = heightIcons;
								lvPickerIcons.setLayoutParams(paramsIcons);
								lvPickerIcons.closeAllItems();
								editMode = false;
							}
						}
						markTypeValuesAdapter.notifyDataSetChanged();
					}

				}

			});

			markTypeValuesAdapter.setMarkType(markType);
			lvPickerValues.setSwipeListViewListener(pickerListener);
			lvPickerValues.setAdapter(markTypeValuesAdapter);

			lvPickerIcons.setSwipeListViewListener(pickerListener);
			lvPickerIcons.setAdapter(markTypeValuesAdapter);
		}

		// The base class is called last, after the adapter exists.
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The back key goes through cancel so unsaved changes prompt first. Only ACTION_DOWN
		// counts, so one press calls it once, and returning true stops the default dismiss.
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					cancel();
					return true;
				}
				return false;
			}
		});

		return dialog;
	}

	@Override
	public void onResume() {
		super.onResume();
		setDialogDimensions();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		AppCommons appCommons = (AppCommons) context.getApplicationContext();
		// On phones only, a rotation resizes the window here. Tablets are sized in onResume.
		if (!appCommons.getIsTablet()) {
			setDialogDimensions();
		}
	}

	/**
	 * Sizes the window and the swipe offset. On a tablet with smallestWidth 800 and a width factor
	 * of 0.8, the width is 800×0.85×0.8 = 544, the height 800×0.88 = 704, and the offset
	 * (int)(680)×0.6 = 408. On a phone with smallestWidth 360, the width is 360 in portrait or 432
	 * in landscape, the height is the display height, and the offset is 216.
	 */
	private void setDialogDimensions() {
		Configuration configuration = getResources().getConfiguration();
		int smallestWidth = Helper.getSmallestScreenWidth(context);

		AppCommons appCommons = (AppCommons) context.getApplicationContext();
		if (appCommons.getIsTablet()) {
			TypedValue typedValue = new TypedValue();
			getResources().getValue(R.dimen.dialog_width_factor, typedValue, true);
			float widthRatio = typedValue.getFloat();
			float scaleDownFactor = 0.85f;
			float scaleHeightDownFactor = 0.88f;
			float scaleWidthVisibleOffset = 0.6f;

			int dialogWidth = (int) ((smallestWidth * scaleDownFactor) * widthRatio);
			int dialogHeight = (int) (smallestWidth * scaleHeightDownFactor);
			float swiperOffsetLeft = (int) (smallestWidth * scaleDownFactor) * scaleWidthVisibleOffset;
			lvPickerValues.setOffsetLeft(swiperOffsetLeft);
			lvPickerIcons.setOffsetLeft(swiperOffsetLeft);
			getDialog().getWindow().setLayout(dialogWidth, dialogHeight);

		} else {
			WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);

			float scaleWidthVisibleOffset = 0.6f;
			float swiperOffsetLeft = smallestWidth * scaleWidthVisibleOffset;
			lvPickerValues.setOffsetLeft(swiperOffsetLeft);
			lvPickerIcons.setOffsetLeft(swiperOffsetLeft);

			int dialogWidth;
			int dialogHeight = size.y;

			if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
				dialogWidth = smallestWidth;
			} else {
				dialogWidth = (int) (smallestWidth * 1.2f);
			}

			getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
		}
	}

	/**
	 * Copies name and value (picker kind) or icon and value (icon kind) from the adapter item at
	 * each index into markTypeValues. It does nothing for the other kinds, and it relies on the
	 * adapter holding the same number of items.
	 */
	private void getPickerValues() {
		for (int i = 0; i < markTypeValues.size(); i++) {
			switch (type) {
				case 3:
					MarkTypeValue curMarkTypeValue = (MarkTypeValue) lvPickerValues.getAdapter().getItem(i);
					markTypeValues.get(i).setName(curMarkTypeValue.getName());
					markTypeValues.get(i).setNumericValue(curMarkTypeValue.getNumericValue());
					break;
				case 4:
					MarkTypeValue curMarkTypeValue2 = (MarkTypeValue) lvPickerIcons.getAdapter().getItem(i);
					markTypeValues.get(i).setIconImage(curMarkTypeValue2.getIconImage());
					markTypeValues.get(i).setNumericValue(curMarkTypeValue2.getNumericValue());
					break;
			}
		}
	}

	/**
	 * Needs max > min, interval > 0, interval < range, and range/interval no greater than
	 * Constants.MARKTYPE_NUMERIC_VALUES. For example, 0 to 10 with interval 0.5 gives 20 steps,
	 * while interval 10 fails because it is not below the range.
	 */
	private Boolean verifyNumericValues(double minValue, double maxValue,
										double interval) {
		Boolean ok = true;

		double range = maxValue - minValue;

		// El valor mayor debe ser mayor que el menor y el interval debe ser
		// mayor que 0
		ok = maxValue > minValue && interval > 0;
		// Interval debe ser menor que el rango, en otro caso no tendria
		// sentido.
		ok = ok && interval < range;
		ok = ok && ((range / interval) <= Constants.MARKTYPE_NUMERIC_VALUES);

		return ok;
	}

	/**
	 * Attached to both swipe lists in onActivityCreated. Only open, close and click events are
	 * logged, and the other callbacks do nothing.
	 */
	public BaseSwipeListViewListener pickerListener = new BaseSwipeListViewListener() {
		@Override
		public void onStartOpen(int position, int action, boolean right) {
			Log.d("swipe", String.format("onStartOpen %d - action %d", position,
					action));
		}

		@Override
		public void onStartClose(int position, boolean right) {
			Log.d("swipe", String.format("onStartClose %d", position));
		}

		@Override
		public void onClickFrontView(int position) {
			Log.d("swipe", String.format("onClickFrontView %d", position));
		}

		@Override
		public void onClickBackView(int position) {
			Log.d("swipe", String.format("onClickBackView %d", position));
		}

		@Override
		public void onDismiss(int[] reverseSortedPositions) {

		}

		@Override
		public void onListChanged() {

		}

		@Override
		public void onMove(int position, float x) {

		}

		@Override
		public void onOpened(int position, boolean toRight) {

		}

		@Override
		public void onClosed(int position, boolean fromRight) {

		}

	};

	/**
	 * Fewer than two values always pass. Names (kind 3) or icon names (kind 4) are compared
	 * case-insensitively by upper-casing in the default locale, so "Good" and "GOOD" clash, and
	 * any other kind returns OK.
	 */
	private int checkDuplicateValues(ArrayList<MarkTypeValue> markTypeValues, int type) {
		if (markTypeValues != null && markTypeValues.size() >= 2) {
			HashSet<String> lookup = new HashSet<String>();
			for (int i = 0; i < markTypeValues.size(); i++) {
				switch (type) {
					case 3:
						if (!lookup.add(markTypeValues.get(i).getName()
								.toUpperCase(Locale.getDefault()))) {
							return MARK_TYPE_DIALOG_PICKER_DUPLICATED;
						}
						break;
					case 4:
						if (!lookup.add(markTypeValues.get(i).getIconImage()
								.toUpperCase(Locale.getDefault()))) {
							return MARK_TYPE_DIALOG_ICON_DUPLICATED;
						}
						break;
				}
			}
		}
		return MARK_TYPE_DIALOG_OK;
	}

	private boolean hasChanges() {
		// Changes in either the entity fields or the option list count as a change.
		return markTypeHasChanges() || markTypeValueListHasChanges();
	}

	/**
	 * Compares form state with the entity field by field for the current kind. Numeric fields
	 * compare the "0.##" text of stored values with the typed text, so a stored 5 against a typed
	 * "5.0" counts as a change.
	 */
	private boolean markTypeHasChanges() {
		boolean changes = false;

		if (type == 1) {
			if (originalType != 1) {
				changes = true;
			}
		} else {
			if (type != originalType) {
				changes = true;
			}
		}

		// A null stored name counts as changed only when the title field is not empty.
		changes = changes
				|| (markType.getName() == null ? !editTitle.getTextString().isEmpty() : !markType.getName().equals(editTitle.getTextString()));

		// Without a stored folder id, the entity has changed if any folder is selected. With one,
		// it has changed unless the selected folder equals the stored folder.
		changes = changes
				|| (markType.getFolderId() == null ? selectedFolder != null : !(selectedFolder != null && markType.getFolder().equals(selectedFolder)));

		switch (type) {
			case 1:
				changes = changes
						|| (markType.getDefaultNumericValue() == null ? defaultNumericValue != null : !markType.getDefaultNumericValue().equals(
						defaultNumericValue))
						|| (markType.getNumericMinValue() == null ? !editMinValue.getTextString().isEmpty() : !new DecimalFormat("0.##").format(markType.getNumericMinValue())
						.equals(editMinValue.getTextString()))
						|| (markType.getNumericMaxValue() == null ? !editMaxValue.getTextString().isEmpty() : !new DecimalFormat("0.##").format(markType.getNumericMaxValue())
						.equals(editMaxValue.getTextString()))
						|| (markType.getNumericInterval() == null ? !editInterval.getTextString().isEmpty() : !new DecimalFormat("0.##").format(markType.getNumericInterval())
						.equals(editInterval.getTextString()));
				break;
			case 2:
				changes = changes
						|| (markType.getDefaultValue() == null ? !editOpenTextDefault.getTextString().isEmpty() : !markType.getDefaultValue().equals(
						editOpenTextDefault.getTextString()));
				break;
			case 5:
				changes = changes
						|| (markType.getDefaultValue() == null ? !editOpenNumericDefault.getTextString().isEmpty() : !markType.getDefaultValue().equals(
						editOpenNumericDefault.getTextString()))
						|| (markType.getDefaultNumericValue() == null ? !editOpenNumericDefault.getTextString().isEmpty() : !markType.getDefaultNumericValue().equals(
						Helper.convertStringToDoubleWithNulls(!editOpenNumericDefault.getText().toString().isEmpty() ? editOpenNumericDefault.getText().toString() : null)))
						|| (markType.getNumericMaxValue() == null ? !editOpenNumericMaxValue.getTextString().isEmpty() : !markType.getNumericMaxValue().equals(
						Helper.convertStringToDoubleWithNulls(!editOpenNumericMaxValue.getText().toString().isEmpty() ? editOpenNumericMaxValue.getText().toString() : null)));
				break;
			case 3:
				String defaultValue = null;
				Double defaultNumericValue = null;

				// The picker and icon kinds derive the default name or icon and its value from the
				// row at defaultPickerValue, then compare them with the stored defaults.
				if (markTypeValues.size() > 0 && MarkTypeDlgFragment.this.defaultPickerValue != null) {
					defaultValue = markTypeValues.get(MarkTypeDlgFragment.this.defaultPickerValue).getName();
				}
				if (markTypeValues.size() > 0 && MarkTypeDlgFragment.this.defaultPickerValue != null) {
					defaultNumericValue = markTypeValues.get(MarkTypeDlgFragment.this.defaultPickerValue).getNumericValue();
				}
				changes = changes
						|| (markType.getDefaultValue() == null ? defaultValue != null : !markType.getDefaultValue().equals(defaultValue))
						|| (markType.getDefaultNumericValue() == null ? defaultNumericValue != null : !markType.getDefaultNumericValue().equals(defaultNumericValue));
				break;
			case 4:
				defaultValue = null;
				defaultNumericValue = null;

				if (markTypeValues.size() > 0 && MarkTypeDlgFragment.this.defaultPickerValue != null) {
					defaultValue = markTypeValues.get(MarkTypeDlgFragment.this.defaultPickerValue).getIconImage();
				}
				if (markTypeValues.size() > 0 && MarkTypeDlgFragment.this.defaultPickerValue != null) {
					defaultNumericValue = markTypeValues.get(MarkTypeDlgFragment.this.defaultPickerValue).getNumericValue();
				}
				changes = changes
						|| (markType.getDefaultValue() == null ? defaultValue != null : !markType.getDefaultValue().equals(defaultValue))
						|| (markType.getDefaultNumericValue() == null ? defaultNumericValue != null : !markType.getDefaultNumericValue().equals(defaultNumericValue));
				break;
			default:
				break;
		}
		return changes;
	}

	private boolean markTypeValueListHasChanges() {
		Boolean changes = false;
		try {
			if (markTypeValues != null && markType != null) {
				// Reloads the stored list and compares it with the working copy through
				// MarkTypeValue.equals. Any exception counts as no change.
				markType.resetMarkTypeValueList();

				changes = !MarkTypeValue.equals(markTypeValues, markType.getMarkTypeValueList());
			}
		} catch (Exception e) {
		}
		return changes;
	}

	private void cancel() {
		// With changes, the user must confirm before discarding them; without changes, it closes
		// at once. In creation mode either path deletes the entity if save had already inserted
		// it. The host gets RESULT_OK in both cases.
		if (hasChanges()) {
			// Dialogo de confirmación para cerrar sin guardar
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Si es una creación se borra el markType
							// creado
							if (createMode) {
								if (markType != null && markType.getId() != null) {
									try {
										markType.delete();
									} catch (Exception e) {
									}
								}
							}

							getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
							dismiss();
							break;
					}
				}
			};
			CustomAlertDialog customAlertDialog = new CustomAlertDialog(MarkTypeDlgFragment.this, dialogClickListener);
			customAlertDialog.showConfirmDialog(getString(R.string.alert), getString(R.string.closeWithoutSave_message));
		} else {
			if (createMode) {
				if (markType != null && markType.getId() != null) {
					try {
						markType.delete();
					} catch (Exception e) {
					}
				}
			}

			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
			dismiss();
		}
	}

	/**
	 * For each stored value, finds the first working value with the same name and icon, where a
	 * null on either side matches. Picker rows, which have no icon, match by name and icon rows,
	 * which have no name, match by icon. A match whose numeric value differs is returned, for
	 * example stored "A"=5 and working "A"=6.
	 */
	private ArrayList<MarkTypeValue> getMarkTypeValuesWithChangesInNumericValues() {
		ArrayList<MarkTypeValue> result = new ArrayList<MarkTypeValue>();

		ArrayList<MarkTypeValue> sortedOldMarkTypeValues = markType.getSortedMarkTypeValues();

		MarkTypeValue defaultMarkTypeValue = null;

		if (MarkTypeDlgFragment.this.defaultPickerValue != null) {
			defaultMarkTypeValue = markTypeValues.get(MarkTypeDlgFragment.this.defaultPickerValue);
		}

		for (final MarkTypeValue oldValue : sortedOldMarkTypeValues) {

			Predicate<MarkTypeValue> predicate;

			predicate = new Predicate<MarkTypeValue>() {
				public boolean apply(MarkTypeValue newValue) {
					Boolean name1 = true, icon1 = true;
					name1 = name1 && ((newValue.getName() != null && oldValue.getName() != null) ? newValue.getName().equals(oldValue.getName()) : true);
					icon1 = icon1 && ((newValue.getIconImage() != null && oldValue.getIconImage() != null) ? newValue.getIconImage().equals(oldValue.getIconImage()) : true);

					return name1 && icon1;
				}
			};

			// Si hay coincidencia, comprobamos si ha cambiado el valor numérico
			Iterable<MarkTypeValue> filtered = Iterables.filter(markTypeValues, predicate);
			if (Iterables.size(filtered) > 0) {
				MarkTypeValue newElement = Iterables.get(filtered, 0);
				// When the match has the default row's name, the default row is reported in its
				// place.
				if(defaultMarkTypeValue != null && newElement.getName() != null && defaultMarkTypeValue.getName() != null && newElement.getName().equals(defaultMarkTypeValue.getName())) {
					newElement = defaultMarkTypeValue;
				}
				if(!oldValue.getNumericValue().equals(newElement.getNumericValue())) {
					result.add(newElement);
				}
			}
		}

		return result;
	}

	/**
	 * Collects each group, once, whose tab has a column configuration that uses this entity.
	 * contains prevents adding the same group twice.
	 */
	private ArrayList<Group> getGroupsUsingCurrentMarkType() {
		ArrayList<Group> result = new ArrayList<Group>();
		AppCommons appCommons = (AppCommons) context;

		for (ColumnConfig columnConfig : ColumnConfig.getAllUsingMarkType(appCommons.getDaoSession(), markType)) {
			if (columnConfig.getTab() != null) {
				Group currentGroup = columnConfig.getTab().getGroup();
				if (currentGroup != null && !result.contains(currentGroup)) {
					result.add(currentGroup);
				}
			}
		}

		return result;
	}

	/**
	 * First copies row edits into markTypeValues, then succeeds at once if nothing changed. Entity
	 * fields are written and inserted or updated before the option values are checked, so a value
	 * error returns after the entity is already in the DAO. Values are saved last, or deferred to
	 * the update-values dialog.
	 */
	private int save() {
		getPickerValues();

		// Comprobación de que los datos no han cambiado. Si no han cambiado se
		// termina con exito.
		if (!hasChanges()) {
			return MARK_TYPE_DIALOG_OK;
		} else {
			// comprobaciones genéricas
			if (editTitle.getText().toString().isEmpty()) {
				return MARK_TYPE_DIALOG_REQUIRED_FIELDS_ERROR;
			}

			// ************ datos generales ****************

			if (markTypeHasChanges()) {
				// Writes the common fields, resetting the keyboard type and, for non-attendance
				// types, the default identifier.
				markType.setName(editTitle.getText().toString());
				markType.setType(type);
				markType.setHidden(false);
				markType.setKeyboardType(null);
				if (!markType.isAttendance()) {
					markType.setDefaultTypeIdentifier(0);
				}

				// Resets the mark-type lists of both the old and the new folder so each one
				// reloads with the moved entity.
				if (markType.getId() != null && markType.getFolder() != null) {
					markType.getFolder().resetMarkTypeList();
				}

				markType.setFolder(selectedFolder);

				if (selectedFolder != null) {
					selectedFolder.resetMarkTypeList();
				}

				// ************ datos específicos ****************

				switch (type) {
					// Numérico
					case 1:
						double minValue = Helper
								.convertStringToDouble(editMinValue.getText()
										.toString());
						double maxValue = Helper
								.convertStringToDouble(editMaxValue.getText()
										.toString());
						double interval = Helper
								.convertStringToDouble(editInterval.getText()
										.toString());
						// A bad range returns before any DAO write, although name, type and folder
						// are already set on the entity in memory.
						if (!verifyNumericValues(minValue, maxValue, interval)) {
							return MARK_TYPE_DIALOG_MIN_MAX_ERROR;
						}

						markType.setNumericMinValue(minValue);
						markType.setNumericMaxValue(maxValue);
						markType.setNumericInterval(interval);
						markType.setDefaultNumericValue(defaultNumericValue);
						break;
					// TextoAbierto
					case 2:
						markType.setDefaultValue(editOpenTextDefault.getText()
								.toString());
						break;
					// NúmeroAbierto
					case 5:
						// Empty open-number fields are stored as null for the text default, the
						// numeric default and the max value.
						String defaultValue = !editOpenNumericDefault.getText()
								.toString().isEmpty() ? editOpenNumericDefault
								.getText().toString() : null;

						markType.setDefaultValue(defaultValue);

						markType.setDefaultNumericValue(Helper
								.convertStringToDoubleWithNulls(!editOpenNumericDefault
										.getText().toString().isEmpty() ? editOpenNumericDefault
										.getText().toString() : null));
						markType.setNumericMaxValue(Helper
								.convertStringToDoubleWithNulls(!editOpenNumericMaxValue
										.getText().toString().isEmpty() ? editOpenNumericMaxValue
										.getText().toString() : null));
						break;
					default:
						break;
				}

				// Para los tipos con pickers
				if (type == 3 || type == 4) {
					if (markTypeValues.size() > 0) {
						if (MarkTypeDlgFragment.this.defaultPickerValue != null) {
							switch (type) {
								case 3:
									markType.setDefaultValue(markTypeValues.get(
											MarkTypeDlgFragment.this.defaultPickerValue)
											.getName());
									markType.setDefaultNumericValue(markTypeValues.get(
											MarkTypeDlgFragment.this.defaultPickerValue)
											.getNumericValue());
									break;
								case 4:
									markType.setDefaultValue(markTypeValues.get(
											MarkTypeDlgFragment.this.defaultPickerValue)
											.getIconImage());
									markType.setDefaultNumericValue(markTypeValues.get(
											MarkTypeDlgFragment.this.defaultPickerValue)
											.getNumericValue());
									break;
							}
						} else {
							markType.setDefaultNumericValue(null);
							markType.setDefaultValue(null);
						}
					} else {
						markType.setDefaultNumericValue(null);
						markType.setDefaultValue(null);
					}
				}
				// A new entity goes after all existing ones, at max position + 1, and the insert
				// gives it an id. From then on cancel in creation mode deletes it.
				if (markType.getId() == null) {
					// Recuperamos el listado de markTypes
					ArrayList<MarkType> listMarkType = new ArrayList<MarkType>(
							markTypeDao.queryBuilder().build().list());

					// Se asigna el nuevo markType como último.
					markType.setPosition(MarkType.getMaxPosition(listMarkType) + 1);

					markTypeDao.insert(markType);
				} else {
					markTypeDao.update(markType);
				}
			}
		}

		if (markTypeValueListHasChanges()) {
			// When only the options changed, the entity is still updated, with its default
			// identifier reset unless it is attendance.
			if(!markTypeHasChanges() && !markType.isAttendance()) {
				markType.setDefaultTypeIdentifier(0);
				markTypeDao.update(markType);
			}

			// Si hay algún dato, se recorre el listado y se verifican
			// optionName y optionValue
			if (markTypeValues.size() > 0) {
				for (MarkTypeValue markTypeValue : markTypeValues) {

					// Picker rows need a name. Icon rows fail only on an empty icon, so a null
					// icon passes, and attendance rows also need a name.
					if (type == 3) {
						if (markTypeValue.getName() == null
								|| markTypeValue.getName().isEmpty()) {
							return MARK_TYPE_DIALOG_PICKER_EMPTY_NAME;
						}
					} else {
						if (markTypeValue.getIconImage() != null) {
							if (markTypeValue.getIconImage().isEmpty()) {
								return MARK_TYPE_DIALOG_PICKER_EMPTY_ICON;
							}
						}
					}

					if(markType.getIsAttendance() && (markTypeValue.getName() == null || markTypeValue.getName().isEmpty())) {
						return MARK_TYPE_DIALOG_PICKER_EMPTY_NAME;
					}
				}

				int error = checkDuplicateValues(markTypeValues, type);
				if (error < 0) {
					return error;
				} else {

					ArrayList<MarkTypeValue> markTypeValuesWithChanges = getMarkTypeValuesWithChangesInNumericValues();
					ArrayList<Group> groupsUsingMarkType = getGroupsUsingCurrentMarkType();

					// When existing options changed value and some group uses this type, the user
					// is asked first. Yes opens the update dialog (request code 119, which saves
					// afterwards), and No saves the values and closes.
					if (markTypeValuesWithChanges.size() > 0 && groupsUsingMarkType.size() > 0) {
						final MarkTypeDlgFragment parent = this;

						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:

										DialogFragment updateValuesDlgFragment = MarkTypeUpdateValuesDlgFragment.newInstance(markType, groupsUsingMarkType, markTypeValuesWithChanges);
										updateValuesDlgFragment.setTargetFragment(MarkTypeDlgFragment.this, 119);
										updateValuesDlgFragment.setShowsDialog(true);
										updateValuesDlgFragment.show(getFragmentManager(), "markTypeUpdateValuesDlgFragment");

										break;
									case DialogInterface.BUTTON_NEGATIVE:
										saveMarkTypeValues();

										parent.getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
										parent.dismiss();

										break;
								}
							}
						};

						CustomAlertDialog customAlertDialog = new CustomAlertDialog(MarkTypeDlgFragment.this, dialogClickListener);
						customAlertDialog.showConfirmDialogCustom(getString(R.string.alert), getString(R.string.markTypeEditor_askToUpdateValues), getString(R.string.yes), getString(R.string.no));

						// The values are not written yet; the dialog answer decides that.
						return MARK_TYPE_DIALOG_PICKER_CHANGES_IN_VALUES;
					} else {
						saveMarkTypeValues();

					}
				}
			} else {
				// avisamos de que es obligatorio rellenar los campos
				return MARK_TYPE_DIALOG_PICKER_ERROR;
			}
		}

		return MARK_TYPE_DIALOG_OK;
	}

	/**
	 * Deletes every stored value whose id is absent from the working list. It then renumbers the
	 * working list 0, 1, 2… in display order, updates stored rows only where they differ from the
	 * loaded copy, and inserts rows without an id.
	 */
	private void saveMarkTypeValues() {
		markType.resetMarkTypeValueList();
		MarkTypeValueDao markTypeValueDao = ((AppCommons) context).getDaoSession().getMarkTypeValueDao();


		// Borrado de MarkTypeValues obsoletos
		ArrayList<MarkTypeValue> originalList = new ArrayList<MarkTypeValue>(markType.getMarkTypeValueList());
		for (MarkTypeValue originalValue : originalList) {
			Boolean found = false;
			for (MarkTypeValue newValue : markTypeValues) {
				if (originalValue.getId().equals(newValue.getId())) {
					found = true;
				}
			}

			if (!found) {
				markTypeValueDao.delete(originalValue);
			}
		}


		// Guardado
		int position = 0;
		for (MarkTypeValue markTypeValue : markTypeValues) {
			markTypeValue.setPosition(position);
			markTypeValue.setMarkType(markType);
			if (markTypeValue.getId() != null) {
				if(!markTypeValue.equals(MarkTypeValue.getEntityFromIterableById(originalList, markTypeValue.getId()))) {
					markTypeValueDao.update(markTypeValue);
				}
			} else {
				markTypeValueDao.insert(markTypeValue);
			}
			position++;
		}
	}

	/**
	 * Spinner labels in the order the listener's switch expects.
	 */
	private String[] loadMarkTypes() {
		String[] ret = new String[5];
		ret[0] = getString(R.string.markTypes_typeNumber);
		ret[1] = getString(R.string.markTypes_typeOpenText);
		ret[2] = getString(R.string.markTypes_typeOpenNumber);
		ret[3] = getString(R.string.markTypes_typePicker);
		ret[4] = getString(R.string.markTypes_typeIcons);
		return ret;
	}

	/**
	 * Empties every field and both defaults when the user switches kind. The option list itself is
	 * cleared by the spinner listener.
	 */
	private void cleanFields() {
		editMinValue.getEditText().getText().clear();
		editMaxValue.getEditText().getText().clear();
		editInterval.getEditText().getText().clear();
		editOpenTextDefault.getEditText().getText().clear();
		editOpenNumericDefault.getEditText().getText().clear();
		editOpenNumericMaxValue.getEditText().getText().clear();

		defaultNumericValue = null;
		txtDefaultNumericValue.setText("");
		defaultPickerValue = null;
		txtDefaultValue.setText("");

	}

}
