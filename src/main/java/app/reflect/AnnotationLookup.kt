package app.reflect

import nq.b0_2
import ws.l_2

/** Returns the annotation of the given class on the method this object carries, or null if there is none. */
fun <T : Annotation> b0_2.findAnnotation(annotationClass: Class<T>): T? {
    // Either lookup yielding null makes this function return null right away.
    val data = this.j(l_2::class.java) ?: return null
    val methodUtils = data.a() ?: return null
    return methodUtils.getAnnotation(annotationClass)
}
