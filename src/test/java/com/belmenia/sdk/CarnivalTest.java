/*
 * Runs the Carnival SDK against a StandInServer on a free port. setUp points the server_root
 * preference at it and starts the engine; tests then post messages to the server and drive the
 * SDK's asynchronous calls. Wait turns each callback into a blocking result. Results are checked
 * both through the SDK and through the device record the server keeps.
 */
package com.belmenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.preference.PreferenceManager;

import com.qualadex.stub.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.URI;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
// A plain Application: the app's own start runs an engine and sets session_count from another thread.
@Config(application = Application.class)
public class CarnivalTest {

    private StandInServer mServer;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; getRoot gives the address stored below.
        mServer = new StandInServer(0).start();
        Application app = RuntimeEnvironment.getApplication();
        // An engine left running by an earlier test class would keep its queue and its server.
        Carnival.stopEngine();
        // commit writes synchronously, so the preference is stored before startEngine is called.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_root", mServer.getRoot()).commit();
        Carnival.startEngine(app, "0123456789012345678901234567890123456789");
    }

    @After
    public void tearDown() {
        // The engine stops first, then the server it was started against.
        Carnival.stopEngine();
        mServer.stop();
    }

    /**
     * Posts a message with an important attribute and with the title wrapped in a paragraph as its
     * text, then returns the id the server assigned.
     */
    private String post(String type, String title) throws Exception {
        return mServer.getMessaging().postMessage(new JSONObject().put("type", type).put("title", title)
                .put("text", "<p>" + title + "</p>").put("attributes", new JSONObject().put("important", "true"))).getString("id");
    }

    private ArrayList<Message> messages() {
        // The Void type argument plays no part: the list arrives through onSuccess(ArrayList), and
        // get infers its return type from this method's result.
        Wait<Void> messages = new Wait<>();
        Carnival.getMessages(messages);
        return messages.get();
    }

    private JSONObject device() throws Exception {
        Wait<String> id = new Wait<>();
        Carnival.getDeviceId(id);
        // The device id comes from the SDK, and the record for it is read back from the server
        // rather than from the SDK.
        return mServer.getMessaging().getDevice(id.get());
    }

    @Test
    public void streamServesMessagesByListAndId() throws Exception {
        post("text_message", "Welcome");
        String id = post("image_message", "Flashcards");
        Wait<Message> one = new Wait<>();
        Carnival.getMessage(id, one);
        assertEquals("Flashcards", one.<Message>get().getTitle());

        ArrayList<Message> messages = messages();
        // Both posts come back, and the one posted first comes first.
        assertEquals(2, messages.size());
        Message first = messages.get(0);
        assertEquals("text_message", first.getType());
        assertEquals("<p>Welcome</p>", first.getText());
        assertEquals("true", first.getAttributes().get("important"));
        assertFalse(first.isRead());
        assertNotNull(first.getCreatedAt());
    }

    @Test
    public void readMessageLowersTheUnreadCount() throws Exception {
        post("text_message", "One");
        post("text_message", "Two");
        Message first = messages().get(0);
        Wait<Void> read = new Wait<>();
        Carnival.setMessageRead(first, read);
        read.get();
        assertTrue(first.isRead());
        Wait<Integer> count = new Wait<>();
        Carnival.getUnreadMessageCount(count);
        assertEquals(1, (int) count.<Integer>get());
        // Both the callback form and the direct getter must report one unread message after one of
        // the two is read.
        assertEquals(1, Carnival.getUnreadMessageCount());
        assertTrue(messages().get(0).isRead());
    }

    @Test
    public void readOfNoMessageSendsNothing() {
        Wait<Void> read = new Wait<>();
        Carnival.setMessageRead(null, read);
        // Requests run in order, so once this one is answered a request for the null one would have been too.
        Wait<Integer> count = new Wait<>();
        Carnival.getUnreadMessageCount(count);
        count.get();
        // A count still at 1 means the read handler was never called.
        assertEquals(1, read.mLatch.getCount());
    }

    @Test
    public void deletedMessageLeavesStreamAndCache() throws Exception {
        post("text_message", "One");
        post("link_message", "Two");
        Message first = messages().get(0);
        Wait<Void> deleted = new Wait<>();
        Carnival.deleteMessage(first, deleted);
        deleted.get();
        assertEquals(1, messages().size());
        Wait<Message> again = new Wait<>();
        Carnival.getMessage(first.getMessageID(), again);
        // Asking for a deleted id must end in onFailure; failure() returns that error instead of
        // throwing it.
        assertNotNull(again.failure());
    }

    @Test
    public void attributesAndIdentityAreStoredOnTheDevice() throws Exception {
        AttributeMap attributes = new AttributeMap();
        attributes.putString("first_name", "Ann");
        attributes.putInt("session_count", 3);
        // Only removeAttribute is awaited, so the device checks rely on the unwaited calls before
        // it being handled first.
        Carnival.setAttributes(attributes, null);
        Carnival.setUserId("ann@example.com", null);
        Carnival.setUserEmail("ann@example.com", null);
        Wait<Void> removed = new Wait<>();
        Carnival.removeAttribute("first_name", removed);
        removed.get();

        JSONObject device = device();
        assertEquals(3, device.getJSONObject("attributes").getJSONObject("session_count").getInt("value"));
        assertFalse(device.getJSONObject("attributes").has("first_name"));
        assertEquals("ann@example.com", device.getString("user_id"));
        assertEquals("ann@example.com", device.getString("email"));
    }

    @Test
    public void eventsAndImpressionsAreUploaded() throws Exception {
        post("text_message", "One");
        Message message = messages().get(0);
        Carnival.logEvent(EventSource.SOURCE_LOCALYTICS, "Logged In");
        Carnival.registerMessageImpression(CarnivalImpressionType.IMPRESSION_TYPE_IN_APP_VIEW, message);

        JSONArray events = device().getJSONArray("events");
        // One event comes from logEvent and one from the impression, in call order.
        assertEquals(2, events.length());
        assertEquals("Logged In", events.getJSONObject(0).getString("name"));
        assertEquals("localytics", events.getJSONObject(0).getString("source"));
        // The test expects the impression event under the name "0", carrying the message's id.
        assertEquals("0", events.getJSONObject(1).getString("name"));
        assertEquals(message.getMessageID(), events.getJSONObject(1).getString("message_id"));
    }

    @Test
    public void trackingBeforeStartIsRefused() {
        Carnival.stopEngine();
        try {
            // With the engine stopped, trackClick must throw IllegalStateException; reaching
            // fail() means it did not.
            Carnival.trackClick("placement", URI.create("http://example.com/a"), null);
            fail();
        } catch (IllegalStateException expected) {
            // startEngine() must be called first
        }
    }

    /** Waits for one answer from the SDK, on its executor's thread. */
    private static class Wait<T> implements Carnival.CarnivalHandler<T>, Carnival.MessagesHandler,
            Carnival.AttributesHandler, Carnival.MessageDeletedHandler, Carnival.MessagesReadHandler {
        /**
         * It has a count of one, so the first callback of any kind releases the waiter.
         */
        final CountDownLatch mLatch = new CountDownLatch(1);
        Object mResult;
        Error mError;

        @Override
        public void onSuccess(T response) {
            mResult = response;
            mLatch.countDown();
        }

        @Override
        public void onSuccess(ArrayList<Message> response) {
            mResult = response;
            mLatch.countDown();
        }

        @Override
        public void onSuccess() {
            mLatch.countDown();
        }

        @Override
        public void onFailure(Error error) {
            mError = error;
            mLatch.countDown();
        }

        /**
         * Waits as failure() does and turns an error answer into an AssertionError. Otherwise it
         * casts the stored result to whatever type the caller expects, so a wrong type fails where
         * the caller uses it.
         */
        @SuppressWarnings("unchecked")
        <R> R get() {
            if (failure() != null) {
                throw new AssertionError(mError);
            }
            return (R) mResult;
        }

        Error failure() {
            try {
                // Thirty seconds with no callback fails the test with "no answer".
                assertTrue("no answer", mLatch.await(30, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return mError;
        }
    }
}
