package unnamed

import android.app.Activity

/** The Activity that the container's screens extend. */
open class BaseActivity : Activity()
