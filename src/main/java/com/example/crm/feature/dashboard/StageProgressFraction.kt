/*
 * Gives a stage's count as a Float fraction of maxCount each time the object is invoked as a
 * function.
 */
package com.example.crm.feature.dashboard

import com.example.crm.data.StageCount

internal class StageProgressFraction(
    private val stage: StageCount,
    private val maxCount: Long
) : () -> Float {
    override fun invoke(): Float = stage.count.toFloat() / maxCount
}
