/*
 * Stand-in for the file chooser library's dialog (ar.com.daidalos.afiledialog is not on Maven
 * Central): a small working file chooser. It lists a folder's sub-folders (and ".." for the
 * parent) and the files whose names match the filter (a regular expression), lets the user walk
 * the folders, and reports the chosen file to the listeners, after a confirmation if asked for.
 */
package ar.com.daidalos.afiledialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileChooserDialog extends Dialog {
    public interface OnFileSelectedListener {
        // A file was chosen
        void onFileSelected(Dialog source, File file);

        // A new file was named in a folder (this stand-in offers no file creation)
        void onFileSelected(Dialog source, File folder, String name);
    }

    private final List<OnFileSelectedListener> listeners = new ArrayList<>();
    private final List<File> entries = new ArrayList<>();
    private final ArrayAdapter<String> adapter;
    private final TextView folderView;
    private File folder;
    private String filter;
    private FileChooserLabels labels = new FileChooserLabels();
    private boolean confirmSelection;

    public FileChooserDialog(Context context) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        folderView = new TextView(context);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        folderView.setPadding(padding, padding, padding, padding);
        ListView listView = new ListView(context);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onEntryClicked(entries.get(position));
            }
        });
        layout.addView(folderView);
        layout.addView(listView);
        setContentView(layout);
    }

    public void setFilter(String filter) {
        this.filter = filter;
        if (folder != null) loadFolder(folder.getPath());
    }

    public void setLabels(FileChooserLabels labels) {
        this.labels = labels;
    }

    /**
     * The onCreate flag is ignored in this stub. The library uses it to ask for confirmation
     * before a new file is created, but this stub never offers file creation, so only onSelect has
     * any effect.
     */
    public void setShowConfirmation(boolean onSelect, boolean onCreate) {
        this.confirmSelection = onSelect;
    }

    public void addListener(OnFileSelectedListener listener) {
        listeners.add(listener);
    }

    public void loadFolder(String path) {
        folder = new File(path);
        entries.clear();
        adapter.clear();
        if (folder.getParentFile() != null) {
            entries.add(folder.getParentFile());
            adapter.add("..");
        }
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory()) {
                    entries.add(file);
                    adapter.add(file.getName() + "/");
                }
            }
            for (File file : files) {
                if (file.isFile() && (filter == null || file.getName().matches(filter))) {
                    entries.add(file);
                    adapter.add(file.getName());
                }
            }
        }
        folderView.setText(folder.getPath());
    }

    private void onEntryClicked(final File file) {
        if (file.isDirectory()) {
            loadFolder(file.getPath());
        } else if (!confirmSelection) {
            notifySelected(file);
        } else {
            String message = labels.messageConfirmSelection != null ? labels.messageConfirmSelection : "Select $file_name?";
            new AlertDialog.Builder(getContext())
                    .setMessage(message.replace("$file_name", file.getName()))
                    .setPositiveButton(labels.labelConfirmYesButton != null ? labels.labelConfirmYesButton : "Yes",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    notifySelected(file);
                                }
                            })
                    .setNegativeButton(labels.labelConfirmNoButton != null ? labels.labelConfirmNoButton : "No", null)
                    .show();
        }
    }

    private void notifySelected(File file) {
        for (OnFileSelectedListener listener : new ArrayList<>(listeners)) {
            listener.onFileSelected(this, file);
        }
    }
}
