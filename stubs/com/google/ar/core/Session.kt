// Stand-in for ARCore's Session and Config: a session over the scene file that the system property
// arcore.scene names, read when the session is created; update() needs resume() first.
package com.google.ar.core

import android.content.Context
import com.google.ar.core.exceptions.CameraNotAvailableException

class Config(@Suppress("UNUSED_PARAMETER") session: Session) {
  enum class DepthMode { DISABLED, AUTOMATIC, RAW_DEPTH_ONLY }
  enum class PlaneFindingMode { HORIZONTAL_AND_VERTICAL }
  enum class FocusMode { AUTO }
  enum class LightEstimationMode { ENVIRONMENTAL_HDR }
  enum class UpdateMode { LATEST_CAMERA_IMAGE }

  var depthMode = DepthMode.DISABLED
  var planeFindingMode: PlaneFindingMode? = null
  var focusMode: FocusMode? = null
  var lightEstimationMode: LightEstimationMode? = null
  var updateMode: UpdateMode? = null
}

class Session(@Suppress("UNUSED_PARAMETER") context: Context) {
  /**
   * ARCore's constructor throws its Unavailable exceptions here; this stub throws
   * IllegalStateException instead.
   */
  private val scene: Scene = Scene.load()
    ?.takeIf { it.availability == ArCoreApk.Availability.SUPPORTED_INSTALLED }
    ?: throw IllegalStateException("ARCore is not installed on this device")
  private var closed = false
  private var resumed = false

  var config = Config(this)
    private set

  fun isDepthModeSupported(mode: Config.DepthMode) =
    mode == Config.DepthMode.DISABLED || mode in scene.depthModes

  fun configure(config: Config) {
    // ARCore rejects an unsupported mode with UnsupportedConfigurationException; this stub throws
    // IllegalArgumentException.
    require(isDepthModeSupported(config.depthMode)) { "Depth mode ${config.depthMode} is not supported" }
    this.config = config
  }

  fun resume() {
    resumed = true
  }

  fun update(): Frame {
    if (closed) throw CameraNotAvailableException("Session is closed")
    if (!resumed) throw IllegalStateException("Session is paused: call resume first")
    return Frame(scene)
  }

  fun <T : Trackable> getAllTrackables(type: Class<T>): Collection<T> = scene.planes.filterIsInstance(type)

  fun close() {
    closed = true
  }
}
