/*
 * Handles the photo actions for one student: pick an image from the gallery, take one with the
 * camera, preview the current picture or delete it. The gallery and camera buttons start
 * activities for result. onActivityResult turns the returned image into JPEG bytes, stores them on
 * the Student and hands the Student to the target fragment in a Serializable extra, then
 * dismisses. Deleting clears the picture and returns the Student the same way. The Student arrives
 * in the arguments, and the instance is retained across configuration changes.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.Constants;
import com.melsavik.helper.Helper;
import com.melsavik.helper.ImageHelper;
import com.melsavik.model.Student;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class StudentPhotoDlgFragment extends DialogFragment {

    /**
     * Package-visible rather than private, because the binding class assigns these fields directly
     * when ButterKnife.bind runs in onCreateView.
     */
    @BindView(R.id.btn_select_exisiting)
    TypefaceTextView tvSelectExisting;
    @BindView(R.id.btn_take_picture)
    TypefaceTextView tvTakePicture;
    @BindView(R.id.btn_preview)
    TypefaceTextView tvPreview;
    @BindView(R.id.btn_delete)
    TypefaceTextView tvDelete;

    private Student student;

    /**
     * Request codes for the camera and gallery intents; onActivityResult handles only these two.
     */
    private static final int REQUEST_IMAGE_CAMERA = 101;
    private static final int REQUEST_IMAGE_GALLERY = 102;
    private static final int DELETED_IMAGE = 103;


    public StudentPhotoDlgFragment() {
    }

    public static StudentPhotoDlgFragment newInstance(Student student) {

        StudentPhotoDlgFragment f = new StudentPhotoDlgFragment();
        Bundle args = new Bundle();
        if (student != null) {
            args.putSerializable("Student", student);
        }
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = this.getArguments();
        if (b != null) {
            if (b.containsKey("Student"))
                student = (Student) b.getSerializable("Student");
        }

        // Retained so the fragment and its Student survive a configuration change; onDestroyView
        // relies on this flag to keep the dialog open.
        setRetainInstance(true);

        // Set Theme
        setStyle(STYLE_NORMAL, 0);

        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
            firebaseCrashlytics.log("StudentPhotoDlgFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE); // remove title
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // round corners

        View rootView = inflater.inflate(R.layout.dlgfragment_student_photo, container, false);
        // Fills the four @BindView fields; initializeViews has to run after this because it uses
        // them.
        ButterKnife.bind(this, rootView);

        initializeViews();

        return rootView;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent intent) {

        // Only successful results are handled; a cancelled pick or capture leaves the dialog open
        // with nothing changed.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == REQUEST_IMAGE_CAMERA || requestCode == REQUEST_IMAGE_GALLERY) {

                byte[] imageData = null;
                Uri selectedImage = intent.getData();

                try {
                    // A content URI, as the gallery returns, goes to Helper.scaleImage. Without
                    // one, the image comes from the "data" extra, where the camera intent puts a
                    // small bitmap when no output file was given.
                    if (selectedImage != null) {

                        imageData = Helper.scaleImage(this.getActivity(), selectedImage);

                    } else {

                        Bundle extras = intent.getExtras();
                        Bitmap tomb_bitmap = (Bitmap) extras.get("data");
                        Bitmap thumbnailBitmap = ImageHelper.resizeAndCropBitmap(tomb_bitmap);

                        try {
                            File f;
                            // The thumbnail is written to a temporary cache file so ExifInterface
                            // can read an orientation tag from it; the file is deleted as soon as
                            // the tag is read.
                            f = File.createTempFile("studentImage", ".png", this.getContext().getCacheDir());

                            FileOutputStream fOut = new FileOutputStream(f.getPath());
                            thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fOut);
                            fOut.close();

                            ExifInterface ei = new ExifInterface(f.getPath());
                            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                            f.delete();

                            Bitmap rotatedBitmap = thumbnailBitmap;
                            // Only the 90, 180 and 270 degree tags rotate the image; any other
                            // value, undefined included, keeps it as it is.
                            switch (orientation) {
                                case ExifInterface.ORIENTATION_ROTATE_90:
                                    rotatedBitmap = rotateImage(thumbnailBitmap, 90);
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_180:
                                    rotatedBitmap = rotateImage(thumbnailBitmap, 180);
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_270:
                                    rotatedBitmap = rotateImage(thumbnailBitmap, 270);
                                    break;
                            }

                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                            imageData = stream.toByteArray();

                        } catch (Exception e) {
                            // If writing or reading the temp file fails, the unrotated thumbnail
                            // is compressed and used instead.
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                            imageData = stream.toByteArray();
                        }
                    }

                } catch (Exception e) {
                }

                // When a step above throws, imageData stays null, so no result is sent and the
                // dialog stays open.
                if (imageData != null) {
                    student.setPicture(imageData);

                    Intent i = new Intent();
                    Bundle b = new Bundle();
                    b.putSerializable("Student", student);
                    i.putExtras(b);
                    this.getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
                    dismiss();
                }

            }
        }
    }

    /**
     * Filtering is on, and createBitmap sizes the result to the rotated bounds: a 640x480 image
     * turned 90 degrees comes back 480x640.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Keep a retained dialog from being dismissed when its view is destroyed
        if ((getDialog() != null) && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    private void initializeViews() {

        tvSelectExisting.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // Changing the picture is refused with a message when the student isAttachedInDAO
                // and hasAnyStudentGroupBase.
                if (student.isAttachedInDAO() && student.hasAnyStudentGroupBase()) {
                    CustomAlertDialog customAlertDialog = new CustomAlertDialog(StudentPhotoDlgFragment.this, null);
                    customAlertDialog.showMessageDialog(getString(R.string.studentPicture_groupBase_message));
                } else {
                    Intent intent_upload = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent_upload, REQUEST_IMAGE_GALLERY);
                }
            }
        });

        tvTakePicture.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                if (student.isAttachedInDAO() && student.hasAnyStudentGroupBase()) {
                    CustomAlertDialog customAlertDialog = new CustomAlertDialog(StudentPhotoDlgFragment.this, null);
                    customAlertDialog.showMessageDialog(getString(R.string.studentPicture_groupBase_message));
                } else {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(intent, REQUEST_IMAGE_CAMERA);
                }
            }
        });

        // Preview and delete are shown only when the student already has a picture.
        tvPreview.setVisibility(student.getPicture() == null ? View.GONE : View.VISIBLE);
        tvPreview.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                DialogFragment studentPhotoPreviewDlgFragment = StudentPhotoPreviewDlgFragment.newInstance(student, true);
                studentPhotoPreviewDlgFragment.setShowsDialog(true);
                studentPhotoPreviewDlgFragment.show(getFragmentManager(), "studentPhotoPreviewDlgFragment");
            }
        });

        tvDelete.setVisibility(student.getPicture() == null ? View.GONE : View.VISIBLE);
        tvDelete.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // Unlike the gallery and camera checks, deletion is blocked by
                // hasAnyStudentGroupBase alone, without the isAttachedInDAO condition.
                if (student.hasAnyStudentGroupBase()) {
                    CustomAlertDialog customAlertDialog = new CustomAlertDialog(StudentPhotoDlgFragment.this, null);
                    customAlertDialog.showMessageDialog(getString(R.string.studentPicture_groupBase_message));
                } else {
                    // The picture is cleared on this fragment's Student, and the target fragment
                    // receives it as a RESULT_OK result, the same way as a new image.
                    student.setPicture(null);

                    Intent i = new Intent();
                    Bundle b = new Bundle();
                    b.putSerializable("Student", student);
                    i.putExtras(b);

                    dismiss();
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
                }
            }
        });

    }

}
