/*
 * Text and keyboard helpers: choosing a plural ending for a count, showing and hiding the soft
 * keyboard, email validation, and an emptiness test that also treats the text "null" as empty.
 */
package ru.velronex.shobla.utils;

import android.content.Context;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class TextHelper {
    public static final String TEXT_EMPTY = "";
    public static final String TEXT_NULL = "null";

    /**
     * Picks one of three endings from the last two digits: 11–19 take endings[2], a last digit of
     * 1 takes endings[0], 2–4 take endings[1], and anything else takes endings[2]; e.g. 21 gives
     * [0], 112 reduces to 12 and gives [2], 34 gives [1]. endings needs at least three entries,
     * and the chosen entry is returned, not the count; negative counts fall to [2].
     */
    public static final int getNumEnding(int number, int[] endings) {
        number = number % 100;
        if (number >= 11 && number <= 19) {
            number = endings[2];
        } else {
            switch (number % 10) {
                case (1):
                    number = endings[0];
                    break;
                case (2):
                case (3):
                case (4):
                    number = endings[1];
                    break;
                default:
                    number = endings[2];
            }
        }
        return number;
    }

    public static void showKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    public static void hideKeyBoard(View view) {
        if (view != null) {
            try {
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isEmailValid(String email) {
        // Empty input and the text "null" are rejected before the pattern runs.
        return !isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static final boolean isEmpty(String txt) {
        // Uses exact equals, so whitespace-only text and "NULL" count as non-empty.
        return txt == null || txt.equals(TEXT_EMPTY) || txt.equals(TEXT_NULL);
    }
}
