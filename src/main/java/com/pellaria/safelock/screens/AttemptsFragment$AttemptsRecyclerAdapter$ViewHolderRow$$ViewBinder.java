/*
 * Binds the four views of an attempt row to a ViewHolderRow's fields. bind looks up each view by
 * its id, casts it to the field's type and stores it. unbind sets the same four fields back to
 * null.
 */
package com.pellaria.safelock.screens;

import android.view.View;

import butterknife.ButterKnife;

import com.pellaria.safelock.R;

public class AttemptsFragment$AttemptsRecyclerAdapter$ViewHolderRow$$ViewBinder<T extends AttemptsFragment.AttemptsRecyclerAdapter.ViewHolderRow> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    // findRequiredView fails when the row layout lacks the id, and the quoted field name is the
    // text used in that error.
    view = finder.findRequiredView(source, R.id.attempt_photo, "field 'ivPhoto'");
    target.ivPhoto = finder.castView(view, R.id.attempt_photo, "field 'ivPhoto'");
    view = finder.findRequiredView(source, R.id.attempt_status, "field 'tvStatus'");
    target.tvStatus = finder.castView(view, R.id.attempt_status, "field 'tvStatus'");
    view = finder.findRequiredView(source, R.id.attempt_time, "field 'tvTime'");
    target.tvTime = finder.castView(view, R.id.attempt_time, "field 'tvTime'");
    view = finder.findRequiredView(source, R.id.attempt_icon, "field 'ivIcon'");
    target.ivIcon = finder.castView(view, R.id.attempt_icon, "field 'ivIcon'");
  }

  @Override public void unbind(T target) {
    target.ivPhoto = null;
    target.tvStatus = null;
    target.tvTime = null;
    target.ivIcon = null;
  }
}
