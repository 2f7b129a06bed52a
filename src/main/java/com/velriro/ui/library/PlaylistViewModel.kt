package com.velriro.ui.library

/**
 * Kind keys are compared as strings, so the two values must stay distinct.
 */
const val KIND_FAVORITES = "fav"

const val KIND_HISTORY = "hist"
