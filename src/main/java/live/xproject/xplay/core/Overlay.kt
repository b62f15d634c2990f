package live.xproject.xplay.core

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import kotlinx.serialization.Serializable

/** A message from the app maker laid over the bottom of the app until tapped away; none when the text is blank. */
object Overlay {
    @Serializable private data class Answer(val text: String = "")

    suspend fun init(activity: Activity) {
        val text = runCatching { Maker.json.decodeFromString(Answer.serializer(), Maker.get("overlay")).text }.getOrDefault("")
        if (text.isBlank()) return
        val pad = (16 * activity.resources.displayMetrics.density).toInt()
        val view = TextView(activity).apply {
            this.text = text
            setTextColor(Color.WHITE)
            setBackgroundColor(0xCC000000.toInt())
            setPadding(pad, pad, pad, pad)
            setOnClickListener { (parent as? ViewGroup)?.removeView(this) }
        }
        activity.addContentView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }
}
