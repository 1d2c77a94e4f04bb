// Stand-in for the pen SDK's TouchPointList (the device SDK is not served by any reachable
// registry). Rule: the ordered samples of one stroke or erase path.
package com.vallezo.android.sdk.pen.data

import com.vallezo.android.sdk.data.note.TouchPoint

class TouchPointList(val points: List<TouchPoint>)
