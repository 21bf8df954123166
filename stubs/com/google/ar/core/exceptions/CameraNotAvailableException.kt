// Stand-in for ARCore's CameraNotAvailableException: the camera (here, the scene) can't be read.
package com.google.ar.core.exceptions

class CameraNotAvailableException(message: String) : Exception(message)
