package one.hns.browser.apps

import android.app.Activity
import android.app.Dialog
import android.net.Uri
import android.util.Log
import android.webkit.WebView

import androidx.appcompat.app.AlertDialog
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.ScriptHandler
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import one.hns.browser.core.apps.HandshakeSurface

import org.json.JSONObject

/**
 * Injects the [HandshakeSurface] provider into pages of installed app
 * origins and moves JSON envelopes between the page and
 * [HandshakeSurface.handle]. The caller's origin comes from the
 * web-message listener, not from the page.
 *
 * Injection is feature-detected through [supported].
 */
class HandshakeBridge(
  private val surface: HandshakeSurface,
  /** The origins of every installed app; read at each [refresh]. */
  private val originsNow: () -> Set<String>,
  private val bg: ExecutorService = Executors.newSingleThreadExecutor(),
) {
  /**
   * Each WebView keeps its document-start script handle so a later refresh or detach can remove
   * exactly that script.
   */
  private val scripts = HashMap<WebView, ScriptHandler>()
  private val attached = HashSet<WebView>()

  /**
   * (Re-)install the provider on [wv] for the CURRENT installed set,
   * replacing whatever was installed before.
   */
  fun refresh(wv: WebView) {
    // Without both features nothing is installed, so the page never sees a provider.
    if (!supported) return
    // Clears any earlier listener and script first, so re-registering the same listener name
    // cannot collide and revoked origins lose access.
    detach(wv)
    val origins = try {
      originsNow()
    } catch (e: Exception) {
      // Unreadable installed set: fail closed — no provider at all.
      Log.w(TAG, "installed apps unreadable — no provider injected: $e")
      return
    }
    if (origins.isEmpty()) return // no installed app -> no provider
    try {
      WebViewCompat.addWebMessageListener(wv, "__wildrootHandshake", origins) {
        view, message, sourceOrigin, isMainFrame, reply ->
        onMessage(view, message, sourceOrigin, isMainFrame, reply)
      }
      // Recorded before the script is added, so a failure there still lets detach clean up the
      // listener.
      attached.add(wv)
      // The shim runs at document start, allow-listed to the same origins.
      scripts[wv] = WebViewCompat.addDocumentStartJavaScript(
        wv, HandshakeSurface.SHIM_JS, origins,
      )
    } catch (e: Exception) {
      Log.w(TAG, "bridge attach failed: $e")
      // A half-installed bridge is torn down rather than left with a listener but no shim.
      detach(wv)
    }
  }

  /** Remove the provider from [wv] entirely. */
  fun detach(wv: WebView) {
    scripts.remove(wv)?.let { runCatching { it.remove() } }
    attached.remove(wv)
    // Each removal is wrapped separately, so detaching a WebView that never attached does not
    // throw.
    if (supported) runCatching { WebViewCompat.removeWebMessageListener(wv, "__wildrootHandshake") }
  }

  private fun onMessage(
    view: WebView,
    message: WebMessageCompat,
    sourceOrigin: Uri,
    isMainFrame: Boolean,
    reply: JavaScriptReplyProxy,
  ) {
    // Only main-frame messages are handled.
    if (!isMainFrame) return
    val raw = runCatching { message.data }.getOrNull() ?: return
    val env = runCatching { JSONObject(raw) }.getOrNull() ?: return
    // May be any JSON value or absent; the page matches replies by it.
    val id = env.opt("id") // echoed through verbatim; never interpreted
    val op = env.optString("op", "")
    val args = env.optJSONObject("args") ?: JSONObject()
    val origin = sourceOrigin.toString().trimEnd('/')
    // Dispatch happens off the WebView's thread; the reply is posted back
    // to it.
    try {
      // execute can throw once the executor is shut down; that message then gets no reply.
      bg.execute {
        val response = try {
          surface.handle(origin, op, args).toJson(id)
        } catch (e: Exception) {
          // A throw here would strand the page's promise: reply with an error.
          HandshakeSurface.Envelope.err(
            "Unavailable",
            "threw: ${e.message ?: e}",
          ).toJson(id)
        }
        // The reply goes through the view's message queue rather than from the background thread.
        view.post {
          try { reply.postMessage(response) } catch (e: Exception) {
            Log.w(TAG, "reply failed: $e")
          }
        }
      }
    } catch (e: Exception) {
      Log.w(TAG, "mediator busy or gone: $e")
    }
  }

  /**
   * Install the host-rendered name-selection UI. [activity] resolves the
   * current Activity. Dismiss / cancel is a decline (null); a missing or
   * finishing Activity is a decline too.
   *
   * The calling thread blocks until the dialog resolves or the timeout
   * passes.
   */
  fun installPicker(activity: () -> Activity?) {
    surface.picker = HandshakeSurface.Picker setPicker@{ model ->
      val act = activity()?.takeUnless { it.isFinishing || it.isDestroyed } ?: return@setPicker null
      val chosen = AtomicReference<String?>(null)
      val dialog = AtomicReference<Dialog?>(null)
      val latch = CountDownLatch(1)
      act.runOnUiThread {
        // Checked again because the Activity may have begun finishing before this ran.
        if (act.isFinishing || act.isDestroyed) {
          latch.countDown()
          return@runOnUiThread
        }
        val labels = model.items.map {
          val main = if (it.isPrimary) "  (main)" else ""
          val granted = if (it.alreadyGranted) "  · already granted" else ""
          "${it.name}$main$granted"
        }.toTypedArray()
        // Updated by row clicks and read only when the positive button is pressed.
        var selected = 0 // the first row starts selected
        try {
          dialog.set(
            AlertDialog.Builder(act)
              .setTitle("${model.appName} asks which name to use")
              .setSingleChoiceItems(labels, selected) { _, which -> selected = which }
              .setPositiveButton("Use this name") { _, _ ->
                chosen.set(model.items.getOrNull(selected)?.name)
              }
              .setNegativeButton(android.R.string.cancel, null)
              .setOnDismissListener { latch.countDown() }
              .show()
          )
        } catch (e: Exception) {
          Log.w(TAG, "picker could not be shown: $e")
          // Without this countdown the caller would wait the full timeout.
          latch.countDown()
        }
      }
      // Unanswered past the timeout is a decline — never a stuck thread.
      if (!latch.await(PICKER_TIMEOUT_MIN, TimeUnit.MINUTES)) {
        Log.w(TAG, "picker unanswered for $PICKER_TIMEOUT_MIN min — treated as a decline")
        // The late dialog is closed so it cannot be answered after the caller has moved on.
        act.runOnUiThread { runCatching { dialog.get()?.dismiss() } }
        return@setPicker null
      }
      // Stays null when the dialog was cancelled or dismissed without the positive button.
      chosen.get()
    }
  }

  companion object {
    private const val TAG = "HnsApps"

    private const val PICKER_TIMEOUT_MIN = 5L

    /** Provider injection needs both the web-message listener and
     * document-start scripts; checked at runtime. */
    val supported: Boolean get() =
      WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) &&
        WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
  }
}
