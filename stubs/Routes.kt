// Stand-in routing: which stub service answers a request made through the proxy. Not a real service.
package com.velriro.stubs

import okhttp3.mockwebserver.MockResponse

/** The endpoints of one stand-in service; null when the request is not one of its own. */
fun interface Service {
    fun answer(req: Req): MockResponse?
}

object Routes {
    private val services: List<Service> = listOf(Media, NeteaseStub, QqStub, KuwoStub, KugouStub, MiguStub, QianqianStub, BilibiliStub)

    /** Hosts named in `state["down"]` answer 503, as a service in an outage would. */
    fun answer(req: Req): MockResponse? =
        if (req.host in (req.standIn.state["down"] as? Collection<*>).orEmpty()) MockResponse().setResponseCode(503)
        else services.firstNotNullOfOrNull { it.answer(req) }
}
