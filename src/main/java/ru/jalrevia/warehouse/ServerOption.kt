package ru.jalrevia.warehouse

/**
 * The test server's address: the JVM property warehouse.testServer, else the office test server.
 */
internal val testServerUrl: String = System.getProperty("warehouse.testServer") ?: "http://192.168.10.16:8081"

enum class ServerOption(val title: String, val url: String) {
  TEST("Тестовый сервер · ${testServerUrl.substringAfter("://")}", testServerUrl),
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
