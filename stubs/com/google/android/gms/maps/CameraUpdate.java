package com.google.android.gms.maps;

/**
 * Stand-in for a Google Maps camera move (see MapFragment): there is no drawn map to move.
 */
public class CameraUpdate {
}
