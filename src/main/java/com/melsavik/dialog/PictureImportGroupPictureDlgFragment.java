/*
 * Runs a two-step dialog that turns one class photo into per-student photos. Step 1 opens the
 * system chooser and shows a scaled preview of the chosen image. Step 2 hands that image's URI to
 * a child pager fragment. On import, the dialog reads the pager's student and face pairs and
 * writes each face into its student row on a background task, inside one database transaction. The
 * fields pictureUri and currentStep decide which step and buttons are visible, and they survive
 * view recreation because the instance is retained.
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.Helper;
import com.melsavik.helper.ImageHelper;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.Student;
import com.melsavik.model.StudentDao;
import com.melsavik.model.SyncCounter;
import com.melsavik.model.SyncCounterDao;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Two-step import of student photos from one class picture. Step 1 picks the picture; step 2
 * (PicturesImportGroupPictureAttachPager) finds the faces in it and lets the user link each face
 * to a student of the group. Importing stores every linked face as that student's photo and tells
 * the target fragment to refresh the students.
 */
public class PictureImportGroupPictureDlgFragment extends CustomDialogFragment {

    /**
     * Request code matched in onActivityResult; results that carry any other code are ignored
     * there.
     */
    private static final int REQUEST_PICK_PICTURE = 146;
    /**
     * Tag under which the pager is added, so onCreateView can find an already attached pager
     * instead of adding a second one.
     */
    private static final String TAG_ATTACH_PAGER = "PicturesImportGroupPictureAttachPager";

    /**
     * Application context, set in onCreateView; the casts to AppCommons for the tablet check and
     * the DaoSession rely on it being the application object.
     */
    private Context context;
    private Group group;
    /**
     * Stays null until the chooser returns an image; while it is null, Next stays hidden.
     */
    private Uri pictureUri;
    /**
     * Kept in a field so the back key handler and a recreated view both know which step is
     * showing.
     */
    private int currentStep = 1;

    private PicturesImportGroupPictureAttachPager attachPager;

    private TypefaceTextView txtCancel;
    private TypefaceTextView txtNext;
    private TypefaceTextView txtImport;
    private LinearLayout llBack;
    private View llSelectPicture;
    private View flAttachFaces;
    private ImageView ivGroupPicture;
    private TypefaceTextView txtPictureNotSelected;

    public PictureImportGroupPictureDlgFragment() {
    }

    /**
     * The group is optional; with null no "Group" key is stored, so onCreate leaves group null, no
     * colours are applied and the pager is created with null.
     */
    public static PictureImportGroupPictureDlgFragment newInstance(Group group) {
        PictureImportGroupPictureDlgFragment fragment = new PictureImportGroupPictureDlgFragment();
        Bundle args = new Bundle();
        if (group != null) {
            args.putSerializable("Group", group);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, 0);

        if (getArguments() != null && getArguments().containsKey("Group")) {
            group = (Group) getArguments().getSerializable("Group");
        }

        // A retained instance keeps group, pictureUri, currentStep and the pager reference when
        // the activity is recreated.
        setRetainInstance(true);

        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("PictureImportGroupPictureDlgFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before the dialog's content is set, which
        // DialogFragment does after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        context = getActivity().getApplicationContext();

        View rootView = inflater.inflate(R.layout.dlgfragment_picture_import_group_picture, container, false);

        llSelectPicture = rootView.findViewById(R.id.ll_select_picture);
        flAttachFaces = rootView.findViewById(R.id.fl_attach_faces);
        ivGroupPicture = (ImageView) rootView.findViewById(R.id.iv_group_picture);
        txtPictureNotSelected = (TypefaceTextView) rootView.findViewById(R.id.txt_picture_not_selected);

        llBack = (LinearLayout) rootView.findViewById(R.id.ll_back);
        // Back only appears in step 2; it returns to step 1 without clearing pictureUri, so Next
        // shows again.
        llBack.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                showStep(1);
            }
        });

        txtCancel = (TypefaceTextView) rootView.findViewById(R.id.txt_cancel);
        txtCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                dismiss();
            }
        });

        txtNext = (TypefaceTextView) rootView.findViewById(R.id.txt_next);
        txtNext.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // The faces page needs its view, which exists once its transaction has run.
                if (pictureUri != null && attachPager.getView() != null) {
                    // The faces container is made visible first, so the pager is on screen while
                    // it extracts faces from the URI.
                    showStep(2);
                    attachPager.extractFaces(pictureUri);
                }
            }
        });

        txtImport = (TypefaceTextView) rootView.findViewById(R.id.txt_import);
        txtImport.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                importPictures();
            }
        });

        View llChoosePicture = rootView.findViewById(R.id.ll_choose_picture);
        llChoosePicture.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // CATEGORY_OPENABLE limits the chooser to content that can be opened as a stream,
                // which the preview needs in order to read the image.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, getString(R.string.picturesImport_choose_picture)), REQUEST_PICK_PICTURE);
            }
        });

        // getRGBColor can be null, and the null check avoids unboxing it into the int.
        if (group != null && group.getRGBColor() != null) {
            int color = group.getRGBColor();
            txtNext.setTextColor(color);
            txtImport.setTextColor(color);
            ((TypefaceTextView) rootView.findViewById(R.id.txt_step1)).setTextColor(color);
            ((TypefaceTextView) rootView.findViewById(R.id.txt_choose_picture)).setTextColor(color);
        }

        // The faces page is a child fragment kept in the container; a retained one is reused.
        attachPager = (PicturesImportGroupPictureAttachPager) getChildFragmentManager().findFragmentByTag(TAG_ATTACH_PAGER);
        if (attachPager == null) {
            attachPager = PicturesImportGroupPictureAttachPager.newInstance(group);
            // commit() runs later, so the pager may have no view yet; this is why Next checks
            // attachPager.getView().
            getChildFragmentManager().beginTransaction().replace(R.id.fl_attach_faces, attachPager, TAG_ATTACH_PAGER).commit();
        }

        // After a recreation, this rebuilds the preview from the kept pictureUri and restores the
        // step that was showing.
        showPicturePreview();
        showStep(currentStep);

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Only ACTION_DOWN is handled, so one press moves back one step; returning false in step 1
        // lets the default back handling cancel the dialog.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // On the faces step, back returns to the picture step.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && currentStep == 2) {
                    showStep(1);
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
        // On tablets the dimensions are left as they were when the configuration changes; only
        // other devices recompute them.
        if (!((AppCommons) context.getApplicationContext()).getIsTablet()) {
            setDialogDimensions();
        }
    }

    @Override
    public void onDestroyView() {
        // With a retained instance, clearing the dismiss message keeps the dialog from being
        // dismissed when its view is torn down during recreation.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result with no URI, leaves the previous picture and step
        // unchanged.
        if (requestCode == REQUEST_PICK_PICTURE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            pictureUri = data.getData();
            showPicturePreview();
            // Calling showStep again updates Next's visibility now that pictureUri is set.
            showStep(1);
        }
    }

    private void showPicturePreview() {
        // If scaling or decoding throws, preview stays null and the not-selected text shows, but
        // pictureUri keeps the chosen value.
        Bitmap preview = null;
        if (pictureUri != null) {
            try {
                preview = ImageHelper.byteArrayToBitmap(Helper.scaleImage(getActivity(), pictureUri));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (preview != null) {
            ivGroupPicture.setImageBitmap(preview);
            ivGroupPicture.setVisibility(View.VISIBLE);
            txtPictureNotSelected.setVisibility(View.GONE);
        } else {
            ivGroupPicture.setVisibility(View.GONE);
            txtPictureNotSelected.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Step 1 shows the picture selection, with Next once a picture was chosen; step 2 shows the
     * faces with Back and Import.
     */
    private void showStep(int step) {
        currentStep = step;
        boolean firstStep = step == 1;
        llSelectPicture.setVisibility(firstStep ? View.VISIBLE : View.GONE);
        flAttachFaces.setVisibility(firstStep ? View.GONE : View.VISIBLE);
        llBack.setVisibility(firstStep ? View.GONE : View.VISIBLE);
        txtCancel.setVisibility(firstStep ? View.VISIBLE : View.GONE);
        // For example, in step 1 with pictureUri null Next is GONE; after a pick it becomes
        // VISIBLE, and in step 2 it is always GONE.
        txtNext.setVisibility(firstStep && pictureUri != null ? View.VISIBLE : View.GONE);
        txtImport.setVisibility(firstStep ? View.GONE : View.VISIBLE);
    }

    private void importPictures() {
        // The ArrayList constructor copies the pager's pairs, so the background loop works on a
        // snapshot of the links made so far.
        final List<Pair<Student, Bitmap>> pictures = new ArrayList<>(attachPager.getPictures());
        if (pictures.isEmpty()) {
            // With no linked faces nothing is saved and the dialog stays open.
            new CustomAlertDialog(this, null).showMessageDialog(getString(R.string.picturesImport_noStudentsLinked));
            return;
        }

        AdditioAsyncTask task = new AdditioAsyncTask() {
            // The dialog cannot be cancelled or dismissed by a touch, so the user cannot interact
            // while the rows are written.
            private final ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
            // Set to false in the catch block; onPostExecute reads it to choose between refresh
            // and dismiss, or a warning.
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.saving));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                // The cast works because context holds the application object.
                DaoSession daoSession = ((AppCommons) context).getDaoSession();
                SQLiteDatabase db = daoSession.getDatabase();
                StudentDao studentDao = daoSession.getStudentDao();

                // All student updates and counter increments share one transaction; an exception
                // skips setTransactionSuccessful, so endTransaction rolls back every row,
                // including the students saved before the failure.
                db.beginTransaction();
                try {
                    for (Pair<Student, Bitmap> picture : pictures) {
                        // The student is reloaded by id so the update writes the stored row and
                        // not the pair's copy; students that no longer exist are skipped.
                        Student student = studentDao.load(picture.first.getId());
                        if (student == null) {
                            continue;
                        }
                        // Same size and quality as a photo taken from the student dialog.
                        Bitmap face = ImageHelper.resizeAndCropBitmap(picture.second);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // The face is stored as JPEG at quality 70.
                        face.compress(Bitmap.CompressFormat.JPEG, 70, stream);

                        student.setPicture(stream.toByteArray());
                        // A new picture counter value marks the picture for upload.
                        student.setCounterPictureLastupdate(nextPictureCounter(daoSession));
                        student.setPictureUpdatedAt(new Date());
                        student.setPreventIncrementLocalCounterLastupdate(true);
                        studentDao.update(student);
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    // An exception on any student marks the whole import as failed.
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
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (mSavedWithoutErrors) {
                    // The target fragment gets RESULT_OK with refreshStudents=true under its own
                    // request code; without a target, the dialog just dismisses.
                    if (getTargetFragment() != null) {
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("refreshStudents", true);
                        intent.putExtras(bundle);
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                    }
                    dismiss();
                } else {
                    // On failure the dialog stays open, with the same links, so the import can be
                    // run again.
                    new CustomAlertDialog(PictureImportGroupPictureDlgFragment.this, null).showWarningDialog(getString(R.string.alert), getString(R.string.unknown_error));
                }
            }
        };

        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    /**
     * Increments and returns the picture counter, the SyncCounter row of type 1.
     */
    private static Integer nextPictureCounter(DaoSession daoSession) {
        SyncCounterDao syncCounterDao = daoSession.getSyncCounterDao();
        // The first matching row is used if there is one; with none, a row is created.
        List<SyncCounter> counters = syncCounterDao.queryBuilder().where(SyncCounterDao.Properties.Type.eq(1)).list();
        SyncCounter counter;
        if (counters.size() > 0) {
            // Example: an existing row holding 7 is updated to 8, and 8 is returned.
            counter = counters.get(0);
            counter.setCounter(counter.getCounter() + 1);
            syncCounterDao.update(counter);
        } else {
            // Example: with no row, one is inserted with counter 1, and 1 is returned.
            counter = new SyncCounter();
            counter.setType(1);
            counter.setCounter(1);
            syncCounterDao.insert(counter);
        }
        return counter.getCounter();
    }
}
