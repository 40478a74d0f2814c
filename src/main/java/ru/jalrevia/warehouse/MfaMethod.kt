package ru.jalrevia.warehouse

data class MfaMethod(val id: String, val kind: String, val label: String) {
    val sendsCode: Boolean get() = kind in setOf("telegram", "max")
    /**
     * Recovery codes take 6–32 ASCII letters or digits; others exactly six digits.
     */
    fun accepts(code: String): Boolean = when (kind) {
        "recovery" -> code.matches(Regex("^[a-zA-Z0-9]{6,32}$"))
        else -> code.matches(Regex("^[0-9]{6}$"))
    }
}
