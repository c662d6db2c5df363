/*
 * Checks each channel method by calling it through Host against a MockWebServer and comparing the
 * answers Replies collected, in arrival order. JUnit builds a new instance per test, so each test
 * has its own server and Host, and a shut-down server gives the unreachable cases.
 */
package app.plugin

import android.content.Intent
import com.alipay.sdk.app.PayTask
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatxFlutterPluginTest {
    private val server = MockWebServer()
    private val host = Host()

    /**
     * Runs once per instance, so the shared URL names this test's server; server.url() also starts
     * the server.
     */
    init {
        ChatxFlutterPlugin.chatCompletionsUrl = server.url("/v1/chat/completions").toString()
    }

    @After
    fun stop() = server.shutdown()

    @Test
    fun sendRequestPostsRequestDataWithHeadersAndAnswersTheBody() {
        // sendRequest defaults to POST, copies the headers map onto the request and sends
        // requestData as the body; the one answer maps state "1" to the body.
        server.enqueue(MockResponse().setBody("pong"))
        val replies = host.call("sendRequest", "url" to server.url("/echo").toString(),
            "headers" to mapOf("X-Token" to "t1"), "requestData" to """{"q":1}""")

        assertEquals(listOf(mapOf("state" to "1", "data" to "pong")), replies.await())
        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertEquals("t1", request.getHeader("X-Token"))
        assertEquals("""{"q":1}""", request.body.readUtf8())
    }

    @Test
    fun sendRequestWithGetSendsNoBody() {
        server.enqueue(MockResponse().setBody("ok"))
        // With get set to true the request is a GET, and requestData is not sent.
        host.call("sendRequest", "url" to server.url("/").toString(), "requestData" to "{}", "get" to true).await()

        val request = server.takeRequest()
        assertEquals("GET", request.method)
        assertEquals(0L, request.bodySize)
    }

    @Test
    fun sendRequestFailures() {
        val unreachable = server.url("/").toString()
        server.shutdown()
        // A refused connection still answers with success, carrying state "0" and errorCode "400";
        // a missing url fails the call itself with "-2".
        assertEquals(listOf(mapOf("state" to "0", "errorCode" to "400")), host.call("sendRequest", "url" to unreachable).await())
        assertEquals(listOf("error -2"), host.call("sendRequest").await())
    }

    @Test
    fun sendStreamRequestSendsEveryLineAsAnEvent() {
        server.enqueue(MockResponse().setBody("data: a\n\ndata: [DONE]\n"))
        val events = host.listen()

        // Every body line arrives as its own event, the blank separator and [DONE] included, and
        // apiKey goes out as a Bearer token.
        assertEquals(listOf("1"), host.call("sendStreamRequest", "requestData" to """{"stream":true}""", "apiKey" to "k1").await())
        assertEquals(listOf("data: a", "", "data: [DONE]"), events.await(3))
        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertEquals("Bearer k1", request.getHeader("Authorization"))
        assertEquals("""{"stream":true}""", request.body.readUtf8())
    }

    @Test
    fun sendStreamRequestFailures() {
        val events = host.listen()
        server.shutdown()
        // A failed stream shows up on the event sink as "error 400", not in this call's answer; a
        // missing apiKey fails the call itself with "-2".
        host.call("sendStreamRequest", "requestData" to "{}", "apiKey" to "k1")
        assertEquals(listOf("error 400"), events.await())
        assertEquals(listOf("error -2"), host.call("sendStreamRequest", "requestData" to "{}").await())
    }

    @Test
    fun cancelStreamRequestEndsTheStreamInAnError() {
        assertEquals(listOf("error -2"), host.call("cancelStreamRequest").await())

        // At 8 bytes per second, "data: a\n" (exactly 8 bytes) comes at once, and the other 40
        // bytes would take five more seconds, which leaves time to cancel.
        server.enqueue(MockResponse().setBody("data: a\n" + "data: b\n".repeat(5)).throttleBody(8, 1, TimeUnit.SECONDS))
        val events = host.listen()
        host.call("sendStreamRequest", "requestData" to "{}", "apiKey" to "k1")
        assertEquals(listOf("data: a"), events.await())
        // Cancelling answers "1" and ends the stream with "error 500" before any "data: b" line
        // gets through.
        assertEquals(listOf("1"), host.call("cancelStreamRequest").await())
        assertEquals(listOf("data: a", "error 500"), events.await(2))
    }

    @Test
    fun launchUrlStartsAViewOrSendToActivity() {
        val application = shadowOf(host.activity.application)
        // An http URL opens ACTION_VIEW with only FLAG_ACTIVITY_NEW_TASK set, mailto opens
        // ACTION_SENDTO, and a missing url answers "0" as a success.
        assertEquals(listOf("1"), host.call("launchUrl", "url" to "https://example.com/a").await())
        val view = application.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.com/a", view.dataString)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, view.flags)

        assertEquals(listOf("1"), host.call("launchUrl", "url" to "mailto:a@example.com").await())
        assertEquals(Intent.ACTION_SENDTO, application.nextStartedActivity.action)

        assertEquals(listOf("0"), host.call("launchUrl").await())
    }

    @Test
    fun alipayAnswersUnpaidOrMissingArguments() {
        assertEquals(listOf(mapOf("resultCode" to "0", "message" to "orderInfo为空")), host.call("alipay").await())
        // PayTask here answers status "6001", so resultCode is "0" and message is its empty
        // result.
        assertEquals(listOf(mapOf("resultCode" to "0", "message" to "")), host.call("alipay", "orderInfo" to "o1").await())

        host.plugin.onDetachedFromActivity()
        assertEquals(listOf(mapOf("resultCode" to "0", "message" to "activity为空")), host.call("alipay", "orderInfo" to "o1").await())
    }

    @Test
    fun alipayAnswersPaid() {
        val unpaid = PayTask.answer
        // answer is a shared companion var, so finally restores it for the other tests; status
        // "9000" gives resultCode "1", with result as the message.
        PayTask.answer = { mapOf("resultStatus" to "9000", "result" to "paid $it") }
        try {
            assertEquals(listOf(mapOf("resultCode" to "1", "message" to "paid o1")), host.call("alipay", "orderInfo" to "o1").await())
        } finally {
            PayTask.answer = unpaid
        }
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals(listOf("not implemented"), host.call("share").await())
    }
}
