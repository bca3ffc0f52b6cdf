/*
 * Wires IndexActivity's views and click handlers. The constructor finds each view by id under a
 * root view and assigns seven of them to the activity's fields. It gives five buttons debouncing
 * listeners, and each listener calls target.onViewClicked with the clicked view. The button views
 * are kept so unbind can detach their listeners, null the activity's fields and drop the target.
 * unbind works once and throws on a second call.
 */
package com.solmevik.eBrokerKey;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.solmevik.eBrokerKey.common.widget.AppEmptyLayout;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

public class IndexActivity_ViewBinding implements Unbinder {
  private IndexActivity target;

  /**
   * These five fields keep the clicked views, in order finishBn, addBn, editBn, addUserBn and
   * disclaimerBn, so unbind can remove their listeners.
   */
  private View view2131165283;

  private View view2131165208;

  private View view2131165266;

  private View view2131165209;

  private View view2131165264;

  /**
   * Uses the window's decor view as the root, so the activity's layout must already be set or the
   * required lookups fail.
   */
  public IndexActivity_ViewBinding(IndexActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public IndexActivity_ViewBinding(final IndexActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws when the id is absent under source or the view has another type,
    // and names the field in the message.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.recyclerview = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'recyclerview'", SwipeMenuRecyclerView.class);
    target.errorLayout = Utils.findRequiredViewAsType(source, R.id.error_layout, "field 'errorLayout'", AppEmptyLayout.class);
    target.toolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbarTitle, "field 'toolbarTitle'", TextView.class);
    target.drawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'drawerLayout'", DrawerLayout.class);
    // finishBn is both a field and a click target, so it is found once as a View, cast for the
    // field and kept for unbind.
    view = Utils.findRequiredView(source, R.id.finishBn, "field 'finishBn' and method 'onViewClicked'");
    target.finishBn = Utils.castView(view, R.id.finishBn, "field 'finishBn'", TextView.class);
    view2131165283 = view;
    // The debouncing listener ignores clicks that come right after one was handled, so a double
    // tap acts once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.versionInfo = Utils.findRequiredViewAsType(source, R.id.versionInfo, "field 'versionInfo'", TextView.class);
    // addBn, editBn, addUserBn and disclaimerBn have no fields; only their clicks are bound.
    view = Utils.findRequiredView(source, R.id.addBn, "method 'onViewClicked'");
    view2131165208 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.editBn, "method 'onViewClicked'");
    view2131165266 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.addUserBn, "method 'onViewClicked'");
    view2131165209 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.disclaimerBn, "method 'onViewClicked'");
    view2131165264 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    IndexActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.recyclerview = null;
    target.errorLayout = null;
    target.toolbarTitle = null;
    target.drawerLayout = null;
    target.finishBn = null;
    target.versionInfo = null;

    // Removing the listeners releases their hold on the activity through the captured target.
    view2131165283.setOnClickListener(null);
    view2131165283 = null;
    view2131165208.setOnClickListener(null);
    view2131165208 = null;
    view2131165266.setOnClickListener(null);
    view2131165266 = null;
    view2131165209.setOnClickListener(null);
    view2131165209 = null;
    view2131165264.setOnClickListener(null);
    view2131165264 = null;
  }
}
