package com.netease.ntunisdk.base.protocol;

/**
 * Shows the popup on the UI thread, once the task has handed the view its text.
 */
final class ProtocolDisplayRunnable implements Runnable {
    private final ProtocolShowTask task;

    ProtocolDisplayRunnable(ProtocolShowTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.manager.protocolView.show();
    }
}
