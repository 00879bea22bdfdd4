/*
 * ButterKnife binder for PhotoActivity. bind looks up the toolbar, the photo view and the fragment
 * container by id and stores them in the activity's package-visible fields; a missing or wrongly
 * typed view fails with the quoted field name. unbind clears those fields again.
 */
package com.pellaria.safelock;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.ButterKnife;

public class PhotoActivity$$ViewBinder<T extends PhotoActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.attempt_photo, "field 'ivPhoto'");
    target.ivPhoto = finder.castView(view, R.id.attempt_photo, "field 'ivPhoto'");
    view = finder.findRequiredView(source, R.id.fragment_container, "field 'container'");
    target.container = finder.castView(view, R.id.fragment_container, "field 'container'");
  }

  @Override public void unbind(T target) {
    target.mToolbar = null;
    target.ivPhoto = null;
    target.container = null;
  }
}
