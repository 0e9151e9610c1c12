package app.res.ids.promise;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PromiseTest {

    @Test
    public void firstSettleWinsAndLateListenersRunAtOnce() {
        Promise promise = new Promise().resolve("first");
        promise.resolve("second");
        promise.reject("error");
        List<Object> seen = new ArrayList<>();
        promise.then(seen::add);
        promise.onFail(data -> seen.add("failed"));
        assertEquals(List.of("first"), seen);

        Promise nullResolved = new Promise().resolve(null);
        List<Object> values = new ArrayList<>();
        nullResolved.onDone(values::add);
        assertEquals(1, values.size());
        assertNull(values.get(0));
    }

    @Test
    public void eventsAndNotificationsAreSeparateAndReplayedToTheFirstListener() {
        Promise promise = new Promise();
        promise.emit("early");
        promise.notify("stop");
        List<Object> events = new ArrayList<>();
        List<Object> notifications = new ArrayList<>();
        promise.onEvent(events::add);
        promise.onNotification(notifications::add);
        promise.update("later");
        assertEquals(List.of("early", "later"), events);
        assertEquals(List.of("stop"), notifications);

        List<Object> triggers = new ArrayList<>();
        promise.setTriggerListener(triggers::add);
        promise.trigger("own");
        promise.notify("caller");
        assertEquals(List.of("own", "caller"), triggers);
        assertEquals(List.of("early", "later", "own"), events);
    }

    @Test
    public void chainRunsTheNextLinkAfterARejectionAndFollowsIt() {
        List<Object> seen = new ArrayList<>();
        Promise last = Promise.rejected("missing")
                .chain(data -> {
                    seen.add(data);
                    return Promise.resolved("started");
                })
                .chain(data -> {
                    seen.add(data);
                    return Promise.rejected("failed");
                });
        last.onFail(seen::add);
        assertEquals(List.of("missing", "started", "failed"), seen);
    }

    @Test
    public void allKeepsOrderRejectsOnTheFirstFailureAndResolvesEmptyAtOnce() {
        Promise second = new Promise();
        List<Object> results = new ArrayList<>();
        Promise.all(Promise.resolved(1), second, null).then(results::add);
        assertEquals(0, results.size());
        second.resolve(2);
        assertArrayEquals(new Object[]{1, 2, null}, (Object[]) results.get(0));

        List<Object> failures = new ArrayList<>();
        Promise.all(new Promise(), Promise.rejected("no")).onFail(failures::add);
        assertEquals(List.of("no"), failures);

        List<Object> empty = new ArrayList<>();
        Promise.all().then(empty::add);
        assertEquals(1, empty.size());
    }
}
