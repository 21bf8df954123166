package ru.selrodor.ar

import expo.modules.kotlin.Promise

/** Сканирование помещения вместе с планом. */
internal fun ProrabARModule.planRoom(durationSec: Int, promise: Promise) {
  try {
    val s = requireSession()
    // This differs from measureRoom only by passing withSurfaces = true. Null still means no
    // planes.
    val result = scanRoom(s, durationSec, withSurfaces = true)
    if (result == null) {
      promise.reject("NO_PLANES", "Плоскости не найдены.", null)
      return
    }
    promise.resolve(result)
  } catch (e: Exception) {
    promise.reject("PLAN_FAILED", e.message ?: "", e)
  }
}
