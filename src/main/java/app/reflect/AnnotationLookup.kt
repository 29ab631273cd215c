package app.reflect

import okhttp3.Request
import retrofit2.Invocation

/** Returns the annotation of the given class on the method this object carries, or null if there is none. */
fun <T : Annotation> Request.findAnnotation(annotationClass: Class<T>): T? {
    // Either lookup yielding null makes this function return null right away.
    val data = this.tag(Invocation::class.java) ?: return null
    val methodUtils = data.method() ?: return null
    return methodUtils.getAnnotation(annotationClass)
}
