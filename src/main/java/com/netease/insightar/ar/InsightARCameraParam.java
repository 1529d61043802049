package com.netease.insightar.ar;

/**
 * Class: InsightARCameraParam<br/>
 * Description: Camera Info<br/>
 */
public class InsightARCameraParam {
    public int             width;
    public int             height;
    public float[]         fov;
    public float[]         focalLength;
    public float[]         projectionMatrix;
    public int             orientation;

    /**
     * Function: InsightARCameraParam Constructor <br/>
     * Description: init child object <br/>
     */
    public InsightARCameraParam() {
        // The arrays are allocated once here. reset and copyTo write into them element by element
        // instead of replacing them.
        fov              = new float[2];
        focalLength      = new float[2];
        projectionMatrix = new float[16];
    }

    /**
     * Function: reset <br/>
     * Description: reset camera info <br/>
     */
    public void reset() {
        width             = 0;
        height            = 0;
        // The chained assignment zeroes fov and focalLength at the same index.
        fov[0]            = focalLength[0]            = 0.0f;
        fov[1]            = focalLength[1]            = 0.0f;
        orientation      = 3;
    }

    /**
     * Function: copyTo <br/>
     * Description: copy data to other Object.<br/>
     *
     * @param param other object
     */
    public void copyTo(InsightARCameraParam param) {
        if (param == null) {
            return;
        }

        // The target's arrays must be as long as these, which a constructor-built target's are.
        param.width   = width;
        param.height  = height;

        param.fov[0]  = fov[0];
        param.fov[1]  = fov[1];

        param.focalLength[0] = focalLength[0];
        param.focalLength[1] = focalLength[1];

        System.arraycopy(projectionMatrix, 0, param.projectionMatrix, 0, projectionMatrix.length);
        param.orientation = orientation;
    }

    /**
     * Function: toString <br/>
     * Description: output to string. <br/>
     * 
     * @return formated String.
     */
    @Override
    public String toString() {
        String s = "";
        s += "width: " + String.valueOf(width);
        s += ", height: " + String.valueOf(height);
        return s;
    }
}
