/*
 * Search payload holding two separate nullable track lists.
 */
package com.velriro.source.qianqian

import com.google.gson.annotations.SerializedName

data class QianqianSearchData(
    val typeTrack: List<QianqianTrack>? = null,
    @SerializedName(value = "list", alternate = ["result"])
    val list: List<QianqianTrack>? = null
)
