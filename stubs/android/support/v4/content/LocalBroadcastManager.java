/*
 * Stand-in for the support library's LocalBroadcastManager (served only as an AAR): broadcasts within
 * this process. sendBroadcast is asynchronous: the receivers whose IntentFilter matches get the
 * intent later, on the main thread.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
    private final List<IntentFilter> filters = new ArrayList<IntentFilter>();

    private LocalBroadcastManager(Context context) {
        appContext = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Replaces the manager, dropping every registration, when a different application context
        // arrives, unlike the library, which keeps its first instance.
        if (instance == null || instance.appContext != app) instance = new LocalBroadcastManager(app);
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        filters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = receivers.size() - 1; i >= 0; i--) {
            if (receivers.get(i) == receiver) {
                receivers.remove(i);
                filters.remove(i);
            }
        }
    }

    /** Queues the intent for every matching receiver; true if any matched. */
    public boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> matched = match(intent);
        if (matched.isEmpty()) return false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                deliver(intent, matched);
            }
        });
        return true;
    }

    private synchronized List<BroadcastReceiver> match(Intent intent) {
        List<BroadcastReceiver> matched = new ArrayList<BroadcastReceiver>();
        for (int i = 0; i < receivers.size(); i++) {
            int result = filters.get(i).match(intent.getAction(), intent.resolveTypeIfNeeded(appContext.getContentResolver()),
                    intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager");
            if (result >= 0) matched.add(receivers.get(i));
        }
        return matched;
    }

    private void deliver(Intent intent, List<BroadcastReceiver> matched) {
        for (BroadcastReceiver receiver : matched) {
            synchronized (this) {
                // A receiver unregistered meanwhile gets nothing.
                if (!receivers.contains(receiver)) continue;
            }
            receiver.onReceive(appContext, intent);
        }
    }
}
