/*
 * Checks that Glide, once started in the Robolectric application, decodes with PREFER_ARGB_8888.
 */
package com.mivorio.dev657132.app837305;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    /** Glide finds the module through the manifest when it starts and decodes in its format. */
    @Test
    public void glideStartsWithTheModulesDecodeFormat() throws Exception {
        // Glide.get builds the singleton on first use.
        final Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public, so it is reached by reflection.
        final Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }
}
