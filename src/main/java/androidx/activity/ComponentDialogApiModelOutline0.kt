/*
 * Thin top-level wrappers that build framework objects, cast untyped references to framework
 * listener and callback interfaces, and set fields on window and editor parameters. Each function
 * forwards to one framework call, keeps no state and can be called in any order.
 */
package androidx.activity

import android.content.Context
import android.graphics.RenderNode
import android.media.session.MediaSession
import android.os.Bundle
import android.os.LocaleList
import android.view.WindowInsetsAnimationControlListener
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager.AccessibilityServicesStateChangeListener
import android.view.inputmethod.EditorBoundsInfo
import android.view.inputmethod.EditorInfo
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import java.util.Locale

fun createRenderNode(name: String?) = RenderNode(name)

fun createMediaSession(context: Context, tag: String, sessionInfo: Bundle?) =
    MediaSession(context, tag, sessionInfo)

/**
 * The spread operator passes the array's locales as separate varargs.
 */
fun createLocaleList(locales: Array<Locale>) = LocaleList(*locales)

/**
 * Because the target type is nullable, null passes through as null, while a non-null object that
 * does not implement the interface throws ClassCastException; the other cast helpers behave the
 * same way.
 */
fun asWindowInsetsAnimationControlListener(listener: Any?) =
    listener as WindowInsetsAnimationControlListener?

fun asAccessibilityServicesStateChangeListener(listener: Any?) =
    listener as AccessibilityServicesStateChangeListener?

fun createEditorBoundsInfoBuilder() = EditorBoundsInfo.Builder()

fun asOnBackInvokedCallback(callback: Any?) = callback as OnBackInvokedCallback?

fun getBackInvokedDispatcher(componentDialog: ComponentDialog): OnBackInvokedDispatcher =
    componentDialog.getOnBackInvokedDispatcher()

fun setLayoutInDisplayCutoutMode(
    layoutParams: WindowManager.LayoutParams,
    mode: Int
) {
    layoutParams.layoutInDisplayCutoutMode = mode
}

fun setHintLocales(editorInfo: EditorInfo, hintLocales: LocaleList?) {
    editorInfo.hintLocales = hintLocales
}
