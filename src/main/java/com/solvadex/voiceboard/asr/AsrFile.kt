package com.solvadex.voiceboard.asr

/** Файл модели: имя, адрес загрузки и размер в байтах. */
data class AsrFile(val name: String, val url: String, val bytes: Long)
