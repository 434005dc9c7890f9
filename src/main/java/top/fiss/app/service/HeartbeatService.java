/*
 * Runs a started Android service that posts a heartbeat form every 30 seconds while the stored
 * session holds a positive user id. onCreate reads the device id and app version once, and
 * onStartCommand rereads the user id and starts the loop if it isn't already running. The loop
 * runs on a main-looper Handler, and each send does its HTTP POST on a new thread. onDestroy
 * clears isRunning and removes the pending callback, and the static start and stop helpers wrap
 * startService and stopService.
 */
package top.fiss.app.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import top.fiss.app.DeviceInfo;
import top.fiss.app.EndpointManager;
import top.fiss.app.SessionStore;

public class HeartbeatService extends Service {
    private static final String TAG = "HeartbeatService";
    private static final String HEARTBEAT_PATH = "/api/heartbeat.php";
    /**
     * Milliseconds between scheduled sends, counted from when each post is queued, not from when
     * the previous request finishes.
     */
    private static final long HEARTBEAT_INTERVAL = 30000; // 30秒
    
    private Handler handler;
    private Runnable heartbeatRunnable;
    /**
     * Read by the runnable before every send, so clearing it also stops a run that has already
     * been dequeued from posting itself again.
     */
    private boolean isRunning = false;
    private int userId = 0;
    private String deviceId = "";
    private String appVersion = "";
    /**
     * Stays empty, and page_path is sent empty, until updateCurrentPage sets it; the value is read
     * from the worker thread.
     */
    private String currentPage = "";
    
    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        
        // The device id the API requests carry: ANDROID_ID, or the id generated when it is unusable.
        deviceId = DeviceInfo.values(this).get("device_id");
        appVersion = getAppVersion();
        
        Log.d(TAG, "HeartbeatService created");
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start rereads the session's user, so a login or a switch after creation is sent. The
        // isRunning guard stops repeated start() calls from starting a second loop. A userId of 0
        // means no heartbeat is started.
        String savedId = new SessionStore(this).userId();
        // For example, "" gives 0 and sends nothing, while "42" gives 42.
        userId = savedId.isEmpty() ? 0 : Integer.parseInt(savedId);
        if (!isRunning && userId > 0) {
            startHeartbeat();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs this
        // method again and rereads the session.
        return START_STICKY;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopHeartbeat();
        Log.d(TAG, "HeartbeatService destroyed");
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }
    
    private void startHeartbeat() {
        isRunning = true;
        // The runnable re-posts itself after each send, so with the immediate first send, posts go
        // out at 0 s, 30 s, 60 s and so on.
        heartbeatRunnable = new Runnable() {
            @Override
            public void run() {
                if (isRunning) {
                    sendHeartbeat();
                    handler.postDelayed(this, HEARTBEAT_INTERVAL);
                }
            }
        };
        
        // 立即发送一次
        sendHeartbeat();
        // 然后定时发送
        handler.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL);
        
        Log.d(TAG, "Heartbeat started");
    }
    
    private void stopHeartbeat() {
        isRunning = false;
        if (handler != null && heartbeatRunnable != null) {
            // Drops the queued run; clearing isRunning above covers a run that is already
            // executing.
            handler.removeCallbacks(heartbeatRunnable);
        }
        Log.d(TAG, "Heartbeat stopped");
    }
    
    private void sendHeartbeat() {
        // A new thread per heartbeat keeps network I/O off the main looper, where Android rejects
        // it.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(EndpointManager.current(false) + HEARTBEAT_PATH);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                
                StringBuilder params = new StringBuilder();
                // The body looks like
                // user_id=42&device_id=…&app_version=…&platform=android&page_path=, with the
                // string values URL-encoded as UTF-8.
                params.append("user_id=").append(userId);
                params.append("&device_id=").append(URLEncoder.encode(deviceId, "UTF-8"));
                params.append("&app_version=").append(URLEncoder.encode(appVersion, "UTF-8"));
                params.append("&platform=android");
                params.append("&page_path=").append(URLEncoder.encode(currentPage, "UTF-8"));
                
                OutputStream os = conn.getOutputStream();
                os.write(params.toString().getBytes("UTF-8"));
                os.flush();
                os.close();
                
                // Only 200 is logged as success; any other code is just logged, with no retry, and
                // the next tick sends again.
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    Log.d(TAG, "Heartbeat sent successfully");
                } else {
                    Log.w(TAG, "Heartbeat failed, code=" + responseCode);
                }
            } catch (Exception e) {
                // Every failure is caught here, so an error never stops the loop.
                Log.e(TAG, "Heartbeat error: " + e.getMessage());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }
    
    public void updateCurrentPage(String page) {
        this.currentPage = page;
    }
    
    private String getAppVersion() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Any lookup failure falls back to "unknown" below.
            return pInfo.versionName;
        } catch (Exception e) {
            return "unknown";
        }
    }
    
    public static void start(android.content.Context context) {
        Intent intent = new Intent(context, HeartbeatService.class);
        // Repeated calls each reach onStartCommand, where the isRunning guard prevents a second
        // loop.
        context.startService(intent);
    }
    
    public static void stop(android.content.Context context) {
        Intent intent = new Intent(context, HeartbeatService.class);
        context.stopService(intent);
    }
}
