/*
 * Registers an Expo module that exposes two Android video views to JavaScript, each with the same
 * events and props and an async reset. Each prop setter and reset passes straight through to the
 * matching method on the view instance, so playback behavior lives in the view classes.
 */
package expo.modules.nativevideo

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class NativeVideoModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("NativeVideo")

        View(NativeVideoView::class) {
            // Only events listed here can be sent from the view to JavaScript.
            Events("onCompletion", "onError", "onReady", "onProgress", "onRecovered")

            Prop("uri") { view: NativeVideoView, uri: String? ->
                view.setUri(uri)
            }

            Prop("muted") { view: NativeVideoView, muted: Boolean ->
                view.setMuted(muted)
            }

            // No clamping happens here, so any volume range rule belongs to setVolume.
            Prop("volume") { view: NativeVideoView, volume: Float ->
                view.setVolume(volume)
            }

            Prop("resizeMode") { view: NativeVideoView, resizeMode: String? ->
                view.setResizeMode(resizeMode)
            }

            // JavaScript receives a promise that settles once view.reset returns.
            AsyncFunction("reset") { view: NativeVideoView ->
                view.reset()
            }
        }

        View(NativeVideoLegacyView::class) {
            // This explicit name lets JavaScript pick this view separately from the one above.
            Name("NativeVideoLegacy")
            Events("onCompletion", "onError", "onReady", "onProgress", "onRecovered")

            Prop("uri") { view: NativeVideoLegacyView, uri: String? ->
                view.setUri(uri)
            }

            Prop("muted") { view: NativeVideoLegacyView, muted: Boolean ->
                view.setMuted(muted)
            }

            Prop("volume") { view: NativeVideoLegacyView, volume: Float ->
                view.setVolume(volume)
            }

            Prop("resizeMode") { view: NativeVideoLegacyView, resizeMode: String? ->
                view.setResizeMode(resizeMode)
            }

            AsyncFunction("reset") { view: NativeVideoLegacyView ->
                view.reset()
            }
        }
    }
}
