/*
 * Base fragment for editing a note: it loads the Note and lock flags from the fragment arguments,
 * then binds a rich-text editor with a formatting toolbar, label chips, and folder and file
 * controls. Save, cancel, delete and the group, student, resource and session pickers are handed
 * to an AnnotationsEditorCallback set by the host. refresh is the central routine: it recomputes
 * read-only mode from the note's group role, re-runs initializeView to rebuild the listeners, then
 * colours and shows or hides controls from the note's state. Saving runs checkIfTitleIsEmpty, then
 * updateModelFromView, then the callback, and passes label merging along as a runnable. The
 * listeners read the shared isReadOnly, fontSize, selectedFolder and mGroup fields at click time.
 */
package com.melsavik.additio;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.AdditioLabelsTextView;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.custom.RichEditor;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.dialog.ColorPickerDlgFragment;
import com.melsavik.dialog.FolderSelectorDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.domain.PremiumManager;
import com.melsavik.helper.StarterLimitationsHelper;
import com.melsavik.model.Event;
import com.melsavik.model.FileRelation;
import com.melsavik.model.Folder;
import com.melsavik.model.Group;
import com.melsavik.model.Label;
import com.melsavik.model.NonUTCDate;
import com.melsavik.model.Note;
import com.melsavik.model.StudentGroup;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import de.pecheur.chips.BaseChip;
import de.pecheur.chips.ChipEditTextView;
import de.pecheur.chips.SimpleChip;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * A simple {@link AdditioFragment} subclass.
 */
public abstract class AbstractNotePagerEditorFragment extends AdditioFragment implements View.OnClickListener {

	private LoginAndLicenseManager loginManager;

	/**
	 * Argument keys for the three lock flags; onCreateView copies a flag into its field only when
	 * its key is present, so an absent key leaves the field null rather than false.
	 */
	public static final String KEY_LOCKED_EVENT = "lockedEvent";
	public static final String KEY_LOCKED_GROUP = "lockedGroup";
	public static final String KEY_LOCKED_STUDENT = "lockedStudent";

	/**
	 * Lets anonymous listeners pass this fragment as a dialog target or alert owner, because
	 * inside them this is the listener.
	 */
	private final AbstractNotePagerEditorFragment self = this;

	/**
	 * Set only by initializeView; refresh passes this stored view back into initializeView to
	 * rebind it.
	 */
	private View rootView;

	@BindView(R.id.edit_name)
	FloatLabeledEditText etTitle;
	@BindView(R.id.txt_note_label)
	TypefaceTextView txtNoteLabel;
	@BindView(R.id.txt_save)
	TypefaceTextView txtSave;
	@BindView(R.id.txt_options)
	TypefaceTextView txtOptions;
	@BindView(R.id.txt_select_group)
	TypefaceTextView txtSelectGroup;
	@BindView(R.id.txt_select_student)
	TypefaceTextView txtSelectStudent;
	@BindView(R.id.txt_mayorThan)
	TypefaceTextView txtSubSection;
	@BindView(R.id.txt_attach_session)
	TypefaceTextView txtAttachSession;
	@BindView(R.id.iv_folder_config)
	ImageView ivFolderConfig;
	@BindView(R.id.txt_last_modified)
	TypefaceTextView txtLastModified;
	@BindView(R.id.txt_delete)
	TypefaceTextView txtDelete;
	@BindView(R.id.txt_title_text)
	TypefaceTextView txtTitleText;
	@BindView(R.id.chipView)
	AdditioLabelsTextView mChipEditTextView;
	@BindView(R.id.richeditor)
	RichEditor mEditor;
	@BindView(R.id.txt_fontsize)
	TypefaceTextView txtFontSize;
	@BindView(R.id.txt_folder_title)
	TypefaceTextView txtFolderTitle;
	@BindView(R.id.txt_folder_config)
	TypefaceTextView txtFolder;
	@BindView(R.id.iv_icon_file)
	ImageView ivIconFile;
	@BindView(R.id.iv_ballon)
	ImageView ivFilesBallon;
	@BindView(R.id.tv_ballon)
	TypefaceTextView tvFilesBallon;
	@BindView(R.id.fl_icon_file)
	FrameLayout flFiles;
	@BindView(R.id.action_align_left)
	ImageButton btnAlignLeft;
	@BindView(R.id.action_align_center)
	ImageButton btnAlignCenter;
	@BindView(R.id.action_align_right)
	ImageButton btnAlignRight;
	@BindView(R.id.action_align_justify)
	ImageButton btnAlignJustify;

	protected Context context;

	/**
	 * Boxed so that "not given" (null) differs from false; they are tested with
	 * Boolean.TRUE.equals, which treats null as not locked.
	 */
	protected Boolean lockedEvent;
	protected Boolean lockedGroup;
	protected Boolean lockedStudent;
	protected Note note;
	/**
	 * Folder the note will be saved into; it starts as the saved note's folder, changes through
	 * the folder selector dialog, and becomes null after a template is applied.
	 */
	protected Folder selectedFolder;

    /**
     * Group of the note as read in refresh; it stays null when the lookup fails, and then default
     * colours are used.
     */
    private Group mGroup;

    /**
     * Current editor font size step, cycled from 1 to 7 by the font size control.
     */
    protected int fontSize = 3;// 3 normal size

	/**
	 * True when the note's group has role 3; it is recomputed on each refresh and checked by the
	 * listeners both when they are attached and when they are clicked.
	 */
	private boolean isReadOnly;

	/**
	 * Chip factory that refuses duplicates: a chip is created only when the label view does not
	 * already count one for the same text.
	 */
	private static class NoRepeatChipCreator implements ChipEditTextView.ChipCreator {

		AdditioLabelsTextView mChipEditTextView;

		public NoRepeatChipCreator(AdditioLabelsTextView mChipEditTextView) {
			this.mChipEditTextView = mChipEditTextView;
		}

		@Override
		public BaseChip createChip(CharSequence data) {

			BaseChip chip = null;
			// Returns null whenever the count is 1 or more, so a label already present yields no
			// new chip.
			int cont = mChipEditTextView.getCount(data.toString());
			if (cont <= 0) {
				chip = new SimpleChip(data, false);
			}
			return chip;
		}

	}

	/**
	 * Host-side actions the editor can't do alone; a host must call setEditorCallback before any
	 * bound control is clicked, because every handler calls aec directly.
	 */
	public interface AnnotationsEditorCallback {
		void onCancelClick(View view);

		/**
		 * The runnable holds label merging; the host decides when to run it, for example after the
		 * note has been stored.
		 */
		void onSaveClick(Runnable runnable);

		void onDeleteClick(View view);

		void ShowSelectGroup();

		void ShowSelectStudent();

		void ShowSelectResources();

		void ShowAttachSession();
	}

	private AnnotationsEditorCallback aec;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The local variable shadows the field: the superclass view is returned here but not
		// stored, so the field is set only by initializeView.
		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		context = getActivity();

		loginManager = LoginAndLicenseManager.getInstance();

		Bundle args = getArguments();

		// A note is expected in the arguments, since later code calls methods on note without a
		// null check.
		if (args.containsKey("Note") && args.getSerializable("Note") != null) {
			Note n = (Note) args.getSerializable("Note");
			note = n;

			// A new note (null id) starts without a folder even if the passed object carries one.
			selectedFolder = note.getId() == null ? null : note.getFolder();

		}

		if (args.containsKey(KEY_LOCKED_EVENT)) {
			lockedEvent = args.getBoolean(KEY_LOCKED_EVENT);
		}

		if (args.containsKey(KEY_LOCKED_GROUP)) {
			lockedGroup = args.getBoolean(KEY_LOCKED_GROUP);
		}

		if (args.containsKey(KEY_LOCKED_STUDENT)) {
			lockedStudent = args.getBoolean(KEY_LOCKED_STUDENT);
		}

		return rootView;
	}

	@Override
	public void onClick(View v) {
		// Shows the current chip text as a toast; this handler is only reached if the fragment is
		// registered as a click listener somewhere.
		String text = mChipEditTextView.getText().toString();
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Both onAttach overloads retain the instance, so the note, folder and lock fields survive
		// activity recreation.
		setRetainInstance(true);

	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		setRetainInstance(true);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// First refresh, which also performs the view binding through initializeView.
		refresh();
	}

	/**
	 * Binds views and attaches every handler; refresh calls it each time, so handlers are rebuilt
	 * and the read-only state is applied anew.
	 */
	protected void initializeView(View rootView) {

		this.rootView = rootView;

		ButterKnife.bind(this, rootView);

		final HorizontalScrollView toolBar = (HorizontalScrollView) rootView.findViewById(R.id.toolbar);
		final View viewToolBar = rootView.findViewById(R.id.view_toolbar);

		flFiles.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Logged-in users open the resource picker through the callback; anyone else gets
				// the premium resources alert instead.
				PremiumManager premiumManager = ((AppCommons) self.context.getApplicationContext()).getPremiumManager();
				LoginAndLicenseManager loginAndLicenseManager = LoginAndLicenseManager.getInstance();

				if (loginAndLicenseManager.userIsLogged()) {
					aec.ShowSelectResources();
				} else {
					premiumManager.showResourcesAlert(self);
				}
			}
		});

		// In read-only mode the listener just set is removed again, so the files area ignores
		// taps.
		if (isReadOnly) {
			flFiles.setOnClickListener(null);
		}

		mEditor.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (v.getId() == R.id.richeditor) {

					// A finger down on the editor brings back the formatting toolbar and its
					// container if they were hidden.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {

						if (viewToolBar.getVisibility() == View.GONE) {
							viewToolBar.setVisibility(View.VISIBLE);
						}
						if (toolBar.getVisibility() == View.GONE) {
							toolBar.setVisibility(View.VISIBLE);
						}
					}
				}

				// Returning false leaves the touch unconsumed, so the editor still moves the caret
				// and handles the gesture.
				return false;
			}
		});

		if (isReadOnly) {
			mEditor.setOnTouchListener(null);
		}

		mEditor.setEditorHeight(Math.round(getResources().getDimension(R.dimen.notes_editor_height)));

		// Shows the starting step, 3 unless a previous cycle changed it.
		txtFontSize.setText(String.format("%d", fontSize));

		rootView.findViewById(R.id.action_undo).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isReadOnly) {
					return;
				}

				mEditor.undo();
			}

		});

		rootView.findViewById(R.id.action_redo).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isReadOnly) {
					return;
				}

				mEditor.redo();
			}

		});

		final ImageButton btnBold = (ImageButton) rootView.findViewById(R.id.action_bold);
		btnBold.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isReadOnly) {
					return;
				}

				// Toggles bold in the editor, then reads its state back to pick the normal or the
				// selected icon; the three style buttons after this one work the same way.
				mEditor.setBold();

				if (mEditor.getBold()) {
					btnBold.setImageResource(R.drawable.btn_editor_bold_selected);
				} else {
					btnBold.setImageResource(R.drawable.btn_editor_bold);
				}
			}
		});

		final ImageButton btnItalic = (ImageButton) rootView.findViewById(R.id.action_italic);
		btnItalic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isReadOnly) {
					return;
				}

				mEditor.setItalic();

				if (mEditor.getItalic()) {
					btnItalic.setImageResource(R.drawable.btn_editor_italic_selected);
				} else {
					btnItalic.setImageResource(R.drawable.btn_editor_italic);
				}
			}
		});

		final ImageButton btnStrikethrough = (ImageButton) rootView.findViewById(R.id.action_strikethrough);
		btnStrikethrough.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isReadOnly) {
					return;
				}

				mEditor.setStrikeThrough();

				if (mEditor.getStrikeThrough()) {
					btnStrikethrough.setImageResource(R.drawable.btn_editor_strikethrough_selected);
				} else {
					btnStrikethrough.setImageResource(R.drawable.btn_editor_strikethrough);
				}
			}
		});

		final ImageButton btnUnderline = (ImageButton) rootView.findViewById(R.id.action_underline);
		btnUnderline.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isReadOnly) {
					return;
				}

				mEditor.setUnderline();

				if (mEditor.getUnderline()) {
					btnUnderline.setImageResource(R.drawable.btn_editor_underline_selected);
				} else {
					btnUnderline.setImageResource(R.drawable.btn_editor_underline);
				}
			}
		});

		btnAlignLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isReadOnly) {
					return;
				}

				mEditor.setAlignLeft();

				// After any alignment change, all four icons are recomputed so only the active one
				// looks selected.
				updateAlignButtons();
			}
		});

		btnAlignCenter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isReadOnly) {
					return;
				}

				mEditor.setAlignCenter();

				updateAlignButtons();
			}
		});

		btnAlignRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isReadOnly) {
					return;
				}

				mEditor.setAlignRight();

				updateAlignButtons();
			}
		});

		btnAlignJustify.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isReadOnly) {
					return;
				}

				mEditor.setAlignJustify();

				updateAlignButtons();
			}
		});


		rootView.findViewById(R.id.action_txt_color).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isReadOnly) {
					return;
				}

				// The flag tells the color picker which color is being chosen; the dialog reports
				// back to this fragment under request code 15.
				Bundle extras = new Bundle();
				extras.putBoolean("editorForegroundColor", true);

				DialogFragment colorPickerDialogFragment = ColorPickerDlgFragment.newInstance(extras);
				colorPickerDialogFragment.setTargetFragment(self, 15);
				colorPickerDialogFragment.setShowsDialog(true);
				colorPickerDialogFragment.show(self.getFragmentManager(), "colorPickerDlgFragment");
			}
		});

		rootView.findViewById(R.id.action_bg_color).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isReadOnly) {
					return;
				}

				Bundle extras = new Bundle();
				// Same picker and request code as the text color button, but with the background
				// flag.
				extras.putBoolean("editorBackgroundColor", true);

				DialogFragment colorPickerDialogFragment = ColorPickerDlgFragment.newInstance(extras);
				colorPickerDialogFragment.setTargetFragment(self, 15);
				colorPickerDialogFragment.setShowsDialog(true);
				colorPickerDialogFragment.show(self.getFragmentManager(), "colorPickerDlgFragment");
			}
		});

		rootView.findViewById(R.id.action_indent).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isReadOnly) {
					return;
				}

				mEditor.setIndent();
			}

		});
		rootView.findViewById(R.id.action_outdent).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isReadOnly) {
					return;
				}

				mEditor.setOutdent();
			}

		});

		LinearLayout layoutFontSize = (LinearLayout) rootView.findViewById(R.id.layout_fontsize);
		layoutFontSize.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isReadOnly) {
					return;
				}

				// Cycles 1 to 7: from 3 it goes to 4, and from 7 it wraps back to 1.
				fontSize = (fontSize < 7) ? fontSize + 1 : 1;
				mEditor.setTextFontSize(fontSize);

				txtFontSize.setText(String.format("%d", fontSize));

			}
		});

		txtSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Save only goes on with a non-empty title; the model is updated before the
				// callback so the host sees the edited note.
				checkIfTitleIsEmpty(new Runnable() {
					@Override
					public void run() {
						updateModelFromView();

						//update labels model
						aec.onSaveClick(new Runnable() {
								@Override
								public void run() {
									// Runs when the host invokes it, so note.getId() is read at
									// that time, not when the runnable is built; each chip label
									// becomes a Label tied to that id.
									List<String> labels = mChipEditTextView.getLabels();
									Collection<Label> result = Collections2.transform(labels, new Function<String, Label>() {
										@Override
										public Label apply(String labelName) {
											return new Label(note.getId(), labelName);
										}
									});

									List<Label> listOfLabel = new ArrayList<Label>(result);

									note.mergeLabels(context, listOfLabel);
								}
							});
					}
				});
			}
		});
		if (isReadOnly) {
			txtSave.setOnClickListener(null);
		}

		TypefaceTextView txtCancel = (TypefaceTextView) rootView.findViewById(R.id.txt_cancel);
		txtCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				aec.onCancelClick(view);
			}
		});

		txtDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				aec.onDeleteClick(view);
			}
		});

		// The delete button is made visible only for notes that already have an id.
		if (note.getId() != null) {
			txtDelete.setVisibility(View.VISIBLE);
		}

		if (isReadOnly) {
			txtDelete.setOnClickListener(null);
		}

		txtSelectGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				aec.ShowSelectGroup();
			}
		});

		if (isReadOnly) {
			txtSelectGroup.setOnClickListener(null);
		}

		txtSelectStudent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				aec.ShowSelectStudent();
			}
		});

		if (isReadOnly) {
			txtSelectStudent.setOnClickListener(null);
		}

		txtAttachSession.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				aec.ShowAttachSession();
			}
		});

		if (isReadOnly) {
			txtAttachSession.setOnClickListener(null);
		}

		// Dropdown suggestions are the distinct names of all stored labels, in no set order
		// because they pass through a HashSet.
		List<Label> allLabels = Label.getAll(context);

		List<String> result = getUniqueLabelNamesFromCollection(allLabels);

		ArrayAdapter<String> itemsAdapter = new ArrayAdapter<String>(context, R.layout.chips_dropdown_item_1, result);
		itemsAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

		// Setting the adapter
		mChipEditTextView.setAdapter(itemsAdapter);
		// The no-repeat creator stops a label from being added twice, and chips stay expanded when
		// focus moves.
		mChipEditTextView.setCreator(new NoRepeatChipCreator(mChipEditTextView));
		mChipEditTextView.setOnFocusShrinkChips(false);

		// A saved note with a folder shows that folder's name; anything else shows the "none"
		// text.
		if (note.getId() != null && note.getFolder() != null) {
			txtFolder.setText(note.getFolder().getName());
		} else {
			txtFolder.setText(getString(R.string.folders_folder_none));
		}

		LinearLayout ll_folder = (LinearLayout) rootView.findViewById(R.id.ll_folder);
		ll_folder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starter users get the limitation notice instead of the selector; others get a
				// folder dialog preset to selectedFolder, tinted with the group colour when there
				// is one, that reports back under request code 224.
				if(loginManager.userIsStarter()){
					StarterLimitationsHelper.showStarterLimitation(getFragmentManager(),6,context);
				}else{

					Integer groupColor = null;
					if(mGroup!=null) {
						groupColor = mGroup.getRGBColor();
					}

					FolderSelectorDlgFragment dialogFragment = FolderSelectorDlgFragment.newInstance(selectedFolder, 6,groupColor);
					dialogFragment.setTargetFragment(self, 224);
					dialogFragment.show(self.getFragmentManager(), "folderSelectorDlgFragment");
				}

			}
		});

	}

	/**
	 * Fills title, body and label chips from the note, but only when the note is already saved.
	 */
	protected void updateViewFromModel(Bundle extras) {
		if (note.getId() != null) {
			if (note.getTitle() != null) {
				etTitle.setText(note.getTitle());
			}

			String text = note.getHtmlText();
			text = prepareEditorHtml(text);
			mEditor.setHtml(text);

			List<String> result = getUniqueLabelNamesFromCollection(note.getLabelList());

			// Chips are appended only when extras is null; append adds to whatever chips already
			// exist, so with extras the chips are left untouched.
			if (extras == null) {
				for (String nl : result) {
					mChipEditTextView.append(nl);
				}
			}
		}
	}

	/**
	 * Normalizes stored HTML for the editor; null becomes an empty string. Example: <p
	 * dir="ltr">it's</p> plus a newline becomes <div>it&#39;s</div>, with the attribute removed,
	 * the apostrophe escaped, the newline dropped and the paragraph tags swapped for divs.
	 */
	protected String prepareEditorHtml(String html) {

		if (html != null) {
			html = html//
					.replace(" dir=\"ltr\"", "")//
					.replace("'", "&#39;")//
					.replace("\n", "")//
					.replace("<p>", "<div>")//
					.replace("</p>", "</div>");
		} else {
			html = "";
		}

		if (html.contains("{font-family: 'Verdana'")) {
			html = html.replace("{font-family: 'Verdana'", "{font-family: \"Verdana\"");
		}

		return html;
	}

	/**
	 * Copies the edited title, the current time, and the editor HTML into the note, then derives
	 * plain text from that HTML with its style block removed.
	 */
	protected void updateModelFromView() {

		this.note.setTitle(etTitle.getText().toString());
		this.note.setDate(new NonUTCDate(new Date()));
		this.note.setHtmlText(mEditor.getHtml());
		Document doc = Jsoup.parse(cleanStylesFromHtmlText(note));
		this.note.setText(getText(doc));

		// Reads the previous folder before setFolder replaces it, so resetNoteList is called on
		// both the folder the note leaves and the folder it joins.
		if (note.getId() != null && note.getFolder() != null) {
			note.getFolder().resetNoteList();
		}

		note.setFolder(selectedFolder);

		if (selectedFolder != null)
			selectedFolder.resetNoteList();
	}

	/**
	 * Runs the runnable only when the title has text; otherwise it shows the required-fields
	 * warning and moves focus to the title, and the runnable never runs.
	 */
	protected void checkIfTitleIsEmpty(final Runnable runnable) {
		if (!TextUtils.isEmpty(etTitle.getText().toString())) {
			runnable.run();
		} else {
			CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, null);
			customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.annotation_requiredFields));
			etTitle.requestFocus();
		}
	}

	protected void updateViewFromTemplate(Note templateNote) {

		// An empty editor takes the template HTML whole, style block included; a non-empty editor
		// gets the template body, without its style block, appended after the current HTML.
		if (TextUtils.isEmpty(mEditor.getHtml())) {

			String text = templateNote.getHtmlText();

			text = prepareEditorHtml(text);

			mEditor.setHtml(text);
		} else {
			String text = cleanStylesFromHtmlText(templateNote);
			text = prepareEditorHtml(text);

			mEditor.setHtml((mEditor.getHtml() + text));
		}

		List<String> unchecked = mChipEditTextView.getLabels();

		List<Label> labels = templateNote.getLabelList();
		for (Label label : labels) {
			// A template label is added only when its upper-cased name is absent from the current
			// chip labels.
			int c = Collections.frequency(unchecked, label.getName().toUpperCase());

			if (c <= 0) {
				mChipEditTextView.append(label.getName());
			}
		}

		List<FileRelation> fileRelations = templateNote.getRelatedFiles(context);
		for (FileRelation fileRelation : fileRelations) {

			// Each file linked to the template is linked again to this note by its guid; a null
			// result inserts nothing.
			FileRelation dstFileRelation = FileRelation.createFileRelationForNote(context, fileRelation.getFileId(),
					note.getGuid());

			if (dstFileRelation != null) {
				dstFileRelation.getDao(context).insert(dstFileRelation);
			}
		}

		// Applying a template clears the chosen folder, and refresh then rebuilds the view.
		selectedFolder = null;

		refresh();
	}

	/**
	 * Removes the first <style>...</style> block, tags included, by cutting from the first opening
	 * tag through the first closing tag; with either tag missing, the text is returned unchanged.
	 */
	protected String cleanStylesFromHtmlText(Note templateNote) {
		String text = templateNote.getHtmlText();

		int styleTagStartIndex = text.indexOf("<style>");
		int styleTagEndIndex = text.indexOf("</style>");

		if (styleTagStartIndex >= 0 && styleTagEndIndex >= 0) {

			String styleTagText = text.substring(styleTagStartIndex, styleTagEndIndex + "</style>".length());
			text = text.replace(styleTagText, "");

		}

		return text;
	}


	// Align modes: 0 left, 1 center, 2 right, 3 justify
	protected void updateAlignButtons() {
		// Each button compares the mode with its own index, so for modes 0 to 3 exactly one icon
		// is shown as selected.
		btnAlignLeft.setImageResource(mEditor.getAlignMode() == 0 ? R.drawable.btn_editor_justify_left_selected : R.drawable.btn_editor_justify_left);
		btnAlignCenter.setImageResource(mEditor.getAlignMode() == 1 ? R.drawable.btn_editor_justify_center_selected : R.drawable.btn_editor_justify_center);
		btnAlignRight.setImageResource(mEditor.getAlignMode() == 2 ? R.drawable.btn_editor_justify_right_selected : R.drawable.btn_editor_justify_right);
		btnAlignJustify.setImageResource(mEditor.getAlignMode() == 3 ? R.drawable.btn_editor_justify_selected : R.drawable.btn_editor_justify);
	}

	/**
	 * Reports unsaved edits by comparing title, HTML and folder with the note, then compares
	 * labels only if none of those differ.
	 */
	public Boolean hasChanges() {

		Boolean changes = false;

		String title = etTitle.getText().toString();
		String htmlText = mEditor.getHtml();

		// Folder rule: if the note has a folder id, there is a change when selectedFolder is null
		// or not equal to the note's folder; without a folder id, there is a change when any
		// folder is selected.
		changes = (note.getTitle() != null && !note.getTitle().equals(title))
				|| (note.getTitle() == null && !title.isEmpty())//
				|| (note.getHtmlText() != null && !note.getHtmlText().equals(htmlText))
				|| (note.getHtmlText() == null && !htmlText.isEmpty())//
				|| (note.getFolderId() != null ? (selectedFolder == null || !note.getFolder().equals(selectedFolder)) : selectedFolder != null);

		if (!changes) {
			List<String> labels = mChipEditTextView.getLabels();

			if (note.getId() != null) {

				// For a saved note, the label counts must match and each stored name must appear
				// exactly once among the chips. Example: stored [A, B] and chips [A, A] have the
				// same size, but B has frequency 0, so this reports a change.
				if (note.getLabelList().size() != labels.size()) {
					changes = true;
				} else {
					for (Label label : note.getLabelList()) {
						int count = Collections.frequency(labels, label.getName());
						if (count != 1) {
							changes = true;
							break;
						}
					}
				}
			} else {
				// A new note counts as changed as soon as it has any label.
				if (labels.size() > 0)
					changes = true;
			}
		}

		return changes;
	}

	public void setEditorCallback(AnnotationsEditorCallback aec) {
		this.aec = aec;
	}

	public String getEditorTitle() {
		return etTitle.getText().toString();
	}

	public String getEditorText() {
		return mEditor.getHtml();
	}

	/**
	 * Rebuilds all view state; it runs on activity creation and after a template is applied.
	 */
	public void refresh() {

		isReadOnly = false;
        mGroup = null;
        try {
			// If getGroup returns null, the getRole call throws and the catch leaves mGroup null
			// and isReadOnly false.
			mGroup = note.getGroup();

            // role 3 is read-only access to the group
            if(mGroup.getRole() != null && mGroup.getRole().intValue() == 3) {
				isReadOnly = true;
			}

        } catch (Exception ex) {
            ex.printStackTrace();
        }

		// Passes the stored view back in, so the handlers are rebound with the isReadOnly just
		// computed.
		initializeView(rootView);

		txtSelectGroup.setText(getResources().getString(R.string.report_selectGroup));
		txtSelectStudent.setText(getResources().getString(R.string.annotation_selectStudent));
		txtAttachSession.setText(getResources().getString(R.string.annotation_selectEvent));

		txtSelectStudent.setVisibility(View.GONE);
		txtSubSection.setVisibility(View.GONE);
		txtAttachSession.setVisibility(View.GONE);

		// Default red colours are set first, and the group branch below overrides them when a
		// group is known.
		txtSave.setTextColor(context.getResources().getColor(R.color.textcolor_red));
		etTitle.setHintTextColor(context.getResources().getColor(R.color.textcolor_red));
		txtTitleText.setTextColor(context.getResources().getColor(R.color.textcolor_red));
		txtSelectGroup.setTextColor(context.getResources().getColor(R.color.textcolor_red));
		txtSelectStudent.setTextColor(context.getResources().getColor(R.color.textcolor_red));
		txtSubSection.setTextColor(context.getResources().getColor(R.color.textcolor_red));
		txtAttachSession.setTextColor(context.getResources().getColor(R.color.textcolor_red));
		txtNoteLabel.setTextColor(context.getResources().getColor(R.color.textcolor_red));
		ivFolderConfig.setColorFilter(getResources().getColor(R.color.additio_red), PorterDuff.Mode.MULTIPLY);
		txtFolderTitle.setTextColor(getResources().getColor(R.color.additio_red));

		// A missing type is set to the normal type before the type checks that follow unbox it.
		if (note.getType() == null) {
			note.setType(Constants.NOTE_TYPE_NORMAL);
		}

		if (note.getId() != null) {
			try {
				Date modDate = note.getDate();
				if (modDate != null) {
					String timeFormatWithSeconds = "HH:mm";
					Calendar today = Calendar.getInstance();
					Calendar modDateCalendar = Calendar.getInstance();
					modDateCalendar.setTime(modDate);
					SimpleDateFormat sdf = new SimpleDateFormat(context.getResources().getString(R.string.format_time_event));

					// A date from today's calendar day shows only the hours and minutes; other
					// dates use the event time format resource.
					if (today.get(Calendar.YEAR) == modDateCalendar.get(Calendar.YEAR)
							&& today.get(Calendar.DAY_OF_YEAR) == modDateCalendar.get(Calendar.DAY_OF_YEAR)) {
						sdf = new SimpleDateFormat(timeFormatWithSeconds);
					}

					txtLastModified.setText(String.format("%s %s", getString(R.string.annotation_lastModified), sdf.format(modDate)));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

        Integer groupColor = null;
        if(mGroup!=null) {

			groupColor = mGroup.getRGBColor();

            etTitle.setHintTextColor(groupColor);
            txtTitleText.setTextColor(groupColor);
            txtSave.setTextColor(groupColor);
            txtSelectGroup.setTextColor(groupColor);
            txtSelectStudent.setTextColor(groupColor);
            txtSubSection.setTextColor(groupColor);
            txtAttachSession.setTextColor(groupColor);
            txtNoteLabel.setTextColor(groupColor);
            ivFolderConfig.setColorFilter(groupColor, PorterDuff.Mode.MULTIPLY);
            txtFolderTitle.setTextColor(groupColor);

            txtSelectGroup.setText(mGroup.getTitle());

            if (note.getType().intValue() != Constants.NOTE_TYPE_DIARY) {
                txtSubSection.setVisibility(View.VISIBLE);
            }

            if (note.getType().intValue() != Constants.NOTE_TYPE_DIARY) {
                txtSelectStudent.setVisibility(View.VISIBLE);
            }

            // Of the three student visibility checks, this last one decides: the student picker
            // shows for non-diary notes unless the student is locked.
            if (note.getType().intValue() != Constants.NOTE_TYPE_DIARY && !Boolean.TRUE.equals(lockedStudent)) {
                txtSelectStudent.setVisibility(View.VISIBLE);
            } else {
                txtSelectStudent.setVisibility(View.GONE);
            }

            StudentGroup sg = null;
            try {
                sg = note.getStudentGroup();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The student's full name is shown only when the lookup succeeded and returned a
            // student group.
            if (sg != null) {
                txtSelectStudent.setText(note.getStudentGroup().getStudent().getName() + " " + note.getStudentGroup().getStudent().getSurname());
            }
		} else {
			txtSelectGroup.setVisibility(View.GONE);
			txtSubSection.setVisibility(View.GONE);
			txtSelectStudent.setVisibility(View.GONE);
		}

		// The session date is shown only when the event is locked, the note has an event, and the
		// note is not a diary.
		if (Boolean.TRUE.equals(lockedEvent)) {
			Event event = null;
			try {
				event = note.getEvent();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			if (event != null && note.getType().intValue() != Constants.NOTE_TYPE_DIARY && lockedEvent) {
				txtAttachSession.setVisibility(View.VISIBLE);
				SimpleDateFormat sdf = new SimpleDateFormat(context.getResources().getString(R.string.format_time_event));
				txtAttachSession.setText(sdf.format(note.getEvent().getStartDate()));
			}
		}

		if (note.getType().intValue() == Constants.NOTE_TYPE_DIARY) {
			if (note.getDiaryDate() != null) {
				txtAttachSession.setVisibility(View.VISIBLE);
				// Diary dates are formatted in UTC as day/month/year.
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

				txtAttachSession.setText(sdf.format(note.getDiaryDate()));
			}
		}

		flFiles.setVisibility(View.VISIBLE);

		// With no group, the file icons use the default red.
		if (groupColor == null) {
			groupColor = context.getResources().getColor(R.color.textcolor_red);
		}
		ivIconFile.setColorFilter(new PorterDuffColorFilter(groupColor, PorterDuff.Mode.MULTIPLY));
		ivFilesBallon.setColorFilter(new PorterDuffColorFilter(groupColor, PorterDuff.Mode.MULTIPLY));

		// The count badge is shown only when at least one file is linked.
		int numFiles = note.getNumberOfRelatedFiles(context);

		if (numFiles > 0) {
			tvFilesBallon.setText(String.format("%d", numFiles));
			tvFilesBallon.setVisibility(View.VISIBLE);
			ivFilesBallon.setVisibility(View.VISIBLE);
		} else {
			tvFilesBallon.setVisibility(View.GONE);
			ivFilesBallon.setVisibility(View.GONE);
		}

		// Read-only mode hides save, options, delete and the files area after everything else has
		// been set up.
		if (isReadOnly) {
			txtSave.setVisibility(View.GONE);
			txtOptions.setVisibility(View.GONE);
			txtDelete.setVisibility(View.GONE);
			flFiles.setVisibility(View.GONE);
		}
	}

	public void setBackgroundColor(int color) {
		// Masking with 0xFFFFFF drops the alpha byte, and %06X pads to six hex digits: 0xFF3366CC
		// becomes "#3366CC" and 0xFF0000FF becomes "#0000FF". setForegroundColor uses the same
		// conversion.
		String finalColor = String.format("#%06X", 0xFFFFFF & color);
		mEditor.setTextBackgroundColor(finalColor);
	}

	public void setForegroundColor(int color) {
		String finalColor = String.format("#%06X", 0xFFFFFF & color);
		mEditor.setTextColor(finalColor);
	}

	/**
	 * Flattens HTML into plain text by recursion, writing a newline before the content of each br
	 * or div. Example: <div>a</div><div>b<br>c</div> gives "\na\nb\nc".
	 */
	String getText(Element element) {
		StringBuilder text = new StringBuilder();

		for (Node child : element.childNodes()) {

			if (child instanceof TextNode) {
				text.append(((TextNode) child).text());
			}
			if (child instanceof Element) {
				Element childElement = (Element) child;
				if (childElement.tag().getName().equalsIgnoreCase("br")) {
					text.append("\n");
				} else if (childElement.tag().getName().equalsIgnoreCase("div")) {
					text.append("\n");
				}
				text.append(getText(childElement));
			}
		}

		return text.toString();

	}

	/**
	 * Maps labels to their names and removes exact, case-sensitive duplicates through a HashSet,
	 * so the order of the result is not kept.
	 */
	private List<String> getUniqueLabelNamesFromCollection(List<Label> listOfLabels) {

		Collection<String> result =
				Collections2.transform(listOfLabels,
						new Function<Label, String>() {
							@Override
							public String apply(Label label) {
								return label.getName();
							}
						});
		List<String> listOfStrings = new ArrayList<String>(result);
		HashSet<String> hashSetOfStrings = new HashSet<>(listOfStrings);
		listOfStrings = new ArrayList<String>(hashSetOfStrings);

		return listOfStrings;
	}
}
