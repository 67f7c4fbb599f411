/*
 * Checks KeyboardTraits.apply on both kinds of Unity activity. On UnityPlayerGameActivity it must
 * rewrite the EditorInfo's inputType; on UnityPlayerActivity, the EditText kept in the player
 * connection's private mSoftInput. Each call is followed by idling the main looper before the type
 * is read back, and a non-text field must stay unchanged.
 */
package com.lannetix.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;

import com.unity3d.player.UnityPlayerActivity;
import com.unity3d.player.UnityPlayerGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTraitsTest {
    private static final int TEXT = InputType.TYPE_CLASS_TEXT;

    @Test
    public void editorInfoPathSetsNewFlags() {
        UnityPlayerGameActivity activity = Robolectric.setupActivity(UnityPlayerGameActivity.class);
        // The preset CAP_SENTENCES must be gone afterwards, so the old flags are replaced, not
        // added to: mode 1 with false gives CAP_WORDS plus NO_SUGGESTIONS.
        activity.getImeEditorInfo().inputType = TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        KeyboardTraits.apply(activity, 1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                activity.getImeEditorInfo().inputType);
    }

    @Test
    public void softInputPathSetsRawTypeAndLeavesNonTextAlone() throws Exception {
        UnityPlayerActivity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        // mSoftInput is private, so reflection reaches the EditText.
        java.lang.reflect.Field field = activity.getUnityPlayerConnection().getClass().getDeclaredField("mSoftInput");
        field.setAccessible(true);
        EditText editText = ((UnityPlayerActivity.SoftInput) field.get(activity.getUnityPlayerConnection())).editText;
        // The preset NO_SUGGESTIONS must be dropped: mode 3 with true gives CAP_CHARACTERS plus
        // AUTO_CORRECT.
        editText.setInputType(TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        KeyboardTraits.apply(activity, 3, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT,
                editText.getInputType());

        // A number field keeps its type, so only text-class types are rewritten.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        KeyboardTraits.apply(activity, 2, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(InputType.TYPE_CLASS_NUMBER, editText.getInputType());
    }
}
