/*
 * Presenter that drives the installer screen by reacting to Model state and pushing results to
 * InstallerActivity. On create it either launches the already-installed application and closes, or
 * it prepares the download flow: it writes the config, subscribes to the download status and
 * registers receivers for download completion and network changes. Every status from those
 * sources, and from the retry dialog, goes through processDownloadingStatus, which picks the
 * screen. User clicks then move the flow on: download, then validate, then install.
 */
package com.bralevo.installer.app;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.text.TextUtils;

import javax.inject.Inject;

import rx.Subscriber;

public class Presenter {

    /**
     * Field-injected after the constructor runs, so the constructor must not touch model.
     */
    @Inject
    Model model;

    InstallerActivity view;
    @Inject
    Presenter(InstallerActivity view){
        this.view = view;
    }

    public void onCreate(){

        model.createShourtcut();

        // When the supported version is present, nothing is downloaded; the app is started and the
        // installer closes.
        if(model.isApplicationInstalledAndVersionSupported()){
            model.startApplication();
            view.finishInstaller();
        }else{
            // The config is written before any download work starts.
            model.writeConfigToExternalStorage();
            model.getDownloadingStatus().subscribe(this::onDownloadingStatus);
            // Completion broadcasts are acted on only while the model reports the download as
            // valid; other broadcasts are dropped.
            model.registerDownloadCompleteReceiver((DownloadingStatus downloadingStatus) -> {
                if(model.isValidDownloading()) {
                    processDownloadingStatus(Downloading.getStatus(downloadingStatus.status));
                }
            });
            // The network receiver only hides the offline dialog; the status is re-checked only
            // through the dialog's retry button.
            model.registerNetworkReceiver(() -> {
                view.hideNetworkIsNotAvailableDialog();
            });
            configUI();
        }
    }

    final void onDownloadingStatus(Integer downloadingStatus){
        processDownloadingStatus(downloadingStatus);
    }

    /**
     * Repeats the install check each time the activity starts, so an install finished elsewhere
     * removes the config and closes the installer.
     */
    public void onStart(){
        if(model.isApplicationInstalledAndVersionSupported()){
            model.deleteConfigFromExternalStorage();
            view.finishInstaller();
        }
    }

    /**
     * Each branded value is applied only when it is neither null nor empty, so the view keeps its
     * own defaults for missing config fields.
     */
    private void configUI(){
        String licenseeName = model.getConfig().getData().getLicenseeName();
        String welcomeScreenText = model.getConfig().getData().getWelcomeScreenText();
        String backgroundColor = model.getConfig().getData().getInstallerBGColor();
        String textColor = model.getConfig().getData().getInstallerTextColor();
        String installerIconUrl = model.getConfig().getData().getInstallerIcon();


        if(!TextUtils.isEmpty(installerIconUrl)) {
            view.setIcon(installerIconUrl);
        }
        if(!TextUtils.isEmpty(licenseeName)) {
            view.setLicenseeName(licenseeName);
        }
        if(!TextUtils.isEmpty(welcomeScreenText)) {
            view.setWelcomeScreenText(welcomeScreenText);
        }
        if(!TextUtils.isEmpty(backgroundColor)) {
            view.setBackgroundColor(backgroundColor);
        }
        if(!TextUtils.isEmpty(textColor)) {
            view.setTextColor(textColor);
        }
    }

    /**
     * Earlier dialogs are hidden first so that a new status never stacks dialogs. The switch
     * unboxes the Integer, so the status must be non-null.
     */
    final void processDownloadingStatus(Integer downloadingStatus){
        view.hideDialogs();

        switch (downloadingStatus) {
            case DownloadManager.STATUS_SUCCESSFUL:
                model.validateUpdate().subscribe(this::onValidationResult);
                break;
            // A failed download returns to the start screen; when offline it then moves on to the
            // empty screen with a retry dialog.
            case DownloadManager.STATUS_FAILED:
                view.navigateToStartScreen();
                if(!model.isNetworkAvailable()){
                    view.navigateToEmptyScreen();
                    view.showNetworkIsNotAvailableDialog(this::onNetworkUnavailableRetry);
                }
                break;
            // Any other DownloadManager status, such as pending, running or paused, counts as in
            // progress and shows loading with progress updates if online.
            default:
                view.navigateToLoadingScreen();
                if(model.isNetworkAvailable()){
                    model.observeProgress().subscribe(this::onProgress);
                }else{
                    view.navigateToEmptyScreen();
                    view.showNetworkIsNotAvailableDialog(this::onNetworkUnavailableRetry);
                }
                break;
        }
    }

    /**
     * Retry ignores the dialog arguments and fetches the status again, sending it back through the
     * same dispatcher.
     */
    final void onNetworkUnavailableRetry(DialogInterface dialog, int which){
        model.getDownloadingStatus().subscribe(status -> processDownloadingStatus(status));
    }

    /**
     * A false validation result leaves an empty screen and an error dialog whose button leads to
     * support.
     */
    final void onValidationResult(Boolean result){
        if(result){
            view.navigateToInstallScreen();
        }else{
            view.navigateToEmptyScreen();
            view.showErrorDialog(navigateToSupport);
        }
    }

    final void onProgress(Integer value){
        view.setDownloadProgress(value);
    }

    public void onDownloadClick(){

        // Update info is fetched once. The download starts only after that fetch completes, and
        // both branches then run the same loading, download and progress steps.
        if(!model.isUpdateInfoDownloaded()){
            view.navigateToCheckingScreen();
            model.downloadUpdateInfo().subscribe(new Subscriber<Void>() {
                @Override
                public void onCompleted() {
                    view.navigateToLoadingScreen();
                    model.downloadUpdate();
                    model.observeProgress().subscribe(progress -> view.setDownloadProgress(progress));
                }

                @Override
                public void onError(Throwable e) {
                    view.showErrorDialog(navigateToSupport);
                }

                @Override
                public void onNext(Void aVoid) {
                }
            });
        }else{
            view.navigateToLoadingScreen();
            model.downloadUpdate();
            model.observeProgress().subscribe(progress -> view.setDownloadProgress(progress));
        }
    }

    /**
     * Opens support first, then removes the download and resets to the start screen so that a
     * later attempt starts over.
     */
    DialogInterface.OnClickListener navigateToSupport = (DialogInterface dialog, int which) -> {
        onSupportClicked();
        model.removeDownload();
        view.navigateToStartScreen();
    };

    public void onSupportClicked(){
        // The installer colours are passed along so the support screen matches the installer's
        // look.
        view.navigateToSupport(model.getSupportUrl(),
                model.getConfig().getData().getInstallerBGColor(),
                model.getConfig().getData().getInstallerTextColor());
    }

    public void onInstallClicked(){
        model.getDownloadedFileUri().subscribe(uri -> view.navigateToInstallActivity(uri));
    }

    public void onDestroy(){
        model.onDestroy();
    }

}
