/*
 * Attaches ChatxFlutterPlugin to the messenger as the engine would, then calls the handlers it
 * registered, found by channel name, as Dart would. Replies gathers answers and events from any
 * thread.
 */
package app.plugin

import android.app.Activity
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Collections
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Plays the Flutter host's part: starts the plugin as the engine does and calls it as Dart does. */
class Host {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val messenger = BinaryMessenger()
    val plugin = ChatxFlutterPlugin(activity).apply {
        onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(activity.applicationContext, messenger))
        onAttachedToActivity(ActivityPluginBinding(activity))
    }

    fun listen() = Replies().also {
        (messenger.handlers["com.dajiu.chatx/events"] as EventChannel.StreamHandler).onListen(null, it)
    }

    fun call(method: String, vararg arguments: Pair<String, Any?>) = Replies().also {
        (messenger.handlers["com.dajiu.chatx/channel"] as MethodChannel.MethodCallHandler)
            .onMethodCall(MethodCall(method, mapOf(*arguments)), it)
    }
}

/**
 * What a method call answered, or what the event channel sent, in order; an error as "error <code>", and an
 * answer given off the platform thread as "off the main thread".
 */
class Replies : MethodChannel.Result, EventChannel.EventSink {
    /**
     * Synchronized because the plugin answers from worker threads while await reads on the test
     * thread.
     */
    private val got: MutableList<Any?> = Collections.synchronizedList(mutableListOf())

    /**
     * Flutter wants results on the platform thread, so an answer from any other thread is recorded
     * as a marker that fails the test's comparison.
     */
    override fun success(result: Any?) { got += if (Looper.myLooper() == Looper.getMainLooper()) result else "off the main thread" }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { got += "error $errorCode" }
    override fun notImplemented() { got += "not implemented" }

    /** Runs the main looper until count answers have come, or 10 s have passed. */
    fun await(count: Int = 1): List<Any?> {
        val end = System.currentTimeMillis() + 10_000
        while (got.size < count && System.currentTimeMillis() < end) {
            // Robolectric's main looper runs posted tasks only when idled, so without this nothing
            // handed to the main thread would ever arrive.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // Iterating a synchronized list needs its lock, hence the copy taken under it.
        return synchronized(got) { got.toList() }
    }
}
