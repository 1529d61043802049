/*
 * Holds one Activity with a view and a provider built from it, and offers the calls for showing
 * the protocol dialog. showProtocol readies the view with the uid on the calling thread, then
 * starts a fresh background thread running ProtocolShowTask. That task reads the package-private
 * activity, protocolView and protocolProvider fields directly. Configuration changes go to the
 * view, and the in-game uid goes to the provider.
 */
package com.netease.ntunisdk.base.protocol;

import android.app.Activity;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.protocol.data.ProtocolData;
import com.netease.ntunisdk.base.protocol.data.ProtocolProvider;
import com.netease.ntunisdk.base.protocol.view.ProtocolView;

/**
 * 此类是协议的核心类，负责协议弹窗的显示，对外提供了显示协议弹窗的API
 */
public final class ProtocolManager {
    private static final String TAG = "UniSDK-protocol-manager";

    Activity activity;
    ProtocolView protocolView;
    ProtocolProvider protocolProvider;


    public ProtocolManager(Activity activity) {
        this.activity = activity;
        // The view gets this manager so it can call back into it.
        protocolView = new ProtocolView(activity, this);
        protocolProvider = new ProtocolProvider(activity);
    }

    public final ProtocolData getProtocolData(){
        return protocolProvider.getProtocolData();
    }

    /**
     * 发生configurationChanged的时候，弹窗时需要重新布局的
     */
    public final void onConfigurationChanged() {
        UniSdkUtils.i(TAG, "handleOnConfigurationChanged");
        if (protocolView != null) {
            protocolView.onConfigurationChanged();
        }
    }

    /**
     *  显示协议, 非强制显示时会先判断是否需要显示
     * @param uid 用户uid
     * @param forceShow 是否强制显示协议,强制时跳过是否需要显示的判断
     */
    public final void showProtocol(String uid, boolean forceShow) {
        UniSdkUtils.i(TAG, "showProtocol >> uid = " + uid);

        // Runs on the caller's thread before the worker starts, so the view has the uid before any
        // text or links arrive.
        protocolView.prepareShow(uid);

        // Each call starts its own thread; nothing here stops two tasks from running at once.
        new Thread(new ProtocolShowTask(this, forceShow, uid)).start();

    }

    /**
     * 设定游戏内部的Uid
     * @param uid 游戏内部的Uid
     */
    public final void setProtocolUid(String uid) {
        protocolProvider.setUid(uid);
    }

}
