package com.torrilia.testing;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.torrilia.www.mcast.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README: {@code mvn -B test -Dtest=StartApp}), not a test: the name keeps it
 * out of the normal test run. Starts the stand-in server and MainActivity under Robolectric,
 * lets the main page load, prints what the screen shows and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHarness app = AppHarness.start();
        System.out.println("Header:  " + text(app, R.id.app_library) + " | " + text(app, R.id.app_name)
                + " | " + text(app, R.id.app_motto) + " | " + text(app, R.id.app_desc));
        System.out.println("Toolbar: " + visible(app.toolbarMenu()));
        System.out.println("Drawer:  " + visible(app.drawerMenu()));
        Matcher title = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL).matcher(String.valueOf(app.browser().getHtml()));
        System.out.println("Page:    " + app.url() + (title.find() ? " \"" + title.group(1).trim() + "\"" : "")
                + (app.mActivity.findViewById(R.id.has_no_connection).isShown() ? " (offline screen shown)" : ""));
        File png = new File("target/screen.png");
        app.writePng(png);
        System.out.println("Screen:  " + png.getAbsolutePath());
        app.stop();
    }

    static String text(AppHarness app, int iId) {
        return ((TextView) app.mActivity.findViewById(iId)).getText().toString();
    }

    static List<String> visible(Menu menu) {
        List<String> aszTitles = new ArrayList<>();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                aszTitles.add(item.getTitle() + (item.isEnabled() ? "" : " (disabled)"));
            }
        }
        return aszTitles;
    }
}
