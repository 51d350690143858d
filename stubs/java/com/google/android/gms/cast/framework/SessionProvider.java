/*
 * Stand-in for Google Play services' cast framework (play-services-cast-framework): provider of
 * further session types. Used as a type only; the stand-in has no other session types.
 */
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
