/*
 * Shows the agreement text and reports the outcome to the caller as the activity result. With
 * EXTRA_VIEW true, it only redisplays the text with one OK button and returns RESULT_OK.
 * Otherwise, if acceptance is not yet stored, it shows accept and decline buttons, and accepting
 * records acceptance in PreferenceStorage. If acceptance is already stored and no re-view is
 * requested, it finishes at once with RESULT_OK and never sets a layout.
 */
package com.velvevo.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velvevo.news.PreferenceStorage;
import com.velvevo.news.R;

public class AgreementActivity extends ParentActivity
{
	public static final String EXTRA_VIEW = "view";	

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		final PreferenceStorage storage = PreferenceStorage.getInstance(this);
		
		final boolean againView = this.getIntent().getBooleanExtra(EXTRA_VIEW, false);
		// A re-view request always shows the text, even after acceptance.
		if (againView || storage.getAccept() == false)
		{
			setContentView(R.layout.agreement);
			
			final TextView agreement = (TextView) findViewById(R.id.txt_scroll);
			agreement.setVisibility(View.VISIBLE);
			agreement.setText(R.string.agreement);

			final Button okButton = (Button) findViewById(R.id.okBtn);
			
			if (againView)
			{
				okButton.setText(R.string.ok_about);
				okButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) 
					{
						finishOk();
					}
				});
			}
			else
			{			
				final Button cancelButton = (Button) findViewById(R.id.cancelBtn);

				// One listener serves both buttons and tells them apart by view id. Only okBtn
				// stores acceptance; any other view yields RESULT_CANCELED.
				final View.OnClickListener onClickListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) 
					{
						if (v.getId() == R.id.okBtn)
						{
							storage.setAccepted();
							finishOk();
						}
						else
						{
							finishCancel();
						}
					}
				};
				
				okButton.setText(R.string.accept);
				
				// show cancel
				cancelButton.setText(R.string.decline);
				cancelButton.setVisibility(View.VISIBLE);
				cancelButton.setOnClickListener(onClickListener);
				
				okButton.setOnClickListener(onClickListener);
				
				// The bottom button row is made visible only in accept/decline mode.
				findViewById(R.id.layout_down_btns).setVisibility(View.VISIBLE);
			}
		}	
		else
		{
			finishOk();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Home is treated as a decline, so the caller receives RESULT_CANCELED.
		case KeyEvent.KEYCODE_HOME:
			finishCancel();
			break;		
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void finishOk()
	{
		// The result is set before finish so that the caller receives this code.
		setResult(RESULT_OK);
		finish();
	}

	private void finishCancel()
	{
		setResult(RESULT_CANCELED);
		finish();		
	}

}
