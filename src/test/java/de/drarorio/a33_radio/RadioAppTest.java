/*
 * Robolectric tests drive the group list, station list and player screens against local HTTP
 * files. Before each test a RadioServer serves a folder on a loopback port, and the JVM's http
 * proxy properties send the app's absolute URLs there. Helpers advance the paused main looper
 * until adapters load, read list rows as maps, and tap rows to capture the started Intent, which
 * later steps feed into the next activity. Player tests read the private mediaPlayer field by
 * reflection and move the looper clock past the screen's start delay. After each test the server
 * is stopped and the proxy properties are cleared.
 */
package de.drarorio.a33_radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubs.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class RadioAppTest {

    /**
     * Registered with ShadowMediaPlayer in openRockEins so the shadow player accepts it as a data
     * source.
     */
    private static final String ROCK_EINS = "http://host-one.example/stream/rock1.mp3";
    /**
     * Set by serve and stopped in stopServer, which relies on serveStubs having run first.
     */
    private HttpServer server;

    @Before
    public void serveStubs() throws Exception {
        // The relative path resolves against the JVM's working directory, which must hold the
        // stubs folder.
        serve(Path.of("stubs"));
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Clearing the proxy keeps later tests in the same JVM from sending HTTP to a closed port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    // the stand-in serves a folder; the JVM's proxy settings lead the app's HTTP to it
    private void serve(Path folder) throws Exception {
        // A second call within a test stops the server serveStubs started, so only the new port is
        // open and the proxy points at it.
        if (server != null) {
            server.stop(0);
        }
        // Port 0 lets the system pick a free port; the real one is read back from getAddress for
        // the proxy property.
        server = RadioServer.start(0, folder.toAbsolutePath());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /**
     * Polls up to 200 rounds, each sleeping 25 ms of real time for background threads and
     * advancing the paused main looper by 100 ms to run posted callbacks. The wait is therefore
     * capped at about 5 s of real time and 20 s of looper time, and the final assert fails with
     * "timed out" if done never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * A non-null list adapter is what the tests treat as the list having loaded.
     */
    private static ListActivity loaded(ListActivity activity) throws InterruptedException {
        waitFor(() -> activity.getListAdapter() != null);
        return activity;
    }

    /**
     * Each item is read as a Map; String.valueOf turns a missing key into the text "null" rather
     * than throwing.
     */
    private static String row(ListActivity activity, int position, String key) {
        return String.valueOf(((Map<?, ?>) activity.getListAdapter().getItem(position)).get(key));
    }

    /**
     * Clicking through the ListView runs the activity's item-click handler; getNextStartedActivity
     * returns null if nothing was started.
     */
    private static Intent tap(ListActivity activity, int position) {
        ListView list = activity.getListView();
        list.performItemClick(null, position, activity.getListAdapter().getItemId(position));
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Expects exactly three groups in this order. Rock's zahl of 3 matches the three Rock stations
     * that tapOnAGroupOpensItsStations checks.
     */
    private static void assertGroups(ListActivity activity) {
        ListAdapter groups = activity.getListAdapter();
        assertEquals(3, groups.getCount());
        String[][] expected = {{"Pop", "2"}, {"Rock", "3"}, {"Jazz", "2"}};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], row(activity, i, "name"));
            assertEquals(expected[i][1], row(activity, i, "zahl"));
            System.out.println("group " + row(activity, i, "name") + " (" + row(activity, i, "zahl") + ")");
        }
    }

    @Test
    public void startListsEveryGroupFromTheFirstServer() throws Exception {
        // setupActivity runs create, start, resume and visible, so any download begins here.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertGroups(loaded(main));
        // No alert means the online path ran; the offline alert is covered by
        // offlineShowsTheAlertAndDownloadsNothing.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Building the first row's view checks that the adapter binds the name into R.id.name, not
        // just that it holds the map.
        View firstRow = main.getListAdapter().getView(0, null, main.getListView());
        assertEquals("Pop", ((TextView) firstRow.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void listComesFromTheSecondServerWhenTheFirstCannotBeRead() throws Exception {
        // With only android/RadioData_Android.json present, any request for another path gets 404.
        // The list can then only come from a request for this path, which the test expects the
        // second server to use.
        Path folder = Files.createTempDirectory("second-server");
        Files.createDirectories(folder.resolve("android"));
        Files.copy(Path.of("stubs/RadioData_Android.json"), folder.resolve("android/RadioData_Android.json"));
        serve(folder);
        assertGroups(loaded(Robolectric.setupActivity(MainActivity.class)));
    }

    @Test
    public void whenNeitherServerCanBeReadTheThirdIsAskedOnce() throws Exception {
        // An empty folder answers 404 for every path, so no server's data can be read.
        serve(Files.createTempDirectory("no-server"));
        List<String> asked = new CopyOnWriteArrayList<>();
        ProxySelector proxies = ProxySelector.getDefault();
        // The selector records each request's host in order and still routes it to the local
        // server. CopyOnWriteArrayList lets HTTP threads append while the test thread reads.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                asked.add(uri.getHost());
                return List.of(new Proxy(Proxy.Type.HTTP, server.getAddress()));
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            MainActivity main = Robolectric.setupActivity(MainActivity.class);
            waitFor(() -> asked.contains("host-three.example"));
            // The extra half second and idle give any repeated or fourth request time to show up
            // in the exact-list assert below.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of("host-one.example", "host-two.example", "host-three.example"), asked);
            // All three failures must leave the list without an adapter.
            assertNull(main.getListAdapter());
        } finally {
            // Restoring the default selector stops later tests from recording into this list.
            ProxySelector.setDefault(proxies);
        }
    }

    @Test
    public void offlineShowsTheAlertAndDownloadsNothing() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, getActiveNetworkInfo returns null, which
        // ConnectionDetector.isConnectingToInternet reports as false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Kein Internet", shadowOf(alert).getTitle().toString());
        assertEquals("Sie müssen Internet aktivieren!!!", shadowOf(alert).getMessage().toString());
        assertEquals("OK", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertNotNull(((ImageView) alert.findViewById(android.R.id.icon)).getDrawable());
        // After a pause for background work and an idle of the looper there is still no adapter,
        // so nothing was loaded while offline.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getListAdapter());
    }

    @Test
    public void tapOnAGroupOpensItsStations() throws Exception {
        // Row 1 is Rock. The intent carries its id 2, its zahl 3 and its name as string extras.
        Intent intent = tap(loaded(Robolectric.setupActivity(MainActivity.class)), 1);
        assertEquals(Main2Activity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("selectedid"));
        assertEquals("3", intent.getStringExtra("selectedzahl"));
        assertEquals("Rock", intent.getStringExtra("selectedname"));

        // Only create runs here, so the loading panel can be seen as visible before the station
        // list loads.
        ActivityController<Main2Activity> controller = Robolectric.buildActivity(Main2Activity.class, intent).create();
        View panel = controller.get().findViewById(R.id.linearLayout1);
        assertEquals(View.VISIBLE, panel.getVisibility());
        Main2Activity group = (Main2Activity) loaded(controller.start().resume().visible().get());
        assertEquals("Rock", ((TextView) group.findViewById(R.id.textView)).getText().toString());
        assertEquals(3, group.getListAdapter().getCount());
        assertEquals("Rock Eins", row(group, 0, "name"));
        assertEquals("Rock Drei", row(group, 2, "name"));
        // Once the stations have loaded, the panel is GONE.
        assertEquals(View.GONE, panel.getVisibility());
    }

    // Main3Activity opened by a tap on the first station of the group Rock
    private ActivityController<Main3Activity> openRockEins() throws Exception {
        // Registration must come before the player activity is built so the shadow accepts the URL
        // when it is set.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ROCK_EINS), new ShadowMediaPlayer.MediaInfo());
        Intent group = new Intent(RuntimeEnvironment.getApplication(), Main2Activity.class)
                .putExtra("selectedid", "2").putExtra("selectedzahl", "3").putExtra("selectedname", "Rock");
        // setup runs the full lifecycle; row 0 of Rock must carry the Rock Eins name, stream and
        // cover URLs.
        Intent station = tap(loaded(Robolectric.buildActivity(Main2Activity.class, group).setup().get()), 0);
        assertEquals("Rock Eins", station.getStringExtra("selectedname"));
        assertEquals(ROCK_EINS, station.getStringExtra("selectedmus"));
        assertEquals("http://host-one.example/cover.png", station.getStringExtra("selectedimg"));
        return Robolectric.buildActivity(Main3Activity.class, station).setup();
    }

    private static MediaPlayer player(Main3Activity activity) {
        // The field is null before the start delay has passed and after the player is released, as
        // the tests check.
        return ReflectionHelpers.getField(activity, "mediaPlayer");
    }

    private static String text(Main3Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View button(Main3Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches text that contains the label, ignoring case. Filtering to
        // Buttons drops labels such as status texts, and get(0) throws if no button matches.
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(view -> !(view instanceof Button));
        return found.get(0);
    }

    @Test
    public void stationShowsTheLoadingPanelThenPlaysWithItsCover() throws Exception {
        Main3Activity player = openRockEins().get();
        View panel = player.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Rock Eins", text(player, R.id.textView1));
        assertEquals(player.getString(R.string.loading), text(player, R.id.textView2));
        // After 9 s of looper time the panel still shows and no player exists. One more second, 10
        // s in all, crosses the start delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertNull(player(player));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, panel.getVisibility());
        // The player was given the Rock Eins URL and started.
        assertEquals(DataSource.toDataSource(ROCK_EINS), shadowOf(player(player)).getDataSource());
        assertTrue(player(player).isPlaying());
        ImageView cover = player.findViewById(R.id.coverImage);
        // The cover arrives off the main thread, so it is polled rather than asserted at once.
        waitFor(() -> cover.getDrawable() != null);
    }

    @Test
    public void playPauseAndStopControlThePlayer() throws Exception {
        Main3Activity player = openRockEins().get();
        // Play pressed before the start delay leaves the status text empty.
        button(player, "Play").performClick();
        assertEquals("", text(player, R.id.now_playing_text));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        MediaPlayer mediaPlayer = player(player);
        button(player, "Pause").performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(mediaPlayer).getState());
        assertEquals("pause playing ...", text(player, R.id.now_playing_text));
        button(player, "Play").performClick();
        assertTrue(mediaPlayer.isPlaying());
        assertEquals("playing ...", text(player, R.id.now_playing_text));
        // Half a second of playback first makes the zero position show that Stop rewinds rather
        // than just pausing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        button(player, "Stop").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(mediaPlayer).getState());
        assertEquals(0, mediaPlayer.getCurrentPosition());
    }

    @Test
    public void backReleasesThePlayerAndClosesTheScreen() throws Exception {
        Main3Activity player = openRockEins().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        MediaPlayer mediaPlayer = player(player);
        // Back must release the player (END), clear the field and finish the activity.
        player.onBackPressed();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
        assertNull(player(player));
        assertTrue(player.isFinishing());
    }

    @Test
    public void leavingThePlayerOtherwiseStopsTheTimerOrReleasesThePlayer() throws Exception {
        ActivityController<Main3Activity> early = openRockEins();
        // Tearing down before the 10 s delay and then letting the delay pass must create no
        // player, so leaving cancels the pending start.
        early.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(player(early.get()));

        ActivityController<Main3Activity> rotated = openRockEins();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        MediaPlayer mediaPlayer = player(rotated.get());
        // Tearing down after the player exists must release it.
        rotated.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
    }
}
