package com.file.manager.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the file-manager module com.file.manager, which no registry serves: a plain screen that lists
 * a folder (tap a sub-folder to enter it) and, when started to pick one, gives the shown folder back in the
 * extra {@link #EXTRA_PATH}.
 */
public class FileManagerActivity extends Activity {
    public static final String EXTRA_DIR = "dir";
    public static final String EXTRA_PICK = "pick";
    public static final String EXTRA_PATH = "path";

    private File dir;
    private final List<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public static void openDirectory(Activity activity, String dir) {
        start(activity, dir);
    }

    public static void start(Context context, String dir) {
        context.startActivity(new Intent(context, FileManagerActivity.class).putExtra(EXTRA_DIR, dir));
    }

    public static void startForResult(Fragment fragment, String dir, boolean pickFolder, int requestCode) {
        fragment.startActivityForResult(new Intent(fragment.getContext(), FileManagerActivity.class)
                .putExtra(EXTRA_DIR, dir).putExtra(EXTRA_PICK, pickFolder), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        if (getIntent().getBooleanExtra(EXTRA_PICK, false)) {
            Button pick = new Button(this);
            pick.setText(android.R.string.ok);
            pick.setOnClickListener(this::onPick);
            root.addView(pick);
        }
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this::onEntryClick);
        root.addView(list);
        setContentView(root);
        show(new File(String.valueOf(getIntent().getStringExtra(EXTRA_DIR))));
    }

    private void show(File folder) {
        dir = folder;
        setTitle(folder.getAbsolutePath());
        entries.clear();
        adapter.clear();
        File parent = folder.getParentFile();
        if (parent != null) {
            entries.add(parent);
            adapter.add("..");
        }
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                entries.add(file);
                adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
            }
        }
    }

    private void onEntryClick(AdapterView<?> parent, View view, int position, long id) {
        File entry = entries.get(position);
        if (entry.isDirectory()) {
            show(entry);
        }
    }

    private void onPick(View view) {
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATH, dir.getAbsolutePath()));
        finish();
    }
}
