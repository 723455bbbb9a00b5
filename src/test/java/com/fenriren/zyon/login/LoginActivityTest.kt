/*
 * Drives LoginActivity under Robolectric against two local stub servers, one for the panel and one
 * for the portal, and checks what the screen shows, stores and starts. The hosts system property
 * set in setUp maps the example host names to the stubs' ports, so the activity's own network code
 * reaches them. The services finish their I/O on other threads, so the helpers alternate sleeping
 * with idling the main looper until a toast, a drawable or a started activity appears. Each test
 * starts with empty saved_auths and saved_portals tables and no cached QR code, and the stubs are
 * stopped after each test.
 */
package com.fenriren.zyon.login

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.coroutineScope
import com.fenriren.zyon.LoginActivity
import com.fenriren.zyon.MainActivity
import com.fenriren.zyon.R
import com.fenriren.zyon.database.DatabaseHelper
import com.fenriren.zyon.services.PanelService
import com.fenriren.zyon.services.QrCodeHelper
import com.fenriren.zyon.stubs.PanelServer
import com.fenriren.zyon.stubs.PortalServer
import kotlinx.coroutines.Job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.DeviceInfo
import unnamed.SavedAuthCache

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Both stubs are started as fields, so each test instance gets its own running servers, and
     * tearDown stops them.
     */
    private val panel = PanelServer.start()
    private val portal = PortalServer.start()
    private lateinit var db: DatabaseHelper

    @Before
    fun setUp() {
        // This must be set before any activity is built, because the screen starts fetching from
        // the panel as soon as it opens.
        System.setProperty("zyon.hosts", "panel.example=http://127.0.0.1:${panel.port},portal.example=http://127.0.0.1:${portal.port}")
        db = DatabaseHelper.getInstance(app)
        // The helper is reused here rather than dropped, so leftover logins and portals are
        // cleared table by table.
        listOf("saved_auths", "saved_portals").forEach { db.writableDatabase.delete(it, null, null) }
        // The QR is cached for the process; each test starts without one.
        QrCodeHelper::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun tearDown() {
        panel.stop()
        portal.stop()
    }

    /**
     * setup() takes the activity through create, start and resume before it returns.
     */
    private fun controller(): ActivityController<LoginActivity> = Robolectric.buildActivity(LoginActivity::class.java).setup()

    /** Opens the screen and lets its automatic panel fetch and branding warm-up finish. */
    private fun open(): LoginActivity = controller().get().also { settle() }

    /** Runs the main looper while the services' I/O ends on other threads, until [done] holds. */
    private fun waitFor(done: () -> Boolean) {
        // Up to 300 rounds of idling plus a 10 ms sleep, about three seconds in all, run before
        // the test fails.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /**
     * A fixed 30 rounds, about 300 ms, with no condition to wait on. It is used where background
     * work started at launch only needs time to end.
     */
    private fun settle() = repeat(30) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }

    private fun LoginActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun LoginActivity.type(id: Int, value: String) = findViewById<EditText>(id).setText(value)

    /** Clicks [id] and waits for the toast it leads to. */
    private fun LoginActivity.clickForToast(id: Int): String {
        // Earlier toasts are cleared, so waitFor ends only on the toast raised by this click.
        ShadowToast.reset()
        findViewById<View>(id).performClick()
        waitFor { ShadowToast.getLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun openingShowsTheDeviceAndANewQrAndAsksAnUnknownDeviceForItsReseller() {
        // With no saved reseller id, the screen shows the device id and a QR code and asks for the
        // reseller. It also secures its window and saves no portals.
        val activity = open()
        val mac = DeviceInfo.getMacAddress(app)
        assertEquals("DEVICE: $mac", activity.text(R.id.mac_text_view))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.qr_card_view).visibility)
        assertNotNull(activity.findViewById<ImageView>(R.id.qr_image_view).drawable)
        assertEquals("Dispositivo $mac nao registrado. Informe o ID da revenda.", activity.text(R.id.login_info_text_view))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loading_progress_bar).visibility)
        assertTrue(db.getSavedPortals().isEmpty())
    }

    /** Under native graphics, as the start runs, so that the second launch decodes the cached logo for real. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun openingWithASavedResellerFetchesItsPortalsNoteAndBranding() {
        // The id is stored before the screen opens, so the launch fetch uses it.
        PanelService.saveResellerId(app, "1001")
        val activity = open()
        // The logo drawable appearing marks the end of the branding fetch, and the portals and
        // color are asserted after it.
        waitFor { activity.findViewById<ImageView>(R.id.logo_image_view).drawable != null }
        assertEquals("1001", activity.text(R.id.matrix_reseller_id))
        assertTrue(activity.text(R.id.login_info_text_view).startsWith("Bem-vindo a Zyon Play! 1 portal(is)"))
        assertEquals(listOf("http://portal.example"), db.getSavedPortals().map { it.url })
        assertEquals("#1B2A41", PanelService.getBrandingColor(app))
        // The same device is now known to the panel without an ID: a new launch finds the reseller.
        app.getSharedPreferences("zyon_panel", 0).edit().remove("reseller_id").remove("login_note").commit()
        assertTrue(open().text(R.id.login_info_text_view).startsWith("Bem-vindo a Zyon Play!"))
    }

    @Test
    fun connectResellerSavesItsPortals() {
        val activity = open()
        // The input is padded with spaces; the saved id is expected without them.
        activity.type(R.id.matrix_reseller_id, " 1001 ")
        assertEquals("Revenda conectada! 1 portal(is). Agora faca login.", activity.clickForToast(R.id.matrix_reseller_connect))
        assertEquals("1001", PanelService.getSavedResellerId(app))
        assertEquals(listOf("1"), db.getSavedPortals().map { it.panelId })
        // The progress bar is hidden again once the request ends.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loading_progress_bar).visibility)
    }

    @Test
    fun connectResellerRefusesAnEmptyIdAndReportsUnknownOrPortallessResellersAndAPanelOutage() {
        val activity = open()
        // An empty field gives a prompt toast.
        assertEquals("Por favor, insira o ID da revenda", activity.clickForToast(R.id.matrix_reseller_connect))
        activity.type(R.id.matrix_reseller_id, "9999")
        // Reseller 9999 is unknown to the stub. It produces a toast and a separate message in the
        // info text.
        assertEquals("Sem portal IPTV para esta revenda. Cadastre no painel e tente novamente.", activity.clickForToast(R.id.matrix_reseller_connect))
        assertEquals("ID de revenda invalido: 9999. Confira o ID com a sua revenda.", activity.text(R.id.login_info_text_view))
        activity.type(R.id.matrix_reseller_id, "2002")
        // Reseller 2002 exists but has no portals, and nothing is saved.
        assertEquals("Revenda Sul: nenhum portal cadastrado ainda.", activity.clickForToast(R.id.matrix_reseller_connect))
        assertTrue(db.getSavedPortals().isEmpty())
        // With the panel stub stopped, the same request fails and the generic connection error is
        // shown.
        panel.stop()
        assertEquals("Erro ao conectar revenda. Verifique o ID e tente novamente.", activity.clickForToast(R.id.matrix_reseller_connect))
    }

    @Test
    fun loginStoresTheAuthWithItsPortalAndOpensMain() {
        val activity = open()
        activity.type(R.id.matrix_reseller_id, "1001")
        activity.type(R.id.username_edit_text, "torcedor")
        // The password has spaces around it; the stored password is expected trimmed.
        activity.type(R.id.password_edit_text, " gol123 ")
        activity.findViewById<View>(R.id.login_button).performClick()
        // peekNextStartedActivity does not consume the intent, so nextStartedActivity below can
        // still read it.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("Login realizado e dispositivo registrado!", ShadowToast.getTextOfLatestToast())
        val saved = db.getLastSelectedAuth()!!
        // The portal URL, portal id 1, status, expiry and message are the values the stubs return
        // for this user.
        assertEquals(listOf("torcedor", "gol123", "http://portal.example", "1", "Active", "4102444800", "Bem-vindo ao Zyon!"),
            listOf(saved.username, saved.password, saved.serverUrl, saved.portalId, saved.status, saved.expDate, saved.message))
        // The in-memory cache is filled as well, with a non-empty token.
        val cached = SavedAuthCache.get()!!
        assertEquals(listOf("torcedor", "http://portal.example", "1"), listOf(cached.username, cached.serverUrl, cached.panelId))
        assertTrue(cached.token.isNotEmpty())
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        listOf("extra_force_progress_visual", "extra_force_full_refresh", "extra_skip_auth_validation", "extra_skip_credential_sync")
            .forEach { assertTrue(it, intent.getBooleanExtra(it, false)) }
        val flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // The flags are masked before comparing: other flags may be set, but all three of these
        // must be.
        assertEquals(flags, intent.flags and flags)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loginRefusesEmptyFieldsWrongPasswordsInactiveAccountsAndUnknownResellers() {
        val activity = open()
        // The checks run in order: reseller id, then user, then password. Each missing field gives
        // its own toast.
        assertEquals("Por favor, insira o ID da revenda", activity.clickForToast(R.id.login_button))
        activity.type(R.id.matrix_reseller_id, "1001")
        assertEquals("Por favor, insira o usuário", activity.clickForToast(R.id.login_button))
        // The reseller id is saved even though this login went no further.
        assertEquals("1001", PanelService.getSavedResellerId(app))
        activity.type(R.id.username_edit_text, "torcedor")
        assertEquals("Por favor, insira a senha", activity.clickForToast(R.id.login_button))
        activity.type(R.id.password_edit_text, "errada")
        assertEquals("Usuário ou senha inválidos", activity.clickForToast(R.id.login_button))
        // After a refused login the button is enabled again.
        assertTrue(activity.findViewById<Button>(R.id.login_button).isEnabled)
        activity.type(R.id.username_edit_text, "vencido")
        activity.type(R.id.password_edit_text, "senha")
        // A known user with an expired subscription is refused with a renewal message.
        assertEquals("Assinatura vencida. Renove com a sua revenda.", activity.clickForToast(R.id.login_button))
        activity.type(R.id.matrix_reseller_id, "9999")
        activity.type(R.id.username_edit_text, "torcedor")
        activity.type(R.id.password_edit_text, "gol123")
        assertEquals("Nenhum portal IPTV para esta revenda. Conecte a revenda primeiro.", activity.clickForToast(R.id.login_button))
        // None of the refused attempts stored a login or started a screen.
        assertNull(db.getLastSelectedAuth())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun keysMoveTheFocusBetweenTheFieldsAndTheButton() {
        val activity = open()
        val username = activity.findViewById<EditText>(R.id.username_edit_text)
        val password = activity.findViewById<EditText>(R.id.password_edit_text)
        val button = activity.findViewById<Button>(R.id.login_button)
        // Each key must be consumed by the view's handler. Otherwise dispatchKeyEvent returns
        // false and the assertion fails.
        fun press(view: View, key: Int) = assertTrue(view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key)))
        press(username, KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(password.isFocused)
        press(password, KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(username.isFocused)
        // Tab moves forward: from username to password, then from password to the button.
        press(username, KeyEvent.KEYCODE_TAB)
        press(password, KeyEvent.KEYCODE_TAB)
        assertTrue(button.isFocused)
        username.onEditorAction(EditorInfo.IME_ACTION_NEXT)
        assertTrue(password.isFocused)
        press(password, KeyEvent.KEYCODE_ENTER)
        assertTrue(button.isFocused)
        username.requestFocus()
        // Enter on the username field is consumed but leaves the focus where it is, unlike Enter
        // on the password field.
        press(username, KeyEvent.KEYCODE_ENTER)
        assertTrue(username.isFocused)
        password.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertTrue(button.isFocused)
        // None of these keys or editor actions submitted the form.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun leavingCancelsTheScreensCoroutinesAndClosesTheDatabase() {
        val controller = controller()
        settle()
        // The handle is captured before destroy so its state can be checked afterwards.
        val database = db.writableDatabase
        val job = controller.get().lifecycle.coroutineScope.coroutineContext[Job]!!
        controller.pause().stop().destroy()
        assertTrue(job.isCancelled)
        // Destroying the screen is expected to cancel its lifecycle scope and close the shared
        // database.
        assertFalse(database.isOpen)
    }

    @Test
    fun aDebuggableBuildIsStoppedBeforeTheScreenOpens() {
        // The app is marked debuggable before the activity is built. The screen then shows an
        // error dialog instead of its layout, and confirming the dialog finishes the activity.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Erro interno ao iniciar o aplicativo.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The login layout was never inflated.
        assertNull(activity.findViewById<View>(R.id.login_button))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
