/*
 * Hosts the installer's single screen layout and serves as the view that an injected presenter
 * drives. onCreate binds the views, builds a per-activity dependency component on top of the
 * application's component, injects the navigator and presenter, and only then notifies the
 * presenter. Lifecycle events and button clicks go to the presenter. The presenter calls back into
 * the public methods here to switch which child of the main holder is visible, show or hide
 * message dialogs, recolour widgets from colour strings, fill in texts and the icon, open the
 * support fragment, or finish.
 */
package com.bralevo.installer.app;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bralevo.installer.app.di.components.ApplicationComponent;
import com.bralevo.installer.app.di.components.DaggerActivityComponent;
import com.bralevo.installer.app.di.modules.ActivityModule;
import com.bralevo.installer.app.dialog.MessageDialog;
import com.bralevo.installer.app.navigation.Navigator;
import com.bralevo.installer.app.support.FragmentSupport;
import com.squareup.picasso.Picasso;

import javax.inject.Inject;

public class InstallerActivity extends Activity {

    @Bind(R.id.pb_loading)
    ProgressBar loading;

    @Bind(R.id.main_screen_holder)
    ViewGroup mainScreenHolder;

    @Inject
    Navigator navigator;

    @Inject
    Presenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Views are bound before the presenter is created, so loading and mainScreenHolder are
        // already set when the presenter calls back into this activity.
        ButterKnife.bind(this);
        DaggerActivityComponent.builder()
                .activityModule(new ActivityModule(this))
                .applicationComponent(getApplicationComponent())
                .build()
                .inject(this);
        // navigator and presenter stay null until inject() runs, so the presenter must be notified
        // after the component is built.
        presenter.onCreate();
    }

    @Override
    protected void onStart() {
        super.onStart();
        presenter.onStart();
    }

    protected ApplicationComponent getApplicationComponent() {
        // The cast requires the app's Application class to be AndroidApplication; any other class
        // throws ClassCastException here.
        return ((AndroidApplication) getApplication()).getApplicationComponent();
    }

    @OnClick(R.id.btn_download)
    void onButtonDownloadClick() {
        presenter.onDownloadClick();
    }

    /**
     * The support text on the start screen and the one on the install screen share one handler, so
     * both behave the same.
     */
    @OnClick({R.id.tv_support_start_screen, R.id.tv_support_install_screen})
    void onSupportClicked() {
        presenter.onSupportClicked();
    }

    @OnClick(R.id.btn_ok)
    void onInstallClick() {
        presenter.onInstallClicked();
    }

    public void showErrorDialog(final DialogInterface.OnClickListener listener) {
        // The title is empty, and the button is labelled with the support string and coloured with
        // the primary background colour; the caller's listener receives the button click.
        MessageDialog.showDialog(this,
                "",
                getString(R.string.error_processing_updates),
                getString(R.string.support),
                getResources().getColor(R.color.primary_background_color),
                listener);
    }

    void navigateToInstallActivity(String uriToFile) {
        navigator.navigateToInstall(this, uriToFile);
    }

    public void navigateToEmptyScreen() {
        navigateToScreen(mainScreenHolder, R.id.rl_empty_screen);
    }

    public void navigateToStartScreen() {
        navigateToScreen(mainScreenHolder, R.id.rl_start_screen);
    }

    public void navigateToCheckingScreen() {
        navigateToScreen(mainScreenHolder, R.id.rl_checking_for_updates);
    }

    public void navigateToInstallScreen() {
        navigateToScreen(mainScreenHolder, R.id.rl_install_screen);
    }

    public void navigateToLoadingScreen() {
        navigateToScreen(mainScreenHolder, R.id.rl_loading_screen);
    }

    public void showNetworkIsNotAvailableDialog(final DialogInterface.OnClickListener onClickListener) {
        // The title is a literal string, while the message and Retry label come from resources;
        // the button colour is fixed to black.
        MessageDialog.showDialog(this, "Network is not available",
                getString(R.string.network_is_not_available),
                getString(R.string.retry),
                Color.BLACK,
                onClickListener);
    }

    public void navigateToSupport(String supportUrl, String backgroundColor, String textColor) {
        FragmentSupport fragmentSupport = new FragmentSupport();

        // The three values are handed to FragmentSupport as string arguments under these exact
        // keys.
        Bundle arguments = new Bundle();
        arguments.putString("defaultSupportURL", supportUrl);
        arguments.putString("BACKGROUND_COLOR", backgroundColor);
        arguments.putString("TEXT_COLOR", textColor);

        fragmentSupport.setArguments(arguments);
        // The fragment is added over fragmentContainer and pushed on the back stack, so Back pops
        // it and shows the screens again.
        addFragment(R.id.fragmentContainer, fragmentSupport);
    }

    /**
     * Hides every direct child of the holder, then shows the one with the given id. The id must
     * exist inside the holder, otherwise findViewById returns null and the call throws.
     */
    private void navigateToScreen(ViewGroup screenHolder, int newScreenId) {
        int childCount = screenHolder.getChildCount();
        for (int i = 0; i < childCount; i++) {
            screenHolder.getChildAt(i).setVisibility(View.GONE);
        }
        screenHolder.findViewById(newScreenId).setVisibility(View.VISIBLE);
    }

    public void setDownloadProgress(int progress) {
        // With a single target value, ObjectAnimator starts from the bar's current progress, so
        // the bar moves smoothly instead of jumping, for example from 20 to 45.
        ObjectAnimator animation = ObjectAnimator.ofInt(loading, "progress",
                progress);
        animation.start();
    }

    public void setTextColor(String objectColor) {
        // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException on
        // anything it cannot parse, before any widget is changed.
        int hex = Color.parseColor(objectColor);
        ((TextView) findViewById(R.id.tv_licensee)).setTextColor(hex);
        ((TextView) findViewById(R.id.tv_explanation)).setTextColor(hex);
        ((TextView) findViewById(R.id.tv_support_start_screen)).setTextColor(hex);
        ((TextView) findViewById(R.id.tv_support_install_screen)).setTextColor(hex);
        ((TextView) findViewById(R.id.tv_checking_for_updates)).setTextColor(hex);
        ((TextView) findViewById(R.id.tv_loading)).setTextColor(hex);
        ((TextView) findViewById(R.id.tv_updates_text)).setTextColor(hex);
        // Both buttons take the text colour as their background, while setBackgroundColor gives
        // them the background colour as their text colour.
        findViewById(R.id.btn_download).setBackgroundColor(hex);
        findViewById(R.id.btn_ok).setBackgroundColor(hex);
        ((LayerDrawable) ((ProgressBar) findViewById(R.id.pb_loading)).getProgressDrawable())
                .getDrawable(0).setColorFilter(hex, PorterDuff.Mode.SRC_ATOP);

        ((ProgressBar) findViewById(R.id.pb_check_for_update)).getIndeterminateDrawable().setColorFilter(hex,
                PorterDuff.Mode.MULTIPLY);

    }

    public void setBackgroundColor(String color) {
        // Parses the same string four times, so an invalid string throws at the first parse and
        // leaves every widget untouched.
        findViewById(R.id.background).setBackgroundColor(Color.parseColor(color));
        ((TextView) findViewById(R.id.btn_download)).setTextColor(Color.parseColor(color));
        ((TextView) findViewById(R.id.btn_ok)).setTextColor(Color.parseColor(color));
        ((LayerDrawable) ((ProgressBar) findViewById(R.id.pb_loading)).getProgressDrawable())
                .getDrawable(1).setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
    }

    public void setWelcomeScreenText(String messageText) {
        ((TextView) findViewById(R.id.tv_explanation)).setText(messageText);
    }

    public void setLicenseeName(String name) {
        ((TextView) findViewById(R.id.tv_licensee)).setText(name.substring(0, 1).toUpperCase() + name.substring(1));
    }

    public void hideNetworkIsNotAvailableDialog() {
        // Uses the same static hide as hideDialogs, so it dismisses whichever MessageDialog is
        // showing, not only the network one.
        MessageDialog.hide();
    }

    public void hideDialogs() {
        MessageDialog.hide();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.onDestroy();
        // Runs after the presenter is told, and dismisses any message dialog still showing when
        // the activity goes away.
        MessageDialog.hide();
    }

    private void addFragment(int containerViewId, Fragment fragment) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.add(containerViewId, fragment)
                .addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void setIcon(String icon) {
        ImageView iconView = findViewById(R.id.iv_installer_icon);
        // Picasso loads the icon string (a URL or path) asynchronously and sets it on the
        // ImageView when it arrives.
        Picasso.with(this).load(icon).into(iconView);
    }

    public void finishInstaller() {
        finish();
    }
}
