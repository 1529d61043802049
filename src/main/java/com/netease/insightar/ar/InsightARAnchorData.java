package com.netease.insightar.ar;

/**
 * A plane or point the engine tracks, filled by the engine.
 */
public class InsightARAnchorData {
    public String anchorId;
    public int type;
    /** Column-major 4x4 pose of the anchor. */
    public float[] transform = new float[16];
    public float[] center = new float[3];
    public float[] extent = new float[3];
}
