/*
 * Tests the standard dialogs inside a composed application UI, and several text helpers. The
 * dialog test captures the StandardDialogs instance from LocalStandardDialogs during setContent,
 * then opens each kind of dialog and checks that its text appears and goes away after its button
 * is clicked.
 */
package ixlavik

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight

import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.ui.widgets.StandardDialogs
import ixlavik.utils.copyName
import ixlavik.utils.simpleStyleTagsToAnnotatedString
import ixlavik.utils.substringIntOrNull
import ixlavik.utils.trimNewlinesFromEnd

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DialogsAndTextTest {
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun standardDialogsShowAndClose() = runComposeUiTest {
        lateinit var dialogs: StandardDialogs
        setContent {
            OffscreenApplicationUi { dialogs = LocalStandardDialogs.current }
        }
        // Both functions take (message, title, focusConfirmButton), so one loop drives them
        // through references that get dialogs as their receiver.
        for (show in listOf(StandardDialogs::showErrorDialog, StandardDialogs::showInfoDialog)) {
            show(dialogs, "Something happened", null, true)
            onNodeWithText("Something happened").assertExists()
            onNodeWithText("Close").performClick()
            onNodeWithText("Something happened").assertDoesNotExist()
        }
        var confirmed = false
        dialogs.showConfirmDialog("Delete it?", "Delete") { confirmed = true }
        // The node found is the confirm button, because the prompt "Delete it?" does not exactly
        // match "Delete". The checks after the click show that the dialog closed and that
        // onConfirm ran.
        onNodeWithText("Delete").performClick()
        onNodeWithText("Delete it?").assertDoesNotExist()
        assertTrue(confirmed)
    }

    @Test
    fun textUtilities() {
        assertEquals("Fit copy 1", copyName("Fit", emptySequence()))
        // copyName continues past the highest existing copy number: with copy 5 taken, it returns
        // copy 6, not copy 3.
        assertEquals("Fit copy 6", copyName("Fit copy 2", sequenceOf("Fit", "Fit copy 5")))

        val text = "<b>Strong</b> and <a href=x>linked</a>".simpleStyleTagsToAnnotatedString()
        assertEquals("Strong and linked", text.text)
        // The bold span covers offsets 0 to 6, which is the word "Strong" once the tags are
        // removed.
        assertEquals(FontWeight.Bold, text.spanStyles.single { it.start == 0 && it.end == 6 }.item.fontWeight)
        assertEquals("a\nb", AnnotatedString("a\nb\n\n").trimNewlinesFromEnd().text)

        // 12 is read from inside a longer string, and a string without digits gives null.
        assertEquals(12, "Hobgoblin x12".substringIntOrNull())
        assertNull("none".substringIntOrNull())
    }
}
