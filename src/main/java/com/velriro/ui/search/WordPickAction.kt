package com.velriro.ui.search

private class WordPickAction(
    private val onPick: (String) -> Unit,
    private val word: String
) : () -> Unit {
    /**
     * Always passes the word fixed at construction, never a later value.
     */
    override fun invoke() {
        onPick(word)
    }

}
