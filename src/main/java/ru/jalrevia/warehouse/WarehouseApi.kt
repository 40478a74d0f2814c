/*
 * Wraps the server's REST endpoints as suspend functions that build JSON bodies and decode the
 * answers. Every public call goes through the private helpers. get and send parse a JSONObject
 * from request. request takes the base URL and token from a Session and sends any JSON body as
 * UTF-8 text. upload reads a content Uri into bytes. All of them end in call, which runs one
 * HttpURLConnection on Dispatchers.IO. Login and MFA calls pass a null token because no session
 * exists yet, and equipment and vehicle edits add an If-Match tag from
 * WarehouseContracts.entityTag.
 */
package ru.jalrevia.warehouse

import android.content.ContentResolver
import android.net.Uri
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's HTTP client: JSON in and out, the session's token as Bearer. A non-2xx answer throws
 * ApiException; an IOException (no connection) passes through to the caller.
 */
class WarehouseApi {
    /**
     * The package-qualified name is required: inside the class an unqualified
     * resolveBaseUrl(option) resolves to this member first and would call itself forever.
     */
    suspend fun resolveBaseUrl(option: ServerOption): String = ru.jalrevia.warehouse.resolveBaseUrl(option)

    /**
     * Sends no token, since there is no session yet; parseLoginResponse receives the base URL and
     * username along with the parsed answer body.
     */
    suspend fun login(baseUrl: String, username: String, password: String): LoginResult =
        parseLoginResponse(baseUrl, username, JSONObject(request(baseUrl, null, "POST", "/api/v1/auth/login", JSONObject().put("username", username).put("password", password))))

    /**
     * Returns the server's "message" field, or an empty string when the answer has none, because
     * optString yields "" for a missing key.
     */
    suspend fun sendLoginCode(challenge: MfaChallenge, method: MfaMethod): String =
        JSONObject(request(challenge.baseUrl, null, "POST", "/api/v1/auth/mfa/send", JSONObject().put("challenge_token", challenge.token).put("method_id", method.id))).optString("message")

    /**
     * The challenge supplies the base URL, username and challenge token, so the answer is parsed
     * exactly as a password login's would be.
     */
    suspend fun verifyLoginCode(challenge: MfaChallenge, method: MfaMethod, code: String): LoginResult =
        parseLoginResponse(challenge.baseUrl, challenge.username, JSONObject(request(challenge.baseUrl, null, "POST", "/api/v1/auth/mfa/verify", JSONObject().put("challenge_token", challenge.token).put("method_id", method.id).put("code", code))))

    suspend fun getProfile(session: Session): JSONObject = get(session, "/api/v1/auth/me")

    /**
     * The profile is fetched first because WarehouseContracts.syncPaths derives the list of paths
     * from it. Inside coroutineScope, this is the CoroutineScope, so this@WarehouseApi is needed
     * to pass the client itself.
     */
    suspend fun sync(session: Session): SyncBundle = coroutineScope {
        val profile = getProfile(session)
        fetchSyncBundle(this@WarehouseApi, profile, WarehouseContracts.syncPaths(profile), session)
    }

    /** The server answers every list with a JSON array. */
    suspend fun getList(session: Session, path: String): List<JSONObject> = JSONArray(request(session, "GET", path)).let { array ->
        (0 until array.length()).map { array.getJSONObject(it) }
    }

    /**
     * The query is form-encoded, so spaces, '&' and Cyrillic cannot break the query string: "EQ
     * 1&2" becomes "EQ+1%262".
     */
    suspend fun searchEquipment(session: Session, query: String): List<JSONObject> = getList(session, "/api/v1/equipment/search?q=${encode(query)}")

    suspend fun getEquipment(session: Session, id: String): JSONObject = get(session, "/api/v1/equipment/$id")

    /**
     * Only serial_number is sent. The If-Match header ties the change to the equipment's version
     * as the caller last saw it; a null tag means call sends no If-Match at all.
     */
    suspend fun updateSerial(session: Session, id: String, serial: String, version: Long?): JSONObject =
        send(session, "PUT", "/api/v1/equipment/$id", JSONObject().put("serial_number", serial), WarehouseContracts.entityTag("equipment", id, version))

    /**
     * JSONObject.NULL keeps expected_destination_location_id in the body as an explicit null,
     * because org.json's put with a plain null removes the key. Sender and tracking are trimmed,
     * so "  " goes out as "".
     */
    suspend fun move(session: Session, equipmentId: String, locationId: String, reason: String, expectedDestinationId: String? = null, sender: String = "", tracking: String = ""): JSONObject =
        send(session, "POST", "/api/v1/movements", JSONObject().put("equipment_id", equipmentId).put("to_location_id", locationId).put("reason", reason)
            .put("expected_destination_location_id", expectedDestinationId ?: JSONObject.NULL).put("sender_name", sender.trim()).put("tracking_number", tracking.trim()))

    /**
     * The answer body is read and dropped; only a non-2xx status matters, and it surfaces as
     * ApiException from call.
     */
    suspend fun cancelMovement(session: Session, movementId: String) {
        request(session, "POST", "/api/v1/movements/$movementId/cancel")
    }

    suspend fun pendingDeliveries(session: Session): List<JSONObject> = getList(session, "/api/v1/movements/pending")

    /**
     * The delivering location and reason travel in the body, and the movement id travels in the
     * path.
     */
    suspend fun deliver(session: Session, movementId: String, destinationId: String, reason: String) {
        request(session, "POST", "/api/v1/movements/$movementId/deliver", JSONObject().put("location_id", destinationId).put("reason", reason))
    }

    /**
     * The payload is passed through unchanged, so the caller builds every field of the transit
     * body.
     */
    suspend fun updateTransit(session: Session, movementId: String, payload: JSONObject) {
        request(session, "PUT", "/api/v1/movements/$movementId/transit", payload)
    }

    suspend fun cancelTransit(session: Session, movementId: String, reason: String) {
        request(session, "POST", "/api/v1/movements/$movementId/cancel-transit", JSONObject().put("reason", reason))
    }

    /**
     * Quantity and the two number lists are sent independently of each other; items in
     * EquipmentTest passes serials.size, and receipt below passes 1.
     */
    suspend fun createReceipt(session: Session, modelId: String, locationId: String, quantity: Int, serials: List<String>, inventories: List<String>, comment: String) {
        request(session, "POST", "/api/v1/operations/receipt", JSONObject().put("model_id", modelId).put("location_id", locationId).put("quantity", quantity)
            .put("serial_numbers", JSONArray(serials)).put("inventory_numbers", JSONArray(inventories)).put("comment", comment))
    }

    /**
     * Receives a single item. A blank serial or inventory number is filtered out, so "" or "  "
     * sends an empty array rather than [""].
     */
    suspend fun receipt(session: Session, modelId: String, locationId: String, comment: String, serial: String, inventory: String) =
        createReceipt(session, modelId, locationId, 1, listOf(serial).filter(String::isNotBlank), listOf(inventory).filter(String::isNotBlank), comment)

    suspend fun addPlanned(session: Session, modelId: String, locationId: String, comment: String) {
        request(session, "POST", "/api/v1/operations/planned", JSONObject().put("model_id", modelId).put("location_id", locationId).put("comment", comment))
    }

    suspend fun writeOff(session: Session, equipmentIds: List<String>, reason: String) {
        request(session, "POST", "/api/v1/operations/write-off", JSONObject().put("equipment_ids", JSONArray(equipmentIds)).put("reason", reason))
    }

    /**
     * Wraps the single id in a one-element list for the batch endpoint.
     */
    suspend fun writeOff(session: Session, equipmentId: String, reason: String) = writeOff(session, listOf(equipmentId), reason)

    suspend fun inventory(session: Session, locationId: String, modelId: String, presentIds: List<String>, date: String, comment: String) {
        request(session, "POST", "/api/v1/operations/inventory", JSONObject().put("location_id", locationId).put("model_id", modelId)
            .put("present_equipment_ids", JSONArray(presentIds)).put("inventory_date", date).put("comment", comment))
    }

    suspend fun getEquipmentPhotos(session: Session, equipmentId: String): List<JSONObject> = getList(session, "/api/v1/equipment/$equipmentId/photos")

    /** Returns the new photo's id. */
    suspend fun uploadPhoto(session: Session, equipmentId: String, uri: Uri, resolver: ContentResolver): String =
        JSONObject(upload(session, "/api/v1/equipment/$equipmentId/photos", uri, resolver, null)).getString("id")

    /**
     * Calls call directly because the answer is raw image bytes, which request would decode as
     * UTF-8 text. The flag goes into the query as "true" or "false".
     */
    suspend fun getPhotoBytes(session: Session, photoId: String, thumbnail: Boolean): ByteArray =
        call(session.baseUrl, session.token, "GET", "/api/v1/photos/$photoId/content?thumbnail=$thumbnail", null, null, null)

    suspend fun deletePhoto(session: Session, photoId: String) {
        request(session, "DELETE", "/api/v1/photos/$photoId")
    }

    /**
     * Rebuilding the payload from its own text makes a new object, so adding location_id leaves
     * the caller's JSONObject unchanged.
     */
    suspend fun createReport(session: Session, locationId: String, payload: JSONObject): JSONObject =
        send(session, "POST", "/api/v1/technical-reports", JSONObject(payload.toString()).put("location_id", locationId))

    suspend fun getReport(session: Session, reportId: String): JSONObject = get(session, "/api/v1/technical-reports/$reportId")

    /**
     * The path already holds "?caption=…", so upload appends the file name with '&'. The answer
     * body is ignored.
     */
    suspend fun uploadReportPhoto(session: Session, reportId: String, uri: Uri, resolver: ContentResolver, caption: String) {
        upload(session, "/api/v1/technical-reports/$reportId/photos?caption=${encode(caption)}", uri, resolver, null)
    }

    /**
     * With no body, call leaves doOutput off and sets no Content-Type.
     */
    suspend fun finalizeReport(session: Session, reportId: String): JSONObject = send(session, "POST", "/api/v1/technical-reports/$reportId/finalize")

    /**
     * getInt and getString throw JSONException when the field is absent, which is not an
     * ApiException. A missing size_bytes becomes 0 through optLong.
     */
    suspend fun getAppUpdate(session: Session, channel: String): AppUpdateInfo = get(session, "/api/v1/app-updates/latest?channel=${encode(channel)}").let {
        AppUpdateInfo(it.getInt("version_code"), it.getString("version_name"), it.getString("download_url"), it.optLong("size_bytes"))
    }

    /**
     * An empty search is still sent, as "search=".
     */
    suspend fun listTransferActs(session: Session, search: String): List<JSONObject> = getList(session, "/api/v1/transfer-acts?search=${encode(search)}")

    /**
     * Sends "{}" as the body, so the request carries a JSON Content-Type even with no fields.
     */
    suspend fun createTransferAct(session: Session): JSONObject = send(session, "POST", "/api/v1/transfer-acts", JSONObject())

    /**
     * Null destination or data go out as explicit JSON nulls, so both keys are always present in
     * the body.
     */
    suspend fun updateTransferAct(session: Session, id: String, action: String, destination: String?, data: JSONObject?): JSONObject =
        send(session, "PUT", "/api/v1/transfer-acts/$id", JSONObject().put("action", action).put("destination_location_id", destination ?: JSONObject.NULL).put("data", data ?: JSONObject.NULL))

    suspend fun finalizeTransferAct(session: Session, id: String): JSONObject = send(session, "POST", "/api/v1/transfer-acts/$id/finalize")

    suspend fun archiveTransferAct(session: Session, id: String, archived: Boolean): JSONObject =
        send(session, "POST", "/api/v1/transfer-acts/$id/archive", JSONObject().put("archived", archived))

    suspend fun deleteTransferAct(session: Session, id: String) {
        request(session, "DELETE", "/api/v1/transfer-acts/$id")
    }

    /** DOCX bytes of the act; preview renders a draft. */
    suspend fun transferActDocument(session: Session, id: String, preview: Boolean): ByteArray =
        call(session.baseUrl, session.token, "GET", "/api/v1/transfer-acts/$id/document?preview=$preview", null, null, null)

    suspend fun listVehicles(session: Session): List<JSONObject> = getList(session, "/api/v1/vehicles")

    suspend fun getVehicle(session: Session, id: String): JSONObject = get(session, "/api/v1/vehicles/$id")

    /** A null id creates the vehicle; otherwise the change carries the vehicle's version. */
    suspend fun saveVehicle(session: Session, id: String?, payload: JSONObject, version: Long?): JSONObject =
        if (id.isNullOrBlank()) send(session, "POST", "/api/v1/vehicles", payload)
        else send(session, "PUT", "/api/v1/vehicles/$id", payload, WarehouseContracts.entityTag("vehicle", id, version))

    suspend fun deleteVehicle(session: Session, id: String) {
        request(session, "DELETE", "/api/v1/vehicles/$id")
    }

    /**
     * Maintenance, photo and record changes use the same entityTag("vehicle", id, version) as
     * saveVehicle, so each is checked against the same vehicle version.
     */
    suspend fun updateVehicleMaintenance(session: Session, id: String, data: JSONObject, version: Long?): JSONObject =
        send(session, "PUT", "/api/v1/vehicles/$id/maintenance", data, WarehouseContracts.entityTag("vehicle", id, version))

    /**
     * Unlike uploadPhoto, this returns the whole parsed answer instead of reading an id field.
     */
    suspend fun uploadVehiclePhoto(session: Session, id: String, uri: Uri, resolver: ContentResolver, version: Long?): JSONObject =
        JSONObject(upload(session, "/api/v1/vehicles/$id/photo", uri, resolver, WarehouseContracts.entityTag("vehicle", id, version)))

    suspend fun addVehicleRecord(session: Session, id: String, record: JSONObject, version: Long?): JSONObject =
        send(session, "POST", "/api/v1/vehicles/$id/records", record, WarehouseContracts.entityTag("vehicle", id, version))

    /**
     * A DELETE request with no body but with an If-Match header; the answer is parsed as an
     * object, so an empty 2xx body would throw JSONException.
     */
    suspend fun deleteVehicleRecord(session: Session, id: String, recordId: String, version: Long?): JSONObject =
        send(session, "DELETE", "/api/v1/vehicles/$id/records/$recordId", null, WarehouseContracts.entityTag("vehicle", id, version))

    /** PDF bytes of one vehicle record. */
    suspend fun vehicleRecordDocument(session: Session, id: String, recordId: String): ByteArray =
        call(session.baseUrl, session.token, "GET", "/api/v1/vehicles/$id/records/$recordId/document", null, null, null)

    /**
     * The answer must be a JSON object. An empty 2xx body makes JSONObject("") throw
     * JSONException.
     */
    private suspend fun get(session: Session, path: String): JSONObject = JSONObject(request(session, "GET", path))

    private suspend fun send(session: Session, method: String, path: String, body: JSONObject? = null, ifMatch: String? = null): JSONObject =
        JSONObject(request(session, method, path, body, ifMatch))

    private suspend fun request(session: Session, method: String, path: String, body: JSONObject? = null, ifMatch: String? = null): String =
        request(session.baseUrl, session.token, method, path, body, ifMatch)

    /**
     * The JSON Content-Type is always passed, but call only sets it when a body exists. The answer
     * bytes are decoded as UTF-8.
     */
    private suspend fun request(baseUrl: String, token: String?, method: String, path: String, body: JSONObject? = null, ifMatch: String? = null): String =
        String(call(baseUrl, token, method, path, body?.toString()?.toByteArray(), "application/json; charset=utf-8", ifMatch), Charsets.UTF_8)

    /** Sends the Uri's bytes as the body; the file name goes in the query. */
    private suspend fun upload(session: Session, path: String, uri: Uri, resolver: ContentResolver, ifMatch: String?): String {
        // openInputStream returning null becomes FileNotFoundException naming the Uri. The whole
        // file is read into memory before sending.
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: throw FileNotFoundException(uri.toString())
        val name = uri.lastPathSegment?.substringAfterLast('/').orEmpty().ifBlank { "photo.jpg" }
        // Appends with '&' to a path that already has a query, and with '?' otherwise.
        val separator = if ('?' in path) '&' else '?'
        // The resolver's MIME type becomes the Content-Type; when it is unknown, image/jpeg is
        // used.
        return String(call(session.baseUrl, session.token, "POST", "$path${separator}filename=${encode(name)}", bytes, resolver.getType(uri) ?: "image/jpeg", ifMatch), Charsets.UTF_8)
    }

    /** The request runs on Dispatchers.IO: Android refuses network on the main thread, where the callers' coroutines run. */
    private suspend fun call(baseUrl: String, token: String?, method: String, path: String, body: ByteArray?, type: String?, ifMatch: String?): ByteArray = withContext(Dispatchers.IO) {
        val connection = (URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
            // Timeouts are in milliseconds: 15 s to connect and 60 s between reads.
            connectTimeout = 15_000
            readTimeout = 60_000
            requestMethod = method
            setRequestProperty("Accept", "application/json")
            // A null token is passed only by the login and MFA calls; every other call uses the
            // session's token.
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
            if (ifMatch != null) setRequestProperty("If-Match", ifMatch)
        }
        try {
            // doOutput must be set before the output stream is opened. Bodiless requests skip this
            // whole block.
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", type)
                connection.outputStream.use { it.write(body) }
            }
            // Reading responseCode sends the request and waits for the status line.
            val code = connection.responseCode
            // A 2xx answer is read from inputStream, anything else from errorStream. errorStream
            // can be null when there is no body, which gives an empty array.
            val bytes = (if (code in 200..299) connection.inputStream else connection.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
            if (code !in 200..299) {
                // The server's "detail" is its message; Retry-After is in seconds.
                val text = String(bytes, Charsets.UTF_8)
                // Takes a non-blank "detail" from a JSON body, else the raw text, else "HTTP
                // <code>". runCatching absorbs the JSONException from a non-JSON body. For
                // example, 409 {"detail":"Stale"} gives "Stale", and 502 with an empty body gives
                // "HTTP 502".
                val message = runCatching { JSONObject(text).optString("detail") }.getOrNull()?.takeIf { it.isNotBlank() } ?: text.ifBlank { "HTTP $code" }
                // A missing or non-numeric Retry-After, such as the HTTP-date form, becomes 0.
                throw ApiException(code, message, connection.getHeaderField("Retry-After")?.trim()?.toLongOrNull() ?: 0)
            }
            // These bytes are the value of withContext, so they return to the caller's dispatcher.
            bytes
        } finally {
            // Runs on every path, including after ApiException or an IOException.
            connection.disconnect()
        }
    }

    /**
     * Form encoding: a space becomes '+', and non-ASCII text becomes UTF-8 percent escapes.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
}
