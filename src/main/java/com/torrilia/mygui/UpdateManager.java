/*
 * Singleton that owns an update-offer page in the shared pager and decides whether an update is
 * needed by comparing the app version with one fetched as JSON. setVersion must be called before
 * checkAvailableUpdate, and a true result also sets the flag read by isNeedUpdate. The toolbar
 * back arrow and the cancel button hide the page, while validate opens the market listing and ends
 * the process. The instance registers on the default EventBus at construction, and each
 * orientation event rebuilds the page's view.
 */
package com.torrilia.mygui;

import android.os.Build;
import android.text.Layout;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.torrilia.mygui.pager.Pager;
import com.torrilia.mygui.pager.PagerLayer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jdeferred2.DoneCallback;
import org.jdeferred2.FailCallback;
import org.jdeferred2.Promise;
import org.jdeferred2.impl.DeferredObject;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager
{
    /**
     * Created lazily on the first call to getSingleton.
     */
    static UpdateManager mInstance = null;
    PagerLayer mPage = null;
    View mUpdateView = null;
    boolean mbNeedUpdate = false;
    String mszVersion = "";

    /**
     * The order matters: register on the bus, set up the layer in the pager, build its view, and
     * only then hide it, so the page starts hidden until show is called.
     */
    public UpdateManager()
    {
        initEventBus();
        mPage = new PagerLayer( ApplicationSingleton.getContext() );
        mPage.init(674);
        mPage.setPager(Pager.getSingleton());
        create();
        mPage.hide(false);
    }

    public void checkUpdate()
    {
    }
    public void create()
    {
        // Inflated with no parent, so the view is attached only through mPage.setView.
        mUpdateView = ApplicationSingleton.getMainActivity().getLayoutInflater().inflate(R.layout.update_possible, null, false);
        mPage.setView(mUpdateView);
        Toolbar tb = (Toolbar) mUpdateView.findViewById(R.id.toolbar);
        tb.setTitle(ApplicationSingleton.getContext().getString(R.string.szNewVersionHeader));
        tb.setNavigationIcon(R.drawable.ic_arrow_left_white_24dp);
        tb.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The page is looked up through the pager by the view held in the field at click
                // time, which is the latest view even after create has run again.
                Pager.getSingleton().getPage(mUpdateView).hide(true);
            }
        });
        TextView t = (TextView)mUpdateView.findViewById(R.id.version);
        // Inter-word justification exists only from API 26; older devices keep the default
        // alignment.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            t.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }
        {
            mUpdateView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Pager.getSingleton().getPage(mUpdateView).hide(true);
                }
            });
        }
        mUpdateView.findViewById(R.id.validate).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                doUpdate();
            }
        });
        // create runs again on each orientation event, so the page gets a fresh view and the
        // listeners are bound to that view.
        mPage.create();
    }

    static public UpdateManager getSingleton()
    {
        if( mInstance == null )
            mInstance = new UpdateManager();
        return(mInstance);
    }

    public void setVersion( String szVersion )
    {
        mszVersion = szVersion;
    }
    /**
     * setVersion must be called first, because the app version is split right away, not when the
     * response arrives; without it, or with a version part missing or not a number, the check
     * rejects.
     */
    public Promise checkAvailableUpdate()
    {
        final DeferredObject dfd = new DeferredObject();
        // For example, "2.3.7" splits into ["2","3","7"], and the split is computed once, before
        // the query.
        final String[] tszAppVersion = Define.nonil(mszVersion, "").split("\\.");


        ApplicationSingleton.getSingleton().httpQueryJSON(ApplicationSingleton.getString(R.string.szUrlTech)+"available.json").done(new DoneCallback<JSONObject>()
        {
            @Override
            public void onDone(JSONObject response)
            {
                try
                {
                    // Expects a shape like {"homecast": {"<package name>": "2.3.8"}}.
                    JSONObject json = response.getJSONObject("homecast");
                    String szPackageName = ApplicationSingleton.getSingleton().getApplicationContext().getPackageName();
                    String version = json.getString(szPackageName);
                    final String[] tszVersion = version.split("\\.");

                    // Packs major and minor into one int; for example, 2.3 gives 2*100000+3 =
                    // 200003. A major of 21475 or more overflows the int.
                    int  iShortVersion = Integer.parseInt(tszAppVersion[0])*100000+Integer.parseInt(tszAppVersion[1]);
                    int  iShortTestVersion = Integer.parseInt(tszVersion[0])*100000+Integer.parseInt(tszVersion[1]);

                    // An update is needed only when major and minor match and the patch differs:
                    // app 2.3.7 against 2.3.8, or against 2.3.6, gives true, while against 2.4.0
                    // it gives false.
                    if( (iShortVersion == iShortTestVersion )
                            && (Integer.parseInt(tszAppVersion[2]) != Integer.parseInt(tszVersion[2])) )
                    {
                        // The flag is only ever set to true, never cleared back to false by a
                        // later check.
                        mbNeedUpdate = true;
                        dfd.resolve(new Boolean(true));
                    }
                    else
                    {
                        dfd.resolve(new Boolean(false));
                    }
                }
                catch (JSONException | NumberFormatException | ArrayIndexOutOfBoundsException e)
                {
                    // A missing "homecast" object or missing package key, or a version that does
                    // not parse, rejects with an empty string, as an HTTP failure does.
                    dfd.reject("");
                }
            }
        }).fail(new FailCallback<String>()
        {
            @Override
            public void onFail(String rejectResult)
            {
                // The HTTP failure reason is dropped, so callers cannot tell it apart from a parse
                // failure.
                dfd.reject("");
            }
        });
        return(dfd.promise());
    }
    public void show()
    {
        mPage.show(true);
    }
    public void hide()
    {
        mPage.hide(true);
    }
    public boolean isNeedUpdate()
    {
        return(mbNeedUpdate);
    }
    public void doUpdate()
    {
        String szPackageName = ApplicationSingleton.getSingleton().getApplicationContext().getPackageName();
        ApplicationSingleton.getSingleton().openMarket(szPackageName);

        // The process ends at once, right after the market launch is requested, so no code or
        // lifecycle callback runs after this line.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void initEventBus()
    {
        // EventBus throws when an object is registered twice, so the check makes repeat calls
        // harmless.
        if (!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }
    }
    public void releaseEventBus()
    {
        if( EventBus.getDefault().isRegistered(this) )
        {
            EventBus.getDefault().unregister(this);
        }
    }
    /**
     * Delivered on the main thread, which create needs because it inflates and changes views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OrientationEvent event)
    {
        create();
    }
}
