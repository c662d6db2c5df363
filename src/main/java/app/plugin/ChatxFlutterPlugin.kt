/*
 * Bridges Flutter and native Android code. A method channel takes calls to send plain HTTP
 * requests, open URLs, start or cancel a streamed chat POST, and start a payment. An event channel
 * carries the streamed response lines back to Dart. OkHttp runs its callbacks on its own threads,
 * so each callback posts to a main-looper Handler before it touches a Result or the EventSink. The
 * fields context, activity, eventSink and activeCall are shared across calls, and stream lines
 * reach Dart only while a listener is attached.
 */
package app.plugin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import payment.AlipaySdk
import payment.PayResult

/**
 * The constructor context is used until onAttachedToEngine replaces it. This one instance handles
 * methods, stream events and activity lifecycle, so all channels share its fields.
 */
class ChatxFlutterPlugin(activeContext: Context) : MethodChannel.MethodCallHandler, FlutterPlugin, EventChannel.StreamHandler, ActivityAware{
    private var context: Context? = activeContext
    private var activity: Activity? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The application context is not tied to an Activity, so launchUrl works without one.
        // onDetachedFromEngine clears it, and after that launchUrl answers "0".
        context = binding.applicationContext
        // Flutter call natives
        MethodChannel(binding.binaryMessenger, "com.dajiu.chatx/channel").setMethodCallHandler(this)
        // Natives send message to Flutter
        EventChannel(binding.binaryMessenger, "com.dajiu.chatx/events").setStreamHandler(this)
    }

    /**
     * Any exception that escapes a branch, such as a missing "url" hitting !!, is answered as
     * error "-2". Otherwise each branch replies with its own status values through result.success.
     */
    override fun onMethodCall(methodCall: MethodCall, result: MethodChannel.Result) {
        try {
            when (methodCall.method) {
                "sendRequest" -> {
                    // This flag is read only when requestData is non-null, and a missing value
                    // counts as false.
                    val isGet = methodCall.argument<Boolean>("get")
                    // post
                    val requestData = methodCall.argument<String>("requestData")
                    val url = methodCall.argument<String>("url")!!
                    // head
                    val headers = methodCall.argument<Map<String, String>>("headers")
                    // RequestCallback uses this handler so that its reply to the Result is sent
                    // from the main thread.
                    val mHandler = Handler(Looper.getMainLooper())
                    // get请求没有body参数
                    val request = Request.Builder().url(url)
                    headers?.forEach { (k, v) ->
                        request.addHeader(k, v)
                    }
                    // Without requestData no method is set, so OkHttp builds a GET whatever "get"
                    // says. With requestData and get true, the body is dropped.
                    requestData?.let {
                        if(isGet == true){
                            request.get()
                        }else{
                            request.post(requestData.toRequestBody("application/json".toMediaType()))
                        }
                    }
                    // The reply is sent later by RequestCallback, not by this branch.
                    OkHttpClient().newCall(request.build()).enqueue(RequestCallback(mHandler, result))
                }
                "launchUrl" -> {
                    var isOpen = false
                    try {
                        context?.run {
                            methodCall.argument<String>("url")?.run {
                                // A "mailto:" URL uses ACTION_SENDTO and every other URL uses
                                // ACTION_VIEW. FLAG_ACTIVITY_NEW_TASK is needed because the
                                // application context is not an Activity.
                                val intent = if (this.startsWith("mailto:")) Intent(Intent.ACTION_SENDTO, Uri.parse(this)) else Intent(Intent.ACTION_VIEW, Uri.parse(this))
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(intent)
                                isOpen = true
                            }
                        }
                    }catch (e: Exception){ e.printStackTrace() }
                    // The answer is "0" when the context or url is null or when startActivity
                    // threw, because isOpen is set only after the start returns.
                    result.success(if (isOpen) "1" else "0")
                }
                "sendStreamRequest" -> {
                    val requestData = methodCall.argument<String>("requestData")!!
                    val apiKey = methodCall.argument<String>("apiKey")!!
                    val mHandler = Handler(Looper.getMainLooper())
                    activeCall = OkHttpClient.Builder().run {
                        retryOnConnectionFailure(true)
                        // The 3-minute call timeout caps the whole exchange, including the reading
                        // of the stream. The 30-second read timeout applies to each gap between
                        // reads.
                        callTimeout(3, TimeUnit.MINUTES)
                        readTimeout(30, TimeUnit.SECONDS)
                        connectTimeout(30, TimeUnit.SECONDS)
                        writeTimeout(30, TimeUnit.SECONDS)
                        build()
                    }.newCall(
                        Request.Builder().url(chatCompletionsUrl).run {
                            addHeader("Content-Type", "application/json")
                            addHeader("Authorization", "Bearer $apiKey")
                            post(requestData.toRequestBody("application/json".toMediaType()))
                            build()
                        }
                    )
                    // activeCall is replaced on every start, so a cancel reaches only the latest
                    // stream. The "1" below means the call was queued; data arrives only as
                    // events.
                    activeCall.enqueue(StreamCallback(mHandler, this))
                    result.success("1")
                }
                "cancelStreamRequest" -> {
                    // If the call is cancelled before a response, onFailure sends a "400" event.
                    // If it is cancelled while the body is being read, the read throws and a "500"
                    // event is sent.
                    activeCall.cancel()
                    result.success("1")
                }
                "alipay" -> {
                    try {
                        val act: Activity? = activity
                        if (act != null) {
                            val orderInfo = methodCall.argument<String>("orderInfo")
                            if (orderInfo != null) {
                                // Each path below replies exactly once. The success path replies
                                // only from the payment callback.
                                AlipaySdk.pay(act, orderInfo) { payResult: PayResult? ->
                                    if (payResult != null && "9000" == payResult.resultStatus) {
                                        result.success(
                                            mapOf(
                                                "resultCode" to "1",
                                                "message" to payResult.result
                                            )
                                        )
                                    } else {
                                        result.success(
                                            mapOf(
                                                "resultCode" to "0",
                                                "message" to if (payResult != null) payResult.result else "payResult为空"
                                            )
                                        )
                                    }
                                }
                            } else {
                                result.success(mapOf("resultCode" to "0", "message" to "orderInfo为空"))
                            }
                        } else {
                            result.success(mapOf("resultCode" to "0", "message" to "activity为空"))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        result.success(mapOf("resultCode" to "0", "message" to e.message))
                    }
                }
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            result.error("-2", e.message, e)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * This is non-null only between onListen and onCancel. Events produced outside that window are
     * skipped by the ?.run calls.
     */
    private var eventSink: EventChannel.EventSink? = null

    /**
     * The first sendStreamRequest assigns this value.
     */
    private lateinit var activeCall: Call

    companion object { var chatCompletionsUrl = "https://api.openai.com/v1/chat/completions" }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    /**
     * The old activity is kept during a configuration change until
     * onReattachedToActivityForConfigChanges replaces it.
     */
    override fun onDetachedFromActivityForConfigChanges() {}

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    /**
     * Reads the whole body on the OkHttp thread and posts each text line as its own success event.
     * Posts to one Handler run in order, so the lines arrive in order. The HTTP status is not
     * checked, so error bodies are streamed as lines too.
     */
    class StreamCallback(private val handler: Handler, private val plugin: ChatxFlutterPlugin): Callback {
        override fun onFailure(call: Call, e: IOException) { handler.post { reportError(plugin ,e) } }
        override fun onResponse(call: Call, response: Response) {
            try {
                // No path sends an end-of-stream event. Even a null body just returns, so Dart can
                // see completion only through the line content.
                val body = response.body?: return
                body.byteStream().use { stream ->
                    BufferedReader(InputStreamReader(stream)).use { reader ->
                        reader.lineSequence().forEach { line ->
                            handler.post { emitLine(plugin ,line) }
                        }
                    }
                }
            }catch (e: Exception){
                handler.post { emitError(plugin ,e) }
            }
        }
        /**
         * Event codes "400" (transport failure) and "500" (read failure) are set here and are not
         * HTTP status codes.
         */
        private fun reportError(plugin: ChatxFlutterPlugin, e: IOException) {
            plugin.eventSink?.run {
                error("400", e.message, e)
            }
        }
        private fun emitLine(plugin: ChatxFlutterPlugin, line: String) {
            plugin.eventSink?.run {
                success(line)
            }
        }
        private fun emitError(plugin: ChatxFlutterPlugin, e: Exception) {
            plugin.eventSink?.run {
                error("500", e.message, e)
            }
        }
    }

    /**
     * Replies once per request on the main thread. The HTTP status is not checked, so any response
     * whose body reads successfully arrives as state "1".
     */
    class RequestCallback(
        private val handler: Handler, private val result: MethodChannel.Result
    ) : Callback {
        override fun onFailure(call: Call, e: IOException) { handler.post { replyBadRequest(result) } }
        override fun onResponse(call: Call, response: Response) {
            // A null body makes "data" null, because run is called on the null string.
            try { response.body?.string().run { handler.post { result.success(mapOf("state" to "1", "data" to this)) } } }
            catch (e: Exception) { handler.post { replyServerError(result) } }
        }
        private fun replyBadRequest(result: MethodChannel.Result) { result.success(mapOf("state" to "0", "errorCode" to "400")) }
        private fun replyServerError(result: MethodChannel.Result) { result.success(mapOf("state" to "0", "errorCode" to "500")) }
    }
}
