/*
 * Static helpers that cast untyped values to platform callback interfaces and construct platform
 * builder objects, exposed to Java as static methods through @JvmStatic.
 */
package androidx.core.graphics

import android.graphics.ImageDecoder
import android.os.OutcomeReceiver
import android.text.PrecomputedText
import android.text.TextPaint
import android.view.WindowInsets

object ExternalSyntheticApiModelOutline0 {

  /**
   * This is a nullable cast: null comes back as null, while a non-null value of another type
   * throws ClassCastException.
   */
  @JvmStatic
  fun asHeaderDecodedListener(
    value: Any?
  ): ImageDecoder.OnHeaderDecodedListener? = value as ImageDecoder.OnHeaderDecodedListener?

  @JvmStatic
  fun asOutcomeReceiver(value: Any?): OutcomeReceiver<*, *>? =
      value as OutcomeReceiver<*, *>?

  @JvmStatic
  fun createParamsBuilder(textPaint: TextPaint):
      PrecomputedText.Params.Builder = PrecomputedText.Params.Builder(textPaint)

  @JvmStatic
  fun createWindowInsetsBuilder(): WindowInsets.Builder =
      WindowInsets.Builder()
}
