/*
 * Pairs a comment id with its user's name and numeric id.
 */
package com.velriro.ui.comments

data class ReplyTarget(val commentId: String, val userName: String, val userId: Long)
