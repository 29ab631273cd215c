package app.image

import androidx.compose.ui.graphics.ColorFilter

sealed class ImageSource {

  data class Drawable(
    val id: Int,
    val contentDescription: Int,
    val colorFilter: ColorFilter? = null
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
