package ru.selrodor.ar

import com.google.ar.core.Config
import com.google.ar.core.Session
import expo.modules.kotlin.Promise

internal fun ProrabARModule.createSession(promise: Promise) {
  try {
    val s = Session(context)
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
    // The session is stored only after configure succeeds, so a failed configure leaves the stored
    // session as it was.
    session = s
    promise.resolve(mapOf("ok" to true, "depthMode" to depthModeName))
  } catch (e: Exception) {
    promise.reject(
      "AR_SESSION_FAILED",
      e.message ?: "Не удалось создать AR-сессию",
      e,
    )
  }
}
