/*
 * Music sources, each tagged with a lowercase string id.
 */
package com.velriro.model

enum class MusicSourceType(val id: String) {
    LOCAL("local"),
    NETEASE("netease"),
    QQ("qq"),
    KUWO("kuwo"),
    BILIBILI("bilibili"),
    QIANQIAN("qianqian"),
    MIGU("migu"),
    KUGOU("kugou");

    companion object {
        /**
         * Any id that matches no entry yields LOCAL instead of throwing.
         */
        fun fromId(id: String): MusicSourceType =
            entries.firstOrNull { it.id == id } ?: LOCAL
    }
}
