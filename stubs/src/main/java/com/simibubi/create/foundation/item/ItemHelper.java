// Stand-in for Create: item helpers; only the extraction count mode that behaviours take.
package com.simibubi.create.foundation.item;

public class ItemHelper {
    /** EXACTLY takes the whole amount or nothing; UPTO takes as many as are there, up to the amount. */
    public enum ExtractionCountMode {
        EXACTLY, UPTO
    }
}
