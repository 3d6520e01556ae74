/*
 * Picks a random student from a group, flicking through several names and photos before settling
 * on one. Creation loads the group and the complete-circle setting. When that setting is "true",
 * it also loads the GUIDs already picked in the current cycle, shows the first eligible student
 * and starts calculateRandomStudent. That posts a Handler runnable which shows randomSteps random
 * students, one every interval ms. The last one plays a scale animation, is added to the picked
 * set and, in circle mode, is saved and sent to the target fragment. In circle mode
 * getCurrentStudents drops picked students and starts a new cycle once all of them have been
 * picked.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.CountlyManager;
import com.melsavik.domain.MagicWandFullCicle;
import com.melsavik.helper.Helper;
import com.melsavik.helper.ImageHelper;
import com.melsavik.model.Group;
import com.melsavik.model.Settings;
import com.melsavik.model.Student;
import com.melsavik.model.StudentGroup;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class StudentRandomDlgFragment extends CustomDialogFragment {

    private ImageView imgRefresh;
    private TypefaceTextView txtName;
    private ImageView ivPhoto;
    private LinearLayout layoutStudent;

    private Group group;
    private StudentGroup studentGroup;
    /**
     * Candidate list; getCurrentStudents reassigns it, and in circle mode it shrinks as students
     * are picked.
     */
    private ArrayList<StudentGroup> studentGroupList;
    /**
     * GUIDs of students already picked in the current cycle; only persisted in circle mode.
     */
    private Set<String> pickedStudentsGUID;
    /**
     * Raw setting value; circle mode applies only when it equals "true".
     */
    private String randomizeCompleteCircle;

    private Handler handler;
    private Runnable runnable;
    /**
     * Delay between animation steps; with 10 steps the flicker lasts about 1.5 seconds.
     */
    private int interval = 150; // 1000 ms = 1 second
    private int randomSteps = 10;
    /**
     * Step counter, reset to 0 by the refresh button; showStudent treats nextStep >= randomSteps
     * as the final step.
     */
    private int nextStep = 0;
    private Context context;



    /**
     * @return A new instance of fragment StudentRandomDlgFragment.
     */
    public static StudentRandomDlgFragment newInstance() {
        return new StudentRandomDlgFragment();
    }

    public static StudentRandomDlgFragment newInstance(Group group) {
        StudentRandomDlgFragment fragment = new StudentRandomDlgFragment();
        Bundle args = new Bundle();
        args.putSerializable("Group", group);
        fragment.setArguments(args);
        return fragment;
    }

    public StudentRandomDlgFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, 0);

        if (getArguments() != null && getArguments().containsKey("Group")) {
            group = (Group) getArguments().getSerializable("Group");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Touching outside doesn't close the dialog, so it closes through the close button or the
        // system's own dismissal.
        this.getDialog().setCanceledOnTouchOutside(false);
        this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        context = getActivity().getApplicationContext();

        View view = inflater.inflate(R.layout.dlgfragment_student_random, container, false);

        CountlyManager.getInstance().trackEvent("random_student_opened");

        layoutStudent = view.findViewById(R.id.layout_student);
        ivPhoto = view.findViewById(R.id.img_photo);

        txtName = view.findViewById(R.id.txt_name);
        txtName.setTextColor(group.getRGBColor());

        imgRefresh = view.findViewById(R.id.btn_refresh);
        // Refresh stays disabled from the click until showStudent's final animation enables it
        // again, so draws can't overlap.
        imgRefresh.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS / 4) {
            @Override
            public void onDebouncedClick(View v) {
                nextStep = 0;
                imgRefresh.setEnabled(false);
                calculateRandomStudent();
            }
        });

        ImageView btnClose = view.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A result is sent only once a student has been chosen, as the "StudentGroup"
                // extra passed to the target fragment's onActivityResult.
                if (studentGroup != null) {
                    Intent result = new Intent();
                    Bundle args = new Bundle();
                    args.putSerializable("StudentGroup", studentGroup);
                    result.putExtras(args);

                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
                }

                dismiss();
            }
        });

        pickedStudentsGUID = new HashSet<String>();

        Settings randomizeCompleteCircleSetting = Settings.getRandomizeCompleteCircle(((AppCommons)context.getApplicationContext()).getDaoSession());
        randomizeCompleteCircle = randomizeCompleteCircleSetting.getValue();
        // Earlier picks are loaded only in circle mode; otherwise every student stays eligible on
        // every draw.
        if ("true".equals(randomizeCompleteCircle)) {
            Set<String> previousPicksStudentsGUID = MagicWandFullCicle.loadCurrentPickedStudentsGUID(context, group.getGuid());
            if (previousPicksStudentsGUID != null) {
                pickedStudentsGUID.addAll(previousPicksStudentsGUID);
            }
        }

        // Compute random student
        studentGroupList = new ArrayList<StudentGroup>(group.getStudentGroupList());

        // The first eligible student is shown as a placeholder while the draw runs; an empty group
        // hides the photo, shows a message and leaves refresh disabled.
        if (studentGroupList.size() > 0) {
            studentGroupList = getCurrentStudents();
            StudentGroup studentGroupFirstStudent = studentGroupList.get(0);
            showStudent(studentGroupFirstStudent.getStudent());
            imgRefresh.setEnabled(false);
            calculateRandomStudent();
        } else {
            FrameLayout layout_photo = view.findViewById(R.id.layout_photo);
            layout_photo.setVisibility(View.GONE);
            imgRefresh.setEnabled(false);
            txtName.setText(context.getString(R.string.studentRandomizer_noStudents));
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Getting display
        setRandomDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Tablets keep their dialog size when the configuration changes.
        if (!((AppCommons)context.getApplicationContext()).getIsTablet()) {
            setRandomDialogDimensions();
        }
    }

    /**
     * Returns an index from 0 to size-1; Random.nextInt throws IllegalArgumentException on an
     * empty list.
     */
    private int getRandomIndex() {
        Random rand = new Random();
        return rand.nextInt(studentGroupList.size());
    }

    private void calculateRandomStudent() {
        studentGroupList = getCurrentStudents();
        try {
            handler = new Handler();
            runnable = new Runnable() {
                @Override
                public void run() {
                    // Each run shows the current pick and then draws the next one. With
                    // randomSteps 10, run 10 shows the final student and records it instead of
                    // drawing again.
                    if (studentGroup == null || studentGroup.getStudent() == null)
                        return;

                    nextStep++;
                    showStudent(studentGroup.getStudent());
                    if (nextStep < randomSteps) {
                        studentGroup = studentGroupList.get(getRandomIndex());

                        handler.postDelayed(this, interval);
                    } else {
                        updateMagicWandCompleteCicle();
                    }
                }
            };

            // With several candidates, the first pick is drawn here and the animated steps follow.
            if (studentGroupList.size() > 1) {
                studentGroup = studentGroupList.get(getRandomIndex());
                handler.postDelayed(runnable, interval);
            } else {
                // With one candidate the index is always 0. In circle mode the ten steps still
                // animate, all showing the same student.
                studentGroup = studentGroupList.get(getRandomIndex());
                if ("true".equals(randomizeCompleteCircle)) {
                    handler.postDelayed(runnable, interval);
                } else {
                    studentGroup = studentGroupList.get(0);
                    // Without circle mode, setting nextStep to randomSteps makes showStudent treat
                    // this as the final step and play the animation at once.
                    nextStep = randomSteps;
                    showStudent(studentGroup.getStudent());

                    updateMagicWandCompleteCicle();
                }
            }
        } catch (Exception e) {
            if (!Constants.DEVELOPMENT_MODE) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    private void updateMagicWandCompleteCicle() {
        // The GUID is always added to the set, but it is saved and sent on at once only in circle
        // mode; otherwise the result waits for the close button.
        pickedStudentsGUID.add(studentGroup.getStudent().getGuid());
        if ("true".equals(randomizeCompleteCircle)) {
            MagicWandFullCicle.saveCurrentPickedStudentsGUID(context, pickedStudentsGUID, group.getGuid());
            Intent result = new Intent();
            Bundle args = new Bundle();
            args.putSerializable("StudentGroup", studentGroup);
            result.putExtras(args);

            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
        }
    }

    private ArrayList<StudentGroup> getCurrentStudents() {
        if ("true".equals(randomizeCompleteCircle)) {
            // creamos copia de la lista de estudiantes para no modificar la misma lista.
            ArrayList<StudentGroup> currentStudentsGroup = new ArrayList<StudentGroup>();
            currentStudentsGroup.addAll(studentGroupList);
            // Filters a copy, so the loop doesn't change the list it is iterating; entries without
            // a student or GUID are never excluded.
            for (StudentGroup studentGroup : studentGroupList) {
                if (studentGroup.getStudent() != null && studentGroup.getStudent().getGuid() != null) {
                    if (pickedStudentsGUID.contains(studentGroup.getStudent().getGuid())) {
                        currentStudentsGroup.remove(studentGroup);
                    }
                }
            }

            // For example, with 3 students all picked, the copy is empty. All 3 are restored and
            // the picked set is cleared; the cleared set is saved at the next
            // updateMagicWandCompleteCicle.
            if (currentStudentsGroup.size() == 0) {
                // la lista de estudiantes ha llegado al final, iniciamos nuevo ciclo
                currentStudentsGroup.addAll(group.getStudentGroupList());
                // actualizamos la lista de estudiantes
                studentGroupList.clear();
                studentGroupList.addAll(group.getStudentGroupList());
                pickedStudentsGUID.clear();
            }

            return currentStudentsGroup;
        }

        // Outside circle mode the same list object is returned unchanged.
        return studentGroupList;
    }

    private void showStudent(Student student) {
        boolean lastStep = nextStep >= randomSteps;

        String studentName = student.getFullName(((AppCommons)context.getApplicationContext()).getDaoSession());
        txtName.setText(studentName);

        if (student.getPicture() != null) {
            // Si s'ha obtingut foto la mostrem
            int sizeInPixel = Math.round(context.getResources().getDimension(R.dimen.photo_randomstudent_size));
            ImageHelper.loadRoundBitmapWithBorderFromByteArray(ivPhoto, sizeInPixel, sizeInPixel, group.getRGBColor(), student.getPicture());
        } else {
            // The bitmap is cleared before the placeholder resource is applied.
            ivPhoto.setImageBitmap(null);
            ivPhoto.setImageResource(R.drawable.ic_student_photo_big);
        }

        // On the final step the student layout scales out, and 500 ms later scales back in and
        // re-enables refresh.
        if (lastStep) {
            final Animation photoAnimationIn = AnimationUtils.loadAnimation(context, R.anim.scale_in);
            Animation photoAnimationOut = AnimationUtils.loadAnimation(context, R.anim.scale_out);

            final Handler animHandler = new Handler();
            final Runnable animRunnable = new Runnable() {
                @Override
                public void run() {
                    layoutStudent.startAnimation(photoAnimationIn);

                    if (animHandler != null) {
                        animHandler.removeCallbacks(this);
                    }

                    imgRefresh.setEnabled(true);
                }
            };

            layoutStudent.startAnimation(photoAnimationOut);
            animHandler.postDelayed(animRunnable, 500);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Removes any pending step so the draw stops after dismissal; handler is null if no draw
        // has started.
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
    }
}
