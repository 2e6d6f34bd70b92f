/*
 * Drives the settings activity under Robolectric with native graphics, one page at a time for
 * three pages. For each page it shows the page and idles the main looper, then walks the page's
 * view tree to print switches, sliders, action buttons and bold headings. It clicks the first
 * switch and reads the written value back from the remote preference group chosen by the same page
 * index. Finally, save renders the laid-out page to a PNG.
 */
package org.welnenix.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.welnenix.core.App
import org.welnenix.core.GlassSlider
import org.welnenix.core.GlassSwitch
import org.welnenix.core.SettingsPage
import org.welnenix.geoassist.SettingsActivity

/**
 * The module app's start: opens the launcher activity, prints each page (cards, switches with
 * their state, sliders, buttons), flips the page's first switch and prints what was written, and
 * saves each page as target/settings-<page>.png:
 *
 *     mvn -B test -Dtest=SettingsStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class SettingsStart {

    @Test
    fun start() {
        // setup() takes the activity through create, start, resume and visible, so the pages exist
        // and are laid out before show is called.
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The index p picks both the page and the preference group below; the name only labels the
        // output file, so this order must follow the page order.
        for ((p, name) in arrayOf("baidu", "amap", "tmap").withIndex()) {
            a.show(p)
            // Idling runs every queued main-looper task, so the tree walked next reflects the page
            // just shown.
            shadowOf(Looper.getMainLooper()).idle()
            println("== ${SettingsPage.NAMES[p]}")
            val switches = ArrayList<GlassSwitch>()
            // walk visits a parent before its children, so the output follows the nesting and
            // switches ends up in on-screen order.
            walk(a.pages[p]) { v ->
                when {
                    // The first matching branch wins, so a switch or slider is printed only as
                    // such even if a later branch would also match it.
                    v is GlassSwitch -> { switches.add(v); println("     [${if (v.isChecked) "开" else "关"}] ${v.tag}  ${v.contentDescription}") }
                    v is GlassSlider -> println("     slider ${v.tag} position=${v.position}")
                    v.tag == "action" -> println("   button: ${(v as TextView).text}")
                    // Headings are told apart by bold text, whether faked by the paint or taken
                    // from the typeface; a null typeface gives null, which == true turns into
                    // false.
                    v is TextView && (v.paint.isFakeBoldText || v.typeface?.isBold == true) -> println("   ${v.text}")
                }
            }
            // With the log cleared here, the filter below prints only lines written because of the
            // click.
            ShadowLog.clear()
            switches.firstOrNull()?.let { sw ->
                sw.performClick()
                // Advancing 600 ms runs tasks posted with a delay up to that long before the store
                // is read.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
                val group = arrayOf(org.welnenix.bgeo.Cfg.GROUP, "nk_amap_prefs", org.welnenix.tgeo.Cfg.GROUP)[p]
                // If App.service() returns null, the printout shows null rather than failing.
                val stored = App.service()?.getRemotePreferences(group)?.all?.get(sw.tag)
                println("   flipped ${sw.tag} -> ${if (sw.isChecked) "开" else "关"}; written to $group: ${sw.tag}=$stored")
                // Only tags starting with NK at INFO or above are echoed, so debug and verbose
                // lines are dropped.
                ShadowLog.getLogs().filter { it.tag.startsWith("NK") && it.type >= Log.INFO }.forEach { println("     ${it.tag}: ${it.msg}") }
            }
            save(a, p, "target/settings-$name.png")
        }
    }

    private fun walk(v: View, f: (View) -> Unit) {
        f(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), f)
    }

    /** The bar above the pages, then the whole page (not only what fits the screen). */
    private fun save(a: SettingsActivity, page: Int, path: String) {
        val root = a.pages[page].parent.parent as View
        val top = (a.pages[page].parent as View).top
        // The page's first child holds all its content, which can be taller than the screen; with
        // a 120 px bar and a 2000 px body the bitmap is 2120 px high.
        val body = a.pages[page].getChildAt(0)
        val bmp = Bitmap.createBitmap(root.width, top + body.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        // The backdrop fills the whole bitmap first, so anything the views leave transparent shows
        // it.
        a.backdrop().apply { setBounds(0, 0, bmp.width, bmp.height) }.draw(c)
        // Clipping to the bar strip keeps root from drawing its own screen-sized copy of the page;
        // restore drops the clip before the body is drawn.
        c.save(); c.clipRect(0, 0, root.width, top); root.draw(c); c.restore()
        // Drawing the body itself, moved down by the bar's height, paints all of it rather than
        // only the part its parent shows.
        c.translate(0f, top.toFloat()); body.draw(c)
        // The path is relative to the working directory, and the target directory must exist or
        // the stream cannot open; use closes the stream.
        File(path).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   page saved: $path")
    }
}
