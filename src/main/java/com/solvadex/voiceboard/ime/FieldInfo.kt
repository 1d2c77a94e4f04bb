package com.solvadex.voiceboard.ime

import android.text.InputType
import android.view.inputmethod.EditorInfo

/**
 * Что мы знаем о поле ввода из EditorInfo: email ли это, пароль ли и можно ли
 * учиться на вводе.
 */
data class FieldInfo(
    val email: Boolean,
    val password: Boolean,
    /** Не собирать из поля статистику (пароль или режим инкогнито). */
    val noLearn: Boolean,
) {
    /** Учимся, только если поле не email и обучение не запрещено. */
    val learns: Boolean get() = !noLearn && !email

    companion object {
        val NONE = FieldInfo(false, false, false)

        /**
         * A null EditorInfo yields NONE, which treats the field as learnable and not a password.
         */
        fun of(info: EditorInfo?): FieldInfo =
            if (info == null) NONE else of(info.inputType, info.imeOptions, info.hintText)

        fun of(inputType: Int, imeOptions: Int, hint: CharSequence?): FieldInfo {
            val cls = inputType and InputType.TYPE_MASK_CLASS
            val v = inputType and InputType.TYPE_MASK_VARIATION
            val text = cls == InputType.TYPE_CLASS_TEXT

            // `&&` binds tighter than `||`, so number-password fields count even though they are
            // not of the text class.
            val password = text && (v == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                v == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                v == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) ||
                cls == InputType.TYPE_CLASS_NUMBER && v == InputType.TYPE_NUMBER_VARIATION_PASSWORD

            // Обычные и веб-поля без явного типа распознаём как email по подсказке.
            val email = text && (v == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
                v == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS ||
                (v == 0 || v == InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT) &&
                hint != null && EMAIL_HINT.containsMatchIn(hint))

            // `and` binds tighter than `!=`, so this tests the masked flag.
            val incognito = imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING != 0

            return FieldInfo(
                email = email && !password,
                password = password,
                noLearn = password || incognito,
            )
        }

        /**
         * The lookahead keeps "почтальон" from matching, while "E-mail" and "email" both match.
         */
        private val EMAIL_HINT = Regex(
            "(e-?mail|почт(а|ы|у|е|ой)(?!\\p{L})|электронн|correo)",
            RegexOption.IGNORE_CASE,
        )
    }
}
