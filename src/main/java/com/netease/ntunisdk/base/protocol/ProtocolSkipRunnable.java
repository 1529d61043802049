package com.netease.ntunisdk.base.protocol;

/**
 * Runs on the UI thread when no popup is to show: it closes what prepareShow prepared.
 */
final class ProtocolSkipRunnable implements Runnable {
    private final ProtocolManager manager;

    ProtocolSkipRunnable(ProtocolManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.protocolView.dismiss();
    }
}
