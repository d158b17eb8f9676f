package com.draterio.apputils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Class for showing a larger edit field for freetext entry. If the contents of the text field is rather large 
 * (several sentences), then the user will often want to see the whole text while composing it (which most often 
 * wouldn't be possible when using classic mobile phone editor).
 * 
 * The Activity expects to get a {@link #KEY_TEXT} string extra during start up, which is the initial value for the 
 * edit control. If the user clicks the Ok button with valid text, then this Activity will return
 * {@link Activity#RESULT_OK} and an Intent object with an extra {@value #KEY_TEXT} as the edited string.
 * 
 * Maximum length of the text can be set by passing a {@link #KEY_MAX_LENGTH} integer extra to this Activity. If none 
 * set, then there won't be a maximum length.
 * 
 * If the client wants to disallow entry in the edit control (doesn't matter at this moment if {@link #KEY_TEXT}
 * was set during start up), then passing a {@link #KEY_READ_ONLY} boolean extra set to true will cause the edit
 * control to be disabled. The Ok button then just closes the Activity with {@link Activity#RESULT_CANCELED}.
 */
public class LongTextEditor extends Activity implements View.OnClickListener {
	private Button btnOk;
	private EditText txtText;
	private int maxLength;
	private boolean emptyTextAllowed;
	private boolean readOnly;

	/** 
	 * A string key used to obtain the currently edited text by checking the {@link Intent} returned by this Activity
	 * in the {@link Activity#onActivityResult(int, int, Intent)} method.
	 */
	public static final String KEY_TEXT = "edit_text";
	
	/** 
	 * A boolean key used to disable editing. The edit box will be disabled and the Ok button only closes
	 * the Activity.
	 */
	public static final String KEY_READ_ONLY = "read_only";

	/** 
	 * A boolean key used to enable/disable allowing an empty text. Empty text is allowed by default; if this
	 * attribute is set to false, then an empty text is rejected with a message when Ok is clicked.
	 */
	public static final String KEY_EMPTY_TEXT_ALLOWED = "empty_text_allowed";
	
	/**
	 * An integer key used to set the maximum length of the text in the edit control. 
	 */
	public static final String KEY_MAX_LENGTH = "max_length";
	
	/**
	 * A string key used to set the caption for the edit. The caption will be set as the title of the Activity 
	 */
	public static final String KEY_CAPTION = "caption";
	
	/** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState); 
        
        setContentView(R.layout.long_text_editor_layout);

        btnOk = (Button) findViewById(R.id.long_text_editor_ok_button);
        txtText = (EditText) findViewById(R.id.long_text_editor_text);

        btnOk.setOnClickListener(this);
        Intent intent = getIntent();
        
        // -1 means no limit; the check in onClick applies only when the value is greater than 0.
        maxLength = intent.getIntExtra(KEY_MAX_LENGTH,-1);
        emptyTextAllowed = intent.getBooleanExtra(KEY_EMPTY_TEXT_ALLOWED, true);
        readOnly = intent.getBooleanExtra(KEY_READ_ONLY, false);
        
        // Only set on first creation, so text restored after recreation is not overwritten by the
        // original extra.
        if (savedInstanceState == null) {
        	txtText.setText(intent.getStringExtra(KEY_TEXT));
        }
        
        if (readOnly) {
        	// Both calls are needed: disabling blocks editing, and removing focus stops the
        	// keyboard and cursor.
        	txtText.setEnabled(false);
        	txtText.setFocusable(false);
        }
        
        String caption = intent.getStringExtra(KEY_CAPTION);
        if (!TextUtils.isEmpty(caption))
        	setTitle(caption);
    }
    
    /** {@inheritDoc} */
    @Override
    public void onClick(View v) {
    	if (v == btnOk) {
    		if (readOnly) {
    			//The Ok button is just a close button if in read only mode
    			setResult(RESULT_CANCELED);
    		} else {
    			String text = txtText.getText().toString();
    			// An empty result is rejected only when the caller passed false; by default an
    			// empty string is returned as RESULT_OK.
    			if (!emptyTextAllowed && TextUtils.isEmpty(text)) {
    				Toast.makeText(this, R.string.long_text_editor_empty_text_not_allowed, Toast.LENGTH_LONG).show();
    				return;
    			} else if (!TextUtils.isEmpty(text) && maxLength > 0 && text.length() > maxLength) {
    				// The format string gets the maximum first and then the actual length, for
    				// example 200 and 245.
    				Toast.makeText(this, String.format(getString(R.string.long_text_editor_text_to_long), maxLength, text.length()), Toast.LENGTH_LONG).show();
    				return;
    			} else {
    				Intent intent = new Intent();
    				intent.putExtra(KEY_TEXT, text);
	    			setResult(RESULT_OK, intent);
    			}
    		}
			// A rejected text keeps the editor open so the user can correct it.
			finish();
    	}
    }
}
