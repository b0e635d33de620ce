package ru.evrorel.app

import org.junit.Assert.assertEquals
import org.junit.Test

class LaunchTest : Host() {
    @Test fun launchOpensHomeWithHomeTab() {
        val a = launch()
        assertEquals(MainActivity.HOME_URL, loaded(a))
        assertEquals(R.id.nav_home, a.nav.selectedItemId)
    }

    @Test fun launchWithoutNetworkShowsOfflinePage() {
        network(false)
        val a = launch()
        assertEquals("https://appassets.androidplatform.net/assets/offline/index.html", loaded(a))
        assertEquals(true, a.offlineMode)
    }
}
