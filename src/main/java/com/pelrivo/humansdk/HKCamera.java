package com.pelrivo.humansdk;

import java.util.HashMap;

/**
 * Contains data for a camera, such as the location and rotation
 */

public class HKCamera {
    /// Camera view information
    public HashMap<String, HashMap<String, Float>> camInfo;

    /// Zoom level of the camera
    public double zoom;

    public HKCamera(HashMap<String, HashMap<String, Float>> info, double z) {
        // This empty map is replaced at once. camInfo ends up referring to the caller's map
        // itself.
        camInfo = new HashMap<>();
        camInfo = info;

        zoom = z;
    }

}
