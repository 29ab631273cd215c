/*
 * Checks that findAnnotation on an OkHttp Request made by a Retrofit call returns the annotation
 * from the interface method behind it. It returns null when that method lacks the annotation or
 * the request has no Retrofit invocation.
 */
package app.reflect

import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Headers

class AnnotationLookupTest {
    interface Service {
        @Headers("X-Kind: chat")
        @GET("messages")
        fun messages(): Call<Unit>

        @GET("logs")
        fun logs(): Call<Unit>
    }

    private val service = Retrofit.Builder().baseUrl("http://127.0.0.1/").build().create(Service::class.java)

    @Test
    fun findsTheServiceMethodsAnnotation() {
        val request = service.messages().request()
        assertEquals("X-Kind: chat", request.findAnnotation(Headers::class.java)!!.value.single())
        assertEquals("messages", request.findAnnotation(GET::class.java)!!.value)
    }

    @Test
    fun givesNullWithoutInvocationOrAnnotation() {
        assertNull(service.logs().request().findAnnotation(Headers::class.java))
        // This request is built by hand, so it carries no Retrofit Invocation tag.
        assertNull(Request.Builder().url("http://127.0.0.1/").build().findAnnotation(GET::class.java))
    }
}
