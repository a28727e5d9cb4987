package gaming.free.mcpe.map.roleplay.hello.neighbor;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here, with Robolectric as its host: launches MapPageActivity and prints its
 * screen. Run by the README's start command; surefire's default run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class MapPageLauncher {
    @Test
    public void start() {
        MapPageActivity activity = Robolectric.buildActivity(MapPageActivity.class).setup().get();
        System.out.println("Action bar: " + activity.getSupportActionBar().getTitle());
        System.out.println("Description: " + ((TextView) activity.findViewById(R.id.map_description)).getText());
        System.out.println("Button: " + ((TextView) activity.findViewById(R.id.install_map)).getText());
        System.out.println("Progress bar shown: " + (activity.findViewById(R.id.extractZip).getVisibility() == View.VISIBLE));
        System.out.println("Installed icon shown: " + (activity.findViewById(R.id.installed).getVisibility() == View.VISIBLE));
    }
}
