package com.galnevio.speech.android;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.galnevio.Host;
import com.galnevio.speech.android.google.SpeechService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import standin.RecordingServer;
import standin.SpeechServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.REQUEST_INSTALL_PACKAGES};
    private static Path recordings;

    @BeforeClass
    public static void startStandIns() throws IOException {
        recordings = Files.createTempDirectory("recordings");
        System.setProperty(SpeechService.SERVER_PROPERTY, "localhost:" + SpeechServer.start(0).getPort());
        System.setProperty(RecordAudioClient.URL_PROPERTY,
                "http://localhost:" + RecordingServer.start(0, recordings).getAddress().getPort() + "/record");
    }

    private static MainActivity launch(String param) {
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("param", param)).setup().get();
    }

    /** A session on a tone after 0.3 s of silence; Unity's messages once the result is in, with each score as S. */
    private static List<String> session(MainActivity activity, String turnId, int loudMs) throws InterruptedException {
        Host.play(Host.tone(300, loudMs));
        activity.UNITY_RequestToStartSR(new String[]{"stop"}, "bus1", "user7", turnId, "stops", 1);
        return Host.await("SR.onResults").stream().map(m -> m.replaceAll("/0\\.\\d+/", "/S/")).collect(Collectors.toList());
    }

    /** The upload thread's first answer from the recording server, waited for up to 10 s. */
    private static String upload() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            Optional<String> answer = ShadowLog.getLogsForTag(MainActivity.TAG).stream().map(log -> log.msg)
                    .filter(msg -> msg.startsWith("OnSpeech: execRecording: {")).findFirst();
            if (answer.isPresent()) {
                return answer.get();
            }
            Thread.sleep(10);
        }
        return "";
    }

    @After
    public void forgetTheActivity() {
        // LocalBroadcastManager's instance outlives a test: drop it with the activity's receiver
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @Test
    public void launchParamGivesTheToken() {
        assertEquals("t0k3n", launch("{\"accessToken\":\"t0k3n\"}").UNITY_RequestToGetToken());
        launch("not json");
        assertEquals(Arrays.asList("SR.onReadyForSpeech()", "SR.onReadyForSpeech()"), Host.unity());
    }

    @Test
    public void startAsksForMissingPermissionsAndStartsTheServices() {
        MainActivity activity = launch(null);
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(Arrays.asList("SR.onReadyForSpeech()"), Host.unity());
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver instanceof NuguBroadcastReceiver));
        // audio denied before: the start stops at the rationale, and so must the stop
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        Robolectric.buildActivity(MainActivity.class).setup().stop();
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        assertNull(shadowOf(launch(null)).getLastRequestedPermission());
    }

    @Test
    public void sessionStreamsTheVoiceAndSendsResultsToUnity() throws InterruptedException {
        String alternatives = "voice of 1.00 seconds/S/voice of 1.0 seconds/S/voice of 1 seconds/S/";
        assertEquals(Arrays.asList("SR.onReadyForSpeech()", "SR.onBeginningOfSpeech()",
                "SR.onPartialResults(1/voice of 0.50 seconds/S/voice of 0.5 seconds/S/voice of 1 seconds/S/)",
                "SR.onPartialResults(1/" + alternatives + ")", "SR.onEndOfSpeech()", "SR.onEndOfSpeech()",
                "SR.onResults(1/" + alternatives + ")"), session(launch(null), "turn3", 1000));
    }

    @Test
    public void finalResultIsUploadedWithTheSessionsFields() throws Exception {
        MainActivity activity = launch(null);
        session(activity, "turn4", 1000);
        upload();
        String stored = "";
        for (File file : recordings.toFile().listFiles((dir, name) -> name.endsWith(".txt"))) {
            stored += Files.readString(file.toPath());
        }
        assertTrue(stored.contains("appId=bus1\nuserId=user7\nturnId=turn4\nlabel=stops\nrealTalk=1\nsrResult=3/voice of 1.00 seconds/"));

        RecordAudioClient client = new RecordAudioClient();
        assertThrows(IOException.class, () -> client.doRecordAudio(new byte[0], 0, "bus1", "user7", "turn5", "stops", 1, "0/"));
        HttpServer stopped = RecordingServer.start(0, recordings);
        stopped.stop(0);
        String url = System.getProperty(RecordAudioClient.URL_PROPERTY);
        System.setProperty(RecordAudioClient.URL_PROPERTY, "http://localhost:" + stopped.getAddress().getPort());
        try {
            assertThrows(IOException.class, () -> client.doRecordAudio(new byte[2], 2, "bus1", "user7", "turn5", "stops", 1, "0/"));
        } finally {
            System.setProperty(RecordAudioClient.URL_PROPERTY, url);
        }

        // an upload waiting behind a slow one keeps its session's fields and results when the next session starts
        try (ServerSocket slow = new ServerSocket(0)) {
            slow.setSoTimeout(10000);
            System.setProperty(RecordAudioClient.URL_PROPERTY, "http://localhost:" + slow.getLocalPort());
            ShadowLog.clear();
            session(activity, "turn7", 1000);
            Socket held = slow.accept();
            System.setProperty(RecordAudioClient.URL_PROPERTY, url);
            ShadowLog.clear();
            session(activity, "turn8", 1000);
            Host.play(new byte[0]);
            activity.UNITY_RequestToStartSR(new String[]{"stop"}, "bus1", "user7", "turn9", "stops", 1);
            shadowOf(Looper.getMainLooper()).idle();
            held.close();
        }
        Path fields = recordings.resolve(upload().replaceAll(".*file=([^,}]*).*", "$1.txt"));
        activity.UNITY_RequestToForceStopSR();
        assertTrue(Files.readString(fields).contains("turnId=turn8\nlabel=stops\nrealTalk=1\nsrResult=3/voice of 1.00 seconds/"));
    }

    @Test
    public void stopEndsTheRecordingAndForceStopAlsoEndsRecognition() throws InterruptedException {
        MainActivity activity = launch(null);
        Host.play(new byte[0]);
        activity.UNITY_RequestToSetTime(30000, 1500, 600000);
        activity.UNITY_RequestToStartSR(new String[]{"stop"}, "bus1", "user7", "turn5", "stops", 1);
        shadowOf(Looper.getMainLooper()).idle();
        activity.UNITY_RequestToStopSR();
        Thread.sleep(100);
        activity.UNITY_RequestToForceStopSR();
        assertEquals(Arrays.asList("SR.onReadyForSpeech()", "SR.onBeginningOfSpeech()", "SR.onEndOfSpeech()",
                "SR.onEndOfSpeech()", "SR.onEndOfSpeechRecognition()"), Host.unity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void setTimeAndMaxAlternativesChangeTheNextSession() throws InterruptedException {
        MainActivity activity = launch(null);
        MainActivity.UNITY_RequestToSetMaxAlternatives(1);
        activity.UNITY_RequestToSetTime(400, 1500, 5000);
        try {
            // ended by the maximum time: no end of utterance from the server and one alternative
            assertEquals(Arrays.asList("SR.onReadyForSpeech()", "SR.onBeginningOfSpeech()",
                    "SR.onPartialResults(1/voice of 0.50 seconds/S/)", "SR.onEndOfSpeech()",
                    "SR.onResults(1/voice of 0.50 seconds/S/)"), session(activity, "turn6", 500));
        } finally {
            MainActivity.UNITY_RequestToSetMaxAlternatives(5);
        }
    }

    @Test
    public void installPackageViewsTheApkThroughTheProvider() {
        MainActivity activity = launch(null);
        activity.UNITY_RequestToInstallPackage(new File(Environment.getExternalStorageDirectory(), "Download/update.apk").getPath());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content://com.Galnevio.Epin.SpeakingBus.provider/external_files/Download/update.apk", intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
    }

    @Test
    public void requestNluStartsNuguWithTheTrimmedText() {
        MainActivity activity = launch(null);
        activity.UNITY_RequestToRequestNLU("  where is the next stop ");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("nugu.intent.action.REQUEST_NLU", intent.getAction());
        assertEquals("where is the next stop", intent.getStringExtra("requestText"));
    }

    @Test
    public void nuguExitFinishesAndExitsWhileOtherParamsChangeNothing() {
        MainActivity activity = launch(null);
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            for (String param : new String[]{"{\"ctl_type\":\"pause\"}", "not json"}) {
                activity.sendBroadcast(new Intent(NuguBroadcastReceiver.NUGU_EVENT).putExtra("param", param));
                shadowOf(Looper.getMainLooper()).idle();
            }
            activity.sendBroadcast(new Intent(NuguBroadcastReceiver.NUGU_EVENT).putExtra("param", "{\"ctl_type\":\"exit\"}"));
            assertEquals("exit 0", assertThrows(SecurityException.class, () -> shadowOf(Looper.getMainLooper()).idle()).getMessage());
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void decryptAceReadsWhatAesCbcEnciphered() throws Exception {
        String key = "0123456789abcdef";
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec(CommonUtil.ivBytes));
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal("next stop: city hall            ".getBytes())) {
            hex.append(String.format("%02x", b));
        }
        assertEquals("next stop: city hall", CommonUtil.decryptACE(hex.toString(), key));
        assertEquals("", CommonUtil.decryptACE("", key));
    }
}
