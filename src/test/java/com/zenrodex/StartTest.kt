/*
 * Launches MainActivity and waits up to 10 s for the catalog to reach the home screen. It then
 * checks that two entries each appear once, prints every text in the unmerged semantics tree and
 * writes a PNG of the window. GraphicsMode NATIVE makes Robolectric draw real pixels, so the saved
 * picture shows the rendered screen.
 */
package com.zenrodex

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** The start as a user sees it: the home screen with the catalog from the site; prints it and saves a picture. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun homeListsTheCatalog() {
        rule.waitUntil(10_000) { rule.onAllNodesWithText("金刚经").fetchSemanticsNodes().isNotEmpty() }
        // Exactly once each: a duplicate row would fail here.
        rule.onAllNodesWithText("佛说心经").assertCountEquals(1)
        rule.onAllNodesWithText(L("第{0}讲 · {1}", Format.chineseNumber(3), "无住")).assertCountEquals(1)
        // The unmerged tree lists the text of each child separately, instead of merging texts into
        // one row node.
        rule.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            fun texts(n: androidx.compose.ui.semantics.SemanticsNode): List<String> =
                n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)
            println("Screen:\n" + texts(root).joinToString("\n"))
        }
        val view = rule.activity.window.decorView
        // The bitmap takes the decor view's laid-out size, so the whole window is drawn.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target folder must already exist.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
