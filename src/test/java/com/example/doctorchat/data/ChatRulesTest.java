/*
 * Unit checks of the body and head region lookups, of the service's handling of socket frames, and
 * of the null-tolerant JSON helpers. The region tests feed points in the tables' own coordinates
 * and expect a region number, -1 outside every region, and the earlier table entry where regions
 * overlap. The socket test needs a running service but no server, so it hands in a proxy
 * connection whose reads come from a queue.
 */
package com.example.doctorchat.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import com.example.doctorchat.AppHost;
import com.example.doctorchat.service.CoreService;
import com.example.doctorchat.utils.JsonUtil;
import com.example.doctorchat.utils.TyJsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.xsocket.connection.INonBlockingConnection;

import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/** The rules the chat rests on: region tables, socket frames, TyJsonObject and JsonUtil. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {

    @Test
    public void bodyRegions() {
        IBoady man = new ManBoady(), woman = new FemaleBoady();
        // front and back of the same point; outside is -1
        assertEquals(3, man.isRectCollisionBoady(0, 135, 190));
        assertEquals(5, man.isRectCollisionBoady(1, 135, 190));
        assertEquals(-1, man.isRectCollisionBoady(0, 5, 5));
        assertEquals(-1, woman.isRectCollisionBoady(1, 5, 5));
        // overlaps: the first table entry wins
        assertEquals(14, woman.isRectCollisionFrontBoady(104, 200)); // hand before chest
        assertEquals(12, man.isRectCollisionBehindBoady(130, 274)); // waist before buttocks
        assertEquals(6, man.isRectCollisionBehindBoady(95, 300)); // buttocks before hand
        assertEquals(3, woman.isRectCollisionFrontBoady(130, 225.2f)); // chest before abdomen
        assertEquals(6, woman.isRectCollisionBehindBoady(110, 321.5f)); // buttocks before leg
        assertEquals(4, woman.isRectCollisionBoady(0, 130, 300));
        assertEquals(0, woman.isRectCollisionBoady(1, 130, 120));
        // right and bottom edges are outside
        assertEquals(-1, man.isRectCollisionFrontBoady(161.05f, 100));
    }

    @Test
    public void headRegions() {
        IBoady man = new ManBoady(), woman = new FemaleBoady();
        // Head lookups take no side argument; each figure has its own table, and a point outside
        // every head region still gives -1.
        assertEquals(19, man.isRectCollisionHeader(130, 280)); // throat inside the neck
        assertEquals(7, man.isRectCollisionHeader(60, 280));
        assertEquals(20, man.isRectCollisionHeader(148, 178)); // eye before nose
        assertEquals(18, man.isRectCollisionHeader(130, 100));
        assertEquals(-1, man.isRectCollisionHeader(5, 5));
        assertEquals(19, woman.isRectCollisionHeader(130, 250));
        assertEquals(20, woman.isRectCollisionHeader(100, 176.1f)); // eye before face
        assertEquals(21, woman.isRectCollisionHeader(100, 200));
        assertEquals(16, woman.isRectCollisionHeader(60, 170));
        assertEquals(-1, woman.isRectCollisionHeader(5, 5));
    }

    /** One frame per onData; frames carrying response_type are acknowledgements and are dropped. */
    @Test
    public void socketFramesAndDroppedAcknowledgements() {
        // Only this test needs the running service, so the host is local; finally closes it even
        // when an assertion fails.
        AppHost host = new AppHost();
        try {
            host.startService();
            host.idle();
            final Deque<String> frames = new ArrayDeque<String>(Arrays.asList(
                    "{\"response_type\":1,\"server_code\":10005,\"message\":\"应答\"}",
                    "{\"server_code\":10005,\"message\":\"第一条\"}",
                    "{\"server_code\":10011,\"message\":\"第二条\"}"));
            // The proxy answers readStringByDelimiter from the queue and returns null for every
            // other method.
            INonBlockingConnection connection = (INonBlockingConnection) Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[] { INonBlockingConnection.class },
                    (proxy, method, args) -> "readStringByDelimiter".equals(method.getName()) ? frames.poll() : null);
            CoreService service = host.service();
            service.XsocketonData(connection);
            host.idle();
            // The first frame carries response_type, so no toast follows it.
            assertNull(ShadowToast.getTextOfLatestToast());
            service.XsocketonData(connection);
            host.idle();
            assertEquals("第一条", ShadowToast.getTextOfLatestToast());
            // After two calls one frame remains, so each onData read exactly one frame.
            assertEquals(1, frames.size());
            service.XsocketonData(connection);
            host.idle();
            assertEquals("第二条", ShadowToast.getTextOfLatestToast());
        } finally {
            host.close();
        }
    }

    @Test
    public void tyJsonObjectAndJsonUtil() throws Exception {
        // The sample holds an array of button objects, a JSON null and a string, to exercise each
        // fallback of the opt methods.
        TyJsonObject json = new TyJsonObject("{\"btns\":[{\"cont\":\"a\",\"type\":3},{\"cont\":\"b\"}],\"n\":null,\"s\":\"x\"}");
        // A JSON null and a missing key both read as the empty string.
        assertEquals("", json.optString("n"));
        assertEquals("", json.optString("missing"));
        // Asking for an array where the value is a string, or missing, gives null.
        assertNull(json.optJSONArray("s"));
        assertNull(json.optJSONArray("missing"));
        assertEquals(2, json.optJSONArray("btns").length());
        // the listed objects are the stored ones: a change through them shows in the object
        json.optListObj("btns").get(0).put("type", 4);
        // Reparsing the serialized object shows the change reached the stored array, not a copy.
        assertEquals(4, new TyJsonObject(json.toString()).optJSONArray("btns").optJSONObject(0).getInt("type"));
        assertEquals("", json.optListObj("btns").get(1).optString("type"));
        // Only objects are kept: three entries with the number 2 dropped give a list of 2; a
        // top-level object or null gives an empty list.
        assertEquals(2, JsonUtil.parseToList("[{\"a\":1},2,{\"b\":null}]").size());
        assertEquals("", JsonUtil.parseToList("[{\"b\":null}]").get(0).optString("b"));
        assertEquals(0, JsonUtil.parseToList("{\"a\":1}").size());
        assertEquals(0, JsonUtil.parseToList(null).size());
    }
}
