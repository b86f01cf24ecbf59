package com.solmetor.socialcam.helper;

/**
 * Called by the list adapters when the last row comes into view.
 */
public interface OnLoadMoreListener {
    void onLoadMore();
}
