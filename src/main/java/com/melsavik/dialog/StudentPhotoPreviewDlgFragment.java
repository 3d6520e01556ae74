/*
 * Shows one student's stored picture in a dialog with a black background that fills the display.
 * newInstance puts the student and a fromDialog flag into the arguments, and onCreate reads them
 * back into fields. onCreateView builds the view and refreshes the student unless fromDialog is
 * set. It defers decoding the picture bytes to the image view's first pre-draw pass, where the
 * view is sized to match the bitmap. onResume and configuration changes both stretch the dialog
 * window to the full display size.
 */
package com.melsavik.dialog;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import com.melsavik.additio.R;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.Constants;
import com.melsavik.model.Student;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class StudentPhotoPreviewDlgFragment extends DialogFragment {

    private Student student;
    /**
     * When true, onCreateView skips student.refresh() and uses the deserialized copy exactly as it
     * was passed in.
     */
    private Boolean fromDialog = false;
    private ImageView mImageView;
    /**
     * Lower bound in pixels for each side of the image view; a 120x300 bitmap gets a 200x300 view.
     */
    private static int MIN_IMAGE_SIZE = 200;

    public StudentPhotoPreviewDlgFragment() {
    }

    public static StudentPhotoPreviewDlgFragment newInstance(Student student, Boolean fromDialog) {
        StudentPhotoPreviewDlgFragment fragment = new StudentPhotoPreviewDlgFragment();
        Bundle args = new Bundle();
        args.putBoolean("fromDialog", fromDialog);

        // With a null student the "Student" key is left out, so onCreate leaves the field null.
        if (student != null) {
            args.putSerializable("Student", student);
        }

        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The containsKey checks keep the field defaults when an argument is absent.
        if (getArguments() != null && getArguments().containsKey("fromDialog")) {
            fromDialog = getArguments().getBoolean("fromDialog");

        }

        if (getArguments() != null && getArguments().containsKey("Student")) {
            student = (Student) getArguments().getSerializable("Student");
        }

        // Keeps this fragment instance, and so its fields, across activity re-creation.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, 0);
        if(!Constants.DEVELOPMENT_MODE){
            FirebaseCrashlytics.getInstance().log("StudentPhotoPreviewDlgFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before the dialog's content is set, so this has to run
        // before the view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getDialog().setCanceledOnTouchOutside(true);
        this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        View view = inflater.inflate(R.layout.dlgfragment_student_photo_preview, container, false);

        TypefaceTextView tvClose = view.findViewById(R.id.tv_close);
        tvClose.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                dismiss();
            }
        });

        try {

            // Refreshes the student before its picture is read; callers that already hold a
            // current copy pass fromDialog true to skip this.
            if (!fromDialog) {
                student.refresh();
            }

            mImageView = view.findViewById(R.id.iv_photo);
            // Decoding waits until just before the first draw, when the view has layout params
            // that can be resized.
            mImageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {

                    try {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(student.getPicture(), 0, student.getPicture().length);
                        mImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        mImageView.setImageBitmap(bitmap);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mImageView.getLayoutParams();
                        // Each side takes the bitmap size or MIN_IMAGE_SIZE, whichever is larger;
                        // for example, 640 stays 640 and 150 becomes 200.
                        layoutParams.width = bitmap.getWidth() > MIN_IMAGE_SIZE ? bitmap.getWidth() : MIN_IMAGE_SIZE;
                        layoutParams.height = bitmap.getHeight() > MIN_IMAGE_SIZE ? bitmap.getHeight() : MIN_IMAGE_SIZE;
                        mImageView.setLayoutParams(layoutParams);
                        mImageView.requestLayout();
                    } catch (Exception e) {
                        if (!Constants.DEVELOPMENT_MODE) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        mImageView.getViewTreeObserver().removeOnPreDrawListener(this);
                    } finally {
                        // Removing the listener in finally makes the decode and resize run only
                        // once, whether or not they failed; returning true lets the current draw
                        // go ahead.
                        mImageView.getViewTreeObserver().removeOnPreDrawListener(this);

                    }
                    return true;
                }
            });
        } catch (Exception e) {
            // Setup failures are reported to Crashlytics outside development mode, and the
            // inflated view is still returned.
            if (!Constants.DEVELOPMENT_MODE) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Getting display
        setDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setDialogDimensions();
    }

    private void setDialogDimensions(){
        // The window is set to the display's pixel size, so the dialog covers the screen in either
        // orientation.
        Display display = ((WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        getDialog().getWindow().setLayout(width, height);
    }
}
