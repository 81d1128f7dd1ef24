package com.journeyapps.barcodescanner.camera

import android.hardware.Camera

/** Test helper: reaches the camera that a CameraInstance opened (getCameraManager is protected). */
fun cameraOf(instance: CameraInstance): Camera = instance.cameraManager.camera
