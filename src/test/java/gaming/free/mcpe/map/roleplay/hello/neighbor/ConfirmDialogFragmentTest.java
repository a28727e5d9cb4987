/*
 * Shows that ConfirmDialogFragment rejects a plain Activity as host: the ClassCastException comes
 * from running the fragment transaction, not from configure or show.
 */
package gaming.free.mcpe.map.roleplay.hello.neighbor;

import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogFragmentTest {
    @Test
    public void refusesAHostThatIsNoDialogListener() {
        FragmentManager fragments = Robolectric.buildActivity(Activity.class).setup().get().getFragmentManager();
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.configure("message", "title", "action");
        // show only queues a transaction, so nothing fails yet; executePendingTransactions
        // attaches the fragment synchronously and throws there.
        dialog.show(fragments, "dialog");
        assertThrows(ClassCastException.class, fragments::executePendingTransactions);
    }
}
