/*
 * Keeps the installer's state and does its background work: it loads a JSON config bundled in
 * assets, fetches update info over HTTP, downloads the package through DownloadManager, tracks the
 * download's progress and status, and launches the installed app. Shared state lives in
 * SharedPreferences under string keys, so later calls and later launches find the same data.
 * downloadUpdateInfo stores the file URL and size, downloadUpdate reads that URL and stores the
 * enqueue id, and the status, progress, URI and validation queries all read that id or size back.
 * The constructor registers two broadcast receivers, which onDestroy unregisters, and they forward
 * events to the callbacks set through the register methods.
 */
package com.bralevo.installer.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.bralevo.installer.app.json.Config;
import com.bralevo.installer.app.utils.InputStreamUtils;
import com.bralevo.installer.app.utils.InstallerUtils;
import com.bralevo.installer.app.utils.NetworkUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class Model {
    /**
     * isApplicationInstalledAndVersionSupported accepts the target package only when its
     * versionCode is at least this value, so 91 passes and 90 fails.
     */
    public static final int SUPPORTED_FROM_VERSION = 91;

    private static final String CONFIG_JSON = "config.json";
    private String CLASS_NAME = Model.class.getSimpleName();
    private static final String DOWNLOAD_URL = "downloadUrl";
    private static final String SIZE = "size";

    /**
     * Used only by run(); downloadUpdateInfo builds its own client.
     */
    OkHttpClient client = new OkHttpClient();

    private Context context;
    private SharedPreferences sharedPref;
    private Action1<DownloadingStatus> receiverDownload;
    private Action0 receiverNetwork;
    private BroadcastReceiver networkStateReceiver;
    private BroadcastReceiver downloadManagerReceiver;
    @Inject
    DownloadManager downloadManager;
    /**
     * volatile because the receivers write it on the main thread while the polling loop in
     * observeProgress reads it on a background thread.
     */
    private volatile boolean isInterrupted;
    private boolean updateInfoDownloaded;
    /**
     * Stays -1 until a download-complete broadcast arrives, and isValidDownloading treats -1 as no
     * match.
     */
    private long receivedDownloadId = -1;
    private String configJson;
    private Config config;

    @Inject
    Model(Context context, SharedPreferences sharedPref) {
        this.context = context;
        this.sharedPref = sharedPref;

        // The flag defaults to true and is cleared only after the asset copy succeeds, so the copy
        // runs once, and runs again on the next launch if it failed.
        if (sharedPref.getBoolean("FIRST_LAUNCH", true)) {
            writeConfigToInternalStorage();
        }
        // Runs after the copy, so on first launch the preferences already hold the asset config
        // when it is parsed.
        readConfig();
        initReceivers();
        // Both receivers stay registered for the life of this object and must be released through
        // onDestroy.
        context.registerReceiver(downloadManagerReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        context.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void registerDownloadCompleteReceiver(Action1<DownloadingStatus> receiver) {
        // A single slot: registering again replaces the previous callback.
        this.receiverDownload = receiver;
    }

    public void registerNetworkReceiver(Action0 receiver) {
        this.receiverNetwork = receiver;
    }

    private void readConfig() {
        configJson = sharedPref.getString("INSTALLER_CONFIG", "");
        config = new Gson().fromJson(configJson, Config.class);
        updateInfoDownloaded = sharedPref.getBoolean("UPDATE_INFO_DOWNLOADED", false);
    }

    public Config getConfig() {
        return config;
    }

    public Observable<Integer> getDownloadingStatus() {
        // defer delays the DownloadManager query until subscription. The query runs on a new
        // thread and the status code is delivered on the main thread.
        return Observable.defer(() -> Observable.just(queryDownloadingStatus()))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public boolean isNetworkAvailable() {
        return NetworkUtil.isNetworkAvailable(context);
    }

    public Observable<String> getDownloadedFileUri() {
        // The enqueue id is read at subscription time. No observeOn is set, so the value is
        // emitted on the background thread; callers that need the main thread must switch
        // themselves.
        return Observable.defer(() ->
                Observable.just(queryDownloadedFileUri(sharedPref.getLong("APK_ENQUEUE_ID", -1))))
                .subscribeOn(Schedulers.newThread());
    }

    public Observable<Boolean> validateUpdate() {
        return getDownloadedFileUri()
                .map(this::isUpdateValid)
                .onErrorReturn(throwable -> {
                    throwable.printStackTrace();
                    return false;
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private void writeConfigToInternalStorage() {
        String data = null;
        try {
            // If the asset cannot be opened, the IOException skips both the file write and the
            // preference update, data stays null, and FIRST_LAUNCH remains true.
            data = InputStreamUtils.convertStreamToString(context.getResources().getAssets().open(CONFIG_JSON));
            FileOutputStream outputStream = context.openFileOutput(CONFIG_JSON, Context.MODE_PRIVATE);
            outputStream.write(data.getBytes());
            outputStream.close();
            // commit() writes synchronously, so readConfig in the constructor sees
            // INSTALLER_CONFIG right after this returns.
            sharedPref.edit().putBoolean("FIRST_LAUNCH", false).
                    putString("INSTALLER_CONFIG", data).commit();

        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(CLASS_NAME, "config - >" + data);
    }

    private String queryDownloadedFileUri(long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor c = downloadManager.query(query);
        // Returns null when no row matches, for example when the id is -1 or the download was
        // removed.
        String localUri = c.moveToFirst() ? c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)) : null;
        c.close();
        return localUri;
    }

    private int queryDownloadingStatus() {
        long downloadId = sharedPref.getLong("APK_ENQUEUE_ID", -1);
        // Without a stored id, or without a matching row, the result is STATUS_FAILED, so callers
        // cannot tell a missing download from a failed one.
        int statusCode = DownloadManager.STATUS_FAILED;
        if (downloadId != -1) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor c = downloadManager.query(query);

            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int columnReason = c.getColumnIndex(DownloadManager.COLUMN_REASON);
                statusCode = c.getInt(columnIndex);
                int reason = c.getInt(columnReason);

                Log.i("queryDownloadingStatus", "COLUMN_REASON: " + reason);
                Log.i("queryDownloadingStatus", "COLUMN_STATUS: " + statusCode);
                c.close();
            } else {
                c.close();
            }
        }
        return statusCode;
    }

    private boolean isUpdateValid(String archiveFilePath) {
        File file = new File(Uri.parse(archiveFilePath).getPath());
        // The file is valid only if it exists and its length exactly equals the size from the
        // update info, for example 1048576 bytes against a stored 1048576. The default -1 never
        // matches, so validation fails until update info has been saved.
        return file.exists() && file.length() == sharedPref.getLong("UPDATE_FILE_SIZE", -1);
    }

    /**
     * True when the completion broadcast just received is for the installer's own download.
     */
    public boolean isValidDownloading() {
        // Requiring a received id first means that a missing stored id, which also defaults to -1,
        // cannot produce a match.
        return receivedDownloadId != -1 && receivedDownloadId == sharedPref.getLong("APK_ENQUEUE_ID", -1);
    }

    public boolean isUpdateInfoDownloaded() {
        return updateInfoDownloaded;
    }

    String run(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .build();

        // A blocking call that must run off the main thread, where Android throws
        // NetworkOnMainThreadException.
        Response response = client.newCall(request).execute();
        return response.body().string();
    }


    private String getUpdateUrl() {
        String updateConfigFile;
        if (!TextUtils.isEmpty(config.getUpdateConfigFile())) {
            updateConfigFile = config.getUpdateConfigFile();
        } else {
            updateConfigFile = context.getString(R.string.update_config_file);
        }

        String suffix = config.getUpdateURL().endsWith("/") ? "" : "/";
        String updateUrl = config.getUpdateURL() + suffix + updateConfigFile;
        Log.d(CLASS_NAME, "getUpdateUrl: updateUrl - " + updateUrl);
        return updateUrl;
    }

    public Observable<Void> downloadUpdateInfo() {
        return Observable.create(new Observable.OnSubscribe<Void>() {

            @Override
            public void call(Subscriber<? super Void> subscriber) {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(getUpdateUrl())
                        .build();
                try {
                    Response response = client.newCall(request).execute();
                    String json = response.body().string();
                    JSONObject jsonObject = new JSONObject(json);

                    SharedPreferences.Editor editor = sharedPref.edit();
                    // getString and getLong throw JSONException when a key is missing, and the
                    // editor is committed only after both succeed, so a partial result is never
                    // saved.
                    editor.putString("UPDATE_FILE_URL", jsonObject.getString(DOWNLOAD_URL));
                    editor.putLong("UPDATE_FILE_SIZE", jsonObject.getLong(SIZE));
                    editor.putBoolean("UPDATE_INFO_DOWNLOADED", true);
                    editor.commit();
                    // Also updates the in-memory copy, so isUpdateInfoDownloaded is correct
                    // without reading the preferences again.
                    updateInfoDownloaded = true;

                    subscriber.onCompleted();
                } catch (IOException e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                } catch (JSONException e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        })
                .delay(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public void downloadUpdate() {
        // The URL comes from the stored update info and defaults to an empty string. The file goes
        // to the app's external files directory as Client.apk, with the system notification
        // hidden.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(sharedPref.getString("UPDATE_FILE_URL", "")));
        request.setDestinationInExternalFilesDir(context, null, "Client.apk")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        // Stores the new id, replacing any earlier one, so every later status, progress and URI
        // query follows this download.
        sharedPref.edit().putLong("APK_ENQUEUE_ID", downloadManager.enqueue(request)).commit();
    }

    public String getSupportUrl() {
        return config.getData().getDefaultSupportURL();
    }

    public void removeDownload() {
        long apkEnqueueId = sharedPref.getLong("APK_ENQUEUE_ID", -1);
        // Removes only the tracked download, and the stored id is kept.
        if (apkEnqueueId != -1) {
            downloadManager.remove(apkEnqueueId);
        }
    }

    public Observable<Integer> observeProgress() {
        // Reset when this method is called rather than at subscription, so a broadcast from an
        // earlier download does not end the new polling loop at once.
        isInterrupted = false;
        return Observable.create(new Observable.OnSubscribe<Integer>() {

            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                // Polls the download once a second until a receiver sets isInterrupted or the subscriber unsubscribes
                while (!isInterrupted && !subscriber.isUnsubscribed()) {
                    long downloadId = sharedPref.getLong("APK_ENQUEUE_ID", -1);

                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(downloadId);

                    Cursor cursor = downloadManager.query(q);
                    if (cursor.moveToFirst()) {
                        int colIndexTotal = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                        int colIndexDownloaded = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                        long total = cursor.getLong(colIndexTotal);
                        long downloaded = cursor.getLong(colIndexDownloaded);
                        // When the total size is unknown, DownloadManager reports -1 and progress
                        // stays 0. Otherwise, for example, 2500000 of 10000000 bytes gives 25.0.
                        double progress = 0;

                        if (total != -1) {
                            progress = downloaded * 100.0 / total;
                        }
                        Log.d("InstallerActivity", "progress - " + progress);
                        // The cast truncates, so 99.9 is reported as 99.
                        subscriber.onNext((int) progress);
                    }
                    cursor.close();

                    try {
                        // Sets the one-second polling interval. An interrupt is only logged, and
                        // the loop goes on until the flag or unsubscription stops it.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public void onDestroy() {
        context.unregisterReceiver(networkStateReceiver);
        context.unregisterReceiver(downloadManagerReceiver);
    }

    private void initReceivers() {
        this.networkStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a loss of connectivity stops progress polling, but the network callback
                // runs on every connectivity change.
                if (NetworkUtil.getConnectivityStatus(context) == NetworkUtil.TYPE_NOT_CONNECTED) {
                    isInterrupted = true;
                }

                if (receiverNetwork != null) {
                    receiverNetwork.call();
                }
            }
        };

        this.downloadManagerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any completion broadcast stops polling and records its id, and
                // isValidDownloading later checks whether that id is the stored one.
                isInterrupted = true;
                receivedDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (receiverDownload != null) {
                    // The status is queried with the stored enqueue id, not with the id carried by
                    // the broadcast.
                    receiverDownload.call(new DownloadingStatus(queryDownloadingStatus()));
                }
            }
        };
    }

    public boolean isApplicationInstalledAndVersionSupported() {
        PackageManager pm = context.getPackageManager();
        try {
            // A missing package throws NameNotFoundException, which falls through to false, the
            // same result as a version below SUPPORTED_FROM_VERSION.
            PackageInfo packageInfo = pm.getPackageInfo(config.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            if (packageInfo.versionCode >= SUPPORTED_FROM_VERSION) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;

    }

    public void startApplication() {
        Intent intent = new Intent();
        // Starts a fixed activity class inside the configured package and passes the raw config
        // JSON as an extra. NEW_TASK is required when starting from a non-activity context, and
        // CLEAR_TASK replaces any existing task of that app.
        intent.setComponent(new ComponentName(config.getPackageName(), "com.bralevo.nativeclient.affiliate.AffiliateTrackingActivity"));
        intent.putExtra("configJson", configJson);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public void createShourtcut() {
        // The shortcut's icon and label come from the config data.
        InstallerUtils.createShortcutFromInstaller(context,
                config.getData().getHsWidgetIcon(),
                config.getData().getHsWidgetName());
    }

    private boolean checkExternalMedia(){
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();

        // Only a fully mounted medium counts, so a read-only mount makes this return false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageWriteable = false;
            mExternalStorageAvailable = true;
        } else {
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        return mExternalStorageAvailable && mExternalStorageWriteable;
    }

    public void writeConfigToExternalStorage() {
        if (checkExternalMedia()) {
            // Writes the raw config JSON as config.json at the root of external storage; mkdirs
            // does nothing when the root already exists.
            File root = Environment.getExternalStorageDirectory();
            File dir = new File (root.getAbsolutePath());
            dir.mkdirs();

            File file = new File(dir, CONFIG_JSON);
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                PrintWriter pw = new PrintWriter(fileOutputStream);
                pw.print(configJson);
                pw.flush();
                pw.close();
                fileOutputStream.close();
            } catch (FileNotFoundException e) {}
            catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    public void deleteConfigFromExternalStorage() {
        if (checkExternalMedia()) {
            // Deletes the same root-level file written by writeConfigToExternalStorage, and only
            // when the medium is writable.
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), CONFIG_JSON);
            file.delete();
        }
    }
}
