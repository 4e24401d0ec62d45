/*
 * Exercises small helpers under Robolectric: a line-background span that strokes a zigzag, a
 * producer flow builder, file exception messages, a suppressed-exception strategy, array range
 * helpers, path slicing and coroutine launch helpers. Each test builds its subject directly and
 * checks what it can observe: recorded canvas calls, collected values, thrown exceptions, or the
 * thread and looper a block ran on. The tests share no state. The coroutine test needs the paused
 * main looper to be idled before work posted to it runs.
 */
package com.misadex

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import java.io.File
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmallClassesTest {

    @Test
    fun zigzagDrawsTwoStrokesPerToothAcrossTheText() {
        // Each recorded entry is one drawLine call as x0, y0, x1, y1, kept in call order.
        val lines = mutableListOf<FloatArray>()
        // Only drawLine is overridden, so only line strokes are recorded; other draw calls go to
        // the real Canvas.
        val canvas = object : Canvas() {
            override fun drawLine(x0: Float, y0: Float, x1: Float, y1: Float, paint: Paint) {
                // The span must switch the paint to its own colour while it draws.
                assertEquals(Color.BLUE, paint.color)
                lines += floatArrayOf(x0, y0, x1, y1)
            }
        }
        val paint = Paint().apply { color = Color.BLACK }
        val text = "some misspelled words"
        val width = paint.measureText(text)
        // The arguments follow LineBackgroundSpan.drawBackground: left 10, right 500, top 0,
        // baseline 20, bottom 30. The teeth therefore start at x = 10 and hang from y = 30.
        ZigzagUnderlineSpan(strokePx = 2f, amplitudePx = 3f, color = Color.BLUE)
            .drawBackground(canvas, paint, 10, 500, 0, 20, 30, text, 0, text.length, 0)

        // Each tooth is expected to span 6 px, twice amplitudePx, and is drawn as one stroke up
        // and one stroke down. For example, a width of 100 gives ceil(16.7) = 17 teeth and 34
        // lines.
        val teeth = Math.ceil(width / 6.0).toInt()
        assertEquals(teeth * 2, lines.size)
        // The first stroke rises by the amplitude over half a tooth, from (10, 30) to (13, 27).
        assertEquals(floatArrayOf(10f, 30f, 13f, 27f).toList(), lines[0].toList())
        // The tooth count rounds up, so the last stroke may end past the text.
        assertTrue(lines.last()[2] >= 10 + width)
        // The caller's paint colour must be restored after drawing.
        assertEquals(Color.BLACK, paint.color)
    }

    @Test
    fun producerFlowEmitsAndRefusesABlockThatLeavesItsChannelOpen() = runBlocking {
        val closed = ProducerFlow<Int>({ send(1); send(2); awaitClose() }).let { flow ->
            val values = mutableListOf<Int>()
            // Throwing StopHere, a CancellationException, ends the collection after two values.
            // launch treats it as a cancellation, so it does not fail the runBlocking parent.
            val job = launch { flow.collect { values += it; if (values.size == 2) throw StopHere() } }
            job.join()
            values
        }
        assertEquals(listOf(1, 2), closed)
        // close() ends the channel, so toList returns once 3 is collected.
        assertEquals(listOf(3), ProducerFlow<Int>({ send(3); close() }).toList())
        try {
            // This block returns with the channel still open, so the builder must throw an
            // IllegalStateException that points to awaitClose.
            ProducerFlow<Int>({ send(4) }).toList()
            fail("a block that leaves the channel open must be refused")
        } catch (e: IllegalStateException) {
            assertTrue(e.message!!.contains("awaitClose"))
        }
    }

    private class StopHere : kotlinx.coroutines.CancellationException()

    @Test
    fun fileExceptionMessageNamesFilesAndReason() {
        /**
         * A single file gives just its path, two files are joined by " -> ", and a reason follows
         * ": ".
         */
        assertEquals("a", FileException(File("a")).message)
        assertEquals("a -> b: exists", FileException(File("a"), File("b"), "exists").message)
        assertEquals("a: denied", FileException(File("a"), reason = "denied").message)
    }

    @Test
    fun suppressorAddsAndReadsSuppressedExceptions() {
        val strategy: SuppressStrategy = ReflectionSuppressStrategy().createStrategy()
        val main = IllegalStateException("main")
        val inner = RuntimeException("inner")
        // A fresh exception reports an empty list, not null.
        assertEquals(emptyList<Throwable>(), strategy.getSuppressedList(main))
        strategy.addSuppressed(main, inner)
        assertEquals(listOf(inner), strategy.getSuppressedList(main))
    }

    @Test
    fun arrayRangeHelpersWorkOnTheGivenRange() {
        val array = arrayOf<String?>("x", "a", null, "b")
        // The second number is a length: (1, 3) reads three elements from index 1, which are a,
        // null and b. Null elements compare equal.
        assertTrue(subarrayContentEquals(array, 1, 3, listOf("a", null, "b")))
        // (0, 3) reads x, a, null, so it fails to match. (1, 2) reads only two elements, so it
        // also fails.
        assertFalse(subarrayContentEquals(array, 0, 3, listOf("a", null, "b")))
        assertFalse(subarrayContentEquals(array, 1, 2, listOf("a", null, "b")))
        assertEquals(listOf("a", null, "b").hashCode(), subarrayContentHashCode(array, 1, 3))
        val list = mutableListOf<Any?>()
        assertEquals("[a, null]", subarrayContentToString<Any?>(arrayOf("a", null), 0, 2, list))
        // A collection found among the elements prints as "(this Collection)" instead of recursing
        // into itself.
        assertEquals("[(this Collection), c]", subarrayContentToString(arrayOf(list, "c"), 0, 2, list))

        // Growing to 5 pads the new slot with null.
        val copy = array.copyOfArray(5)
        assertEquals(5, copy.size)
        // Unlike the helpers above, the second number here is an exclusive end. (0, 2) clears
        // indices 0 and 1, and (3, 3) clears nothing, so "b" survives.
        copy.resetRange(0, 2)
        copy.resetRange(3, 3)
        assertEquals(listOf(null, null, null, "b", null), copy.toList())
        assertEquals(3, arrayOfNulls<Any>(3).size)
        try {
            // A negative size must raise IllegalArgumentException.
            arrayOfNulls<String>(-1)
            fail()
        } catch (e: IllegalArgumentException) {
        }
    }

    @Test
    fun filePathComponentsJoinsTheRangeAndChecksBounds() {
        val path = FilePathComponents(File("/"), listOf("a", "b", "c"))
        // The end is exclusive: (1, 3) joins segments b and c, and (2, 2) gives an empty path.
        assertEquals(File("b/c"), path.subPath(1, 3))
        assertEquals(File(""), path.subPath(2, 2))
        assertTrue(path.isRooted())
        assertFalse(FilePathComponents(File(""), listOf("a")).isRooted())
        // A negative start, a start after the end and an end past the three segments must each be
        // rejected.
        for ((start, end) in listOf(-1 to 1, 2 to 1, 0 to 4)) {
            try {
                path.subPath(start, end)
                fail("$start..$end")
            } catch (e: IllegalArgumentException) {
            }
        }
    }

    @Test
    fun coroutineHelpersRunOnTheirThreadsAndJoinAll() = runBlocking {
        var ioThread: Thread? = null
        val jobs = listOf(runIO { ioThread = Thread.currentThread() }, runDefault { })
        jobs.joinAll()
        assertTrue(jobs.all { it.isCompleted })
        // runBlocking runs on the test thread, so the IO block must have run on some other thread.
        assertTrue(ioThread != Thread.currentThread())

        var ranOnMain = false
        // The block is posted to the main looper and runs only when the shadow looper is idled
        // below. ranOnMain records whether it ran with the main looper as its own.
        runMain { ranOnMain = Looper.myLooper() == Looper.getMainLooper() }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ranOnMain)
    }
}
