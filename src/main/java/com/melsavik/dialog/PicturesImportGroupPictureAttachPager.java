/*
 * Fragment page that finds faces in a picture and lets the user link each face to a student of the
 * group. extractFaces starts a background task. The task decodes the image from its Uri, scales it
 * to 2500 pixels on the longer side and runs a face detector on the result. When the task
 * finishes, each face is cropped and shown in a row with a name field that suggests the group's
 * students. Picking a suggestion pairs that student with the cropped face in the pictures list,
 * which keeps one entry per student and is read through getPictures. Touching the page hides the
 * soft keyboard when it looks open.
 */
package com.melsavik.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melsavik.adapter.FullNameStudentListWithGroupAdapter;
import com.melsavik.adapter.StudentListWithGroupsAdapter;
import com.melsavik.additio.R;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.FloatLabeledAutoCompleteTextView;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.model.Group;
import com.melsavik.model.Student;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PicturesImportGroupPictureAttachPager extends AdditioFragment {

    /**
     * Reference to this fragment, used inside the anonymous task to check whether the fragment is
     * attached and visible before showing the progress dialog.
     */
    private PicturesImportGroupPictureAttachPager self;
    /**
     * Student and face pairs picked by the user; addPicture keeps at most one pair per student,
     * compared with equals, with the newest pair last.
     */
    private ArrayList<Pair<Student, Bitmap>> pictures;
    private LinearLayout llStudentPictures;
    private TypefaceTextView txtNoFacesDetected;
    private Group group;
    private View rootView;

    /**
     * The group travels as a Serializable argument under "Group". A null group is left out, so
     * onCreate keeps group null and the page falls back to default colours and an empty student
     * list.
     */
    public static PicturesImportGroupPictureAttachPager newInstance(Group group) {
        PicturesImportGroupPictureAttachPager picturesImportGroupPictureAttachPager = new PicturesImportGroupPictureAttachPager();

        Bundle bundle = new Bundle();
        if (group != null) {
            bundle.putSerializable("Group", group);
        }
        picturesImportGroupPictureAttachPager.setArguments(bundle);

        return picturesImportGroupPictureAttachPager;
    }

    public PicturesImportGroupPictureAttachPager() {
        pictures = new ArrayList<>();
        self = this;
    }

    /**
     * Returns the field itself rather than a copy, so callers see pairs added later.
     */
    public ArrayList<Pair<Student, Bitmap>> getPictures() {
        return pictures;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("Group")) {
            group = (Group) getArguments().getSerializable("Group");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.pager_picures_import_link_students, container, false);

        // The two headings are tinted only when the group has a colour.
        if (group != null && group.getRGBColor() != null) {
            ((TypefaceTextView) rootView.findViewById(R.id.txt_step2)).setTextColor(group.getRGBColor());
            ((TypefaceTextView) rootView.findViewById(R.id.txt_preview)).setTextColor(group.getRGBColor());
        }

        llStudentPictures = (LinearLayout) rootView.findViewById(R.id.ll_picture_student);
        txtNoFacesDetected = (TypefaceTextView) rootView.findViewById(R.id.txt_no_face_detected);

        // Both touch listeners return false, so the touch still reaches the views after the
        // keyboard is hidden.
        rootView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isShowingKeyboard()) {
                    hideKeyboardFrom(getContext(), rootView);
                }
                return false;
            }
        });

        llStudentPictures.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isShowingKeyboard()) {
                    hideKeyboardFrom(getContext(), rootView);
                }
                return false;
            }
        });


        return rootView;
    }

    /**
     * Each call clears the rows shown for any earlier image and runs detection again on the new
     * one.
     */
    public void extractFaces(Uri imageUri) {
        loadFaces(imageUri);
    }

    // Scales the longer side of the bitmap to maxLength, keeping the aspect ratio
    public Bitmap getResizedBitmap(Bitmap bm, int maxLength) {

        int width = bm.getWidth();
        int height = bm.getHeight();


        // Example with maxLength 2500: a 4000x3000 image has ratio 1.33, so width becomes 2500 and
        // height 2500 / 1.33 = 1875. A 3000x4000 image keeps height 2500 and gets width 1875.
        // Smaller images are enlarged the same way, and a square image becomes maxLength by
        // maxLength.
        float ratioBitmap = (float) width / (float) height;

        int finalWidth = maxLength;
        int finalHeight = maxLength;
        if (ratioBitmap > 1) {
            finalHeight = (int) ((float) maxLength / ratioBitmap);
        } else {
            finalWidth = (int) ((float) maxLength * ratioBitmap);
        }


        return Bitmap.createScaledBitmap(bm, finalWidth,
                finalHeight, true);
    }

    private void loadFaces(final Uri imageUri) {

        // These task fields carry the scaled bitmap and the detected faces from the background
        // step to onPostExecute; faces stays null if any step fails.
        AdditioAsyncTask task = new AdditioAsyncTask() {

            private SparseArray<Face> faces;
            private ProgressDialog progressDialog = new ProgressDialog(getContext(), R.style.ProgressDialog);
            private Bitmap bitmap;

            @Override
            public void onPreExecute() {
                // Removes the rows of a previous image before a new one loads.
                llStudentPictures.removeAllViews();
                txtNoFacesDetected.setVisibility(View.GONE);

                progressDialog.setMessage(getString(R.string.loading));

                // The dialog is shown only while the fragment is attached and visible;
                // onPostExecute dismisses it only if it is showing.
                if (!self.isDetached() && self.isVisible()) {
                    progressDialog.show();
                }
            }


            @Override
            public void doInBackground() {

                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                InputStream inputStream = null;
                try {
                    // Any failure from here on is caught below, for example an unreadable Uri or a
                    // decode that returns null and makes the resize throw. This leaves faces null,
                    // so the no-face text is shown.
                    inputStream = getActivity().getContentResolver().openInputStream(imageUri);
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    // Faces are detected on the scaled bitmap, so their positions match the pixels
                    // that printFaces later crops from the same bitmap.
                    bitmap = getResizedBitmap(bitmap, 2500);
                    // Tracking is off because the detector sees a single still frame, and it is
                    // released right after detect.
                    FaceDetector detector = new FaceDetector.Builder(getContext())
                            .setTrackingEnabled(false)
                            .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                            .build();


                    Frame frame = new Frame.Builder().setBitmap(bitmap).build();
                    faces = detector.detect(frame);
                    detector.release();

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The stream is closed whether or not decoding and detection worked.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }


            @Override
            public void onPostExecute() {

                // Null means the background step failed and size zero means no face was found;
                // both show the same message.
                if (faces == null || faces.size() == 0) {
                    txtNoFacesDetected.setVisibility(View.VISIBLE);
                } else {
                    printFaces();
                }

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            private void printFaces() {
                // Iterates by index with valueAt because the SparseArray keys are detector ids,
                // not positions.
                for (int i = 0; i < faces.size(); i++) {

                    Face face = faces.valueAt(i);

                    Bitmap bmFace;
                    try {
                        // A negative position is clipped to the bitmap edge, keeping only the
                        // visible part of the face. A crop that still runs past the bitmap edge
                        // makes createBitmap throw, and the catch below drops just that face.
                        int left = (int) Math.max(0, face.getPosition().x);
                        int top = (int) Math.max(0, face.getPosition().y);
                        bmFace = Bitmap.createBitmap(bitmap, left, top,
                                (int) (face.getPosition().x + face.getWidth()) - left, (int) (face.getPosition().y + face.getHeight()) - top);

                        // Each face gets its own row with an image and a name field. The row is
                        // added only if every step in this try succeeds.
                        LayoutInflater inflater = PicturesImportGroupPictureAttachPager.this.getActivity().getLayoutInflater();
                        View itemView = inflater.inflate(R.layout.import_photo_item, null);

                        final ImageView ivFace = (ImageView) itemView.findViewById(R.id.iv_face_student);
                        ivFace.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        ivFace.setImageBitmap(bmFace);

                        final FloatLabeledAutoCompleteTextView et_floatingHint = (FloatLabeledAutoCompleteTextView) itemView.findViewById(R.id.et_name_student);

                        et_floatingHint.changeAutoCompleteBehavior();

                        if (group != null && group.getColor() != null) {
                            et_floatingHint.setHintTextColor(group.getRGBColor());
                        }

                        et_floatingHint.getAutoCompleteTextView().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

                        // Without a group the adapter gets an empty list, so the field offers no
                        // suggestions.
                        final ArrayList<Student> students = group != null ? group.getStudents() : new ArrayList<Student>();

                        FullNameStudentListWithGroupAdapter adapter = new FullNameStudentListWithGroupAdapter(getContext(), students, R.layout.list_item_student_with_groups);
                        et_floatingHint.getAutoCompleteTextView().setAdapter(adapter);
                        // Suggestions appear once three characters are typed.
                        et_floatingHint.getAutoCompleteTextView().setThreshold(3);

                        et_floatingHint.getAutoCompleteTextView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The clicked row's tag holds the adapter's view holder. Its id is
                                // used to reload the student from the database, so the pair stores
                                // that loaded entity.
                                StudentListWithGroupsAdapter.ViewHolder holder = (StudentListWithGroupsAdapter.ViewHolder) view.getTag();

                                Student student = ((AppCommons) getContext().getApplicationContext()).getDaoSession().getStudentDao().load(holder.getId());

                                et_floatingHint.getAutoCompleteTextView().setText(student.getFullName(((AppCommons) getContext().getApplicationContext()).getDaoSession()));

                                // bmFace is this row's crop, so the pair links the chosen student
                                // to the face shown beside the field.
                                Pair<Student, Bitmap> picture = new Pair<Student, Bitmap>(student, bmFace);
                                addPicture(picture);

                            }
                        });

                        llStudentPictures.addView(itemView);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        };

        task.execute();

        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    /**
     * Replaces any earlier pair for the same student. The loop stops at the first match by equals
     * and removes it, then the new pair is appended. Example: with [(A, f1), (B, f2)], adding (A,
     * f3) gives [(B, f2), (A, f3)]. Choosing different students for the same face adds one pair
     * for each of them.
     */
    private void addPicture(Pair<Student, Bitmap> currentPicture) {

        Student student = currentPicture.first;
        Bitmap bitmap = currentPicture.second;

        Boolean found = false;

        for (int i = 0; i < pictures.size() && !found; i++) {

            Student studentTemporal = pictures.get(i).first;

            if (studentTemporal.equals(student)) {
                pictures.remove(i);
                found = true;
            }

        }

        pictures.add(currentPicture);

    }

    /**
     * Hides the soft keyboard for the window that holds view; context only supplies the input
     * method service.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Worked example: a root height of 2000 with a visible frame bottom of 1200 gives 800. That is
     * above 2000 * 0.15 = 300, so the keyboard counts as shown. A bottom of 1900 gives 100, which
     * counts as hidden.
     */
    private boolean isShowingKeyboard() {

        Boolean isShowing = false;

        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);

        int screenHeight = rootView.getRootView().getHeight();

        // r.bottom is the position above soft keypad or device button.
        // if keypad is shown, the r.bottom is smaller than that before.
        int keypadHeight = screenHeight - r.bottom;

        if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
            isShowing = true;
        }

        return isShowing;
    }


}
