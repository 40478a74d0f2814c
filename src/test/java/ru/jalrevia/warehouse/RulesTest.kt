/*
 * Checks, without a server, the rules the app's jobs rely on. These are WarehouseContracts.canUse
 * and syncPaths over a user JSON, the three outcomes of parseLoginResponse and its caps on expiry,
 * SavedCredentials.isValid, MfaMethod.accepts, SearchMatcher, and the order in which
 * CacheDatabase.searchEquipment ranks hits. Each test builds its JSON inline through the json
 * helper and asserts outcomes, so the assertions read as the rules themselves. Only the cache test
 * needs an Android context, which the Robolectric runner supplies.
 */
package ru.jalrevia.warehouse

import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: permissions, sync paths, the login answer, saved sessions, codes, search. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Keeps the inline JSON literals short; a malformed literal throws from JSONObject and fails
     * the test at once.
     */
    private fun json(text: String) = JSONObject(text)

    @Test fun canUseFollowsEnrollmentOwnerPolicyAdminTabAndRole() {
        // A pending enrollment denies everything, even to an owner.
        assertFalse(WarehouseContracts.canUse(json("""{"mfa_enrollment_required":true,"is_owner":true}"""), "equipment"))
        // An owner passes an enabled role policy, even for the delete action.
        assertTrue(WarehouseContracts.canUse(json("""{"is_owner":true,"role_policy_enabled":true}"""), "equipment", "delete"))
        // With role_policy_enabled, access comes from effective_permissions keys of the form
        // tab.action, so this admin sees serials but not equipment.
        val policy = json("""{"role_policy_enabled":true,"role":"admin","effective_permissions":{"serials.view":true}}""")
        assertTrue(WarehouseContracts.canUse(policy, "serials"))
        assertFalse(WarehouseContracts.canUse(policy, "equipment"))
        // Without a policy an admin ignores tab_permissions, while a user is bound by them. A user
        // may view a tab not listed but not edit it, and a manager may edit.
        assertTrue(WarehouseContracts.canUse(json("""{"role":"admin","tab_permissions":{"vehicles":{"view":false}}}"""), "vehicles"))
        val user = json("""{"role":"user","tab_permissions":{"vehicles":{"view":false}}}""")
        assertFalse(WarehouseContracts.canUse(user, "vehicles"))
        assertTrue(WarehouseContracts.canUse(user, "reports"))
        assertFalse(WarehouseContracts.canUse(user, "reports", "edit"))
        assertTrue(WarehouseContracts.canUse(json("""{"role":"manager"}"""), "reports", "edit"))
    }

    @Test fun syncPathsFollowTabsAndRefuseEnrollment() {
        // A plain user with no restrictions syncs these seven paths.
        assertEquals(
            setOf("/api/v1/equipment", "/api/v1/models", "/api/v1/locations", "/api/v1/custom-fields", "/api/v1/operations", "/api/v1/movements", "/api/v1/technical-reports"),
            WarehouseContracts.syncPaths(json("""{"role":"user"}""")),
        )
        val policy = json("""{"role_policy_enabled":true,"effective_permissions":{"serials.view":true,"objects.view":true}}""")
        // Under a policy, serials.view and objects.view alone give equipment, locations and custom
        // fields; the other paths drop out.
        assertEquals(setOf("/api/v1/equipment", "/api/v1/locations", "/api/v1/custom-fields"), WarehouseContracts.syncPaths(policy))
        // Hides all eight tabs from a user, so nothing is left to sync.
        val none = """{"role":"user","tab_permissions":{${listOf("equipment", "serials", "objects", "vehicles", "reports", "operations", "import", "archive").joinToString(",") { "\"$it\":{\"view\":false}" }}}}"""
        assertEquals(emptySet<String>(), WarehouseContracts.syncPaths(json(none)))
        // A pending enrollment makes syncPaths throw ApiException with status 403 instead of
        // returning an empty set.
        assertEquals(403, assertThrows(ApiException::class.java) { WarehouseContracts.syncPaths(json("""{"mfa_enrollment_required":true}""")) }.status)
    }

    @Test fun loginAnswerGivesSessionChallengeOrEnrollment() {
        // The last argument is the current time in milliseconds. An expires_in of 999999 seconds
        // would pass one day, so the session is capped to end at 1000 + 86_400_000.
        val session = (parseLoginResponse("u", "ivan", json("""{"access_token":"t","expires_in":999999}"""), 1000) as LoginResult.Authenticated).session
        assertEquals(1000 + 86_400_000L, session.expiresAtMillis)
        assertTrue(parseLoginResponse("u", "ivan", json("""{"access_token":"t","expires_in":60,"mfa_enrollment_required":true}""")) is LoginResult.EnrollmentRequired)
        // Each of these is refused with 502: the literal token "null", a zero lifetime, and a
        // token_type of mac.
        listOf("""{"access_token":"null","expires_in":60}""", """{"access_token":"t","expires_in":0}""", """{"access_token":"t","expires_in":60,"token_type":"mac"}""")
            .forEach { assertEquals(502, assertThrows(ApiException::class.java) { parseLoginResponse("u", "ivan", json(it)) }.status) }
        val challenge = (parseLoginResponse("u", "ivan", json("""{"mfa_required":true,"challenge_token":"c","expires_in":600,
            "methods":[{"id":"a","kind":"telegram"},{"id":"a","kind":"max"},{"id":"b","kind":"sms"},{"id":"","kind":"totp"},{"id":"r","kind":"recovery","label":"Коды"}]}"""), 1000) as LoginResult.SecondFactor).challenge
        // Of five methods only two survive. The second method with id a is a duplicate, the sms
        // kind is dropped and the empty id is dropped. A missing label falls back to the kind.
        assertEquals(listOf(MfaMethod("a", "telegram", "telegram"), MfaMethod("r", "recovery", "Коды")), challenge.methods)
        // The server asks for 600 seconds, yet the challenge ends at 1000 + 180_000 = 181_000, so
        // a challenge lives at most three minutes.
        assertEquals(181_000L, challenge.expiresAtMillis)
        // A challenge left with no usable method is refused with 502.
        assertEquals(502, assertThrows(ApiException::class.java) {
            parseLoginResponse("u", "ivan", json("""{"mfa_required":true,"challenge_token":"c","expires_in":60,"methods":[{"id":"b","kind":"sms"}]}"""))
        }.status)
    }

    @Test fun savedSessionIsValidForOneDayUntilExpiryUnlessLoggedOut() {
        // Saved at 1_000 with no expiresAtMillis given; the checks below walk the edges of its
        // one-day window.
        val saved = SavedCredentials("ivan", "", "t", "http://x", savedAtMillis = 1_000)
        // The last valid millisecond is 1_000 + 86_399_999. At exactly one day the session is
        // stale, and a clock earlier than savedAtMillis also fails.
        assertTrue(saved.isValid(1_000 + 86_399_999))
        assertFalse(saved.isValid(1_000 + 86_400_000))
        assertFalse(saved.isValid(999))
        // An explicit expiry ends validity at that very instant, and logout or a blank token ends
        // it at once.
        assertFalse(saved.copy(expiresAtMillis = 5_000).isValid(5_000))
        assertFalse(saved.copy(loggedOut = true).isValid(2_000))
        assertFalse(saved.copy(token = " ").isValid(2_000))
    }

    @Test fun codesAreSixDigitsOrRecoveryWords() {
        val telegram = MfaMethod("a", "telegram", "Telegram")
        // A six-digit method keeps a leading zero, so codes are checked as text. Five digits,
        // seven digits or a letter fail.
        assertTrue(telegram.accepts("012345"))
        assertFalse(telegram.accepts("01234a") || telegram.accepts("12345") || telegram.accepts("1234567"))
        val recovery = MfaMethod("r", "recovery", "Коды")
        // Recovery codes take 6 to 32 letters or digits; 5 characters, 33 characters or a hyphen
        // fail.
        assertTrue(recovery.accepts("abc123") && recovery.accepts("A".repeat(32)))
        assertFalse(recovery.accepts("abc12") || recovery.accepts("A".repeat(33)) || recovery.accepts("abc-123"))
    }

    @Test fun searchMatchesLayoutsLookAlikesAndTypos() {
        // The query is trimmed, and a variant typed with the same keys on the other keyboard
        // layout is added.
        assertEquals(listOf("ыт", "sn"), SearchMatcher.variants(" ыт "))
        // A query mixing layouts still finds the Latin serial. Case is ignored and a null field is
        // skipped.
        assertTrue(SearchMatcher.matches("ыт-сrs", "SN-CRS-0001"))
        assertTrue(SearchMatcher.matches("КАМЕРА", null, "Камера Hikvision"))
        // Two swapped letters still match, while unrelated letters do not.
        assertTrue(SearchMatcher.matches("hikvisoin", "Камера Hikvision"))
        assertFalse(SearchMatcher.matches("zzz", "Камера Hikvision"))
        // The score is 1.0 for the same text in any case and 0.0 for nothing in common.
        assertEquals(1.0, SearchMatcher.score("sn-crs-0001", "SN-CRS-0001"), 0.0)
        assertEquals(0.0, SearchMatcher.score("xyz", "SN-CRS-0001"), 0.0)
    }

    @Test fun cacheSearchTakesExactIdentifierThenSubstringThenFuzzy() {
        // A real SQLite store under Robolectric. replace fills scope s with two rows, and put adds
        // e3 under another scope that searches of s must not see.
        val cache = CacheDatabase(ApplicationProvider.getApplicationContext())
        cache.replace("s", "equipment", listOf(
            json("""{"id":"e1","serial_number":"SN-100","inventory_number":"INV-7"}"""),
            json("""{"id":"e2","serial_number":"SN-1000","inventory_number":"INV-8"}"""),
        ))
        cache.put("other", "equipment", json("""{"id":"e3","serial_number":"SN-100"}"""))
        // An exact identifier wins alone: sn-100, trimmed and in any case, returns e1 only, though
        // SN-1000 also contains it.
        assertEquals(listOf("e1"), cache.searchEquipment("s", " sn-100 ").map { it.getString("id") })
        // With no exact hit, substring search returns both rows in list order.
        assertEquals(listOf("e1", "e2"), cache.searchEquipment("s", "SN-10").map { it.getString("id") })
        assertEquals(listOf("e2"), cache.searchEquipment("s", "INV-8").map { it.getString("id") })
        // A typo in the inventory number still ranks e2 first through the fuzzy match.
        assertEquals("e2", cache.searchEquipment("s", "IVN-8").first().getString("id"))
    }
}
