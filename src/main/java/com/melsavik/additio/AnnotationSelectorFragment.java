/*
 * An abstract list fragment that holds a PagerSelectorManager callback supplied from outside. psm
 * stays null until setPagerSelectorManager is called. The interface reports an item selection with
 * its view and extras, an edit-annotations click, or a click on nothing.
 */
package com.melsavik.additio;

import android.os.Bundle;
import android.view.View;

import com.melsavik.custom.AdditioListFragment;

public abstract class AnnotationSelectorFragment extends AdditioListFragment {
    /**
     * Listener notified of selections in the pager.
     */
    protected PagerSelectorManager psm;

    public PagerSelectorManager getPagerSelectorManager() {
        return psm;
    }

    public void setPagerSelectorManager(PagerSelectorManager psm) {
        this.psm = psm;
    }

    public interface PagerSelectorManager {

        void OnItemSelected(View v, Bundle extras);

        void OnClickEditAnnotations();

        void OnClickNothing();
    }

}
