/*
 * Tests the version check: the automatic check on start and its single fetch per launch, manual
 * checks from the menu with a toast per outcome, and how dismissing a version hides it from later
 * automatic checks but not from manual ones. Each response is enqueued before the action that
 * fetches it.
 */
package online.syrovel.juiced

import android.content.DialogInterface.BUTTON_NEGATIVE
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class UpdateCheckTest : AppTest() {

    @Test
    fun startShowsPromptForNewerVersion() {
        server.enqueue(version())
        start()
        val prompt = awaitDialog("Aktualizácia 1.1.0")
        assertEquals("Je dostupná nová verzia aplikácie Juiced (1.1.0).\n\nRýchlejší štart", message(prompt))
        val request = server.takeRequest()
        // The ?t= parameter plus a no-cache header keeps cached copies of the JSON from hiding a
        // new version.
        assertTrue(request.path!!.startsWith("/juiced/app-version.json?t="))
        assertEquals("no-cache", request.getHeader("Cache-Control"))
    }

    @Test
    fun automaticCheckShowsNothingWithoutValidNewerVersion() {
        // None of these offers an update: the same or a lower code (1, 0), a blank apkUrl, a
        // server error and malformed JSON.
        for (answer in listOf(
            version(code = 1), version(code = 0), version(apkUrl = " "),
            MockResponse().setResponseCode(500), MockResponse().setBody("{versionCode")
        )) {
            // Needed each round, because checkedThisLaunch would otherwise skip the automatic
            // check after the first start.
            resetUpdater()
            server.enqueue(answer)
            start()
            awaitCheck()
        }
        // Five requests show that each answer was fetched, so the missing dialog comes from
        // rejecting it.
        assertEquals(5, server.requestCount)
        assertNull(dialog())
    }

    @Test
    fun secondStartDoesNotFetchAgain() {
        server.enqueue(version(code = 1))
        start()
        awaitCheck()
        // A new activity in the same process; checkedThisLaunch stays set, so no second request is
        // made.
        start()
        awaitCheck()
        assertEquals(1, server.requestCount)
    }

    @Test
    fun manualCheckFromMenuReportsEachOutcomeAndIgnoresASecondClick() {
        resetUpdater(checkedThisLaunch = true)
        start()
        server.enqueue(version(code = 1))
        checkFromMenu()
        // The second click comes while the first check is still running. One toast and one request
        // show that it is ignored.
        checkFromMenu()
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals("Kontrolujem aktualizácie…", toast())
        awaitCheck()
        // Code 1 matches the installed build, so the toast names the current version, 1.0.0.
        assertEquals("Máš najnovšiu verziu Juiced 1.0.0", toast())
        assertEquals(1, server.requestCount)

        server.enqueue(MockResponse().setResponseCode(404))
        checkFromMenu()
        awaitCheck()
        assertEquals("Nepodarilo sa skontrolovať aktualizácie. Skontroluj pripojenie.", toast())

        server.enqueue(version())
        checkFromMenu()
        awaitDialog("Aktualizácia 1.1.0")
    }

    @Test
    fun laterClosesPromptAndOnlyManualChecksOfferThatVersionAgain() {
        server.enqueue(version(changelog = ""))
        start()
        val prompt = awaitDialog("Aktualizácia 1.1.0")
        // An empty changelog leaves the message ending in the newline before it.
        assertEquals("Je dostupná nová verzia aplikácie Juiced (1.1.0).\n", message(prompt))
        click(prompt, BUTTON_NEGATIVE)
        assertFalse(prompt.isShowing)
        assertEquals(1, server.requestCount)

        // Simulates a new launch but keeps dismissedVersionCode, which the negative button set.
        state("checkedThisLaunch").set(null, false)
        server.enqueue(version())
        start()
        awaitCheck()
        // dialog() still returns the dismissed prompt, so no new prompt was shown for that
        // version.
        assertFalse(dialog()!!.isShowing)

        server.enqueue(version())
        // A manual check offers the dismissed version again.
        checkFromMenu()
        awaitDialog("Aktualizácia 1.1.0")
    }
}
