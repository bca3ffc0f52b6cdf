/*
 * Connects InitDisclaimerActivity to its layout: it looks up four views by id, assigns them to the
 * activity's fields, and sends clicks on both buttons to onViewClicked. It keeps the button views
 * so that unbind can detach their listeners and clear every reference it set.
 */
package com.solmevik.eBrokerKey.business.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.solmevik.eBrokerKey.R;

public class InitDisclaimerActivity_ViewBinding implements Unbinder {
  private InitDisclaimerActivity target;

  private View disagreeBnView;
  private View agreeBnView;

  @UiThread
  public InitDisclaimerActivity_ViewBinding(InitDisclaimerActivity target) {
    // Uses the window's decor view as the root, so every id is looked up across the whole activity
    // layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public InitDisclaimerActivity_ViewBinding(final InitDisclaimerActivity target, View source) {
    this.target = target;

    View view;
    // The description string names the field in the error that ButterKnife raises when the id is
    // missing or the view has the wrong type.
    target.toolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbarTitle, "field 'toolbarTitle'", TextView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.mWebview = Utils.findRequiredViewAsType(source, R.id.webView, "field 'mWebview'", WebView.class);
    target.checkbox = Utils.findRequiredViewAsType(source, R.id.checkbox, "field 'checkbox'", CheckBox.class);
    view = Utils.findRequiredView(source, R.id.disagreeBn, "method 'onViewClicked'");
    disagreeBnView = view;
    // DebouncingOnClickListener drops a second click that arrives before the first has been
    // handled, so a double tap does not run onViewClicked twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.agreeBn, "method 'onViewClicked'");
    agreeBnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    InitDisclaimerActivity target = this.target;
    // Unbinding is allowed once only; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared first so that repeated calls are detected by the check above.
    this.target = null;

    target.toolbarTitle = null;
    target.toolbar = null;
    target.mWebview = null;
    target.checkbox = null;

    // Removing the listeners means the views no longer keep the activity reachable through them.
    disagreeBnView.setOnClickListener(null);
    disagreeBnView = null;
    agreeBnView.setOnClickListener(null);
    agreeBnView = null;
  }
}
