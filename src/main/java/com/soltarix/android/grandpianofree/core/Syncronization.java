/*
 * Copies and decodes bundled content on first run and downloads content files one at a time,
 * showing a progress dialog and reacting to connectivity changes. On first run checkAndSync copies
 * assets, decodes them through AppEngine.tweakData and then calls applyTweaks; otherwise it only
 * parses the decoded listing. Downloads work through pendingFiles: syncNext starts a DownloadTask
 * for the head item, which on success moves that item to completedFiles and calls syncNext again.
 * Once the queue is empty the dialog closes and the listener gets 2017. The two lists, the dialog
 * field and resumeOnConnect are shared by the UI thread, the download thread and the connectivity
 * receiver.
 */
package com.soltarix.android.grandpianofree.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;

import com.soltarix.android.dialog.DialogManager;
import com.soltarix.android.dialog.DialogResult;
import com.soltarix.android.dialog.ProgressDialogConfig;
import com.soltarix.android.dialog.ProgressDialogFragment;
import com.soltarix.android.grandpianofree.MainApp;
import com.soltarix.android.grandpianofree.control.DialogFactory;
import com.soltarix.android.grandpianofree.support.StoragePaths;
import com.soltarix.android.ilectricfree.R;
import com.soltarix.android.utils.FileJsonUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Syncronization {
    /**
     * Negative codes select a dialog in handleStatus; STATUS_PENDING (0) is the plain case there,
     * which opens or closes the progress dialog depending on viewUpdate.
     */
    public static int STATUS_DONE = -1;
    public static int STATUS_FAILED = -2;
    public static int STATUS_CANCELLED = -3;
    public static int STATUS_RETRY = -4;
    public static int STATUS_PENDING = 0;
    private DownloadTask downloadTask;
    /**
     * Rebuilt by parseListing from the decoded listing file; null until that file has been parsed.
     */
    public ArrayList<Syncronization.DownloadItem> listing;
    ArrayList<Syncronization.DownloadItem> completedFiles;
    /**
     * The head item is the one being downloaded; it leaves this list only after it has been
     * fetched and decoded, so a retry starts the same file again.
     */
    public ArrayList<Syncronization.DownloadItem> pendingFiles;
    public StoragePaths pathProvider;
    SyncListener listener;
    private Context context;
    private ProgressDialogFragment progressDialog;
    private Syncronization.ConnectionBroadcastReceiver connectionReceiver;
    private ConnectivityManager connectivityManager;
    private boolean wasDisconnected;
    /**
     * Set when a download stops early; the connectivity receiver uses it to resume the queue once,
     * then clears it.
     */
    private boolean resumeOnConnect;

    public Syncronization(Context c) {
        this.context = c;
        this.pathProvider = new StoragePaths(this.context);
        this.pendingFiles = new ArrayList();
        this.completedFiles = new ArrayList();
        this.connectivityManager = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.connectionReceiver = new Syncronization.ConnectionBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // From construction on, every connectivity change reaches ConnectionBroadcastReceiver.
        this.context.registerReceiver(this.connectionReceiver, intentFilter);
    }

    private void startDownload(final Syncronization.DownloadItem item) {
        if(item != null) {
            int[] filecount = this.getFileCounts();
            // The file number is completed + 1 and the total is completed + pending, so with 2
            // files done and 3 pending the message is formatted with 3 and 5.
            String statusMessage = String.format(this.context.getResources().getString(R.string.dialog_download_instrument_download_file), new Object[]{Integer.valueOf(filecount[0] + 1), Integer.valueOf(filecount[1])});
            statusMessage = statusMessage + this.context.getResources().getString(R.string.dialog_download_instrument_please_wait);
            this.updateMessage(statusMessage);
            this.downloadTask = new DownloadTask();
            this.downloadTask.execute(new DownloadItem[]{item});
        }

    }

    private boolean isNetworkConnected() {
        boolean connected = false;
        if(this.context != null) {
            NetworkInfo activeNetworkInfo = this.connectivityManager.getActiveNetworkInfo();
            if(activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                connected = true;
            }
        }
        return connected;
    }

    /**
     * Returns {completed, completed + pending}, or {0, 0} while listing is null even if the lists
     * hold items.
     */
    private int[] getFileCounts() {
        int[] filecount = new int[2];
        String contentDir = this.pathProvider.getContentDir();
        if(this.listing != null) {
            filecount[0] = this.completedFiles.size();
            filecount[1] = filecount[0] + this.pendingFiles.size();
        }

        return filecount;
    }

    private static Activity getActivity() {
        return MainApp.getInstance().appController.getActivity();
    }

    public final void cancelDownload() {
        if(this.downloadTask != null) {
            // Calls onCancelled directly, which only clears the task's active flag; the download
            // loop stops at its next read rather than at once.
            this.downloadTask.onCancelled();
        }

    }

    /**
     * progress is a 0 to 1 fraction scaled to the dialog's 0 to 1000 range, so 0.35 becomes 350;
     * the value is stored on the dialog even when its bar view does not exist yet.
     */
    public final void updateProgress(final float progress) {
        if(getActivity() != null) {
            Runnable r = new Runnable() {
                @Override
                public final void run() {
                    if(Syncronization.this.progressDialog != null) {
                        ProgressDialogFragment dialog = Syncronization.this.progressDialog;
                        dialog.progressOverride = (int)(progress * 1000.0F);
                        if(dialog.progressBar != null) {
                            dialog.progressBar.setProgress(dialog.progressOverride);
                        }
                    }
                }
            };
            getActivity().runOnUiThread(r);
        }

    }

    /**
     * viewUpdate true first closes any open dialog; with STATUS_PENDING that is all it does, while
     * STATUS_PENDING with viewUpdate false builds a new progress dialog on the UI thread.
     */
    public final void handleStatus(final int state, boolean viewUpdate) {
        if(viewUpdate) {
            this.dismissDialog();
        }

        // A cancelled sync drops both queues, so a later syncNext finds them empty and reports
        // completion instead of resuming.
        if(state == STATUS_CANCELLED) {
            DialogFactory.createMissingConnectionDialog(this.context, STATUS_CANCELLED, null);
            this.completedFiles.clear();
            this.pendingFiles.clear();
        } else if(state == STATUS_RETRY) {
            DialogFactory.createMissingConnectionDialog(this.context, STATUS_RETRY, new DialogManager.ResultListener() {
                @Override
                public final void onResult(boolean success, DialogResult value) {
                    // Confirming the retry restarts the head of pendingFiles, which stayed queued
                    // when its download failed; declining drops both queues.
                    if(success) {
                        Syncronization.this.syncNext();
                    } else {
                        Syncronization.this.completedFiles.clear();
                        Syncronization.this.pendingFiles.clear();
                    }

                }
            });
        } else if(!viewUpdate && getActivity() != null) {
            Runnable r = new Runnable() {
                @Override
                public final void run() {
                    Syncronization.this.dismissDialog();
                    Context context =  Syncronization.this.context;
                    DialogManager.ResultListener cancelListener = new DialogManager.ResultListener() {
                        @Override
                        public final void onResult(boolean success, DialogResult value) {
                            // Only a CANCEL result stops the download and empties the queues; any
                            // other result leaves the transfer running.
                            if(value.code == DialogResult.ResultCode.CANCEL) {
                                Syncronization.this.cancelDownload();
                                Syncronization.this.completedFiles.clear();
                                Syncronization.this.pendingFiles.clear();
                            }
                        }
                    };
                    String title = DialogFactory.getString(context, R.string.dialog_download_instrument_title);
                    String description = DialogFactory.getString(context, R.string.dialog_download_instrument_description);
                    String actionText = DialogFactory.getString(context, R.string.dialog_download_instrument_action);
                    String cancelText = DialogFactory.getString(context, R.string.dialog_download_instrument_cancel_button);

                    ProgressDialogFragment dlgFrag = null;
                    ProgressDialogConfig config = new ProgressDialogConfig();
                    config.layoutResId = R.layout.dialog_progress;
                    config.cancelResId = R.id.btn_cancel;
                    config.cancelText = cancelText;
                    config.actionResId = R.id.txt_action;
                    config.action = actionText;
                    config.descriptionResId = R.id.txt_description;
                    config.description = description;
                    config.progressResId = R.id.pgrbar_dialog;
                    config.currentProgress = 0;
                    config.maxProgress = 1000;
                    config.titleResId = R.id.txt_title;
                    config.title = title;
                    config.progressDrawableResId = R.drawable.progress_color_electric;

                    // Without a dialog manager, progressDialog becomes null and later progress and
                    // message updates do nothing.
                    if (DialogFactory.manager != null && DialogFactory.manager.getManager() != null) {
                        dlgFrag = ProgressDialogFragment.createProgressDialog(config);
                        dlgFrag.attach(DialogFactory.manager, cancelListener);
                        dlgFrag.show(DialogFactory.manager.getManager(), "CURRENT_DIALOG");
                        DialogFactory.manager.replaceDialog(dlgFrag);
                    }
                    Syncronization.this.progressDialog = dlgFrag;
                }
            };

            getActivity().runOnUiThread(r);
        }

    }

    /**
     * Runs on the UI thread; the text is kept as actionOverride even when the action view is not
     * yet created.
     */
    public final void updateMessage(final String message) {
        if(getActivity() != null) {
            Runnable r = new Runnable() {
                @Override
                public final void run() {
                    if(Syncronization.this.progressDialog != null) {
                        ProgressDialogFragment dialog = Syncronization.this.progressDialog;
                        dialog.actionOverride = message;
                        if(dialog.actionView != null && dialog.actionOverride != null) {
                            dialog.actionView.setText(dialog.actionOverride);
                        }
                    }
                }
            };
            getActivity().runOnUiThread(r);
        }

    }

    public final void checkAndSync() {
        // After the first sync, defaults are checked and the listing is parsed at once; otherwise
        // the work below is posted with a one-second delay on a Handler bound to the calling
        // thread's looper.
        boolean contentReady = MainApp.getInstance().settings.isFirstSyncDone();
        LoadGate coreState = MainApp.getInstance().coreState;
        if(contentReady) {
            coreState.checkDefaults();
        }

        if(!contentReady) {
            Handler handler = new Handler();
            Runnable task = new Runnable() {
                @Override
                public final void run() {
                    Syncronization sync = Syncronization.this;
                    Context c = Syncronization.this.context;
                    StoragePaths packs = Syncronization.this.pathProvider;
                    // The listing is decoded from the bundled token asset only when no listing
                    // file exists yet, using the isSapa branch of tweakData.
                    if(!(new File(packs.getListingFile())).exists()) {
                        FileJsonUtils.copyAsset(c, "content_ile//4f60425dee443882810e0a7511b7be7e", packs.getTokenFile());
                        MainApp.getInstance().getEngine().tweakData(packs.getTokenFile(), packs.getListingFile(), true);
                        new StringBuilder("Copy and decrypt: ").append(packs.getListingFile());
                    }

                    sync.parseListing();
                    if(sync.listing != null) {
                        for(DownloadItem item : sync.listing) {
                            String taskPath = packs.getContentDir() + item.remotePath;
                            String localPath = packs.getContentDir() + item.localPath;
                            // Each entry's asset is copied under its remote name and decoded to
                            // its local name only when the copy succeeded and no decoded file is
                            // present; the encoded copy is then removed.
                            if(FileJsonUtils.copyAsset(c, "content_ile/" + item.remotePath, taskPath) && !(new File(localPath)).exists()) {
                                MainApp.getInstance().getEngine().tweakData(taskPath, localPath, false);
                                (new File(taskPath)).delete();
                            }
                        }
                    }

                    (new File(packs.getTokenFile())).delete();
                    // First-run state is marked only after every entry is processed;
                    // applyTweaks(true) then sends the content directory and checks defaults.
                    MainApp.getInstance().settings.markFirstSyncDone();
                    MainApp.getInstance().getEngine().applyTweaks(true);
                }
            };
            handler.postDelayed(task, 1000L);
        } else {
            this.parseListing();
        }

    }

    public final void parseListing() {
        JSONObject listFile = FileJsonUtils.loadJsonObject(this.pathProvider.getBaseDir() + "/content_ile//listing.txt");
        // When the file cannot be loaded, this leaves any earlier listing in place.
        if(listFile != null) {
            try {
                JSONArray entries = listFile.getJSONArray("list");
                // A fresh list on each call; on a JSONException it keeps the entries parsed before
                // the failing one.
                this.listing = new ArrayList();

                for(int i = 0; i < entries.length(); ++i) {
                    JSONObject o = entries.getJSONObject(i);
                    // Example: fold "a", orig "b.dat" and name "c" give localPath "/a/b.dat" and
                    // remotePath "/a/c"; both are later prefixed with the content directory.
                    String folder = "/" + o.getString("fold") + "/";
                    Syncronization.DownloadItem item = new Syncronization.DownloadItem();
                    item.size = Float.parseFloat(o.getString("size"));
                    item.originalName = o.getString("orig");
                    item.localPath = folder + item.originalName;
                    item.pack = o.optString("pack");
                    item.remotePath = folder + o.getString("name");
                    this.listing.add(item);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

    }

    public final void syncNext() {
        if(this.pendingFiles != null && !this.pendingFiles.isEmpty()) {
            // The head item is passed to startDownload without being removed from the queue.
            Syncronization.DownloadItem pendingFile = this.pendingFiles.get(0);
            if(pendingFile != null) {
                this.startDownload(pendingFile);
            }

        } else {
            // Queue drained: both lists are reset, a Sapa launch prepares the content directory
            // natively, the dialog is closed, and the listener, which must be set by then,
            // receives 2017.
            this.completedFiles.clear();
            this.pendingFiles.clear();
            if(CoreBridge.getInstance().isLaunchFromSapaDevice()) {
                StoragePaths sapaPackDirectory = this.pathProvider;
                String path = sapaPackDirectory.getContentDir();
                AppEngine engine = MainApp.getInstance().getEngine();
                engine.TweakSapa(path);
            }

            this.handleStatus(STATUS_PENDING, true);
            this.listener.onSyncStatus(2017);
        }
    }

    public final void dismissDialog() {
        if(this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }

    }

    /**
     * Runs downloadFile for one DownloadItem on a background thread; active is volatile because
     * cancelDownload and the connectivity receiver clear it from other threads while the copy loop
     * reads it.
     */
    final class DownloadTask extends AsyncTask {
        private volatile boolean active;
        private long speed;

        private DownloadTask() {
            this.active = true;
        }

        private String downloadFile(Syncronization.DownloadItem... data) {
            Syncronization.DownloadItem item = data[0];
            StoragePaths packs = Syncronization.this.pathProvider;
            // The file is fetched from a fixed base plus the item's remotePath, with spaces
            // encoded as %20, and written encoded at contentDir + remotePath before decoding.
            String contentLink = String.format("https://downloads.example/mobile/ilpcontent/%s//content_ile//", new Object[]{"standard"});
            String contentDir = Syncronization.this.pathProvider.getContentDir();
            String textInstFilePath = contentLink + item.remotePath;
            String encodedInstFilePath = contentDir + item.remotePath;
            String decodedInstFilePath = contentDir + item.localPath;
            if(this.active) {
                try {
                    URL url = new URL(textInstFilePath.replace(" ", "%20"));
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    float fileLength = (float)connection.getContentLength();
                    InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                    OutputStream outputStream = new FileOutputStream(encodedInstFilePath);
                    byte[] buffer = new byte[102400];
                    Date currentTime = new Date();
                    long totalCopyBytes = 0L;

                    long currentCopyBytes;
                    int bytesRead;
                    // Each pass reads up to 102400 bytes and writes them in the update clause;
                    // once active is false the loop ends and the chunk just read is not written.
                    for(currentCopyBytes = 0L; (bytesRead = inputStream.read(buffer)) != -1 && this.active; outputStream.write(buffer, 0, bytesRead)) {
                        totalCopyBytes += (long)bytesRead;
                        currentCopyBytes += (long)bytesRead;
                        long now;
                        // Progress is reported about every 1,024,000 bytes; speed is the average
                        // in KB per second since the start, so 3,072,000 bytes after 2 seconds
                        // gives 3072000 / 2 / 1024 = 1500, and within the first whole second speed
                        // keeps its last value.
                        if(currentCopyBytes > 1024000L) {
                            now = (new Date()).getTime();
                            long difference = (now - currentTime.getTime()) / 1000L;
                            if(difference > 0L) {
                                this.speed = totalCopyBytes / difference / 1024L;
                            }

                            new StringBuilder("Rxdata: ").append(currentCopyBytes).append(" at ").append(this.speed).append("KBytes/sec");
                            this.publishProgress((float)totalCopyBytes, fileLength, (float)this.speed);
                            currentCopyBytes = 0L;
                        }
                    }

                    // The final report passes a speed of 0, which selects the message without a
                    // speed figure.
                    this.publishProgress((float)totalCopyBytes, fileLength, 0.0F);
                    outputStream.flush();
                    outputStream.close();
                    inputStream.close();
                    // On success the file is decoded, the encoded copy deleted and the item moved
                    // across before syncNext, so the next download is started from this background
                    // thread.
                    if(this.active) {
                        MainApp.getInstance().getEngine().tweakData(encodedInstFilePath, decodedInstFilePath, false);
                        (new File(encodedInstFilePath)).delete();
                        Syncronization.this.completedFiles.add(item);
                        Syncronization.this.pendingFiles.remove(item);
                        Syncronization.this.syncNext();
                    } else {
                        // A stopped transfer closes the dialog and waits for the connectivity
                        // receiver to resume the same head item.
                        Syncronization.this.handleStatus(STATUS_PENDING, true);
                        Syncronization.this.resumeOnConnect = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // With a network the user is offered a retry; without one, both queues are
                    // cleared by the cancelled status, 2016 is reported, the dialog closes and
                    // resumeOnConnect is set.
                    if(Syncronization.this.isNetworkConnected()) {
                        Syncronization.this.handleStatus(STATUS_RETRY, true);
                    } else {
                        this.active = false;
                        Syncronization.this.handleStatus(STATUS_CANCELLED, true);
                        Syncronization.this.listener.onSyncStatus(2016);
                        Syncronization.this.handleStatus(STATUS_PENDING, true);
                        Syncronization.this.resumeOnConnect = true;
                    }
                }

            }
            return null;
        }

        /**
         * This overload runs on the download thread, not through AsyncTask's progress callback,
         * and reaches the UI only through updateMessage and updateProgress.
         */
        private void publishProgress(float totalCopyBytes, float fileLength, float speed) {
            int[] count = Syncronization.this.getFileCounts();
            float[] totalSize = new float[2];
            String contentDir = Syncronization.this.pathProvider.getContentDir();

            float progressRatio;
            for(Syncronization.DownloadItem file : Syncronization.this.pendingFiles) {
                totalSize[1] += file.size;
            }

            for(Syncronization.DownloadItem file : Syncronization.this.completedFiles) {
                totalSize[0] += file.size;
                totalSize[1] += file.size;
            }

            // Example: completed sizes of 200, pending sizes of 300 and 500, and 150 bytes copied
            // give 200 / 1000 + 150 / 1000 = 0.35 for the bar; fileRatio only drives the
            // percentage text, capped at 100.
            float completedRatio = totalSize[0]/ totalSize[1];
            progressRatio = totalCopyBytes/ totalSize[1];
            float fileRatio = totalCopyBytes/ fileLength;
            if(this.active) {
                String message = String.format(Syncronization.this.context.getResources().getString(R.string.dialog_download_instrument_download_file), new Object[]{Integer.valueOf(count[0] + 1), Integer.valueOf(count[1])});
                if(speed == 0.0F) {
                    message = message + String.format(Syncronization.this.context.getResources().getString(R.string.dialog_download_instrument_progress_download), new Object[]{(int)Math.min(100.0F, fileRatio * 100.0F) + "%"});
                } else {
                    message = message + String.format(Syncronization.this.context.getResources().getString(R.string.dialog_download_instrument_progress_download_2), new Object[]{(int)Math.min(100.0F, fileRatio * 100.0F) + "%", Float.valueOf(speed)});
                }

                Syncronization.this.updateMessage(message);
                Syncronization.this.updateProgress(completedRatio + progressRatio);
            }

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return this.downloadFile((DownloadItem[])params);
        }

        @Override
        protected final void onCancelled() {
            this.active = false;
        }
    }

    public interface SyncListener {
        void onSyncStatus(int type);
    }

    public class ConnectionBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isOnline = Syncronization.this.isNetworkConnected();
            new StringBuilder("ConnectionBroadcastReceiver: change connection status to ").append(isOnline?"connected":"disconnected");
            if(isOnline || Syncronization.this.wasDisconnected) {
                // An interrupted queue goes on with its progress dialog; a queue that the failure
                // emptied ends at once with 2017, which launches the chosen instrument again and
                // so offers its download again.
                if(Syncronization.this.resumeOnConnect) {
                    Syncronization.this.resumeOnConnect = false;
                    if(!Syncronization.this.pendingFiles.isEmpty()) {
                        Syncronization.this.handleStatus(STATUS_PENDING, false);
                    }
                    Syncronization.this.syncNext();
                }
            } else if(Syncronization.this.downloadTask != null) {
                // Offline: clearing active ends the copy loop, which then closes the dialog and
                // sets resumeOnConnect for the next connection.
                Syncronization.this.downloadTask.onCancelled();
            }
        }
    }

    /**
     * One listing entry; size is summed for the overall progress bar, and pack is read with
     * optString, so it may be absent.
     */
    public final class DownloadItem {
        public float size;
        public String pack;
        public String remotePath;
        public String originalName;
        public String localPath;

        private DownloadItem() {
        }
    }
}
