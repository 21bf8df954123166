/*
 * Exercises ProrabARModule through its definition, with a Robolectric application as the app
 * context and the system property arcore.scene pointing at a temporary scene file that the ARCore
 * stubs read. Each call passes JavaScript-style arguments and blocks until the promise settles.
 * tearDown clears the property, so a test that never calls scene() sees a device without ARCore.
 * The first group runs each job on the shared room scene; the second covers the fallback and
 * rejection branches.
 */
package ru.selrodor.ar

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** Calls the module's functions by name through its definition, as the Expo host does. */
@RunWith(RobolectricTestRunner::class)
class ProrabARModuleTest {
  /**
   * A 4×3 floor centred at z -1.5, a 4×2.7 back wall at z -3, a 3×2.4 side wall turned 90°, an 8×6
   * depth image cycling 1000, 2000 and 3000 mm, and two taps: (540, 960) on plane 2, the back
   * wall, and (300, 1500) on plane 1, the floor.
   */
  private val room = arrayOf(
    "availability SUPPORTED_INSTALLED",
    "depthModes AUTOMATIC RAW_DEPTH_ONLY",
    "camera 0 1.5 0",
    "plane HORIZONTAL_UPWARD_FACING 0 0 -1.5 4 3",
    "plane VERTICAL 0 1.35 -3 4 2.7",
    "plane VERTICAL -2 1.2 -1.5 3 2.4 90",
    "point 0.5 0.2 -2",
    "point -1 1 -3",
    "depth 8 6 1000 2000 3000",
    "hit 540 960 plane 2 0.5 1.2 -3",
    "hit 300 1500 plane 1 -0.5 0 -1",
  )
  private lateinit var definition: ModuleDefinitionData

  @Before
  fun setUp() {
    val module = ProrabARModule()
    // The stub Module's appContext is lateinit, so it must be set before definition() is built.
    module.appContext = AppContext(RuntimeEnvironment.getApplication())
    definition = module.definition()
  }

  @After
  fun tearDown() {
    definition.destroy()
    // Without this, the next test would inherit this test's scene instead of starting with no
    // ARCore.
    System.clearProperty("arcore.scene")
  }

  private fun scene(vararg lines: String) {
    val file = File.createTempFile("room", ".scene").apply { deleteOnExit() }
    file.writeText(lines.joinToString("\n"))
    // The stubs read the property on every availability check and session creation, so a scene
    // written mid-test only affects sessions created after it.
    System.setProperty("arcore.scene", file.path)
  }

  /** The value the promise resolves to, or "rejected CODE". */
  private fun call(name: String, vararg args: Any?): Any? {
    val settled = CompletableFuture<Any?>()
    // An unknown name or a wrong argument count throws from the stub before the promise settles,
    // so the test fails with that exception instead of waiting.
    definition.call(name, args.toList(), object : Promise {
      override fun resolve(value: Any?) {
        settled.complete(value)
      }

      override fun reject(code: String, message: String?, cause: Throwable?) {
        // The message and cause are dropped, so assertions compare only the code.
        settled.complete("rejected $code")
      }
    })
    // The timeout turns a promise that never settles into a TimeoutException instead of a hung
    // test.
    return settled.get(30, TimeUnit.SECONDS)
  }

  /**
   * Throws ClassCastException when the call resolved null or was rejected.
   */
  private fun map(name: String, vararg args: Any?) = call(name, *args) as Map<*, *>

  private fun scan(sec: Int) = mapOf("scanDurationSec" to sec)

  // ─── One test a job ──────────────────────────────────────────────────────

  @Test
  fun checkARSupportFindsARCoreAndDepth() {
    scene(*room)
    // With both AUTOMATIC and RAW_DEPTH_ONLY supported, the expected list is LiDAR then MONOCULAR.
    assertEquals(mapOf("arCoreSupported" to true, "supportedDepthModes" to listOf("LiDAR", "MONOCULAR")), call("checkARSupport"))
  }

  @Test
  fun initSessionChoosesLiDARDepth() {
    scene(*room)
    assertNull(call("initSession"))
    assertEquals("LiDAR", map("measureRoom", scan(0))["method"])
  }

  @Test
  fun measureRoomTakesTheLargestFloorAndTallestWall() {
    scene(*room)
    call("initSession")
    val r = map("measureRoom", scan(1))
    // Width 4 and depth 3 are the floor's extents; height 2.7 is the taller wall (2.4 for the side
    // wall); floor area is 4 × 3 = 12.
    assertEquals(listOf(4f, 3f, 2.7f, 12f, 3, 0.5f), listOf("roomWidth", "roomDepth", "roomHeight", "floorArea", "planeCount", "confidence").map { r[it] })
    assertTrue((r["pointCount"] as Int) > 0 && r["pointCount"] as Int % 2 == 0)
  }

  @Test
  fun buildRoomPlanListsSurfaces() {
    scene(*room)
    call("initSession")
    val r = map("buildRoomPlan", scan(0))
    assertEquals(4f, r["roomWidth"])
    val surfaces = r["surfaces"] as List<*>
    assertEquals(listOf("floor", "wall", "wall"), surfaces.map { (it as Map<*, *>)["type"] })
    // angle is expected as the Double 90.0 while the other numbers are Floats; map equality
    // compares boxed types, so 90f would fail.
    assertEquals(mapOf("type" to "wall", "width" to 3f, "height" to 2.4f, "posX" to -2f, "posZ" to -1.5f, "angle" to 90.0), surfaces[2])
    assertEquals(emptyList<Any>(), r["doors"])
  }

  @Test
  fun hitTestPointFindsTheWallUnderTheTap() {
    scene(*room)
    call("initSession")
    val r = map("hitTestPoint", mapOf("x" to 540, "y" to 960))
    assertEquals(listOf("wall", 0.5f, 1.2f, -3f, 4f, 2.7f), listOf("surfaceKind", "hitX", "hitY", "hitZ", "width", "height").map { r[it] })
  }

  @Test
  fun getRawDepthFrameDownsamplesTheDepthImage() {
    scene(*room)
    call("initSession")
    val r = map("getRawDepthFrame")
    // Pixel i of the stub image holds entry i mod 3 of 1000, 2000, 3000 mm, so columns 0 and 4 of
    // rows 0 and 4 (i = 0, 4, 32, 36) hold 1, 2, 3 and 1 m, the expected data.
    assertEquals(listOf(2, 2, "LiDAR", listOf(1.0, 2.0, 3.0, 1.0)), listOf("width", "height", "depthMode", "data").map { r[it] })
  }

  @Test
  fun reportSupportStatusFindsRawDepth() {
    scene(*room)
    val r = map("reportSupportStatus")
    assertEquals(listOf(true, true, "RAW_DEPTH"), listOf("supported", "depth", "method").map { r[it] })
  }

  @Test
  fun createSessionPrefersRawDepth() {
    scene(*room)
    assertEquals(mapOf("ok" to true, "depthMode" to "RAW_DEPTH"), call("createSession"))
    assertEquals("RAW_DEPTH", map("measureRoomFor", 0)["method"])
  }

  @Test
  fun measureDepthReadsSixteenBitSamples() {
    // Every pixel holds 2000 mm and confidence 2, hence the expected median of 2.0 m, coverage of
    // 1.0 and mean confidence of 2.0.
    scene("availability SUPPORTED_INSTALLED", "depthModes RAW_DEPTH_ONLY", "depth 8 8 2000", "confidence 8 8 2")
    call("createSession")
    val r = map("measureDepth")
    assertEquals(listOf(true, 8, 8, 2.0, 1.0, 2.0), listOf("ok", "width", "height", "medianMeters", "coverage", "confidenceMean").map { r[it] })
  }

  @Test
  fun hitTestGivesTheDistanceFromTheCamera() {
    scene(*room)
    call("createSession")
    val r = map("hitTest", 300, 1500)
    assertEquals(listOf(true, -0.5f, 0f, -1f), listOf("hit", "x", "y", "z").map { r[it] })
    // Camera (0, 1.5, 0) to hit (-0.5, 0, -1): 0.25 + 2.25 + 1 = 3.5, so the distance is √3.5.
    assertEquals(Math.sqrt(3.5), (r["distance"] as Float).toDouble(), 1e-6)
  }

  @Test
  fun measureRoomForMeasuresTheRoom() {
    scene(*room)
    call("createSession")
    val r = map("measureRoomFor", 0)
    assertEquals(listOf(4f, 3f, 2.7f, 12f), listOf("roomWidth", "roomDepth", "roomHeight", "floorArea").map { r[it] })
  }

  @Test
  fun planRoomListsSurfaces() {
    scene(*room)
    call("createSession")
    val surfaces = map("planRoom", 0)["surfaces"] as List<*>
    assertEquals(listOf("floor", "wall", "wall"), surfaces.map { (it as Map<*, *>)["type"] })
  }

  @Test
  fun callsNeedASessionUntilInitAndAgainAfterClose() {
    scene(*room)
    val rejected = mapOf(
      "measureRoom" to "rejected PRORAB_AR_MEASURE_ROOM",
      "buildRoomPlan" to "rejected PRORAB_AR_BUILD_ROOM",
      "hitTestPoint" to "rejected PRORAB_AR_HIT_TEST",
    )
    // Every session-bound function rejects with its own code, except measureDepth, which resolves
    // with ok false.
    fun check() {
      rejected.forEach { (name, code) -> assertEquals(code, call(name, mapOf<String, Any>())) }
      assertEquals("rejected PRORAB_AR_GET_DEPTH", call("getRawDepthFrame"))
      assertEquals("rejected HIT_FAILED", call("hitTest", 1, 1))
      assertEquals("rejected MEASURE_FAILED", call("measureRoomFor", 0))
      assertEquals("rejected PLAN_FAILED", call("planRoom", 0))
      assertEquals(false, map("measureDepth")["ok"])
    }
    check()
    call("initSession")
    assertEquals(4f, map("measureRoom", scan(0))["roomWidth"])
    // closeSession resolves null, and afterwards the same rejections as before initSession are
    // expected.
    assertNull(call("closeSession"))
    check()
  }

  // ─── The branches the jobs rest on ───────────────────────────────────────

  @Test
  fun devicesWithoutARCoreOrDepth() {
    // With no scene, checkAvailability gives UNSUPPORTED_DEVICE_NOT_CAPABLE and the stub Session
    // constructor throws.
    val noARCore = mapOf("supported" to false, "depth" to false, "lidar" to false, "roomPlan" to false, "method" to "NONE")
    assertEquals(mapOf("arCoreSupported" to false, "supportedDepthModes" to listOf<String>()), call("checkARSupport"))
    assertEquals(noARCore, call("reportSupportStatus"))
    assertEquals("rejected PRORAB_AR_INIT", call("initSession"))
    assertEquals("rejected AR_SESSION_FAILED", call("createSession"))

    // ARCore without any depth mode: one floor plane and no depth image.
    scene("availability SUPPORTED_INSTALLED", "plane HORIZONTAL_UPWARD_FACING 0 0 0 1 1")
    assertEquals(listOf("MONOCULAR"), map("checkARSupport")["supportedDepthModes"])
    assertEquals(listOf(false, "ARKIT_PLANES"), map("reportSupportStatus").let { listOf(it["depth"], it["method"]) })
    call("initSession")
    assertEquals("NONE", map("measureRoom", scan(0))["method"])
    assertEquals("PLANES_ONLY", map("createSession")["depthMode"])

    scene("availability SUPPORTED_INSTALLED", "depthModes AUTOMATIC")
    assertEquals("DEPTH_MOTION", map("createSession")["depthMode"])
    scene("availability SUPPORTED_INSTALLED", "depthModes RAW_DEPTH_ONLY", "plane VERTICAL 0 0 0 1 1")
    // The session is closed so that initSession can create a new one over the scene that offers
    // only RAW_DEPTH_ONLY.
    call("closeSession")
    call("initSession")
    assertEquals("MONOCULAR", map("measureRoom", scan(0))["method"])
  }

  @Test
  fun scanRoomCountsOnlyTrackedUnmergedPlanes() {
    // The larger floor is PAUSED and the taller wall is subsumed by that floor, so neither may
    // change the room's size. The 25 small walls raise the expected planeCount to 3 + 25 = 28.
    scene(
      *room,
      "plane HORIZONTAL_UPWARD_FACING 0 0 -1.5 5 5 PAUSED",
      "plane VERTICAL 0 1.5 -3 4 3.5 subsumed",
      *Array(25) { "plane VERTICAL 0 1 -3 1 1" },
    )
    call("initSession")
    val r = map("buildRoomPlan", scan(0))
    assertEquals(listOf(4f, 3f, 2.7f, 28), listOf("roomWidth", "roomDepth", "roomHeight", "planeCount").map { r[it] })
    assertEquals(1f, r["confidence"])
    assertEquals(24, (r["surfaces"] as List<*>).size)

    // The only plane is STOPPED, so no tracked plane is left: measureRoom resolves null and the
    // other two reject with NO_PLANES.
    scene("availability SUPPORTED_INSTALLED", "plane VERTICAL 0 1 -3 4 3 STOPPED")
    call("closeSession")
    call("initSession")
    assertNull(call("measureRoom", scan(0)))
    assertEquals("rejected NO_PLANES", call("measureRoomFor", 0))
    assertEquals("rejected NO_PLANES", call("planRoom", 0))
  }

  @Test
  fun hitTestsSkipHitsOutsideThePolygon() {
    // At tap (10, 20), the plane hit lies 3 m from the back wall's centre, beyond its half-width
    // of 2, so isPoseInPolygon is false for it; the second hit is on a feature point. hitTestPoint
    // expects the point, while hitTest expects x = 3 from the plane hit.
    scene(
      *room,
      "hit 10 20 plane 2 3 1.2 -3",
      "hit 10 20 point 0.5 0.2 -2",
    )
    call("initSession")
    assertEquals("detected_point", map("hitTestPoint", mapOf("x" to 10, "y" to 20))["surfaceName"])
    assertEquals(3f, map("hitTest", 10, 20)["x"])
    // No scene hit is at (1, 1), so the stub frame returns no results.
    assertNull(call("hitTestPoint", mapOf("x" to 1, "y" to 1)))
    assertEquals(mapOf("hit" to false), call("hitTest", 1, 1))
  }

  @Test
  fun getRawDepthFrameFallsBackToThePointCloud() {
    scene("availability SUPPORTED_INSTALLED", "point 0.5 0.2 2", "point 0 0 -2", "point 10 0 1", "point -0.3 0.1 1")
    call("initSession")
    val r = map("getRawDepthFrame")
    // This scene has no depth image, where the stub throws, so the expected frame is a 64×64 grid
    // built from the point cloud.
    assertEquals(listOf(64, 64, "MONOCULAR"), listOf("width", "height", "depthMode").map { r[it] })
    val data = r["data"] as List<*>
    assertEquals(64 * 64, data.size)
    // Both kept points fall in row 37: (0.5, 0.2, 2) in column 45, (-0.3, 0.1, 1) in column 16.
    assertEquals(listOf(1.0, 2.0), listOf(data[37 * 64 + 16], data[37 * 64 + 45]))
    assertEquals(64 * 64 - 2, data.count { it == 3.0 })
  }
}
