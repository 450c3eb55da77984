/*
 * Holds the interaction type code that AdInfo copies for the ad's button.
 */
package com.tapsdk.tapad.model.entities;

public class InteractionInfo {
    public int interactionType;
}
