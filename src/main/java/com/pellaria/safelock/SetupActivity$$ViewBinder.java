/*
 * ButterKnife binder for SetupActivity. It fills tvInfo, ivImage and mToolbar from their view ids
 * and wires the confirm button to onConfirm. unbind clears the three view fields but leaves the
 * click listener on the button.
 */
package com.pellaria.safelock;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class SetupActivity$$ViewBinder<T extends SetupActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.setup_info, "field 'tvInfo'");
    target.tvInfo = finder.castView(view, R.id.setup_info, "field 'tvInfo'");
    view = finder.findRequiredView(source, R.id.setup_image, "field 'ivImage'");
    target.ivImage = finder.castView(view, R.id.setup_image, "field 'ivImage'");
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.setup_btn_confirm, "method 'onConfirm'");
    // The debouncing listener drops rapid repeat clicks, so a double tap runs onConfirm once and
    // opens one system screen.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onConfirm();
      }
    });
  }

  @Override public void unbind(T target) {
    target.tvInfo = null;
    target.ivImage = null;
    target.mToolbar = null;
  }
}
