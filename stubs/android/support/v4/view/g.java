// Stand-in for the support library's obfuscated menu item helper (no registry serves this name):
// b(item) shows a progress in place of the menu item, a(item) removes it.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    private g() {
    }

    public static void b(MenuItem item) {
        item.setIcon(android.R.drawable.progress_indeterminate_horizontal).setEnabled(false);
    }

    public static void a(MenuItem item) {
        item.setIcon(null).setEnabled(true);
    }
}
