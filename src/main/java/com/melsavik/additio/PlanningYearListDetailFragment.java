/*
 * Shows a group's year planning as a list of sessions (events) and planning units, next to or
 * above a detail card for the item picked in that list. onCreateView reads the group from the
 * arguments, binds the views, wires the list and the detail adapter, then loads the group's events
 * and units in a background task. Once loaded, a Runnable posted 50 ms later picks an item in the
 * list. Picking an item refills the shared mPreview list and sets the adapter's view type, so the
 * RecyclerView builds a unit card or a session card. Dialogs opened from here report back through
 * onActivityResult by request code, which reloads the data and reselects the item involved.
 */
package com.melsavik.additio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.adapter.PlanningListItem;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.dialog.EventDlgFragment;
import com.melsavik.dialog.PlanningUnitDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.communications.SendEdvoiceEventCaller;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Event;
import com.melsavik.model.Group;
import com.melsavik.model.Planning;
import com.melsavik.model.PlanningSection;
import com.melsavik.model.PlanningUnit;
import com.melsavik.model.Settings;
import com.melsavik.synchronization.EdvoiceSendEventBodyData;
import com.melsavik.widgets.PlanningListView;
import com.melsavik.widgets.PlanningUnitView;
import com.melsavik.widgets.PlanningView;
import com.melsavik.widgets.PlanningViewBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment para visualizar el detalle de la planificación anual de un grupo.
 * 
 */
public class PlanningYearListDetailFragment extends AdditioFragment {

	/**
	 * Group being shown; doInBackground may replace it with a copy loaded by id when it is not
	 * attached to the DAO session.
	 */
	private Group mGroup;
	private Context mContext;
	private View mRootView;
	/**
	 * Filled by the background load and handed to planningListView in onPostExecute; cleared at
	 * the start of each reload.
	 */
	private final List<Event> events = new ArrayList<>();
	private final List<PlanningUnit> planningUnits = new ArrayList<>();
	/**
	 * Reference to this fragment that the anonymous classes use as dialog target, adapter owner,
	 * alert owner and send-caller argument.
	 */
	private final PlanningYearListDetailFragment self = this;
	@BindView(R.id.planning_list_detail_container)
	LinearLayout planningListDetailViewContainer;
	@BindView(R.id.planning_list_view)
	PlanningListView planningListView;
	@BindView(R.id.rv_planning_detail)
	RecyclerView rvPlanningDetail;
	/**
	 * The same list instance the adapter reads; the selection callbacks clear it and add at most
	 * one item, then notify the adapter.
	 */
	private final List<PlanningListItem> mPreview = new ArrayList<>();
	/**
	 * True only when the group's role is 3; a null role counts as editable.
	 */
	private boolean isReadOnly;
	/**
	 * Forwarded to EventDlgFragment when an existing session is edited.
	 */
	private Boolean isFromGroup;

	/**
	 * Método factoría para crear una nueva instancia de esta fragment usando los
	 * parámetros suministrados.
	 * 
	 * @param group
	 * @return Instancia del fragmento.
	 */
	public static PlanningYearListDetailFragment newInstance(Group group, boolean isFromGroup) {

		PlanningYearListDetailFragment fragment = new PlanningYearListDetailFragment();
		Bundle arguments = new Bundle();
		// These keys must match the ones read back in onCreateView; the Bundle keeps them when the
		// fragment is recreated.
		arguments.putSerializable ("Group", group);
		arguments.putBoolean("isFromGroup",isFromGroup);
		fragment.setArguments(arguments);

		return fragment;
	}

	/**
	 * Constructor vacío requerido para los nuevos fragmentos. La manera ideal de
	 * crear un fragmento, en lugar del propio constructor, es mediante el método
	 * estático {@link #newInstance}.
	 */
	public PlanningYearListDetailFragment() {
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-applies the container orientation, so a rotation switches between stacked and
		// side-by-side layouts.
		updateLayoutOrientation(newConfig);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mRootView = inflater.inflate(R.layout.fragment_planning_year_list_detail, container, false);
		// Arguments must hold a non-null Group; the role, colour and title are read from it next.
		mGroup = (Group) getArguments().getSerializable("Group");
		isFromGroup = getArguments().getBoolean("isFromGroup");
		isReadOnly = mGroup.getRole() != null && mGroup.getRole().intValue() == 3;
		mContext = getContext();

		// Binding must come before initializeViews and the load, because both use the bound views.
		ButterKnife.bind(this, mRootView);
		initializeViews();
		// false: after the first load the list is filled, but no session is selected.
		getEventsAndPlanningUnits(false);

		return mRootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes match the ones passed to setTargetFragment: 32 new session, 112 edited
		// session, 109 new unit, 110 edited unit.
		if (requestCode == 32) {
			// Se ha creado una nueva sesión en la dialog fragment de sesiones
			if (resultCode == Activity.RESULT_OK) {
				Event event = (Event) data.getSerializableExtra("Event");
				// Si hemos creado una sesión nueva hay que actualizar el calendario y
				// la lista
				mGroup.resetEventList();
				// Reloads everything and selects the session just created.
				getEventsAndPlanningUnits(event);
			}
		} else if (requestCode == 112) {
			// se ha editado una sesión
			if (resultCode == Activity.RESULT_OK || resultCode == 23) {
				// se abre el detalle del grupo
				if (data.hasExtra("Group")) {
					// With a "Group" extra the result asks for the group detail screen; it is
					// added on top of frame_container with the back stack, so Back returns here.
					GroupDetailsFragment frag = new GroupDetailsFragment();
					Bundle arguments = new Bundle();
					arguments.putSerializable("Group", mGroup);
					frag.setArguments(arguments);
					getActivity().getSupportFragmentManager().beginTransaction()
							.add(R.id.frame_container, frag, "Group").addToBackStack("Group")
							.commit();
				} else {
					// se actualiza la sesión editada
					mGroup.resetEventList();
					Event event = (Event) data.getSerializableExtra("Event");
					getEventsAndPlanningUnits(event);
				}
			}
		} else if (requestCode == 109) {
			// se ha creado una unitat didàctica
			if (resultCode == Activity.RESULT_OK) {
				PlanningUnit planningUnit = (PlanningUnit) data
						.getSerializableExtra("PlanningUnit");
				// Si hemos creado una unidad nueva hay que actualizar la lista
				mGroup.resetPlanningUnitList();
				// Reload, then select the newly created unit.
				getEventsAndPlanningUnits(planningUnit);
			}
		} else if (requestCode == 110) {
			// se ha editado una unitat didàctica
			if (resultCode == Activity.RESULT_OK || resultCode == 23) {
				mGroup.resetPlanningUnitList();
				PlanningUnit planningUnit = (PlanningUnit) data
						.getSerializableExtra("PlanningUnit");
				getEventsAndPlanningUnits(planningUnit);
			}
		} else if (requestCode == 114 || requestCode == 120) {
			if (resultCode == Activity.RESULT_OK) {
				// Codes 114 and 120 reload and then move to the next session instead of a specific
				// item.
				getEventsAndPlanningUnits(true);
			}
		} else if (requestCode == 142) {
			// se ha guardado una sección de planificación
			if (resultCode == Activity.RESULT_OK
					|| resultCode == 23) {
				// Si hemos creado una sesión nueva hay que actualizar el calendario
				// y
				// la lista

				PlanningSection section = null;
				if (data != null && data.getExtras().containsKey("PlanningSection")) {
					section = (PlanningSection) data.getExtras().getSerializable("PlanningSection");
				}

				// Selects the owner of the saved section's planning, preferring the event over the
				// unit; if the planning has neither, nothing is reloaded.
				if (section != null) {
					Planning planning = section.getPlanning();
					if (planning.getEvent() != null) {
						getEventsAndPlanningUnits(planning.getEvent());
					} else if (planning.getPlanningUnit() != null) {
						getEventsAndPlanningUnits(planning.getPlanningUnit());
					}
				} else {
					// No section in the result: reload and select the next session.
					getEventsAndPlanningUnits(true);
				}
			}
		} else if (requestCode == 135) {
			if (data != null) {
				Event event;
				// Missing extras leave defaults: target 0, and title, message and confirmation
				// null.
				int sendTarget = 0;
				if (data.getExtras().containsKey("SendTarget")) {
					sendTarget = data.getExtras().getInt("SendTarget");
				}

				String title = null;
				if (data.getExtras().containsKey("Title")) {
					title = data.getExtras().getString("Title");
				}
				String message = null;
				if (data.getExtras().containsKey("Message")) {
					message = data.getExtras().getString("Message");
				}
				if (data.getExtras().containsKey("Event")) {
					event = (Event) data.getExtras().getSerializable("Event");
				} else {
					event = null;
				}
				// Boxed so that an absent "Confirmation" extra stays null instead of becoming
				// false.
				Boolean confirmationExpected =null;
				if (data.getExtras().containsKey("Confirmation")) {
					confirmationExpected = data.getExtras().getBoolean("Confirmation");
				}
				// Nothing is sent unless the event carries a group id.
				if (event != null && event.getGroupId() != null) {
					EdvoiceSendEventBodyData edvoiceSendEventBodyData =
							new EdvoiceSendEventBodyData(message,title,sendTarget,event,confirmationExpected,
									"ANDROID");
					// With a student group the single-recipient caller gets both group GUIDs;
					// otherwise the whole group is addressed.
					if (event.getStudentGroupId() != null) {
						SendEdvoiceEventCaller.SendEdvoiceEventSingle sendEdvoiceEventSingleCaller =
								new SendEdvoiceEventCaller.SendEdvoiceEventSingle(
										getActivity(),
										self,
										mContext,
										edvoiceSendEventBodyData,
										event.getGroup().getGuid(),
										event.getStudentGroup().getGuid(), sendTarget);
						sendEdvoiceEventSingleCaller.execute();
					} else {
						SendEdvoiceEventCaller.SendEdvoiceEventGroup sendEdvoiceEventGroupCaller =
								new SendEdvoiceEventCaller.SendEdvoiceEventGroup(
										getActivity(),
										self,
										mContext,
										edvoiceSendEventBodyData,
										event.getGroup().getGuid(), sendTarget);
						sendEdvoiceEventGroupCaller.execute();
					}
				}

			}
		}
	}

	/**
	 * Método que obtiene las sesiones y unidades, las rellena y las posiciona en
	 * la lista.
	 * 
	 * @param isFirst
	 *            boolean que indica si se debe seleccionar la siguiente sesión.
	 */
	private void getEventsAndPlanningUnits(boolean isFirst) {

		// isFirst decides whether the post-load callback moves to the next session or does
		// nothing.
		getEventsAndPlanningUnits(new Runnable() {

			@Override
			public void run() {
				// selecciona la siguiente sesión de la lista
				if (isFirst) {
					planningListView.selectNextSession();
				}
			}
		});
	}

	/**
	 * Método que obtiene las sesiones y unidades, las rellena y las posiciona en
	 * la lista a partir del item pasado por parámetro.
	 * 
	 * @param session
	 *            La sesión seleccionada.
	 */
	private void getEventsAndPlanningUnits(final Event session) {

		// After reload, the list selects the row whose model matches this session.
		getEventsAndPlanningUnits(new Runnable() {

			@Override
			public void run() {
				// selecciona la sesión en la lista
				planningListView.selectSessionWithModel(session);
			}
		});
	}

	/**
	 * Método que obtiene las sesiones y unidades, las rellena y las posiciona en
	 * la lista a partir del item pasado por parámetro.
	 * 
	 * @param planningUnit
	 *            La unidad didáctica seleccionada.
	 */
	private void getEventsAndPlanningUnits(final PlanningUnit planningUnit) {

		// After reload, the list selects the row whose model matches this unit.
		getEventsAndPlanningUnits(new Runnable() {

			@Override
			public void run() {
				// selecciona la unitat didàctica en la lista
				planningListView.selectUnitWithModel(planningUnit);
			}
		});
	}

	/**
	 * Método que obtiene las sesiones y unidades, las rellena y las posiciona en
	 * la lista a partir del item pasado por parámetro.
	 */
	private void getEventsAndPlanningUnits(final Runnable callback) {
		// Resetea las listas de eventos y planificaciones
		mGroup.resetEventList();
		// Both group lists are reset so getPlanningUnitList and getEventList fetch fresh data in
		// the background step.
		mGroup.resetPlanningUnitList();
		// Resetea listas
		events.clear();
		// Cleared on the calling thread, so the fields stay empty until doInBackground adds to
		// them.
		planningUnits.clear();

		// Implement AdditioAsyncTask
		final Activity context = getActivity();
		// Flow: onPreExecute shows a progress dialog, doInBackground fills the fields from the
		// group, onPostExecute gives them to the list, schedules callback and dismisses the
		// dialog.
		AdditioAsyncTask asyncTask = new AdditioAsyncTask() {
			private ProgressDialog progressDialog = new ProgressDialog(
					context, R.style.ProgressDialog);

			@Override
			public void onPreExecute() {
				if (progressDialog != null) {
					progressDialog
							.setMessage(context.getString(R.string.loading));
					progressDialog.show();
				}
			}

			@SuppressWarnings("unchecked")
			@Override
			public void doInBackground() {

				// recarga el grupo si no está asociado a la sesión DAO
				if (!mGroup.isAttachedInDAO() && mGroup.getId() != null) {
					// Reloads the group by id when it is not attached to the DAO session; with a
					// null id the current object is used as is.
					DaoSession session = ((AppCommons) context
							.getApplicationContext()).getDaoSession();
					mGroup = session.getGroupDao().load(mGroup.getId());
				}

				// unidades didácticas y sesiones del grupo:
				final List<PlanningUnit> planningUnits = mGroup
						.getPlanningUnitList();
				// These locals shadow the fields of the same name, so the fields are reached
				// through PlanningYearListDetailFragment.this below.
				final List<Event> events = mGroup.getEventList();

				// añadir unidades y sesiones a las listas
				PlanningYearListDetailFragment.this.planningUnits
						.addAll(planningUnits);
				PlanningYearListDetailFragment.this.events.addAll(events);

			}

			@Override
			public void onPostExecute() {
				// Here events and planningUnits are the fragment's fields, filled in
				// doInBackground.
				planningListView.addPlanningItems(events, planningUnits);
				// The selection callback runs 50 ms after the items are added, not immediately.
				new Handler().postDelayed(callback, 50);

				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}

				// Drops the dialog reference after dismissal; the null checks above make a second
				// call harmless.
				if (progressDialog != null) {
					// borra la instancia del dialog
					progressDialog = null;
				}
			}
		};

		asyncTask.execute();

		if (!asyncTask.isShutdown()) {
			asyncTask.shutdown();
		}
	}


	private void initializeViews() {
		// inicializamos la vista del detalle del planning
		PlanningListAdapter adapterList = new PlanningListAdapter<>(mContext, self,
				mPreview, getUnitCallback(), getSessionCallback(), isReadOnly);
		LinearLayoutManager planningViewLayoutManager = new LinearLayoutManager(
				mContext);
		planningViewLayoutManager
				.setOrientation(LinearLayoutManager.VERTICAL);
		rvPlanningDetail.setLayoutManager(planningViewLayoutManager);
		rvPlanningDetail.setAdapter(adapterList);

		// Sets the starting orientation; onConfigurationChanged covers only later changes.
		updateLayoutOrientation(mContext.getResources().getConfiguration());

		// The group's hex string must be in a form Color.parseColor accepts, such as #RRGGBB, or
		// it throws IllegalArgumentException.
		planningListView.setGroupColor(Color.parseColor(mGroup.getColorHEX()));
		planningListView.setReadOnly(isReadOnly);
		planningListView.setGroupName(mGroup.getTitle());
		// The date range shows as "start - end" only when both dates are set; otherwise the label
		// is empty.
		if(mGroup.getStartDate()!=null&&mGroup.getEndDate()!=null){
			planningListView.setGroupDates(String.format("%s - %s", Planning.stringDateFormat.format(mGroup.getStartDate()), Planning.stringDateFormat.format(mGroup.getEndDate())));

		}else{
			planningListView.setGroupDates("");

		}

		planningListView.setPlanningListCallback(new PlanningListView.IPlanningListView() {
			@Override
			public void onCreateUnit() {
				// A new unit tied to this group is opened in the unit dialog; code 109 brings the
				// result back to onActivityResult.
				PlanningUnit planningUnit = new PlanningUnit();
				planningUnit.setGroup(mGroup);

				// create planningUnitDlgFragment
				FragmentManager fm = getFragmentManager();
				DialogFragment planningUnitDlgFragment = PlanningUnitDlgFragment
						.newInstance(planningUnit);
				planningUnitDlgFragment
						.setTargetFragment(
								PlanningYearListDetailFragment.this.self,
								109);
				planningUnitDlgFragment.setShowsDialog(true);
				planningUnitDlgFragment.show(fm, "PlanningUnitDlgFragment");
			}

			@Override
			public void onCreateSession() {
				// se crea una nueva sesión
				Event newEvent = Event.createNewCalendarEvent(new Event());
				newEvent.setGroupId(mGroup.getId());
				newEvent.setTitle(mGroup.getTitle());
				FragmentManager fm = getFragmentManager();
				DialogFragment eventDlgFragment = EventDlgFragment.newInstance(newEvent, true);
				eventDlgFragment.setTargetFragment(self,
						32);
				eventDlgFragment.setShowsDialog(true);
				eventDlgFragment.show(fm, "EventDlgFragment");
			}

			@Override
			public void onSessionSelected(Event session) {
				mPreview.clear();
				PlanningListItem item =
						PlanningListItem.convertEventToPlanningItemList(mContext, session);
				mPreview.add(item);
				// Type 1 must be set before notifying, so onCreateViewHolder builds a session
				// PlanningView for the new item.
				adapterList.setItemViewType(1);
				adapterList.notifyDataSetChanged();
			}

			@Override
			public void onUnitSelected(PlanningUnit unit) {
				mPreview.clear();
				PlanningListItem item =
						PlanningListItem.convertUnitToPlanningItemList(mContext, unit);
				mPreview.add(item);
				// Type 0 makes createPlanningView build a PlanningUnitView.
				adapterList.setItemViewType(0);
				adapterList.notifyDataSetChanged();
			}

			@Override
			public void onUnselect() {
				mPreview.clear();
				// The view type is left as it was; with no items nothing is bound.
				rvPlanningDetail.getAdapter().notifyDataSetChanged();
			}
		});
	}

	private void updateLayoutOrientation(Configuration newConfig) {
		// Phones in portrait stack list and detail vertically; tablets, and phones in landscape,
		// put them side by side.
		Boolean isTablet = ((AppCommons) mContext.getApplicationContext()).isTablet();
		boolean isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;

		if ((!isTablet && isPortrait)) {
			planningListDetailViewContainer.setOrientation(LinearLayout.VERTICAL);
		} else {
			planningListDetailViewContainer.setOrientation(LinearLayout.HORIZONTAL);
		}
	}

	/**
	 * Callbacks for unit cards: saving reloads the unit, writes its planning and refreshes the
	 * card and list title; reload and edit go back through this fragment.
	 */
	private PlanningViewBase.IPlanningCallback getUnitCallback(){
		return new PlanningViewBase.IPlanningCallback<PlanningUnitView>() {
			@Override
			public void notifyChanges(PlanningUnitView view) {}

			@Override
			public Planning notifySave(PlanningUnitView view, List<PlanningSection> sections) {
				Planning planning = null;
				try{
					DaoSession session = ((AppCommons) mContext.getApplicationContext()).getDaoSession();
					// The session is cleared so the following load reads the unit afresh instead
					// of a previously cached object.
					session.clear();
					// The tag is the item id set in onBindViewHolder; the cast needs it to be a
					// Long.
					long unitId = (long)view.getTag();

					// Refrescamos la UD desde la base de datos
					PlanningUnit model = session.getPlanningUnitDao().load(unitId);
					Planning oldPlanning = model.getPlanningSafe(mContext);
					planning = Planning.savePlanningFromPlanningUnit(mContext, model, oldPlanning, view);

					// Only when the old planning was a template does the card's virtual flag
					// follow the new planning's template state.
					if (oldPlanning.isTemplate()){
						view.setVirtual(planning.isTemplate());
					}
					view.setPlanningSections(planning.getPlanningSectionsSafe());
					view.notifyDatasetChanged();

					planningListView.changeUnitTitle(model);

				}catch (Exception e){
					// Any failure shows a warning; the method returns null if it fails before the
					// save returns, otherwise the saved planning.
					CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, null);
					customAlertDialog.showWarningDialog(getString(R.string.alert),
							getString(R.string.planning_error_msg_OnSavePlanning));
				}
				return planning;
			}

			@Override
			public void reload(PlanningUnitView view) {
				// recarga la lista y selecciona la unidad
				PlanningUnit unitSelected = view.getUnit();
				mGroup.resetEventList();
				// getEventsAndPlanningUnits resets both group lists again before loading, then
				// selects this unit.
				getEventsAndPlanningUnits(unitSelected);

			}

			@Override
			public void openPlanningEditor(PlanningUnitView view) {
				DialogFragment planningUnitDlgFragment = PlanningUnitDlgFragment
						.newInstance(view.getUnit());
				// Code 110 brings the edited unit back to onActivityResult.
				planningUnitDlgFragment
						.setTargetFragment(
								PlanningYearListDetailFragment.this.self,
								110);
				planningUnitDlgFragment.setShowsDialog(true);
				planningUnitDlgFragment.show(getFragmentManager(), "PlanningUnitDlgFragment");
			}
		};
	}

	/**
	 * Same flow as the unit callbacks but for session cards: saving also passes the fragment
	 * manager, and editing uses code 112 with isFromGroup.
	 */
	private PlanningViewBase.IPlanningCallback getSessionCallback(){
		return new PlanningViewBase.IPlanningCallback<PlanningView>() {
			@Override
			public void notifyChanges(PlanningView view) {}

			@Override
			public Planning notifySave(PlanningView view, List<PlanningSection> sections) {
				Planning planning = null;
				try{
					DaoSession session = ((AppCommons) mContext.getApplicationContext()).getDaoSession();
					session.clear();
					long eventId = (long)view.getTag();
					Event model = session.getEventDao().load(eventId);
					Planning oldPlanning = model.getPlanningSafe(mContext);
					planning = Planning.savePlanningFromEvent(mContext, model, oldPlanning, view, getFragmentManager());
					if (oldPlanning.getIsTemplate()){
						view.setVirtual(planning.getIsTemplate());
					}
					view.setPlanningSections(planning.getPlanningSectionsSafe());
					view.notifyDatasetChanged();

					// Updates the session's title in the list without a full reload.
					planningListView.changeSessionTitle(model);

				}catch (Exception e){
					CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, null);
					customAlertDialog.showWarningDialog(getString(R.string.alert),
							getString(R.string.planning_error_msg_OnSavePlanning));
				}
				return planning;
			}

			@Override
			public void reload(PlanningView view) {
				// recarga la lista y selecciona la sesión
				Event sessionSelected = view.getSession();
				mGroup.resetEventList();
				getEventsAndPlanningUnits(sessionSelected);
			}

			@Override
			public void openPlanningEditor(PlanningView view) {
				// The edited session comes back through onActivityResult with code 112.
				DialogFragment eventDlgFragment = EventDlgFragment.newInstance(view.getSession(),
						isFromGroup);
				eventDlgFragment
						.setTargetFragment(
								PlanningYearListDetailFragment.this.self,
								112);
				eventDlgFragment.setShowsDialog(true);
				eventDlgFragment.show(getFragmentManager(), "EventDlgFragment");

			}
		};
	}

	/**
	 * Adapter for the detail RecyclerView; every item shares one view type chosen through
	 * setItemViewType before notifying.
	 */
	public static class PlanningListAdapter<T extends PlanningListItem> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		static class PlanningViewHolder extends RecyclerView.ViewHolder {
			PlanningViewHolder(View v) {
				super(v);
			}

		}

		private List<T> mPreviews;
		/**
		 * -1 until the first selection; with -1 createPlanningView builds a PlanningView and
		 * onBindViewHolder attaches no callback.
		 */
		private int viewType = -1;
		private final Context context;
		private final Fragment fragment;
		private final PlanningViewBase.IPlanningCallback unitCallback;
		private final PlanningViewBase.IPlanningCallback sessionCallback;
		private final boolean isReadOnly;
		private final LoginAndLicenseManager licenseManager;
		private final boolean showFollowingUp;
		private final int paddingBottom;

		public PlanningListAdapter(Context context, Fragment fragment, List<T> previews,
								   PlanningViewBase.IPlanningCallback  unitCallback,
								   PlanningViewBase.IPlanningCallback  sessionCallback,
								   boolean isReadOnly) {
			this.mPreviews = previews;
			this.context = context;
			this.fragment = fragment;
			this.unitCallback = unitCallback;
			this.sessionCallback = sessionCallback;
			this.isReadOnly = isReadOnly;
			this.licenseManager = LoginAndLicenseManager.getInstance();

			DaoSession session = ((AppCommons) context.getApplicationContext()).getDaoSession();
			// Read once when the adapter is built; a later settings change only shows up with a
			// new adapter.
			this.showFollowingUp = "true".equals(Settings.getShowFollowUpPlanningSections(session).getValue());
			this.paddingBottom = (int) context.getResources().getDimension(R.dimen.material_component_cards_supporting_text_bottom_padding);

		}


		@Override
		public int getItemCount() {
			return mPreviews.size();
		}

		@Override
		public int getItemViewType(int position) {
			// Returns the same type for every position, so all items use one kind of card.
			return this.viewType;
		}

		/**
		 * Establece el tipo de vista que se utilizará. UNIT o SESSION
		 *
		 * @param viewType tipo de la vista
		 */
		public void setItemViewType(int viewType) {
			this.viewType = viewType;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// The viewType argument is not used; createPlanningView reads the field, which
			// getItemViewType also returns.
			PlanningViewBase planningView = createPlanningView();
			return new PlanningViewHolder(planningView);
		}

		private void onBindUnitViewHolder(RecyclerView.ViewHolder holder) {
			PlanningViewBase planningView = (PlanningViewBase)holder.itemView;
			planningView.setPlanningCallback(unitCallback);
		}

		private void onBindEventViewHolder(RecyclerView.ViewHolder holder) {
			PlanningViewBase planningView = (PlanningViewBase)holder.itemView;
			planningView.setPlanningCallback(sessionCallback);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			T item = mPreviews.get(position);

			PlanningViewBase planningView = (PlanningViewBase)holder.itemView;
			planningView.setGroupColor(item.getItemGroupColor());
			planningView.setGroupName(item.getItemGroupName());
			planningView.setPlus(licenseManager.hasPlusAccess());
			planningView.setStarter(licenseManager.userIsStarter());
			planningView.setOpen(true);
			planningView.setEventDate(item.getItemEventDate());
			planningView.setShowFollowings(showFollowingUp);
			planningView.setPlanningUnit(item.getItemPlanningUnit());
			planningView.setVirtual(item.getItemIsTemplate());
			planningView.setTitle(item.getItemTitle());
			planningView.setEditable(!isReadOnly);
			planningView.setPlanningSections(item.getItemPlanningSections());
			planningView.setProjectLinked(item.getItemProjectId());
			planningView.notifyDatasetChanged();
			// The tag is the id that notifySave reads back to load the unit or event from the DAO.
			planningView.setTag(item.getItemId());

			// 0: unidad didáctica, 1: sesión
			if (viewType == 0) {
				// Type 0 attaches the unit callbacks and type 1 the session callbacks.
				onBindUnitViewHolder(holder);
			} else if (viewType == 1) {
				onBindEventViewHolder(holder);
			}

			planningView.setReadOnly(isReadOnly);
		}

		/**
		 * Builds a PlanningView unless the type is 0, so types 1 and -1 both get a session card.
		 */
		private PlanningViewBase createPlanningView() {
			PlanningViewBase planningViewBase = new PlanningView(context, null);
			if (viewType == 0) {
				planningViewBase = new PlanningUnitView(context, null);
			}

			FragmentManager fragmentManager = fragment.getFragmentManager();
			// The card gets the owning fragment's manager and activity so it can open its own
			// dialogs.
			planningViewBase.bindView(fragmentManager, fragment, fragment.getActivity());
			planningViewBase.setPlus(licenseManager.hasPlusAccess());
			planningViewBase.setStarter(licenseManager.userIsStarter());
			planningViewBase.setShowFollowings(showFollowingUp);
			// Only bottom padding is added, taken from the cards' supporting-text dimension.
			planningViewBase.setPadding(0,0,0, this.paddingBottom);
			return planningViewBase;
		}
	}
}
