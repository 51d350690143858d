/*
 * Receives the sync alarm broadcast and starts SyncService as a foreground service with
 * SYNC_ACTION, but only while the main activity is not started.
 */
package de.pelrivo.webapp.library.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import de.pelrivo.webapp.library.Application;

import org.apache.commons.lang3.StringUtils;

public class SyncReceiver extends BroadcastReceiver {
    public static final String SYNC_ACTION = "com.pelrivo.db.sync";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        if (StringUtils.equalsAnyIgnoreCase(SYNC_ACTION, intent.getAction())) {
            // A SyncManager that has not been initialized does not block the start; only an
            // initialized one with sync disabled does.
            if (SyncManager.isInitialized()) {
                if (!SyncManager.getInstance().isSyncServiceEnabled()) return;
            }
            Intent serviceIntent = new Intent(context, SyncService.class);
            serviceIntent.setAction(SYNC_ACTION);

            if (!Application.getInstance().isMainActivityStarted()) {
                // SyncService calls startForeground on every start that carries SYNC_ACTION, which
                // a foreground-service start requires.
                ContextCompat.startForegroundService(context.getApplicationContext(), serviceIntent);
            }
        }

    }

}
