// Stand-in für die Flutter-Engine: eine schlichte Activity, ohne Engine dahinter.
package io.flutter.embedding.android

import android.app.Activity

open class FlutterActivity : Activity()
