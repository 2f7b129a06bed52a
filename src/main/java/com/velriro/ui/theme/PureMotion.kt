package com.velriro.ui.theme

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.spring
import androidx.compose.ui.unit.Dp

/**
 * 공통 spring 모션 사양을 한 곳에 모은다.
 *
 *  - 누름은 dampingRatio를 낮게 두어 '말랑한' 반응을 유지한다.
 *  - 이동은 0.75로 묵직하게 이끈다.
 */
object PureMotion {
    /** 눌림 — 빠르되 충분히 말랑. */
    fun press(): FiniteAnimationSpec<Float> = spring(dampingRatio = 0.55f, stiffness = 380f)

    /** 노브 — 눌림보다 조금 단단한 반응. */
    fun knob(): FiniteAnimationSpec<Float> = spring(dampingRatio = 0.6f, stiffness = 420f)

    /** 이동 — 묵직한 물리 용량. */
    fun move(): FiniteAnimationSpec<Float> = spring(dampingRatio = 0.75f, stiffness = 340f)

    /** move의 Dp 짝. */
    fun moveDp(): FiniteAnimationSpec<Dp> = spring(dampingRatio = 0.75f, stiffness = 340f)

    /**
     * 진입 동작.
     * 0.7 + 중강성으로 가볍게 튕겨 착지해, 묵직한 move보다 경쾌한 등장감을 준다.
     */
    fun appear(): FiniteAnimationSpec<Float> = spring(dampingRatio = 0.7f, stiffness = 300f)

    /** appear와 동일 물성을 쓰기 위한 Dp 짝(moveDp와 같은 방식). */
    fun appearDp(): FiniteAnimationSpec<Dp> = spring(dampingRatio = 0.7f, stiffness = 300f)

    /** 차등 진입 간격(ms). */
    const val STAGGER_MS = 26
}
