package com.prinotra.android.BestieCam;

/** What the editor view tells its owner. */
public class EditorView {
    /**
     * Called from MEditorView.handleTouch: onEditStart on a finger down, onEditEnd on up or
     * cancel.
     */
    public interface Listener {
        void onEditStart();
        void onEditEnd();
    }
}
