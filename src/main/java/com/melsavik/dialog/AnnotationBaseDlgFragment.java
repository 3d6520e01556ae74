/*
 * Base dialog for annotations that starts a photo capture, a video capture or a gallery pick
 * through AttachFilesHelper. It keeps the path returned for the photo so that subclasses can read
 * it. The activity is captured in onStart, so these actions rely on the dialog having started.
 */
package com.melsavik.dialog;

import androidx.fragment.app.FragmentActivity;

import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.helper.AttachFilesHelper;

public class AnnotationBaseDlgFragment extends CustomDialogFragment {

    protected String currentImageCapturePath;

    private FragmentActivity context;

    public AnnotationBaseDlgFragment(){
        super();
    }

    @Override
    public void onStart() {
        super.onStart();
        context = getActivity();
    }

    public void actionAddImageCapture() {
        currentImageCapturePath = AttachFilesHelper.takePicture(context, this);
    }

    public void actionAddVideoCapture() {
        AttachFilesHelper.recordVideo(context, this);
    }

    public void actionAddFromGallery() {
        AttachFilesHelper.pickPictureFromGallery(context, this);
    }
}
