package com.example.crm.ui

import androidx.compose.ui.graphics.Color

/** 一个状态的展示信息：中文标签 + 标签色 + 标签上的字色。*/
data class Label(val text: String, val color: Color, val onColor: Color = Color.White)
