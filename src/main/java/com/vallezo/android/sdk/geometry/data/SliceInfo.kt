package com.vallezo.android.sdk.geometry.data

/**
 * One bitmap slice handed to a save, listed in SaveBitmapListResult as saved or failed.
 */
class SliceInfo
