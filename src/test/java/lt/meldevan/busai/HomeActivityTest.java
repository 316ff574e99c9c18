package lt.meldevan.busai;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import lt.meldevan.busaiklaipeda.R;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void startsOnHomeWithItsButtons() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		assertEquals("Transport", ((Button) home.findViewById(R.id.home_btn_transport)).getText().toString());
		assertEquals("Stops", ((Button) home.findViewById(R.id.home_btn_stops)).getText().toString());
		assertEquals("Favourites", ((Button) home.findViewById(R.id.home_btn_favorites)).getText().toString());
		assertEquals("Map", ((Button) home.findViewById(R.id.home_btn_map)).getText().toString());
		assertEquals("Settings", ((Button) home.findViewById(R.id.home_btn_settings)).getText().toString());
		assertEquals(View.GONE, home.findViewById(R.id.home_btn_card_vilnius).getVisibility());
	}
}
