/*
 * Reads one ARCore frame and summarizes its raw 16-bit depth image and, when available, its
 * confidence image into width, height, median depth in metres, coverage and mean confidence.
 * Failures anywhere resolve with ok false through reportDepthError instead of rejecting, and both
 * images are closed in finally.
 */
package ru.selrodor.ar

import android.media.Image
import com.google.ar.core.Frame
import expo.modules.kotlin.Promise

/**
 * Быстрая проверка, что RAW-глубина реально отдаётся устройством.
 * Возвращает статистику одного кадра.
 */
internal fun ProrabARModule.measureDepth(promise: Promise) {
  // If update() fails, the function returns here before any image is acquired, so nothing needs
  // closing.
  val frame: Frame = try {
    requireSession().update()
  } catch (e: Exception) {
    reportDepthError(promise, e)
    return
  }
  var depthImg: Image? = null
  var confImg: Image? = null
  try {
    depthImg = frame.acquireRawDepthImage16Bits()
    try {
      // Confidence is optional: without it the stats still resolve, with confidenceMean left at
      // 0.0.
      confImg = frame.acquireRawDepthConfidenceImage()
    } catch (_: Exception) {
      confImg = null
    }

    // duplicate() leaves the image buffer's own position untouched but resets the byte order.
    val buf = depthImg.planes[0].buffer.duplicate().order(java.nio.ByteOrder.LITTLE_ENDIAN)
    // At most 4096 16-bit samples are read from the start.
    val samples = kotlin.math.min(buf.remaining() / 2, 4096)
    // Младшие 13 бит — глубина в миллиметрах.
    val values = IntArray(samples) { buf.getShort().toInt() and 0x1FFF }
    val sorted = values.sorted()
    // Index size/2 takes the upper middle, e.g. [0, 0, 1200, 1500] gives 1200; an empty array
    // gives 0.
    val median = sorted.getOrElse(sorted.size / 2) { 0 }
    // Coverage is the share of samples between 1 and 10000 mm, so zero readings count as missing.
    val coverage = if (sorted.isEmpty()) 0.0 else sorted.count { it in 1..10000 }.toDouble() / sorted.size
    var confMean = 0.0
    if (confImg != null) {
      val cb = confImg.planes[0].buffer.duplicate()
      var sum = 0L
      var n = 0
      // Only the first 2048 confidence bytes are averaged, each read as unsigned 0..255.
      while (cb.remaining() > 0 && n < 2048) {
        sum += (cb.get().toInt() and 0xFF).toLong()
        n++
      }
      if (n > 0) confMean = sum.toDouble() / n
    }

    promise.resolve(
      mapOf(
        "ok" to true,
        "width" to depthImg.width,
        "height" to depthImg.height,
        "medianMeters" to (median / 1000.0),
        "coverage" to coverage,
        "confidenceMean" to confMean,
      )
    )
  } catch (e: Exception) {
    reportDepthError(promise, e)
  } finally {
    depthImg?.close()
    confImg?.close()
  }
}

/**
 * Resolving rather than rejecting lets the caller always receive a map and check ok.
 */
private fun reportDepthError(promise: Promise, e: Exception) {
  promise.resolve(
    mapOf(
      "ok" to false,
      "error" to (e.message ?: "depth unavailable"),
    )
  )
}
