/* Stand-in for the ad service's slots: where a banner would go. */
package com.dalvitix.americangospelmusic;

public class AdSlots {
    public enum AdPlacement { DEFAULT, CONTENT }
}
