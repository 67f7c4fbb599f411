/*
 * Adjusts the soft keyboard's capitalization and correction flags for whatever text field the
 * activity is editing, doing the work on the UI thread. apply first tries public
 * getImeEditorInfo/setImeEditorInfo methods on the activity itself. Only when one of those methods
 * is missing does it look for the player connection's mSoftInput object and the EditText held in
 * it. Both paths compute the new flags with inputType, and reflection failures are logged rather
 * than thrown to the caller.
 */
package com.lannetix.ui;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.lang.reflect.Field;

public final class KeyboardTraits {
    /**
     * Returns at once, and the change happens later on the UI thread, because Android views and
     * the input method may only be touched there.
     */
    public static void apply(Activity activity, int keyboardType, boolean autocorrection) {
        activity.runOnUiThread(() -> {
            try {
                try {
                    // getMethod finds only public methods, including ones the activity inherits.
                    EditorInfo editorInfo = (EditorInfo) activity.getClass().getMethod("getImeEditorInfo").invoke(activity);
                    // A null result ends the work with no change, since the fallback below runs
                    // only when a method is absent, not when the getter returns null.
                    if (editorInfo != null) {
                        editorInfo.inputType = inputType(editorInfo.inputType, keyboardType, autocorrection);
                        // If the setter is missing, its NoSuchMethodException also lands in the
                        // fallback, after this EditorInfo's inputType has already been changed.
                        activity.getClass().getMethod("setImeEditorInfo", EditorInfo.class).invoke(activity, editorInfo);
                        return;
                    }
                } catch (NoSuchMethodException missingMethod) {
                    // Fall back to the EditText held by the player connection's soft input.
                    Object connection = activity.getClass().getMethod("getUnityPlayerConnection").invoke(activity);
                    Field softInputField = null;
                    // getDeclaredField sees only fields declared on that exact class, so the loop
                    // climbs superclasses until it finds one or passes Object.
                    for (Class<?> type = connection.getClass(); type != null && softInputField == null; type = type.getSuperclass()) {
                        try {
                            softInputField = type.getDeclaredField("mSoftInput");
                        } catch (NoSuchFieldException ignored) {
                            // Keep looking in the superclass.
                        }
                    }
                    if (softInputField == null) {
                        return;
                    }
                    // The field found may be private, so access has to be opened before reading
                    // it.
                    softInputField.setAccessible(true);
                    Object softInput = softInputField.get(connection);
                    if (softInput == null) {
                        return;
                    }
                    // getFields lists only public fields, and the first EditText-typed one found
                    // is used.
                    for (Field field : softInput.getClass().getFields()) {
                        if (EditText.class.isAssignableFrom(field.getType())) {
                            EditText editText = (EditText) field.get(softInput);
                            // setRawInputType changes the type flags without swapping the field's
                            // key listener.
                            editText.setRawInputType(inputType(editText.getInputType(), keyboardType, autocorrection));
                            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            // The input method reads the flags only when input starts, so it is
                            // restarted to pick up the change.
                            manager.restartInput(editText);
                            return;
                        }
                    }
                }
            } catch (ReflectiveOperationException exception) {
                Log.w("FGA.Keyboard", "Unity keyboard traits unavailable", exception);
            }
        });
    }

    /**
     * Only the text class is changed, so number, phone and datetime types pass through as they
     * are. All three capitalization flags and both correction flags are cleared. keyboardType 1, 2
     * and 3 then add one capitalization flag, and other values add none, and exactly one of
     * auto-correct or no-suggestions is set. For example, TEXT|CAP_SENTENCES with keyboardType 1
     * and autocorrection false becomes TEXT|CAP_WORDS|NO_SUGGESTIONS.
     */
    private static int inputType(int inputType, int keyboardType, boolean autocorrection) {
        if ((inputType & InputType.TYPE_MASK_CLASS) != InputType.TYPE_CLASS_TEXT) {
            return inputType;
        }

        int result = inputType
                & ~(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        if (keyboardType == 1) result |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
        if (keyboardType == 2) result |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        if (keyboardType == 3) result |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
        result |= autocorrection
                ? InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        return result;
    }

}
