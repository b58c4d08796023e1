package com.bralevo.installer.app;

/**
 * Turns the status that a DownloadingStatus carries into the DownloadManager status that
 * Presenter.processDownloadingStatus switches on.
 */
public class Downloading {

    /**
     * Passes the status through unchanged, only boxed as an Integer.
     */
    public static Integer getStatus(int status) {
        return status;
    }
}
