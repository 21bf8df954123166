/*
 * Checks ARCore availability and, only when it is supported, opens a short-lived Session to test
 * RAW_DEPTH_ONLY support. The function always resolves, even on an exception, then with every flag
 * false.
 */
package ru.selrodor.ar

import com.google.ar.core.ArCoreApk
import com.google.ar.core.Config
import com.google.ar.core.Session
import expo.modules.kotlin.Promise

/** Проверяет поддержку ARCore и режима RAW_DEPTH_ONLY на устройстве. */
internal fun ProrabARModule.reportSupportStatus(promise: Promise) {
  try {
    val status = ArCoreApk.getInstance().checkAvailability(context)
    val arcoreOk = status.isSupported
    var depth = false
    if (arcoreOk) {
      try {
        // A failure creating or querying this session counts as no depth, not as an error.
        val s = Session(context)
        depth = s.isDepthModeSupported(Config.DepthMode.RAW_DEPTH_ONLY)
        try {
          // Close errors are ignored so the depth answer already read stands.
          s.close()
        } catch (_: Exception) {}
      } catch (_: Exception) {
        depth = false
      }
    }
    promise.resolve(
      mapOf(
        "supported" to arcoreOk,
        "depth" to depth,
        "lidar" to false,
        "roomPlan" to false,
        "method" to when {
          // The depth check comes first, so a depth-capable device reports RAW_DEPTH.
          depth -> "RAW_DEPTH"
          arcoreOk -> "ARKIT_PLANES"
          else -> "NONE"
        },
      )
    )
  } catch (e: Exception) {
    promise.resolve(
      mapOf(
        "supported" to false,
        "depth" to false,
        "lidar" to false,
        "roomPlan" to false,
        "method" to "NONE",
        "error" to (e.message ?: ""),
      )
    )
  }
}
