// Stand-in for ARCore's Frame and what it hands out: the camera pose, hit results, the point cloud
// and the depth and confidence images, all taken from the scene file.
package com.google.ar.core

import android.graphics.ImageFormat
import android.media.Image
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class Camera internal constructor(val pose: Pose)

class HitResult internal constructor(val trackable: Trackable, val hitPose: Pose)

class PointCloud internal constructor(val points: FloatBuffer) {
  fun release() {}
}

class Frame internal constructor(private val scene: Scene) {
  val camera = Camera(scene.camera)

  fun hitTest(x: Float, y: Float): List<HitResult> =
    scene.hits.filter { it.x == x && it.y == y }.map { it.result }

  /** Four floats a point: x, y, z and confidence. */
  fun acquirePointCloud() = PointCloud(FloatBuffer.wrap(scene.points))

  fun acquireDepthImage16Bits(): Image = image(scene.depth, ImageFormat.DEPTH16, "depth")

  fun acquireRawDepthImage16Bits(): Image = image(scene.depth, ImageFormat.DEPTH16, "depth")

  fun acquireRawDepthConfidenceImage(): Image = image(scene.confidence, ImageFormat.Y8, "confidence")

  private fun image(pixels: Scene.Pixels?, format: Int, what: String): Image =
    SceneImage(pixels ?: throw IllegalStateException("No $what image in this frame"), format)
}

private class SceneImage(private val pixels: Scene.Pixels, private val format: Int) : Image() {
  private val plane = object : Image.Plane() {
    private val buffer = pixels.bytes.duplicate().order(ByteOrder.LITTLE_ENDIAN)

    override fun getRowStride() = pixels.bytes.capacity() / pixels.height

    override fun getPixelStride() = getRowStride() / pixels.width

    override fun getBuffer(): ByteBuffer = buffer
  }

  override fun getFormat() = format

  override fun getWidth() = pixels.width

  override fun getHeight() = pixels.height

  override fun getTimestamp() = 0L

  override fun getTransform() = 0

  override fun getScalingMode() = 0

  override fun getPlanes() = arrayOf(plane)

  override fun close() {}
}
