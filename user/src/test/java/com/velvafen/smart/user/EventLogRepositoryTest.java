/*
 * Tests EventLogRepository against a local HttpServer that records each request's URI and body and
 * answers with whatever the status and answer fields hold. The real LogDao and Client exercise
 * storage, upload, config fetching and caching. Executors that run tasks inline make each
 * repository call finish before its assertions. The cases cover the builder's checks, storing an
 * event, uploading and deleting, the once-a-day app-start event, and config parsing with the
 * cache.
 */
package com.velvafen.smart.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;
import com.velvafen.smart.user.http.Client;
import com.velvafen.smart.user.log.Log;
import com.velvafen.smart.user.log.LogDao;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class EventLogRepositoryTest {

    private static final long HOUR = 3600000;

    /**
     * Synchronized because the server's handler thread appends while the test thread reads.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Volatile so that values a test changes are seen by the handler thread.
     */
    private volatile int status = 200;
    private volatile String answer = "{\"code\":0}";
    private HttpServer server;
    private Context context = RuntimeEnvironment.getApplication();
    private LogDao logDao = new LogDao(context);
    private EventLogRepository repository;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which builder() reads back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Each entry is the request URI, a space, then the body, so a POST upload reads
            // "/event/log/upload {...}".
            requests.add(exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes()));
            // answer.length() equals the byte count only because every answer is ASCII.
            exchange.sendResponseHeaders(status, answer.length());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer.getBytes());
            }
        });
        server.start();
        repository = newRepository();
    }

    @After
    public void tearDown() {
        server.stop(0);
        logDao.close();
    }

    private EventLogRepository newRepository() {
        // Inline executors make onEvent, sendEvents and fetchConfig finish synchronously; the
        // supplier adds channel=test, which the upload test finds in the body.
        return builder().requestParam(() -> Collections.<String, Object>singletonMap("channel", "test"))
                .singleExecutor(Runnable::run).commonExecutor(Runnable::run).build();
    }

    private EventLogRepository.Builder builder() {
        return new EventLogRepository.Builder("http://127.0.0.1:" + server.getAddress().getPort())
                .client(new Client(context.getCacheDir())).logDao(logDao);
    }

    private JSONObject uploaded(int request) throws Exception {
        // The regex strips the upload path and its space, leaving the JSON body of the given
        // request.
        return new JSONObject(requests.get(request).replaceFirst("^/event/log/upload ", ""));
    }

    @Test
    public void builderRefusesMissingPartsAndGivesDefaultExecutors() throws Exception {
        // A build without a client, then one without a logDao, must fail with these messages. The
        // third build sets no executors, so onEvent runs elsewhere and the loop polls up to 100
        // times 20 ms for the row.
        try {
            new EventLogRepository.Builder("").logDao(logDao).build();
            fail();
        } catch (RuntimeException e) {
            assertEquals("client must be set!", e.getMessage());
        }
        try {
            new EventLogRepository.Builder("").client(new Client(context.getCacheDir())).build();
            fail();
        } catch (RuntimeException e) {
            assertEquals("logDao must be set!", e.getMessage());
        }
        builder().build().onEvent(3, 1, "MainActivity", "");
        for (int i = 0; i < 100 && logDao.get(20).isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(1, logDao.get(20).size());
    }

    @Test
    public void onEventStoresTheLog() {
        // The times taken before and after bound the trigger time, so the repository must stamp
        // the current time.
        long before = System.currentTimeMillis();
        repository.onEvent(7, 1, "MainActivity", "buy");

        Log log = logDao.get(20).get(0);
        assertEquals("7 1 MainActivity buy", log.getEventId() + " " + log.getEventTypeId() + " "
                + log.getRefPageIdentifier() + " " + log.getExtra());
        assertTrue(log.getTriggerTime() >= before && log.getTriggerTime() <= System.currentTimeMillis());
    }

    @Test
    public void sendEventsUploadsTheNewestTwentyAndDeletesThemOnCodeZero() throws Exception {
        // Logs get ids 1 to 22; the upload must carry the newest 20, ids 22 down to 3, and the
        // delete must leave ids 2 and 1, newest first.
        for (int i = 1; i <= 22; i++) {
            repository.onEvent(i, 1, "MainActivity", "extra" + i);
        }
        repository.sendEvents(9);

        JSONObject body = uploaded(0);
        assertEquals("9 test", body.getLong("appId") + " " + body.getString("channel"));
        JSONArray events = body.getJSONArray("events");
        assertEquals(20, events.length());
        JSONObject newest = events.getJSONObject(0);
        assertEquals("22 1 MainActivity extra22", newest.getLong("id") + " " + newest.getLong("typeId") + " "
                + newest.getString("refPageIdentifier") + " " + newest.getString("extra"));
        assertTrue(newest.getLong("createTime") > 0);
        List<Log> left = logDao.get(20);
        assertEquals(2, left.size());
        assertEquals(2, left.get(0).getEventId());
    }

    @Test
    public void sendEventsKeepsTheLogsOnAnotherOrNoCodeOrNoAnswer() {
        repository.onEvent(7, 1, "MainActivity", "");
        answer = "{\"code\":1}";
        repository.sendEvents(9);
        answer = "{\"msg\":\"error\"}";
        repository.sendEvents(9);
        status = 500;
        answer = "{\"code\":0}";
        repository.sendEvents(9);
        assertEquals(3, requests.size());
        assertEquals(1, logDao.get(20).size());
    }

    @Test
    public void appStartEventGoesOnceADay() throws Exception {
        SharedPreferences sp = context.getSharedPreferences("test", Context.MODE_PRIVATE);
        // Noon today, so +11 hours stays on the same calendar day and +24 hours reaches the next.
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        long today = noon.getTimeInMillis();

        repository.sendAppStartEventIfNeed(sp, today, 9);
        JSONObject event = uploaded(0).getJSONArray("events").getJSONObject(0);
        // The app-start event is sent with id 0 and type -1.
        assertEquals("0 -1", event.getLong("id") + " " + event.getLong("typeId"));
        // A second call on the same day sends nothing; one a day later sends again.
        repository.sendAppStartEventIfNeed(sp, today + 11 * HOUR, 9);
        assertEquals(1, requests.size());
        repository.sendAppStartEventIfNeed(sp, today + 24 * HOUR, 9);
        assertEquals(2, requests.size());
    }

    @Test
    public void fetchConfigFillsThePagesFromTheCacheAndThenTheServer() throws Exception {
        // Main holds three view events and page view 3; Detail holds only page view 6.
        answer = "{\"code\":0,\"body\":[{\"pageIdentifier\":\"Main\",\"events\":["
                + "{\"id\":1,\"typeId\":1,\"viewIdentifier\":\"11@button1,android.widget.Button\"},"
                + "{\"id\":2,\"typeId\":1,\"viewIdentifier\":\"21@text1,android.widget.TextView\"},"
                + "{\"id\":3,\"typeId\":2},{\"id\":4,\"typeId\":4,\"viewIdentifier\":\"11@icon,android.widget.ImageView\"}]},"
                + "{\"pageIdentifier\":\"Detail\",\"events\":[{\"id\":6,\"typeId\":2}]}]}";
        repository.fetchConfig(9);
        assertTrue(requests.get(0).startsWith("/event/config/list?appId=9 "));
        // Two of Main's three view events land in getEvents, and the page is not flagged as in the
        // main window.
        assertEquals(2, repository.getEvents("Main").getEvents().size());
        assertFalse(repository.getEvents("Main").isInMainWindow());
        assertEquals(3, repository.getPvEvents("Main").get(0).getId());
        // Detail has no view events, so getEvents is null, yet it still counts as a page with
        // events.
        assertNull(repository.getEvents("Detail"));
        assertTrue(repository.hasEvent("Detail"));
        assertFalse(repository.hasEvent("Other"));

        // A new start reads the kept answer first; an answer without code 0 changes nothing.
        answer = "{\"code\":1,\"body\":[]}";
        // A fresh repository with the same cache directory reads the kept answer; the code-1
        // answer then leaves it unchanged.
        repository = newRepository();
        repository.fetchConfig(9);
        assertEquals(2, repository.getEvents("Main").getEvents().size());

        // A page that the answer leaves out keeps its entry.
        answer = "{\"code\":0,\"body\":[{\"pageIdentifier\":\"Main\",\"events\":["
                + "{\"id\":8,\"typeId\":1,\"viewIdentifier\":\"11@button1,android.widget.Button\"}]}]}";
        // Main is replaced by event 8, whose identifier makes the page count as in the main
        // window, while Detail keeps its earlier entry.
        repository.fetchConfig(9);
        assertEquals(8, repository.getEvents("Main").getEvents().get(0).getId());
        assertTrue(repository.getEvents("Main").isInMainWindow());
        assertEquals(6, repository.getPvEvents("Detail").get(0).getId());
    }
}
