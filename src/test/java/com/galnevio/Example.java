package com.galnevio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.speech.RecognitionListener;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Unity's and the device's part: launches a plug-in's activity under Robolectric and performs the steps of the
 * file named on the command line, printing every log line (Unity's messages under the tag "Unity") and every
 * activity that the plug-in starts. Steps, one a line:
 * launch a|b [param] / call METHOD [ARG...] (a String[] as a,b,c) / mic [FILE.wav] (none: silence) / ready / beginning / rms DB /
 * partial P[/SCORE/P/SCORE...] / results P[/SCORE...] / end / error CODE / nugu PARAM / wait MS
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    public static void main(String[] args) {
        System.setProperty("steps", args[0]);
        Result result = new JUnitCore().run(Example.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Host.addRecognizer();
        Activity activity = null;
        for (String line : Files.readAllLines(Path.of(System.getProperty("steps")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] step = line.trim().split(" ", 2);
            String rest = step.length > 1 ? step[1] : "";
            switch (step[0]) {
                case "launch":
                    String[] what = rest.split(" ", 2);
                    Intent intent = new Intent();
                    if (what.length > 1) {
                        intent.putExtra("param", what[1]);
                    }
                    Class<? extends Activity> plugin = what[0].equals("a") ? com.galnevio.speech.android.MainActivity.class
                            : com.galnevio.speechrecognitionforandroid.MainActivity.class;
                    activity = Robolectric.buildActivity(plugin, intent).setup().get();
                    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
                    System.out.println("permissions asked: " + (asked == null ? "none" : Arrays.toString(asked.requestedPermissions)));
                    break;
                case "call":
                    call(activity, rest);
                    break;
                case "mic":
                    byte[] wav = rest.isEmpty() ? new byte[0] : Files.readAllBytes(Path.of(rest));
                    int data = new String(wav, 0, Math.min(wav.length, 200), "ISO-8859-1").indexOf("data") + 8;
                    Host.play(Arrays.copyOfRange(wav, Math.min(data, wav.length), wav.length));
                    break;
                case "nugu":
                    activity.sendBroadcast(new Intent(com.galnevio.speech.android.NuguBroadcastReceiver.NUGU_EVENT).putExtra("param", rest));
                    break;
                case "wait":
                    Thread.sleep(Long.parseLong(rest));
                    shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(rest)));
                    break;
                default:
                    recognizer(step[0], rest);
            }
            shadowOf(activity.getMainLooper()).idle();
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("started activity: " + started.toUri(0));
            }
        }
    }

    /** The last argument takes the rest of the line; $EXTERNAL stands for the external storage's folder. */
    private static void call(Activity activity, String line) throws Exception {
        String[] words = line.replace("$EXTERNAL", Environment.getExternalStorageDirectory().getPath()).split(" ", 2);
        for (Method method : activity.getClass().getMethods()) {
            int count = method.getParameterCount();
            String[] args = count == 0 || words.length == 1 ? new String[0] : words[1].split(" ", count);
            if (method.getName().equals(words[0]) && args.length == count) {
                Object[] values = new Object[count];
                for (int i = 0; i < count; i++) {
                    Class<?> type = method.getParameterTypes()[i];
                    values[i] = type == int.class ? Integer.valueOf(args[i]) : type == long.class ? Long.valueOf(args[i])
                            : type == String[].class ? args[i].split(",") : args[i];
                }
                System.out.println("returned: " + method.invoke(activity, values));
                return;
            }
        }
        throw new IllegalArgumentException("no public method for " + line);
    }

    /** What Android's recognition service reports to the plug-in's listener. */
    private static void recognizer(String event, String arg) {
        RecognitionListener listener = Host.recognizer();
        switch (event) {
            case "ready": listener.onReadyForSpeech(new Bundle()); break;
            case "beginning": listener.onBeginningOfSpeech(); break;
            case "rms": listener.onRmsChanged(Float.parseFloat(arg)); break;
            case "end": listener.onEndOfSpeech(); break;
            case "error": listener.onError(Integer.parseInt(arg)); break;
            case "partial": listener.onPartialResults(Host.results(arg)); break;
            case "results": listener.onResults(Host.results(arg)); break;
            default: throw new IllegalArgumentException("unknown step " + event);
        }
    }
}
