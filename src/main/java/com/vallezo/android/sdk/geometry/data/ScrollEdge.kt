package com.vallezo.android.sdk.geometry.data

enum class ScrollEdge { LEFT, TOP, RIGHT, BOTTOM }
