/*
 * Starts the Login activity directly under Robolectric and checks that the user field is already
 * filled with the expected default user name.
 */
package at.ralravex.handycubes

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun launcherShowsLoginFields() {
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        assertEquals("max.mustermann", login.findViewById<EditText>(R.id.userfield).text.toString())
    }
}
