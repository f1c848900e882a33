package co.beldavel.easy_streaming;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ServiceConnection;
import android.os.Looper;

import com.valleren.demo.UnityHostExample;

import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * At mdpi this screen is 640×360 pixels; halving the long side gives 320×360 and scale 0.5 gives
 * 160×180, the frame size the DESCRIBE test expects.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class StreamingTest {
    private Activity activity;
    private ServiceController<StreamingManagerService> service;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    private ServiceConnection startStreaming() {
        UnityHostExample.answerConsent(activity, Activity.RESULT_OK);
        // Registers the service's binder, which the bind inside startService needs to find.
        service = UnityHostExample.createStreamingService();
        StreamingStarter.setVideoScale(0.5);
        ServiceConnection connection = StreamingStarter.startService(activity, MediaProjectionRetrieverActivity.getLastResult());
        // Robolectric queues the bind's connection callback on the main looper; idling runs it
        // before the test talks to the server.
        shadowOf(Looper.getMainLooper()).idle();
        return connection;
    }

    /**
     * Sends all requests at once and half-closes the socket so the server sees the end of input,
     * then reads until the server closes, so the answer holds every reply in order.
     */
    private static String rtsp(String request) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 8086)) {
            socket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
            socket.shutdownOutput();
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void consentGivesAMediaProjection() {
        MediaProjectionRetrieverActivity retriever = UnityHostExample.answerConsent(activity, Activity.RESULT_OK);
        MediaProjectionRetrieverActivity.MediaProjectionRetrieveResult result = MediaProjectionRetrieverActivity.getLastResult();
        assertFalse(result.isWaiting());
        assertTrue(result.isSuccess());
        assertNotNull(result.mediaProjection);
        // The retriever finishes itself once it has the answer.
        assertTrue(retriever.isFinishing());
    }

    @Test
    public void refusedConsentIsNoSuccessAndStartsNoService() {
        UnityHostExample.answerConsent(activity, Activity.RESULT_CANCELED);
        MediaProjectionRetrieverActivity.MediaProjectionRetrieveResult result = MediaProjectionRetrieverActivity.getLastResult();
        assertFalse(result.isWaiting());
        assertFalse(result.isSuccess());

        // A refused result makes startService return null without binding anything.
        assertNull(StreamingStarter.startService(activity, result));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void startedServiceDescribesTheScaledScreen() throws Exception {
        startStreaming();
        String answer = rtsp("OPTIONS rtsp://127.0.0.1:8086/ RTSP/1.0\r\nCSeq: 1\r\n\r\n"
                + "DESCRIBE rtsp://127.0.0.1:8086/ RTSP/1.0\r\nCSeq: 2\r\n\r\n"
                + "PLAY rtsp://127.0.0.1:8086/ RTSP/1.0\r\nCSeq: 3\r\n\r\n");

        assertTrue(answer, answer.startsWith("RTSP/1.0 200 OK\r\nCSeq: 1\r\nPublic: OPTIONS, DESCRIBE\r\n\r\n"));
        assertTrue(answer, answer.contains("RTSP/1.0 200 OK\r\nCSeq: 2\r\nContent-Type: application/sdp\r\n"));
        // Session.getSessionDescription writes b=AS as a bit rate divided by 1000, so b=AS:3000
        // needs a rate of 3,000,000, and the audio map line carries the 16000 sampling rate.
        for (String line : new String[] {"a=framesize:96 160-180", "a=framerate:24", "b=AS:3000", "a=rtpmap:97 mpeg4-generic/16000"}) {
            assertTrue(line, answer.contains(line + "\r\n"));
        }
        // PLAY is not among the methods the OPTIONS reply lists, so it gets 501.
        assertTrue(answer, answer.endsWith("RTSP/1.0 501 Not Implemented\r\nCSeq: 3\r\n\r\n"));
    }

    @Test
    public void unbindingAndDestroyingStopsTheServer() throws Exception {
        ServiceConnection connection = startStreaming();
        // session is the service's private field; it must be set while bound, null after destroy,
        // and the port must then refuse connections.
        assertNotNull(ReflectionHelpers.getField(service.get(), "session"));

        activity.unbindService(connection);
        service.destroy();
        assertNull(ReflectionHelpers.getField(service.get(), "session"));
        try {
            rtsp("OPTIONS * RTSP/1.0\r\nCSeq: 1\r\n\r\n");
            fail("port 8086 still accepts connections");
        } catch (ConnectException expected) {
            // Cleared so tearDown does not destroy the service a second time.
            service = null;
        }
    }

    @Test
    public void recordingDimensionHalvesTheLongSideAndScaleWorksInPlace() {
        // The longer of the first two values is halved in either orientation and the third stays
        // as it is; setDimensionScaleInPlace then scales the first two inside the given array, 640
        // and 360 by 0.5 to 320 and 180, and returns that same array.
        assertArrayEquals(new int[] {320, 360, 160}, DisplayUtil.getRecordingDimension(new int[] {640, 360, 160}));
        assertArrayEquals(new int[] {360, 320, 160}, DisplayUtil.getRecordingDimension(new int[] {360, 640, 160}));
        int[] dims = {640, 360, 160};
        assertSame(dims, DisplayUtil.setDimensionScaleInPlace(dims, 0.5));
        assertArrayEquals(new int[] {320, 180, 160}, dims);
    }
}
