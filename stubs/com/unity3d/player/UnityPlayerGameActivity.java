/*
 * Stand-in for Unity's GameActivity-based player activity, which exposes the EditorInfo that its
 * text input hands to the input method.
 */
package com.unity3d.player;

import android.os.Bundle;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

public class UnityPlayerGameActivity extends UnityPlayerActivity {
    private EditorInfo imeEditorInfo = new EditorInfo();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imeEditorInfo.inputType = InputType.TYPE_CLASS_TEXT;
    }

    public EditorInfo getImeEditorInfo() {
        return imeEditorInfo;
    }

    public void setImeEditorInfo(EditorInfo editorInfo) {
        imeEditorInfo = editorInfo;
    }
}
