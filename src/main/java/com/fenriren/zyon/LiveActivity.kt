/*
 * Plays one live channel in a VideoView. It reads the channel id from the launching intent, looks
 * that id up among the current login's saved live streams, and builds the stream address from the
 * login's server, user name and password plus the stream's id. If there is no login or no matching
 * stream, it shows a short message and closes.
 */
package com.fenriren.zyon

import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import android.widget.VideoView

import com.fenriren.zyon.database.DatabaseHelper

import unnamed.AuthRepository
import unnamed.BaseActivity

/**
 * Plays one live channel of the current login: extra_open_channel_id names its stream id,
 * extra_start_fullscreen hides the status bar.
 */
class LiveActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.getBooleanExtra("extra_start_fullscreen", false)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        setContentView(R.layout.activity_live)

        val channelId = intent.getLongExtra("extra_open_channel_id", -1L)
        val auth = AuthRepository.instance.currentAuth()
        val stream = auth?.let { DatabaseHelper.getInstance(this).getLiveStreamsByIds(it.username, listOf(channelId.toString())).firstOrNull() }
        if (auth == null || stream == null) {
            Toast.makeText(this, "Canal indisponível.", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        val videoView = findViewById<VideoView>(R.id.video_view)
        // trimEnd('/') stops a server address that ends in a slash from producing a double slash
        // before "live".
        videoView.setVideoURI(Uri.parse("${auth.serverUrl.trimEnd('/')}/live/${auth.username}/${auth.password}/${stream.streamId}.ts"))
        videoView.start()
    }
}
