package com.solvadex.voiceboard.hw

import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.solvadex.voiceboard.core.Prefs

/**
 * Shared dry-ink recognition logic: turns strokes from an [InkView] into
 * gestures or committed text, talking to the caller through [Host].
 */
class HandwritingController(
    private val ink: InkView,
    private val inline: Boolean,
    private val prefs: Prefs,
    private val host: Host,
) : InkView.Listener {

    /**
     * Everything the controller does to the editor and the UI goes through this interface.
     */
    interface Host {
        fun commit(text: String)
        fun deleteBeforeCursor(chars: Int)
        fun deleteLastWord()
        fun backspace()
        fun space()
        fun lang(): String
        fun preContext(): String
        fun spacePrefix(): String
        /** Candidate chips to show ([active] = highlighted index or -1). */
        fun onCandidates(items: List<String>, active: Int)
        fun onHint(text: String)
        /** Run an editor gesture over [bounds]; [onDone] gets true when the
            editor acted. */
        fun performEditorGesture(
            gesture: EditorGesture,
            bounds: RectF,
            onDone: (Boolean) -> Unit,
        )
    }

    enum class EditorGesture { DELETE, SELECT, JOIN_SPLIT }

    private val main = Handler(Looper.getMainLooper())
    /**
     * Stays true while a recognition or editor gesture is running. flush() waits on it instead of
     * starting a second request.
     */
    private var busy = false
    /**
     * Holds the exact text inserted, separator included. pick() deletes this many chars before
     * committing the replacement.
     */
    private var lastCommit: String? = null
    /**
     * Read when recognition starts and set when that batch's candidates are shown, so pick()
     * applies the same separator rule as commitTop for the batch it picks from.
     */
    private var hadContext = false
    private var candidates: List<InkEngine.Candidate> = emptyList()
    private var lastPrefix = ""

    /**
     * A single instance, so removeCallbacks can cancel whatever is already posted.
     */
    private val flushRunnable = Runnable { flush() }

    /** Passed to the recognizer as its emoji mode. */
    var emojiMode: Boolean = false

    init {
        ink.listener = this
    }

    // --- InkView.Listener ---

    override fun onStrokeStart() = main.removeCallbacks(flushRunnable)

    override fun onStrokeEnd(stroke: InkStroke) {
        // Restart the quiet window on every finished stroke — flushing right
        // after a tap would cut a word in half.
        main.removeCallbacks(flushRunnable)
        // The delay is read from prefs on every stroke, so a changed setting applies from the next
        // stroke on.
        main.postDelayed(flushRunnable, prefs.hwLiftMs.toLong())
    }

    override fun onChipTap(index: Int) = pick(index)

    // --- shared contract ---

    /** Forget the last commit and clear any shown candidates. */
    fun resetLast() {
        lastCommit = null
        if (candidates.isNotEmpty()) {
            candidates = emptyList()
            host.onCandidates(emptyList(), -1)
            ink.clearChips()
        }
    }

    /** Drop a pending auto-recognize. */
    fun cancelPending() = main.removeCallbacks(flushRunnable)

    fun flush() {
        main.removeCallbacks(flushRunnable)
        if (busy) {                                               // previous one still in flight
            // Retries in 100 ms rather than dropping the strokes drawn meanwhile.
            main.postDelayed(flushRunnable, 100)
            return
        }
        // A snapshot, so strokes added during recognition are not in this batch. They remain on
        // the ink and get their own flush.
        val strokes = ArrayList(ink.strokes)
        if (strokes.isEmpty()) return
        // Only a lone stroke is checked for a gesture. Two or more strokes always go to text
        // recognition.
        if (strokes.size == 1) {
            val g = InkGestures.classify(strokes[0], ink.lineUnit())
            if (g != InkGesture.NONE && handleGesture(g, strokes[0])) return
        }
        recognizeText(strokes)
    }

    /** false = behave as text (falls through to recognition). */
    private fun handleGesture(g: InkGesture, stroke: InkStroke): Boolean {
        // In panel mode only scribble and strikes act, as host key actions. CIRCLE and VLINE fall
        // through to text.
        if (!inline) {
            return when (g) {
                InkGesture.SCRIBBLE -> { host.deleteLastWord(); ink.clear(); resetLast(); true }
                InkGesture.STRIKE_LEFT -> { host.backspace(); ink.clear(); resetLast(); true }
                InkGesture.STRIKE_RIGHT -> { host.space(); ink.clear(); resetLast(); true }
                else -> false
            }
        }
        val kind = when (g) {
            InkGesture.SCRIBBLE, InkGesture.STRIKE_LEFT, InkGesture.STRIKE_RIGHT ->
                EditorGesture.DELETE
            InkGesture.CIRCLE -> EditorGesture.SELECT
            InkGesture.VLINE -> EditorGesture.JOIN_SPLIT
            InkGesture.NONE -> return false
        }
        // A negative inset grows the box vertically by 0.4 line units each way. For example, a
        // lineUnit of 50 adds 20 px above and below.
        val b = RectF(stroke.bounds).apply { inset(0f, -ink.lineUnit() * 0.4f) }
        // Set before the call so flushes wait until onDone runs. The method returns true although
        // the outcome arrives later.
        busy = true
        host.performEditorGesture(kind, b) { ok ->
            busy = false
            if (ok) {
                ink.clear()
                resetLast()
            } else {
                // Recognizes all current strokes, including any drawn while the editor was
                // deciding.
                recognizeText(ArrayList(ink.strokes))  // editor did not act: treat as text
            }
        }
        return true
    }

    private fun recognizeText(strokes: List<InkStroke>) {
        if (strokes.isEmpty()) return
        busy = true
        val pre = host.preContext()
        val had = pre.isNotEmpty()
        InkEngine.recognize(
            strokes, host.lang(), pre,
            ink.width.toFloat().coerceAtLeast(1f), ink.height.toFloat().coerceAtLeast(1f),
            prefs.hwEmoji, emojiMode,
            { list ->
                busy = false
                // Taken from this batch's strokes, not the whole view. With no bounds it anchors
                // chips to an empty rect.
                val used = InkView.boundsOf(strokes) ?: RectF()
                // Removes only this batch. Any remaining strokes are flushed again below after
                // another lift delay.
                ink.removeStrokes(strokes)
                // With no candidates the strokes are still removed, and lastCommit and candidates
                // are left unchanged.
                if (list.isEmpty()) host.onHint("не распознано")
                else { hadContext = had; commitTop(list, used) }
                if (ink.strokes.isNotEmpty()) main.postDelayed(flushRunnable, prefs.hwLiftMs.toLong())
            },
            { msg ->
                busy = false
                // On failure the batch is discarded without retry, and no follow-up flush is
                // scheduled.
                host.onHint(msg)
                ink.removeStrokes(strokes)
            },
        )
    }

    /** Separator owed before this candidate: a space when there was context
        and the candidate text starts with whitespace; emoji never take one.
        [commitTop] and [pick] must agree on this. */
    private fun prefixFor(c: InkEngine.Candidate, hadContext: Boolean): String =
        if (!c.emoji && hadContext && c.text.firstOrNull()?.isWhitespace() == true) " " else ""

    /**
     * Requires a non-empty list; the caller checks this before calling.
     */
    private fun commitTop(list: List<InkEngine.Candidate>, inkBounds: RectF) {
        candidates = list
        Log.d("Voiceboard", "ink candidates: ${list.joinToString(" | ") { (if (it.emoji) "e:" else "") + it.text }}")
        val top = list[0]
        lastPrefix = prefixFor(top, hadContext)
        // The candidate text is trimmed and then prefixed. For example, with context " hello "
        // commits as " hello".
        val text = lastPrefix + top.text.trim()
        host.commit(text)
        lastCommit = text
        showCandidates(0, inkBounds)
    }

    private fun showCandidates(active: Int, anchor: RectF?) {
        val items = candidates.map { it.text.trim() }
        host.onCandidates(items, active)
        // Chips are drawn on the ink only in inline mode and only when an anchor is given.
        if (inline && anchor != null) ink.setChips(items, active, anchor)
    }

    /** Re-pick a candidate: swap the committed text for another reading. */
    fun pick(index: Int) {
        Log.d("Voiceboard", "ink pick $index of ${candidates.size}")
        // An out-of-range index is ignored.
        val c = candidates.getOrNull(index) ?: return
        // After resetLast() there is nothing to replace, so the pick is ignored.
        val prev = lastCommit ?: return
        // Assumes the cursor still sits right after the previous commit.
        host.deleteBeforeCursor(prev.length)
        val text = prefixFor(c, hadContext) + c.text.trim()   // same rule as commitTop
        host.commit(text)
        // Candidates are kept, so a later pick can swap again.
        lastCommit = text
        val items = candidates.map { it.text.trim() }
        host.onCandidates(items, index)
        if (inline) ink.clearChips()
    }
}
