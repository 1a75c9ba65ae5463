/*
 * Runs playback for the whole app: onStartCommand decodes each request by its op, changes the
 * playlist, the player, the pre-EQ or the meters, and replies by broadcast. mFiles, mIndex and
 * mPlayState are shared by all requests and by onCompletion, which picks the next track by
 * mShuffleMode when one ends. Band levels flow from onFftDataCapture through bandEnergies into the
 * file that openLevels maps on the first GET_EQ_FD. Screens map the sent descriptor with
 * pinSharedMemForFd and read it with getSharedMemValue. onCreate must have run before any request,
 * and shutdown releases everything.
 */
package com.mx.solvivia.service;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.audiofx.DynamicsProcessing;
import android.media.audiofx.Visualizer;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.mx.solvivia.base.MediaFile;
import com.mx.solvivia.base.MediaFileAlbumComparator;
import com.mx.solvivia.base.MediaFileArtistComparator;
import com.mx.solvivia.base.MediaFileURLComparator;
import com.mx.solvivia.base.MediaStoreQuerier;
import com.mx.solvivia.base.PsuedoRandomState;
import com.mx.solvivia.mediaplayer.Common;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Playback service. The screens send it intents with an "op" extra (IntentOperation); it answers
 * with local broadcasts "com.mx.solvivia.action.<NAME>". It plays the playlist with MediaPlayer,
 * equalizes through a DynamicsProcessing pre-EQ on the player's session, and keeps each band's
 * level, from a Visualizer FFT, in memory the Equalizer screen maps through GET_EQ_FD.
 */
public class Service extends android.app.Service implements MediaPlayer.OnCompletionListener,
        Visualizer.OnDataCaptureListener {

    /**
     * Request codes read from the "op" extra. A reply uses the matching action name, except
     * REFRESH_LIBRARY, which answers as GET_FILES.
     */
    public enum IntentOperation {
        REFRESH_LIBRARY, GET_FILES, OPEN_URL, OPEN_NEXT, OPEN_PREV, PAUSE, RESUME, GET_STATE,
        SET_STATE, SHUTDOWN, GET_EQ, SET_EQ, GET_COMPONENT_DESC, GET_EQ_FD, GET_RESAMPLER_MODE,
        SET_RESAMPLER_MODE
    }

    public enum PlayState { PAUSE, RESUME }

    public enum ShuffleMode { SHUFFLE, REPEAT, NONE }

    /** Half-octave bands; band i is centred on bandFrequency(i). */
    public static final int EQ_BAND_COUNT = 17;

    private ArrayList<MediaFile> mFiles = new ArrayList<>();
    /**
     * Position of the current track in mFiles, and -1 until the first open. RESUME checks it so it
     * never starts a player with no source.
     */
    private int mIndex = -1;
    private PlayState mPlayState = PlayState.PAUSE;
    private ShuffleMode mShuffleMode = ShuffleMode.SHUFFLE;
    private PsuedoRandomState mRandom = new PsuedoRandomState();
    /**
     * Only stored and echoed back by GET_RESAMPLER_MODE; it is 0 until set.
     */
    private int mResamplerMode = 0;

    private MediaPlayer mPlayer;
    private DynamicsProcessing mEq;
    /**
     * Package-private so the tests can reach it. It is null until the first GET_EQ_FD and stays
     * null if creating it throws.
     */
    Visualizer mVisualizer;
    /**
     * Write side of the band levels: EQ_BAND_COUNT floats of 4 bytes each, with float i at byte i
     * * 4.
     */
    private ByteBuffer mLevels;
    private ParcelFileDescriptor mLevelsFd;

    /** The band levels as mapped by pinSharedMemForFd, for the screens of this process. */
    private static ByteBuffer sPinnedLevels;

    /**
     * Band 0 is 55 Hz, band 1 about 78 Hz, band 2 110 Hz, and band 16 is 55 * 2^8 = 14080 Hz.
     */
    private static double bandFrequency(int band) {
        return 55.0 * Math.pow(2, band / 2.0);
    }

    /** The band whose half-octave holds this frequency, or -1 when none does. */
    private static int bandOf(double hz) {
        // Twice the octaves above 55 Hz, rounded, gives the nearest band. For example, 301 Hz is
        // 2.45 octaves up, and 4.9 rounds to band 5. At 40 Hz the result is -0.92, which rounds to
        // -1, so it is out of range.
        long band = Math.round(2 * Math.log(hz / 55.0) / Math.log(2));
        return band >= 0 && band < EQ_BAND_COUNT ? (int) band : -1;
    }

    /**
     * Sums re² + im² of the FFT bins (Visualizer's layout: DC, Nyquist, then re and im of bins 1 to
     * n/2-1) into the band of each bin's frequency. samplingRate is in mHz, as Visualizer gives it.
     */
    static float[] bandEnergies(byte[] fft, int samplingRate) {
        float[] energies = new float[EQ_BAND_COUNT];
        // k runs from 1 to before n/2, so indices 2k and 2k+1 stay inside the array and the DC and
        // Nyquist bytes at 0 and 1 are skipped.
        for (int k = 1; k < fft.length / 2; k++) {
            // Bin k lies at k times the rate in Hz over the capture size. With 44100000 mHz and
            // 1024 bytes, bin 7 is 7 * 44100 / 1024 ≈ 301 Hz, which is band 5.
            int band = bandOf(k * (samplingRate / 1000.0) / fft.length);
            if (band >= 0) {
                // The bytes promote to int before multiplying, so 30 * 30 is 900, and all bins of
                // one band add into its entry.
                energies[band] += fft[2 * k] * fft[2 * k] + fft[2 * k + 1] * fft[2 * k + 1];
            }
        }
        return energies;
    }

    public static void pinSharedMemForFd(int fd) {
        // Reaches the descriptor through /proc/self/fd, so fd must be open in this process. The
        // mapping stays valid after the file is closed here.
        try (RandomAccessFile file = new RandomAccessFile("/proc/self/fd/" + fd, "r")) {
            sPinnedLevels = file.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, EQ_BAND_COUNT * 4);
        } catch (IOException e) {
            // On failure sPinnedLevels keeps its earlier value, which is null on first use, so the
            // meters read 0.
            Log.e(Common.TAG, "Cannot map the band levels", e);
        }
    }

    public static float getSharedMemValue(int band) {
        // Reads the same layout and default byte order that onFftDataCapture writes with, so band
        // i is at byte i * 4.
        return sPinnedLevels == null ? 0 : sPinnedLevels.getFloat(band * 4);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(this);

        DynamicsProcessing.Eq preEq = new DynamicsProcessing.Eq(true, true, EQ_BAND_COUNT);
        // With the cutoff as the upper edge, band 0 runs up to about 65 Hz and each later band
        // starts where the previous one ends.
        for (int i = 0; i < EQ_BAND_COUNT; i++) {
            // A band's cutoff is its upper edge, a quarter octave above its centre.
            preEq.getBand(i).setCutoffFrequency((float) (bandFrequency(i) * Math.pow(2, 0.25)));
        }
        // Two channels with only the pre-EQ stage in use, at 17 bands. The multi-band compressor,
        // the post-EQ and the limiter are off with 0 bands.
        DynamicsProcessing.Config config = new DynamicsProcessing.Config.Builder(
                DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION, 2,
                true, EQ_BAND_COUNT, false, 0, false, 0, false)
                .setPreEqAllChannelsTo(preEq).build();
        // Attaches at priority 0 to the player's session, the same session the Visualizer uses
        // later.
        mEq = new DynamicsProcessing(0, mPlayer.getAudioSessionId(), config);
        mEq.setEnabled(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        switch ((IntentOperation) intent.getSerializableExtra("op")) {
            case REFRESH_LIBRARY:
            case GET_FILES:
                loadPlaylist();
                send(reply("GET_FILES").putParcelableArrayListExtra("files", mFiles));
                break;
            case OPEN_URL:
                // Matches by URL rather than by object, because createFromParcel builds a new
                // instance. The first match opens, and no match does nothing.
                MediaFile wanted = intent.getParcelableExtra("mediaFile");
                for (int i = 0; i < mFiles.size(); i++) {
                    if (mFiles.get(i).getURL().equals(wanted.getURL())) {
                        open(i);
                        break;
                    }
                }
                break;
            case OPEN_NEXT:
                openNext();
                break;
            case OPEN_PREV:
                if (mFiles.isEmpty()) {
                    break;
                }
                if (mShuffleMode == ShuffleMode.SHUFFLE) {
                    // Steps back through the shuffle source's earlier draws, taken modulo the list
                    // size.
                    open(mRandom.getPrevInt() % mFiles.size());
                } else {
                    // Wraps around: from index 0, or from -1 when nothing was opened, it goes to
                    // the last track. With 5 files, index 0 gives 4.
                    open(mIndex <= 0 ? mFiles.size() - 1 : mIndex - 1);
                }
                break;
            case PAUSE:
                // Only a playing player is paused, so a repeated PAUSE leaves the state as it is.
                if (mPlayState == PlayState.RESUME) {
                    mPlayer.pause();
                    mPlayState = PlayState.PAUSE;
                }
                break;
            case RESUME:
                // Needs a track to have been opened; before that, RESUME does nothing and the
                // state stays PAUSE.
                if (mIndex >= 0 && mPlayState == PlayState.PAUSE) {
                    mPlayer.start();
                    mPlayState = PlayState.RESUME;
                }
                break;
            case GET_STATE:
                send(reply("GET_STATE").putExtra("shuffle_mode", mShuffleMode.name())
                        .putExtra("play_mode", mPlayState.name()));
                break;
            case SET_STATE:
                mShuffleMode = ShuffleMode.valueOf(intent.getStringExtra("shuffle_mode"));
                break;
            case SHUTDOWN:
                shutdown();
                break;
            case GET_EQ:
                Intent eq = reply("GET_EQ");
                for (int i = 0; i < EQ_BAND_COUNT; i++) {
                    // Channel 0 stands for all channels, because SET_EQ always writes every
                    // channel. Gains go out as doubles under "Band0" to "Band16".
                    eq.putExtra("Band" + i, (double) mEq.getPreEqBandByChannelIndex(0, i).getGain());
                }
                send(eq.putExtra("preamp", (double) mEq.getInputGainByChannelIndex(0)));
                break;
            case SET_EQ:
                // One request sets either a band, by its "band" index, or the preamp (input gain).
                // The band is read, changed and written back, which keeps its cutoff and enabled
                // flag.
                float value = (float) intent.getDoubleExtra("value", 0);
                if (intent.hasExtra("band")) {
                    int band = intent.getIntExtra("band", 0);
                    DynamicsProcessing.EqBand eqBand = mEq.getPreEqBandByChannelIndex(0, band);
                    eqBand.setGain(value);
                    mEq.setPreEqBandAllChannelsTo(band, eqBand);
                } else if (intent.hasExtra("preamp")) {
                    mEq.setInputGainAllChannelsTo(value);
                }
                break;
            case GET_COMPONENT_DESC:
                StringBuilder desc = new StringBuilder(EQ_BAND_COUNT + "-band equalizer, half-octave bands at");
                for (int i = 0; i < EQ_BAND_COUNT; i++) {
                    // Appends rounded centres, such as ", 78 Hz" for band 1. The first entry gets
                    // a space instead of a comma.
                    desc.append(i == 0 ? " " : ", ").append(Math.round(bandFrequency(i))).append(" Hz");
                }
                // Echoes the requested "component" so the asker can tell which description this
                // is.
                send(reply("GET_COMPONENT_DESC").putExtra("component", intent.getStringExtra("component"))
                        .putExtra("desc", desc.toString()));
                break;
            case GET_EQ_FD:
                // The first request maps the levels and starts the Visualizer, and later requests
                // resend the same descriptor. Nothing is sent if the file cannot be mapped.
                if (openLevels()) {
                    send(reply("GET_EQ_FD").putExtra("fd", mLevelsFd));
                }
                break;
            case GET_RESAMPLER_MODE:
                send(reply("GET_RESAMPLER_MODE").putExtra("mode", mResamplerMode));
                break;
            case SET_RESAMPLER_MODE:
                // Kept and reported only: Android's mixer offers no choice of resampler.
                mResamplerMode = intent.getIntExtra("mode", 0);
                break;
        }
        return START_NOT_STICKY;
    }

    private static Intent reply(String action) {
        return new Intent("com.mx.solvivia.action." + action);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void loadPlaylist() {
        // A new list each time, so an object already passed in an earlier reply is not changed
        // afterwards.
        mFiles = new ArrayList<>();
        new MediaStoreQuerier(this).parseAllAudio(mFiles);
        String sort = getSharedPreferences("com.mx.solvivia", MODE_PRIVATE).getString("sort_playlist", "artist");
        // "album" and "url" pick those orders; "artist", the default, and any other value sort by
        // artist.
        Comparator comparator = sort.equals("album") ? new MediaFileAlbumComparator()
                : sort.equals("url") ? new MediaFileURLComparator() : new MediaFileArtistComparator();
        Collections.sort(mFiles, comparator);
    }

    private void open(int index) {
        // mIndex is set before playback is tried, so even a track that fails becomes current and
        // next/previous move on from it.
        mIndex = index;
        MediaFile mediaFile = mFiles.get(index);
        try {
            // reset returns a used player to idle, the only state that accepts setDataSource.
            // prepare is synchronous, so start can follow at once.
            mPlayer.reset();
            mPlayer.setDataSource(mediaFile.getURL());
            mPlayer.prepare();
            mPlayer.start();
            mPlayState = PlayState.RESUME;
        } catch (IOException e) {
            Log.e(Common.TAG, "Cannot play " + mediaFile.getURL(), e);
            mPlayState = PlayState.PAUSE;
        }
        // Sent on both success and failure, so the screen always shows the track just chosen.
        send(reply("STATUS_UPDATE").putExtra("mediaFile", mediaFile));
    }

    private void openNext() {
        if (mFiles.isEmpty()) {
            return;
        }
        if (mShuffleMode == ShuffleMode.SHUFFLE) {
            open(mRandom.getNextInt() % mFiles.size());
        } else {
            // Wraps from the last track to the first, and from -1 to index 0.
            open((mIndex + 1) % mFiles.size());
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // REPEAT replays the same track and SHUFFLE always draws another. NONE moves on until the
        // last track and then only marks the state paused; with 5 files, the end of index 4 stops.
        if (mShuffleMode == ShuffleMode.REPEAT) {
            open(mIndex);
        } else if (mShuffleMode == ShuffleMode.SHUFFLE || mIndex + 1 < mFiles.size()) {
            openNext();
        } else {
            mPlayState = PlayState.PAUSE;
        }
    }

    /**
     * Maps the band levels (a file in the cache folder) and starts the Visualizer that fills them.
     * The Visualizer needs RECORD_AUDIO: without it the levels stay at 0.
     */
    private boolean openLevels() {
        // Already open: the same descriptor and Visualizer serve every later request.
        if (mLevelsFd != null) {
            return true;
        }
        File file = new File(getCacheDir(), "eq_levels");
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // Mapping 68 bytes read-write grows the file to that size if needed, and the mapping
            // outlives the RandomAccessFile.
            mLevels = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, EQ_BAND_COUNT * 4);
            // A second descriptor to the same file, sent in the reply so the screen side can map
            // it too.
            mLevelsFd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (IOException e) {
            Log.e(Common.TAG, "Cannot share the band levels", e);
            return false;
        }
        // A Visualizer failure is only logged and true is still returned, so the descriptor is
        // sent and the meters read zeros.
        try {
            mVisualizer = new Visualizer(mPlayer.getAudioSessionId());
            // A capture size of 1024 gives 1024-byte FFTs: 511 usable bins, each about 43 Hz wide
            // at 44.1 kHz.
            mVisualizer.setCaptureSize(1024);
            // Captures at half the fastest rate, with waveform capture off and FFT capture on, so
            // only onFftDataCapture gets data.
            mVisualizer.setDataCaptureListener(this, Visualizer.getMaxCaptureRate() / 2, false, true);
            mVisualizer.setEnabled(true);
        } catch (RuntimeException e) {
            Log.e(Common.TAG, "No Visualizer: the band levels stay at 0", e);
        }
        return true;
    }

    @Override
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
    }

    @Override
    public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
        float[] energies = bandEnergies(fft, samplingRate);
        for (int i = 0; i < EQ_BAND_COUNT; i++) {
            // Absolute puts at byte i * 4 never move the buffer position, so every capture
            // overwrites the same slots.
            mLevels.putFloat(i * 4, energies[i]);
        }
    }

    private void shutdown() {
        // The Visualizer and the descriptor exist only after a GET_EQ_FD, so they are checked for
        // null before being released.
        mPlayer.release();
        mEq.release();
        if (mVisualizer != null) {
            mVisualizer.release();
        }
        try {
            if (mLevelsFd != null) {
                mLevelsFd.close();
            }
        } catch (IOException e) {
            Log.e(Common.TAG, "Cannot close the band levels", e);
        }
        stopSelf();
    }
}
