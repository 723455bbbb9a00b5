package unnamed

import androidx.appcompat.app.AppCompatActivity

/** The activity base the app's screens share (AppCompat theme, lifecycle scope). */
open class BaseActivity : AppCompatActivity()
