/*
 * Base dialog fragment that lets the user pick elements of a Shareable type from a checkbox list
 * and turns the chosen ones into JSON. onCreateView starts a background load through
 * fetchElementsToExport. On success the results fill both elements and their list rows in items,
 * which the adapter shows. The select-all checkbox and each row checkbox keep the rows' selected
 * flags and the select-all state in step. onSaveByType matches selected rows back to elements by
 * id, asks each element for its share map, and returns the Gson JSON, or null after a warning when
 * nothing is selected.
 */
package com.melsavik.dialog.share;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;

import com.melsavik.adapter.GenericListAdapter;
import com.melsavik.adapter.GenericListItem;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.model.NonUTCDate;
import com.melsavik.synchronization.Shareable;
import com.melsavik.synchronization.SynchronizationManager;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public abstract class SharedStructureExporterDlgFragment<T extends Shareable> extends ShareStructureDlgFragment {

	/**
	 * UI Components
	 */
	
	@BindView(R.id.txt_no_share_structure_items)
	TypefaceTextView mTxtNoItems;
	
	@BindView(R.id.txt_select_label)
	TypefaceTextView mTxtSelectLabel;
	
	@BindView(R.id.txt_select_all)
	TypefaceTextView mTxtSelectAll;
	
	@BindView(R.id.cb_select_all)
	CheckBox mCbSelectAll;
	
	@BindView(R.id.lv_share_structure_items)
	ListView mListViewItemsToShare;
	
	/**
	 * Reference to this fragment, passed to the warning dialog and used to reach the activity when
	 * building the adapter.
	 */
	private SharedStructureExporterDlgFragment self = this;
	
	/**
	 * Loaded domain objects; on save the rows in items are matched back to these by id. They are
	 * replaced only after a successful load.
	 */
	private ArrayList<T> elements = new ArrayList<>();
	
	/**
	 * Rows shown by the adapter; each row's selected flag decides whether its element is exported.
	 */
	private ArrayList<GenericListItem> items = new ArrayList<GenericListItem>();

	private GenericListAdapter mAdapterItemsToShare;

	private Gson gson;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One Gson instance serves both parseForShare and the final toJson: snake_case field
		// names, custom Date, NonUTCDate and Boolean serializers, and the exclusion rules of
		// RelationsExclusionStrategy.
		GsonBuilder builder = new GsonBuilder()
				.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
				.registerTypeAdapter(Date.class, new SynchronizationManager.DateSerializer())
				.registerTypeAdapter(NonUTCDate.class, new SynchronizationManager.NonUTCDateSerializer())
				.registerTypeAdapter(Boolean.class, new SynchronizationManager.BooleanSerializer())
				.setExclusionStrategies(new SynchronizationManager.RelationsExclusionStrategy());
		gson = builder.create();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Loading runs asynchronously, so the list stays empty until onPostExecute fills it.
		loadItemsList();
		return view;
	}

	/**
     * Add the specific layout to inflate in the super implementation
     *
     * @param parentView
     */
	@Override
	protected void onBindViewByType(final ViewGroup parentView) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		View specificTypeView = inflater.inflate(R.layout.dlgfragment_share_structure_items, null);
		parentView.addView(specificTypeView);
	}

	/**
     * Set the colors to the views specific to this type of dialog
     */
	@Override
	protected void setColorToViewsByType() {
		// Set the color to the common views of the parent dialog
		int type_color = ContextCompat.getColor(mContext, R.color.additio_red);
		super.setColorToViews(type_color);

		mTxtSelectAll.setTextColor(type_color);

		// mutate() gives this checkbox its own drawable state, so the MULTIPLY tint does not
		// change other views that share the same drawable.
		Drawable drawable = mCbSelectAll.getBackground();
		if (drawable != null) {
			drawable.mutate().setColorFilter(type_color, PorterDuff.Mode.MULTIPLY);
		}
	}

	/**** ITEMS SPECIFIC ****/
	protected abstract String getItemsLabel();
	protected abstract String getNoItemsLabel();
	protected abstract String getAlertMessage();
	protected abstract List<T> fetchElementsToExport();

	/**
	 * Builds a list row from each loaded element; the row ids must equal the element ids, since
	 * saving and the row checkbox listener both match by id.
	 */
	protected abstract GenericListItem.ItemBuilder<T> getItemConverterFromElement();
	
	@Override
	protected String onSaveByType() {
		String jsonToSave = null;

		// When nothing is selected the method returns null after showing the warning.
		if (!hasSelectedItems()) {
			// nothing selected: notify the user.
			String text = getAlertMessage();
			new CustomAlertDialog(self, null).showWarningDialog(getString(R.string.alert), text);
		} else {
			// prepare items to export
			final Collection<Long> itemsToExport = Collections2.transform(getSelectedItems(), new Function<GenericListItem, Long>() {
				@Override
				public Long apply(GenericListItem item) {
					return item.getId();
				}
			});

			// filter the items selected
			List<T> itemsSelected = new ArrayList<T>(Collections2.filter(elements, new Predicate<T>() {
				@Override
				public boolean apply(T element) {
					return itemsToExport.contains(element.getId());
				}
			}));
			
			// The cast holds because itemsSelected was created as an ArrayList just above.
			List<Map<String, Object>> elementsJson = prepareElementsForExport((ArrayList<T>) itemsSelected);
			// The result is a JSON array with one object per selected element.
			jsonToSave = gson.toJson(elementsJson);
		}
		
		return jsonToSave;
	}

	@Override
	protected void initializeViewsByType(Bundle savedInstanceState) {

		/* BIND ITEMS UI */
		// set labels
		String itemsLabel = getItemsLabel();
		mTxtSelectLabel.setText(itemsLabel);
		
		String noItemsLabel = getNoItemsLabel();
		mTxtNoItems.setText(noItemsLabel);
		
		// populate list adapter
		mAdapterItemsToShare = new GenericListAdapter(self.getActivity(), items, true);
		mListViewItemsToShare.setAdapter(mAdapterItemsToShare);
		mAdapterItemsToShare.setCheckBoxOnCheckedChangeListener(listCheckBoxesOnCheckedChangeListener);
		
		// select all checkbox callback
		mCbSelectAll.setOnCheckedChangeListener(null);
		mCbSelectAll.setChecked(false);
		mCbSelectAll.setOnCheckedChangeListener(cbSelectAllListener);
		
		mListViewItemsToShare.setOnItemClickListener(lvOnItemClickListenerItemToShare);
	}

	
	// Listeners
	private CompoundButton.OnCheckedChangeListener cbSelectAllListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Every row takes the box's state, then the list redraws once, so unchecking the box
			// also deselects all rows.
			for (GenericListItem listItem : items) {
				if (listItem.getSelected() != isChecked)
					listItem.setSelected(isChecked);
			}
			mAdapterItemsToShare.notifyDataSetChanged();
		}
	};
	
	private AdapterView.OnItemClickListener lvOnItemClickListenerItemToShare = new AdapterView.OnItemClickListener() {
		@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) { /* do nothing */ }
	};
	
	private CompoundButton.OnCheckedChangeListener listCheckBoxesOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean value) {
			// The row checkbox's tag must hold its item id as a Long, or the cast and unboxing
			// fail.
			final long itemId = (Long) buttonView.getTag();
			Optional<GenericListItem> optionalItem = Iterables.tryFind(items, new Predicate<GenericListItem>() {
				@Override
				public boolean apply(GenericListItem input) {
					return input.getId().longValue() == itemId;
				}
			});
			
			if (optionalItem.isPresent()) {
				optionalItem.get().setSelected(value);
				
				// Select-all is checked only when every row is selected. For example, 3 of 3
				// selected gives true and 2 of 3 gives false.
				boolean isTotal = (Collections2.filter(items, new Predicate<GenericListItem>() {
					@Override
					public boolean apply(@Nullable GenericListItem input) {
						return input.getSelected();
					}
				}).size() == items.size());
				
				// Detaching the listener around setChecked keeps this sync from running
				// cbSelectAllListener, which would overwrite every row's selection.
				mCbSelectAll.setOnCheckedChangeListener(null);
				mCbSelectAll.setChecked(isTotal);
				mCbSelectAll.setOnCheckedChangeListener(cbSelectAllListener);
			}
		}
	};

	/**** UTIL ****/
	private List<Map<String,Object>> prepareElementsForExport(final ArrayList<T> elements) {
		List<Map<String,Object>> jsonElements = new ArrayList<>();
		for (T exportable : elements) {
			// Each element converts itself with the fragment's configured Gson.
			Map<String,Object> jsonElement = exportable.parseForShare(gson, null);
			jsonElements.add(jsonElement);
		}
		return jsonElements;
	}

	private Boolean hasSelectedItems() {
		// Filters all rows on each call; true when at least one row is selected.
		return getSelectedItems().size() > 0;
	}

	private Collection<GenericListItem> getSelectedItems() {
		// Returns a live filtered view of items, not a copy, so it reflects later selection
		// changes.
		return Collections2.filter(items, new Predicate<GenericListItem>() {
			@Override
			public boolean apply(GenericListItem input) {
				return input.getSelected();
			}});
	}

	private void loadItemsList() {
		AdditioAsyncTask asyncTaskLoad = new AdditioAsyncTask() {
			// The progress dialog is dismissed in onPostExecute whether or not the load succeeded.
			private ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
			private ArrayList<T> tmpElements = new ArrayList<>();
			Boolean mSavedWithoutErrors = true;

			@Override
			public void onPreExecute() {
				progressDialog.setMessage(getString(R.string.loading));
				progressDialog.show();
			}

			@Override
			public void doInBackground() {
				try {
					Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
					// Results go to tmpElements first, so the shown lists are only touched later
					// on the UI side. Any exception just marks the load as failed.
					tmpElements.addAll(fetchElementsToExport());
				} catch (Exception e) {
					mSavedWithoutErrors = false;
				}
			}

			@Override
			public void onPostExecute() {
				// On failure, elements and items keep their previous contents (empty on the first
				// load) and only the progress dialog is closed.
				if (mSavedWithoutErrors) {
					// convert
					GenericListItem.ItemBuilder<T> itemConverterFromElement = getItemConverterFromElement();
					ArrayList<GenericListItem> itemListTmp = GenericListItem.convertItems(tmpElements, false, itemConverterFromElement);
					
					// populate lists
					elements.clear();
					elements.addAll(tmpElements);
					
					items.clear();
					items.addAll(itemListTmp);
					mAdapterItemsToShare.notifyDataSetChanged();
				}

				if (progressDialog.isShowing())
					progressDialog.dismiss();
			}
		};
		asyncTaskLoad.execute();

		if (!asyncTaskLoad.isShutdown())
			asyncTaskLoad.shutdown();
	}
	
}
