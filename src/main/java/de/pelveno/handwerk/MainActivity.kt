package de.pelveno.handwerk

import io.flutter.embedding.android.FlutterActivity

/** Die Flutter-App, die die Taps der Widgets öffnen. */
class MainActivity : FlutterActivity()
