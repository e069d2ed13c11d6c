/*
 * Android's print service in a run (robolectric.properties loads it): it records the name of each
 * print job that the app hands it.
 */
package com.selvarel.traid.customers.host;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class PrintSpooler {
    public static final List<String> jobs = new ArrayList<>();

    /**
     * Android starts the print flow, drives the adapter and returns a PrintJob. Here the adapter
     * is never called and the result is always null.
     */
    @Implementation
    public PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        jobs.add(name);
        return null;
    }
}
