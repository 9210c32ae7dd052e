/*
 * Holds seven named DispatchQueue instances as shared static fields, so different parts of the app
 * post work to the same queue; volatile makes a reassigned queue visible to other threads.
 */
package com.pelsarix.android;

public class Utilities {

    public static volatile DispatchQueue uploadQueue = new DispatchQueue("uploadQueue");
    public static volatile DispatchQueue stageQueue = new DispatchQueue("stageQueue");
    public static volatile DispatchQueue dataQueue = new DispatchQueue("dataQueue");
    public static volatile DispatchQueue messQueue = new DispatchQueue("messQueue");
    public static volatile DispatchQueue loadMessQueue = new DispatchQueue("loadMessQueue");
    public static volatile DispatchQueue addonQueue = new DispatchQueue("addonQueue");
    public static volatile DispatchQueue dialogsQueue = new DispatchQueue("dialogsQueue");

}
