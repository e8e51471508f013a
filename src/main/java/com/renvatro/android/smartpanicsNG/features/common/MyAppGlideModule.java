/*
 * Extends Glide's AppGlideModule without overriding anything, so Glide's default configuration
 * stays unchanged.
 */
package com.renvatro.android.smartpanicsNG.features.common;

import com.bumptech.glide.module.AppGlideModule;

public final class MyAppGlideModule extends AppGlideModule {
    // do nothing.
}
