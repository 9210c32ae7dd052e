/*
 * Holds one shared DispatchQueue named connQueue, created when this class loads.
 */
package com.pelsarix.android.utils;

import com.pelsarix.android.DispatchQueue;

public class Utilities {

    public static volatile DispatchQueue connQueue = new DispatchQueue("connQueue");
}
