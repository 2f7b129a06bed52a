// Stand-in routing: which stub service answers a request made through the proxy. Not a real service.
package com.velriro.stubs

import java.util.concurrent.CountDownLatch
import okhttp3.mockwebserver.MockResponse

/** The endpoints of one stand-in service; null when the request is not one of its own. */
fun interface Service {
    fun answer(req: Req): MockResponse?
}

object Routes {
    private val services: List<Service> = listOf(Media, NeteaseStub, QqStub, KuwoStub, KugouStub, MiguStub, QianqianStub, BilibiliStub)

    /**
     * Hosts named in `state["down"]` answer 503, as a service in an outage would. The first request whose
     * URL holds the text of a `state["hold <text>"]` key waits until that latch is counted down.
     */
    fun answer(req: Req): MockResponse? {
        val hold = req.standIn.state.keys.firstOrNull { it.startsWith("hold ") && it.removePrefix("hold ") in req.url.toString() }
        hold?.let { (req.standIn.state.remove(it) as? CountDownLatch)?.await() }
        return if (req.host in (req.standIn.state["down"] as? Collection<*>).orEmpty()) MockResponse().setResponseCode(503)
        else services.firstNotNullOfOrNull { it.answer(req) }
    }
}
