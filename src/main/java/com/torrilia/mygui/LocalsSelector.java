/*
 * Shows a pager layer that lists JSON entries of one type in a RecyclerView, under a toolbar with
 * a title and a back arrow. The constructor builds and creates the layer but does not display it;
 * show() then registers for EventBus events and displays it. The layer closes through hide(), the
 * back arrow, or a JSONEvent of the same type. The PagerEvent handler unregisters the object once
 * its own layer reports being hidden.
 */
package com.torrilia.mygui;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.torrilia.mygui.pager.Pager;
import com.torrilia.mygui.pager.PagerEvent;
import com.torrilia.mygui.pager.PagerLayer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

public class LocalsSelector {
    PagerLayer  mPage               = null;
    View        mLocalsView         = null;
    LocalsAdapter   mListAdapter        = null;
    RecyclerView    mListAdapterView    = null;
    /**
     * Type tag handed to the adapter and compared against the type of each incoming JSONEvent.
     */
    String      mszType             = "";

    public LocalsSelector(String szTitle, final String szType, JSONArray aJson) {
        this.mszType = szType;
        this.mPage = new PagerLayer(ApplicationSingleton.getContext());
        this.mPage.init(674);
        this.mLocalsView = ApplicationSingleton.getMainActivity().getLayoutInflater().inflate(R.layout.locals_selector, null, false);
        this.mPage.setView(this.mLocalsView);
        this.mPage.setPager(Pager.getSingleton());
        this.mPage.create();

        Toolbar pToolbar = (Toolbar)this.mLocalsView.findViewById(R.id.toolbar);
        pToolbar.setTitle(szTitle);


        this.mListAdapter           = new LocalsAdapter(ApplicationSingleton.getSingleton().getApplicationContext(), szType, aJson);
        this.mListAdapterView       = (RecyclerView) this.mLocalsView.findViewById(R.id.queue_recyclerview);
        ((SimpleItemAnimator) this.mListAdapterView.getItemAnimator()).setSupportsChangeAnimations(false);
        this.mListAdapterView.setAdapter(this.mListAdapter);
        this.mListAdapterView.setLayoutManager(new LinearLayoutManager(ApplicationSingleton.getSingleton().getApplicationContext()));

        Toolbar pToolbar2 = (Toolbar)this.mLocalsView.findViewById(R.id.toolbar);
        pToolbar2.setNavigationIcon(R.drawable.ic_arrow_left_white_24dp);
        pToolbar2.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the layer the pager maps to this view without unregistering here, so the
                // PagerEvent handler must catch the resulting hide event.
                PagerLayer pLayer = Pager.getSingleton().getPage(LocalsSelector.this.mLocalsView);
                pLayer.hide(true);
            }
        });
    }

    public void show() {
        // EventBus rejects a second registration of the same object, so show() must not run twice
        // without an unregister in between.
        EventBus.getDefault().register(this);
        this.mPage.show(true);
    }

    public void hide() {
        EventBus.getDefault().unregister(this);
        this.mPage.hide(true);
    }

    @Subscribe
    public void onEvent(IntEvent intEvent) {

    }

    @Subscribe
    public void onEvent(PagerEvent pageEvent) {
        // LAYER_HIDE is tested as a bit flag, so other bits may be set too; the UUID check ignores
        // hide events from other layers.
        if ((pageEvent.miEvent & PagerLayer.LAYER_HIDE) == PagerLayer.LAYER_HIDE && pageEvent.mPageUuid.equals(this.mPage.getUuid()))
            EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(JSONEvent jsonEvent) {
        if (jsonEvent.mszType.equals(this.mszType))
            this.mPage.hide(true);
    }
}
