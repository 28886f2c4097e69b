/*
 * Concrete activity class that adds nothing to SetphoneBridgeActivity and inherits all its
 * behavior.
 */
package de.eltarel.player;

public class MainActivity extends SetphoneBridgeActivity {}
