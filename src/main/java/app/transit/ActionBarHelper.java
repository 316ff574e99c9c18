package app.transit;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import lt.meldevan.busai.FavoritesActivity;
import lt.meldevan.busai.HomeActivity;
import lt.meldevan.busai.util.ScrollingTextView;
import lt.meldevan.busaiklaipeda.R;

/**
 * Adds buttons, a title and a subtitle to the view with id actionbar_compat in the activity's
 * layout; every method returns quietly when the layout has no such view.
 */
public class ActionBarHelper {
    
    public Activity activity;

	
	/**
	 * Constructor.
	 *
	 * @param ctx the activity holding the action bar
	 */
	public ActionBarHelper(Activity ctx) {
		super();
		this.activity = ctx;
	}
	
	
	/**
	 * Appends an image button as wide as the bar is high, after any children already there, so
	 * buttons show in call order. Returns the button, or null when the layout has no action bar
	 * container.
	 */
	public View addActionButton(int image, int description, OnClickListener onClickListener) {
		// Fetch the actionbar_compat layout container
		ViewGroup actionbarCompat = getActionBarGroup();
		if (actionbarCompat == null) { return null; }

		// Separator is created but not added
		ImageView separator = new ImageView(activity, null, R.attr.actionbarCompatSeparatorStyle); 
		separator.setLayoutParams(new LayoutParams(
			R.dimen.actionbar_separator_width,  // width
			LayoutParams.FILL_PARENT));         // height

		// Add button
		ImageButton button = new ImageButton(activity, null, R.attr.actionbarCompatButtonStyle);
		// The width is the actionbar_height dimension, so the button is square next to a bar of
		// that height.
		LayoutParams newParams = new LayoutParams(
			(int)activity.getResources().getDimension(R.dimen.actionbar_height),    // width
			LayoutParams.FILL_PARENT);           // height
		button.setLayoutParams(newParams);
		button.setImageDrawable(activity.getResources().getDrawable(image));
		button.setScaleType(ScaleType.CENTER);
		button.setContentDescription(activity.getString(description));
		button.setOnClickListener(onClickListener);
		actionbarCompat.addView(button);

		return button;
	}


	/**
	 * Add a button toggling the favorite state of the given item
	 * @param dbHelper the database helper
	 * @param category the favorite category
	 * @param uri the favorite ID
	 */
	public void toggleFavorite(DatabaseHelper dbHelper, int category, String uri) {
		// Find out if this is part of DB already
		Cursor cur = dbHelper.database.query("tbl_favorites", 
				new String[]{"_id"}, "cat=? AND uri=?", new String[]{"" + category, uri}, null, null, null);
		// Only a row of this category counts, the same rows that a click deletes.
		final boolean isFavorite = (cur.getCount() > 0);
		cur.close();

		addActionButton(isFavorite ? R.drawable.ic_title_star_sel : R.drawable.ic_title_star, 
				R.string.home_favorites,
				new View.OnClickListener() {
					// Holds the current state so each click flips it; it starts from the database
					// lookup and after that is changed only here, not read back from the table.
					public boolean favorite = isFavorite;

					@Override
					public void onClick(View v) {
						ImageButton button = (ImageButton)v;

						if (favorite) {
							// The delete matches cat and uri, as the lookup above does.
							dbHelper.database.delete("tbl_favorites", "cat=? AND uri=?",
									new String[]{"" + category, uri});
							favorite = false;

							button.setImageDrawable(v.getResources()
									.getDrawable(R.drawable.ic_title_star));

							// Show toast, depending on type
							int message = R.string.removed_from_favorites;
							// Categories 0 and 1 get their own message; any other value keeps the
							// general text.
							switch (category) {
								case 0:  message = R.string.route_removed_from_favorites;     break;
								case 1:  message = R.string.timetable_removed_from_favorites; break;
							}
							Toast.makeText(v.getContext(), message,
									Toast.LENGTH_SHORT).show();

						} else {
							ContentValues values = new ContentValues();
							values.put("cat", Integer.valueOf(category));
							values.put("uri", uri);
							dbHelper.database.insert("tbl_favorites", null, values);
							favorite = true;

							button.setImageDrawable(v.getResources()
									.getDrawable(R.drawable.ic_title_star_sel));

							// Show toast, depending on type
							int message = R.string.added_to_favorites;
							switch (category) {
								case 0:  message = R.string.route_added_to_favorites;     break;
								case 1:  message = R.string.timetable_added_to_favorites; break;
							}
							Toast.makeText(v.getContext(), message,
									Toast.LENGTH_SHORT).show();
						}
						
						// Something on favorites has changed
						FavoritesActivity.favoritesChanged = true;
					}
		});
	}


	/**
	 * Fetch the action bar container
	 *
	 * @return the container, or null if the layout has none
	 */
	public ViewGroup getActionBarGroup() {
		return (ViewGroup)activity.findViewById(R.id.actionbar_compat);
	}

	
	/**
	 * Set the action bar title and home button
	 *
	 * @param title the new title
	 * @param displayBackButton whether to display a home button
	 */
	public void setTitle(CharSequence title, boolean displayBackButton) {
		// Fetch the actionbar_compat layout container
		ViewGroup actionbarCompat = getActionBarGroup();
		if (actionbarCompat == null) { return; }
			
		final LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT);
		left.weight = 1.0f;

		OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// On the home screen the button does nothing. Elsewhere CLEAR_TOP closes the
				// activities above an existing home activity instead of stacking a new one.
				if (!(activity instanceof HomeActivity)) {
					// Bring home activity to front, clearing the ones above it
					Intent intent = new Intent(activity, HomeActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(intent);
				}
			}
		};
		
		
        if (displayBackButton) {
    		// Fetch the actionbar_compat layout container
    		ViewGroup buttonGroup = getActionBarGroup();
    		if (buttonGroup != null) {
            
	            // Separator is created but not added
	    		ImageView sep = new ImageView(activity, null, R.attr.actionbarCompatSeparatorStyle); 
	    		sep.setLayoutParams(new LayoutParams(
	    			R.dimen.actionbar_separator_width,  // width
	    			LayoutParams.FILL_PARENT));         // height
	
	    		// Add button
	    		ImageButton button = new ImageButton(activity, null, R.attr.actionbarCompatButtonStyle);
	    		LayoutParams newParams = new LayoutParams(
	    				(int)activity.getResources().getDimension(R.dimen.actionbar_height),           // width
	    			LayoutParams.FILL_PARENT);           // height
	    		button.setLayoutParams(newParams);
	    		button.setImageResource(R.drawable.ic_title_home);
	    		button.setScaleType(ScaleType.CENTER);
	    		button.setContentDescription(activity.getResources().getString(R.string.description_home));
	    		button.setOnClickListener(onClickListener);
	    		buttonGroup.addView(button);
    		}
        }

		// An empty title adds no text block, and then setSubtitle finds no actionbar_textblock to
		// add to.
		if (!title.equals("")) {
			RelativeLayout rl = new RelativeLayout(activity);
			rl.setGravity(Gravity.CENTER_VERTICAL);
			rl.setId(R.id.actionbar_textblock);
			// Width 0 with weight 1 lets the title take the room the fixed-width buttons leave.
			rl.setLayoutParams(left);

			TextView titleView = new ScrollingTextView(activity, null, R.attr.actionbarCompatTextStyle);
			titleView.setId(R.id.actionbar_title);
			titleView.setText(title);
			
			rl.addView(titleView);

			actionbarCompat.addView(rl);
		}
	}

	
	/**
	 * Set the action bar subtitle
	 *
	 * @param subtitle the new subtitle
	 */
	public void setSubtitle(CharSequence subtitle) {
		ViewGroup actionbarCompat = getActionBarGroup();
		if (actionbarCompat == null) { return; }

		RelativeLayout.LayoutParams lp =
			new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// Puts the subtitle under the title view that setTitle created.
		lp.addRule(RelativeLayout.BELOW, R.id.actionbar_title);

		// Needs setTitle to have run with a non-empty title first; without the block this is null
		// and addView throws.
		RelativeLayout textBlock = (RelativeLayout)actionbarCompat.findViewById(R.id.actionbar_textblock);
		TextView subTitle = new ScrollingTextView(activity, null, R.attr.actionbarCompatSubTextStyle);
		subTitle.setLayoutParams(lp);
		subTitle.setText(subtitle);

		textBlock.addView(subTitle);
	}

}
