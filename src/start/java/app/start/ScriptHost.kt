// The start: plays the script named by -Dscript against the app under Robolectric (see README); the
// device's shadows are set in robolectric.properties.
package app.start

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScriptHost {
    @Test
    fun play() {
        val script = System.getProperty("script")
        // A missing or blank -Dscript fails before the device launches.
        require(!script.isNullOrBlank()) { "name a script: -Dscript=FILE" }
        val device = Device.launch()
        println("launched: ${device.activity.componentName.flattenToShortString()}, lock task: ${device.lockTaskMode()}")
        for (line in File(script).readLines()) {
            // Blank lines and lines starting with # print nothing, not even the echo.
            if (line.isBlank() || line.trimStart().startsWith("#")) continue
            println("> $line")
            device.play(line).forEach { println("  $it") }
        }
    }
}
