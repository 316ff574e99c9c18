package lt.meldevan.busai;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;

import lt.meldevan.busaiklaipeda.R;

public class HomeActivityTest extends AppTest {

	@Test
	public void startsOnHomeWithItsButtons() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		assertEquals(home.getString(R.string.home_transport), ((Button) home.findViewById(R.id.home_btn_transport)).getText().toString());
		assertEquals(home.getString(R.string.home_stops), ((Button) home.findViewById(R.id.home_btn_stops)).getText().toString());
		assertEquals(home.getString(R.string.home_favorites), ((Button) home.findViewById(R.id.home_btn_favorites)).getText().toString());
		assertEquals(home.getString(R.string.home_map), ((Button) home.findViewById(R.id.home_btn_map)).getText().toString());
		assertEquals(home.getString(R.string.home_settings), ((Button) home.findViewById(R.id.home_btn_settings)).getText().toString());
		assertEquals(View.GONE, home.findViewById(R.id.home_btn_card_vilnius).getVisibility());
	}
}
