// Stand-in for Glide's obfuscated builder (no registry serves this name): holds the options a
// module sets.
package com.bumptech.glide;

import com.bumptech.glide.load.a_2;

public class f_2 {
    /** The decode format. */
    public a_2 g;
}
