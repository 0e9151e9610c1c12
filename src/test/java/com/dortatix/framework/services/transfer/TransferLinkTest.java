package com.dortatix.framework.services.transfer;

import static com.dortatix.framework.services.transfer.TransferTest.events;
import static com.dortatix.framework.services.transfer.TransferTest.item;
import static com.dortatix.framework.services.transfer.TransferTest.transferResults;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.CalendarContract;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import testing.MemoryProvider;
import testing.Phone;

/**
 * The chunks on the link, with this test as the other device: each chunk starts with the type (one
 * hex character), the chunk indicator and the uuid; the feedback with the type, the indicator, the
 * status (one digit) and the uuids.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferLinkTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TransferTest.useFreePortsAndLoopback(app);
    }

    private static ZMQ.Socket socket(ZContext zmq, SocketType type, String address, boolean bind) {
        ZMQ.Socket socket = zmq.createSocket(type);
        socket.setReceiveTimeOut(10000);
        if (bind) {
            socket.bind(address);
        } else {
            socket.connect(address);
        }
        return socket;
    }

    private static byte[] chunk(String header, byte[] content) {
        byte[] head = header.getBytes(StandardCharsets.UTF_8);
        byte[] chunk = Arrays.copyOf(head, head.length + content.length);
        System.arraycopy(content, 0, chunk, head.length, content.length);
        return chunk;
    }

    /** Sends a file item as a source does: its JSON, its data in chunks of at most 64 KiB, the end. */
    private static String sendFile(ZMQ.Socket out, Transfer.SupportedTypes type, File path, byte[] data, boolean lockScreen) throws Exception {
        JSONObject item = item(type, new JSONObject().put("id", "1").put("name", path.getName()).put("path", path.getPath())
                .put("size", data.length).put("lockScreen", lockScreen));
        String header = Integer.toHexString(type.ordinal());
        String uuid = item.getString("uuid");
        out.send(header + "B" + uuid + item);
        for (int offset = 0; offset < data.length; offset += 65498) {
            out.send(chunk(header + "D" + uuid, Arrays.copyOfRange(data, offset, Math.min(data.length, offset + 65498))), 0);
        }
        out.send(header + "E" + uuid);
        return uuid;
    }

    @Test
    public void serverWritesAMediaFileAndSetsTheWallpaperFromDataChunks() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.SET_WALLPAPER);
        Phone phone = Phone.start().waitForBoot();
        Phone.Call server = TransferTest.openServer(phone);
        byte[] photo = new byte[100000];
        new Random(1).nextBytes(photo);
        File photoFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "photo.jpg");
        ByteArrayOutputStream wallpaper = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, wallpaper);

        try (ZContext zmq = new ZContext()) {
            ZMQ.Socket out = socket(zmq, SocketType.PUSH, "tcp://127.0.0.1:" + TransferLink.linkServerPort, false);
            ZMQ.Socket feedback = socket(zmq, SocketType.PULL, "tcp://127.0.0.1:" + (TransferLink.linkServerPort + 1), false);
            String photoId = sendFile(out, Transfer.SupportedTypes.Images, photoFile, photo, false);
            assertEquals("5E0" + photoId, feedback.recvStr());
            String wallpaperId = sendFile(out, Transfer.SupportedTypes.Wallpaper, new File(app.getCacheDir(), "wallpaper.png"), wallpaper.toByteArray(), true);
            assertEquals("aE0" + wallpaperId, feedback.recvStr());
        }

        assertArrayEquals(photo, Files.readAllBytes(photoFile.toPath()));
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_LOCK));
        phone.until(() -> events(server, "itemsArrived").size() == 2);
        assertEquals(TransferableContentItemStatus.Ok.ordinal(),
                events(server, "itemsArrived").get(0).getJSONArray("data").getJSONObject(0).getInt("status"));
        phone.notify(server, new JSONObject().put("name", "close"));
        phone.until(() -> server.done());

        // The closed server freed its ports: it opens again.
        Phone.Call again = TransferTest.openServer(phone);
        phone.notify(again, new JSONObject().put("name", "close"));
        phone.until(() -> again.done());
    }

    @Test
    public void sourceSendsAFileInChunksAndReadsTheStatusesOfTheFeedback() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        File clip = new File(app.getFilesDir(), "clip.mp4");
        byte[] data = new byte[70000];
        new Random(2).nextBytes(data);
        Files.write(clip.toPath(), data);
        JSONObject item = item(Transfer.SupportedTypes.Video, new JSONObject().put("id", "4").put("name", "clip.mp4")
                .put("path", clip.getPath()).put("size", data.length));
        String uuid = item.getString("uuid");
        String[] others = {UUID.randomUUID().toString(), UUID.randomUUID().toString(), UUID.randomUUID().toString()};
        Phone.Call client;

        try (ZContext zmq = new ZContext()) {
            ZMQ.Socket in = socket(zmq, SocketType.PULL, "tcp://127.0.0.1:" + TransferLink.linkServerPort, true);
            ZMQ.Socket feedback = socket(zmq, SocketType.PUSH, "tcp://127.0.0.1:" + (TransferLink.linkServerPort + 1), true);
            client = phone.send("transfer", IPC.request.LINK_DEVICE, new JSONObject().put("linkDetails",
                    new JSONObject().put("type", 0).put("details", new JSONObject().put("address", "127.0.0.1").put("port", TransferLink.linkServerPort))));
            Phone.Call linking = client;
            phone.until(() -> !events(linking, "ready").isEmpty());
            phone.notify(client, new JSONObject().put("name", "transfer").put("notification", new JSONArray().put(item)));

            assertEquals("6B" + uuid + item, in.recvStr());
            byte[] first = in.recv(0);
            byte[] second = in.recv(0);
            assertEquals(65536, first.length);
            assertEquals("6D" + uuid, new String(first, 0, 38, StandardCharsets.UTF_8));
            assertEquals("6D" + uuid, new String(second, 0, 38, StandardCharsets.UTF_8));
            assertArrayEquals(Arrays.copyOfRange(data, 65498, data.length), Arrays.copyOfRange(second, 38, second.length));
            assertEquals("6E" + uuid, in.recvStr());

            // One uuid, a list of uuids, and a status that is no digit: that one counts as an error.
            feedback.send("6E0" + uuid);
            feedback.send("1A2" + others[0] + ", " + others[1]);
            feedback.send("3Ax" + others[2]);
            phone.until(() -> transferResults(linking).size() == 4);

            // A file listed larger than it is: its data stops where the file ends, and the next item follows.
            File note = new File(app.getFilesDir(), "note.mp4");
            Files.write(note.toPath(), new byte[10]);
            JSONObject longer = item(Transfer.SupportedTypes.Video, new JSONObject().put("id", "5").put("name", "note.mp4")
                    .put("path", note.getPath()).put("size", 100));
            phone.notify(client, new JSONObject().put("name", "transfer").put("notification", new JSONArray().put(longer).put(item)));
            assertEquals("6B" + longer.getString("uuid") + longer, in.recvStr());
            assertEquals(38 + 10, in.recv(0).length);
            assertEquals("6B" + uuid + item, in.recvStr());
        }
        assertEquals(TransferableContentItemStatus.Ok.ordinal(), (int) transferResults(client).get(uuid));
        assertEquals(TransferableContentItemStatus.MissingPermission.ordinal(), (int) transferResults(client).get(others[1]));
        assertEquals(TransferableContentItemStatus.GeneralError.ordinal(), (int) transferResults(client).get(others[2]));
    }

    @Test
    public void serverDropsABrokenItemAndAFileItMayNotWriteAndFailsABatchWithABadEntry() throws Exception {
        MemoryProvider calendar = TransferTest.provider(CalendarContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        Phone phone = Phone.start().waitForBoot();
        Phone.Call server = TransferTest.openServer(phone);
        File denied = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "denied.jpg");
        String broken = UUID.randomUUID().toString();
        JSONObject good = item(Transfer.SupportedTypes.Calendar, new JSONObject().put("title", "Launch"));
        JSONObject bad = item(Transfer.SupportedTypes.Calendar, new JSONObject());
        bad.remove("details");

        try (ZContext zmq = new ZContext()) {
            ZMQ.Socket out = socket(zmq, SocketType.PUSH, "tcp://127.0.0.1:" + TransferLink.linkServerPort, false);
            ZMQ.Socket feedback = socket(zmq, SocketType.PULL, "tcp://127.0.0.1:" + (TransferLink.linkServerPort + 1), false);
            out.send("5B" + broken + "{no json");
            out.send(chunk("5D" + broken, new byte[10]), 0);
            out.send("5E" + broken);
            String deniedId = sendFile(out, Transfer.SupportedTypes.Images, denied, new byte[10], false);
            out.send("4A" + good.getString("uuid") + new JSONArray().put(good).put(bad));
            // Each failed item gets its status at its end: the broken one an error, the file a missing permission.
            assertEquals("5E1" + broken, feedback.recvStr());
            assertEquals("5E2" + deniedId, feedback.recvStr());
            assertEquals("4A1" + good.getString("uuid") + ", " + bad.getString("uuid"), feedback.recvStr());
        }

        assertFalse(denied.exists());
        assertTrue(calendar.rows(CalendarContract.Events.CONTENT_URI).isEmpty());
        phone.notify(server, new JSONObject().put("name", "close"));
        phone.until(() -> server.done());
    }
}
