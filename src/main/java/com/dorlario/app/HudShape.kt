package com.dorlario.app

enum class HudShape { Arc, Line, Disc }
