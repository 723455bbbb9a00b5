package unnamed

import com.fenriren.zyon.StringListType
import com.google.gson.Gson
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class LibraryNamesTest {
    private class Image(val width: Int, val height: Int) : f44 {
        override fun b() = width
        override fun a() = height
    }

    private class Scope(private val size: Long) : ah2 {
        val calls = mutableListOf<List<Any?>>()
        override fun c() = size
        override fun drawImage(
            image: f44, srcOffset: Long, srcSize: Long, dstOffset: Long, dstSize: Long, alpha: Float,
            style: Any?, colorFilter: n31?, blendMode: Int, filterQuality: Int
        ) {
            calls += listOf(image, srcOffset, srcSize, dstOffset, dstSize, alpha, colorFilter, filterQuality)
        }
    }

    private fun failsRequirement(block: () -> Unit) = try {
        block(); false
    } catch (e: IllegalArgumentException) {
        assertEquals("Failed requirement.", e.message); true
    }

    @Test
    fun bitmapPainterAcceptsOnlyRegionsInsideTheImage() {
        val image = Image(100, 50)
        BitmapPainter(image, hc4.a(), uc4.a(100, 50)) // the whole image, up to the edge
        BitmapPainter(image, uc4.a(10, 5), uc4.a(90, 45))
        assertTrue(failsRequirement { BitmapPainter(image, hc4.a(), uc4.a(101, 50)) })
        assertTrue(failsRequirement { BitmapPainter(image, hc4.a(), uc4.a(100, 51)) })
        assertTrue(failsRequirement { BitmapPainter(image, uc4.a(-1, 0), uc4.a(10, 10)) })
        assertTrue(failsRequirement { BitmapPainter(image, uc4.a(0, -1), uc4.a(10, 10)) })
        // The default-arguments constructor takes the whole image.
        val whole = BitmapPainter(image, 99L, 99L, 6, null)
        assertEquals(uc4.a(100, 50), whole.srcSize)
        assertEquals(100f, y49.t(whole.i()))
        assertEquals(50f, y49.m(whole.i()))
    }

    @Test
    fun bitmapPainterDrawsWithAlphaFilterAndQualityAtTheScopeSize() {
        val image = Image(40, 30)
        val painter = BitmapPainter(image, uc4.a(2, 3), uc4.a(20, 10))
        val filter = n31()
        painter.a(0.5f)
        painter.b(filter)
        painter.m(3)
        val scope = Scope(y49.a(63.6f, 20.2f))
        painter.k(scope)
        assertEquals(
            listOf(image, uc4.a(2, 3), uc4.a(20, 10), 0L, uc4.a(64, 20), 0.5f, filter, 3),
            scope.calls.single()
        )
    }

    @Test
    fun bitmapPaintersAreEqualByImageRegionAndQualityOnly() {
        val image = Image(10, 10)
        val first = BitmapPainter(image, hc4.a(), uc4.a(5, 5))
        val second = BitmapPainter(image, hc4.a(), uc4.a(5, 5))
        second.a(0.1f)
        assertEquals(first, second)
        assertEquals(first.hashCode(), second.hashCode())
        assertNotEquals(first, BitmapPainter(image, uc4.a(1, 0), uc4.a(5, 5)))
        assertNotEquals(first, BitmapPainter(image, hc4.a(), uc4.a(5, 4)))
        assertNotEquals(first, BitmapPainter(Image(10, 10), hc4.a(), uc4.a(5, 5)))
        second.m(0)
        assertNotEquals(first, second)
    }

    @Test
    fun jobDefaultMethodsActOnARealJob() {
        val parent = Job()
        val job = object : aa1, Job by Job(parent) {
            override fun h(cause: Throwable) = false
            override fun i() = false
        }
        assertSame(job, aa1.DefaultImpls.c(job, Job))
        assertSame(parent, aa1.DefaultImpls.e(job, parent)[Job])
        assertEquals(kotlin.coroutines.EmptyCoroutineContext, aa1.DefaultImpls.d(job, Job))
        assertEquals(1, aa1.DefaultImpls.b(job, 0) { n, _ -> n + 1 })
        val other = Job()
        // a and f are deprecated at HIDDEN and ERROR level, so Kotlin reaches them only by reflection.
        val impls = aa1.DefaultImpls::class.java
        assertSame(other, impls.getMethod("f", aa1::class.java, Job::class.java).invoke(null, job, other))
        assertFalse(job.isCancelled)
        impls.getMethod("a", aa1::class.java).invoke(null, job)
        assertTrue(job.isCancelled)
    }

    @Test
    fun stringListTypeReadsAJsonArray() {
        val list: List<String> = Gson().fromJson("[\"12\",\"novelas\"]", StringListType().type)
        assertEquals(listOf("12", "novelas"), list)
    }
}
