/*
 * Unit tests for BitmapPainter, the default methods of CompletableJob and StringListType. Image is
 * a fixed-size ImageBitmap, and Scope is a DrawScope that records the arguments of every drawImage
 * call so they can be compared with a list. failsRequirement turns a failed require check into
 * true.
 */
package unnamed

import com.fenriren.zyon.StringListType
import com.google.gson.Gson
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class LibraryNamesTest {
    /**
     * Only reports a width and a height; no pixels are needed.
     */
    private class Image(private val width: Int, private val height: Int) : ImageBitmap {
        override fun getWidth() = width
        override fun getHeight() = height
    }

    /**
     * Takes its size as a Long so it can be built with Size.of.
     */
    private class Scope(private val size: Long) : DrawScope {
        val calls = mutableListOf<List<Any?>>()
        override fun getSize() = size
        override fun drawImage(
            image: ImageBitmap, srcOffset: Long, srcSize: Long, dstOffset: Long, dstSize: Long, alpha: Float,
            style: Any?, colorFilter: ColorFilter?, blendMode: Int, filterQuality: Int
        ) {
            // style and blendMode are not recorded, so these tests never check them.
            calls += listOf(image, srcOffset, srcSize, dstOffset, dstSize, alpha, colorFilter, filterQuality)
        }
    }

    /**
     * Gives true only for an IllegalArgumentException with the message that require uses when it
     * has no message of its own; it gives false when nothing is thrown, and any other exception
     * escapes.
     */
    private fun failsRequirement(block: () -> Unit) = try {
        block(); false
    } catch (e: IllegalArgumentException) {
        assertEquals("Failed requirement.", e.message); true
    }

    @Test
    fun bitmapPainterAcceptsOnlyRegionsInsideTheImage() {
        val image = Image(100, 50)
        // A region that ends exactly at the image edge is accepted.
        BitmapPainter(image, IntOffset.zero(), IntSize.of(100, 50)) // the whole image, up to the edge
        BitmapPainter(image, IntSize.of(10, 5), IntSize.of(90, 45))
        // One pixel past the width, then past the height, and then a negative x or y offset, are
        // each refused.
        assertTrue(failsRequirement { BitmapPainter(image, IntOffset.zero(), IntSize.of(101, 50)) })
        assertTrue(failsRequirement { BitmapPainter(image, IntOffset.zero(), IntSize.of(100, 51)) })
        assertTrue(failsRequirement { BitmapPainter(image, IntSize.of(-1, 0), IntSize.of(10, 10)) })
        assertTrue(failsRequirement { BitmapPainter(image, IntSize.of(0, -1), IntSize.of(10, 10)) })
        // The default-arguments constructor takes the whole image.
        val whole = BitmapPainter(image, 99L, 99L, 6, null)
        assertEquals(IntSize.of(100, 50), whole.srcSize)
        // The intrinsic size is the source region's size as floats.
        assertEquals(100f, Size.getWidth(whole.getIntrinsicSize()))
        assertEquals(50f, Size.getHeight(whole.getIntrinsicSize()))
    }

    @Test
    fun bitmapPainterDrawsWithAlphaFilterAndQualityAtTheScopeSize() {
        val image = Image(40, 30)
        val painter = BitmapPainter(image, IntSize.of(2, 3), IntSize.of(20, 10))
        val filter = ColorFilter()
        painter.applyAlpha(0.5f)
        painter.applyColorFilter(filter)
        painter.setFilterQuality(3)
        // At 63.6 by 20.2 the test expects a destination size of 64 by 20 at offset 0.
        val scope = Scope(Size.of(63.6f, 20.2f))
        painter.onDraw(scope)
        assertEquals(
            listOf(image, IntSize.of(2, 3), IntSize.of(20, 10), 0L, IntSize.of(64, 20), 0.5f, filter, 3),
            scope.calls.single()
        )
    }

    @Test
    fun bitmapPaintersAreEqualByImageRegionAndQualityOnly() {
        val image = Image(10, 10)
        val first = BitmapPainter(image, IntOffset.zero(), IntSize.of(5, 5))
        val second = BitmapPainter(image, IntOffset.zero(), IntSize.of(5, 5))
        second.applyAlpha(0.1f)
        // Alpha does not take part in equality, and neither does the hash code.
        assertEquals(first, second)
        assertEquals(first.hashCode(), second.hashCode())
        assertNotEquals(first, BitmapPainter(image, IntSize.of(1, 0), IntSize.of(5, 5)))
        assertNotEquals(first, BitmapPainter(image, IntOffset.zero(), IntSize.of(5, 4)))
        // An image of equal size that is another object makes the painters unequal.
        assertNotEquals(first, BitmapPainter(Image(10, 10), IntOffset.zero(), IntSize.of(5, 5)))
        // Filter quality does count: 0 differs from the default quality of the first painter.
        second.setFilterQuality(0)
        assertNotEquals(first, second)
    }

    @Test
    fun jobDefaultMethodsActOnARealJob() {
        val parent = Job()
        // Every Job member goes to a real child of parent; only complete and completeExceptionally
        // are overridden, and both return false.
        val job = object : CompletableJob, Job by Job(parent) {
            override fun completeExceptionally(cause: Throwable) = false
            override fun complete() = false
        }
        // Looking up the Job key gives the job itself.
        assertSame(job, CompletableJob.DefaultImpls.get(job, Job))
        // Adding another Job replaces this one under the same key.
        assertSame(parent, CompletableJob.DefaultImpls.plus(job, parent as CoroutineContext)[Job])
        assertEquals(kotlin.coroutines.EmptyCoroutineContext, CompletableJob.DefaultImpls.minusKey(job, Job))
        // fold visits exactly one element, the job itself.
        assertEquals(1, CompletableJob.DefaultImpls.fold(job, 0) { n, _ -> n + 1 })
        val other = Job()
        // cancel and plus(Job) are deprecated at HIDDEN and ERROR level, so Kotlin reaches them only by reflection.
        val impls = CompletableJob.DefaultImpls::class.java
        assertSame(other, impls.getMethod("plus", CompletableJob::class.java, Job::class.java).invoke(null, job, other))
        assertFalse(job.isCancelled)
        // cancel reaches the delegated child job, which is why isCancelled changes.
        impls.getMethod("cancel", CompletableJob::class.java).invoke(null, job)
        assertTrue(job.isCancelled)
    }

    @Test
    fun stringListTypeReadsAJsonArray() {
        // StringListType supplies the List<String> type that Gson needs to read a JSON array.
        val list: List<String> = Gson().fromJson("[\"12\",\"novelas\"]", StringListType().type)
        assertEquals(listOf("12", "novelas"), list)
    }
}
