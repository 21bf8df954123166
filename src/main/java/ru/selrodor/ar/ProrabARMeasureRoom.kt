/*
 * Runs scanRoom on the current session for durationSec and resolves its result; null rejects with
 * NO_PLANES, and exceptions reject with MEASURE_FAILED.
 */
package ru.selrodor.ar

import expo.modules.kotlin.Promise

internal fun ProrabARModule.measureRoom(durationSec: Int, promise: Promise) {
  try {
    val s = requireSession()
    val result = scanRoom(s, durationSec)
    if (result == null) {
      promise.reject("NO_PLANES", "Плоскости не найдены. Водите телефон медленно по стенам и полу.", null)
      return
    }
    promise.resolve(result)
  } catch (e: Exception) {
    promise.reject("MEASURE_FAILED", e.message ?: "", e)
  }
}
