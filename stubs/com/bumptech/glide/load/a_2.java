// Stand-in for Glide's obfuscated decode format (no registry serves this name).
package com.bumptech.glide.load;

public enum a_2 {
    PREFER_ARGB_8888
}
