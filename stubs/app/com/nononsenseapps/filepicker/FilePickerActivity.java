// Stand-in for the NoNonsense file picker: a small folder picker built in code.
package com.nononsenseapps.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user walk the folder tree and pick one folder. Answers RESULT_OK with the chosen
 * folder's file Uri as the Intent data. Only folder mode is supported.
 */
public class FilePickerActivity extends Activity {

    public static final String EXTRA_START_PATH = "filepicker.extra.START_PATH";
    public static final String EXTRA_MODE = "filepicker.extra.MODE";
    public static final String EXTRA_ALLOW_MULTIPLE = "filepicker.extra.ALLOW_MULTIPLE";
    public static final String EXTRA_ALLOW_CREATE_DIR = "filepicker.extra.ALLOW_CREATE_DIR";
    public static final int MODE_DIR = 1;

    private static final String STATE_PATH = "filepicker.state.PATH";
    private static final String PARENT = "..";

    private File currentDir;
    private TextView header;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the start path is read; the mode, allow-multiple and allow-create-folder extras are
        // accepted but ignored, where the real picker honours them.
        String path = savedInstanceState != null
                ? savedInstanceState.getString(STATE_PATH)
                : getIntent().getStringExtra(EXTRA_START_PATH);
        File start = path != null ? new File(path) : Environment.getExternalStorageDirectory();
        if (!start.isDirectory()) {
            start = Environment.getExternalStorageDirectory();
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        header = new TextView(this);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        header.setPadding(pad, pad, pad, pad);
        root.addView(header, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = adapter.getItem(position);
                File next = PARENT.equals(name) ? currentDir.getParentFile() : new File(currentDir, name);
                if (next != null && next.isDirectory()) {
                    show(next);
                }
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        Button select = new Button(this);
        select.setText("Select");
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always answers one folder Uri, whereas the real picker can return several paths
                // when multiple selection is allowed.
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(currentDir)));
                finish();
            }
        });
        root.addView(select, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);
        show(start);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PATH, currentDir.getAbsolutePath());
    }

    /** Shows the subfolders of dir, with ".." first when dir has a parent. */
    private void show(File dir) {
        currentDir = dir;
        header.setText(dir.getAbsolutePath());
        List<String> names = new ArrayList<>();
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() && !child.isHidden()) {
                    names.add(child.getName());
                }
            }
        }
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        if (dir.getParentFile() != null) {
            names.add(0, PARENT);
        }
        adapter.clear();
        adapter.addAll(names);
    }
}
