package ru.jalrevia.warehouse

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.print.PrintManager
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.io.OutputStream
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.jalrevia.warehouse.ComposableSingletonsFullWebsiteActivityKt as Texts

/**
 * The website of one allowed server in a WebView. Only its own origin loads inside; the page talks
 * to the app through the "WarehouseBridge" JavaScript interface (sign-in, blob downloads).
 */
class FullWebsiteActivity : ComponentActivity() {
    data class DownloadedFile(val name: String, val mime: String, val file: File)

    private class JsDialog(
        val message: String,
        val defaultValue: String?,
        val confirm: (String) -> Unit,
        val cancel: (() -> Unit)?,
    )

    private val baseUrl by lazy { intent.getStringExtra(EXTRA_BASE_URL).orEmpty() }
    private val token by lazy { intent.getStringExtra(EXTRA_TOKEN) }
    internal val trustedOrigin by lazy { FullWebsitePolicy.origin(baseUrl).orEmpty() }
    private lateinit var webView: WebView
    private val bridge = WebsiteBridge()
    private var pageTitle by mutableStateOf(BuildConfig.APP_TITLE)
    private var loadError by mutableStateOf<String?>(null)
    private var jsDialog by mutableStateOf<JsDialog?>(null)
    private var document by mutableStateOf<DownloadedFile?>(null)

    // The fallback when the shared Downloads folder takes no file: the user picks a place.
    private val saveAs = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        val file = document
        if (uri != null && file != null) lifecycleScope.launch {
            runCatching { copyFileToUri(uri, file) }
                .onSuccess { toast("Файл сохранён") }
                .onFailure { toast("Не удалось сохранить файл") }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!FullWebsitePolicy.allowedServer(baseUrl)) return finish()
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            addJavascriptInterface(bridge, "WarehouseBridge")
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    val url = request?.url ?: return true
                    if (FullWebsitePolicy.trusted(url.toString(), trustedOrigin)) return false
                    if (FullWebsitePolicy.externalScheme(url.toString())) {
                        runCatching { startActivity(Intent(Intent.ACTION_VIEW, url)) }
                    }
                    return true
                }

                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    if (request?.isForMainFrame == true) loadError = error?.description?.toString().orEmpty()
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onReceivedTitle(view: WebView?, title: String?) {
                    if (!title.isNullOrBlank()) pageTitle = title
                }

                override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                    val js = result ?: return false
                    jsDialog = JsDialog(message.orEmpty(), null, { js.confirm() }, null)
                    return true
                }

                override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                    val js = result ?: return false
                    jsDialog = JsDialog(message.orEmpty(), null, { js.confirm() }, JsDialogCancel(js))
                    return true
                }

                override fun onJsPrompt(
                    view: WebView?,
                    url: String?,
                    message: String?,
                    defaultValue: String?,
                    result: JsPromptResult?
                ): Boolean {
                    val js = result ?: return false
                    jsDialog = JsDialog(message.orEmpty(), defaultValue.orEmpty(), JsPromptConfirm(js), JsPromptCancel(js))
                    return true
                }
            }
            setDownloadListener { url, _, contentDisposition, mimetype, _ ->
                if (url.startsWith("blob:")) {
                    if (FullWebsitePolicy.trustedBlob(url, trustedOrigin)) {
                        bridge.blobName = filenameFromDisposition(contentDisposition)
                        evaluateJavascript(blobScript(url, mimetype.orEmpty()), null)
                    }
                } else lifecycleScope.launch {
                    runCatching {
                        downloadHttpFile(url, URLUtil.guessFileName(url, contentDisposition, mimetype), mimetype.orEmpty(), token)
                    }.onSuccess { document = it }.onFailure { toast("Не удалось скачать файл") }
                }
            }
        }
        // The session goes with the first request only; the site keeps its own sign-in after that.
        webView.loadUrl(baseUrl, if (token.isNullOrBlank()) emptyMap() else mapOf("Authorization" to "Bearer $token"))
        setContent { WarehouseTheme { WebsiteScreen() } }
    }

    @Composable
    private fun WebsiteScreen() {
        BackHandler(onBack = GoBackAction(this))
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().background(WarehouseNavy).padding(horizontal = WarehouseSpacing.caption),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = GoBackAction(this@FullWebsiteActivity), content = Texts.backIcon)
                Text(
                    pageTitle,
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = PrintPageAction(this@FullWebsiteActivity), content = Texts.printIcon)
                IconButton(onClick = { webView.reload() }, content = Texts.reloadIcon)
            }
            loadError?.let { message ->
                Row(
                    Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.errorContainer)
                        .padding(horizontal = WarehouseSpacing.block),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Страница не загрузилась: $message",
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(onClick = { loadError = null; webView.reload() }, content = Texts.retryButtonContent)
                    TextButton(onClick = { loadError = null }, content = Texts.hideButtonContent)
                }
            }
            AndroidView(factory = { webView }, modifier = Modifier.fillMaxWidth().weight(1f))
        }
        jsDialog?.let { dialog ->
            var value by remember(dialog) { mutableStateOf(dialog.defaultValue.orEmpty()) }
            val cancel = { jsDialog = null; (dialog.cancel ?: { dialog.confirm("") })() }
            AlertDialog(
                onDismissRequest = cancel,
                confirmButton = {
                    TextButton(onClick = { jsDialog = null; dialog.confirm(value) }, content = Texts.confirmButtonContent)
                },
                dismissButton = if (dialog.cancel == null) null else {
                    { TextButton(onClick = cancel, content = Texts.cancelButtonContent) }
                },
                text = {
                    Column {
                        Text(dialog.message)
                        if (dialog.defaultValue != null) OutlinedTextField(value, { value = it }, singleLine = true)
                    }
                },
            )
        }
        document?.let { file ->
            AlertDialog(
                onDismissRequest = { document = null },
                title = Texts.documentReadyTitle,
                text = { Text(file.name) },
                confirmButton = {
                    Column(horizontalAlignment = Alignment.End) {
                        TextButton(onClick = { openDocument(file) }, content = Texts.openButtonContent)
                        TextButton(onClick = { saveDocument(file) }, content = Texts.saveToDownloadsButtonContent)
                        TextButton(onClick = { shareDocument(file) }, content = Texts.shareButtonContent)
                        TextButton(onClick = { document = null }, content = Texts.closeButtonContent)
                    }
                },
            )
        }
    }

    fun goBack() = if (webView.canGoBack()) webView.goBack() else finish()

    fun printPage() {
        val name = webView.title?.takeIf { it.isNotBlank() } ?: BuildConfig.APP_TITLE
        (getSystemService(PRINT_SERVICE) as PrintManager).print(name, webView.createPrintDocumentAdapter(name), null)
    }

    internal fun newDownload(name: String, mime: String): DownloadedFile {
        val safeName = FullWebsitePolicy.safeFilename(name)
        val directory = File(cacheDir, "downloads").apply { mkdirs() }
        return DownloadedFile(safeName, mime.substringBefore(';').trim(), File(directory, safeName))
    }

    private fun contentUri(file: DownloadedFile) = FileProvider.getUriForFile(this, "$packageName.files", file.file)

    private fun openDocument(file: DownloadedFile) {
        runCatching {
            startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(contentUri(file), file.mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        }
    }

    private fun saveDocument(file: DownloadedFile) {
        lifecycleScope.launch {
            val rows = runCatching { saveDownloadToMediaStore(file) }.getOrDefault(0)
            if (rows > 0) toast("Файл сохранён в Загрузки") else saveAs.launch(file.name)
        }
    }

    private fun shareDocument(file: DownloadedFile) {
        val send = Intent(Intent.ACTION_SEND)
            .setType(file.mime)
            .putExtra(Intent.EXTRA_STREAM, contentUri(file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, file.name))
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    // The page reads the blob itself and hands it over in base64 chunks of at most CHUNK_BYTES.
    private fun blobScript(url: String, mime: String) = """
        (async () => {
          const blob = await (await fetch(${JSONObject.quote(url)})).blob();
          WarehouseBridge.blobStart(blob.size, blob.type || ${JSONObject.quote(mime)});
          for (let at = 0; at < blob.size; at += ${FullWebsitePolicy.CHUNK_BYTES}) {
            const bytes = new Uint8Array(await blob.slice(at, at + ${FullWebsitePolicy.CHUNK_BYTES}).arrayBuffer());
            let text = '';
            for (const b of bytes) text += String.fromCharCode(b);
            WarehouseBridge.blobChunk(btoa(text));
          }
          WarehouseBridge.blobEnd();
        })();
    """.trimIndent()

    /**
     * Called by the page on the JavaBridge thread; each call is handled on the main thread and only
     * while the WebView shows the trusted origin.
     */
    inner class WebsiteBridge {
        internal var blobName = FullWebsitePolicy.safeFilename(null)
        private var blob: DownloadedFile? = null
        private var output: OutputStream? = null
        private var expected = 0L
        private var total = 0L

        private fun onTrustedPage(block: () -> Unit) = runOnUiThread {
            if (FullWebsitePolicy.trusted(webView.url, trustedOrigin)) block()
        }

        /** The site signed the user in; exp is the token's expiry in epoch seconds, 0 when unknown. */
        @JavascriptInterface
        fun signedIn(token: String, username: String, exp: Long) = onTrustedPage {
            val expiresAt = FullWebsitePolicy.sessionExpiryMillis(exp.takeIf { it > 0L }, System.currentTimeMillis())
            setResult(
                RESULT_OK,
                Intent().putExtra(EXTRA_BASE_URL, baseUrl).putExtra(EXTRA_TOKEN, token)
                    .putExtra(EXTRA_USERNAME, username).putExtra(EXTRA_EXPIRES_AT, expiresAt)
            )
            finish()
        }

        @JavascriptInterface
        fun blobStart(size: Long, mime: String) = onTrustedPage {
            output?.close()
            output = null
            if (FullWebsitePolicy.validFileSize(size)) {
                blob = newDownload(blobName, mime).also { output = it.file.outputStream() }
                expected = size
                total = 0L
            }
        }

        @JavascriptInterface
        fun blobChunk(data: String) = onTrustedPage {
            val out = output ?: return@onTrustedPage
            val bytes = Base64.decode(data, Base64.DEFAULT)
            if (FullWebsitePolicy.validChunk(total, bytes.size, expected)) {
                out.write(bytes)
                total += bytes.size
            } else {
                out.close()
                output = null
                toast("Не удалось скачать файл")
            }
        }

        @JavascriptInterface
        fun blobEnd() = onTrustedPage {
            val out = output ?: return@onTrustedPage
            out.close()
            output = null
            if (total == expected) document = blob else toast("Не удалось скачать файл")
        }
    }

    companion object {
        private const val EXTRA_BASE_URL = "base_url"
        private const val EXTRA_TOKEN = "token"
        private const val EXTRA_USERNAME = "username"
        private const val EXTRA_EXPIRES_AT = "expires_at"

        fun intent(context: Context, baseUrl: String, token: String?): Intent =
            Intent(context, FullWebsiteActivity::class.java).putExtra(EXTRA_BASE_URL, baseUrl).putExtra(EXTRA_TOKEN, token)

        fun resultSession(data: Intent?): Session? {
            val token = data?.getStringExtra(EXTRA_TOKEN) ?: return null
            return Session(
                data.getStringExtra(EXTRA_BASE_URL).orEmpty(),
                token,
                data.getStringExtra(EXTRA_USERNAME).orEmpty(),
                data.getLongExtra(EXTRA_EXPIRES_AT, 0L),
            )
        }
    }
}

/** The name from a Content-Disposition header (filename* first), made safe; "Документ" when none. */
internal fun filenameFromDisposition(value: String?): String {
    val encoded = value?.let { Regex("filename\\*=UTF-8''([^;]+)", RegexOption.IGNORE_CASE).find(it) }
    val plain = value?.let { Regex("filename=\"?([^\";]+)\"?", RegexOption.IGNORE_CASE).find(it) }
    return FullWebsitePolicy.safeFilename(encoded?.let { Uri.decode(it.groupValues[1]) } ?: plain?.groupValues?.get(1))
}
