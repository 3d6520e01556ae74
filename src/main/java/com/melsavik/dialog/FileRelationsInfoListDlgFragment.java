/*
 * Shows a small popup listing each object a file is linked to, placed beside a screen point given
 * by the caller. newInstance stores the point and the file id, and onCreate reads them back.
 * onCreateView inflates the list and hooks a layout listener that moves the window once its height
 * is known, and onActivityCreated starts the background load. The load fetches the file by id and
 * turns each related object into a two-part title and a breadcrumb subtitle. Text equal to the
 * owning group's title takes that group's colour, and on success the items go to a list adapter.
 */
package com.melsavik.dialog;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.melsavik.adapter.FileRelationsInfo;
import com.melsavik.adapter.FileRelationsInfoListAdapter;
import com.melsavik.adapter.FileRelationsInfoListItem;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.model.AdditioSuperClass;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.Event;
import com.melsavik.model.File;
import com.melsavik.model.Group;
import com.melsavik.model.Note;
import com.melsavik.model.PlanningSection;
import com.melsavik.model.StudentGroup;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class FileRelationsInfoListDlgFragment extends CustomDialogFragment {

        /**
         * Horizontal gap, in pixels, between the anchor point and the dialog's left edge.
         */
        private static final int DIALOG_OFFSET = 25;
        private View rootView;

        private Context context;
        private View.OnLayoutChangeListener onLayoutChangeListener;
        /**
         * Anchor point from the caller: index 0 is x and index 1 is y, both read by setPosition.
         */
        private int[] locations;
        /**
         * Id of the file whose relations are listed; it is read in the background load.
         */
        private Long fileId;

        private ListView fileRelationsInfoList;
        private FileRelationsInfoListAdapter fileRelationsInfoListAdapter;

        /**
         * putLong unboxes fileIdParam, so it must not be null.
         */
        public static FileRelationsInfoListDlgFragment newInstance(int[]locationsParam, Long fileIdParam) {
            FileRelationsInfoListDlgFragment fileRelationsInfoListDlgFragmentIn = new FileRelationsInfoListDlgFragment();
            Bundle bundle = new Bundle();
            bundle.putIntArray("locations", locationsParam);
            bundle.putLong("fileId", fileIdParam);
            fileRelationsInfoListDlgFragmentIn.setArguments(bundle);
            return fileRelationsInfoListDlgFragmentIn;
        }

        /**
         * The public no-argument constructor lets the framework recreate the fragment; the values
         * travel in the arguments bundle instead.
         */
        public FileRelationsInfoListDlgFragment() {
        }



        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setStyle(STYLE_NO_TITLE, R.style.GridDefaultDialog);

            if (this.getArguments() != null && this.getArguments().containsKey("locations"))
                this.locations = this.getArguments().getIntArray("locations");

            if (this.getArguments() != null && this.getArguments().containsKey("fileId")) {
                this.fileId = this.getArguments().getLong("fileId");
            }

            if (!Constants.DEVELOPMENT_MODE)
                FirebaseCrashlytics.getInstance().log("FileRelationsInfoListDlgFragment");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            this.context = getActivity().getApplicationContext();

            this.rootView = inflater.inflate(R.layout.dlgfragment_file_relation_info, container, false);

            this.fileRelationsInfoList = (ListView) rootView.findViewById(R.id.lv_file_relations_info);

            // Positions the window on the first layout and again on the second, then removes
            // itself, so later layouts no longer move the dialog. The second pass follows any
            // height change from the next layout.
            this.onLayoutChangeListener = new View.OnLayoutChangeListener() {

                private Boolean firstTime = true;
                private Boolean secondTime = firstTime;

                @Override

                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {

                    if (this.firstTime) {
                        this.firstTime = false;
                        // Only the height affects placement; setPosition receives the width but
                        // does not use it.
                        setPosition(getDialog().getWindow(), (Math.abs(right - left)), (Math.abs(top - bottom)));
                    } else if (this.secondTime) {
                        this.secondTime = false;
                        rootView.removeOnLayoutChangeListener(onLayoutChangeListener);
                        setPosition(getDialog().getWindow(), (Math.abs(right - left)), (Math.abs(top - bottom)));

                    }
                }
            };

            rootView.addOnLayoutChangeListener(onLayoutChangeListener);

            return this.rootView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            // Loading starts here because the task needs the context and the list view assigned in
            // onCreateView.
            loadFileRelationsInfoList();

            super.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onResume() {
            super.onResume();
            this.setFileRelatiosnInfoDialogDimensions();
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);

            AppCommons appContext = (AppCommons)context.getApplicationContext();

            // On tablets the dimensions are left as they are after a configuration change; on
            // phones they are recomputed.
            if (!appContext.getIsTablet()) {
                this.setFileRelatiosnInfoDialogDimensions();
            }
        }

        /**
         * Places the window from its top-left corner. x is the anchor's x plus DIALOG_OFFSET, and
         * y centres the dialog vertically on the anchor. For example, anchor (100, 800) with
         * height 300 gives x 125 and y 650.
         */
        private void setPosition(Window window, int width, int height){
            window.setGravity(Gravity.TOP | Gravity.LEFT);
            WindowManager.LayoutParams params = window.getAttributes();

            this.getScreenParams();

            params.x = this.locations[0] + DIALOG_OFFSET;
            params.y = this.locations[1] - height/2;

            window.setAttributes(params);
        }

        /**
         * Returns the default display's size in pixels as {width, height}.
         */
        private int[] getScreenParams() {
            int params[] = new int[2];
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int height = displayMetrics.heightPixels;
            int width = displayMetrics.widthPixels;
            params[0] = width;
            params[1] = height;
            return params;
        }

        /**
         * Matches exact classes, so subclasses and unlisted types get an empty prefix. Templates
         * are checked before the note type, so a template keeps the template label whatever its
         * type.
         */
        public String getFileRelationPrefixForRelatedObject(AdditioSuperClass addSuperClass) {
            String prefix = "";
            if (addSuperClass.getClass().equals(Group.class)) {
                prefix = getString(R.string.fileRelation_title_group) + ": ";
            } else if (addSuperClass.getClass().equals(StudentGroup.class)) {
                prefix = getString(R.string.fileRelation_title_student) + ": ";
            } else if (addSuperClass.getClass().equals(ColumnConfig.class)) {
                prefix = getString(R.string.fileRelation_title_column) + ": ";
            } else if (addSuperClass.getClass().equals(ColumnValue.class)) {
                prefix = getString(R.string.fileRelation_title_mark) + ": ";
            } else if (addSuperClass.getClass().equals(Event.class)) {
                prefix = getString(R.string.fileRelation_title_event) + ": ";
            } else if (addSuperClass.getClass().equals(Note.class)) {

                Note noteIn = (Note) addSuperClass;

                if(noteIn.getIsTemplate()) {
                    prefix = getString(R.string.fileRelation_title_template) + ": ";
                } else if(noteIn.getType() == Note.NOTE_DAIRY_TYPE) {
                    // Type 2 notes are shown as diary entries
                    prefix = getString(R.string.fileRelation_title_diary) + ": ";
                } else {
                    prefix = getString(R.string.fileRelation_title_note) + ": ";
                }

            } else if (addSuperClass.getClass().equals(PlanningSection.class)) {
                prefix = getString(R.string.app_userChat_schedule) + ": ";
            }

            return prefix;
        }

        /**
         * Walks from each kind of related object to the group that owns it, going through the tab,
         * student group or planning where needed. Other classes yield null, which leaves all of
         * that item's text black.
         */
        public Group getGroupOfRelatedObject(AdditioSuperClass addSuperClass) {
            Group group = null;
            if (addSuperClass.getClass().equals(Group.class)) {
                group = (Group) addSuperClass;
            } else if (addSuperClass.getClass().equals(StudentGroup.class)) {
                group = ((StudentGroup) addSuperClass).getGroup();
            } else if (addSuperClass.getClass().equals(ColumnConfig.class)) {
                group = ((ColumnConfig) addSuperClass).getTab().getGroup();
            } else if (addSuperClass.getClass().equals(ColumnValue.class)) {
                group = ((ColumnValue) addSuperClass).getStudentGroup().getGroup();
            } else if (addSuperClass.getClass().equals(Note.class)) {
                group = ((Note) addSuperClass).getGroup();
            } else if (addSuperClass.getClass().equals(Event.class)) {
                group = ((Event) addSuperClass).getGroup();
            } else if (addSuperClass.getClass().equals(PlanningSection.class)) {
                group = ((PlanningSection) addSuperClass).getPlanning().getGroup();
            }

            return group;
        }

        private void loadFileRelationsInfoList() {
            // doInBackground builds the items into the task's own list and onPostExecute passes
            // that list to the adapter. The success flag stays true unless an exception is caught.
            AdditioAsyncTask asyncTask = new AdditioAsyncTask() {

                ArrayList<FileRelationsInfoListItem> fileRelationsInfoListItems = new ArrayList();
                Boolean mSavedWithoutErrors = true;

                @Override
                public void onPreExecute() {

                }

                @Override
                public void doInBackground() {

                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                    try {
                        ArrayList<AdditioSuperClass> relatedObjectsList = new ArrayList();

                        AppCommons appCommons = (AppCommons) context.getApplicationContext();

                        File file = new File();
                        // An id with no matching file leaves the list empty, but the load still
                        // counts as a success, so an empty list is attached.
                        file = File.getEntityById(appCommons.getDaoSession(), file, fileId);

                        if (file != null) {

                            for(AdditioSuperClass addSuperClass : file.getRelatedObjects()) {
                                int bredcrumbColor = addSuperClass.getBreadcrumbColor();

                                Group groupObjectIn = getGroupOfRelatedObject(addSuperClass);

                                String bredcrumbName = addSuperClass.getBreadcrumbName();
                                int textColor = Color.BLACK;
                                // The breadcrumb name takes the group's colour only when it equals
                                // the group's title; otherwise it stays black.
                                if(groupObjectIn != null && bredcrumbName.equals(groupObjectIn.getTitle())) {
                                    textColor = groupObjectIn.getRGBColor();
                                }

                                FileRelationsInfoListItem fileRelationsInfoListItem = new FileRelationsInfoListItem();
                                ArrayList<FileRelationsInfo> infoTitle = new ArrayList();

                                // The title is two runs: the type prefix in black, then the
                                // object's breadcrumb name in the colour chosen above.
                                FileRelationsInfo fileRelationsInfoT1 = new FileRelationsInfo();
                                fileRelationsInfoT1.setText(getFileRelationPrefixForRelatedObject(addSuperClass));
                                fileRelationsInfoT1.setColor(Color.BLACK);

                                infoTitle.add(fileRelationsInfoT1);

                                FileRelationsInfo fileRelationsInfoT2 = new FileRelationsInfo();
                                fileRelationsInfoT2.setText(addSuperClass.getBreadcrumbName());
                                fileRelationsInfoT2.setColor(textColor);

                                infoTitle.add(fileRelationsInfoT2);

                                fileRelationsInfoListItem.setInfoTitle(infoTitle);

                                List<String> bredcrumb = addSuperClass.getBreadcrumbs();
                                ArrayList<FileRelationsInfo> infoSubTitle = new ArrayList();
                                // The first breadcrumb is dropped and the rest are listed from
                                // last to first. For example, breadcrumbs [A, B, C] give the
                                // subtitle C then B, while a single breadcrumb gives no entries.
                                if (bredcrumb.size() > 1) {
                                    bredcrumb.remove(0);
                                    ListIterator iter = bredcrumb.listIterator(bredcrumb.size());

                                    FileRelationsInfo fileRelationsInfoS1;
                                    while(iter.hasPrevious()) {
                                        // The colour is reset for each entry, so only entries
                                        // equal to the group title take the group colour.
                                        textColor = Color.BLACK;
                                        String bredcrumbValue = (String)iter.previous();
                                        if(groupObjectIn != null && bredcrumbValue.equals(groupObjectIn.getTitle())) {
                                            textColor = groupObjectIn.getRGBColor();
                                        }
                                        fileRelationsInfoS1 = new FileRelationsInfo();
                                        fileRelationsInfoS1.setText(bredcrumbValue);
                                        fileRelationsInfoS1.setColor(textColor);
                                        infoSubTitle.add(fileRelationsInfoS1);
                                    }
                                }

                                //Subtitle always has at least one (empty) entry
                                if (infoSubTitle.size() == 0) {
                                    FileRelationsInfo fileRelationsInfoS1 = new FileRelationsInfo();
                                    fileRelationsInfoS1.setText("");
                                    fileRelationsInfoS1.setColor(Color.BLACK);
                                    infoSubTitle.add(fileRelationsInfoS1);
                                }
                                fileRelationsInfoListItem.setInfoSubtitle(infoSubTitle);

                                fileRelationsInfoListItems.add(fileRelationsInfoListItem);
                            }
                        }
                    } catch(Exception e) {
                        // Any failure discards the whole result: the flag turns false and
                        // onPostExecute leaves the list as it was. Outside development mode, the
                        // exception is also sent to Crashlytics.
                        if (!Constants.DEVELOPMENT_MODE) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        mSavedWithoutErrors = false;
                    }
                }

                @Override
                public void onPostExecute() {

                    if (mSavedWithoutErrors) {
                        // The adapter is created only on the first successful load; after that,
                        // the existing adapter is only notified.
                        if (fileRelationsInfoListAdapter == null) {
                            fileRelationsInfoListAdapter = new FileRelationsInfoListAdapter(context, fileRelationsInfoListItems, R.layout.list_item_file_relation_info);
                            fileRelationsInfoList.setAdapter(fileRelationsInfoListAdapter);
                        } else {
                            fileRelationsInfoListAdapter.notifyDataSetChanged();
                        }
                    }
                }
            };
            asyncTask.execute();
            if (!asyncTask.isShutdown()) {
                asyncTask.shutdown();
            }
        }

}
