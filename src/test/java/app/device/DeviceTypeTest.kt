/*
 * Checks the deviceType extension on the application: a 360dp smallest width gives "mobile", 600dp
 * gives "tablet", and television UI mode gives "television".
 */
package app.device

import android.app.UiModeManager
import android.content.res.Configuration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class DeviceTypeTest {
    /**
     * Each call reads the current Robolectric application, so qualifiers and shadow changes made
     * in a test apply.
     */
    private fun deviceType() = RuntimeEnvironment.getApplication().deviceType()

    @Test
    @Config(qualifiers = "sw360dp")
    fun aPhoneIsMobile() = assertEquals("mobile", deviceType())

    @Test
    @Config(qualifiers = "sw600dp")
    fun sixHundredDpIsATablet() = assertEquals("tablet", deviceType())

    // Robolectric's UiModeManager ignores the "television" qualifier: its shadow sets the mode.
    @Test
    fun aTelevisionIsTelevision() {
        val uiModeManager = RuntimeEnvironment.getApplication().getSystemService(UiModeManager::class.java)
        // Setting the mode type on the shadow is what the television check sees.
        shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        assertEquals("television", deviceType())
    }
}
