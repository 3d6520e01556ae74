/*
 * Edits a note template in a dialog whose non-swipeable pager holds an editor page (index 0) and a
 * resources page (index 1). onCreate reuses child fragments the child manager restored, or builds
 * new ones, and makes the resources page refresh the editor and switch back to it. Results from
 * file pickers and the camera arrive in onActivityResult. While the fragment is not started they
 * are queued, and onResume posts them to the main thread. They become File records through
 * AttachFilesHelper and saveFile. onStart wires save, delete and cancel through the editor
 * callback, and these hand the template to the target fragment.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melsavik.adapter.PagerAdapter;
import com.melsavik.additio.AbstractNotePagerEditorFragment;
import com.melsavik.additio.AnnotationSelectorFragment;
import com.melsavik.additio.AnnotationsPagerFilesFragment;
import com.melsavik.additio.R;
import com.melsavik.additio.TemplatePagerEditorFragment;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.FloatingHelpLayout;
import com.melsavik.custom.NonSwipeableViewPager;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.FileManager;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.AttachFilesHelper;
import com.melsavik.model.DaoSession;
import com.melsavik.model.FileDao;
import com.melsavik.model.Note;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class TemplateDlgFragment extends AnnotationBaseDlgFragment {
	private FragmentActivity context;
	/**
	 * Without an initialiser this is 0, the editor's page index; both indexes follow the add order
	 * in LoadPagesAdapter.
	 */
	private static int PAGER_ITEM_EDITOR;
    private static int PAGER_ITEM_RESOURCES = 1;

    private NonSwipeableViewPager pager = null;
    private PagerAdapter adapter = null;
    /**
     * Lets the anonymous classes pass this fragment to AttachFilesHelper and call saveFile on it.
     */
    private TemplateDlgFragment self = this;
    private TemplatePagerEditorFragment pagerNoteEditor;
	private AnnotationsPagerFilesFragment pagerResourcesSelector;
    
    private FloatingHelpLayout floatingHelp;
    
	private View rootView;
	private RelativeLayout fragmentContainer;

	private Note template;
	
	/**
	 * True only between onStart/onResume and onPause/onStop; onActivityResult uses it to choose
	 * between running a result now and queueing it.
	 */
	private boolean isStarted = false;
	/**
	 * Result handlers that arrived while not started, kept in arrival order until onResume drains
	 * them.
	 */
	private Queue<Runnable> pendingActions = new LinkedList<Runnable>();
	
	public static TemplateDlgFragment newInstance(Note template) {
		TemplateDlgFragment f = new TemplateDlgFragment();
		
		f.setStyle(0, 0);
		
		Bundle args = new Bundle();
		args.putSerializable(Note.class.getName(), template);
		f.setArguments(args);
		
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setStyle(0, 0);
						
		// Requires the Note argument that newInstance stores under the Note class name.
		template = (Note) getArguments().getSerializable(Note.class.getName());
		
		// After recreation the child manager already holds both pages, and reusing them keeps
		// their restored state; the casts assume the editor is at index 0 and the resources page
		// at index 1.
		List<Fragment>fragments = getChildFragmentManager().getFragments();
		
		if (fragments != null && fragments.size() > 0) {
			pagerNoteEditor = (TemplatePagerEditorFragment)fragments.get(0);
			pagerResourcesSelector= (AnnotationsPagerFilesFragment) fragments.get(1);
		}
		
		// Fragments
		if (pagerNoteEditor == null) {
			pagerNoteEditor = TemplatePagerEditorFragment.newInstance(template, true, true, true);
		} 		

		// Editing annotations and picking an item both refresh the editor and switch to page 0, so
		// the result is shown in the editor.
		AnnotationSelectorFragment.PagerSelectorManager pagerSelectorManager = new AnnotationSelectorFragment.PagerSelectorManager() {
			
	        @Override
	        public void OnClickEditAnnotations() {
	            pagerNoteEditor.refresh();
	            pager.setCurrentItem(PAGER_ITEM_EDITOR);
	        }

	        @Override
	        public void OnItemSelected(View pView, Bundle pArgs) {
	            pagerNoteEditor.refresh();
	            pager.setCurrentItem(PAGER_ITEM_EDITOR);
	        }
	        
	        @Override
	        public void OnClickNothing() {
	        }
	    };
		
		if (pagerResourcesSelector == null) {
			pagerResourcesSelector = AnnotationsPagerFilesFragment.newInstance(template);
		}
		
		// Set on both new and reused pages, because this manager object is created again on each
		// onCreate.
		pagerResourcesSelector.setPagerSelectorManager(pagerSelectorManager);
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Hide the application's titlebar
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		// El diálogo no se cerrará si clickamos fuera de él.
		getDialog().setCanceledOnTouchOutside(false);

		// Ocultar teclado al mostrar el diálogo
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		// Hacemos el dialog completamente transparente
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		context = getActivity();
		
		View v = inflater.inflate(R.layout.dlgfragment_editannotation, container, false);
		rootView = v;
		
		fragmentContainer =  (RelativeLayout)v.findViewById(R.id.fragment_container);		
		pager = (NonSwipeableViewPager)v.findViewById(R.id.pager);
		    
		// Preparar los adaptadores para todas las pestañas
		LoadPagesAdapter();
		
		return v;
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Wrapped in a Runnable so the same handling can run now or later from the pending queue.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				switch (requestCode) {
					// Code 88 works from the file at currentImageCapturePath. That file is turned
					// into a content uri through the package's ".fileprovider" authority and
					// handed to AttachFilesHelper, then deleted.
					case 88:
						if (resultCode == Activity.RESULT_OK) {
							// Si se captura correctamente se guarda el nuevo fichero
	
							if (currentImageCapturePath != null) {
								// Lee el uri y se crea un file a partir de este uri
								File infile = new File(currentImageCapturePath);
								Uri fileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider",infile);
	
								if (fileUri != null) {
	    		    				AttachFilesHelper.createNewFileFromUri(context, self, fileUri);
	    		    				FileManager.deletefile(currentImageCapturePath);
	    		    			}
	    		    		}
						}
						break;
					// Code 94 reads the chosen resource as a uri string from the extra
					// "FileUriString".
					case 94: {
						// Se ha seleccionado un recurso
						if (resultCode == Activity.RESULT_OK && data != null) {
							// Resource
							String resourceUriString = data.getStringExtra("FileUriString");
							Uri resourceUri = Uri.parse(resourceUriString);
	
							if (resourceUri != null) {
								AttachFilesHelper.createNewFileFromUri(context, self, resourceUri);
							}
						}
	
						break;
					}
					// Codes 89, 93 and 124 are handled alike, using the content uri that
					// data.getData() returns.
					case 89:
					case 93:
					case 124: {
						// Recuperamos la uri del fichero enviado desde galeria, o desde arxivos y creamos el nuevo fichero
						if (resultCode == Activity.RESULT_OK && data != null) {
	
							Uri returnUri = data.getData();
	
							if (returnUri != null) {
								AttachFilesHelper.createNewFileFromUri(context, self, returnUri);
							}
						}
	
						break;
					}
					// Code 86 carries a File model under "value" and a flag under "isEditing". On
					// RESULT_OK it is saved. Otherwise a new, unedited file has its physical
					// resource removed, and an existing one is left alone.
					case 86:
						if (data != null) {
							if (data.getExtras().containsKey("value") && data.getExtras().containsKey("isEditing")) {
								com.melsavik.model.File file = (com.melsavik.model.File) data.getExtras().getSerializable("value");
								Boolean isEditing = data.getExtras().getBoolean("isEditing");
	
								if (resultCode == Activity.RESULT_OK) {
									self.saveFile(file, isEditing);
								} else {
									if (!isEditing) {
										AttachFilesHelper.removePhysicalResource(file);
									}
								}
							}
						}
	
						break;
				}
			}
		};
		
		// Queued actions run on the next onResume, so work that shows dialogs is not started while
		// the fragment is paused or stopped.
		if (!isStarted) {
			pendingActions.add(runnable);
		} else {
			runnable.run();
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Get the dialog to be handled by the back button
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				// The back key is consumed for both key down and key up, but cancel runs only on
				// key down, so one press triggers it once.
				if ((keyCode == KeyEvent.KEYCODE_BACK)) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						cancel();
					}
					return true;
				}
				
				return false;
			}
		});
		
		return dialog;
	}
			
	@Override
	public void onStart() {
		super.onStart();
		isStarted = true;
		
		pagerNoteEditor.setEditorCallback(new AbstractNotePagerEditorFragment.AnnotationsEditorCallback() {
            @Override
			public void ShowSelectGroup() {
            }
            
            @Override
			public void ShowSelectStudent() {
            }
            
            @Override
			public void ShowAttachSession() {
            }
            
            @Override
			public void ShowSelectResources() {
                pager.setCurrentItem(PAGER_ITEM_RESOURCES, true);
            }
            
            @Override
			public void onSaveClick(Runnable pPostSaveAction) {
            	
            	// A missing or zero type defaults to NOTE_TYPE_NORMAL before saving.
            	if (template.getType() == null || template.getType() == 0) {
            		template.setType(Constants.NOTE_TYPE_NORMAL);
            	}
            	
            	// Only templates that already have an id are updated here; one without an id is
            	// just returned in the result.
            	if (template.getId() != null) {
					template.getDao(context).update(template);
				}
            	
            	// The caller's post-save action runs after the update and before the result is
            	// sent.
            	if (pPostSaveAction != null) {
            		pPostSaveAction.run();
            	}
				
				Intent i = new Intent();
				Bundle extras = new Bundle();
				extras.putSerializable("Note", template);
				i.putExtras(extras);
				
				// Ocultar teclado
				hideKeyboard();

				// Sends the template under "Note" with RESULT_OK, so a target fragment must have
				// been set.
				getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
				dismiss();
            }
            
            @Override
			public void onCancelClick(View v) {
            	// Ocultar teclado
            	hideKeyboard();

            	cancel();
            }
            
            @Override
            public void onDeleteClick(View v) {
				// Delete only works for stored templates, and only after the user confirms it in a
				// dialog.
				if (template.getId() != null) {
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								template.getDao(context).delete(template);

								Intent i = new Intent();
								Bundle extras = new Bundle();
								extras.putSerializable("Note", template);
								i.putExtras(extras);

								// Hide keyboard
								hideKeyboard();

								// Result code 23 signals a deleted template
								getTargetFragment().onActivityResult(getTargetRequestCode(), 23, i);
								dismiss();
							}
						}
					};

					CustomAlertDialog cad = new CustomAlertDialog(TemplateDlgFragment.this, listener);
					cad.showConfirmDialog(getString(R.string.alert),getString(R.string.annotation_template_delete_message));
				}
			}
            
            private void hideKeyboard() {
            	InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            	imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            }
       });	
	}

	@Override
	public void onPause() {
		super.onPause();

		// Cleared on both pause and stop, so results that arrive after either are queued instead
		// of run.
		isStarted = false;
	}
	
	@Override
	public void onStop() {
		super.onStop();

		isStarted = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		isStarted = true;
		setAnnotationDialogDimensions();
		
		// Each queued action is posted to the main looper rather than run here, so it runs after
		// onResume returns, in first-in, first-out order.
		while (pendingActions.size() > 0) {
			Runnable runnable = pendingActions.poll();
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(runnable);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (! ((AppCommons) context.getApplicationContext()).getIsTablet()) {
			setAnnotationDialogDimensions();
		}

		// Quitar la ayuda flotante tras un breve retardo
		fragmentContainer.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (floatingHelp != null && floatingHelp.getParent() != null) {
					fragmentContainer.removeView(floatingHelp);
				}

				floatingHelp = null;
			}
		}, 100);
	}
			
	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance()) {
			// For a retained instance, clearing the dismiss message keeps the dialog from being
			// dismissed when its view is destroyed during a configuration change.
			getDialog().setDismissMessage(null);
		}
		
		super.onDestroyView();
	}
	
	private void LoadPagesAdapter() {
    	// The add order sets the page indexes: editor at 0 and resources at 1, matching
    	// PAGER_ITEM_EDITOR and PAGER_ITEM_RESOURCES.
    	adapter = new PagerAdapter(getChildFragmentManager());
        adapter.addFragment(pagerNoteEditor);
        adapter.addFragment(pagerResourcesSelector);
        pager.setAdapter(adapter);
    }

	/**
	 * Compares the stored title and html text with the editor's. A null stored value counts as
	 * changed only if the editor text is non-empty. For example, a null title with an empty editor
	 * title is no change, but stored "A" against editor "A " is a change.
	 */
	public Boolean hasChanges() {
        return (template.getTitle() != null && !template.getTitle().equals(pagerNoteEditor.getEditorTitle())) ||
        		(template.getTitle() == null && !pagerNoteEditor.getEditorTitle().isEmpty()) ||
                (template.getHtmlText() != null && !template.getHtmlText().equals(pagerNoteEditor.getEditorText())) ||
        		(template.getHtmlText() == null && !pagerNoteEditor.getEditorText().isEmpty());
    }

	private void cancel() {
        // Closing with unsaved changes asks for confirmation, and the positive button dismisses
        // and discards the edits. With no changes the dialog closes at once.
        if (hasChanges()) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        dismiss();
                    }
                }
            };
            
            CustomAlertDialog cad = new CustomAlertDialog(this, listener);
			cad.showConfirmDialog(getString(R.string.alert),getString(R.string.closeWithoutSave_message));
        } else {
            dismiss();
        }
    }

	/******************************************************************/
	/**
	 * Asynctask para guardar un fichero, nuevo o editado
	 */
	public void saveFile(final com.melsavik.model.File pFile, final Boolean pIsEditing) {

		AdditioAsyncTask asyncTask = new AdditioAsyncTask() {
			// Show a progress dialog while the data is saved
			private final ProgressDialog progressDialog = new ProgressDialog(getActivity(),R.style.ProgressDialog);
			Boolean mSavedWithoutErrors = true;

			@Override
			public void onPreExecute() {
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getString(R.string.loading));
				progressDialog.show();
			}

			@Override
			public void doInBackground() {
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

				DaoSession daoSession = ((AppCommons) context.getApplicationContext()).getDaoSession();
				SQLiteDatabase db = daoSession.getDatabase();
				FileDao fDao = daoSession.getFileDao();

				// The insert or update runs in one transaction. endTransaction in finally commits
				// only if setTransactionSuccessful was reached, so an exception rolls it back.
				db.beginTransaction();

				try {
					if (!pIsEditing) {
						List<com.melsavik.model.File> listFiles = fDao.loadAll();

						// A new file goes one above the highest position among all files the DAO
						// loads, not only this template's files. For example, if the maximum is 4,
						// the new file gets 5.
						pFile.setPosition(com.melsavik.model.File.getMaxPosition(listFiles) + 1);
						fDao.insert(pFile);
					} else {
						fDao.update(pFile);
					}

					db.setTransactionSuccessful();
				} catch (Exception e) {
					mSavedWithoutErrors = false;
					if (!Constants.DEVELOPMENT_MODE) {
						FirebaseCrashlytics.getInstance().recordException(e);
					}
				} finally {
					db.endTransaction();
				}
			}

			@Override
			public void onPostExecute() {
				if (!mSavedWithoutErrors) {
					// On a failed edit pFile is refreshed, and a generic error is shown.
					if (pIsEditing) {
						((AppCommons) context.getApplicationContext()).getDaoSession().getFileDao().refresh(pFile);
					}

					CustomAlertDialog cad = new CustomAlertDialog(TemplateDlgFragment.this, null);
					cad.showWarningDialog(getString(R.string.alert),getString(R.string.unknown_error));
				}

				// Close the loading dialog if is shown
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				// The relation to the template is created for new files that were stored only.
				if (!pIsEditing && mSavedWithoutErrors) {
					pagerResourcesSelector.createFileRelation(pFile);
				}
			}
		};

		asyncTask.execute();

		if (!asyncTask.isShutdown()) {
			asyncTask.shutdown();
		}
	}
}
