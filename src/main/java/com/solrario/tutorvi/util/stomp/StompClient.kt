/*
 * Each connect() subscription gets its own Connection. The Connection opens the websocket and
 * sends CONNECT from onOpen. Only when CONNECTED arrives does it publish the socket in the shared
 * socket field and send SUBSCRIBE for the joins made while no socket was published. join() adds to
 * the shared subscriptions map and sends SUBSCRIBE at once if a socket is published. MESSAGE
 * frames are routed to the matching emitter by their subscription header. On close or failure the
 * map is emptied and every join stream completes, so callers must join again after the next
 * OPENED.
 */
package com.solrario.tutorvi.util.stomp

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * STOMP 1.2 over an OkHttp websocket at url. connect() logs in with the user's au_seq and token,
 * and opens the socket again reconnectAfter ms after each loss, until it is disposed. Events
 * arrive on the main thread.
 */
class StompClient(private val client: OkHttpClient, private val reconnectAfter: Long, private val auSeq: Int, private val token: String?) {
    /**
     * Read each time a socket opens, so set it before connect(); a change takes effect on the next
     * reconnect.
     */
    var url = ""

    /** Subscription id to destination and receiver. Cleared when the connection is lost. */
    private val subscriptions = ConcurrentHashMap<String, Pair<String, ObservableEmitter<String>>>()
    /** The socket once the server has answered CONNECTED. */
    @Volatile private var socket: WebSocket? = null

    /**
     * The cancellable is set before open(), so disposing at any point closes the socket and
     * cancels a pending retry.
     */
    fun connect(): Observable<Event> = Observable.create<Event> { emitter ->
        val connection = Connection(emitter)
        emitter.setCancellable { connection.close() }
        connection.open()
    }.observeOn(AndroidSchedulers.mainThread())

    /**
     * Subscribes to destination. Each MESSAGE frame for it is emitted as its raw text: the
     * command line, the headers, a blank line and the body, without the closing NUL.
     */
    fun join(destination: String): Observable<String> = Observable.create { emitter ->
        val id = UUID.randomUUID().toString()
        // Shares its lock with the CONNECTED handler. A join therefore either lands in the map
        // before the resubscribe loop or sees the published socket, and each SUBSCRIBE is sent
        // exactly once.
        synchronized(subscriptions) {
            subscriptions[id] = destination to emitter
            socket?.send(subscribe(id, destination))
        }
        emitter.setCancellable {
            // A null from remove() means loss handling already dropped this entry, so no
            // UNSUBSCRIBE goes to a socket that is gone.
            if (subscriptions.remove(id) != null) socket?.send(frame("UNSUBSCRIBE", "id" to id))
        }
    }

    private fun subscribe(id: String, destination: String) =
        frame("SUBSCRIBE", "id" to id, "destination" to destination, "ack" to "auto")

    private fun frame(command: String, vararg headers: Pair<String, String>) =
        command + "\n" + headers.joinToString("") { "${it.first}:${it.second}\n" } + "\n\u0000"

    private fun endSubscriptions() {
        // Each entry is removed before it completes, so the emitter's cancel handler finds nothing
        // and sends no UNSUBSCRIBE.
        for (id in subscriptions.keys) subscriptions.remove(id)?.second?.onComplete()
    }

    private inner class Connection(private val emitter: ObservableEmitter<Event>) : WebSocketListener() {
        /**
         * Failures since the last CONNECTED, reported as Event.n.
         */
        private var errors = 0
        private var retry: Disposable? = null
        @Volatile private var current: WebSocket? = null

        fun open() {
            // current marks the one socket this Connection owns; callbacks from any other socket
            // are ignored.
            current = client.newWebSocket(Request.Builder().url(url).build(), this)
        }

        @Synchronized fun close() {
            // The pending retry is cancelled first, so reopen() cannot start a new socket after
            // this close.
            retry?.dispose()
            val webSocket = current
            current = null
            socket = null
            endSubscriptions()
            webSocket?.close(1000, null)
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            // heart-beat 0,0 asks for no heart-beats; the token and au_seq travel as extra CONNECT
            // headers.
            webSocket.send(frame("CONNECT", "accept-version" to "1.2", "host" to webSocket.request().url().host(),
                "heart-beat" to "0,0", "Authorization" to "Bearer ${token.orEmpty()}", "au_seq" to auSeq.toString()))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Drops late frames from a socket that has already been lost or closed.
            if (webSocket !== current) return
            // One message may carry several NUL-terminated frames; the empty piece after the last
            // NUL is skipped below.
            for (raw in text.split('\u0000')) {
                // Bare newlines are heart-beats.
                val frame = raw.trimStart('\r', '\n')
                if (frame.isEmpty()) continue
                // Header lines are split at their first ':', so values may contain ':'; for
                // example, "subscription:abc" maps subscription to abc. When a header repeats, the
                // last value is kept.
                val headers = frame.substringBefore("\n\n").lines().drop(1)
                    .map { it.split(':', limit = 2) }.filter { it.size == 2 }.associate { it[0] to it[1] }
                when (frame.substringBefore('\n').trim()) {
                    "CONNECTED" -> {
                        errors = 0
                        synchronized(subscriptions) {
                            socket = webSocket
                            subscriptions.forEach { (id, s) -> webSocket.send(subscribe(id, s.first)) }
                        }
                        emitter.onNext(Event(Event.Type.OPENED))
                    }
                    "MESSAGE" -> headers["subscription"]?.let { subscriptions[it] }?.second?.onNext(frame)
                    "ERROR" -> {
                        // Going through fail() reports ERROR and schedules a retry; the later
                        // onClosing for this socket finds current cleared and reports nothing.
                        webSocket.close(1000, null)
                        fail(webSocket, IllegalStateException(headers["message"] ?: frame))
                    }
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // lose() lets only the first close or failure of each socket emit an event and
            // schedule a retry.
            webSocket.close(1000, null)
            if (lose(webSocket)) emitter.onNext(Event(Event.Type.CLOSED))
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            fail(webSocket, t)
        }

        private fun fail(webSocket: WebSocket, t: Throwable) {
            // The first failure after a CONNECTED reports n = 1.
            if (lose(webSocket)) emitter.onNext(Event(Event.Type.ERROR, t, ++errors))
        }

        /** Forgets webSocket if it is the current one, and plans the next attempt. */
        @Synchronized private fun lose(webSocket: WebSocket): Boolean {
            if (webSocket !== current) return false
            current = null
            socket = null
            endSubscriptions()
            // The retry runs on an io thread after reconnectAfter ms; close() cancels it through
            // this handle.
            retry = Schedulers.io().scheduleDirect({ reopen() }, reconnectAfter, TimeUnit.MILLISECONDS)
            return true
        }

        @Synchronized private fun reopen() {
            // Synchronized with close(), so a retry that races a dispose either opens before
            // close() shuts current, or sees the emitter disposed and does nothing.
            if (!emitter.isDisposed) open()
        }
    }
}
