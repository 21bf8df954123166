package ru.selrodor.ar

import com.google.ar.core.Config
import com.google.ar.core.Session
import expo.modules.kotlin.Promise

internal fun ProrabARModule.createSession(promise: Promise) {
  var s: Session? = null
  try {
    s = Session(context)
    val cfg = Config(s)

    // Выбираем самый точный доступный режим глубины.
    when {
      // Order matters: raw depth is preferred, then automatic depth, then planes only. The first
      // supported mode wins.
      s.isDepthModeSupported(Config.DepthMode.RAW_DEPTH_ONLY) -> {
        cfg.depthMode = Config.DepthMode.RAW_DEPTH_ONLY
        depthModeName = "RAW_DEPTH"
      }
      s.isDepthModeSupported(Config.DepthMode.AUTOMATIC) -> {
        cfg.depthMode = Config.DepthMode.AUTOMATIC
        depthModeName = "DEPTH_MOTION"
      }
      else -> {
        cfg.depthMode = Config.DepthMode.DISABLED
        depthModeName = "PLANES_ONLY"
      }
    }

    cfg.planeFindingMode = Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL
    cfg.updateMode = Config.UpdateMode.LATEST_CAMERA_IMAGE

    s.configure(cfg)
    s.resume()
    // The session is stored only after configure and resume succeed, so a failure leaves the stored
    // session as it was, and the new session is closed.
    session = s
    promise.resolve(mapOf("ok" to true, "depthMode" to depthModeName))
  } catch (e: Exception) {
    s?.close()
    promise.reject(
      "AR_SESSION_FAILED",
      e.message ?: "Не удалось создать AR-сессию",
      e,
    )
  }
}
