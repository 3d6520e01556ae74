package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.DialogHelper;
import com.melsavik.helper.Helper;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.Event;
import com.melsavik.model.File;
import com.melsavik.model.Group;
import com.melsavik.model.Rubric;
import com.melsavik.model.RubricMark;
import com.melsavik.model.StudentGroup;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * The send fragment has functionality to send files, communications or marks.
 * Switches configuration between sending a single message (a. student) or a
 * list of messages (to a group and his students) (list of files (from
 * assistant), list of events (from calendar) or a list of marks (from exams or
 * work/project)).
 */
public class EdVoiceSendDlgFragment extends CustomDialogFragment {

    // Element views
    @BindView(R.id.cb_send_message_event_confirmation)
    CheckBox cbSendMessageEventConfirmation;
    @BindView(R.id.txt_send_message_event_confirmation)
    TextView txtSendMessageEventConfirmation;
    @BindView(R.id.cb_attach_comment)
    CheckBox cbAttachComment;
    @BindView(R.id.tv_attach_comment)
    TypefaceTextView tvAttachComment;
    @BindView(R.id.cb_attach_rubric)
    CheckBox cbAttachRubric;
    @BindView(R.id.tv_attach_rubric)
    TypefaceTextView tvAttachRubric;
    @BindView(R.id.ll_attach_comment)
    LinearLayout llAttachComment;
    @BindView(R.id.ll_attach_rubric)
    LinearLayout llAttachRubric;
    @BindView(R.id.ll_message_file)
    LinearLayout llMessageFile;
    @BindView(R.id.iv_message_file)
    ImageView ivMessageFile;
    @BindView(R.id.txt_message_file)
    TextView txtMessageFile;
    @BindView(R.id.txt_title)
    TextView modalTitle;
    @BindView(R.id.rl_communications_message_event_confirmation)
    ViewGroup rlCommunicationsMessageEventConfirmation;
    @BindView(R.id.txt_link_video)
    TypefaceTextView tvLinkVideo;
    /**
     * Holds this fragment for ButterKnife.bind and for CustomAlertDialog inside anonymous
     * listeners, where a bare this would be the listener. It is assigned in the constructor, so it
     * is never null once an instance exists.
     */
    private EdVoiceSendDlgFragment self;
    // Objects
    private Runnable deselectCells;
    // Aux
    private View rootView;
    private FloatLabeledEditText etTitle;
    private EditText etMessage;
    private Context context;
    // Data from activity's java
    private Group group;
    private StudentGroup studentGroup;
    private ColumnConfig columnConfig;
    private ColumnValue columnValue;
    private Event event;
    private File file;
    private Rubric rubric;
    private Boolean sendRubric;
    // Data for the communications message
    private int selectedSendTarget;

    /**
     * Constructor.
     */
    public EdVoiceSendDlgFragment() {
        // Required empty public constructor
        self = this;
    }

    /**
     * Factory method for sending a message to a group.
     *
     * @return A new instance of fragment SendFragment.
     */
    public static EdVoiceSendDlgFragment newInstance(Group group) {

        EdVoiceSendDlgFragment fragment = new EdVoiceSendDlgFragment();
        Bundle args = new Bundle();

        args.putSerializable("Group", group);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Factory method for sending a message to a single student.
     *
     * @return A new instance of fragment SendFragment.
     */
    public static EdVoiceSendDlgFragment newInstance(StudentGroup studentGroup) {

        EdVoiceSendDlgFragment fragment = new EdVoiceSendDlgFragment();
        Bundle args = new Bundle();

        args.putSerializable("StudentGroup", studentGroup);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Factory method for send the marks.
     *
     * @return A new instance of fragment SendFragment.
     */
    public static EdVoiceSendDlgFragment newInstance(ColumnConfig columnConfig) {

        EdVoiceSendDlgFragment fragment = new EdVoiceSendDlgFragment();
        Bundle args = new Bundle();

        args.putSerializable("ColumnConfig", columnConfig);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Factory method for send the marks.
     *
     * @return A new instance of fragment SendFragment.
     */
    public static EdVoiceSendDlgFragment newInstance(ColumnConfig columnConfig,
                                                     Rubric rubric) {

        EdVoiceSendDlgFragment fragment = newInstance(columnConfig);
        Bundle args = fragment.getArguments();

        // This reuses the bundle of the plain column factory, so the arguments hold ColumnConfig,
        // Rubric and SendRubric=true. onCreate reads all three.
        args.putSerializable("Rubric", rubric);
        args.putSerializable("SendRubric", true);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Factory method for send the marks.
     *
     * @return A new instance of fragment SendFragment.
     */
    public static EdVoiceSendDlgFragment newInstance(ColumnValue columnValue) {

        EdVoiceSendDlgFragment fragment = new EdVoiceSendDlgFragment();
        Bundle args = new Bundle();

        args.putSerializable("ColumnValue", columnValue);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Factory method for send the marks.
     *
     * @return A new instance of fragment SendFragment.
     */
    public static EdVoiceSendDlgFragment newInstance(ColumnValue columnValue,
                                                     Rubric rubric) {

        EdVoiceSendDlgFragment fragment = newInstance(columnValue);
        Bundle args = fragment.getArguments();

        // This reuses the bundle of the plain cell factory, so the arguments hold ColumnValue,
        // Rubric and SendRubric=true.
        args.putSerializable("Rubric", rubric);
        args.putSerializable("SendRubric", true);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Factory method for send events.
     *
     * @return A new instance of fragment SendFragment.
     */
    public static EdVoiceSendDlgFragment newInstance(Event event) {

        EdVoiceSendDlgFragment fragment = new EdVoiceSendDlgFragment();
        Bundle args = new Bundle();

        args.putSerializable("Event", event);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Factory method for send files.
     *
     * @return A new instance of fragment SendFragment.
     */
    public static EdVoiceSendDlgFragment newInstanceGroup(File file,
                                                          Group group) {

        EdVoiceSendDlgFragment fragment = new EdVoiceSendDlgFragment();
        Bundle args = new Bundle();

        args.putSerializable("File", file);
        args.putSerializable("Group", group);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Factory method for send files for group's single student.
     *
     * @return A new instance of fragment SendFragment.
     */
    public static EdVoiceSendDlgFragment newInstanceSingle(File file,
                                                           StudentGroup studentGroup) {

        EdVoiceSendDlgFragment fragment = new EdVoiceSendDlgFragment();
        Bundle args = new Bundle();

        args.putSerializable("File", file);
        args.putSerializable("StudentGroup", studentGroup);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Each argument key is read independently, so combined factories set several fields at once:
     * File with Group or StudentGroup, or a column or cell with Rubric. Precedence is decided
     * later, when views and results are built: file, then event, then group or student, then
     * column or cell.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setting of the dialog fragment style
        setStyle(0, 0);

        // Getting the passed data
        if (getArguments() != null && getArguments().containsKey("Group"))
            group = (Group) this.getArguments().getSerializable("Group");

        if (getArguments() != null
                && getArguments().containsKey("StudentGroup"))
            studentGroup = (StudentGroup) this.getArguments().getSerializable(
                    "StudentGroup");

        if (getArguments() != null
                && getArguments().containsKey("ColumnConfig"))
            columnConfig = (ColumnConfig) this.getArguments().getSerializable(
                    "ColumnConfig");

        if (getArguments() != null
                && getArguments().containsKey("ColumnValue"))
            columnValue = (ColumnValue) this.getArguments().getSerializable(
                    "ColumnValue");

        if (getArguments() != null && getArguments().containsKey("Event"))
            event = (Event) this.getArguments().getSerializable("Event");

        if (getArguments() != null && getArguments().containsKey("File"))
            file = (File) this.getArguments().getSerializable("File");

        if (getArguments() != null && getArguments().containsKey("Rubric"))
            rubric = (Rubric) this.getArguments().getSerializable("Rubric");

        // This stays null unless a rubric factory was used. Both sendEdvoiceAction and the result
        // bundle treat null differently from true.
        if (getArguments() != null
                && getArguments().containsKey("SendRubric"))
            sendRubric = (Boolean) this.getArguments().getSerializable(
                    "SendRubric");

        // Crashlytics breadcrumb, skipped in development builds.
        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("EdVoiceSendMessageDlgFragment");
        }
    }

    /**
     * The target is reset to students (1) every time the view is built; initializeViews may switch
     * it to parents. requestFeature must run before the dialog's content view is set, which
     * DialogFragment does only after onCreateView returns. Outside taps are disabled so the
     * unsaved-changes confirmation cannot be bypassed that way. The stored context is the
     * application context and is later cast to AppCommons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Initialization: students as default target
        selectedSendTarget = 1;

        // Setting the dialog with no title
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Setting transparent background to the modal dialog
        getDialog().getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // Prevent the dialog false canceling
        getDialog().setCanceledOnTouchOutside(false);

        // Context
        context = getActivity().getApplicationContext();

        this.rootView = inflater.inflate(
                R.layout.dlgfragment_edvoice_sendmessage, container, false);

        // Binding Butterknife
        ButterKnife.bind(this.self, this.rootView);

        // Both methods read ButterKnife-bound fields, so they must run after bind.
        initializeViews();
        setColorsToViews();

        return this.rootView;
    }

    /**
     * Set in all elements the corresponding colors. They will be set depending
     * the object source.
     */
    private void setColorsToViews() {

        // In case not found, set to default
        int rgbColor = ContextCompat.getColor(context,
                R.color.additio_red);

        // Set depending on the caller
        if (file != null) {
            // A file sent with neither a group nor a student keeps the default red.
            if (group != null)
                rgbColor = group.getRGBColor();
            else if (studentGroup != null)
                rgbColor = studentGroup.getGroup().getRGBColor();
        } else if (event != null)
            rgbColor = event.getGroup().getRGBColor();
        else if (group != null)
            rgbColor = group.getRGBColor();
        else if (studentGroup != null)
            rgbColor = studentGroup.getGroup().getRGBColor();
        else if (columnConfig != null)
            rgbColor = columnConfig.getTab().getGroup().getRGBColor();
        else if (columnValue != null)
            rgbColor = columnValue.getColumnConfig().getTab().getGroup()
                    .getRGBColor();

        // Apply colors
        txtSendMessageEventConfirmation.setTextColor(rgbColor);
        // Colors follow the source precedence file, event, group, student, column, cell. Event and
        // column sources need a non-null group chain here.
        tvAttachComment.setTextColor(rgbColor);
        tvAttachRubric.setTextColor(rgbColor);
        // mutate() gives each checkbox background its own drawable state, so the color filter does
        // not spread to other views sharing the same drawable.
        cbSendMessageEventConfirmation.getBackground()
                .mutate()
                .setColorFilter(rgbColor, PorterDuff.Mode.MULTIPLY);
        cbAttachComment.getBackground()
                .mutate()
                .setColorFilter(rgbColor, PorterDuff.Mode.MULTIPLY);
        cbAttachRubric.getBackground()
                .mutate()
                .setColorFilter(rgbColor, PorterDuff.Mode.MULTIPLY);
        ivMessageFile.setColorFilter(rgbColor);
    }

    /**
     * Correctly updates the html into the textview. The html has other tags
     * than a href as i.e. <br>
     * Also manages that the text views with html code will have the ability to
     * detect a click and redirection into the link into the html text.
     */
    protected void setTextViewHTML(TypefaceTextView text, String html) {

        // URLSpans are replaced with ClickableSpans so that a tap starts an activity from this
        // fragment. LinkMovementMethod is what lets the spans receive taps.
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(),
                URLSpan.class);
        // urls is a snapshot array, so replacing spans on strBuilder inside the loop does not
        // disturb the iteration.
        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Necessary for {@link #setTextViewHTML(TypefaceTextView, String)}. Allow to
     * redirect clicks with links.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder,
                                     final URLSpan span) {

        // Range and flags are read before removeSpan, since a removed span no longer reports its
        // position. The new span reuses them unchanged.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);

        ClickableSpan clickable = new ClickableSpan() {

            public void onClick(View view) {

                // Only URLs containing "http" anywhere open a view intent. Any other link does
                // nothing, because its original URLSpan is removed below.
                if (span.getURL() != null && span.getURL().contains("http")) {
                    // Create the intent
                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    // Data
                    intent.setData(Uri.parse(span.getURL())); //NOSONAR

                    // Send the intent
                    startActivity(intent);
                }
            }
        };

        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Initialize all the views for the operation.
     */
    private void initializeViews() {
        Button btnName;

        // Get etTitle element
        this.etTitle = (FloatLabeledEditText) rootView.findViewById(R.id.et_title);

        // Get section title element
        TypefaceTextView txtTitleMessage = (TypefaceTextView) rootView.findViewById(R.id.txt_title_message);

        // Get the edit text element
        this.etMessage = (EditText) rootView.findViewById(R.id.et_message);

        // Change input to text
        etMessage.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        // Set view not selected status
        llMessageFile.setVisibility(View.GONE);

        // Get cancel element
        TypefaceTextView txtCancel = (TypefaceTextView) rootView.findViewById(R.id.txt_cancel);

        // Cancel
        txtCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) { //NOSONAR

            // Confirmation is asked only when the title or the message holds non-blank text. An
            // event prefills the title and a column or cell prefills the message, so those dialogs
            // always ask before closing unless the user clears both fields first.
            @Override
            public void onDebouncedClick(View view) {

                // Hide keyboard
                DialogHelper.hideDialogKeyboard(context, getDialog());

                // Checking for changes
                if ((etTitle.getText() != null && !etTitle.getText().toString().trim().isEmpty())
                        || (etMessage.getText() != null && !etMessage.getText().toString().trim().isEmpty())) {

                    // Closing when clicked
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Process response
                            if (which == -1) {

                                // Check for unselecting created cells
                                if (deselectCells != null)
                                    deselectCells.run();

                                // Closing dialog fragment
                                dismiss();
                            }
                        }
                    };

                    // Create alert for returned data
                    CustomAlertDialog alert = new CustomAlertDialog(self, dialogClickListener); //NOSONAR

                    // Build and show alert dialog
                    alert.showConfirmDialog(getString(R.string.alert), getString(R.string.closeWithoutSave_message));

                } else {
                    // Check for unselecting created cells
                    if (deselectCells != null)
                        deselectCells.run();

                    // Closing dialog fragment
                    dismiss();
                }
            }

        });

        // Get send element
        TypefaceTextView txtSend = (TypefaceTextView) rootView.findViewById(R.id.txt_send);

        // Send
        txtSend.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) { //NOSONAR

            @Override
            public void onDebouncedClick(View view) {
                sendEdvoiceAction();
            }

        });

        // Get the rest of the elements
        TypefaceTextView txtGroup = (TypefaceTextView) rootView.findViewById(R.id.txt_group);
        TypefaceTextView txtSubject = (TypefaceTextView) rootView.findViewById(R.id.txt_subject);
        TypefaceTextView txtSeparator2 = (TypefaceTextView) rootView.findViewById(R.id.txt_separator2);
        btnName = (Button) rootView.findViewById(R.id.btn_name);

        // Create HTML string for the video message
        setTextViewHTML(this.tvLinkVideo, getString(R.string.communications_message_video));
        // The link color stays red whatever the group color is.
        this.tvLinkVideo.setLinkTextColor(getResources().getColor(
                R.color.additio_red));

        // Setting title and group name depending on the object type
        if (file != null) {
            // Create title considering the origin: group or student
            modalTitle.setText(getString(R.string.communications_document_title));

            // Show view selected status
            llMessageFile.setVisibility(View.VISIBLE);
            // This row shows the file name here. For rubric columns the same row later shows the
            // rubric name and rubric icon instead.
            txtMessageFile.setText(file.getName());

            // Group color and name
            if (group != null) {
                // With both a group and a student, the student block runs afterwards and its
                // colors and labels win.
                etTitle.setHintTextColor(group.getRGBColor());
                txtTitleMessage.setTextColor(group.getRGBColor());
                txtSend.setTextColor(group.getRGBColor());
                txtGroup.setText(group.getTitle());

                // Manage students selection button
                btnName.setText(getString(R.string.communications_invitation_students_title));
            }
            // StudentGroup color and name
            if (studentGroup != null) {
                etTitle.setHintTextColor(studentGroup.getGroup().getRGBColor());
                txtTitleMessage.setTextColor(studentGroup.getGroup().getRGBColor());
                txtSend.setTextColor(studentGroup.getGroup().getRGBColor());
                txtGroup.setText(studentGroup.getGroup().getTitle());
                txtSubject.setText(studentGroup
                        .getStudent()
                        .getFullName(
                                ((AppCommons) context
                                        .getApplicationContext())
                                        .getDaoSession()));
                txtSubject.setVisibility(View.VISIBLE);
                txtSeparator2.setVisibility(View.VISIBLE);

                // Manage students selection button
                btnName.setText(getString(R.string.communications_messages_target_student));
            }
        }
        // Event color and name
        else if (event != null) {
            modalTitle.setText(getString(R.string.communications_event_title));
            // The event must have a group: getGroup() is used here without a check, and also in
            // setColorsToViews.
            etTitle.setHintTextColor(event.getGroup().getRGBColor());
            txtTitleMessage.setTextColor(event.getGroup().getRGBColor());
            txtSend.setTextColor(event.getGroup().getRGBColor());
            txtGroup.setText(event.getGroup().getTitle());
            if (event.getGroupId() != null) {
                // Manage students selection button
                btnName.setText(getString(R.string.communications_invitation_students_title));
            }
            // This is checked after the group id, so an event with both ids ends up with the
            // single-student label.
            if (event.getStudentGroupId() != null) {
                txtSubject.setText(event
                        .getStudentGroup()
                        .getStudent()
                        .getFullName(
                                ((AppCommons) context
                                        .getApplicationContext())
                                        .getDaoSession()));
                txtSeparator2.setVisibility(View.VISIBLE);
                txtSubject.setVisibility(View.VISIBLE);

                // Manage student selection button
                btnName.setText(getString(R.string.communications_messages_target_student));
            }
            // The prefilled title counts as a change for the cancel confirmation.
            etTitle.setText(event.getTitle());
        }
        // from column or group
        else {
            // Row - group color and name
            if (group != null) {
                etTitle.setHintTextColor(group.getRGBColor());
                txtTitleMessage.setTextColor(group.getRGBColor());
                txtSend.setTextColor(group.getRGBColor());
                txtGroup.setText(group.getTitle());
                txtSubject.setVisibility(View.GONE);
                txtSeparator2.setVisibility(View.GONE);

                // Manage students selection button
                btnName.setText(getString(R.string.communications_invitation_students_title));
            }
            // Student - color and name
            else if (studentGroup != null) {
                etTitle.setHintTextColor(studentGroup.getGroup().getRGBColor());
                txtTitleMessage.setTextColor(studentGroup.getGroup().getRGBColor());
                txtSend.setTextColor(studentGroup.getGroup().getRGBColor());
                txtGroup.setText(studentGroup.getGroup().getTitle());
                txtSubject.setText(studentGroup
                        .getStudent()
                        .getFullName(
                                ((AppCommons) context
                                        .getApplicationContext())
                                        .getDaoSession()));
                txtSubject.setVisibility(View.VISIBLE);
                txtSeparator2.setVisibility(View.VISIBLE);

                // Manage students selection button
                btnName.setText(getString(R.string.communications_messages_target_student));
            }
            // Column - color and title
            else if (columnConfig != null) {
                etTitle.setHintTextColor(columnConfig.getTab().getGroup().getRGBColor());
                txtTitleMessage.setTextColor(columnConfig.getTab().getGroup().getRGBColor());
                txtSend.setTextColor(columnConfig.getTab().getGroup().getRGBColor());
                txtGroup.setText(columnConfig.getTab().getGroup().getTitle());
                txtSubject.setText(columnConfig.getTitle());
                txtSubject.setVisibility(View.VISIBLE);
                txtSeparator2.setVisibility(View.VISIBLE);

                // Manage students selection button
                btnName.setText(getString(R.string.communications_invitation_students_title));
            }
            // Cell - color and column title
            else if (columnValue != null) {
                etTitle.setHintTextColor(columnValue.getColumnConfig()
                        .getTab().getGroup().getRGBColor());
                txtTitleMessage.setTextColor(columnValue.getColumnConfig()
                        .getTab().getGroup().getRGBColor());
                txtSend.setTextColor(columnValue.getColumnConfig().getTab()
                        .getGroup().getRGBColor());
                txtGroup.setText(columnValue.getColumnConfig().getTab().getGroup()
                        .getTitle());
                txtSubject.setText(columnValue.getColumnConfig().getTitle());
                txtSubject.setVisibility(View.VISIBLE);
                txtSeparator2.setVisibility(View.VISIBLE);

                // Manage students selection button
                btnName.setText(getString(R.string.communications_messages_target_student));
            }
        }

        // Set default message from existing marks
        if (columnConfig != null || columnValue != null) {

            // Get default values
            String columnTitle = "";
            columnTitle = (columnConfig != null) ? columnConfig.getTitle() : columnTitle;
            // When both are set, the cell's column title wins because it is assigned last.
            columnTitle = (columnValue != null) ? columnValue.getColumnConfig().getTitle() : columnTitle;
            // Fill edit text with column title according to the success ratio
            etMessage.setText(getString(R.string.communications_messages_marks_placeholder, columnTitle));
        }

        // Managing invitation status in case it is unique for the groups
        final Group finalGroup;
        if (group != null)
            finalGroup = group;
        else if (event != null)
            finalGroup = event.getGroup();
        else if (columnConfig != null)
            finalGroup = columnConfig.getTab().getGroup();
        else if (columnValue != null)
            finalGroup = columnValue.getColumnConfig().getTab().getGroup();
        else
            finalGroup = null;

        // Checking
        if (finalGroup != null) {
            // Whenever a group can be derived (from the group, the event, the column or the cell),
            // this label replaces the one chosen in the source branches above. The per-source
            // labels therefore survive only for a single student or for a file sent to a student.
            // Status 5 also switches the default target to parents (2), matching the only menu
            // entry shown for that status.
            if (finalGroup.getCommunicationsStatus() != 5) {
                // Manage students selection button
                btnName.setText(getText(R.string.communications_invitation_students_title));
            } else {
                // Manage parents selection button
                btnName.setText(getText(R.string.communications_invitation_parents_title));
                selectedSendTarget = 2;
            }
        }

        btnName.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) { //NOSONAR

            @Override
            public void onDebouncedClick(View v) {

                // Declare and initializes the popup menu object
                PopupMenu popUp = new PopupMenu(getActivity(), v);

                // Set the click listener
                popUp.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    // The button label follows the chosen item. Item ids outside the three cases
                    // leave selectedSendTarget unchanged.
                    public boolean onMenuItemClick(final MenuItem item) {

                        // Update button label
                        btnName.setText(item.getTitle());

                        // Managing the selection
                        switch (item.getItemId()) {
                            // Students
                            case R.id.action_students:
                                selectedSendTarget = 1;
                                break;

                            // Parents
                            case R.id.action_parents:
                                selectedSendTarget = 2;
                                break;

                            // Students AND parents
                            case R.id.action_students_parents:
                                selectedSendTarget = 3;
                                break;
                        }

                        return true;
                    }
                });

                // Inflate the menu
                popUp.inflate(R.menu.edvoice_send_actions);

                // Remove option according to the caller
                final MenuItem actionStudents = popUp.getMenu().findItem(R.id.action_students);
                final MenuItem actionParents = popUp.getMenu().findItem(R.id.action_parents);
                final MenuItem actionStudentsParents = popUp.getMenu().findItem(R.id.action_students_parents);

                // Checking
                if (finalGroup != null) {
                    // Set texts traslation
                    actionStudents.setTitle(getString(R.string.communications_invitation_students_title));
                    // The popup is inflated anew on every tap, so these titles and visibilities
                    // are applied each time. Statuses other than 4, 5 and 1 keep the visibility
                    // set in the menu resource.
                    actionStudentsParents.setTitle(getString(R.string.communications_messages_target_studentsAndParents));

                    // Updating options
                    switch (finalGroup.getCommunicationsStatus()) {
                        case 4:     // 4 - Invitation type insitucional no parents
                            actionStudents.setVisible(true);
                            actionParents.setVisible(false);
                            actionStudentsParents.setVisible(false);
                            break;

                        case 5:     // 5 - Invitation type insitucional parents only
                            actionStudents.setVisible(false);
                            actionParents.setVisible(true);
                            actionStudentsParents.setVisible(false);

                            break;

                        case 1:     // 1 - Invitation type social networks
                            actionStudents.setVisible(true);
                            actionParents.setVisible(true);
                            actionStudentsParents.setVisible(true);
                            break;
                    }
                } else {
                    // Set texts traslation
                    actionStudents.setTitle(getString(R.string.communications_messages_target_student));
                    actionStudentsParents.setTitle(getString(R.string.communications_messages_target_studentAndParents));
                }

                // Show popup
                popUp.show();
            }
        });

        // Checked by default and hidden. Only events show this row, and only the event result
        // reads the checkbox.
        cbSendMessageEventConfirmation.setChecked(true);
        rlCommunicationsMessageEventConfirmation.setVisibility(View.GONE);

        // Posible communication confirmation only displayed on events
        if (event != null) {
            rlCommunicationsMessageEventConfirmation.setVisibility(View.VISIBLE);
        }

        // Ensure to filter according to the information
        if (rubric == null) {
            // Show comment option only for marks
            if (columnValue != null || columnConfig != null) {
                llAttachComment.setVisibility(View.VISIBLE);
            } else {
                llAttachComment.setVisibility(View.GONE);
            }

            // Show rubric option only for rubric columns
            if ((columnConfig != null && columnConfig.isRubricColumn())
                    || (columnValue != null && columnValue.isRubricColumn())) {
                // The displayed rubric comes from the column, not from the rubric argument.
                // getRubric() must return a rubric for a rubric column, or getName() below throws.
                llAttachRubric.setVisibility(View.VISIBLE);
                cbAttachRubric.setChecked(true);

                // Get rubric according to the data source
                Rubric rubric = (columnConfig != null) ? columnConfig.getRubric() : columnValue.getColumnConfig().getRubric();

                // Show selected rubric
                String title = rubric.getName();
                txtMessageFile.setText(title);
                llMessageFile.setVisibility(View.VISIBLE);
                // The rubric icon replaces the file icon in the shared row.
                ivMessageFile.setImageDrawable(context.getResources().getDrawable(R.drawable.mnu_rubrics));
            } else {
                llAttachRubric.setVisibility(View.GONE);
                cbAttachRubric.setChecked(false);
            }
        } else {
            // Reached only through the rubric factories, which always pass a column or a cell, so
            // the ternary below has a source. The attach-rubric row is hidden here; sending the
            // rubric already follows from sendRubric in sendEdvoiceAction.
            llAttachComment.setVisibility(View.VISIBLE);
            llAttachRubric.setVisibility(View.GONE);

            // Get rubric according to the data source
            Rubric rubric = (columnConfig != null) ? columnConfig.getRubric() : columnValue.getColumnConfig().getRubric();

            // Show selected rubric
            String title = rubric.getName();
            txtMessageFile.setText(title);
            llMessageFile.setVisibility(View.VISIBLE);
            ivMessageFile.setImageDrawable(context.getResources().getDrawable(R.drawable.mnu_rubrics));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setEdVoiceSendDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Tablets keep the size set in onResume; only phones recompute it on a configuration
        // change.
        super.onConfigurationChanged(newConfig);

        // Considers SmallestWidth
        if (!((AppCommons) context.getApplicationContext()).getIsTablet())

            // Set width/height dynamically
            setEdVoiceSendDialogDimensions();
    }

    /**
     * Sets the listener to trigger when the dialog will dismiss.
     */
    public void setDeselectCellsRunnableOnDismiss(Runnable runnable) {

        // Store data
        this.deselectCells = runnable;
    }

    /**
     * Prepare the send operation.
     */
    private void sendEdvoiceAction() {

        // Hide keyboard
        DialogHelper.hideDialogKeyboard(context, getDialog());

        // Rubric data is checked for pending sync when the attach-rubric checkbox is checked or
        // when the dialog was opened through a rubric factory. sendRubric is non-null (true) only
        // in that second case. A column whose getRubric() is null skips the check entirely.
        Boolean doSendRubrics =
                cbAttachRubric.isChecked()
                        || sendRubric != null;

        Boolean existsSyncRubricRecord = false;

        // Numeric marks to check
        if (doSendRubrics) {
            // Getting the records to check list (column values + column config)
            List<ColumnValue> allColumValueList = new ArrayList<ColumnValue>();

            // Column config
            Rubric rubric;
            // This branch needs a column or a cell; with neither, columnValue.getColumnConfig()
            // throws. A whole column checks every one of its values, while a cell checks only
            // itself.
            if (columnConfig != null) {
                allColumValueList.addAll(columnConfig.getColumnValueList());
                rubric = columnConfig.getRubric();
            } else {
                allColumValueList.add(columnValue);
                rubric = columnValue.getColumnConfig().getRubric();
            }

            // Check pending sync for multiple rubrics
            if (rubric != null) {
                // The search stops at the first pending record, checking in this order: the rubric
                // itself, then each value, that value's column config, and each of its rubric
                // marks. Any hit blocks sending and offers a sync instead of the confirmation.
                existsSyncRubricRecord = rubric.isPendingSync(context);
                if (!existsSyncRubricRecord) {
                    for (int iColumVal = 0; iColumVal < allColumValueList.size()
                            && existsSyncRubricRecord == false ; iColumVal++) {

                        ColumnValue columnVal = allColumValueList.get(iColumVal);

                        existsSyncRubricRecord = columnVal.isPendingSync(context)
                                || columnVal.getColumnConfig().isPendingSync(context);

                        // Traverse the rubric marks
                        if (!existsSyncRubricRecord && columnVal.getRubricMarkList().size() > 0) {

                            List<RubricMark> rubricMarkList = columnVal.getRubricMarkList();
                            for (int iRubricMark = 0; iRubricMark < rubricMarkList.size() && existsSyncRubricRecord == false; iRubricMark++) {

                                existsSyncRubricRecord = rubricMarkList.get(iRubricMark).isPendingSync(context);
                            }
                        }
                    }
                }
            }
        }

        // Display an alert if needed to be sent before the communication
        if (existsSyncRubricRecord) {

            // Displaying the auto-save and being able to cancel
            // Closing when clicked
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                // -1 is DialogInterface.BUTTON_POSITIVE. The communication is not sent on this
                // path. The host activity must be a MainActivity, or the cast below throws.
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Process response
                    if (which == -1) {

                        // Check for unselecting created cells
                        if (deselectCells != null)
                            deselectCells.run();

                        ((MainActivity) getActivity()).displayView(24);

                        EdVoiceSendDlgFragment.this.dismiss();
                    }
                }
            };

            // Create alert for returned data
            CustomAlertDialog alert = new CustomAlertDialog(
                    this,
                    dialogClickListener);

            // Build and show alert dialog
            alert.showConfirmDialogCustom(
                    getString(R.string.alert),
                    getString(R.string.communications_message_send_rubric_sync),
                    getString(R.string.settings_title_sync),
                    getString(R.string.cancel));

        } else {
            // Check for available data
            if ((etMessage.getText() != null && !etMessage.getText().toString().trim().isEmpty())
                    || event != null
                    || file != null) {

                // Confirmation selection dialog
                // Closing when clicked
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                    // Cells are deselected on confirmation, before the network check, so they stay
                    // deselected even if sending then fails for lack of connection.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Process response
                        if (which == -1) {

                            // Check for unselecting created cells
                            if (deselectCells != null)
                                deselectCells.run();

                            // Sending the edvoice message
                            sendEdvoiceAfterConfirmation();
                        }
                    }
                };

                // Target recipient check (1 - students, 2 - parents, 3 - students and parents)
                String sendRecipient;

                // Any target other than 1 or 2 is treated as 3, students and parents.
                if (selectedSendTarget == 1)
                    sendRecipient = getString(R.string.communication_messages_send_recipient_student_many);
                else if (selectedSendTarget == 2)
                    sendRecipient = getString(R.string.communication_messages_send_recipient_parent);
                else
                    sendRecipient = getString(R.string.communication_messages_send_recipient_studentAndParent_many);

                // Special case for column value or single student
                if (columnValue != null || studentGroup != null) {
                    // A cell or a single student gets the singular wording. The parents string is
                    // the same in both forms.
                    if (selectedSendTarget == 1)
                        sendRecipient = getString(R.string.communication_messages_send_recipient_student_one);
                    else if (selectedSendTarget == 2)
                        sendRecipient = getString(R.string.communication_messages_send_recipient_parent);
                    else
                        sendRecipient = getString(R.string.communication_messages_send_recipient_studentAndParent_one);
                }

                // Send confirmation
                String title = "";
                // Title precedence is event, then group or single student, then column or cell. A
                // file always carries a group or a student, so it falls into the second branch. If
                // no branch matches, the confirmation shows an empty title.
                if (event != null) {
                    title = String.format(
                            getString(R.string.communications_events_send_confirmation_many),
                            sendRecipient);

                    // Special case for column value
                    if (columnValue != null) {
                        title = String.format(
                                getString(R.string.communications_events_send_confirmation_one),
                                sendRecipient);

                    }

                } else if (group != null || studentGroup != null) {
                    title = String.format(
                            getString(R.string.communications_messages_send_confirmation_many),
                            sendRecipient);

                    // Special case for column value
                    if (columnValue != null) {
                        title = String.format(
                                getString(R.string.communications_messages_send_confirmation_one),
                                sendRecipient);
                    }

                } else if (columnConfig != null || columnValue != null) {
                    title = String.format(
                            getString(R.string.communications_marks_send_confirmation_many),
                            sendRecipient);

                    // Special case for column value
                    if (columnValue != null) {
                        title = String.format(
                                getString(R.string.communications_marks_send_confirmation_one),
                                sendRecipient);
                    }
                }

                // Create alert for returned data
                CustomAlertDialog alert = new CustomAlertDialog(this, dialogClickListener);

                // Build and show alert dialog
                alert.showConfirmDialog(getString(R.string.alert), title);
            } else {

                // Reached only when the message is blank and the source is neither an event nor a
                // file. Nothing is sent, and focus returns to the message field.
                CustomAlertDialog alert = new CustomAlertDialog(this, null);

                // Build and show alert dialog
                alert.showWarningDialog(getString(R.string.alert), getString(R.string.communications_message_fields_emptyFields));

                // Setting the focus
                etMessage.requestFocus();
            }
        }
    }

    /**
     * After the user confirm the action, if there is internet, the
     * communications will be sent.
     */
    private void sendEdvoiceAfterConfirmation() {

        // Hide keyboard
        DialogHelper.hideDialogKeyboard(context, getDialog());

        // Check the network availability
        ConnectivityManager conManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Connectivity is checked only here, after confirmation. Without a connection a warning is
        // shown and the dialog stays open with its fields. deselectCells has already run in the
        // confirm handler by this point.
        if (Helper.verifyInternetConnection(conManager)) {
            // Managing the information from the file
            if (file != null) {
                // Get data
                String title = etTitle.getText().toString();
                // Text is sent as typed, untrimmed. It may be empty for file and event sources,
                // which skip the blank-message check.
                String message = etMessage.getText().toString();

                // Create a new Intent to send data from the dialog
                Intent intent = new Intent();

                // Setting send data into a bundle (class, id)
                Bundle bundle = new Bundle();

                // Every outcome goes back through request code 135 to the target fragment set by
                // the caller. If no target fragment was set, getTargetFragment() returns null and
                // the call throws. The receiver tells the sources apart by which keys are present:
                // File, Event, Group, StudentGroup, ColumnConfig or ColumnValue.
                bundle.putSerializable("File", file);
                if (group != null) {
                    bundle.putSerializable("Group", group);
                }
                if (studentGroup != null) {
                    bundle.putSerializable("StudentGroup", studentGroup);
                }

                bundle.putString("Title", title);
                bundle.putString("Message", message);
                bundle.putInt("SendTarget", selectedSendTarget);

                // Adding the bundle to the intent
                intent.putExtras(bundle);

                // Sending data
                getTargetFragment().onActivityResult(
                        135, Activity.RESULT_OK,
                        intent);

                // Closing dialog fragment
                dismiss();
            }
            // Managing the information from the event
            else if (event != null) {
                // Get data
                String title = etTitle.getText().toString();
                String message = etMessage.getText().toString();

                // Create a new Intent to send data from the dialog
                Intent intent = new Intent();

                // Setting send data into a bundle (class, id)
                Bundle bundle = new Bundle();

                bundle.putSerializable("Event", event);

                // Evaluating the specific recipient
                if (event.getGroupId() != null) {
                    // The recipient is the student group when the event has both ids, otherwise
                    // the group. An event without a group id adds neither key, only the event.
                    if (event.getStudentGroupId() != null)
                        bundle.putSerializable("StudentGroup", event.getStudentGroup());
                    else
                        bundle.putSerializable("Group", event.getGroup());
                }

                bundle.putString("Title", title);
                bundle.putString("Message", message);

                bundle.putBoolean("Confirmation", cbSendMessageEventConfirmation.isChecked());

                bundle.putInt("SendTarget", selectedSendTarget);

                // Adding the bundle to the intent
                intent.putExtras(bundle);

                // Sending data
                getTargetFragment().onActivityResult(
                        135, Activity.RESULT_OK,
                        intent);

                // Closing dialog fragment
                dismiss();
            }
            // Managing the information from the rest of data source
            else {
                // Get data
                String title = etTitle.getText().toString();
                String message = etMessage.getText().toString();

                // Messages for a group or a single student
                if (group != null || studentGroup != null) {
                    // Create a new Intent to send data from the dialog
                    Intent intent = new Intent();

                    // Setting send data into a bundle (class, id)
                    Bundle bundle = new Bundle();

                    // Group or single student
                    if (group != null) {
                        // The group wins over the student when both are set.
                        bundle.putSerializable("Group", group);
                    } else {
                        bundle.putSerializable("StudentGroup", studentGroup);
                    }

                    bundle.putString("Title", title);
                    bundle.putString("Message", message);
                    bundle.putInt("SendTarget", selectedSendTarget);

                    // Adding the bundle to the intent
                    intent.putExtras(bundle);

                    // Sending data
                    getTargetFragment().onActivityResult(
                            135, Activity.RESULT_OK,
                            intent);

                    // Closing dialog fragment
                    dismiss();
                }
                // Currently focused on creating marks/grades
                else if (columnConfig != null || columnValue != null) {
                    // Get data
                    Boolean sendComment = cbAttachComment.isChecked();
                    // This shadows the field of the same name. It holds the checkbox state, while
                    // the field is only non-null when a rubric factory was used.
                    Boolean sendRubric = cbAttachRubric.isChecked();

                    // Create a new Intent to send data from the dialog
                    Intent intent = new Intent();

                    // Setting send data into a bundle (class, id)
                    Bundle bundle = new Bundle();

                    // Whole column or single cell
                    if (columnConfig != null)
                        bundle.putSerializable("ColumnConfig", columnConfig);
                    else
                        bundle.putSerializable("ColumnValue", columnValue);

                    bundle.putString("Title", title);
                    bundle.putString("Message", message);
                    bundle.putInt("SendTarget", selectedSendTarget);
                    // The comment row is shown only for marks; its checkbox state is sent as is.
                    bundle.putBoolean("AttachComment", sendComment);
                    bundle.putBoolean("AttachRubric", sendRubric);

                    // When the dialog was not opened with a rubric, the "Rubric" key is left out
                    // rather than set to false. "AttachRubric" above always carries the checkbox
                    // state.
                    if (this.sendRubric != null)
                        bundle.putBoolean("Rubric", this.sendRubric);

                    // Adding the bundle to the intent
                    intent.putExtras(bundle);

                    // Sending data
                    getTargetFragment().onActivityResult(
                            135, Activity.RESULT_OK,
                            intent);

                    // Closing dialog fragment
                    dismiss();
                }
            }
        } else {
            CustomAlertDialog alert = new CustomAlertDialog(this, null);

            // Build and show alert dialog
            alert.showWarningDialog(getString(R.string.alert), getString(R.string.noInternetConnection));
        }
    }
}
