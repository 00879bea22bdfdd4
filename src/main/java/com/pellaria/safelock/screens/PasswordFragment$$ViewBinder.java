/*
 * Binds PasswordFragment's annotated fields to the views in its inflated layout and wires the OK
 * button to showAttempts. unbind clears the same four fields, so bind must run before the fragment
 * uses any of them.
 */
package com.pellaria.safelock.screens;

import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pellaria.safelock.R;

// Generated code from Butter Knife. Do not modify!
public class PasswordFragment$$ViewBinder<T extends com.pellaria.safelock.screens.PasswordFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws, using the quoted description, if the id is missing from the layout,
    // so each bound id must exist in fragment_password.
    view = finder.findRequiredView(source, R.id.input_password, "field 'etPassword'");
    target.etPassword = finder.castView(view, R.id.input_password, "field 'etPassword'");
    view = finder.findRequiredView(source, R.id.input_layout_password, "field 'etPasswordInput'");
    target.etPasswordInput = finder.castView(view, R.id.input_layout_password, "field 'etPasswordInput'");
    view = finder.findRequiredView(source, R.id.repeat_password, "field 'etRepeatPassword'");
    target.etRepeatPassword = finder.castView(view, R.id.repeat_password, "field 'etRepeatPassword'");
    view = finder.findRequiredView(source, R.id.btn_ok, "field 'btnOK' and method 'showAttempts'");
    target.btnOK = finder.castView(view, R.id.btn_ok, "field 'btnOK'");
    // The debouncing listener drops further clicks until the current one has been handled on the
    // main thread, so a quick double tap calls showAttempts once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.showAttempts();
        }
      });
  }

  /**
   * Nulling the references lets the views be released; the fields must not be used after this.
   */
  @Override public void unbind(T target) {
    target.etPassword = null;
    target.etPasswordInput = null;
    target.etRepeatPassword = null;
    target.btnOK = null;
  }
}
