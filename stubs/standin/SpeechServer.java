// Stand-in for Google Cloud Speech, which can't be had here: a small gRPC server on a loopback port that answers
// StreamingRecognize from the audio it receives. Its transcripts tell the length of the voiced part and its
// confidences the loudness of it. Run: java standin.SpeechServer PORT
package standin;

import com.google.cloud.speech.v1.SpeechGrpc;
import com.google.cloud.speech.v1.SpeechRecognitionAlternative;
import com.google.cloud.speech.v1.StreamingRecognitionConfig;
import com.google.cloud.speech.v1.StreamingRecognitionResult;
import com.google.cloud.speech.v1.StreamingRecognizeRequest;
import com.google.cloud.speech.v1.StreamingRecognizeResponse;

import io.grpc.InsecureServerCredentials;
import io.grpc.Server;
import io.grpc.okhttp.OkHttpServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Locale;

public class SpeechServer extends SpeechGrpc.SpeechImplBase {
    private static final int LOUD = 1500;
    private static final long SILENCE_MS = 500;
    private static final long INTERIM_MS = 500;

    public static Server start(int port) throws IOException {
        // This server is plain-text and unauthenticated, unlike Google Cloud Speech, which
        // requires TLS and credentials.
        return OkHttpServerBuilder.forPort(new InetSocketAddress(InetAddress.getLoopbackAddress(), port),
                InsecureServerCredentials.create()).addService(new SpeechServer()).build().start();
    }

    public static void main(String[] args) throws Exception {
        Server server = start(Integer.parseInt(args[0]));
        System.out.println("Speech server stand-in on port " + server.getPort());
        server.awaitTermination();
    }

    @Override
    public StreamObserver<StreamingRecognizeRequest> streamingRecognize(StreamObserver<StreamingRecognizeResponse> responses) {
        return new StreamObserver<StreamingRecognizeRequest>() {
            StreamingRecognitionConfig config;
            long samples, voicedSamples, silentSamples;
            double voicedSquares;
            long nextInterim = INTERIM_MS;
            boolean done;

            @Override
            public synchronized void onNext(StreamingRecognizeRequest request) {
                if (request.hasStreamingConfig()) {
                    config = request.getStreamingConfig();
                    return;
                }
                // Audio sent before the config is dropped silently here, whereas Google Cloud
                // Speech ends the stream with an error when the first request carries no config.
                if (done || config == null) {
                    return;
                }
                int rate = config.getConfig().getSampleRateHertz();
                byte[] audio = request.getAudioContent().toByteArray();
                int frame = rate / 100 * 2; // 10 ms
                for (int at = 0; at + 1 < audio.length; at += frame) {
                    double squares = 0;
                    int peak = 0, n = 0;
                    for (int i = at; i + 1 < Math.min(at + frame, audio.length); i += 2, n++) {
                        // Every chunk is read as 16-bit little-endian PCM, whatever encoding the
                        // config names, while Google Cloud Speech decodes the named encoding.
                        int sample = (short) ((audio[i] & 0xff) | (audio[i + 1] << 8));
                        peak = Math.max(peak, Math.abs(sample));
                        squares += (double) sample * sample;
                    }
                    samples += n;
                    if (peak > LOUD) {
                        voicedSamples += n;
                        voicedSquares += squares;
                        silentSamples = 0;
                    }
                    else {
                        silentSamples += n;
                    }
                }
                if (voicedSamples == 0) {
                    return;
                }
                if (config.getSingleUtterance() && silentSamples * 1000 / rate >= SILENCE_MS) {
                    responses.onNext(StreamingRecognizeResponse.newBuilder().setSpeechEventType(
                            StreamingRecognizeResponse.SpeechEventType.END_OF_SINGLE_UTTERANCE).build());
                    finish();
                }
                else if (config.getInterimResults() && samples * 1000 / rate >= nextInterim) {
                    nextInterim += INTERIM_MS;
                    responses.onNext(result(false));
                }
            }

            @Override
            public void onError(Throwable t) {
                done = true;
            }

            @Override
            public synchronized void onCompleted() {
                if (!done) {
                    finish();
                }
            }

            private void finish() {
                done = true;
                if (voicedSamples > 0) {
                    responses.onNext(result(true));
                }
                responses.onCompleted();
            }

            /** Alternative i gives the voiced length with 2 - i decimals; confidence follows the loudness. */
            private StreamingRecognizeResponse result(boolean isFinal) {
                double seconds = (double) voicedSamples / config.getConfig().getSampleRateHertz();
                double decibels = 10 * Math.log10(voicedSquares / voicedSamples / (32768.0 * 32768.0));
                float confidence = (float) Math.max(0, Math.min(1, (decibels + 60) / 60));
                StreamingRecognitionResult.Builder result = StreamingRecognitionResult.newBuilder()
                        .setIsFinal(isFinal).setStability(isFinal ? 0 : 0.5f);
                // Alternatives are capped at three here, where Google Cloud Speech allows up to
                // 30.
                int count = Math.max(1, Math.min(3, config.getConfig().getMaxAlternatives()));
                for (int i = 0; i < count; i++) {
                    result.addAlternatives(SpeechRecognitionAlternative.newBuilder()
                            .setTranscript(String.format(Locale.ROOT, "voice of %." + (2 - i) + "f seconds", seconds))
                            .setConfidence(confidence * (1 - 0.2f * i)));
                }
                return StreamingRecognizeResponse.newBuilder().addResults(result).build();
            }
        };
    }
}
