/*
 * Finds the logo, name and usage-time views of one history row and stores them in the ViewHolder's
 * ivLogo, tvLabel and tvTimeUsed fields when the ViewHolder constructor calls ButterKnife.bind.
 * Each lookup is required, so a row layout missing any of the three ids fails at bind time. unbind
 * nulls the same three fields.
 */
package com.pellaria.safelock.screens;

import android.view.View;

import butterknife.ButterKnife;

import com.pellaria.safelock.R;

public class AppsFragment$AppsRecyclerAdapter$ViewHolder$$ViewBinder<T extends AppsFragment.AppsRecyclerAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.history_app_logo, "field 'ivLogo'");
    target.ivLogo = finder.castView(view, R.id.history_app_logo, "field 'ivLogo'");
    view = finder.findRequiredView(source, R.id.history_app_name, "field 'tvLabel'");
    target.tvLabel = finder.castView(view, R.id.history_app_name, "field 'tvLabel'");
    view = finder.findRequiredView(source, R.id.history_time_used, "field 'tvTimeUsed'");
    target.tvTimeUsed = finder.castView(view, R.id.history_time_used, "field 'tvTimeUsed'");
  }

  @Override public void unbind(T target) {
    target.ivLogo = null;
    target.tvLabel = null;
    target.tvTimeUsed = null;
  }
}
