/*
 * Directory browser that returns a folder to its caller. onCreate reads the optional home extra
 * and the start path from the intent data, then navigateTo lists that folder. listDirectory
 * rebuilds two parallel lists in step, the adapter rows and the paths list, and onListItemClick
 * indexes paths by row position. Tapping a folder descends and remembers the scroll position. Back
 * or the "../" row goes up and restores that position. OK returns the folder currently shown as a
 * file URI.
 */
package com.pelrezo.videocatcher.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelrezo.videocatcher.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class FileChooserActivity extends ListActivity {

    /**
     * Parent of the listed folder, set only when the listed folder is not the root. Back
     * navigation and scroll restoring both read it.
     */
    private String parentPath;
    private TextView pathView;

    /**
     * Target of the home button: the home extra if present, otherwise the start folder.
     */
    protected String home;

    String currentPath = "/";

    /**
     * Full path for each row, in row order. Index 0 is the parent whenever a "../" row exists.
     */
    private List<String> paths = null;

    private ArrayList<HashMap<String, Object>> rows;
    private String action;

    /**
     * Scroll position of the tapped row, keyed by the folder it was tapped in.
     */
    private HashMap<String, Integer> scrollPositions = new HashMap<String, Integer>();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.file_dialog_main);

        pathView = (TextView) findViewById(R.id.path);

        final View homeButton = findViewById(R.id.home);
        homeButton.setOnClickListener(new OnClickListener() {
            public void onClick(final View v) {
                navigateTo(FileChooserActivity.this.home);
            }
        });

        final View ok = findViewById(R.id.button_ok);
        ok.setOnClickListener(new OnClickListener() {
            public void onClick(final View v) {
                final Intent returnIntent = new Intent();
                // Returns the folder being shown, not a tapped entry, because tapping a plain file
                // only marks its row as selected.
                returnIntent.setData(Uri.fromFile(new File(currentPath)));
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });

        final View cancel = findViewById(R.id.button_cancel);
        cancel.setOnClickListener(new OnClickListener() {
            public void onClick(final View v) {
                setResult(RESULT_CANCELED, null);
                finish();
            }
        });

        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            home = bundle.getString("EXTRA_HOME");
        }

        if (action == null) {
            action = Intent.ACTION_VIEW;
        }

        final Uri data = getIntent().getData();
        if (data != null) {
            currentPath = data.getPath();
        } else {
            currentPath = "/";
        }

        if (home == null) {
            // Without a home extra, home falls back to the start path, or "/" when the intent had
            // no data.
            home = currentPath;
        }

        navigateTo(currentPath);
    }

    /**
     * Moving up is judged by path length alone, e.g. going from "/a/b" to "/a" counts as upward
     * because 2 < 4.
     */
    final void navigateTo(final String newPath) {
        final boolean upward = newPath.length() < currentPath.length();

        // Read before listDirectory overwrites parentPath. Tapping row 5 in "/a" stores "/a"→5.
        // Listing "/a/b" sets parentPath to "/a", and going back looks up "/a" and reselects row
        // 5.
        final Integer lastPosition = scrollPositions.get(parentPath);

        listDirectory(newPath);

        if (lastPosition != null && upward) {
            getListView().setSelection(lastPosition.intValue());
        }

    }

    private void listDirectory(final String path) {
        // currentPath changes here, before the listing, so it may be reset below.
        currentPath = path;

        final List<String> names = new ArrayList<String>();
        paths = new ArrayList<String>();
        rows = new ArrayList<HashMap<String, Object>>();

        File directory = new File(currentPath);

        File[] files = directory.listFiles();
        // listFiles gives null for an unreadable or non-directory path; the listing then falls
        // back to the root, and currentPath is reset to match. An unreadable root lists nothing.
        if (files == null) {
            currentPath = "/";
            directory = new File(currentPath);
            files = directory.listFiles();
        }
        if (files == null) {
            files = new File[0];
        }

        pathView.setText(currentPath);

        // The root has no parent, so no "../" row is added and parentPath keeps its previous
        // value.
        if (!currentPath.equals("/")) {
            names.add("../");
            addRow("../", R.drawable.folder);
            paths.add(directory.getParent());
            parentPath = directory.getParent();
        }

        // TreeMaps keep entries sorted by name, and each name-keyed pair of maps yields its values
        // in the same order, which keeps the names and the paths aligned with the rows.
        final TreeMap<String, String> dirsMap = new TreeMap<String, String>();
        final TreeMap<String, String> dirsPathMap = new TreeMap<String, String>();
        final TreeMap<String, String> filesMap = new TreeMap<String, String>();
        final TreeMap<String, String> filesPathMap = new TreeMap<String, String>();
        for (final File file : files) {
            if (file.isDirectory()) {
                final String dirName = file.getName();
                dirsMap.put(dirName, dirName);
                dirsPathMap.put(dirName, file.getPath());
            }
        }

        // tailMap("") covers every key, because the empty string sorts before all strings.
        names.addAll(dirsMap.tailMap("").values());
        names.addAll(filesMap.tailMap("").values());
        paths.addAll(dirsPathMap.tailMap("").values());
        paths.addAll(filesPathMap.tailMap("").values());

        // The adapter keeps a reference to rows, so rows appended after this point still appear
        // once notifyDataSetChanged runs.
        final SimpleAdapter fileList = new SimpleAdapter(this, rows, R.layout.file_dialog_row, new String[] {
                "key", "image"}, new int[] {R.id.fdrowtext, R.id.fdrowimage});

        for (final String dir : dirsMap.tailMap("").values()) {
            addRow(dir, R.drawable.folder);
        }

        for (final String file : filesMap.tailMap("").values()) {
            addRow(file, R.drawable.file);
        }

        fileList.notifyDataSetChanged();

        setListAdapter(fileList);

    }

    private void addRow(final String name, final int icon) {
        final HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("key", name);
        item.put("image", icon);
        rows.add(item);
    }

    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // Position maps straight into paths because rows and paths were filled in the same order:
        // parent first, then folders by name.
        final File file = new File(paths.get(position));

        if (file.isDirectory()) {
            // Unreadable folders ignore the tap instead of being listed.
            if (file.canRead()) {
                // Stores the scroll position under the folder being left, for navigateTo to
                // restore on the way back up.
                scrollPositions.put(currentPath, position);
                navigateTo(paths.get(position));
                v.setSelected(true);
            }
        } else {
            v.setSelected(true);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Inside a subfolder, Back goes up one level and is consumed. At the root it falls
            // through to the default behaviour.
            if (!currentPath.equals("/")) {
                navigateTo(parentPath);
            } else {
                return super.onKeyDown(keyCode, event);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
