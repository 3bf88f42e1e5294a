/*
 * Connects a PersistentLocationManager to the main service and drains the manager's queue of
 * pending tasks. On connect, the service stub is stored on the manager, and a task on the
 * manager's executor runs the queued Runnables one at a time under manager.lock. Once the queue
 * empties, that task unbinds. On disconnect, the service reference is cleared, and the manager
 * binds again if tasks remain, so queued work still runs.
 */
package com.ralnevan.android.sdk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class MainServiceConnection implements ServiceConnection {
    final PersistentLocationManager manager;

    MainServiceConnection(PersistentLocationManager manager) {
        this.manager = manager;
    }

    public void onServiceConnected(ComponentName name, IBinder service) {
        this.manager.service = IMainService.Stub.asInterface(service);
        this.manager.executor.submit(
                new Runnable() {
                    public void run() {
                        do {
                            // Each task runs while holding manager.lock, and a disconnect clears
                            // service under the same lock, so the loop stops at its next pass
                            // after a disconnect.
                            synchronized (manager.lock) {
                                if (manager.service == null) {
                                    return;
                                }

                                if (manager.pendingTasks.size() > 0) {
                                    Runnable nextTask = manager.pendingTasks.poll();

                                    if (nextTask != null) {
                                        nextTask.run();
                                    }
                                }

                                if (manager.pendingTasks.size() == 0) {
                                    // Unbinds as soon as the queue is empty, so a binding lasts
                                    // only as long as there is queued work.
                                    manager.context.unbindService(manager.connection);
                                    return;
                                }
                            }
                        } while (manager.pendingTasks.size() > 0);
                    }
                }

        );
    }

    public void onServiceDisconnected(ComponentName name) {
        synchronized (manager.lock) {
            // Cleared under the lock, so the drain loop's null check sees it before running
            // another task.
            manager.service = null;
        }
        this.manager.executor.submit(
            new Runnable() {
                public void run() {
                    synchronized (manager.lock) {
                        if (manager.pendingTasks.size() > 0) {
                            manager.bindMainService(manager.context);
                        }
                    }
                }
            }

        );
    }
}
