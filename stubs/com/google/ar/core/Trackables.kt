// Stand-in for ARCore's trackables and poses: the planes and feature points of the scene file.
package com.google.ar.core

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

enum class TrackingState { TRACKING, PAUSED, STOPPED }

interface Trackable

class Point internal constructor() : Trackable

/** A position, turned by [yawDegrees] about the vertical axis. */
class Pose internal constructor(private val t: FloatArray, internal val yawDegrees: Float = 0f) {
  fun tx() = t[0]

  fun ty() = t[1]

  fun tz() = t[2]

  val zAxis: FloatArray
    get() = Math.toRadians(yawDegrees.toDouble()).let { floatArrayOf(sin(it).toFloat(), 0f, cos(it).toFloat()) }
}

class Plane internal constructor(
  val type: Type,
  val centerPose: Pose,
  val extentX: Float,
  val extentZ: Float,
  val trackingState: TrackingState,
  val subsumedBy: Plane?,
) : Trackable {
  enum class Type { HORIZONTAL_UPWARD_FACING, VERTICAL }

  /** The offset from the centre, turned back by the yaw, must lie within half of each extent. */
  fun isPoseInPolygon(pose: Pose): Boolean {
    val yaw = Math.toRadians(centerPose.yawDegrees.toDouble())
    val dx = (pose.tx() - centerPose.tx()).toDouble()
    val dz = (pose.tz() - centerPose.tz()).toDouble()
    val alongX = dx * cos(yaw) - dz * sin(yaw)
    val across = if (type == Type.VERTICAL) (pose.ty() - centerPose.ty()).toDouble() else dx * sin(yaw) + dz * cos(yaw)
    return abs(alongX) <= extentX / 2 && abs(across) <= extentZ / 2
  }
}
