/*
 * Binds six view fields of MainActivity to views found by id and clears them again on unbind. Each
 * lookup uses Utils.findRequiredViewAsType, which fails if the view is missing or of another type
 * and names the quoted field in its message. unbind nulls target before the fields, so calling it
 * a second time hits the check and throws IllegalStateException.
 */
package com.torrilia.www.mcast;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Binds against the window's decor view, so the activity's layout must already be set when
    // this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.mvRootview = Utils.findRequiredViewAsType(source, R.id.RootLayout, "field 'mvRootview'", DrawerLayout.class);
    target.mvToolBar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mvToolBar'", Toolbar.class);
    target.mvBarLayout = Utils.findRequiredViewAsType(source, R.id.appBarLayout, "field 'mvBarLayout'", AppBarLayout.class);
    target.mvHasNoConnection = Utils.findRequiredViewAsType(source, R.id.has_no_connection, "field 'mvHasNoConnection'", FrameLayout.class);
    target.mvHasConnection = Utils.findRequiredViewAsType(source, R.id.has_connection, "field 'mvHasConnection'", FrameLayout.class);
    target.mvMenuView = Utils.findRequiredViewAsType(source, R.id.nav_view, "field 'mvMenuView'", NavigationView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mvRootview = null;
    target.mvToolBar = null;
    target.mvBarLayout = null;
    target.mvHasNoConnection = null;
    target.mvHasConnection = null;
    target.mvMenuView = null;
  }
}
