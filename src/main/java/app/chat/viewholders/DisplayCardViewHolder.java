/*
 * Binds a chat message that may carry a display card: the message text, an optional rounded card
 * image, a wrap of tappable suggested phrases and the client time. The constructor finds the views
 * once and sets typefaces. bind resets the visibility and size of each part on every reuse, so
 * nothing from the previous message shows. Tapping a phrase sends its text through the send
 * listener, and tapping the image hands the whole message to the form listener.
 */
package app.chat.viewholders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.MessageTextFormatter;
import com.zoho.livechat.android.ui.customviews.FlowLayout;
import com.zoho.livechat.android.utils.ColorUtils;
import com.zoho.livechat.android.utils.i0_2;

import java.util.List;

import app.chat.images.ImageUtil;
import app.chat.listeners.OnFormListener;
import app.chat.listeners.OnSendListener;
import prefs.PrefsUtil;

public class DisplayCardViewHolder extends BaseViewHolder implements View.OnClickListener {

	private ImageView cardImage;

	private ConstraintLayout container;

	private TextView messageText;

	private TextView timeText;

	/**
	 * Same listener that is handed to the base class; kept here so the phrase chips built in
	 * createPhraseView can send their text.
	 */
	private OnSendListener actionListener;

	private FlowLayout phraseLayout;

	private OnFormListener cardListener;

	public DisplayCardViewHolder(View itemView, boolean outgoing, OnSendListener sendListener, OnFormListener cardListener) {
		super(itemView, outgoing);
		super.setSendListener(sendListener);
		this.actionListener = sendListener;
		this.cardListener = cardListener;

		cardImage = itemView.findViewById(R.id.F1);
		container = itemView.findViewById(R.id.d3);
		messageText = itemView.findViewById(R.id.M2);
		messageText.setTypeface(PrefsUtil.getRegularTypeface());
		setTextStyle(messageText);

		phraseLayout = itemView.findViewById(R.id.t7);
		timeText = itemView.findViewById(R.id.w0);
		timeText.setTypeface(PrefsUtil.getRegularTypeface());
	}

	/**
	 * Inflates one phrase chip without a parent, so the inner layout gets explicit wrap-content
	 * params and a background built from two theme colors and the 20dp and 1.5dp values converted
	 * to pixels. The click handler closes over text, so each chip sends its own phrase.
	 */
	private View createPhraseView(final String text) {
		View rootView = LayoutInflater.from(this.itemView.getContext()).inflate(R.layout.F, null);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		LinearLayout layout = rootView.findViewById(R.id.e9);
		layout.setLayoutParams(params);
		layout.setBackground(i0_2.d(0,ColorUtils.getColor(layout.getContext(),R.attr.Z),PrefsUtil.dpToPx(20),PrefsUtil.dpToPx(1.5f),ColorUtils.getColor(layout.getContext(),R.attr.a0)));

		RelativeLayout textLayout = rootView.findViewById(R.id.g9);
		TextView phrase = rootView.findViewById(R.id.f9);
		phrase.setTypeface(PrefsUtil.getRegularTypeface());
		phrase.setText(text);
		textLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The phrase goes out as both the message text and the selected value, typed as a
				// dropdown widget input.
				actionListener.onSendMessage(text, Message.MessageType.WidgetInputDropdown,text,null);
			}
		});
		return rootView;
	}

	@Override
	public void bind(final SalesIQChat chat, final Message message) {

		super.bind(chat, message);

		MessageTextFormatter.setText(messageText,message.getMessage(), outgoing);

		// Stays true unless the meta holds a card image; it decides only the container width
		// below, not the phrases.
		boolean hideCard = true;

		if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getImage() != null) {
			cardImage.setVisibility(View.VISIBLE);
			ImageUtil.loadRoundedImage(cardImage, message.getMeta().getDisplayCard().getImage(), 12);
			hideCard = false;
		} else {
			cardImage.setVisibility(View.GONE);
		}

		// Set on every bind so the click reports the message currently bound, even when the image
		// is hidden.
		cardImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cardListener.onImageClick(message);
			}
		});

		// Hidden up front so a recycled holder never shows the previous message's phrases when the
		// check below fails or the list is empty.
		phraseLayout.setVisibility(View.GONE);

		// Suggested phrases are shown only for chats in these states
		if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5)) {
			// Cleared before adding so rebinding the same holder does not stack duplicate chips.
			phraseLayout.removeAllViews();
			List<Message.Meta.DisplayCard.Phrase> phrases = message.getMeta().getDisplayCard().getPhrases();
			if (phrases != null && phrases.size() > 0) {
				phraseLayout.setVisibility(View.VISIBLE);
				for (int i = 0; i < phrases.size(); i++) {
					Message.Meta.DisplayCard.Phrase phrase = phrases.get(i);
					// Null or empty phrase texts are skipped; the rest keep their list order.
					if (phrase.getText() != null && phrase.getText().isEmpty() == false) {
						View view = createPhraseView(phrase.getText());
						phraseLayout.addView(view);
					}
				}
			}
		}

		// For example, a card with an image gets getMaxWidth() as its width, while a card without
		// one shrinks to its content; the height always wraps.
		ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) container.getLayoutParams();
		if(hideCard) {
			params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		}else{
			params.width = getMaxWidth();
		}
		params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		container.setLayoutParams(params);

		timeText.setText(message.getFormattedClientTime());
	}

	@Override
	public void onClick(View v) {

	}
}
