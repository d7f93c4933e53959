/*
 * Shared integer constants: activity request codes, a default animation duration and default
 * numeric values.
 */
package ru.velronex.shobla.utils;

public class Constants {

    public static final int REQUEST_CODE_AGREE = 100;
    /**
     * Same value as PaymentsHelper.REQUEST_CODE.
     */
    public static final int REQUEST_CODE_PURCHASE = 101;
    public static final int DEFAULT_ANIMATION_DURATION = 400;

    /* DEFAULT VALUES */
    public static final int ZERO = 0;
    public static final int DEFAULT_VALUE = -1;

}
