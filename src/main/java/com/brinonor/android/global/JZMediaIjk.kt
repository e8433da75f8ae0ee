package com.brinonor.android.global

import cn.jzvd.JZMediaSystem
import cn.jzvd.Jzvd

/**
 * The JiaoZi engine LiveActivity plays the room's CDN stream with; it plays through the system
 * MediaPlayer (JZMediaSystem).
 */
class JZMediaIjk(jzvd: Jzvd) : JZMediaSystem(jzvd)
