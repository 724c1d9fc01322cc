/*
 * Checks parts that need no chat partner: the defaults Glide's builder fills in, ChatHistoryDb
 * storage scoped to CBApplication.nickname, and the relative time wording of ChatMessage.
 */
package com.alpha.chatbuzzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Image loader builder and public helpers. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest extends AppTestSupport {

    @Test
    public void imageLoaderBuilderFillsInDefaults() {
        Context context = RuntimeEnvironment.getApplication();
        // With no options set, build() must still supply an LRU bitmap pool of positive size and a
        // working request manager.
        Glide glide = new GlideBuilder().build(context);
        assertTrue(glide.getBitmapPool() instanceof LruBitmapPool);
        assertTrue(glide.getBitmapPool().getMaxSize() > 0);
        assertNotNull(glide.getRequestManagerRetriever().get(context));
        glide.clearMemory();
    }

    @Test
    public void historyKeepsEachAccountsRowsAndStatuses() {
        // History rows belong to the current nickname. Switching to carol hides alice's rows from
        // both getMessages and loadChat, and switching back makes them visible again for
        // deleteByUser.
        CBApplication.nickname = "alice";
        ChatHistoryDb.saveMessage("hi", "bob", "alice", 0, "p1");
        ChatHistoryDb.saveMessage("yo", "bob", "bob", 1, "p2");
        // The row is found by its packet id, p1, and its status set to 2.
        ChatHistoryDb.updateSendStatus("p1", 2);
        ArrayList<ChatMessage> messages = ChatHistoryDb.getMessages("bob");
        assertEquals(2, messages.size());
        assertEquals(2, messages.get(0).getStatus());
        ChatHistoryDb.loadChat();
        // loadChat groups rows by partner, so two messages with bob make one chat.
        assertEquals(1, CBApplication.chatsByJid.size());
        ChatHistoryDb.deleteById(messages.get(0).getId());
        assertEquals(1, ChatHistoryDb.getMessages("bob").size());

        CBApplication.nickname = "carol";
        assertTrue(ChatHistoryDb.getMessages("bob").isEmpty());
        ChatHistoryDb.loadChat();
        assertTrue(CBApplication.chatsByJid.isEmpty());
        CBApplication.nickname = "alice";
        ChatHistoryDb.deleteByUser("bob");
        assertTrue(ChatHistoryDb.getMessages("bob").isEmpty());
    }

    @Test
    public void timeAgoIsWordedFromTheMessageDate() {
        ChatMessage message = new ChatMessage("hi", "bob", "bob");
        long now = System.currentTimeMillis();
        // Worked cases: 30 s is worded in seconds, 3 h in hours, 36 h as " Yesterday" with a
        // leading space, and 65 days as "2 months ago".
        message.setDate(now - 30 * 1000L);
        assertEquals("30 sec ago", message.getTimeAgo());
        message.setDate(now - 3 * 3600 * 1000L);
        assertEquals("3 hours ago", message.getTimeAgo());
        message.setDate(now - 36 * 3600 * 1000L);
        assertEquals(" Yesterday", message.getTimeAgo());
        message.setDate(now - 65L * 24 * 3600 * 1000L);
        assertEquals("2 months ago", message.getTimeAgo());
    }
}
