/*
 * Shows a fixed text message as five long toasts when DoSmth is called. The text is put together
 * by concatenating many small helper methods. Each helper returns one character from a fixed code
 * and increments the shared static callCount. Although the class extends Activity, every member
 * shown is static and works only through the Context passed in, so no instance is needed.
 */
package com.lannetix.toasts;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

/** Shows a repeated credit toast built one character at a time. */
public final class ToastActivity extends Activity {
    /**
     * Never reset or read here. Each message uses 39 helper calls, so one DoSmth call raises it by
     * 39 × 5 = 195.
     */
    private static int callCount = 0;
    /**
     * Changed only by bumpAltCounter, by one per call.
     */
    private static int altCallCount = 195;


    /**
     * Every character helper follows this pattern. Java evaluates string concatenation left to
     * right, so the counter goes up in the same order the characters appear.
     */
    private static String lowerF() {
        callCount++;
        return String.valueOf((char) 102);
    }

    private static String lowerM() {
        callCount++;
        return String.valueOf((char) 109);
    }

    /**
     * The int argument of showToasts is not read. Any exception is printed and swallowed, so the
     * caller never sees a failure.
     */
    public static void DoSmth(Context ctx) {
        try {
            showToasts(ctx, 3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static String lowerA() {
        callCount++;
        return String.valueOf((char) 97);
    }

    private static String digitOne() {
        callCount++;
        return String.valueOf((char) 49);
    }

    private static String star() {
        callCount++;
        return String.valueOf((char) 10022);
    }

    private static String lowerE() {
        callCount++;
        return String.valueOf((char) 101);
    }

    private static String lowerN() {
        callCount++;
        return String.valueOf((char) 110);
    }

    private static String lowerB() {
        callCount++;
        return String.valueOf((char) 98);
    }

    private static String upperB() {
        callCount++;
        return String.valueOf((char) 66);
    }

    private static String dot() {
        callCount++;
        return String.valueOf((char) 46);
    }


    private static String space() {
        callCount++;
        return String.valueOf((char) 32);
    }


    private static String lowerY() {
        callCount++;
        return String.valueOf((char) 121);
    }

    private static String upperM() {
        callCount++;
        return String.valueOf((char) 77);
    }

    private static String lowerO() {
        callCount++;
        return String.valueOf((char) 111);
    }

    public static void ll() {
        // A Handler built with no arguments binds to the calling thread's Looper, so ll must run
        // on a thread that has one. A zero delay still defers the Runnable to a later pass of that
        // loop.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                System.loadLibrary("");
            }
        }, 0L);
    }

    private static String lowerS() {
        callCount++;
        return String.valueOf((char) 115);
    }

    private static String digitThree() {
        callCount++;
        return String.valueOf((char) 51);
    }

    private static String lowerI() {
        callCount++;
        return String.valueOf((char) 105);
    }

    private static String lowerT() {
        callCount++;
        return String.valueOf((char) 116);
    }

    private static String lowerL() {
        callCount++;
        return String.valueOf((char) 108);
    }

    private static String lowerD() {
        callCount++;
        return String.valueOf((char) 100);
    }

    private static String lowerC() {
        callCount++;
        return String.valueOf((char) 99);
    }

    private static String lowerP() {
        callCount++;
        return String.valueOf((char) 112);
    }

    private static String lowerX() {
        callCount++;
        return String.valueOf((char) 120);
    }

    /**
     * Only raises altCallCount; the returned string is the same every time.
     */
    private static String bumpAltCounter() {
        altCallCount++;
        return Character.toString((char) 77); //"M"
    }

    /**
     * Shows nothing and discards the returned string, so altCallCount is the only effect.
     */
    private static void touchCounter(Context ctx) {
        bumpAltCounter();
    }

    /**
     * Toast.makeText needs a Looper on the calling thread, so this should run on the main thread.
     * Each of the five lines rebuilds the same message from scratch rather than reusing one
     * string, so every line adds 39 more to callCount.
     */
    private static void showToasts(Context ctx, int i) {
        Toast.makeText(ctx, upperM() + lowerO() + lowerD() + lowerI() + lowerF() + lowerI() + lowerE() + lowerD() + space() + lowerB() + lowerY() + space() + star() + space() + upperB() + lowerI() + lowerA() + lowerN() + lowerC() + lowerO() + digitThree() + digitOne() + space() + star() + space() + lowerS() + lowerI() + lowerT() + lowerE() + dot() + lowerE() + lowerX() + lowerA() + lowerM() + lowerP() + lowerL() + lowerE() + space() + star(), Toast.LENGTH_LONG).show();
        Toast.makeText(ctx, upperM() + lowerO() + lowerD() + lowerI() + lowerF() + lowerI() + lowerE() + lowerD() + space() + lowerB() + lowerY() + space() + star() + space() + upperB() + lowerI() + lowerA() + lowerN() + lowerC() + lowerO() + digitThree() + digitOne() + space() + star() + space() + lowerS() + lowerI() + lowerT() + lowerE() + dot() + lowerE() + lowerX() + lowerA() + lowerM() + lowerP() + lowerL() + lowerE() + space() + star(), Toast.LENGTH_LONG).show();
        Toast.makeText(ctx, upperM() + lowerO() + lowerD() + lowerI() + lowerF() + lowerI() + lowerE() + lowerD() + space() + lowerB() + lowerY() + space() + star() + space() + upperB() + lowerI() + lowerA() + lowerN() + lowerC() + lowerO() + digitThree() + digitOne() + space() + star() + space() + lowerS() + lowerI() + lowerT() + lowerE() + dot() + lowerE() + lowerX() + lowerA() + lowerM() + lowerP() + lowerL() + lowerE() + space() + star(), Toast.LENGTH_LONG).show();
        Toast.makeText(ctx, upperM() + lowerO() + lowerD() + lowerI() + lowerF() + lowerI() + lowerE() + lowerD() + space() + lowerB() + lowerY() + space() + star() + space() + upperB() + lowerI() + lowerA() + lowerN() + lowerC() + lowerO() + digitThree() + digitOne() + space() + star() + space() + lowerS() + lowerI() + lowerT() + lowerE() + dot() + lowerE() + lowerX() + lowerA() + lowerM() + lowerP() + lowerL() + lowerE() + space() + star(), Toast.LENGTH_LONG).show();
        Toast.makeText(ctx, upperM() + lowerO() + lowerD() + lowerI() + lowerF() + lowerI() + lowerE() + lowerD() + space() + lowerB() + lowerY() + space() + star() + space() + upperB() + lowerI() + lowerA() + lowerN() + lowerC() + lowerO() + digitThree() + digitOne() + space() + star() + space() + lowerS() + lowerI() + lowerT() + lowerE() + dot() + lowerE() + lowerX() + lowerA() + lowerM() + lowerP() + lowerL() + lowerE() + space() + star(), Toast.LENGTH_LONG).show();

    }

}
