package app.image

import y0.i0_2

sealed class ImageSource {

  data class Drawable(
    val id: Int,
    val contentDescription: Int,
    val colorFilter: i0_2? = null
  ) : ImageSource()

  class Bitmap protected constructor() : ImageSource() {

    /**
     * Set only inside this class; reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var bitmap: android.graphics.Bitmap
      private set

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is Bitmap) return false
      // Equality follows the wrapped bitmap, matching hashCode.
      return bitmap == other.bitmap
    }

    override fun hashCode(): Int = bitmap.hashCode()

    override fun toString(): String = "Bitmap(bitmap=$bitmap)"
  }
}
