package ru.jalrevia.warehouse

enum class ServerOption(val title: String, val url: String) {
  TEST("Тестовый сервер · 192.168.10.16:8081", "http://192.168.10.16:8081"),
  /**
   * An empty url leaves the address to be chosen elsewhere.
   */
  AUTO("Автоматически · защищённое подключение", ""),
  INTERNET("Интернет · inventory.example", "https://inventory.example"),
  LOCAL("Устаревшее локальное подключение", ""),
  ;

  companion object {
    /**
     * LOCAL is kept for existing values but never offered for selection.
     */
    fun available(): List<ServerOption> = entries.filterNot { it == LOCAL }
    fun default(): ServerOption = AUTO
  }
}
