// Part of the ARCore stand-in: what the camera would see, read from the scene file that the system
// property arcore.scene names. One entry a line, '#' starts a comment:
//   availability NAME | depthModes MODE... | camera tx ty tz
//   plane TYPE tx ty tz extentX extentZ [yaw] [TRACKING_STATE] [subsumed] | point x y z
//   depth W H MM... | confidence W H VALUE... (repeated row by row over every pixel)
//   hit X Y plane N tx ty tz | hit X Y point tx ty tz
package com.google.ar.core

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal class Scene(lines: List<String>) {
  class Pixels(val width: Int, val height: Int, val bytes: ByteBuffer)

  class Hit(val x: Float, val y: Float, val result: HitResult)

  var availability = ArCoreApk.Availability.UNKNOWN_ERROR
  val depthModes = mutableSetOf<Config.DepthMode>()
  var camera = Pose(floatArrayOf(0f, 0f, 0f))
  val planes = mutableListOf<Plane>()
  private val pointValues = mutableListOf<Float>()
  val points: FloatArray get() = pointValues.toFloatArray()
  var depth: Pixels? = null
  var confidence: Pixels? = null
  val hits = mutableListOf<Hit>()

  init {
    for (line in lines) {
      val w = line.substringBefore('#').trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
      if (w.isEmpty()) continue
      when (w[0]) {
        "availability" -> availability = ArCoreApk.Availability.valueOf(w[1])
        "depthModes" -> w.drop(1).mapTo(depthModes) { Config.DepthMode.valueOf(it) }
        "camera" -> camera = pose(w, 1)
        "plane" -> planes += plane(w)
        "point" -> pointValues += listOf(w[1].toFloat(), w[2].toFloat(), w[3].toFloat(), 1f)
        "depth" -> depth = pixels(w, 2)
        "confidence" -> confidence = pixels(w, 1)
        "hit" -> {
          val trackable = if (w[3] == "plane") planes[w[4].toInt() - 1] else Point()
          val at = if (w[3] == "plane") 5 else 4
          hits += Hit(w[1].toFloat(), w[2].toFloat(), HitResult(trackable, pose(w, at)))
        }
        else -> throw IllegalArgumentException("Unknown scene entry: $line")
      }
    }
  }

  private fun pose(w: List<String>, at: Int, yaw: Float = 0f) =
    Pose(floatArrayOf(w[at].toFloat(), w[at + 1].toFloat(), w[at + 2].toFloat()), yaw)

  /** Options after the extents: a yaw in degrees, a tracking state, or `subsumed` by the plane before. */
  private fun plane(w: List<String>): Plane {
    var yaw = 0f
    var state = TrackingState.TRACKING
    var subsumedBy: Plane? = null
    for (option in w.drop(7)) {
      when {
        option == "subsumed" -> subsumedBy = planes.last()
        option.toFloatOrNull() != null -> yaw = option.toFloat()
        else -> state = TrackingState.valueOf(option)
      }
    }
    return Plane(Plane.Type.valueOf(w[1]), pose(w, 2, yaw), w[5].toFloat(), w[6].toFloat(), state, subsumedBy)
  }

  /** Width, height, then values repeated over every pixel, [size] little-endian bytes each. */
  private fun pixels(w: List<String>, size: Int): Pixels {
    val width = w[1].toInt()
    val height = w[2].toInt()
    val values = w.drop(3).map { it.toInt() }
    val bytes = ByteBuffer.allocate(width * height * size).order(ByteOrder.LITTLE_ENDIAN)
    for (i in 0 until width * height) {
      val v = values[i % values.size]
      if (size == 2) bytes.putShort(v.toShort()) else bytes.put(v.toByte())
    }
    return Pixels(width, height, bytes.flip() as ByteBuffer)
  }

  companion object {
    /** The scene that arcore.scene names, or null when it names none (a device without ARCore). */
    fun load(): Scene? = System.getProperty("arcore.scene")?.let { Scene(File(it).readLines()) }
  }
}
