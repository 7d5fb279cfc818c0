/*
 * Shows tap-dismissable Snackbar notices in an ok or error style from any thread, through one
 * shared instance. message and error post their work to the main activity's UI thread. There they
 * build an indefinite Snackbar on mpParentView or, failing that, the window's root decor view, and
 * style it. show then arms tap and timer dismissal. The parent view and bottom offset are static,
 * so setParent and setOffset change every later notice until set again.
 */
package com.torrilia.mygui;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.Snackbar;

public class Notific {
    public static int mOkBackgroundColor = 0xff0000ff;
    public static int mOkTextColor = 0xffffffff;
    public static int mErrorBackgroundColor = 0xffff0000;
    public static int mErrorTextColor = 0xffffffff;
    private static Notific mInstance = null;
    /**
     * Milliseconds before the timer dismisses a notice; 5000 is five seconds.
     */
    private static int TIMEOUT = 5000;

    /**
     * Shared by all calls; when Define.isset rejects it, the window's root decor view is the
     * anchor instead.
     */
    static View mpParentView = null;
    /**
     * Extra bottom margin in pixels, added to the fixed 24.
     */
    static int miOffset = 0;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static  Notific getSingleton() {
        if (mInstance == null) {
            mInstance = new Notific();
        }

        return  mInstance;
    }

    /**
     * Margins are raw pixels, not dp: with miOffset 100, left, top and right get 12 and bottom
     * gets 124.
     */
    private static void addMargins(Snackbar snackbar) {
        ViewGroup.MarginLayoutParams mlp = (
                ViewGroup.MarginLayoutParams
        ) snackbar.getView().getLayoutParams();

        mlp.setMargins(12, 12, 12, 24 + miOffset);
        snackbar.getView().setLayoutParams(mlp);
    }

    private static void setRoundBordersBgOk(Context context, Snackbar snackbar) {
        snackbar.getView().setBackground(context.getDrawable(R.drawable.notific_ok));
    }

    private static void setRoundBordersBgError(Context context, Snackbar snackbar) {
        snackbar.getView().setBackground(context.getDrawable(R.drawable.notific_error));
    }

    public void message(String szMessage) {
        message(szMessage, false);
    }

    /**
     * When cleanMessage is true, the fixed set of tags is stripped before display. runOnUiThread
     * is needed because view creation and styling must happen on the UI thread.
     */
    public void message(final String szMessage, boolean cleanMessage) {
        ApplicationSingleton.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = ApplicationSingleton.getSingleton().getActivity().getWindow().getDecorView()
                        .getRootView();

                // LENGTH_INDEFINITE keeps the bar up until a tap or the timeout in show dismisses
                // it.
                final Snackbar snackbar = Snackbar.make((Define.isset(mpParentView) ? mpParentView : view), cleanMessage ? cleanMessage(szMessage) : szMessage, Snackbar.LENGTH_INDEFINITE);

                View snackView = snackbar.getView();
                addMargins(snackbar);
                setRoundBordersBgOk(ApplicationSingleton.getContext(), snackbar);
                snackView.bringToFront();
                // snackbar_text is the Material library's message TextView; allowing five lines
                // lets longer text wrap instead of being cut.
                TextView textView = (TextView) snackView.findViewById(R.id.snackbar_text);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.f);
                textView.setTextColor(mOkTextColor);
                textView.setMaxLines(5);

                show(snackbar);
            }
        });
    }

    public void error(String szMessage) {
        error(szMessage, false);
    }

    public void error(final String szMessage, boolean cleanMessage) {
        ApplicationSingleton.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = ApplicationSingleton.getSingleton().getActivity().getWindow().getDecorView()
                        .getRootView();

                final Snackbar snackbar = Snackbar.make((Define.isset(mpParentView) ? mpParentView : view), cleanMessage ? cleanMessage(szMessage) : szMessage, Snackbar.LENGTH_INDEFINITE);
                View snackView = snackbar.getView();
                addMargins(snackbar);
                setRoundBordersBgError(ApplicationSingleton.getContext(), snackbar);
                // Only error notices get this 6-unit elevation shadow.
                ViewCompat.setElevation(snackbar.getView(), 6.0f);
                snackView.bringToFront();
                TextView textView = (TextView) snackView.findViewById(R.id.snackbar_text);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.f);
                textView.setTextColor(mErrorTextColor);
                textView.setMaxLines(5);

                show(snackbar);
            }
        });
    }

    /**
     * The click listener and the timeout both call dismiss on the same Snackbar, so whichever
     * comes first hides it.
     */
    void show(final Snackbar snackbar) {
        snackbar.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });

        snackbar.show();
        DoTimeoutManager.getInstance().timeOut(TIMEOUT, new Runnable() {
            @Override
            public void run() {
                snackbar.dismiss();
            }
        });
    }

    /**
     * Returns an empty string when Define.isset rejects the input. Only exact lowercase or
     * uppercase strong, i and br tags are removed, so "<b>A</b><br>B" becomes "<b>A</b>B" and
     * "<Strong>" or "<br />" stay.
     */
    String cleanMessage(String szMessage) {
        if (!Define.isset(szMessage)) {
            return "";
        }

        return szMessage.replace("<strong>", "").replace("</strong>", "").replace("</i>", "").replace("<i>", "").replace("<STRONG>", "").replace("</STRONG>", "").replace("</I>", "").replace("<I>", "").replace("<br>", "").replace("<br/>", "").replace("<BR>", "").replace("<BR/>", "");
    }

    /**
     * Stored statically, so it applies to every later notice from any caller.
     */
    public void setParent(View view) {
        mpParentView = view;
    }

    public void setOffset(int iOffset){
        miOffset = iOffset;
    }
}
