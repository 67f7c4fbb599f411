/*
 * Stand-in for Unity's player activity, the app's launcher on a device. It makes itself
 * UnityPlayer.currentActivity and holds the player connection whose private mSoftInput keeps the
 * EditText that Unity's soft keyboard edits.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;

public class UnityPlayerActivity extends Activity {
    /** The soft keyboard's input object; its public EditText is the field being edited. */
    public static class SoftInput {
        public EditText editText;
    }

    public static class PlayerConnection {
        private final SoftInput mSoftInput = new SoftInput();
    }

    private final PlayerConnection connection = new PlayerConnection();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        connection.mSoftInput.editText = new EditText(this);
        setContentView(connection.mSoftInput.editText);
    }

    public PlayerConnection getUnityPlayerConnection() {
        return connection;
    }
}
