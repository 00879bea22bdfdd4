/*
 * Wires the buy-premium button in an AppsFragment's view to its buyPremium method through a
 * DebouncingOnClickListener, which ignores repeat taps in quick succession. findRequiredView fails
 * if the layout has no btn_buy_premium view. unbind has nothing to clear because bind stores no
 * view fields on the target.
 */
package com.pellaria.safelock.screens;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pellaria.safelock.R;

public class AppsFragment$$ViewBinder<T extends AppsFragment> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.btn_buy_premium, "method 'buyPremium'");
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            View p0
                    ) {
                        target.buyPremium();
                    }
                });
    }

    @Override public void unbind(T target) {
    }
}
