package media

import java.io.File

/** One image of a chat, as the image viewer pages through it. */
data class ImageItem(val file: File?, val imageId: String, val fileName: String?, val time: Long, val title: String?, val url: String?)
