/*
 * Checks the home screen's card list and its up navigation under Robolectric. ListedScreen, a test
 * activity, is passed to HomeActivity.findScreens together with a class name that has no class, to
 * show which names become screens, and the real adapter's count is compared with findScreens over
 * the home's own name array. A card adapter built over ListedScreen alone is laid out and its
 * first card clicked to read the started intent. ListedScreen's action bar is expected to show an
 * up arrow that starts HomeActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes the screen, while
 * HomeActivity itself shows none.
 */
package com.mivorio.dev622020.app1016058;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /** A screen whose home lists it, as the playlist screens are listed. */
    public static class ListedScreen extends MivorioActivity {
        @Override
        protected void setContentView() {
            setContentView(R.layout.home);
        }

        @Override
        public String[] getParentClassNamesArray() {
            // Returns its own class name as the only entry of its name array.
            return new String[] {ListedScreen.class.getName()};
        }

        @Override
        protected boolean isParentReachable() {
            return new ParentChecker().isReachable(this, "material");
        }
    }

    @Test
    public void onlyListedClassesThatExistBecomeCards() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // The second name has no class behind it; the expected list holds only ListedScreen, so an
        // unknown name is dropped rather than failing the lookup.
        List<Class<?>> screens = HomeActivity.findScreens(home,
                new String[] {ListedScreen.class.getName(), "com.mivorio.dev622020.app1016058.NoSuchScreen"});
        assertEquals(Arrays.<Class<?>>asList(ListedScreen.class), screens);
        RecyclerView recycler = home.findViewById(R.id.recycler);
        // Compared with findScreens over the home's own names rather than a fixed number, so the
        // test holds whatever the resource lists.
        assertEquals(HomeActivity.findScreens(home, home.getParentClassNamesArray()).size(),
                recycler.getAdapter().getItemCount());
    }

    @Test
    public void tappingACardStartsItsScreen() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        RecyclerView recycler = home.findViewById(R.id.recycler);
        // Replaces the adapter so that position 0 is known to be ListedScreen, whatever the real
        // card order is.
        recycler.setAdapter(new HomeActivity.CardAdapter(home,
                HomeActivity.findScreens(home, new String[] {ListedScreen.class.getName()})));
        // A RecyclerView creates child views only during layout; without this measure and layout,
        // getChildAt(0) would return null.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        recycler.getChildAt(0).performClick();
        // Robolectric records started activities instead of launching them; the next one is the
        // intent the card's click produced.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ListedScreen.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void upFromAListedScreenReturnsHome() {
        ListedScreen screen = Robolectric.setupActivity(ListedScreen.class);
        ActionBar bar = screen.getSupportActionBar();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // android.R.id.home is the id the action bar's up button reports; a true result means the
        // screen handled it.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP makes Android reuse an existing HomeActivity in the task and
        // close the activities above it.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theHomeItselfHasNoUp() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        assertFalse((home.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }
}
