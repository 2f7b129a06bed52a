// Stand-in routing: which stub service answers a request made through the proxy. Not a real service.
package com.velriro.stubs

import okhttp3.mockwebserver.MockResponse

/** The endpoints of one stand-in service; null when the request is not one of its own. */
fun interface Service {
    fun answer(req: Req): MockResponse?
}

object Routes {
    private val services: List<Service> = listOf(Media, NeteaseStub, QqStub, KuwoStub, KugouStub, MiguStub, QianqianStub, BilibiliStub)

    fun answer(req: Req): MockResponse? = services.firstNotNullOfOrNull { it.answer(req) }
}
