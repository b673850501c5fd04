package app.ota.install

import app.kiosk.KioskCallHandler
import br.com.cynevik.cynevik_flutter.MainActivity
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * The Flutter activity base of MainActivity: once the engine is configured, the three method
 * channels that the Flutter UI calls are served by the app's handlers.
 */
open class BaseActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // This cast holds only for MainActivity. Any other subclass fails here with a
        // ClassCastException.
        val activity = this as MainActivity
        // Channel names must match those the Flutter UI calls, or its calls go unhandled.
        MethodChannel(messenger, "kiosk").setMethodCallHandler(KioskCallHandler(activity, 0))
        MethodChannel(messenger, "tone").setMethodCallHandler(KioskCallHandler(activity, 1))
        MethodChannel(messenger, "ota_install").setMethodCallHandler(OtaInstallChannelHandler(activity))
    }
}
