package ixlavik.utils

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration

/**
 * When the text is empty or only newlines, indexOfLast gives -1, so the result is empty.
 */
fun AnnotatedString.trimNewlinesFromEnd(): AnnotatedString {
    val lastNonNewlineIndex = text.indexOfLast { it != '\n' }
    return subSequence(0, lastNonNewlineIndex + 1)
}

private val ITALIC_STYLE = SpanStyle(fontStyle = FontStyle.Italic)
private val BOLD_STYLE = SpanStyle(fontWeight = FontWeight.Bold)
private val UNDERLINE_STYLE = SpanStyle(textDecoration = TextDecoration.Underline)
/**
 * The lookahead keeps <i>, <b> and <u> and their closing tags. The \b stops longer tags from
 * matching, so <br> is still stripped.
 */
private val TAG_REGEX by lazy {
    """<(?!/?i\b|/?b\b|/?u\b)[^>]*>""".toRegex(RegexOption.IGNORE_CASE)
}

private val TAG_BOUNDARY_REGEX by lazy { "(?=<)|(?<=>)".toRegex() }

fun String.simpleStyleTagsToAnnotatedString(): AnnotatedString {
    val italicStack = ArrayList<Int>(1)
    val boldStack = ArrayList<Int>(1)
    val underlineStack = ArrayList<Int>(1)
    val spanStyles = mutableListOf<AnnotatedString.Range<SpanStyle>>()

    // Strip all tags other than <i>, <b> and <u> (and their closing tags)
    val linksStripped = this.replace(TAG_REGEX, "")

    val builder = StringBuilder()
    // Splitting before '<' and after '>' yields text pieces and bracketed tags, so text that reads like
    // a tag name stays text. Each opening tag pushes the current output length, and its closing tag
    // pops it as the span start.
    for (tag in linksStripped.split(TAG_BOUNDARY_REGEX)) {
        when (tag.removeSurrounding("<", ">").takeIf { it != tag }) {
            "B", "b"-> boldStack += builder.length
            "I", "i"-> italicStack += builder.length
            "U", "u"-> underlineStack += builder.length

            "/B", "/b" -> spanStyles += AnnotatedString.Range(BOLD_STYLE, boldStack.removeLast(), builder.length)
            "/I", "/i" -> spanStyles += AnnotatedString.Range(ITALIC_STYLE, italicStack.removeLast(), builder.length)
            "/U", "/u" -> spanStyles += AnnotatedString.Range(UNDERLINE_STYLE, underlineStack.removeLast(), builder.length)

            else -> builder.append(tag)
        }
    }
    return AnnotatedString(
        builder.toString(),
        spanStyles
    )
}

fun copyName(name: String, allNames: Sequence<String>): String {
    // Example: "Ship copy 2" with "Ship copy 5" in allNames gives "Ship copy 6".
    val baseName = if (name.substringAfterLast(" copy ").toIntOrNull() != null) {
        name.substringBeforeLast(" copy ")
    }
    else {
        name
    }

    val maxCopyNumber = allNames.maxOfOrNull {
        it.substringAfter("$baseName copy ", "0").toIntOrNull() ?: 0
    } ?: 0
    return "$baseName copy ${maxCopyNumber + 1}"
}

/**
 * Returns the first integer in the string, or null if there isn't one
 */
fun String.substringIntOrNull(): Int? {
    val firstDigitIndex = indexOfFirst { it.isDigit() }
    if (firstDigitIndex == -1) return null
    val endIndex = (firstDigitIndex + 1..lastIndex).firstOrNull {
        !this[it].isDigit()
    } ?: length
    // Null if the digit run overflows Int.
    return substring(firstDigitIndex, endIndex).toIntOrNull()
}
