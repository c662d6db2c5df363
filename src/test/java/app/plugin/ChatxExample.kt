/*
 * Drives the plugin end to end against a local chat-completions server, printing rather than
 * checking each channel method's answer and every streamed event. The message, url and order
 * system properties replace the default inputs.
 */
package app.plugin

import chat.ChatCompletionsServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Plays the Flutter host's part against the chat-completions stand-in and calls each channel
 * method as the Dart side would, printing what comes back. Run with -Dtest=ChatxExample.
 */
@RunWith(RobolectricTestRunner::class)
class ChatxExample {
    @Test
    fun run() {
        val server = ChatCompletionsServer()
        // Set before the calls, since sendStreamRequest is given no url of its own.
        ChatxFlutterPlugin.chatCompletionsUrl = server.url
        val message = JSONObject().put("role", "user").put("content", System.getProperty("message", "Hello there"))
        val chat = JSONObject().put("model", "gpt-4o-mini").put("stream", true).put("messages", JSONArray().put(message)).toString()
        val host = Host()
        val events = host.listen()

        println("sendRequest -> " + host.call("sendRequest", "url" to server.url, "requestData" to chat).await())
        println("sendStreamRequest -> " + host.call("sendStreamRequest", "requestData" to chat, "apiKey" to "sk-example").await())
        // await(n) returns all events so far, so the nth sits at index n-1; null there means 10 s
        // passed without it, which ends the loop just as the [DONE] line does.
        var count = 0
        do {
            val event = events.await(++count).getOrNull(count - 1)
            println("event: $event")
        } while (event != null && event != "data: [DONE]")
        println("cancelStreamRequest -> " + host.call("cancelStreamRequest").await())
        println("launchUrl -> " + host.call("launchUrl", "url" to System.getProperty("url", "https://example.com")).await())
        // Robolectric records started activities instead of opening them, so this prints the
        // intent that launchUrl sent.
        println("started: " + shadowOf(host.activity.application).nextStartedActivity?.run { "$action $dataString" })
        println("alipay -> " + host.call("alipay", "orderInfo" to System.getProperty("order", "out_trade_no=1&total_amount=0.01")).await())
        server.stop()
    }
}
