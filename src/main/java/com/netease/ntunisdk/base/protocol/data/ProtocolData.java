package com.netease.ntunisdk.base.protocol.data;

/**
 * The user agreement: its version, its HTML text, and the game's uid for the player it is shown to.
 */
public class ProtocolData {
    public String version = "";
    public String text = "";
    public String gameUid;
}
