/*
 * Static helpers that each forward straight to one constructor or lookup and add no logic: a
 * radial gradient, an incomplete future, and a per-class cache read.
 */
package kotlinx.coroutines.future

import android.graphics.RadialGradient
import android.graphics.Shader
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.internal.`ClassValueCtorCache$cache$1`

public object `FutureKt$$ExternalSyntheticApiModelOutline0` {
    /**
     * Colors and stops are passed on unchanged and matched by index.
     */
    @JvmStatic
    public fun m(startX: Float, startY: Float, startRadius: Float, endX: Float, endY: Float, endRadius: Float, colors: LongArray, stops: FloatArray, tileMode: Shader.TileMode): RadialGradient = RadialGradient(startX, startY, startRadius, endX, endY, endRadius, colors, stops, tileMode)

    /**
     * The returned future starts incomplete, so the caller must complete it.
     */
    @JvmStatic
    public fun m(): CompletableFuture<Any> = CompletableFuture<Any>()

    /**
     * Reads the cache entry for clazz through its get operator.
     */
    @JvmStatic
    public fun m(cache: `ClassValueCtorCache$cache$1`, clazz: Class<*>): Any? = cache[(clazz)]
}
