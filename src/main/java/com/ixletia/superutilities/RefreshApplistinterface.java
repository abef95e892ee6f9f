package com.ixletia.superutilities;

/**
 * Reloads an app list, e.g. after an uninstall screen closes.
 */
public interface RefreshApplistinterface {
    void onRefresh();
}
