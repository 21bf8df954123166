/*
 * Connects ARCore to a JavaScript caller through an Expo module. Each async function runs on one
 * background coroutine scope, works on a single shared Session, and either resolves its promise
 * with a map or null or rejects it with a code of its own. Measuring, hit-testing and depth reads
 * all go through requireSession, so initSession must run first. It creates and resumes the session
 * once and stores the chosen depth mode in depthModeName, which later picks the getRawDepthFrame
 * path and is reported as the scan method. measureRoom and buildRoomPlan share scanRoom, which
 * polls frames for a set time and then turns tracked planes into room dimensions.
 */
package ru.selrodor.ar

import android.content.Context
import com.google.ar.core.ArCoreApk
import com.google.ar.core.Config
import com.google.ar.core.Plane
import com.google.ar.core.Point
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.CameraNotAvailableException
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.atan2

/**
 * ProrabARModule — Expo module for AR room scanning through Google ARCore:
 *   - checkARSupport
 *   - initSession
 *   - measureRoom (room dimensions from detected planes)
 *   - buildRoomPlan (full plane detection → surfaces[])
 *   - hitTestPoint (ray-cast to find surface at tapped 2D point)
 *   - getRawDepthFrame (depth-sensor frame or monocular estimate)
 *   - closeSession
 *
 * Depth modes:
 *   - LiDAR / ToF  — ARCore depth API on supported devices
 *   - Monocular    — ARCore point-cloud estimation (fallback)
 */
class ProrabARModule : Module() {

  /**
   * Evaluated on every access, so a missing React context throws inside whichever async function
   * asked for it, and that function's catch turns it into a promise rejection.
   */
  internal val context: Context
    get() = appContext.reactContext ?: throw IllegalStateException("No React context")

  internal var session: Session? = null
  /**
   * Holds "LiDAR", "MONOCULAR" or "NONE". Any value other than "LiDAR", including "NONE", sends
   * getRawDepthFrame down the point-cloud path.
   */
  internal var depthModeName: String = "NONE"

  /**
   * Every exported function launches here, so ARCore calls and the scanRoom sleep loop run on
   * Default-dispatcher threads rather than the caller's thread.
   */
  private val scope = CoroutineScope(Dispatchers.Default)

  override fun definition() = ModuleDefinition {
    Name("ProrabARModule")

    AsyncFunction("checkARSupport") { promise: Promise ->
      scope.launch {
        try {
          val availability = ArCoreApk.getInstance().checkAvailability(context)
          // A transient availability, such as a check still in progress, is counted as supported.
          val isSupported = availability.isSupported || availability.isTransient

          val supportedModes = mutableListOf<String>()

          if (isSupported) {
            // Check if LiDAR / ToF depth is available
            var tempSession: Session? = null
            try {
              tempSession = Session(context)
              // Builds a short-lived session only to ask about depth support. If configuring with
              // AUTOMATIC throws, the catch below leaves out "LiDAR" but still adds "MONOCULAR".
              tempSession.configure(
                tempSession.config.apply {
                  depthMode = Config.DepthMode.AUTOMATIC
                }
              )
              if (tempSession.isDepthModeSupported(Config.DepthMode.AUTOMATIC)) {
                supportedModes.add("LiDAR")
              }
              tempSession.close()
            } catch (_: Exception) {
              // No LiDAR support — fall back to monocular
              tempSession?.close()
            }
            // "MONOCULAR" is added whenever ARCore counts as supported, so an unsupported device
            // gets an empty list.
            supportedModes.add("MONOCULAR")
          }

          promise.resolve(mapOf(
            "arCoreSupported" to isSupported,
            "supportedDepthModes" to supportedModes,
          ))
        } catch (e: Exception) {
          promise.reject("PRORAB_AR_SUPPORT", e.message ?: "checkARSupport failed", e)
        }
      }
    }

    AsyncFunction("initSession") { promise: Promise ->
      scope.launch {
        try {
          // A second call keeps the existing session and its depth mode unchanged. If the Session
          // constructor throws, the field stays null.
          if (session == null) {
            session = Session(context).also { s ->
              val depthMode = if (s.isDepthModeSupported(Config.DepthMode.AUTOMATIC)) {
                depthModeName = "LiDAR"
                Config.DepthMode.AUTOMATIC
              } else if (s.isDepthModeSupported(Config.DepthMode.RAW_DEPTH_ONLY)) {
                depthModeName = "MONOCULAR"
                Config.DepthMode.RAW_DEPTH_ONLY
              } else {
                depthModeName = "NONE"
                Config.DepthMode.DISABLED
              }

              val config = s.config.apply {
                this.depthMode = depthMode
                this.planeFindingMode = Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL
                this.focusMode = Config.FocusMode.AUTO
                this.lightEstimationMode = Config.LightEstimationMode.ENVIRONMENTAL_HDR
              }
              s.configure(config)
              // Resuming comes after configuring, and the resumed session is what lets the later
              // update() calls return frames.
              s.resume()
            }
          }
          promise.resolve(null)
        } catch (e: Exception) {
          promise.reject("PRORAB_AR_INIT", e.message ?: "initSession failed", e)
        }
      }
    }

    AsyncFunction("measureRoom") { params: Map<String, Any>, promise: Promise ->
      val scanSec = (params["scanDurationSec"] as? Number)?.toInt() ?: 8

      scope.launch {
        try {
          val result = scanRoom(requireSession(), scanSec, withSurfaces = false)
          promise.resolve(result)
        } catch (e: Exception) {
          promise.reject("PRORAB_AR_MEASURE_ROOM", e.message ?: "measureRoom failed", e)
        }
      }
    }

    AsyncFunction("buildRoomPlan") { params: Map<String, Any>, promise: Promise ->
      val scanSec = (params["scanDurationSec"] as? Number)?.toInt() ?: 10

      scope.launch {
        try {
          val result = scanRoom(requireSession(), scanSec, withSurfaces = true)
          promise.resolve(result)
        } catch (e: Exception) {
          promise.reject("PRORAB_AR_BUILD_ROOM", e.message ?: "buildRoomPlan failed", e)
        }
      }
    }

    AsyncFunction("hitTestPoint") { params: Map<String, Any>, promise: Promise ->
      val x = (params["x"] as? Number)?.toFloat() ?: 0f
      val y = (params["y"] as? Number)?.toFloat() ?: 0f

      scope.launch {
        try {
          val s = requireSession()
          val frame = s.update()
          val hits = frame.hitTest(x, y)

          // Hits are checked in the order ARCore returns them. The first plane hit inside its
          // polygon, or the first point hit, settles the promise, and other trackable types are
          // skipped.
          for (hit in hits) {
            val trackable = hit.trackable
            when (trackable) {
              is Plane -> {
                if (trackable.isPoseInPolygon(hit.hitPose)) {
                  val pose = hit.hitPose
                  val isVertical = trackable.type == Plane.Type.VERTICAL
                  val surfaceKind = if (isVertical) "wall" else "floor"

                  promise.resolve(mapOf(
                    "surfaceName" to "detected_plane_${trackable.hashCode() % 9000}",
                    "surfaceKind" to surfaceKind,
                    "hitX" to pose.tx(),
                    "hitY" to pose.ty(),
                    "hitZ" to pose.tz(),
                    "width" to trackable.extentX,
                    "height" to if (isVertical) trackable.extentZ else 0,
                  ))
                  // Leaving the coroutine here stops the loop so the promise is resolved only
                  // once.
                  return@launch
                }
              }
              is Point -> {
                promise.resolve(mapOf(
                  "surfaceName" to "detected_point",
                  "surfaceKind" to "floor",
                  "hitX" to hit.hitPose.tx(),
                  "hitY" to hit.hitPose.ty(),
                  "hitZ" to hit.hitPose.tz(),
                  "width" to 0,
                  "height" to 0,
                ))
                return@launch
              }
            }
          }

          // Resolves null when no hit qualifies, including when the hit list is empty.
          promise.resolve(null)
        } catch (e: Exception) {
          promise.reject("PRORAB_AR_HIT_TEST", e.message ?: "hitTestPoint failed", e)
        }
      }
    }

    AsyncFunction("getRawDepthFrame") { promise: Promise ->
      scope.launch {
        try {
          val s = requireSession()
          val frame = s.update()

          if (depthModeName == "LiDAR") {
            // Only taken when initSession chose AUTOMATIC; each sample holds two bytes in
            // millimetres.
            val depthImage = frame.acquireDepthImage16Bits()
            val w = depthImage.width
            val h = depthImage.height
            val planes = depthImage.planes
            val buffer = planes[0].buffer

            // Downsample 4x for transport
            val step = 4
            val depths = mutableListOf<Double>()
            // Reads every fourth row and column. For example, a 160×120 image gives (160+3)/4 = 40
            // by (120+3)/4 = 30 samples.
            for (row in 0 until h step step) {
              for (col in 0 until w step step) {
                // Each sample takes two bytes, and a row takes rowStride bytes, padding included; for
                // example, with a row stride of 320, row 4 and col 8 give byte 1296.
                val bufPos = row * planes[0].rowStride + col * 2
                // A sample whose second byte would reach the buffer limit is skipped rather than
                // read.
                if (bufPos + 1 < buffer.limit()) {
                  // Joins the two bytes low byte first, then divides by 1000 to get metres, so
                  // 0xE8 then 0x03 gives 1000 mm, which is 1.0.
                  val mm = ((buffer.get(bufPos + 1).toInt() and 0xFF) shl 8) or
                      (buffer.get(bufPos).toInt() and 0xFF)
                  depths.add(mm.toDouble() / 1000.0)
                }
              }
            }

            depthImage.close()

            promise.resolve(mapOf(
              "width" to ((w + step - 1) / step),
              "height" to ((h + step - 1) / step),
              "depthMode" to "LiDAR",
              "data" to depths,
              "timestamp" to (System.currentTimeMillis() / 1000.0),
            ))
          } else {
            // Monocular: estimate via point cloud
            val pointCloud = frame.acquirePointCloud()
            val pts = pointCloud.points
            // Each point takes four floats in the buffer, so the float count over four gives the
            // number of points.
            val count = pts.limit() / 4
            val grid = 64
            // Each cell starts at a default depth of 3.0 until a point lands in it.
            val depths = MutableList(grid * grid) { 3.0 }

            // Rough projection: assumes pinhole camera with ~60° FOV
            val fov = 60.0 * PI / 180.0
            // With 64 cells and 60°, tan(30°) ≈ 0.577, so fx ≈ 64 / 1.155 ≈ 55.4.
            val fx = grid / (2.0 * Math.tan(fov / 2.0))

            // At most 50000 points are projected per frame.
            for (i in 0 until count.coerceAtMost(50000)) {
              val x = pts.get(i * 4).toDouble()
              val y = pts.get(i * 4 + 1).toDouble()
              val z = pts.get(i * 4 + 2).toDouble()

              // Points nearer than 0.1 are dropped, which also keeps the division by z away from
              // zero.
              if (z < 0.1) continue

              // Example: x=0.5, y=-0.2, z=2 gives px = 13 + 32 = 45 and py = -5 + 32 = 27, since
              // toInt truncates toward zero. That is cell 27·64 + 45 = 1773.
              val px = (x * fx / z).toInt() + grid / 2
              val py = (y * fx / z).toInt() + grid / 2

              if (px in 0 until grid && py in 0 until grid) {
                depths[py * grid + px] = z
              }
            }

            // Releases the point cloud before the promise is resolved.
            pointCloud.release()

            // Each depth lands at row py, column px, and a later point in the same cell replaces an
            // earlier one, so the grid always holds exactly 64 × 64 = 4096 values.
            promise.resolve(mapOf(
              "width" to grid,
              "height" to grid,
              "depthMode" to "MONOCULAR",
              "data" to depths,
              "timestamp" to (System.currentTimeMillis() / 1000.0),
            ))
          }
        } catch (e: Exception) {
          promise.reject("PRORAB_AR_GET_DEPTH", e.message ?: "getRawDepthFrame failed", e)
        }
      }
    }

    AsyncFunction("closeSession") { promise: Promise ->
      scope.launch {
        try {
          session?.close()
          session = null
          // Resetting the mode means the next initSession chooses it again from scratch.
          depthModeName = "NONE"
          promise.resolve(null)
        } catch (e: Exception) {
          promise.reject("PRORAB_AR_CLOSE", e.message ?: "closeSession failed", e)
        }
      }
    }

    // These six entries only forward to module methods of the same names on the shared scope,
    // passing their arguments and the promise along.
    AsyncFunction("reportSupportStatus") { promise: Promise ->
      scope.launch { reportSupportStatus(promise) }
    }

    AsyncFunction("createSession") { promise: Promise ->
      scope.launch { createSession(promise) }
    }

    AsyncFunction("measureDepth") { promise: Promise ->
      scope.launch { measureDepth(promise) }
    }

    AsyncFunction("hitTest") { x: Float, y: Float, promise: Promise ->
      scope.launch { hitTest(x, y, promise) }
    }

    AsyncFunction("measureRoomFor") { durationSec: Int, promise: Promise ->
      scope.launch { measureRoom(durationSec, promise) }
    }

    AsyncFunction("planRoom") { durationSec: Int, promise: Promise ->
      scope.launch { planRoom(durationSec, promise) }
    }

    OnDestroy {
      // Cancels the scope before closing the session. A failed close is swallowed so that the
      // field is still cleared.
      scope.cancel()
      try {
        session?.close()
      } catch (_: Exception) { }
      session = null
    }
  }

  // ─── Internal helpers ───────────────────────────────────────────────────

  internal fun requireSession(): Session =
    session ?: throw IllegalStateException("AR session not initialized: call initSession first")

  @Throws(CameraNotAvailableException::class, InterruptedException::class)
  internal fun scanRoom(s: Session, scanSec: Int, withSurfaces: Boolean = false): Map<String, Any>? {
    var totalPoints = 0
    // scanSec 8 gives a deadline 8000 ms ahead, and a scanSec of 0 or less skips polling.
    val endMs = System.currentTimeMillis() + scanSec * 1000L

    while (System.currentTimeMillis() < endMs) {
      val frame = s.update()
      val cloud = frame.acquirePointCloud()
      val pts = cloud.points
      // Adds each frame's point count, so points seen in several frames are counted again each
      // time.
      totalPoints += pts.limit() / 4
      cloud.release()
      // Waits 33 ms between update calls.
      Thread.sleep(33) // ~30 Hz
    }

    val allPlanes = s.getAllTrackables(Plane::class.java)
    val validPlanes = allPlanes
      .filter { it.trackingState == TrackingState.TRACKING && it.subsumedBy == null }

    val floorCandidates = validPlanes.filter { it.type == Plane.Type.HORIZONTAL_UPWARD_FACING }
    val wallCandidates = validPlanes.filter { it.type == Plane.Type.VERTICAL }

    // Downward-facing horizontal planes are never counted as floors, so a scan that finds only
    // those also returns null.
    if (floorCandidates.isEmpty() && wallCandidates.isEmpty()) return null

    // Width and depth both come from the floor plane with the largest extent area. For planes of
    // 4×3 and 2×5, the areas are 12 and 10, so width is 4, depth is 3 and floorArea is 12.
    val roomWidth = floorCandidates.maxByOrNull { it.extentX * it.extentZ }?.extentX ?: 0f

    val roomDepth = floorCandidates.maxByOrNull { it.extentX * it.extentZ }?.extentZ ?: 0f

    // Height is the largest extentZ among wall planes, or 0 when there are no walls.
    val roomHeight = wallCandidates.maxByOrNull { it.extentZ }?.extentZ ?: 0f

    // confidence grows by 1/6 per valid plane and is capped at 1, so 3 planes give 0.5 and 8
    // planes give 1.
    val result = mutableMapOf<String, Any>(
      "roomWidth" to roomWidth,
      "roomDepth" to roomDepth,
      "roomHeight" to roomHeight,
      "floorArea" to roomWidth * roomDepth,
      "pointCount" to totalPoints,
      "planeCount" to validPlanes.size,
      "confidence" to minOf(validPlanes.size / 6f, 1f),
      "method" to depthModeName,
    )

    if (withSurfaces) {
      // Takes at most the first 24 valid planes. angle is atan2 of the centre pose's z-axis x and
      // z parts in degrees, so an axis of (1, 0, 0) gives 90.
      result["surfaces"] = validPlanes.take(24).map { plane ->
        val isWall = plane.type == Plane.Type.VERTICAL
        mapOf(
          "type" to if (isWall) "wall" else "floor",
          "width" to plane.extentX,
          "height" to if (isWall) plane.extentZ else 0f,
          "posX" to plane.centerPose.tx(),
          "posZ" to plane.centerPose.tz(),
          "angle" to Math.toDegrees(
            atan2(
              plane.centerPose.zAxis[0].toDouble(),
              plane.centerPose.zAxis[2].toDouble()
            )
          ),
        )
      }
      // doors is always an empty list.
      result["doors"] = emptyList<Map<String, Any>>()
    }

    return result
  }
}
