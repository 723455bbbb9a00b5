/*
 * Encodes the panel's device page for this device's MAC as a 400 by 400 QR bitmap on
 * Dispatchers.Default. The latest bitmap is kept in a volatile field that getCachedQrCode reads
 * from any thread.
 */
package com.fenriren.zyon.services

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import unnamed.DeviceInfo

/** The QR on the login screen: the panel's device page for this device's MAC, drawn once and cached. */
object QrCodeHelper {
    private const val SIZE = 400

    @Volatile
    private var cached: Bitmap? = null

    fun getCachedQrCode(): Bitmap? = cached

    suspend fun generateQrCode(context: Context): Bitmap? = withContext(Dispatchers.Default) {
        val link = PanelService.PANEL_URL.toHttpUrl().newBuilder().addPathSegment("device")
            .addQueryParameter("mac", DeviceInfo.getMacAddress(context)).build().toString()
        try {
            val matrix = QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, SIZE, SIZE)
            // The pixels are filled row by row, so index 401 is column 1, row 1. Dark modules
            // become black pixels and the rest white.
            val pixels = IntArray(SIZE * SIZE) { if (matrix.get(it % SIZE, it / SIZE)) Color.BLACK else Color.WHITE }
            Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888).also { cached = it }
        } catch (e: WriterException) {
            null
        }
    }
}
