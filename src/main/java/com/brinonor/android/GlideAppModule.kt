/*
 * Empty Glide module, so annotation processing generates the GlideApp API.
 */
package com.brinonor.android

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class GlideAppModule : AppGlideModule() {
}
