package com.renvatro.android.smartpanicsNG.features.common;

import u2.a_2;

/**
 * Declares no members, so all behaviour comes from the base class.
 */
public final class MyAppGlideModule extends a_2 {
    // do nothing.
}
