package ru.jalrevia.warehouse

// Тестовый сервер берёт свой адрес, остальные варианты ведут на основной сервер.
internal suspend fun resolveBaseUrl(option: ServerOption): String {
    // Exhaustive over ServerOption, so adding an enum value will not compile until it is mapped
    // here.
    return when (option) {
        ServerOption.TEST -> option.url
        ServerOption.AUTO, ServerOption.INTERNET, ServerOption.LOCAL -> "https://warehouse.example"
    }
}
