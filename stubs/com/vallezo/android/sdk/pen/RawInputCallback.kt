// Stand-in for the pen SDK's RawInputCallback (the device SDK is not served by any reachable
// registry). Rule: the eight callbacks TouchHelper fires for a raw stroke or erase path.
package com.vallezo.android.sdk.pen

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.pen.data.TouchPointList

interface RawInputCallback {
    fun onBeginRawDrawing(shortcut: Boolean, point: TouchPoint)
    fun onEndRawDrawing(shortcut: Boolean, point: TouchPoint)
    fun onRawDrawingTouchPointMoveReceived(point: TouchPoint)
    fun onRawDrawingTouchPointListReceived(touchPointList: TouchPointList)
    fun onBeginRawErasing(shortcut: Boolean, point: TouchPoint)
    fun onEndRawErasing(shortcut: Boolean, point: TouchPoint)
    fun onRawErasingTouchPointMoveReceived(point: TouchPoint)
    fun onRawErasingTouchPointListReceived(touchPointList: TouchPointList)
}
