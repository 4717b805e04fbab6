// Stand-in for UpdateService (me.shenfan.updateapp, not served by any registry): only what the app uses.
package me.shenfan.updateapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an app update in the background: {@code Builder.create(url)...build(context)} starts this
 * service, which fetches the url (HttpURLConnection, on its own thread) into
 * {@code <external storage>/<storeDir>/<last path segment of the url>}, shows the progress in a
 * notification and, when done, a notification that opens the file for installing.
 * With setIsSendBroadcast(true) it also broadcasts {@link #ACTION} with {@link #STATUS} and
 * {@link #PROGRESS} extras. Needs {@code <service android:name="me.shenfan.updateapp.UpdateService"/>}
 * in the manifest.
 */
public class UpdateService extends Service {

    /** Broadcast action for progress, when sending broadcasts is on. */
    public static final String ACTION = "me.shenfan.UPDATE_APP";
    /** Broadcast extra (int): one of the UPDATE_* statuses. */
    public static final String STATUS = "status";
    /** Broadcast extra (int): percent downloaded. */
    public static final String PROGRESS = "progress";
    /**
     * While one download runs, any further start request is ignored, and the service stops itself
     * once the download ends, whatever the outcome. The download thread writes the body in 8 KB
     * chunks and reports a percent only when it has risen by at least the step since the last
     * report. lastShown starts at -step, so the first chunk always gets a report, and an unknown
     * length keeps the percent at 0. Progress, finished and failed notifications share one id, so
     * each replaces the one before. A failure broadcasts the error status with progress -1.
     */
    public static final int UPDATE_PROGRESS_STATUS = 0;
    public static final int UPDATE_ERROR_STATUS = -1;
    public static final int UPDATE_SUCCESS_STATUS = 1;

    private static final String URL = "downloadUrl";
    private static final String STORE_DIR = "storeDir";
    private static final String SEND_BROADCAST = "isSendBroadcast";
    private static final String UPDATE_PROGRESS = "updateProgress";
    private static final String SUCCESS_FLAG = "downloadSuccessNotificationFlag";
    private static final String ICON = "icoResId";
    private static final String SMALL_ICON = "icoSmallResId";
    private static final String CHANNEL = "update_app";
    private static final int NOTIFICATION_ID = 0x75706461;

    /** The download settings; build(Context) starts the download. */
    public static class Builder {
        private final String downloadUrl;
        private String storeDir = "Download";
        private boolean isSendBroadcast;
        private int updateProgress = 1;
        private int downloadSuccessNotificationFlag = Notification.DEFAULT_ALL;
        private int icoResId;
        private int icoSmallResId;

        private Builder(String downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        public static Builder create(String url) {
            if (url == null) {
                throw new NullPointerException("downloadUrl == null");
            }
            return new Builder(url);
        }

        /** Directory (relative to external storage) the file is stored in. */
        public Builder setStoreDir(String storeDir) {
            this.storeDir = storeDir;
            return this;
        }

        /** Whether progress is also broadcast (ACTION). */
        public Builder setIsSendBroadcast(boolean isSendBroadcast) {
            this.isSendBroadcast = isSendBroadcast;
            return this;
        }

        /** The progress notification (and broadcast) is updated every this many percent (1..100). */
        public Builder setUpdateProgress(int updateProgress) {
            this.updateProgress = Math.max(1, Math.min(100, updateProgress));
            return this;
        }

        /** Notification defaults (Notification.DEFAULT_* flags) of the "download finished" notification. */
        public Builder setDownloadSuccessNotificationFlag(int flag) {
            this.downloadSuccessNotificationFlag = flag;
            return this;
        }

        public Builder setIcoResId(int icoResId) {
            this.icoResId = icoResId;
            return this;
        }

        public Builder setIcoSmallResId(int icoSmallResId) {
            this.icoSmallResId = icoSmallResId;
            return this;
        }

        /** Starts the service with these settings. */
        public Builder build(Context context) {
            Intent intent = new Intent(context, UpdateService.class);
            intent.putExtra(URL, downloadUrl);
            intent.putExtra(STORE_DIR, storeDir);
            intent.putExtra(SEND_BROADCAST, isSendBroadcast);
            intent.putExtra(UPDATE_PROGRESS, updateProgress);
            intent.putExtra(SUCCESS_FLAG, downloadSuccessNotificationFlag);
            intent.putExtra(ICON, icoResId);
            intent.putExtra(SMALL_ICON, icoSmallResId);
            context.startService(intent);
            return this;
        }
    }

    private boolean downloading;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || downloading) {
            return START_NOT_STICKY;
        }
        downloading = true;
        final String url = intent.getStringExtra(URL);
        final String storeDir = intent.getStringExtra(STORE_DIR);
        final boolean broadcast = intent.getBooleanExtra(SEND_BROADCAST, false);
        final int step = intent.getIntExtra(UPDATE_PROGRESS, 1);
        final int successFlag = intent.getIntExtra(SUCCESS_FLAG, Notification.DEFAULT_ALL);
        final int smallIcon = intent.getIntExtra(SMALL_ICON, 0) != 0 ? intent.getIntExtra(SMALL_ICON, 0)
                : intent.getIntExtra(ICON, android.R.drawable.stat_sys_download);
        new Thread("UpdateService") {
            @Override
            public void run() {
                download(url, storeDir, broadcast, step, successFlag, smallIcon);
            }
        }.start();
        return START_NOT_STICKY;
    }

    private void download(String url, String storeDir, boolean broadcast, int step, int successFlag, int smallIcon) {
        File dir = new File(Environment.getExternalStorageDirectory(), storeDir == null ? "" : storeDir);
        String name = Uri.parse(url).getLastPathSegment();
        File file = new File(dir, name == null || name.length() == 0 ? "update.apk" : name);
        HttpURLConnection conn = null;
        try {
            dir.mkdirs();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            int length = conn.getContentLength();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buf = new byte[8192];
                long done = 0;
                int lastShown = -step;
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    int percent = length > 0 ? (int) (done * 100 / length) : 0;
                    if (percent - lastShown >= step) {
                        lastShown = percent;
                        notifyProgress(smallIcon, percent);
                        if (broadcast) {
                            send(UPDATE_PROGRESS_STATUS, percent);
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            notifyDone(smallIcon, successFlag, file);
            if (broadcast) {
                send(UPDATE_SUCCESS_STATUS, 100);
            }
        } catch (Exception e) {
            notifyError(smallIcon);
            if (broadcast) {
                send(UPDATE_ERROR_STATUS, -1);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            downloading = false;
            stopSelf();
        }
    }

    private void send(int status, int progress) {
        Intent i = new Intent(ACTION);
        i.setPackage(getPackageName());
        i.putExtra(STATUS, status);
        i.putExtra(PROGRESS, progress);
        sendBroadcast(i);
    }

    private Notification.Builder builder(int smallIcon) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Update", NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(this, CHANNEL);
        } else {
            b = new Notification.Builder(this);
        }
        return b.setSmallIcon(smallIcon).setContentTitle(getApplicationInfo().loadLabel(getPackageManager()));
    }

    private void show(Notification n) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, n);
    }

    private void notifyProgress(int smallIcon, int percent) {
        show(builder(smallIcon).setOngoing(true).setProgress(100, percent, false)
                .setContentText(percent + "%").build());
    }

    private void notifyDone(int smallIcon, int flags, File file) {
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        PendingIntent pi = PendingIntent.getActivity(this, 0, install,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        show(builder(smallIcon).setDefaults(flags).setAutoCancel(true).setContentIntent(pi)
                .setContentText("100%").build());
    }

    private void notifyError(int smallIcon) {
        show(builder(smallIcon).setAutoCancel(true).setContentText("Download failed").build());
    }
}
