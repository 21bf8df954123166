/*
 * Hit-tests a screen point against the latest frame and resolves the hit position and its
 * straight-line distance from the camera, or hit false when nothing is hit.
 */
package ru.selrodor.ar

import com.google.ar.core.Plane
import expo.modules.kotlin.Promise

internal fun ProrabARModule.hitTest(screenX: Float, screenY: Float, promise: Promise) {
  try {
    val s = requireSession()
    val frame = s.update()
    val hits = frame.hitTest(screenX, screenY)
    // A plane hit inside the plane's polygon is preferred; otherwise any first hit is used.
    val best = hits.firstOrNull { h ->
      val t = h.trackable
      t is Plane && t.isPoseInPolygon(h.hitPose)
    } ?: hits.firstOrNull()
    if (best == null) {
      promise.resolve(mapOf("hit" to false))
      return
    }
    val pose = best.hitPose
    val camPose = frame.camera.pose
    val dx = pose.tx() - camPose.tx()
    val dy = pose.ty() - camPose.ty()
    val dz = pose.tz() - camPose.tz()
    // Euclidean distance, e.g. dx 3, dy 0, dz 4 gives 5.
    val dist = kotlin.math.sqrt((dx * dx + dy * dy + dz * dz).toDouble()).toFloat()
    promise.resolve(
      mapOf(
        "hit" to true,
        "x" to pose.tx(),
        "y" to pose.ty(),
        "z" to pose.tz(),
        "distance" to dist,
      )
    )
  } catch (e: Exception) {
    promise.reject("HIT_FAILED", e.message ?: "", e)
  }
}
