/*
 * Renders a file attachment bubble, with or without a comment, and lets the user download, open or
 * retry the file from it. The constructor finds the views, colors the bubble by side and routes
 * the download button to the shared attachment handler. bind stores the chat and message in
 * fields, picks the comment or file-only layout and colors it for the outgoing or incoming side.
 * It then sets the action by status: Sent offers open for a complete local copy or download
 * otherwise, while Sending, Uploading and Failure show the progress ring or the failed icon. Click
 * handlers, updateUploadProgress and updateMessage all read those fields, so bind must run first.
 */
package app.chat.viewholders;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.MessageTextFormatter;
import com.zoho.livechat.android.ui.customviews.CircularProgressView;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ColorUtils;
import com.zoho.livechat.android.utils.i0_2;
import com.zoho.livechat.android.utils.p_2;
import com.zoho.livechat.android.utils.ChatFileUtils;

import java.io.File;
import java.net.URLEncoder;

import app.chat.drawables.BackgroundUtil;
import app.chat.listeners.OnFormListener;
import app.chat.server.DomainUtil;
import prefs.PrefsUtil;
import kotlin.Unit;

@SuppressWarnings({"SpellCheckingInspection","FieldCanBeLocal"})
public class FileAttachmentViewHolder extends BaseViewHolder {

	private ConstraintLayout container;

	private ConstraintLayout fileOnlyLayout;

	private ConstraintLayout commentLayout;

	private ImageView fileIcon;

	private TextView fileNameText;

	private TextView fileSizeText;

	private TextView fileExtensionText;

	private TextView noCommentTimeText;

	private CircularProgressView progressView;

	private RelativeLayout openLayout;

	private RelativeLayout downloadButton;

	private ImageView actionIcon;

	private RelativeLayout attachmentLayout;

	public ImageView failedIcon;

	public ImageView statusIcon;

	// Set by bind and read by the click handlers and updateMessage; null until the holder is first
	// bound.
	private SalesIQChat chat;

	private Message message;

	private TextView messageText;

	private TextView commentTimeText;

	private View separator;

	private OnFormListener listener;

	public FileAttachmentViewHolder(@NonNull View itemView, boolean isVisitor, OnFormListener listener) {
		super(itemView, isVisitor);
		this.listener = listener;
		container = itemView.findViewById(R.id.O6);
		fileOnlyLayout = itemView.findViewById(R.id.p0);
		noCommentTimeText = itemView.findViewById(R.id.q0);
		commentLayout = itemView.findViewById(R.id.i0);
		fileIcon = itemView.findViewById(R.id.j0);
		fileNameText = itemView.findViewById(R.id.l0);
		fileNameText.setTypeface(PrefsUtil.getTitleTypeface());
		fileSizeText = itemView.findViewById(R.id.n0);
		fileSizeText.setTypeface(PrefsUtil.getRegularTypeface());
		downloadButton = itemView.findViewById(R.id.f0);
		openLayout = itemView.findViewById(R.id.k0);
		actionIcon = itemView.findViewById(R.id.d0);
		progressView = itemView.findViewById(R.id.m0);
		attachmentLayout = itemView.findViewById(R.id.d5);
		fileExtensionText = itemView.findViewById(R.id.h0);
		fileExtensionText.setTypeface(PrefsUtil.getRegularTypeface());
		separator = itemView.findViewById(R.id.g0);
		messageText = itemView.findViewById(R.id.e0);
		messageText.setTypeface(PrefsUtil.getRegularTypeface());
		messageText.setTextColor(ColorUtils.getColor(messageText.getContext(), android.R.attr.textColorPrimary));
		statusIcon = itemView.findViewById(R.id.e5);
		failedIcon = itemView.findViewById(R.id.o0);
		commentTimeText = itemView.findViewById(R.id.f5);
		commentTimeText.setTypeface(PrefsUtil.getRegularTypeface());

		// isVisitor is the same flag handed to the base constructor; here it picks the bubble
		// color and, for the other side, hides the status icon.
		if (isVisitor) {
			setBubbleColor(container, R.attr.c1);
			messageText.setBackgroundColor(ColorUtils.getColor(messageText.getContext(),R.attr.c1));
			noCommentTimeText.setTextColor(ColorUtils.getColor(noCommentTimeText.getContext(),R.attr.l1));
		} else {
			setBubbleColor(container, R.attr.d1);
			statusIcon.setVisibility(View.GONE);
			noCommentTimeText.setTextColor(ColorUtils.getColor(noCommentTimeText.getContext(),R.attr.m1));
		}

		// The lambda calls onAttachmentClick at tap time, so it reads the chat and message fields
		// as last set by bind, not values fixed at construction.
		downloadButton.setOnClickListener(v -> onAttachmentClick(listener,v));
		setTextStyle(messageText);
	}

	// Returns the text after the last dot, or a fallback string resource when there is none. For
	// example report.pdf gives pdf, while .profile has its dot at index 0 and archive. leaves an
	// empty suffix, so both fall back; a null name throws inside the try, is logged and also falls
	// back.
	private String getFileExtension(Context context, String fileName) {
		String ext = null;
		try {
			if (fileName.lastIndexOf(".") != -1 && fileName.lastIndexOf(".") != 0) ext = fileName.substring(fileName.lastIndexOf(".") + 1);
		} catch (Exception e) {
			LiveChatUtil.log(e);
		}
		if (TextUtils.isEmpty(ext)) ext = context.getString(R.string.F0);
		return ext;
	}

	@NonNull
	private String getDownloadUrl(SalesIQChat chat, Message.Attachment attachment) {
		String url = "";
		try {
			url = DomainUtil.getBaseUrl()+String.format("/visitor/v2/%1$s/conversations/%2$s/download", LiveChatUtil.getScreenName(), chat.getVisitorid());
			url += "?url=" + attachment.getUrl();
			url += "&file_size=" + attachment.getSize();
			url += "&file_name=" + URLEncoder.encode(attachment.getFileName(), "UTF-8");
		} catch (Exception e) {
			LiveChatUtil.log(e);
		}
		return url;
	}

	// Callback of the attachment click; rebinds the item when asked to
	private Unit updateMessage(Boolean rebind, Message message) {
		// The new message is stored even without a rebind, so the next tap works on the updated
		// copy.
		this.message = message;
		if (rebind) {
			bind(chat, message);
		}
		return Unit.INSTANCE;
	}

	private void onAttachmentClick(OnFormListener listener, View view) {
		// The updateMessage reference lets the shared handler swap in a changed message and ask
		// for a rebind.
		handleAttachmentClick(chat,message,actionIcon,listener, this::updateMessage);
	}

	private void openFile(File file,View view) {
		// With no listener, a tap on a completed file does nothing.
		if (listener != null) {
			listener.onFileOpen(file);
		}
	}

	private void startDownload(Message message, String url, Message.Attachment attachment, SalesIQChat chat, View v) {
		// Passes the chat id, message id, URL, a file name built from the attachment name and the
		// numeric message id, and the size; the rebind then reruns the Sent branch of bind so the
		// icon, ring and click handling follow the new state.
		p_2.b().a(message.getChatId(), message.getId(), url, ChatFileUtils.getFileName(attachment.getFileName(), LiveChatUtil.getLong(message.getId())), attachment.getSize());
		actionIcon.setImageResource(R.drawable.W2);
		bind(chat, message);
	}

	// Shows the failed icon, hides the progress ring and swaps the action icon.
	private void showFailed() {
		failedIcon.setVisibility(View.VISIBLE);
		actionIcon.setImageResource(R.drawable.l3);
		progressView.setVisibility(View.GONE);
	}

	public void updateUploadProgress(String id, int progress) {
		// Ignored unless the holder is still at an adapter position and bound to the same message
		// id, which keeps a recycled holder from showing another message's progress; progress
		// values below zero are dropped.
		if ((message.getStatus() == Message.d_2.Uploading || p_2.b().c(id)) && message.getId().equals(id) && getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
			if (progress > -1) {
				if (progressView.h()) {
					progressView.k();
					progressView.setIndeterminate(false);
				}
				progressView.setProgress(progress);
			}
		}
	}

	@Override
	public void updateStatus(ImageView statusIcon, Message.d_2 status, Boolean isRead){
		// On top of the base status update, a Failure also shows the failed icon and hides the
		// ring, whichever icon was passed in.
		super.updateStatus(statusIcon,status,isRead);
		if(status == Message.d_2.Failure) {
			showFailed();
		}
	}

	@Override
	public void bind(SalesIQChat chat, Message message) {
		super.bind(chat, message);

		container.setMaxWidth(getMaxWidth());

		this.message = message;
		this.chat = chat;
		// Hidden by default; only the comment branch shows it again.
		messageText.setVisibility(View.GONE);
		Message.Attachment attachment = message.getAttachment();

		if (attachment != null) {
			fileNameText.setText(attachment.getFileName());
			fileSizeText.setText(LiveChatUtil.getDisplayFileSize(container.getContext(), "" + attachment.getSize()));
			fileExtensionText.setText(getFileExtension(fileExtensionText.getContext(), attachment.getFileName()));
			String timeText = message.getFormattedClientTime();
			// Any non-null comment, even an empty one, selects the comment layout.
			if (message.getComment() != null) {
				fileOnlyLayout.setVisibility(View.GONE);
				commentLayout.setVisibility(View.VISIBLE);
				// Padding is 10dp on all sides here; the file-only branch below uses 0 at the
				// bottom.
				attachmentLayout.setPadding(PrefsUtil.dpToPx(10), PrefsUtil.dpToPx(10), PrefsUtil.dpToPx(10), PrefsUtil.dpToPx(10));
				messageText.setVisibility(View.VISIBLE);
				MessageTextFormatter.setText(messageText,message.getComment(), this.outgoing);
				commentTimeText.setText(timeText);
				if(outgoing){
					progressView.setColor(ColorUtils.getColor(progressView.getContext(),R.attr.n0));
					fileIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(fileIcon.getContext(),R.drawable.C1, ColorUtils.getColor(fileIcon.getContext(),R.attr.n0)));
					openLayout.setBackground(i0_2.c(1,ColorUtils.getColor(openLayout.getContext(),R.attr.l0)));
					actionIcon.setColorFilter(ColorUtils.getColor(actionIcon.getContext(),R.attr.n0));
					separator.setBackground(i0_2.c(1,ColorUtils.getColor(fileNameText.getContext(),R.attr.v0)));
					fileExtensionText.setTextColor(ColorUtils.getColor(fileNameText.getContext(),R.attr.B0));
					commentTimeText.setTextColor(ColorUtils.getColor(fileNameText.getContext(),R.attr.l1));
					downloadButton.setBackground(i0_2.c(1,ColorUtils.getColor(downloadButton.getContext(),R.attr.l0)));
					messageText.setTextColor(ColorUtils.getColor(messageText.getContext(),android.R.attr.textColorPrimary));
					fileSizeText.setTextColor(ColorUtils.getColor(fileNameText.getContext(),R.attr.z0));
					fileNameText.setTextColor(ColorUtils.getColor(fileNameText.getContext(),R.attr.t0));
					// In the comment layout the status icon is shown only when outgoing.
					statusIcon.setVisibility(View.VISIBLE);
					// Read state is passed as a plain boolean, so a null isRead counts as unread.
					updateStatus(statusIcon,message.getStatus(),Boolean.TRUE.equals(message.isRead()));
				} else {
					progressView.setColor(ColorUtils.getColor(progressView.getContext(),R.attr.o0));
					fileIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(fileIcon.getContext(),R.drawable.C1, ColorUtils.getColor(fileIcon.getContext(),R.attr.o0)));
					openLayout.setBackground(i0_2.c(1,ColorUtils.getColor(openLayout.getContext(),R.attr.m0)));
					actionIcon.setColorFilter(ColorUtils.getColor(actionIcon.getContext(),R.attr.o0));
					separator.setBackground(i0_2.c(1,ColorUtils.getColor(fileNameText.getContext(),R.attr.w0)));
					fileExtensionText.setTextColor(ColorUtils.getColor(fileNameText.getContext(),R.attr.C0));
					commentTimeText.setTextColor(ColorUtils.getColor(fileNameText.getContext(),R.attr.m1));
					downloadButton.setBackground(i0_2.c(1,ColorUtils.getColor(downloadButton.getContext(),R.attr.m0)));
					messageText.setTextColor(ColorUtils.getColor(messageText.getContext(),R.attr.k1));
					fileSizeText.setTextColor(ColorUtils.getColor(fileNameText.getContext(),R.attr.A0));
					fileNameText.setTextColor(ColorUtils.getColor(fileNameText.getContext(),R.attr.u0));
				}
				int cornerRadius = PrefsUtil.dpToPx(10);
				float[] radii = new float[]{cornerRadius,cornerRadius,cornerRadius,cornerRadius,0,0,0,0};
				BackgroundUtil.setRoundedBackground(attachmentLayout, radii,null, ColorUtils.getColor(container.getContext(),R.attr.j));
			} else {
				messageText.setVisibility(View.GONE);
				commentLayout.setVisibility(View.GONE);
				fileOnlyLayout.setVisibility(View.VISIBLE);
				if(outgoing){
					progressView.setColor(ColorUtils.getColor(progressView.getContext(),R.attr.r0));
					fileIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(fileIcon.getContext(),R.drawable.C1, ColorUtils.getColor(fileIcon.getContext(),R.attr.r0)));
					openLayout.setBackground(i0_2.c(1,ColorUtils.getColor(openLayout.getContext(),R.attr.p0)));
					actionIcon.setColorFilter(ColorUtils.getColor(actionIcon.getContext(),R.attr.r0));
					separator.setBackground(i0_2.c(1,ColorUtils.getColor(fileNameText.getContext(),R.attr.x0)));
					fileExtensionText.setTextColor(ColorUtils.getColor(fileNameText.getContext(),R.attr.H0));
					downloadButton.setBackground(i0_2.c(1,ColorUtils.getColor(downloadButton.getContext(),R.attr.p0)));
					fileSizeText.setTextColor(ColorUtils.getColor(fileNameText.getContext(),R.attr.F0));
					fileNameText.setTextColor(ColorUtils.getColor(fileNameText.getContext(),R.attr.D0));
					fileOnlyLayout.setBackgroundColor(ColorUtils.getColor(fileOnlyLayout.getContext(),R.attr.c1));
					attachmentLayout.setBackgroundColor(ColorUtils.getColor(attachmentLayout.getContext(),R.attr.c1));
				} else {
					progressView.setColor(ColorUtils.getColor(progressView.getContext(),R.attr.s0));
					fileIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(fileIcon.getContext(),R.drawable.C1, ColorUtils.getColor(fileIcon.getContext(),R.attr.s0)));
					openLayout.setBackground(i0_2.c(1,ColorUtils.getColor(openLayout.getContext(),R.attr.q0)));
					actionIcon.setColorFilter(ColorUtils.getColor(actionIcon.getContext(),R.attr.s0));
					separator.setBackground(i0_2.c(1,ColorUtils.getColor(fileNameText.getContext(),R.attr.y0)));
					fileExtensionText.setTextColor(ColorUtils.getColor(fileNameText.getContext(),R.attr.I0));
					downloadButton.setBackground(i0_2.c(1,ColorUtils.getColor(downloadButton.getContext(),R.attr.q0)));
					fileSizeText.setTextColor(ColorUtils.getColor(fileNameText.getContext(),R.attr.G0));
					fileNameText.setTextColor(ColorUtils.getColor(fileNameText.getContext(),R.attr.E0));
					fileOnlyLayout.setBackgroundColor(ColorUtils.getColor(fileOnlyLayout.getContext(),R.attr.d1));
					attachmentLayout.setBackgroundColor(ColorUtils.getColor(attachmentLayout.getContext(),R.attr.d1));
				}
				attachmentLayout.setPadding(PrefsUtil.dpToPx(10), PrefsUtil.dpToPx(10), PrefsUtil.dpToPx(10), 0);
				// The time goes in the file-only time view; commentTimeText is left untouched in
				// this branch.
				noCommentTimeText.setText(timeText);
				// In the file-only layout the failed icon serves as the status indicator when
				// outgoing.
				if (outgoing) {
					failedIcon.setVisibility(View.VISIBLE);
					updateStatus(failedIcon, message.getStatus(), Boolean.TRUE.equals(message.isRead()));
				}
			}
			// Only Sent, Sending, Uploading and Failure change the action area; any other status
			// leaves it as the last bind set it.
			if (message.getStatus() == Message.d_2.Sent) {
				File file = null;
				String url = null;
				boolean isFileExists = false;
				if (message.getExtras() != null && message.getExtras().getLocalFilePath() != null) {
					file = new File(message.getExtras().getLocalFilePath());
				}

				// A local copy counts only if the file exists and its recorded size is at least
				// the attachment size; for example 512 bytes recorded against a 1024-byte
				// attachment falls through to building a download URL. The size is read only when
				// file is non-null, and that already required non-null extras.
				if (file != null && file.exists() && message.getExtras().getLocalFileSize() >= attachment.getSize()) {
					isFileExists = true;
				} else {
					url = getDownloadUrl(chat,attachment);
				}
				if (isFileExists) {
					downloadButton.setVisibility(View.GONE);
					openLayout.setVisibility(View.VISIBLE);
					actionIcon.setImageDrawable(actionIcon.getContext().getResources().getDrawable(R.drawable.C0));
					// Copied into effectively final locals because the lambdas below capture them.
					File finalFile = file;
					attachmentLayout.setOnClickListener(v -> openFile(finalFile, v));
				} else {
					String downloadUrl = url;
					downloadButton.setVisibility(View.VISIBLE);
					openLayout.setVisibility(View.GONE);
					// When this check on the message id passes, the busy icon and ring show and
					// taps on the attachment are dropped so a second download cannot start from
					// it; otherwise a tap starts the download with the URL built above.
					if (p_2.b().c(message.getId())) {
						actionIcon.setImageResource(R.drawable.W2);
						progressView.setVisibility(View.VISIBLE);
						if (!progressView.h()) {
							progressView.setIndeterminate(true);
						}
						attachmentLayout.setOnClickListener(null);
					} else {
						actionIcon.setImageResource(R.drawable.m0);
						progressView.setVisibility(View.GONE);
						attachmentLayout.setOnClickListener(v -> startDownload(message,downloadUrl, attachment, chat,v));
					}
				}
			} else if (message.getStatus() == Message.d_2.Sending || message.getStatus() == Message.d_2.Uploading || message.getStatus() == Message.d_2.Failure) {
				// These statuses share the download button slot: Failure shows the failed icon,
				// the others the busy icon with a ring.
				downloadButton.setVisibility(View.VISIBLE);
				openLayout.setVisibility(View.GONE);
				if (message.getStatus() == Message.d_2.Failure) {
					showFailed();
				} else {
					actionIcon.setImageResource(R.drawable.W2);
					progressView.setVisibility(View.VISIBLE);
					openLayout.setVisibility(View.GONE);
					if (!progressView.h()) {
						progressView.setIndeterminate(true);
					}
				}
			}
		}
	}
}
