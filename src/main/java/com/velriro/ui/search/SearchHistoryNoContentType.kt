package com.velriro.ui.search

private object SearchHistoryNoContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every history entry gets the same null content type.
     */
    override fun invoke(p1: Any?): Nothing? {
        return null
    }

}
