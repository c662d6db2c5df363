// Stand-in for the remote chat-completions service, which can't be had here: a small server on
// 127.0.0.1 that streams the request's last message back, word by word, as server-sent events.
package chat

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class ChatCompletionsServer(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url = "http://127.0.0.1:${server.address.port}/v1/chat/completions"

    init {
        // Answers any request with 200 and an echo of its last message, never checking the
        // Authorization key, which the real service requires.
        server.createContext("/v1/chat/completions") { exchange ->
            val request = JSONObject(exchange.requestBody.readBytes().decodeToString())
            val messages = request.getJSONArray("messages")
            val content = messages.getJSONObject(messages.length() - 1).getString("content")
            exchange.responseHeaders.add("Content-Type", "text/event-stream")
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.bufferedWriter().use { out ->
                Regex("""\s*\S+""").findAll(content).forEach { word ->
                    val delta = JSONObject().put("role", "assistant").put("content", word.value)
                    val choice = JSONObject().put("index", 0).put("delta", delta)
                    val chunk = JSONObject().put("model", request.optString("model")).put("choices", JSONArray().put(choice))
                    out.write("data: $chunk\n\n")
                    out.flush()
                }
                out.write("data: [DONE]\n\n")
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
