/*
 * Sealed type for an image: either a drawable resource with a description and optional color
 * filter, or an in-memory bitmap.
 */
package app.image

import androidx.compose.ui.graphics.ColorFilter

sealed class ImageSource {

  data class Drawable(
    val id: Int,
    val contentDescription: Int,
    val colorFilter: ColorFilter? = null
  ) : ImageSource()

  class Bitmap(bitmap: android.graphics.Bitmap) : ImageSource() {

    /** Given to the constructor; set only inside this class. */
    var bitmap: android.graphics.Bitmap = bitmap
      private set

    /**
     * Equality and hash code follow the wrapped bitmap, so two wrappers holding equal bitmaps
     * compare equal.
     */
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is Bitmap) return false
      return bitmap == other.bitmap
    }

    override fun hashCode(): Int = bitmap.hashCode()

    override fun toString(): String = "Bitmap(bitmap=$bitmap)"
  }
}
