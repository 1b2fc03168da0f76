package com.dallevan.app.data.recommend

/**
 * 来源对得分的贡献：来源 id、标题、信号类型与贡献量。
 */
data class Contribution(val id: String, val title: String, val kind: SignalKind, val amount: Double)
