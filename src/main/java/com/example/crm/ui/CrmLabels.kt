/*
 * Maps enum codes for customer status, customer level, opportunity stage and follow-up type to
 * display Labels, and turns ISO timestamps and money amounts into short strings for the UI. Each
 * lookup function reads one private code-to-Label map and falls back to a grey Unknown label. The
 * formatters only slice strings and scale doubles; they do not parse dates.
 */
package com.example.crm.ui

import androidx.compose.ui.graphics.Color
import com.example.crm.ui.theme.BrandEmerald
import com.example.crm.ui.theme.BrandSky
import com.example.crm.ui.theme.TextMuted

private val Unknown = Label("未知", TextMuted)

/**
 * Keys are matched exactly and case-sensitively by the lookup functions below.
 */
private val CUSTOMER_STATUS = mapOf(
    "POTENTIAL" to Label("潜在", Color(0xFF667085)),
    "FOLLOWING" to Label("跟进中", BrandSky),
    "DEAL" to Label("成交", BrandEmerald),
    "LOST" to Label("流失", Color(0xFFD92D20)),
)

private val CUSTOMER_LEVEL = mapOf(
    "KEY" to Label("重点", Color(0xFFF97316)),
    "NORMAL" to Label("普通", BrandSky),
    "LOW" to Label("低优先", Color(0xFF667085)),
)

private val OPPORTUNITY_STAGE = mapOf(
    "LEAD" to Label("线索", Color(0xFF667085)),
    "PROPOSAL" to Label("方案", Color(0xFF6366F1)),
    "NEGOTIATION" to Label("谈判", BrandSky),
    "WON" to Label("赢单", BrandEmerald),
    "LOST" to Label("输单", Color(0xFFD92D20)),
)

private val FOLLOW_UP_TYPE = mapOf(
    "CALL" to Label("电话", BrandSky),
    "VISIT" to Label("拜访", BrandEmerald),
    "WECHAT" to Label("微信", Color(0xFF14B8A6)),
    "MAIL" to Label("邮件", Color(0xFF8B5CF6)),
    "OTHER" to Label("其他", Color(0xFF667085)),
)

/**
 * A blank code yields 未知. Any other unmapped code, such as "ARCHIVED", keeps its own text in the
 * Unknown color.
 */
fun statusLabel(code: String): Label = CUSTOMER_STATUS[code] ?: Unknown.copy(text = code.ifBlank { "未知" })
fun levelLabel(code: String): Label = CUSTOMER_LEVEL[code] ?: Unknown.copy(text = code.ifBlank { "未知" })
fun stageLabel(code: String): Label = OPPORTUNITY_STAGE[code] ?: Unknown.copy(text = code.ifBlank { "未知" })
/**
 * An unmapped follow-up type returns Unknown itself, so the text is 未知 for every unknown code.
 */
fun typeLabel(code: String): Label = FOLLOW_UP_TYPE[code] ?: Unknown

/** 商机阶段的先后顺序。*/
val STAGE_FLOW = listOf("LEAD", "PROPOSAL", "NEGOTIATION", "WON")

val SOURCE_OPTIONS = listOf("线上咨询", "展会", "转介绍", "电话开发", "广告投放", "其他")

// =============================================================================
// 格式化
// =============================================================================

/** 把 ISO 时间转成短文案："2026-07-10T09:30..." -> "07-10 09:30"。*/
fun formatTime(iso: String?): String {
    if (iso.isNullOrBlank()) return "—"
    // Replacing T makes ISO and space-separated input look the same. Then substring(5, 16) takes
    // MM-dd HH:mm, and strings under 16 characters come back whole.
    val clean = iso.replace('T', ' ')
    // yyyy-MM-dd HH:mm
    return if (clean.length >= 16) clean.substring(5, 16) else clean
}

/** 把 ISO 时间转成完整日期时间："2026-07-10 09:30"。*/
fun formatDateTime(iso: String?): String {
    if (iso.isNullOrBlank()) return "—"
    val clean = iso.replace('T', ' ')
    return if (clean.length >= 16) clean.substring(0, 16) else clean
}

/** 取日期部分："2026-07-10"。*/
fun formatDate(iso: String?): String {
    if (iso.isNullOrBlank()) return "—"
    // Cuts at the first T. Input without a T is returned unchanged.
    return iso.substringBefore('T')
}

/** 金额：>=1万 用 万；>=1亿 用 亿；否则三位分隔。*/
fun formatMoney(value: Double): String {
    val sign = if (value < 0) "-" else ""
    val v = kotlin.math.abs(value)
    return sign + when {
        // For example, 123456 becomes 12.3456, which formats as "12.3" and then "12.3万". 50000
        // gives "5.0", which trimZero turns into "5万".
        v >= 1_0000_0000 -> "%.2f".format(v / 1_0000_0000).trimZero() + "亿"
        v >= 1_0000 -> "%.1f".format(v / 1_0000).trimZero() + "万"
        else -> String.format("%,.0f", v)
    }
}

fun formatMoneyShort(value: Double): String = formatMoney(value)

private fun String.trimZero(): String =
    if (endsWith(".0")) dropLast(2) else this
