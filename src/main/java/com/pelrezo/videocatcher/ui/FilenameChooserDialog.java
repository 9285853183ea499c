/*
 * Dialog for naming a file in the configured download directory before it is saved. The
 * constructor inflates the layout, pre-fills a unique name, shows the free space in that directory
 * and validates at once. Every later edit re-runs validateFilename, which shows the first failing
 * check and enables the save button only when all checks pass. Callers attach a save handler with
 * setOnSaveListener and read the chosen path with getFile.
 */
package com.pelrezo.videocatcher.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrezo.videocatcher.R;
import com.pelrezo.videocatcher.util.FileUtils;
import com.pelrezo.videocatcher.preferences.DownloadPrefs;

import java.io.File;

public class FilenameChooserDialog extends Dialog {

    private EditText filenameEdit;
    private TextView spaceLeftView;
    private TextView errorView;
    private TextView pathView;

    private View saveButton;
    private View cancelButton;

    public FilenameChooserDialog(Context context, String filename) {
        super(context, R.style.Theme_Light_Dialog_NoBackground);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.filename_chooser, null);
        setContentView(view);
        pathView = (TextView) view.findViewById(R.id.download_path);
        errorView = (TextView) view.findViewById(R.id.error);
        filenameEdit = (EditText) view.findViewById(R.id.download_filename);
        spaceLeftView = (TextView) view.findViewById(R.id.download_spaceleft);

        // The text is filled before the watcher is added, so this setText does not trigger
        // validation; the explicit call at the end of the constructor validates it instead.
        filenameEdit.setText(FileUtils.uniqueFileName(new File(DownloadPrefs.getDownloadDirectory()), filename));

        // saveButton must be found before any validateFilename call, because every outcome changes
        // its enabled state.
        saveButton = view.findViewById(R.id.button_save);
        cancelButton = view.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        filenameEdit.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            public void afterTextChanged(Editable s) {
                validateFilename(s);
            }
        });

        spaceLeftView.setText(FileUtils.formatSize(
                        FileUtils.getAvailableSpace(new File(DownloadPrefs.getDownloadDirectory()))));

        //
        // initialize views
        //
        validateFilename(filenameEdit.getText());
    }

    /**
     * Validate that file can be saved
     */
    protected void validateFilename(Editable s) {
        // The name may contain separators, so the shown path is the file's real parent; for
        // example, "clips/a.mp4" shows the download directory plus "/clips".
        File file = new File(DownloadPrefs.getDownloadDirectory(), s.toString());
        pathView.setText(file.getParentFile().getAbsolutePath());
        // Checks run in this order and only the first failure is shown: empty name, existing
        // directory, parent not writable, then file already exists.
        if (s.length() == 0) {
            showError(R.string.error_filename_empty);
        } else if (file.isDirectory()) {
            showError(R.string.error_is_directory);
        } else if (!file.getParentFile().canWrite()) {
            showError(R.string.error_read_only);
        } else if (file.exists()) {
            showError(R.string.error_already_exists);
        } else {
            ((ViewGroup) errorView.getParent()).setVisibility(View.GONE);
            // All checks passed, so the error's parent container is hidden and save is enabled.
            saveButton.setEnabled(true);
        }
    }

    /**
     * Visibility is toggled on the container around the error text, not on the text view itself.
     */
    private void showError(int error) {
        ((ViewGroup) errorView.getParent()).setVisibility(View.VISIBLE);
        errorView.setText(error);
        saveButton.setEnabled(false);
    }

    /**
     * Rebuilt from the current text on each call and not validated again here.
     */
    public File getFile() {
        return new File(DownloadPrefs.getDownloadDirectory(), filenameEdit.getText().toString());
    }

    /**
     * Until this is called, the save button has no click handler. The listener receives this
     * dialog and BUTTON_POSITIVE, and the dialog stays open unless the listener dismisses it.
     */
    public void setOnSaveListener(final OnClickListener listener) {
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onClick(FilenameChooserDialog.this,
                        DialogInterface.BUTTON_POSITIVE);
            }
        });
    }
}
