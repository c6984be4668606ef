/*
 * Builds a minimal chat screen entirely in code: a vertical column holds the messages view, a row
 * with the edit text, emoticons button and send button, and an empty layout below them. After the
 * views are in the window, the button maker is handed the emoticons button, that empty layout, the
 * root and the edit text, and the send button is wired to move the encoded input into the messages
 * view.
 */
package com.teltevik.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.teltevik.Teltevik;
import com.teltevik.TeltevikEditText;
import com.teltevik.TeltevikEmoticonsOnDemandButton;
import com.teltevik.TeltevikTextView;
import com.teltevik.emoticons.button.TeltevikEmoticonsButtonMaker;

/**
 * The app's part, as short as it goes: a received-messages TextView, a TeltevikEditText with the
 * emoticons button and a send button, and the placeholder that the emoticons popup opens in.
 */
public class ExampleChatActivity extends Activity {
	/**
	 * These fields are public so a test can reach the views directly, as ExampleRun does with
	 * editText, messages and send.
	 */
	public TeltevikTextView messages;
	public TeltevikEditText editText;
	public TeltevikEmoticonsOnDemandButton emoticonsButton;
	public Button send;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Teltevik.init(this);

		LinearLayout parent = new LinearLayout(this);
		parent.setOrientation(LinearLayout.VERTICAL);
		messages = new TeltevikTextView(this);
		parent.addView(messages);

		LinearLayout row = new LinearLayout(this);
		editText = new TeltevikEditText(this);
		// A width of 0 with weight 1 gives the edit text whatever width the emoticons and send
		// buttons leave over.
		row.addView(editText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		emoticonsButton = new TeltevikEmoticonsOnDemandButton(this);
		row.addView(emoticonsButton);
		send = new Button(this);
		send.setText("Send");
		row.addView(send);
		parent.addView(row);

		LinearLayout placeholder = new LinearLayout(this);
		parent.addView(placeholder);
		// The content view is set before the button maker runs, so the views it receives are
		// already attached to the activity window.
		setContentView(parent);

		new TeltevikEmoticonsButtonMaker().makeButtonTeltevikEmoticonsButton(emoticonsButton, placeholder, parent, editText);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is encoded before the edit text is cleared, since clearing first would
				// encode an empty string; setText replaces what was shown, so only the last
				// message sent stays visible.
				messages.setText(Teltevik.encodeMessage(editText.getText()));
				editText.setText("");
			}
		});
	}
}
