package com.netease.insightar.ar;

/**
 * The textures the engine draws the camera image into, filled by the engine.
 */
public class InsightARCameraBuffer {
    public int textureY;
    public int textureUV;
    public int width;
    public int height;

    public void reset() {
        textureY = 0;
        textureUV = 0;
        width = 0;
        height = 0;
    }
}
