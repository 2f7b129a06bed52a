/*
 * Content-type function that always returns null, so all songs share one type.
 */
package com.velriro.ui.discover

internal object SongStripNoContentType : (Any?) -> Any? {
    override fun invoke(song: Any?): Any? = null
}
