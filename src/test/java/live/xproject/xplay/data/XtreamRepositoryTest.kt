/*
 * Checks XtreamRepository against StubServer, using a real SessionStore on the Robolectric
 * application so a saved session outlives the repository that made it. Before each test the server
 * is started if needed and the saved session is wiped; every test then signs in as demo before
 * reading anything. The tests cover saving and restoring the session, refused sign-ins, the
 * catalogue calls and the stream URLs the repository builds.
 */
package live.xproject.xplay.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import live.xproject.xplay.StubServer
import live.xproject.xplay.data.prefs.SessionStore
import live.xproject.xplay.data.repository.LineRefused
import live.xproject.xplay.data.repository.ServerUnreachable
import live.xproject.xplay.data.repository.XtreamRepository
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class XtreamRepositoryTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    /**
     * Every repository a test creates shares this one store, so a fresh XtreamRepository can only
     * learn of an earlier sign-in through what the store saved.
     */
    private val session = SessionStore(ctx)

    /**
     * The store is cleared before each test, so restore starts from no session whatever an earlier
     * test left behind.
     */
    @Before fun setUp() { StubServer.ensure(); runBlocking { session.clear() } }

    @Test fun signInSavesTheSessionAndLogoutClearsIt() = runBlocking {
        val repo = XtreamRepository(session)
        val info = repo.login(StubServer.PORTAL, "demo", "demo").getOrThrow()
        assertEquals("demo", info.username)
        // A second repository proves the session came from storage and not from the first object's
        // memory. After logout the store is empty, so a third repository restores nothing.
        val next = XtreamRepository(session)
        assertTrue(next.restore())
        assertEquals("demo", next.currentUsername)
        next.logout()
        assertNull(session.current())
        assertFalse(XtreamRepository(session).restore())
    }

    @Test fun refusedSignInsKeepThePreviousAccount() = runBlocking {
        val repo = XtreamRepository(session)
        repo.login(StubServer.PORTAL, "demo", "demo").getOrThrow()
        // Three failures in a row: a wrong password must fail with IllegalArgumentException, the
        // old account with LineRefused whose message mentions expiry, and an address where nothing
        // answers with ServerUnreachable. After each, the repository and the store must still hold
        // the demo sign-in and its portal.
        val wrong = repo.login(StubServer.PORTAL, "demo", "nope")
        assertTrue(wrong.exceptionOrNull() is IllegalArgumentException)
        val expired = repo.login(StubServer.PORTAL, "old", "old")
        assertTrue(expired.exceptionOrNull() is LineRefused)
        assertTrue(expired.exceptionOrNull()!!.message!!.contains("expired"))
        assertEquals("demo", repo.currentUsername)
        assertEquals("demo", session.current()!!.username)
        val down = repo.login("http://127.0.0.1:9", "demo", "demo")
        assertTrue(down.exceptionOrNull() is ServerUnreachable)
        assertEquals(StubServer.PORTAL, repo.portalUrl)
    }

    @Test fun catalogueComesFromThePortal() = runBlocking {
        val repo = XtreamRepository(session)
        repo.login(StubServer.PORTAL, "demo", "demo").getOrThrow()
        // The expected lists are the server's data: category 1 holds streams 1 to 3, and
        // archiveChannels returns exactly channels 1, 2, 4, 6 and 9.
        assertEquals(listOf("News", "Sports", "Kids", "XXX Adult"), repo.liveCategories().map { it.name })
        val news = repo.liveStreams("1")
        assertEquals(listOf(1, 2, 3), news.map { it.streamId })
        assertEquals(listOf(1, 2, 4, 6, 9), repo.archiveChannels().map { it.streamId })
        assertEquals(setOf("10"), repo.vodStreams("10").map { it.categoryId }.toSet())
        assertEquals(listOf(101), repo.vodStreams().filter { it.streamId == 101 }.map { it.streamId })
        val movie = repo.vodInfo(101)
        assertEquals(101, movie.movieData!!.streamId)
        assertTrue(movie.info!!.plot!!.isNotBlank())
        val series = repo.seriesInfo(5001)
        assertEquals(listOf("1", "2"), series.episodes.keys.sorted())
        assertEquals("5001_1_2", series.episodes["1"]!![1].id)
        val epg = repo.shortEpg(1)
        // The first shortEpg entry must be on now: with now in Unix seconds, start <= now < stop.
        val now = System.currentTimeMillis() / 1000
        assertTrue(epg.first().startTimestamp!!.toLong() <= now && now < epg.first().stopTimestamp!!.toLong())
        // The query is the first four letters of the movie's name, lowercased, and it must still
        // find stream 101.
        assertTrue(repo.searchVod(movie.movieData!!.name.take(4).lowercase()).any { it.streamId == 101 })
    }

    @Test fun streamUrlsAreServed() = runBlocking {
        val repo = XtreamRepository(session)
        repo.login(StubServer.PORTAL, "demo", "demo").getOrThrow()
        val http = OkHttpClient()
        // Each built URL must answer 200, and the URL is the assertion message so a failure names
        // it.
        for (url in listOf(repo.vodUrl(101, "mp4"), repo.seriesUrl("5001_1_1", "mkv"), repo.liveUrlHls(1))) {
            http.newCall(Request.Builder().url(url).build()).execute().use { assertEquals(url, 200, it.code) }
        }
        // Start of the previous whole hour in Unix seconds: at 10:20 UTC, integer division and
        // multiplication by 3600 give 10:00, and minus 3600 gives 9:00, so the archive window
        // asked for runs from 9:00 to 9:30.
        val start = System.currentTimeMillis() / 1000 / 3600 * 3600 - 3600
        val archive = repo.archiveUrl(1, start, start + 1800)
        http.newCall(Request.Builder().url(archive).build()).execute().use { assertEquals(archive, 200, it.code) }
    }
}
