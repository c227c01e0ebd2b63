package com.galnevio.speech.android;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Uploads an utterance as a WAV file, with its fields in the query, to the recording server whose URL the
 * system property "record.url" holds, and returns the server's JSON answer as a map.
 */
public class RecordAudioClient {
    public static final String URL_PROPERTY = "record.url";
    private static final int SAMPLE_RATE = 16000;

    public Map<String, Object> doRecordAudio(byte[] speechData, int speechIndex, String appId, String userId, String turnId,
                                             String label, int realTalk, String srResult) throws IOException, JSONException {
        String url = System.getProperty(URL_PROPERTY);
        if (url == null) {
            throw new IOException(URL_PROPERTY + " is not set");
        }
        String query = "?appId=" + encode(appId) + "&userId=" + encode(userId) + "&turnId=" + encode(turnId)
                + "&label=" + encode(label) + "&realTalk=" + realTalk + "&srResult=" + encode(srResult);
        HttpURLConnection connection = (HttpURLConnection) new URL(url + query).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "audio/wav");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(wavHeader(speechIndex));
                out.write(speechData, 0, speechIndex);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("recording server answered " + code);
            }
            JSONObject answer = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            Map<String, Object> result = new HashMap<>();
            for (Iterator<String> keys = answer.keys(); keys.hasNext(); ) {
                String key = keys.next();
                result.put(key, answer.get(key));
            }
            return result;
        }
        finally {
            connection.disconnect();
        }
    }

    private static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** The 44-byte header of a 16-bit mono PCM WAV file holding dataSize bytes. */
    private static byte[] wavHeader(int dataSize) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize);
        header.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1);
        header.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        return header.array();
    }
}
