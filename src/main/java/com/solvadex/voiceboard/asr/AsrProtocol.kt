package com.solvadex.voiceboard.asr

/** Протокол клиентов ↔ AsrService (Messenger). */
object AsrProtocol {
    // команды client → service (replyTo = client Messenger)
    const val MSG_PREPARE = 1
    const val MSG_START = 2
    const val MSG_STOP = 3       // закрыть поток, дать результат
    const val MSG_CANCEL = 4     // выбросить поток
    /**
     * Here KEY_STREAM carries the VAD flag, not streaming.
     */
    const val MSG_DECODE_WAV = 5 // арг KEY_PATH, KEY_STREAM
    const val MSG_RELEASE = 6    // выгрузить движок

    // события service → client
    const val MSG_STATE = 10     // арг KEY_STATE (STATE_*), KEY_MS
    const val MSG_RESULT = 11    // арг KEY_TEXT, KEY_MS, KEY_PHRASE — итог декода
    const val MSG_ERROR = 12     // арг KEY_TEXT
    const val MSG_LEVEL = 13     // арг KEY_LEVEL
    const val MSG_PARTIAL = 14   // арг KEY_TEXT, KEY_PHRASE — гипотеза по ходу фразы
    const val MSG_DONE = 15      // работа завершена

    const val KEY_TEXT = "text"
    const val KEY_MS = "ms"
    const val KEY_LEVEL = "level"
    const val KEY_PATH = "path"
    const val KEY_LANG = "lang"
    const val KEY_HOTWORDS = "hotwords"
    const val KEY_STREAM = "stream"
    const val KEY_STATE = "state"
    const val KEY_KEEP_MS = "keep_ms"
    /**
     * AsrClient reads an absent phrase as -1.
     */
    const val KEY_PHRASE = "phrase"   // номер фразы

    const val STATE_LOADING = "loading"
    const val STATE_READY = "ready"
    const val STATE_RECORDING = "recording"
    const val STATE_DECODING = "decoding"
    const val STATE_IDLE = "idle"
}
