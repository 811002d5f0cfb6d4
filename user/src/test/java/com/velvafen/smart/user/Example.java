/*
 * Runs the library end to end against a real server: builds a repository on a single-thread
 * executor, fetches config, prints the page-view events, matches a Button with id button1 against
 * the id events and records matches, then sends the app-start event and uploads. It asserts
 * nothing and only prints.
 */
package com.velvafen.smart.user;

import android.content.Context;
import android.widget.Button;

import com.velvafen.smart.common.ResourceIdsImpl;
import com.velvafen.smart.user.config.Event;
import com.velvafen.smart.user.event.ViewEvent;
import com.velvafen.smart.user.http.Client;
import com.velvafen.smart.user.log.LogDao;
import com.velvafen.smart.user.visitor.ViewMatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The library as an app uses it, against the server of -Devent.server (see README); tests leave it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // One executor fills both roles, so tasks run in submit order and an empty task's get()
        // waits for all work queued before it.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        LogDao logDao = new LogDao(context);
        EventLogRepository repository = new EventLogRepository.Builder(System.getProperty("event.server"))
                .client(new Client(context.getCacheDir())).logDao(logDao)
                .singleExecutor(executor).commonExecutor(executor).build();

        repository.fetchConfig(9);
        // Waits for fetchConfig's queued work before reading pages.
        executor.submit(() -> { }).get();
        for (Event event : repository.getPvEvents("MainActivity")) {
            System.out.println("page-view event " + event.getId());
        }
        Button button = new Button(context);
        button.setId(android.R.id.button1);
        ViewMatcher matcher = new ViewMatcher(new ResourceIdsImpl(context));
        for (Event event : repository.getEvents("MainActivity").getEvents()) {
            // Only id events are tried; path events need tree-index tags, so they print as no
            // match. The null arguments mean the button sits in no list.
            ViewEvent match = event.isIdMatcher() ? matcher.matches(button, event, null, null) : null;
            System.out.println("click event " + event.getId() + " " + event.getViewIdName() + " "
                    + event.getViewClassName() + ", matches button1: " + (match != null));
            if (match != null) {
                // The log takes the event's own id and type, with empty extra.
                repository.onEvent(event.getId(), event.getTypeId(), "MainActivity", "");
            }
        }

        repository.sendAppStartEventIfNeed(context.getSharedPreferences("example", 0), System.currentTimeMillis(), 9);
        repository.sendEvents(9);
        // Waits for the upload before counting rows; rows left mean the server did not confirm
        // with code 0.
        executor.submit(() -> { }).get();
        System.out.println("logs left after the upload: " + logDao.get(20).size());
        // Shutting down lets the worker thread end; closing releases the database.
        executor.shutdown();
        logDao.close();
    }
}
