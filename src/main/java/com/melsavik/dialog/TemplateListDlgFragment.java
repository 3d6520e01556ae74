/*
 * Shows the user's note templates in a borderless dialog list and hands the tapped one back to the
 * fragment that opened it. onCreateView sets up the window and finds the views. onActivityCreated
 * creates the adapter once and starts loadList, whose background task fills templatesListItems
 * (the same list object the adapter was given) and then calls notifyDataSetChanged. A tap reloads
 * the chosen Note by id, returns it through the target fragment's onActivityResult with RESULT_OK
 * and dismisses the dialog, so the caller must have set a target fragment.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melsavik.adapter.AnnotationListAdapter;
import com.melsavik.adapter.AnnotationListItem;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.DialogHelper;
import com.melsavik.model.Note;

import java.util.ArrayList;
import java.util.List;

public class TemplateListDlgFragment extends com.melsavik.custom.CustomDialogFragment implements AdapterView.OnItemClickListener {
    /**
     * Kept so the anonymous task in loadList can reach the fragment, because inside the task this
     * refers to the task itself.
     */
    private CustomDialogFragment self = this;
    private Context context;

    private TypefaceTextView txtNoTemplates;
    private ListView lvTempaltes;
    private AnnotationListAdapter templatesAdapter;
    private ArrayList<AnnotationListItem> templatesListItems;

    private List<Note> templates;

    public TemplateListDlgFragment() {
        // Required empty public constructor
    }

    public static TemplateListDlgFragment newInstance() {
        return new TemplateListDlgFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        // Window features have to be requested before the dialog's content is set, which happens
        // after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The application context is used for the adapter, the database lookup and the keyboard
        // helper, and onConfigurationChanged casts it to AppCommons.
        context = getActivity().getApplicationContext();

        view = inflater.inflate(R.layout.dlgfragment_template_list, container, false);

        lvTempaltes = (ListView) view.findViewById(R.id.lv_template);
        lvTempaltes.setDividerHeight(1);

        txtNoTemplates = (TypefaceTextView) view.findViewById(R.id.txt_no_templates);

        TypefaceTextView txtClose = (TypefaceTextView) view.findViewById(R.id.txt_close);
        txtClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.hideDialogKeyboard(context, getDialog());
                dismiss();
            }
        });

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

        // ajustamos las dimensiones del diálogo
        setSmallDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // ajustamos las dimensiones del diálogo
        if (!((AppCommons) context.getApplicationContext()).getIsTablet()) {
            setSmallDialogDimensions();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The adapter and its backing list are built and loaded only once per fragment instance;
        // if the view is rebuilt while the instance survives, the existing items are reattached
        // without querying again.
        if (templatesAdapter == null) {
            templatesListItems = new ArrayList<>();
            templatesAdapter = new AnnotationListAdapter(context, templatesListItems, R.layout.list_item_annotation, true);

            loadList();
        }

        // Runs after onCreateView, so the list view already exists here.
        lvTempaltes.setAdapter(templatesAdapter);
        lvTempaltes.setOnItemClickListener(this);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The note id comes from the row's ViewHolder tag rather than from position. The new Note,
        // holding only that id, is then refreshed through its DAO so the full record is sent back.
        AnnotationListAdapter.ViewHolder holder = (AnnotationListAdapter.ViewHolder) view.getTag();
        Note note = new Note(holder.getNoteId());
        note.getDao(context).refresh(note);

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // Stored under the Note class name, which the receiver must use as the key.
        bundle.putSerializable(Note.class.getName(), note);
        intent.putExtras(bundle);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

        dismiss();
    }

    /**
     * Método para cargar los datos del listado de templates del usuario.
     */
    private void loadList() {
        AdditioAsyncTask loadTemplatesTask = new AdditioAsyncTask() {
            private ProgressDialog progressDialog = new ProgressDialog(self.getActivity(), R.style.ProgressDialog);

            @Override
            public void onPreExecute() {
                // The spinner only appears when the list is still empty, which is the case on the
                // first load.
                if (templatesListItems.size() < 1) {
                    progressDialog.setMessage(getString(R.string.loading));
                    progressDialog.show();
                }
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                try {
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                    templates = Note.getTemplates(context);
                } catch (Exception e) {
                }
            }

            @Override
            public void onPostExecute() {
                // The list is cleared and refilled in place because the adapter holds this exact
                // object; assigning a new list would leave the adapter showing stale rows.
                templatesListItems.clear();

                // Either the empty-state text or the rows are shown: zero templates makes the text
                // visible and leaves the list empty.
                if (templates.size() > 0) {
                    txtNoTemplates.setVisibility(View.GONE);
                    templatesListItems.addAll(new ArrayList<AnnotationListItem>(AnnotationListItem.convertNoteToAnnotationItemList(context, templates)));
                } else {
                    txtNoTemplates.setVisibility(View.VISIBLE);
                }

                templatesAdapter.notifyDataSetChanged();

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };

        loadTemplatesTask.execute();
        if (!loadTemplatesTask.isShutdown()) {
            loadTemplatesTask.shutdown();
        }
    }
}
