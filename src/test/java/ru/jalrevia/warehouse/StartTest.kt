package ru.jalrevia.warehouse

import org.junit.Test

class StartTest : AppTest() {
    @Test fun withoutSessionLoginThenHomeAfterSignIn() {
        signIn()
        await("Найти оборудование")
    }
}
