/*
 * Stands in for the device under Robolectric. It fills the media store and keeps a stack of
 * activity controllers whose front is the visible screen. After each step it runs the main looper,
 * hands started services to one lazily created Service and opens started activities, repeating
 * until nothing is left. Tests script a user with act, which always ends in run, and read results
 * as text through screen, shows and rows, all built from dump of the top screen's views.
 */
package com.mx.solvivia.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore.Audio.Media;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.mx.solvivia.base.MediaFile;
import com.mx.solvivia.mediaplayer.MainActivity;
import com.mx.solvivia.recycler.RecyclerMediaFileAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the part Android plays for the app, under Robolectric: the media store's tracks, the
 * screens' lifecycle, the delivery of each startService intent to one Service, the main looper,
 * and a user's steps. Used by Start and the tests.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the first started-service intent and reused for every later one; it is null until
     * then.
     */
    public Service service;
    /**
     * Gives each onStartCommand a new start id, counting from 1.
     */
    private int mStartId;
    private final ArrayDeque<ActivityController<? extends Activity>> mScreens = new ArrayDeque<>();

    public Host() {
        // As on a device, the public folders (Music, Podcasts, …) lie in the external storage,
        // where the media store keeps its files.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    /** Puts a track into the device's media store and lets the device's player know its length. */
    public void addTrack(String title, String artist, String album, int durationMs) {
        ContentValues values = new ContentValues();
        values.put(Media.TITLE, title);
        values.put(Media.ARTIST, artist);
        values.put(Media.ALBUM, album);
        values.put(Media.DISPLAY_NAME, title + ".mp3");
        values.put(Media.DURATION, durationMs);
        values.put(Media.IS_MUSIC, 1);
        values.put(Media.MIME_TYPE, "audio/mpeg");
        // The media store assigns the file path, so it is read back from DATA, the key the player
        // shadow looks tracks up by.
        Uri uri = app.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor cursor = app.getContentResolver().query(uri, new String[] {Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            // Lets prepare succeed and makes completion come durationMs after start as the
            // looper's clock advances. The 0 means no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cursor.getString(0)),
                    new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        }
    }

    /** Adds the tracks of a file, "title | artist | album | duration in ms" a line. */
    public void addTracks(String file) throws IOException {
        for (String line : Files.readAllLines(Paths.get(file))) {
            String[] fields = line.split("\\|");
            // Lines without exactly four fields, such as blank ones, are skipped; a duration that
            // is not a number throws.
            if (fields.length == 4) {
                addTrack(fields[0].trim(), fields[1].trim(), fields[2].trim(), Integer.parseInt(fields[3].trim()));
            }
        }
    }

    /** Launches the app and grants what it asks for, as a user would. */
    public MainActivity start() {
        MainActivity main = (MainActivity) open(new Intent(app, MainActivity.class));
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        if (request != null) { // none once granted
            // Grants in the shadow so later permission checks pass, then answers with results of
            // 0, which is PERMISSION_GRANTED, and runs what the screen starts in response.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
            run();
        }
        return main;
    }

    public Activity top() {
        return mScreens.peek().get();
    }

    private Activity open(Intent intent) {
        // The current screen pauses and then stops before the new one is set up (create, start,
        // resume) and pushed as the top.
        if (!mScreens.isEmpty()) {
            mScreens.peek().pause();
        }
        ActivityController<? extends Activity> screen;
        try {
            // The class comes from the intent's component name, so only explicit intents can be
            // opened here.
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (!mScreens.isEmpty()) {
            mScreens.peek().stop();
        }
        mScreens.push(screen.setup());
        run();
        return screen.get();
    }

    /** Runs what the screens asked for, until nothing is left: services, new screens, the looper. */
    public void run() {
        // Loops because each pass can start more work: a service reply posts to the looper, which
        // may start services or screens in turn. It ends after a pass that delivered nothing.
        for (boolean again = true; again; ) {
            shadowOf(Looper.getMainLooper()).idle();
            again = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; again = true) {
                if (service == null) {
                    // create() runs onCreate once; after that, onStartCommand is called directly
                    // for each intent.
                    service = Robolectric.buildService(Service.class).create().get();
                }
                service.onStartCommand(intent, 0, ++mStartId);
            }
            // Lays out after the services run, so changed lists and meters are measured before a
            // step reads or taps them.
            layout();
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (intent.getComponent() != null) { // not the permission dialog
                    open(intent);
                    again = true;
                }
            }
        }
    }

    /** A frame's layout of the top screen, which the paused main looper does not run by itself. */
    private void layout() {
        View root = top().getWindow().getDecorView();
        // Reuses the current size with EXACTLY specs, so views are laid out again without any
        // resizing.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
    }

    /**
     * One step of a user on the top screen: "tap N" (row N of the list), "type ID TEXT",
     * "pick ID N" (a spinner's entry), "slide ID N" (a slider's position), "drag ID F" (from the top
     * of a view to the fraction F of its height), "dialog" (one covers the screen and is closed),
     * "back", "wait MS", or the id name of a view or menu item to click.
     */
    public void act(String step) {
        // Splits into at most three words so the text of "type" may contain spaces. words[1] is
        // looked up as an id for every step, and for tap and wait the result goes unused.
        String[] words = step.trim().split(" ", 3);
        Activity screen = top();
        View view = words.length > 1 ? screen.findViewById(id(words[1])) : null;
        switch (words[0]) {
            case "tap":
                RecyclerView list = screen.findViewById(id("recycler_view"));
                // Scrolls first and lays out so the row's holder exists before it is clicked.
                list.scrollToPosition(Integer.parseInt(words[1]));
                layout();
                list.findViewHolderForAdapterPosition(Integer.parseInt(words[1])).itemView.performClick();
                break;
            case "type":
                ((TextView) view).setText(words[2]);
                break;
            case "pick":
                ((Spinner) view).setSelection(Integer.parseInt(words[2]));
                break;
            case "slide":
                ((ProgressBar) view).setProgress(Integer.parseInt(words[2]));
                break;
            case "drag":
                long now = SystemClock.uptimeMillis();
                float y = Float.parseFloat(words[2]) * view.getHeight();
                // Presses at the view's top-left corner and moves to F times its height; on a
                // 500-pixel view, F 1 moves to y 500. No ACTION_UP follows.
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 0, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, y, 0));
                break;
            case "dialog":
                // Pause followed by resume is what a screen goes through while a dialog covers it.
                mScreens.peek().pause().resume();
                break;
            case "back":
                // The top screen is destroyed, and the one below is restarted and resumed, as back
                // does on a device.
                mScreens.pop().pause().stop().destroy();
                if (!mScreens.isEmpty()) {
                    mScreens.peek().restart().resume();
                }
                break;
            case "wait":
                // Advances the looper's clock, so delayed work such as a track's completion can
                // fire.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
                break;
            default:
                // A name matching no view is taken as an options-menu item: the screen fills a
                // fresh menu and the item is performed as if chosen.
                View button = screen.findViewById(id(words[0]));
                if (button != null) {
                    button.performClick();
                } else {
                    Menu menu = new PopupMenu(screen, screen.getWindow().getDecorView()).getMenu();
                    screen.onCreateOptionsMenu(menu);
                    menu.performIdentifierAction(id(words[0]), 0);
                }
        }
        run();
    }

    private int id(String name) {
        // Returns 0 for an unknown name.
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    /** What the top screen shows: each visible view with an id or text, the list's rows in full. */
    public String screen() {
        StringBuilder out = new StringBuilder(top().getClass().getSimpleName())
                .append(top().isFinishing() ? " (finished)\n" : "\n");
        dump(top().getWindow().getDecorView(), out);
        return out.toString();
    }

    /** What the top screen shows for the view of that id name, as screen() prints it. */
    public String shows(String name) {
        for (String line : screen().split("\n")) {
            // The first match wins; null when the view is absent or hidden, since dump skips
            // invisible views.
            if (line.startsWith(name + ": ")) {
                return line.substring(name.length() + 2);
            }
        }
        return null;
    }

    /** The rows of the list on the top screen, "title | artist | album". */
    public List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (String line : screen().split("\n")) {
            // Only list rows are indented by two spaces in the dump.
            if (line.startsWith("  ")) {
                rows.add(line.trim());
            }
        }
        return rows;
    }

    /** Whether the ad banner closes the content of that layout on the top screen. */
    public boolean endsWithAd(int layout) {
        ViewGroup content = top().findViewById(layout);
        return content.getChildAt(content.getChildCount() - 1) instanceof AdView;
    }

    private void dump(View view, StringBuilder out) {
        // A hidden view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids in the app's own package, those with a top byte of 0x7f, get a name.
        String name = view.getId() > 0 && view.getId() >>> 24 == 0x7f
                ? app.getResources().getResourceEntryName(view.getId()) + ": " : "";
        // A list of tracks prints every adapter item, not only the rows on screen.
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof RecyclerMediaFileAdapter) {
            RecyclerMediaFileAdapter rows = (RecyclerMediaFileAdapter) ((RecyclerView) view).getAdapter();
            for (int i = 0; i < rows.getItemCount(); i++) {
                MediaFile row = rows.getMediaFileAt(i);
                out.append("  ").append(row.getTitle()).append(" | ").append(row.getArtist())
                        .append(" | ").append(row.getAlbum()).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), out);
            }
        } else if (view instanceof CompoundButton) {
            out.append(((CompoundButton) view).isChecked() ? "(x) " : "( ) ").append(((CompoundButton) view).getText()).append('\n');
        } else if (view instanceof TextView && (!name.isEmpty() || ((TextView) view).length() > 0)) {
            out.append(name).append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null && !name.isEmpty()) {
            // An icon prints as the name of the resource it was made from, or "?" when it was not
            // made from one.
            int icon = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            out.append(name).append(icon > 0 ? app.getResources().getResourceEntryName(icon) : "?").append('\n');
        } else if (view instanceof ProgressBar && !name.isEmpty()) {
            out.append(name).append(((ProgressBar) view).getProgress()).append('\n');
        }
    }
}
