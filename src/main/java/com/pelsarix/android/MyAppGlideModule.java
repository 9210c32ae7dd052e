/*
 * Extends Glide's AppGlideModule and overrides none of its configuration methods.
 */
package com.pelsarix.android;

import com.bumptech.glide.module.AppGlideModule;

public class MyAppGlideModule extends AppGlideModule {
}
