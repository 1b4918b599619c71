/*
 * Acts as a windowless handler for preference events: it reads the launching intent's action and
 * either shows an about dialog or starts an in-app purchase flow. For the about action it inflates
 * the dialog layout and fills its thanks and translation groups from paired string arrays. It also
 * sets the version and rate texts and shows the dialog, and dismissing the dialog finishes the
 * activity. For the donate action, InAppHelper starts the purchase with request code 10001, and
 * the result comes back through onActivityResult. That method passes the result to InAppHelper and
 * then finishes. linkClick opens the clicked view's tag as a URI.
 */
package com.nordadex.android.ramkol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordadex.android.common.logger.Logger;
import com.nordadex.android.ramkol.utils.InAppHelper;

public class PreferenceEventActivity extends Activity {
	
	private static final String ACTION_ABOUT = "com.nordadex.android.ramkol.action.ABOUT";
	private static final String ACTION_DONATE = "com.nordadex.android.ramkol.action.DONATE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		
		if (null != intent) {
			String action = intent.getAction();
			Logger.info("Preference event activity action: %s", action);

			if (ACTION_ABOUT.equals(action)) {
				
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				View messageView = layoutInflater.inflate(R.layout.dialog_about, null);
				
				LinearLayout thanksLayoutGroup = messageView.findViewById(R.id.thanksLayout);
				LinearLayout translationLayoutGroup = messageView.findViewById(R.id.translationLayout);
				TextView appText = messageView.findViewById(R.id.app_text);
				TextView rate = messageView.findViewById(R.id.rate);
				
				String[] values = getResources().getStringArray(R.array.special_thanks_data);
				// The array is read as (name, thanks) pairs, and the bound length - 1 skips a
				// trailing unpaired entry: with 5 entries, i takes 0 and 2, so entry 4 is ignored;
				// an empty array adds no rows.
				for (int i = 0; i < values.length - 1; i += 2) {
					String name = values[i];
					String thanks = values[i + 1];
					
					// Each pair gets its own freshly inflated row, which is appended to the thanks
					// group in array order.
					View thanksLayout = layoutInflater.inflate(R.layout.special_thanks, null);
					
					((TextView) thanksLayout.findViewById(R.id.name)).setText(name);
					((TextView) thanksLayout.findViewById(R.id.thanks)).setText(thanks);
					
					thanksLayoutGroup.addView(thanksLayout);
				}	
				
				values = getResources().getStringArray(R.array.translations_data);
				// Same pairing rule as above, read as (translator name, language).
				for (int i = 0; i < values.length - 1; i += 2) {
					String name = values[i];
					String lang = values[i + 1];
					
					View translationLayout = layoutInflater.inflate(R.layout.translation, null);
					
					((TextView) translationLayout.findViewById(R.id.name)).setText(name);
					((TextView) translationLayout.findViewById(R.id.lang)).setText(lang);
					
					translationLayoutGroup.addView(translationLayout);
				}	
				
				// The version shown is the literal "6.0", placed after the app name with a single
				// space.
				appText.setText(String.format("%1$s %2$s", getString(R.string.app_name),"6.0"));
				rate.setText(String.format("%1$s %2$s", getString(R.string.menu_rate),getString(R.string.app_name)));
				
				AlertDialog aboutDialog = new AlertDialog.Builder(this)
						.setTitle(R.string.about_preference_title)
						.setView(messageView)
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).create();
				// Any dismissal, by the button or by back, ends the activity, so it never stays
				// open without the dialog.
				aboutDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();						
					}
				});
				aboutDialog.show();
			} else if (ACTION_DONATE.equals(action)) {
				// The 10001 request code is what InAppHelper receives again in onActivityResult.
				InAppHelper.launchPurchaseFlow(this, 10001);
			}
		} else {
			Logger.error("No Intent in Preference event");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Exceptions from result handling are only logged, so finish() below runs whether the
		// result was handled, ignored or failed.
		try {
			Logger.info("onActivityResult(%d, %d, %s)", requestCode, resultCode, data);

			if (InAppHelper.handleActivityResult(requestCode, resultCode, data)) {
				Logger.info("onActivityResult handled by iabHelper.");
			}

			super.onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			Logger.error(e, "onActivityResult process failed");
		}
		finish();
	}
	
	/**
	 * Has the public void (View) signature that Android needs for a layout onClick handler; a view
	 * with no tag yields the string "null" as the URI.
	 */
	public void linkClick(View view){
		Intent intent = new Intent(Intent.ACTION_VIEW); 
		intent.setData(Uri.parse(String.valueOf(view.getTag())));  
		startActivity(intent);
	}
}
