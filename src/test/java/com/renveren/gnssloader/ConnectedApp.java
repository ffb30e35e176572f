package com.renveren.gnssloader;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.renveren.gnssloader.Activity.MainActivity;
import com.renveren.gnssloader.host.Host;
import com.renveren.gnssloader.host.Mb2Board;

import org.junit.After;

import java.util.ArrayList;
import java.util.List;

/** Test base: starts the app on an SP20 connected to the board stand-in and reads its screens. */
public abstract class ConnectedApp {
    protected Host host;
    protected Mb2Board board;
    protected MainActivity main;

    @After
    public void tearDown() throws Exception {
        host.shutdown();
        if (board != null) {
            board.close();
        }
    }

    /** Launches MainActivity against a board holding these options; returns once the rows are enabled. */
    protected MainActivity startConnected(String options, String teriasat) throws Exception {
        board = new Mb2Board("5123A00456", "46.0", options, teriasat);
        host = new Host("SP20.1");
        main = host.launch(MainActivity.class);
        assertTrue(host.runUntil(() -> main.findViewById(R.id.layout_about).isEnabled(), 20000));
        return main;
    }

    /** Taps a main-screen row and returns the screen it opens. */
    protected <T extends Activity> T open(int row, Class<T> screen) {
        main.findViewById(row).performClick();
        host.step();
        return screen.cast(top());
    }

    protected Activity top() {
        return host.activities.get(host.activities.size() - 1).get();
    }

    protected Intent lastServiceIntent() {
        return host.serviceIntents.get(host.serviceIntents.size() - 1);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add((String) list.getItemAtPosition(i));
        }
        return rows;
    }
}
