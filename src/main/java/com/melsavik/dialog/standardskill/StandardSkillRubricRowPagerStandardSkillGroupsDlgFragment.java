/*
 * Lists one kind of group (key skill groups, standard groups or specific skill groups) as a
 * RecyclerView of folder headers and group rows, and marks each entry that was already chosen.
 * newInstance stores the kind and the prior choice in the arguments, and onCreate reads them back
 * into type and allSubItemsBefore. onCreateView binds the views and DAOs. onStart then calls
 * reload, which runs an async task that queries the groups, builds items, folderItems and the
 * folder map, and installs a new FolderListAdapter. Clicking a group row passes that group to
 * collectionInterface, and getStandardSkillItemSelected collects the selected entries of every
 * loaded group.
 */
package com.melsavik.dialog.standardskill;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.adapter.FolderListAdapter;
import com.melsavik.adapter.StandardSkillGroupItem;
import com.melsavik.adapter.StandardSkillItem;
import com.melsavik.additio.R;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.FolderItem;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.SerializableContainer;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Folder;
import com.melsavik.model.Skill;
import com.melsavik.model.SkillGroup;
import com.melsavik.model.SkillGroupDao;
import com.melsavik.model.Standard;
import com.melsavik.model.StandardGroup;
import com.melsavik.model.StandardGroupDao;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;

import de.greenrobot.dao.query.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandardSkillRubricRowPagerStandardSkillGroupsDlgFragment extends AdditioFragment {

	// Tags
	static final String TAG_TYPE = "tag_type";
	static final String TAG_ITEMS = "tag_items";

	/**
	 * Picks what reload loads and which labels initializeViews shows: 0 loads key skill groups, 1
	 * standard groups, 2 specific skill groups.
	 */
	private int type;
	@BindView(R.id.tv_standard_skill_selector_label) TypefaceTextView txtInfoLabel;
	@BindView(R.id.txt_no_standard_skill_items) TypefaceTextView txtNoItems;
	/**
	 * Alias for the fragment, used inside anonymous classes where this would mean the inner
	 * object.
	 */
	private StandardSkillRubricRowPagerStandardSkillGroupsDlgFragment self = this;
	/**
	 * Group items from the latest load; cleared in onPreExecute and refilled in onPostExecute,
	 * then read by click listeners and getStandardSkillItemSelected.
	 */
	private ArrayList<StandardSkillGroupItem> items = new ArrayList<>();
	/**
	 * Entries chosen before this page opened; belongsTo matches them by id to preselect rows and
	 * carry over their weight.
	 */
	private ArrayList<StandardSkillItem> allSubItemsBefore = new ArrayList<>();
	/**
	 * Top-level rows: folder headers sorted by folder position, followed by groups that sit in no
	 * folder.
	 */
	private ArrayList<FolderItem> folderItems = new ArrayList<>();
	/**
	 * Rows of the groups inside each folder, keyed by the folder's header.
	 */
	private Map<Folder, ArrayList<FolderItem>> mapStandardSkillGroupFolded = new HashMap<>();
	@BindView(R.id.rv_folder_list_items) RecyclerView folderListView;
	private FolderListAdapter folderListAdapter;
	private Context mContext;
	/**
	 * Must be set before a group with entries is clicked, because clickListener calls it directly.
	 */
	private StandardSkillGroupDlgFragment.StandardSkillGroupItemInterface collectionInterface;
	private StandardGroupDao mStandardGroupDao;
	private SkillGroupDao mSkillGroupDao;

	private LoginAndLicenseManager loginManager;

	/**
	 * The list is wrapped in a SerializableContainer so it can travel in the Bundle through
	 * putSerializable.
	 */
	public static StandardSkillRubricRowPagerStandardSkillGroupsDlgFragment newInstance(int type,
			List<StandardSkillItem> items) {

		StandardSkillRubricRowPagerStandardSkillGroupsDlgFragment fragment = new StandardSkillRubricRowPagerStandardSkillGroupsDlgFragment();
		Bundle args = new Bundle();
		args.putInt(TAG_TYPE, type);
		args.putSerializable(TAG_ITEMS, new SerializableContainer<>(items));
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Without TAG_TYPE, type stays 0, so the key skill list is shown.
		if (getArguments() != null && getArguments().containsKey(TAG_TYPE)) {

			setType(getArguments().getInt(TAG_TYPE));
		}

		if (getArguments() != null && getArguments().containsKey(TAG_ITEMS)) {

			// A null container leaves allSubItemsBefore empty, so no row starts selected.
			final SerializableContainer<StandardSkillItem> container = (SerializableContainer) getArguments().getSerializable(TAG_ITEMS);

			if (container != null) {
				// Cleared first so that running onCreate again cannot add the prior items twice.
				allSubItemsBefore.clear();
				allSubItemsBefore.addAll(container.getItems());
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The DAO session comes from the application object, which must be an AppCommons for the
		// cast to succeed.
		mContext = getActivity().getApplicationContext();
		final View view = inflater.inflate(R.layout.pager_standardskill_standardskill_group_list, container, false);
		ButterKnife.bind(self, view);
		loginManager = LoginAndLicenseManager.getInstance();
		DaoSession daoSession = ((AppCommons) mContext.getApplicationContext()).getDaoSession();
		mStandardGroupDao = daoSession.getStandardGroupDao();
		mSkillGroupDao = daoSession.getSkillGroupDao();

		// Needs the views bound and mContext set by the lines above.
		initializeViews();

		return view;
	}

	@Override
	public void onStart() {

		super.onStart();
		// Loads only while no groups are held, so selections made since the last load survive a
		// restart; preselection comes only from allSubItemsBefore.
		if (items.isEmpty()) {
			reload();
		} else {
			txtNoItems.setVisibility(View.GONE);
		}
	}

	public int getType() {
		return type;
	}

	public void setType(final int type) {
		this.type = type;
	}

	public StandardSkillGroupDlgFragment.StandardSkillGroupItemInterface getCollectionInterface() {
		return collectionInterface;
	}

	public void setCollectionInterface(final StandardSkillGroupDlgFragment.StandardSkillGroupItemInterface collectionInterface) {
		this.collectionInterface = collectionInterface;
	}

	/**
	 * Rebuilds the adapter from the current folderItems and folder map; the loaders call it after
	 * clearing both, to show an empty list.
	 */
	public void refresh() {

		folderListAdapter = new FolderListAdapter(folderItems, mapStandardSkillGroupFolded, this);
		folderListView.setAdapter(folderListAdapter);
	}

	/**
	 * Builds a new list of every entry whose selected flag is TRUE, in group order; a null flag
	 * counts as unselected. For example, groups [A selected, B] and [C selected] give [A, C].
	 */
	public List<StandardSkillItem> getStandardSkillItemSelected() {

		final List<StandardSkillItem> items = new ArrayList<StandardSkillItem>();

		for (final StandardSkillGroupItem item : this.items) {
			items.addAll(Collections2.filter(item.getStandardSkillItemList(), new Predicate<StandardSkillItem>() {

				@Override
				public boolean apply(StandardSkillItem input) {

					return input.getSelected() != null && input.getSelected();
				}
			}));
		}

		return items;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<StandardSkillItem> getStandardSkillItemSelectedBefore() {

		return self.allSubItemsBefore;
	}

	/**
	 * A type outside 0 to 2 loads nothing, so the list stays empty and no empty message is shown.
	 */
	private void reload() {

		switch (type) {
			case 0:
				loadSkillGroupList(Constants.TYPE_KEY_SKILL);
				break;
			case 1:
				loadStandardGroupList();
				break;
			case 2:
				loadSkillGroupList(Constants.TYPE_SPECIFIC_SKILL);
				break;
		}
	}

	/**
	 * Returns the first prior entry whose id equals the skill's id, or null. Prior entries with a
	 * null id never match.
	 */
	private StandardSkillItem belongsTo(final Skill skill) {

		final Optional<StandardSkillItem> optional = Iterables.tryFind(allSubItemsBefore,
				new Predicate<StandardSkillItem>() {

					@Override
					public boolean apply(StandardSkillItem input) {

						return input.getId() != null && input.getId().equals(skill.getId());
					}
				});

		return optional.isPresent() ? optional.get() : null;
	}

	/**
	 * Same lookup as the Skill overload, keyed on the standard's id.
	 */
	private StandardSkillItem belongsTo(final Standard standard) {

		final Optional<StandardSkillItem> optional = Iterables.tryFind(allSubItemsBefore,
				new Predicate<StandardSkillItem>() {

					@Override
					public boolean apply(StandardSkillItem input) {

						return input.getId() != null && input.getId().equals(standard.getId());
					}
				});

		return optional.isPresent() ? optional.get() : null;

	}

	private void initializeViews() {

		folderListAdapter = new FolderListAdapter(folderItems, mapStandardSkillGroupFolded, this);
		// Change animations are turned off so that updating a row redraws it in place instead of
		// cross-fading it.
		SimpleItemAnimator itemAnimator = (SimpleItemAnimator) folderListView.getItemAnimator();
		itemAnimator.setSupportsChangeAnimations(false);
		folderListView.setLayoutManager(new LinearLayoutManager(mContext) {

			@Override
			public boolean canScrollVertically() {

				return true;
			}
		});
		folderListView.setAdapter(folderListAdapter);
		folderListView.setHasFixedSize(false);

		// Sets the header label and the empty-state text for the kind of list; any other type
		// leaves both as laid out.
		switch (self.getType()) {
			case 0:

				txtInfoLabel.setText(mContext.getString(R.string.selectModal_selectSkills));
				txtNoItems.setText(getString(R.string.selectModal_selectSkills_emptyMessage_apps));
				break;
			case 1:

				txtInfoLabel.setText(mContext.getString(R.string.selectModal_selectStandards));
				txtNoItems.setText(getString(R.string.selectModal_selectStandards_emptyMessage_apps));
				break;
			case 2:

				txtInfoLabel.setText(mContext.getString(R.string.selectModal_selectSpecificSkills));
				txtNoItems.setText(getString(R.string.selectModal_selectSpecificSkills_emptyMessage_apps));
				break;
		}
	}

	/**
	 * Looks the group up again by id in items at click time, so the click acts on the latest load.
	 * Groups that are missing or have no entries ignore the click.
	 */
	private Runnable clickListener(final StandardSkillGroupItem item) {

		return new Runnable() {

			@Override
			public void run() {

				StandardSkillGroupItem standardSkillGroupItem = StandardSkillGroupItem.getById(items, item.getId());

				if (standardSkillGroupItem != null && standardSkillGroupItem.getStandardSkillItemList().size() > 0) {
					collectionInterface.onStandardSkillGroupItemClick(standardSkillGroupItem);
				}
			}
		};
	}

	/**
	 * Only groups with Role 0 are loaded; Guid breaks ties in Position, so the order is stable
	 * between loads.
	 */
	private List<StandardGroup> loadStandardGroupsByType() {

		final Query<StandardGroup> query = mStandardGroupDao.queryBuilder()
				.where(StandardGroupDao.Properties.Role.eq(0))
				.orderAsc(StandardGroupDao.Properties.Position, StandardGroupDao.Properties.Guid).build();

		return new ArrayList<StandardGroup>(query.list());
	}

	/**
	 * Same as the standard query, restricted further to skill groups of the given type.
	 */
	private List<SkillGroup> loadSkillGroupsByType(int type) {

		final Query<SkillGroup> query = mSkillGroupDao.queryBuilder()
				.where(SkillGroupDao.Properties.Role.eq(0),
						SkillGroupDao.Properties.Type.eq(type))
				.orderAsc(SkillGroupDao.Properties.Position, SkillGroupDao.Properties.Guid).build();

		return new ArrayList<SkillGroup>(query.list());
	}

	/**
	 * doInBackground only runs the query and defines converter. onPostExecute applies converter
	 * through StandardSkillGroupItem.convertItem and rebuilds the rows.
	 */
	private void loadStandardGroupList() {
		final AdditioAsyncTask task = new AdditioAsyncTask() {

			private ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
			private List<StandardGroup> standardGroupList;
			private StandardSkillGroupItem.ItemBuilder<StandardGroup> converter;
			Boolean mSavedWithoutErrors = true;

			@Override
			public void onPreExecute() {

				progressDialog.setMessage(getString(R.string.loading));
				progressDialog.show();
				// Emptied at once, so a click during loading finds no group and does nothing.
				items.clear();
			}

			@Override
			public void doInBackground() {

				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

				try {
					standardGroupList = loadStandardGroupsByType();
					converter = new StandardSkillGroupItem.ItemBuilder<StandardGroup>() {

						@Override
						public StandardSkillGroupItem convertItem(StandardGroup object) {

							final StandardSkillGroupItem item = new StandardSkillGroupItem();
							item.setId(object.getId());
							item.setTitle(object.getName());
							item.setDescription(object.getDescription());

							List<Standard> standards = object.getStandardList();

							// Sorts the group's standards in place by position; for positions 3
							// and 1, 3 - 1 = 2 puts the standard at position 1 first.
							Collections.sort(standards, new Comparator<Standard>() {

								@Override
								public int compare(Standard lhs, Standard rhs) {

									return lhs.getPosition() - rhs.getPosition();
								}
							});

							item.setModel(new ArrayList<StandardSkillItem>(StandardSkillItem.convertItems(
									standards, false, new StandardSkillItem.ItemBuilder<Standard>() {

										@Override
										public StandardSkillItem convertItem(Standard object, boolean subItem) {

											final StandardSkillItem item = new StandardSkillItem();
											item.setId(object.getId());
											item.setTitle(object.getCode());
											item.setDescription(object.getDescription());
											item.setColor(null);
											// A standard chosen before stays selected and keeps
											// its weight; any other standard starts unselected
											// with weight "1".
											StandardSkillItem alreadySelected = self.belongsTo(object);

											if (alreadySelected != null) {
												item.setWeight(alreadySelected.getWeight());
												item.setSelected(true);
											} else {
												item.setSelected(false);
												item.setWeight("1");
											}

											return item;
										}
									})));

							return item;
						}
					};
				} catch (final Exception e) {
					e.printStackTrace();
					// Any failure empties the list, dismisses the dialog and shows an error.
					mSavedWithoutErrors = false;
				}
			}

			@Override
			public void onPostExecute() {

				if (mSavedWithoutErrors) {
					// An empty result clears the previous folder items and shows the empty
					// message.
					if (standardGroupList.size() > 0) {
						txtNoItems.setVisibility(View.GONE);
						items.clear();
						folderItems.clear();
						mapStandardSkillGroupFolded.clear();

						final ArrayList<FolderItem> subItems = new ArrayList<FolderItem>();
						for (final StandardGroup standardGroup : standardGroupList) {
							final Folder folder = standardGroup.getFolder();
							final StandardSkillGroupItem item = StandardSkillGroupItem.convertItem(standardGroup,
									converter);
							items.add(item);
							// Each group row gets its own click listener, bound to the group's id.
							final FolderItem folderItem = new FolderItem(4, item);
							folderItem.setOnClickListener(clickListener(item));

							if (folder != null) {
								final FolderItem folderHeaderItem = new FolderItem(-1, folder);

								// A folder's header is added only when that folder first appears;
								// later groups in the same folder join its list under the same map
								// key.
								if (mapStandardSkillGroupFolded.containsKey(folder)) {
									mapStandardSkillGroupFolded.get(folder).add(folderItem);
								} else {
									folderItems.add(folderHeaderItem);
									final ArrayList<FolderItem> items = new ArrayList<FolderItem>();
									items.add(folderItem);
									mapStandardSkillGroupFolded.put(folder, items);
								}
							} else {
								subItems.add(folderItem);
							}
						}

						// folder headers ordered by folder position
						Collections.sort(folderItems, new Comparator<FolderItem>() {

							@Override
							public int compare(FolderItem lhs, FolderItem rhs) {

								if (lhs.type == -1 && rhs.type == -1) {

									final Folder folderlhs = (Folder) lhs.object;
									final Folder folderrhs = (Folder) rhs.object;

									if (folderlhs.getPosition() > folderrhs.getPosition()) {
										return 1;
									} else if (folderlhs.getPosition().equals(folderrhs.getPosition())) {
										return 0;
									} else {
										return -1;
									}
								} else {
									return 0;
								}
							}
						});
						// Groups without a folder come after all headers, in query order.
						folderItems.addAll(subItems);

						folderListAdapter = new FolderListAdapter(folderItems, mapStandardSkillGroupFolded, self);
						folderListView.setAdapter(folderListAdapter);
					} else {
						// Clears the rows of an earlier load before the empty adapter is
						// installed.
						folderItems.clear();
						mapStandardSkillGroupFolded.clear();
						refresh();
						txtNoItems.setVisibility(View.VISIBLE);
					}
				} else {
					folderItems.clear();
					mapStandardSkillGroupFolded.clear();
					refresh();
					// The lists are cleared before the warning, so no rows from an earlier load
					// stay on screen.
					new CustomAlertDialog(self, null).showWarningDialog(getString(R.string.alert), getString(R.string.unknown_error));
				}

				// The dialog is dismissed on every path: success, empty result or failure.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		};

		task.execute();

		if (!task.isShutdown()) {
			task.shutdown();
		}
	}

	/**
	 * Works like loadStandardGroupList, but skill entries also carry a colour, and starter users
	 * see no folders.
	 */
	private void loadSkillGroupList(final int skillGroupType) {
		final AdditioAsyncTask task = new AdditioAsyncTask() {

			private ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
			private List<SkillGroup> skillGroupList;
			private StandardSkillGroupItem.ItemBuilder<SkillGroup> converter;
			Boolean mSavedWithoutErrors = true;

			@Override
			public void onPreExecute() {

				progressDialog.setMessage(getString(R.string.loading));
				progressDialog.show();
				items.clear();
			}

			@Override
			public void doInBackground() {

				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

				try {
					skillGroupList = loadSkillGroupsByType(skillGroupType);
					converter = new StandardSkillGroupItem.ItemBuilder<SkillGroup>() {

						@Override
						public StandardSkillGroupItem convertItem(SkillGroup object) {

							final StandardSkillGroupItem item = new StandardSkillGroupItem();
							item.setId(object.getId());
							item.setTitle(object.getName());
							item.setDescription(object.getDescription());
							List<Skill> skills = object.getSkillList();
							Collections.sort(skills, new Comparator<Skill>() {

								@Override
								public int compare(Skill lhs, Skill rhs) {

									return lhs.getPosition() - rhs.getPosition();
								}
							});
							item.setModel(new ArrayList<StandardSkillItem>(StandardSkillItem.convertItems(skills,
									false, new StandardSkillItem.ItemBuilder<Skill>() {

										@Override
										public StandardSkillItem convertItem(Skill object, boolean subItem) {

											final StandardSkillItem item = new StandardSkillItem();
											item.setId(object.getId());
											// Skill rows show the acronym, while standard rows
											// show the code.
											item.setTitle(object.getAcronym());
											item.setDescription(object.getDescription());
											// parseColor throws on a malformed or null colour
											// string, which leaves the entry without a colour.
											try {
												item.setColor(Color.parseColor(object.getColorHEX()));
											} catch (final RuntimeException e) {
												item.setColor(null);
											}
											StandardSkillItem alreadySelected = self.belongsTo(object);

											if (alreadySelected != null) {
												item.setWeight(alreadySelected.getWeight());
												item.setSelected(true);
											} else {
												item.setSelected(false);
												item.setWeight("1");
											}

											return item;
										}
									})));

							return item;
						}
					};
				} catch (final Exception e) {
					e.printStackTrace();
					mSavedWithoutErrors = false;
				}
			}

			@Override
			public void onPostExecute() {

				if (mSavedWithoutErrors) {
					if (skillGroupList.size() > 0) {
						txtNoItems.setVisibility(View.GONE);
						items.clear();
						folderItems.clear();
						mapStandardSkillGroupFolded.clear();

						final ArrayList<FolderItem> subItems = new ArrayList<FolderItem>();
						for (final SkillGroup skillGroup : skillGroupList) {
							final Folder folder = skillGroup.getFolder();
							final StandardSkillGroupItem item = StandardSkillGroupItem.convertItem(skillGroup,
									converter);
							items.add(item);
							final FolderItem folderItem = new FolderItem(3, item);
							folderItem.setOnClickListener(clickListener(item));

							if (folder != null) {
								// do not show folders for starter users
								if (loginManager.userIsStarter()) {
									subItems.add(folderItem);
								} else {
									final FolderItem folderHeaderItem = new FolderItem(-1, folder);

									if (mapStandardSkillGroupFolded.containsKey(folder)) {
										mapStandardSkillGroupFolded.get(folder).add(folderItem);
									} else {
										folderItems.add(folderHeaderItem);
										final ArrayList<FolderItem> items = new ArrayList<FolderItem>();
										items.add(folderItem);
										mapStandardSkillGroupFolded.put(folder, items);
									}
								}
							} else {
								subItems.add(folderItem);
							}
						}

						// folder headers ordered by folder position
						Collections.sort(folderItems, new Comparator<FolderItem>() {

							@Override
							public int compare(FolderItem lhs, FolderItem rhs) {

								if (lhs.type == -1 && rhs.type == -1) {

									final Folder folderlhs = (Folder) lhs.object;
									final Folder folderrhs = (Folder) rhs.object;

									if (folderlhs.getPosition() > folderrhs.getPosition()) {
										return 1;
									} else if (folderlhs.getPosition().equals(folderrhs.getPosition())) {
										return 0;
									} else {
										return -1;
									}
								} else {
									return 0;
								}
							}
						});

						// Unfoldered groups, and for starters every group, follow the sorted
						// headers in query order.
						folderItems.addAll(subItems);

						folderListAdapter = new FolderListAdapter(folderItems, mapStandardSkillGroupFolded, self);
						folderListView.setAdapter(folderListAdapter);
					} else {
						folderItems.clear();
						mapStandardSkillGroupFolded.clear();
						refresh();
						txtNoItems.setVisibility(View.VISIBLE);
					}
				} else {
					folderItems.clear();
					mapStandardSkillGroupFolded.clear();
					refresh();
					new CustomAlertDialog(self, null).showWarningDialog(getString(R.string.alert), getString(R.string.unknown_error));
				}

				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		};

		task.execute();

		if (!task.isShutdown()) {
			task.shutdown();
		}
	}
}
