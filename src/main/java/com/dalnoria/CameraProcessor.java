package com.dalnoria;

import android.hardware.Camera;

/**
 * Holds the device camera open, with its preview running, while the camera is turned on.
 */
class CameraProcessor {
    private static CameraProcessor processorInst = null;

    static synchronized CameraProcessor instance() {
        if (processorInst == null)
            processorInst = new CameraProcessor();
        return processorInst;
    }

    private Camera camera = null;

    synchronized void start() {
        // A second start keeps the camera that is already open and its preview.
        if (camera != null)
            return;
        camera = Camera.open();
        camera.startPreview();
    }

    synchronized void stop() {
        if (camera == null)
            return;
        camera.stopPreview();
        // Released so the camera can be opened again, here or elsewhere.
        camera.release();
        camera = null;
    }
}
