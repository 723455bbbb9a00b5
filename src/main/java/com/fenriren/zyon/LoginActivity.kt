/*
 * Runs the login screen: it checks integrity, secures the window, binds the views and restores the
 * saved reseller ID. It then opens the local database and keeps the reseller's portal list in
 * `portals`. Panel fetches replace and persist that list, from the startup refresh in
 * checkMacCredentials, the connect button and every login. registerUserInPanel later reads it to
 * pick a panel ID and server URL. A successful login stores a SavedAuth in the database and in
 * SavedAuthCache, then restarts MainActivity in a fresh task. Views must be bound before
 * initServices, because its startup refresh writes to them.
 */
package com.fenriren.zyon

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.lifecycle.coroutineScope

import com.fenriren.zyon.models.PanelResponse
import com.fenriren.zyon.models.Portal
import com.fenriren.zyon.models.SavedAuth
import com.fenriren.zyon.navigation.SignalTelemetryGuard
import com.fenriren.zyon.services.AuthService
import com.fenriren.zyon.services.PanelService
import com.fenriren.zyon.services.QrCodeHelper

import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import unnamed.BaseActivity
import unnamed.BrandingOverlay
import com.fenriren.zyon.database.DatabaseHelper
import unnamed.DeviceInfo
import unnamed.DeviceSetup
import unnamed.IntegrityChecker
import unnamed.LogoLoader
import unnamed.SavedAuthCache
import unnamed.WindowStyler
import unnamed.launchSafely

class LoginActivity : BaseActivity() {

    private lateinit var databaseHelper: DatabaseHelper
    private lateinit var authService: AuthService
    private lateinit var panelService: PanelService
    private lateinit var usernameEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var loginButton: Button
    private lateinit var loadingProgressBar: ProgressBar
    private lateinit var qrCardView: CardView

    /**
     * Guards closeDatabase so the close steps run at most once, whether onDestroy or restartApp
     * calls first. It is set in `finally`, so a close that throws is not retried.
     */
    @Volatile
    private var databaseClosed = false
    private lateinit var qrImageView: ImageView

    private lateinit var loginInfoTextView: TextView

    private lateinit var macTextView: TextView

    /** ID da revenda — usado para buscar portais desta revenda. */
    private lateinit var resellerIdEditText: EditText
    /** Portais carregados do banco local ou do painel. */
    private var portals: List<Portal> = emptyList()

    /**
     * Every branch acts only on ACTION_DOWN, so one key press is handled once and not again on
     * key-up. Returning true consumes the event, so the view's default focus search does not also
     * move focus.
     */
    private fun setupKeyListeners() {
        // Seta para baixo e TAB levam ao próximo campo.
        val nextFieldKeys = setOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_TAB)
        // On the user field, down or TAB moves focus to the password field. ENTER or CENTER only
        // requests the soft keyboard and keeps focus where it is.
        usernameEditText.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode in nextFieldKeys) {
                // Mostra o teclado virtual do Android
                showKeyboard(usernameEditText)
                passwordEditText.requestFocus()
                true
            } else if (event.action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                // ENTER/CENTER mostram o teclado virtual
                showKeyboard(usernameEditText)
                true
            } else {
                false
            }
        }
        // On the password field, down or TAB moves to the login button. ENTER or CENTER focus the
        // button without clicking it, so a login starts only from the button itself. Up goes back
        // to the user field.
        passwordEditText.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode in nextFieldKeys) {
                // Mostra o teclado virtual do Android
                showKeyboard(passwordEditText)
                // Foco vai para o botão de login
                loginButton.requestFocus()
                true
            } else if (event.action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                // ENTER/CENTER apenas dão foco ao botão (sem clicar)
                loginButton.requestFocus()
                true
            } else if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // Força foco explícito para o usuário
                usernameEditText.requestFocus()
                true
            } else {
                false
            }
        }
        // Soft-keyboard actions arrive with a null KeyEvent, and a hardware ENTER arrives with an
        // event and IME_ACTION_UNSPECIFIED, so both forms are checked.
        usernameEditText.setOnEditorActionListener { _, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE || (keyEvent != null && keyEvent.keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.action == KeyEvent.ACTION_DOWN)) {
                showKeyboard(usernameEditText)
                passwordEditText.requestFocus()
                true
            } else {
                false
            }
        }
        passwordEditText.setOnEditorActionListener { _, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || (keyEvent != null && keyEvent.keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.action == KeyEvent.ACTION_DOWN)) {
                loginButton.requestFocus()
                true
            } else {
                false
            }
        }
    }

    /**
     * Every background block here goes through launchSafely with errorHandler as its onError
     * callback, so a throwable that escapes a block's own try/catch still reaches the handler
     * below.
     */
    private fun launchCoroutine(block: suspend CoroutineScope.() -> Unit) =
        launchSafely(this, "LoginActivity", onError = errorHandler, block = block)

    /**
     * Hides the spinner through setLoading(false, false), which leaves the login button's enabled
     * state as it was, and reshows the panel note.
     */
    private val errorHandler: (Throwable) -> Unit = { e: Throwable ->
        Log.e("ZyonDebug", e.message ?: e.toString(), e)
        setLoading(false, false)
        updateLoginInfo()
    }

    /**
     * Has three outcomes. If the card is hidden in the layout, nothing loads. If a cached bitmap
     * exists, it is shown right away. Otherwise the card stays hidden while a new code is
     * generated. A null result only appends a notice to the login info text.
     */
    private fun loadQrCode() {
        // Cartão oculto: não carrega nem exibe
        if (qrCardView.visibility == View.GONE) {
            qrCardView.visibility = View.GONE
            qrImageView.visibility = View.GONE
            return
        }
        // Tenta o QR em cache antes de gerar um novo.
        val cached = QrCodeHelper.getCachedQrCode()
        if (cached != null) {
            qrImageView.setImageBitmap(cached)
            qrCardView.visibility = View.VISIBLE
            qrImageView.visibility = View.VISIBLE
            return
        }
        qrCardView.visibility = View.GONE
        qrImageView.visibility = View.GONE
        // The card is hidden before generation so no empty or stale card shows while the bitmap is
        // produced.
        launchCoroutine {
            val bitmap = QrCodeHelper.generateQrCode(this@LoginActivity)
            if (bitmap != null) {
                qrImageView.setImageBitmap(bitmap)
                qrCardView.visibility = View.VISIBLE
                qrImageView.visibility = View.VISIBLE
            } else {
                loginInfoTextView.append("\nQR code indisponível no momento.")
            }
        }
    }

    /**
     * The order matters. Security checks run before any layout is set, and bindViews runs before
     * initServices, whose startup refresh writes macTextView and reads the reseller field. Both
     * early returns leave the screen to the error dialog or to finish().
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On failure no layout is set; the non-cancelable error dialog's OK button then finishes
        // the activity.
        if (!runSecurityChecks()) return
        enableSecureWindow()
        setContentView(R.layout.activity_login)
        BrandingOverlay.apply(this)
        bindViews()
        // initServices has already shown a toast and called finish() when it returns false, so no
        // buttons are wired.
        if (!initServices()) return
        setupLoginButton()
        setupResellerConnectButton()
        warmupLoginBranding()
    }

    private fun setupResellerConnectButton() {
        findViewById<View>(R.id.matrix_reseller_connect)?.setOnClickListener {
            connectReseller()
        }
    }

    /**
     * Saves the typed reseller ID first, then fetches panel data in the background with the
     * spinner on and the login button left usable. Only a non-empty portal list counts as
     * connected. For example, a response with 3 portals replaces `portals`, persists them and
     * shows a toast with the count 3. A null response, null list or empty list falls through to
     * the fallback message.
     */
    private fun connectReseller() {
        val resellerId = resellerIdEditText.text.toString().trim()
        if (resellerId.isEmpty()) {
            Toast.makeText(this, "Por favor, insira o ID da revenda", Toast.LENGTH_SHORT).show()
            return
        }
        PanelService.saveResellerId(this, resellerId)
        launchCoroutine {
            try {
                setLoading(true, false)
                val panelResponse = panelService.fetchPanelData()
                if (panelResponse != null) {
                    val fetchedPortals = panelResponse.getPortals()
                    if (fetchedPortals != null) {
                        portals = fetchedPortals
                        if (::panelService.isInitialized) {
                            // The fetched list is passed together with the portals currently in
                            // the database; how the two are combined is up to PanelService.
                            panelService.callSavePortalsToDatabase(fetchedPortals, panelService.databaseHelper.getSavedPortals())
                        }
                        val portalCount = fetchedPortals.size
                        if (portalCount > 0) {
                            runOnUiThread {
                                setLoading(false, false)
                                updateLoginInfo()
                                warmupLoginBranding()
                                Toast.makeText(this@LoginActivity, "Revenda conectada! $portalCount portal(is). Agora faca login.", Toast.LENGTH_LONG).show()
                            }
                            // Leaving here skips the fallback toast below.
                            return@launchCoroutine
                        }
                    }
                }
                runOnUiThread {
                    setLoading(false, false)
                    updateLoginInfo()
                    warmupLoginBranding()
                    // The panel's login note replaces the default message unless it contains one
                    // of the listed keywords. For example, a note mentioning "aes key" is not
                    // shown and the default text is used instead.
                    var message = "Sem portal IPTV para esta revenda. Cadastre no painel e tente novamente."
                    val note = PanelService.getLoginNote(this@LoginActivity)
                    if (!TextUtils.isEmpty(note)) {
                        // TextUtils.isEmpty returns true for null, so `note` is non-null past that
                        // check.
                        val lowerNote = note!!.lowercase(Locale.getDefault())
                        if (!lowerNote.contains("invalido") && !lowerNote.contains("falsificad") && !lowerNote.contains("modificad")
                            && !lowerNote.contains("nao permitido") && !lowerNote.contains("aes key")) {
                            message = note
                        }
                    }
                    Toast.makeText(this@LoginActivity, message, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    setLoading(false, false)
                    updateLoginInfo()
                    // Any exception from the fetch or the save ends here: the spinner is hidden,
                    // the note is refreshed and a generic toast is shown.
                    Toast.makeText(this@LoginActivity, "Erro ao conectar revenda. Verifique o ID e tente novamente.", Toast.LENGTH_SHORT).show()
                    Log.w("ZyonDebug", e.message ?: e.toString(), e)
                }
            }
        }
    }

    /** Aquece as configs e o logo do painel e reaplica o branding da tela de login. */
    private fun warmupLoginBranding() {
        // Configs are warmed first and then the logo, one after the other. The overlay and logo
        // are then reapplied on the main thread so the screen reflects the current reseller's
        // branding. It is skipped once the activity is finishing, and UI errors there are ignored.
        launchCoroutine {
            if (!::panelService.isInitialized) return@launchCoroutine
            panelService.callWarmupConfigs()
            panelService.callWarmUpLogo()
            withContext(Dispatchers.Main) {
                if (isFinishing) return@withContext
                try {
                    BrandingOverlay.apply(this@LoginActivity)
                    LogoLoader.load(findViewById<ImageView>(R.id.logo_image_view), this@LoginActivity)
                } catch (e: Exception) {
                    // Best-effort.
                }
            }
        }
    }

    /**
     * The dialog cannot be dismissed by back or outside touches, so its OK button, which finishes
     * the activity, is the only way out.
     */
    private fun showAlertDialog(message: String) {
        if (isFinishing) return
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.error_title))
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ -> finish() }
            .show()
    }

    /**
     * Any throwable from either check, including Errors, counts as failure, and the user sees only
     * a generic message.
     */
    private fun runSecurityChecks(): Boolean {
        try {
            IntegrityChecker.check(this)
            SignalTelemetryGuard.verify(this)
            return true
        } catch (e: Throwable) {
            showErrorDialog("Erro interno ao iniciar o aplicativo.")
            return false
        }
    }

    private fun enableSecureWindow() {
        WindowStyler.apply(window)
        // Mantém a tela ligada.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Loads the saved portals and starts a panel refresh only when there are none or when the
     * stored login note is blank. For example, with 2 saved portals and a non-blank note, no fetch
     * starts at launch. Any throwable, such as a database failure, shows a toast, finishes the
     * activity and returns false.
     */
    private fun initServices(): Boolean {
        return try {
            databaseHelper = DatabaseHelper.getInstance(this)
            authService = AuthService(this, databaseHelper)
            panelService = PanelService(this, databaseHelper)
            portals = databaseHelper.getSavedPortals()
            val note = PanelService.getLoginNote(this)
            if (portals.isEmpty() || note.isNullOrBlank()) {
                checkMacCredentials()
            }
            true
        } catch (e: Throwable) {
            showErrorToast("Não foi possível acessar os dados locais. Reinicie o aplicativo e verifique o armazenamento.")
            finish()
            false
        }
    }

    /**
     * Restores the last saved reseller ID into its field, shows the device MAC label and loads the
     * QR only when the layout leaves its card visible. Key listeners are attached last because
     * they refer to all the input fields and the button.
     */
    private fun bindViews() {
        resellerIdEditText = findViewById(R.id.matrix_reseller_id)

        val savedResellerId = PanelService.getSavedResellerId(this)
        savedResellerId?.let { resellerIdEditText.setText(it) }
        usernameEditText = findViewById(R.id.username_edit_text)
        passwordEditText = findViewById(R.id.password_edit_text)
        loginButton = findViewById(R.id.login_button)
        loadingProgressBar = findViewById(R.id.loading_progress_bar)
        qrImageView = findViewById(R.id.qr_image_view)
        qrCardView = findViewById(R.id.qr_card_view)
        loginInfoTextView = findViewById(R.id.login_info_text_view)
        macTextView = findViewById(R.id.mac_text_view)
        val mac = DeviceInfo.getMacAddress(this)
        macTextView.text = "DEVICE: $mac"
        macTextView.visibility = View.VISIBLE
        if (qrCardView.visibility == View.GONE) {
            qrCardView.visibility = View.GONE
            qrImageView.visibility = View.GONE
        } else {
            loadQrCode()
        }
        updateLoginInfo()
        // Aplica o logo.
        LogoLoader.load(
            findViewById<ImageView>(R.id.logo_image_view),
            this
        )
        setupKeyListeners()
    }

    /**
     * Pending work is cancelled before the database is closed, so cancelled blocks are not left
     * using a closed helper.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancelPendingTasks("destroy")
        closeDatabase("onDestroy")
    }

    /**
     * Cancels the lifecycle scope's context with a reason-tagged CancellationException; any
     * failure while cancelling is ignored.
     */
    private fun cancelPendingTasks(reason: String) {
        try {
            lifecycle.coroutineScope.coroutineContext.cancel(CancellationException("LoginActivity-$reason"))
        } catch (e: Exception) {
        }
    }

    private fun showErrorDialog(message: String) {
        runOnUiThread {
            showAlertDialog(message)
        }
    }

    /**
     * Returns early if the database was already closed or was never opened, as when onCreate
     * returned before initServices.
     */
    private fun closeDatabase(_reason: String) {
        if (databaseClosed) return
        if (!::databaseHelper.isInitialized) return
        try {
            databaseHelper.closeConnections()
            databaseHelper.close()
        } catch (e: Exception) {
        } finally {
            databaseClosed = true
        }
    }

    /**
     * On the main thread runOnUiThread runs the block at once. In initServices the toast is
     * therefore shown before the following finish() call marks the activity as finishing.
     */
    private fun showErrorToast(message: String) {
        runOnUiThread {
            if (isFinishing) return@runOnUiThread
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            setLoading(false, false)
        }
    }

    /**
     * Closes this screen's resources before handing over. It then starts MainActivity with four
     * boolean extras and flags that clear the existing task, so this login screen is not left in
     * the back stack.
     */
    private fun restartApp() {
        cancelPendingTasks("restart")
        closeDatabase("restart")
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("extra_force_progress_visual", true)
        intent.putExtra("extra_force_full_refresh", true)
        intent.putExtra("extra_skip_auth_validation", true)
        intent.putExtra("extra_skip_credential_sync", true)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }

    private fun showKeyboard(view: View) {
        // The `as?` cast yields null if the service is unavailable, and the call is then skipped.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? android.view.inputmethod.InputMethodManager
        imm?.showSoftInput(view, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
    }

    private fun setupLoginButton() {
        loginButton.setOnClickListener { performLogin() }
    }

    /**
     * Fields are validated in order: reseller ID, then user, then password. The first empty one
     * shows a toast and stops before any loading. The reseller ID is saved as soon as it is
     * non-empty, even if the later checks fail. The password is trimmed like the other fields.
     */
    private fun performLogin() {
        val resellerId = resellerIdEditText.text.toString().trim()
        if (resellerId.isEmpty()) {
            Toast.makeText(this, "Por favor, insira o ID da revenda", Toast.LENGTH_SHORT).show()
            return
        }
        PanelService.saveResellerId(this, resellerId)
        val username = usernameEditText.text.toString().trim()
        val password = passwordEditText.text.toString().trim()
        if (username.isEmpty()) {
            Toast.makeText(this, "Por favor, insira o usuário", Toast.LENGTH_SHORT).show()
            return
        }
        if (password.isEmpty()) {
            Toast.makeText(this, "Por favor, insira a senha", Toast.LENGTH_SHORT).show()
            return
        }
        // Disables the login button so repeated taps cannot start parallel logins. Every result
        // path re-enables it through setLoading(false).
        setLoading(true)
        launchCoroutine {
            try {
                syncResellerId()
                // Portals are refreshed before authenticating so registerUserInPanel chooses the
                // panel ID and URL from the current reseller's list. A null response or null list
                // keeps the previous list.
                val panelResponse: PanelResponse? = panelService.fetchPanelData()
                if (panelResponse != null) {
                    val fetched = panelResponse.getPortals()
                    if (fetched != null) {
                        portals = fetched
                        if (::panelService.isInitialized) {
                            panelService.callSavePortalsToDatabase(fetched, panelService.databaseHelper.getSavedPortals())
                        }
                    }
                }
                // Starts its own coroutine, so authentication does not wait for the branding
                // warmup.
                warmupLoginBranding()
                val result = authService.login(username, password)
                runOnUiThread {
                    // Success requires a success flag, an auth response and a token together;
                    // anything else shows the result's error message or a default text.
                    if (result.isSuccess() && result.getAuthResponse() != null && result.getToken() != null) {
                        registerUserInPanel(username, password, result)
                    } else {
                        setLoading(false)
                        val msg = result.getErrorMessage() ?: "Erro desconhecido na autenticação"
                        Toast.makeText(this@LoginActivity, msg, Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    setLoading(false)
                    Toast.makeText(this@LoginActivity, "Erro de conexão: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Picks the panel ID from the auth result, else from the first portal, else "1". The server
     * URL is that of the portal with the chosen panel ID, or empty if none matches. For example,
     * with no panel ID in the result and portals with panel IDs "7" and "9", it uses "7" and the
     * first portal's URL.
     */
    private fun registerUserInPanel(
        username: String, password: String, result: AuthService.AuthResult
    ) {
        val panelId = result.getPanelId() ?: if (portals.isNotEmpty()) portals[0].getPanelId() else "1"
        val token = result.getToken().orEmpty()
        val userMsg = result.getAuthResponse()?.getUserInfo()?.getMessage() ?: "Autenticado"
        val status = result.getAuthResponse()?.getUserInfo()?.getStatus() ?: "Active"
        val expDate = result.getAuthResponse()?.getUserInfo()?.getExpDate() ?: ""
        val saved = SavedAuth(
            username = username,
            password = password,
            serverUrl = portals.firstOrNull { it.getPanelId() == panelId }?.getUrl().orEmpty(),
            token = token,
            message = userMsg,
            status = status,
            expirationDate = expDate,
            isAuthorized = true,
            panelId = panelId
        )
        // The auth is written to the database and the in-memory cache before restartApp closes the
        // database.
        databaseHelper.saveAuth(saved)
        SavedAuthCache.put(saved)
        launchCoroutine {
            try {
                val success = withTimeoutOrNull(4000L) {
                    true
                } ?: false
                // Both this branch and the catch below end in restartApp, so once the auth is
                // saved the screen always leaves; only the toast text differs.
                runOnUiThread {
                    setLoading(false)
                    val msg = if (success) {
                        "Login realizado e dispositivo registrado!"
                    } else {
                        "Login realizado com sucesso!"
                    }
                    Toast.makeText(this@LoginActivity, msg, Toast.LENGTH_SHORT).show()
                    restartApp()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    setLoading(false)
                    Toast.makeText(this@LoginActivity, "Login realizado com sucesso!", Toast.LENGTH_SHORT).show()
                    restartApp()
                }
            }
        }
    }

    /** Salva o ID da revenda digitado, se houver. */
    private fun syncResellerId() {
        // Returns quietly when called before bindViews has assigned the field.
        if (!::resellerIdEditText.isInitialized) return
        val resellerId = resellerIdEditText.text.toString().trim()
        if (resellerId.isNotEmpty()) {
            PanelService.saveResellerId(this, resellerId)
        }
    }

    /**
     * toggleButton only controls the login button. setLoading(true, false) shows the spinner but
     * leaves the button clickable, which the background panel fetches rely on.
     */
    private fun setLoading(enabled: Boolean, toggleButton: Boolean = true) {
        if (enabled) {
            loadingProgressBar.visibility = View.VISIBLE
            if (toggleButton) {
                loginButton.isEnabled = false
            }
        } else {
            loadingProgressBar.visibility = View.GONE
            if (toggleButton) {
                loginButton.isEnabled = true
            }
        }
    }

    /**
     * A blank or null note leaves the current text as it is, including any QR notice appended
     * earlier.
     */
    private fun updateLoginInfo() {
        val note = PanelService.getLoginNote(this)
        if (!note.isNullOrBlank()) {
            loginInfoTextView.text = note
        }
    }

    private fun showPortals() {
        if (portals.isNotEmpty()) {
            val portalList = portals.joinToString(", ") { it.getName() }
            Toast.makeText(this, "Portais disponíveis: $portalList", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Runs the device setup and refreshes the MAC label. It then fetches panel data in the
     * background with the spinner shown and the login button's state untouched. On success it
     * replaces and persists `portals`, and both paths refresh the login note. Errors are only
     * logged, and the spinner is hidden either way.
     */
    private fun checkMacCredentials() {
        DeviceSetup.initialize(this)
        DeviceSetup.refresh(this)
        val mac = DeviceInfo.getMacAddress(this)
        macTextView.text = "DEVICE: $mac"
        macTextView.visibility = View.VISIBLE
        launchCoroutine {
            try {
                setLoading(true, false)
                syncResellerId()
                val panelResponse: PanelResponse? = panelService.fetchPanelData()
                if (panelResponse != null) {
                    val fetched = panelResponse.getPortals()
                    if (fetched != null) {
                        portals = fetched
                        if (::panelService.isInitialized) {
                            panelService.callSavePortalsToDatabase(fetched, panelService.databaseHelper.getSavedPortals())
                        }
                    }
                    updateLoginInfo()
                }
                warmupLoginBranding()
                runOnUiThread {
                    setLoading(false, false)
                    updateLoginInfo()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    setLoading(false, false)
                    updateLoginInfo()
                    Log.w("ZyonDebug", e.message ?: e.toString(), e)
                }
            }
        }
    }
}
