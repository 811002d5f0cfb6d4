/*
 * Records tracking events in a local log store and uploads them to the server, and loads from the
 * server which events each page should track. Log inserts and uploads both run on singleExecutor,
 * and an upload deletes its batch only after the server reports success. Config fetches run on
 * commonExecutor and fill eventMap with click events (type 1) and pvEventMap with page-view events
 * (type 2), keyed by page identifier. The getters read those maps from the caller's thread and
 * take no lock. Instances come only from Builder, which requires client and logDao.
 */
package com.velvafen.smart.user;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.velvafen.smart.common.Utils;
import com.velvafen.smart.user.config.ClickEvents;
import com.velvafen.smart.user.config.Event;
import com.velvafen.smart.user.http.Client;
import com.velvafen.smart.user.log.Log;
import com.velvafen.smart.user.log.LogDao;
import com.velvafen.smart.user.util.DateUtil;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventLogRepository {

    /**
     * A response counts as success only when its "code" equals this; optLong falls back to -1, so
     * a missing code is a failure.
     */
    private final int CODE_OK = 0;

    /**
     * Preference key holding the millis of the last time the start event was sent.
     */
    private final String PREF_APP_START_TIME = "app_start_time";

    private String server;

    private Client client;

    private LogDao logDao;

    private Executor singleExecutor;

    private Executor commonExecutor;

    private RequestParam requestParam;

    /**
     * activity->click events
     */
    private Map<String, ClickEvents> eventMap;

    /**
     * activity->pv events
     */
    private Map<String, List<Event>> pvEventMap;

    private EventLogRepository(String server) {
        this.server = server;
        eventMap = new HashMap<>();
        pvEventMap = new HashMap<>();
    }

    /**
     * The insert is queued on singleExecutor, so it is ordered with uploads when that executor
     * runs one task at a time. The trigger time is taken when the task runs, not when this is
     * called. On a SQLiteException the event is dropped.
     */
    public void onEvent(final long eventId, final long typeId, final String refPageName, final String extra) {
        singleExecutor.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    long triggerTime = System.currentTimeMillis();
                    logDao.insert(new Log(eventId, triggerTime, typeId, refPageName, extra));
                    Logger.v("onEvent:" + typeId + "-" + eventId);
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The start event is eventId 0 with typeId -1. The preference is written right away, whatever
     * the upload's outcome, so a failed upload is not retried by this method that day.
     */
    public void sendAppStartEventIfNeed(SharedPreferences sp, long currentMills, final long appId) {
        long appFirstStartMillis = sp.getLong(PREF_APP_START_TIME, 0);
        // This runs at most once per day, as judged by DateUtil.isTheSameDay. A stored 0 means
        // nothing has been sent yet, so the first start always sends.
        if (!DateUtil.isTheSameDay(appFirstStartMillis, currentMills)) {
            onEvent(0, -1, "", "");
            sendEvents(appId);
            sp.edit().putLong(PREF_APP_START_TIME, currentMills).apply();
        }
    }

    /**
     * One call sends one batch of up to 20 logs from logDao.get(20); further logs wait for later
     * calls. If the response code is not 0, or parsing throws, the batch stays stored and is sent
     * again on a later call.
     */
    public void sendEvents(final long appId) {
        singleExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (EventLogRepository.this) {

                    try {
                        List<Log> logs = logDao.get(20);
                        if (logs.isEmpty()) {
                            return;
                        }

                        Map<String, Object> params = new HashMap<>();
                        if (requestParam != null) {
                            // Added first, so "appId" and "events" override any caller keys with
                            // the same names.
                            params.putAll(requestParam.params());
                        }
                        params.put("appId", appId);
                        params.put("events", convertLog(logs));

                        String url = server + "/event/log/upload";
                        Client.Call call = client.makeCall(Client.Method.POST, url, params);
                        JSONObject object = new JSONObject(call.execute());
                        if (CODE_OK == object.optLong("code", -1)) {
                            logDao.delete(logs);
                            Logger.v("delete logs:" + logs.size());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The cached response is applied first, so the maps fill before the network returns. The fresh
     * response then replaces entries for the pages it lists. The maps are never cleared, so pages
     * missing from it keep their cached config.
     */
    public void fetchConfig(final long appId) {
        commonExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> params = new HashMap<>();
                params.put("appId", appId);
                String url = server + "/event/config/list";

                Client.Call call = client.makeCall(Client.Method.GET, url, params);

                fetchActivityEvents(call.cache());

                fetchActivityEvents(call.execute());
            }
        });
    }

    /**
     * Null when the page has no click events configured.
     */
    public ClickEvents getEvents(String activity) {
        return eventMap.get(activity);
    }

    public List<Event> getPvEvents(String activity) {
        return pvEventMap.get(activity);
    }

    /**
     * True when the page has a non-empty click list or a non-empty page-view list. For example, a
     * page with only page-view events still returns true.
     */
    public boolean hasEvent(String activity) {
        return (eventMap.get(activity) != null && !Utils.isEmpty(eventMap.get(activity).getEvents())) ||
                !Utils.isEmpty(pvEventMap.get(activity));
    }

    /**
     * Maps each log's eventId to "id" and its triggerTime to "createTime", in list order.
     */
    private JSONArray convertLog(List<Log> logs) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < logs.size(); i++) {
            JSONObject object = new JSONObject();
            Log log = logs.get(i);
            object.put("id", log.getEventId());
            object.put("typeId", log.getEventTypeId());
            object.put("refPageIdentifier", log.getRefPageIdentifier());
            object.put("createTime", log.getTriggerTime());
            object.put("extra", log.getExtra());
            array.put(object);
        }

        return array;
    }

    /**
     * Null or empty input and non-zero codes are ignored. A JSONException part way through keeps
     * the pages already stored.
     */
    private void fetchActivityEvents(String eventsRes) {
        if (Utils.isEmpty(eventsRes)) return;
        try {
            JSONObject object = new JSONObject(eventsRes);
            long code = object.optLong("code", -1);
            if (CODE_OK == code) {
                JSONArray pages = object.getJSONArray("body");

                for (int i = 0; i < pages.length(); i++) {

                    JSONObject pageObject = pages.getJSONObject(i);

                    String pageIdentifier = pageObject.optString("pageIdentifier");
                    JSONArray events = pageObject.getJSONArray("events");
                    List<Event> clickEvents = new ArrayList<>();
                    List<Event> pvEvents = new ArrayList<>();

                    // The flag starts true and turns false at the first click event outside the
                    // main window, then stays false. For example, clicks with true, false, true
                    // give false. Events with other type ids are skipped.
                    boolean inMainWindow = true;
                    for (int j = 0; j < events.length(); j++) {
                        Event event = Event.fromJson(events.getJSONObject(j));
                        if (2 == event.getTypeId()) {
                            pvEvents.add(event);
                        } else if (1 == event.getTypeId()) {
                            if (inMainWindow) {
                                inMainWindow = event.isInMainWindow();
                            }
                            clickEvents.add(event);
                        }
                    }

                    // A page is added only to the maps for which it has events, so a page with
                    // only page-view events gets no ClickEvents.
                    if (!clickEvents.isEmpty()) {
                        eventMap.put(pageIdentifier, new ClickEvents(inMainWindow, clickEvents));
                    }

                    if (!pvEvents.isEmpty()) {
                        pvEventMap.put(pageIdentifier, pvEvents);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the live map, so changes made here show up in the lookups above.
     */
    @VisibleForTesting
    public Map<String, ClickEvents> getEventMap() {
        return eventMap;
    }

    @VisibleForTesting
    public Map<String, List<Event>> getPvEventMap() {
        return pvEventMap;
    }

    /**
     * The repository is created in the constructor and filled in by each setter. build returns
     * that same instance.
     */
    public static class Builder {
        private EventLogRepository repository;

        public Builder(@NonNull String server) {
            repository = new EventLogRepository(server);
        }

        public Builder client(Client client) {
            repository.client = client;
            return this;
        }

        public Builder logDao(LogDao logDao) {
            repository.logDao = logDao;
            return this;
        }

        public Builder requestParam(RequestParam requestParam) {
            repository.requestParam = requestParam;
            return this;
        }

        public Builder singleExecutor(Executor executor) {
            repository.singleExecutor = executor;
            return this;
        }

        public Builder commonExecutor(Executor executor) {
            repository.commonExecutor = executor;
            return this;
        }

        /**
         * Defaults: a single thread for logs, and a pool of 2 to 20 threads with a 64-slot queue.
         * Extra threads start only when the queue is full, and when the pool is also at its limit
         * the oldest queued task is dropped. A missing client or logDao throws.
         */
        public EventLogRepository build() {
            if (repository.singleExecutor == null) {
                repository.singleExecutor = Executors.newSingleThreadExecutor();
            }
            if (repository.commonExecutor == null) {
                repository.commonExecutor = new ThreadPoolExecutor(2, 20, 20, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>(64), new ThreadPoolExecutor.DiscardOldestPolicy());
            }
            if (repository.client == null) {
                throw new RuntimeException("client must be set!");
            }
            if (repository.logDao == null) {
                throw new RuntimeException("logDao must be set!");
            }
            return repository;
        }

    }

    /**
     * Queried once per upload batch on the upload thread; its entries are merged into the request
     * body.
     */
    public interface RequestParam {
        public Map<String, Object> params();
    }
}
