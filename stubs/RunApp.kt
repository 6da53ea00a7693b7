// Start host, not a test of the app: runs MainActivity under Robolectric as a TV would, with the
// stand-ins from stubs/ behind the addresses the app reads from its settings. The remote keys named
// in -Dkeys (UP DOWN LEFT RIGHT OK BACK MENU PLAY_PAUSE) are pressed in order, and the text on
// screen (images as [their description]) is printed at the start and after each key. It passes nothing past the account gate.
package com.zalleno.stubs

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalleno.mobile.MainActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class RunApp {
    private val keys = mapOf(
        "UP" to KeyEvent.KEYCODE_DPAD_UP, "DOWN" to KeyEvent.KEYCODE_DPAD_DOWN,
        "LEFT" to KeyEvent.KEYCODE_DPAD_LEFT, "RIGHT" to KeyEvent.KEYCODE_DPAD_RIGHT,
        "OK" to KeyEvent.KEYCODE_DPAD_CENTER, "BACK" to KeyEvent.KEYCODE_BACK,
        "MENU" to KeyEvent.KEYCODE_MENU, "PLAY_PAUSE" to KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
    )

    @Test
    fun run() {
        val pressed = System.getProperty("keys").orEmpty().split(' ', ',').filter { it.isNotBlank() }
        pressed.forEach { require(it.uppercase() in keys) { "Unknown key $it; use ${keys.keys}" } }
        MediaApiStub.start(); RealtimeStub.start(); AccountsStub.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        println("== start\n" + screenText(activity.window.decorView))
        for (name in pressed) {
            val code = keys.getValue(name.uppercase())
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            settle()
            if (activity.isFinishing) { println("== $name\n(the app has closed)"); break }
            println("== $name\n" + screenText(activity.window.decorView))
        }
    }

    /** Lets the app's network calls answer and its clock run on for about a second and a half. */
    private fun settle() = repeat(150) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }

    private fun screenText(view: View): String = when {
        view is ViewRootForTest -> collect(view.semanticsOwner.unmergedRootSemanticsNode).joinToString("\n")
        view is ViewGroup -> (0 until view.childCount).map { screenText(view.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString("\n")
        else -> ""
    }

    private fun collect(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" } +
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { collect(it) }
}
