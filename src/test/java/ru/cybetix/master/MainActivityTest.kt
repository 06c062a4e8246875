/*
 * Checks that a fresh start of MainActivity shows the master PIN login with its "pin" field.
 * StubsRule runs at order 0, so it is in place before the compose rule launches the activity.
 */
package ru.cybetix.master

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule(order = 0)
    val stubs = StubsRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnThePinLogin() {
        rule.onNodeWithText("Введите PIN-код мастера").assertExists()
        rule.onNodeWithTag("pin").assertExists()
    }
}
