package com.pellaria.safelock.screens;

/**
 * Row clicks, passed from a list's view holders to its adapter.
 */
public interface ViewHolderClicks {
    void onItemClick(int position);
}
