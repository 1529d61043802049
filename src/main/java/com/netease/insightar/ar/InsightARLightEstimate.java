package com.netease.insightar.ar;

/**
 * The scene's light, filled by the engine.
 */
public class InsightARLightEstimate {
    public float ambientIntensity;
    public float ambientColorTemperature;
}
