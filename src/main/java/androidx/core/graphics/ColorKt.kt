/*
 * Groups stateless static helpers, each forwarding to one Android framework call: three
 * constructors, one exception constructor, three nullable casts, a dialog getter and a
 * configuration setter. No call order matters, and overloads are told apart by parameter types.
 */
package androidx.core.graphics

import android.app.NotificationChannel
import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.ImageDecoder
import android.media.session.MediaSession
import android.os.Bundle
import android.os.OutcomeReceiver
import android.view.inspector.InspectionCompanion
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

import androidx.activity.ComponentDialog

object `ColorKt$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    @JvmStatic
    fun m(intent: Intent): JobWorkItem {
        return JobWorkItem(intent)
    }

    /**
     * A null argument returns null, while a non-null object of another type throws
     * ClassCastException.
     */
    @JvmStatic
    fun m(`$this`: Any?): ImageDecoder.OnHeaderDecodedListener? {
        return `$this` as ImageDecoder.OnHeaderDecodedListener?
    }

    @JvmStatic
    fun m(context: Context, tag: String, extras: Bundle?): MediaSession {
        return MediaSession(context, tag, extras)
    }

    /**
     * Named apart from the other casts because all three take a single Any? and would otherwise
     * clash.
     */
    @JvmStatic
    fun m_2(`$this`: Any?): OutcomeReceiver<*, *>? {
        return `$this` as OutcomeReceiver<*, *>?
    }

    @JvmStatic
    fun m(): InspectionCompanion.UninitializedPropertyMapException {
        return InspectionCompanion.UninitializedPropertyMapException()
    }

    @JvmStatic
    fun m_3(`$this`: Any?): OnBackInvokedCallback? {
        return `$this` as OnBackInvokedCallback?
    }

    @JvmStatic
    fun m(receiver: ComponentDialog): OnBackInvokedDispatcher {
        return receiver.getOnBackInvokedDispatcher()
    }

    /**
     * Writes the colorMode field on the given Configuration itself and returns nothing.
     */
    @JvmStatic
    fun m(receiver: Configuration, value: Int) {
        receiver.colorMode = value
    }
}
