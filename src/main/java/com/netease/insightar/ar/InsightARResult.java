package com.netease.insightar.ar;

/**
 * Class: InsightARResult<br/>
 * Description: result<br/>
 */
public class InsightARResult {
    public int                      sceneType;
    public int                      reason;
    public int                      state;
    public double                   timestamp;
    public InsightARCameraPose       camera;
    public InsightARCameraParam      param;
    public InsightARCameraBuffer     videoBuffer;

    /**
     * Function: InsightARResult Constructor <br/>
     * Description: init child object <br/>
     */
    public InsightARResult() {
        camera      = new InsightARCameraPose();
        param       = new InsightARCameraParam();
        videoBuffer = new InsightARCameraBuffer();
    }

    /**
     * Function: reset <br/>
     * Description: reset result data <br/>
     */
    public void reset() {
        // Reset also clears every nested object, including the video buffer.
        sceneType = 0;
        reason    = 0;
        state     = 0;
        timestamp = 0.0;

        camera.reset();
        param.reset();
        videoBuffer.reset();
    }

    /**
     * Function: copyTo <br/>
     * Description: copy data to other object.<br/>
     * 
     * @param result another result object.
     */
    public void copyTo(InsightARResult result) {
        if (result == null) {
            return;
        }

        result.sceneType = sceneType;
        result.reason    = reason;
        result.state     = state;
        result.timestamp = timestamp;

        // Pose and param are copied into the target's own nested objects. A null one is skipped
        // silently.
        camera.copyTo(result.camera);
        param.copyTo(result.param);

        // videoBuffer is shared by reference, not copied, so both results point to the same buffer
        // object afterwards.
        result.videoBuffer = videoBuffer;
    }
}
