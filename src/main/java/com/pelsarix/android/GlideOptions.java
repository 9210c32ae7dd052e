package com.pelsarix.android;

import com.bumptech.glide.request.RequestOptions;

/**
 * The option type GlideRequests stores as its default options. The option methods the app uses
 * are the inherited RequestOptions ones.
 */
public final class GlideOptions extends RequestOptions {
}
