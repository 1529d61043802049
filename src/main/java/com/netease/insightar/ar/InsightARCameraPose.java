package com.netease.insightar.ar;

/**
 * Class: InsightARCameraPose<br/>
 * Description: camera pose <br/>
 */
public class InsightARCameraPose {
    public float[] quaternion_opengl;
    public float[] center_opengl;
    public float[] quaternion_u3d;
    public float[] center_u3d;

    /**
     * Function: InsightARCameraPose Constructor <br/>
     * Description: init child object. <br/>
     */
    public InsightARCameraPose() {
        quaternion_opengl = new float[4];
        center_opengl     = new float[3];
        quaternion_u3d    = new float[4];
        center_u3d        = new float[3];
    }

    /**
     * Function: reset <br/>
     * Description: reset data. <br/>
     */
    public void reset() {
        // The loop covers three entries: all of each center array and the first three components
        // of each quaternion.
        for (int i = 0; i < 3; i++) {
            quaternion_opengl[i] = quaternion_u3d[i] = center_opengl[i] = center_u3d[i] = 0;
        }
        // Setting the fourth component to 1 makes both quaternions (0,0,0,1), the identity
        // rotation, with a zero position.
        quaternion_opengl[3] = quaternion_u3d[3] = 1.0f;
    }

    /**
     * Function: copyTo <br/>
     * Description: assignment. <br/>
     * 
     * @param caPose: Object of InsightARCameraPose class
     */
    public void copyTo(InsightARCameraPose caPose) {
        if (caPose == null) {
            return;
        }

        // Same split as reset: the loop copies the three shared indices, and each quaternion's
        // fourth entry is copied after it.
        for (int i = 0; i < 3; i++) {
            caPose.quaternion_opengl[i] = quaternion_opengl[i];
            caPose.quaternion_u3d[i] = quaternion_u3d[i];
            caPose.center_opengl[i] = center_opengl[i];
            caPose.center_u3d[i] = center_u3d[i];
        }
        caPose.quaternion_opengl[3] = quaternion_opengl[3];
        caPose.quaternion_u3d[3] = quaternion_u3d[3];
    }
}
