/*
 * Describes the downloadable speech-recognition models. Each spec lists its model files with their
 * expected byte sizes, a license line and a test recording, and derives the total size and the
 * encoder, decoder and joiner file names. The companion holds the two built-in specs and lookups
 * by language and by id.
 */
package com.solvadex.voiceboard.asr

/**
 * Описание локальной модели распознавания: файлы для загрузки, лицензия и тестовая запись.
 */
data class AsrSpec(
    val id: String,
    val title: String,
    val langs: List<String>,
    val files: List<AsrFile>,
    val license: String,
    val testWav: AsrFile,
) {
    /**
     * Sums only the model files and leaves out testWav; for RU, 224,570,820 + 4,600,132 +
     * 2,712,896 + 13,354 = 231,897,202 bytes.
     */
    val totalBytes: Long get() = files.sumOf { it.bytes }
    /**
     * Matches by name prefix, so "encoder.int8.onnx" qualifies; first throws
     * NoSuchElementException if no file has the prefix, and the same holds for decoder and joiner.
     */
    val encoder: String get() = files.first { it.name.startsWith("encoder") }.name
    val decoder: String get() = files.first { it.name.startsWith("decoder") }.name
    val joiner: String get() = files.first { it.name.startsWith("joiner") }.name

    companion object {
        /** Ожидаемый текст распознавания тестовой записи. */
        const val TEST_WAV_EXPECTED = "ничьих не требуя похвал счастлив уж я надеждой сладкой"

        /**
         * Base address that each file URL below appends its relative path to.
         */
        private const val GIGA = "https://huggingface.co/csukuangfj/sherpa-onnx-nemo-transducer-punct-giga-am-v3-russian-2025-12-16/resolve/main"
        private const val PARA = "https://huggingface.co/csukuangfj/sherpa-onnx-nemo-parakeet-tdt-0.6b-v3-int8/resolve/main"

        val RU = AsrSpec(
            id = "", title = "Русский — Sber GigaAM v3", langs = listOf(""),
            files = listOf(
                AsrFile("encoder.int8.onnx", "$GIGA/encoder.int8.onnx", 224_570_820L),
                AsrFile("decoder.onnx", "$GIGA/decoder.onnx", 4_600_132L),
                AsrFile("joiner.onnx", "$GIGA/joiner.onnx", 2_712_896L),
                AsrFile("tokens.txt", "$GIGA/tokens.txt", 13_354L),
            ),
            license = "MIT (salute-developers/GigaAM)",
            testWav = AsrFile("example.wav", "$GIGA/test_wavs/example.wav", 361_324L),
        )

        val MULTI = AsrSpec(
            id = "parakeet-tdt-v3", title = "Английский / португальский / испанский — NVIDIA Parakeet v3",
            langs = listOf("", "", ""),
            files = listOf(
                AsrFile("encoder.int8.onnx", "$PARA/encoder.int8.onnx", 652_184_281L),
                AsrFile("decoder.int8.onnx", "$PARA/decoder.int8.onnx", 11_845_275L),
                AsrFile("joiner.int8.onnx", "$PARA/joiner.int8.onnx", 6_355_277L),
                AsrFile("tokens.txt", "$PARA/tokens.txt", 93_939L),
            ),
            license = "CC-BY-4.0 (NVIDIA)",
            testWav = AsrFile("en.wav", "$PARA/test_wavs/en.wav", 243_244L),
        )

        val all = listOf(RU, MULTI)
        /**
         * Exactly one language code selects RU; every other code, unknown ones included, falls
         * back to MULTI.
         */
        fun forLang(lang: String) = if (lang == "") RU else MULTI
        /**
         * Returns null when no spec carries the id; if ids repeat, the earlier entry in all wins.
         */
        fun byId(id: String) = all.firstOrNull { it.id == id }
    }
}
