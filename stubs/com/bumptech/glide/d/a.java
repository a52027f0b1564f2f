// Stand-in for Glide's obfuscated module interface (no registry serves this name).
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    /** Applies this module's options to the builder. */
    void a(f_2 builder);
}
