package com.velriro.ui.theme

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Visual system tokens: the UI's detailed values, kept in one place.
 */
object UiTokens {
    /**
     * shapesFor maps these five radii in order to extraSmall through extraLarge, each multiplied
     * by the corner style's scale.
     */
    val RadiusSmall = 12.dp
    val RadiusMedium = 16.dp
    val RadiusLarge = 20.dp
    val RadiusXLarge = 24.dp
    val RadiusCard = 28.dp

    val SpaceS = 8.dp
    val SpaceM = 12.dp
    val SpaceL = 16.dp
    val SpaceXL = 20.dp
    val SpaceXXL = 24.dp

    // The names most screens use for the same tokens.
    @get:JvmName("spaceSAlias") val spaceS get() = SpaceS
    @get:JvmName("spaceMAlias") val spaceM get() = SpaceM
    @get:JvmName("spaceLAlias") val spaceL get() = SpaceL
    @get:JvmName("radiusMediumAlias") val radiusMedium get() = RadiusMedium
    @get:JvmName("radiusLargeAlias") val radiusLarge get() = RadiusLarge
    @get:JvmName("radiusCardAlias") val radiusCard get() = RadiusCard

    val TitleSize = 22.sp
    val BodySize = 16.sp
    val SubSize = 14.sp
    val CaptionSize = 12.sp

    /** Motion duration tokens. */
    const val MotionShort = 180
    const val MotionStandard = 260
    const val MotionEmphasized = 600
}
