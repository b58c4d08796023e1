package com.bralevo.installer.app;

/**
 * What the download completion receiver hands to Presenter: the DownloadManager status of the
 * installer's download.
 */
public class DownloadingStatus {

    /**
     * Package-private and final: set once here, read only within this package.
     */
    final int status;

    DownloadingStatus(int status) {
        this.status = status;
    }
}
