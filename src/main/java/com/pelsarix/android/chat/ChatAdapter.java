/*
 * Shows a chat's messages in a RecyclerView, picking a row holder per view type and filling it
 * from a Message. onCreateViewHolder inflates a layout per type: videos reuse the image layouts
 * and holders, and both voice directions share one holder. onBindViewHolder casts the holder back
 * by the same type, binds it, and for received rows asks readMessage to mark the message read.
 * Rows report taps through a ClickListener set with setOnItemClickListener. Received text and
 * review rows send plain taps through likeMessage, so a quick double tap in a group likes the
 * message. Adapter-wide fields track the one voice message shown as playing and the last tap time,
 * and release frees the audio player.
 */
package com.pelsarix.android.chat;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelsarix.android.FilesManager;
import com.pelsarix.android.MessageStatusManager;
import com.pelsarix.android.ProgressList;
import com.pelsarix.android.R;
import com.pelsarix.android.attachments.audio.AudioHelper;
import com.pelsarix.android.botreview.Review;
import com.pelsarix.android.botreview.ReviewManager;
import com.pelsarix.android.enums.DialogType;
import com.pelsarix.android.enums.MessageStatus;
import com.pelsarix.android.enums.MessageType;
import com.pelsarix.android.group.GroupManager;
import com.pelsarix.android.model.table.Message;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.realm.RealmManager;
import com.pelsarix.android.realm.UsersManager;
import com.pelsarix.android.socket.SocketManager;
import com.pelsarix.android.utils.ImageUtils;
import com.pelsarix.android.utils.MyLog;
import com.pelsarix.android.utils.TimeUtils;
import com.pelsarix.android.utils.Toaster;
import com.pelsarix.android.utils.Utils;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.vanniktech.emoji.EmojiTextView;

import java.io.File;
import java.util.List;

public class ChatAdapter extends MainAdapter {
    /**
     * Play button of the row currently shown as playing. When another voice message starts, its
     * icon is switched back to play. Null when nothing plays.
     */
    private ImageView playingView;
    /**
     * Id of the voice message shown as playing; the empty string means none. Each bind compares
     * its message id with this value, so the pause icon follows the message rather than the
     * recycled row.
     */
    private String playingMessageId = "";
    private final String TAG = "ChatAdapter";
    /**
     * Created on the first tap that takes the delayed path in likeMessage; it posts the delayed
     * onItemClick.
     */
    private Handler handler;
    /**
     * Set by the second tap of a double tap. The pending runnable reads it to skip onItemClick and
     * then resets it.
     */
    private boolean doubleClicked;
    /**
     * Fixed bubble width for received text rows in groups, computed once from 250 through
     * Utils.getPixel.
     */
    private int bubbleWidth;
    /**
     * Eleven-character tail appended to message and review bodies and painted transparent. It
     * takes up width at the end of the text without being seen.
     */
    private String space = " __________";
    /**
     * Set when the first voice holder is created; it stays null if no voice row was ever made.
     */
    private AudioHelper audioHelper;
    /**
     * Receives row taps. It must be set with setOnItemClickListener before any row can be tapped,
     * because the holders call it without a null check.
     */
    private ClickListener clickListener;

    /**
     * Keeps a reference to messages, not a copy, so changes to that list appear on later binds
     * once the adapter is notified. dialogType decides the group behaviour of the holders.
     */
    public ChatAdapter(List<Message> messages, int dialogType) {
        list = messages;
        this.dialogType = dialogType;
        bubbleWidth = Utils.getPixel(250);
    }

    /**
     * Does nothing when no voice row was ever created, because audioHelper is only assigned in the
     * SentVoiceHolder constructor.
     */
    public void release() {
        if(audioHelper != null) {
            audioHelper.release();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context is taken from the parent here and later used for the toasts shown by voice
        // and image rows.
        context = parent.getContext();
        switch (viewType) {
            case MessageType.VIEW_TYPE_TEXT_SENT: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_message_text_sent, parent, false);

                return new SentTextHolder(view);
            }
            case MessageType.VIEW_TYPE_TEXT_RECEIVED: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_message_text_received, parent, false);
                return new ReceivedTextHolder(view);
            }
            case MessageType.VIEW_TYPE_IMAGE_SENT: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_message_image_sent, parent, false);
                return new SentImageHolder(view);
            }
            case MessageType.VIEW_TYPE_IMAGE_RECEIVED: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_message_image_received, parent, false);
                return new ReceivedImageHolder(view);
            }
            // Video messages reuse the image layouts and holders, and onBindViewHolder binds them
            // through the same cases as images.
            case MessageType.VIEW_TYPE_VIDEO_SENT: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_message_image_sent, parent, false);
                return new SentImageHolder(view);
            }
            case MessageType.VIEW_TYPE_VIDEO_RECEIVED: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_message_image_received, parent, false);
                return new ReceivedImageHolder(view);
            }
            // Both voice directions share SentVoiceHolder and only the layout differs. Both
            // layouts must therefore provide every id the holder looks up.
            case MessageType.VIEW_TYPE_VOICE_SENT:
            case MessageType.VIEW_TYPE_VOICE_RECEIVED: {
                View view = LayoutInflater.from(parent.getContext()).inflate(viewType == MessageType.VIEW_TYPE_VOICE_SENT
                        ? R.layout.list_message_voice_sent : R.layout.list_message_voice_received, parent, false);
                return new SentVoiceHolder(view);
            }
            case MessageType.VIEW_TYPE_NOTIFICATION: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_message_notification, parent, false);
                return new NotificationHolder(view);
            }
            case MessageType.VIEW_TYPE_REVIEW_SENT: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_message_review_sent, parent, false);
                return new SentReviewHolder(view);
            }
            case MessageType.VIEW_TYPE_REVIEW_RECEIVED: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_message_review_received, parent, false);
                return new ReceivedReviewHolder(view);
            }


        }
        // Reached for any view type not handled above.
        return null;
    }

    /**
     * Marks an incoming message read through MessageStatusManager only while SocketManager reports
     * appIsVisible; otherwise it only logs. It runs on every bind of a received row, including
     * repeat binds.
     */
    private void readMessage(String messageId){
        MyLog.e(TAG, "SocketManager readMessage appIsVisible");
        if(SocketManager.getInstance().appIsVisible)
            MessageStatusManager.getInstance().saveIncomingMessageStatusRead(messageId);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Selection is redrawn on each bind, so a recycled row keeps no background from the
        // message it showed before.
        holder.itemView.setBackgroundResource(selectedItems.get(position) ? R.color.selected : R.color.transparent);

        Message message = list.get(position);
        // The casts below depend on onCreateViewHolder having built the matching holder for each
        // type. Adding a type means changing both switches together.
        switch (holder.getItemViewType()) {
            case MessageType.VIEW_TYPE_TEXT_SENT:
                ((SentTextHolder) holder).bind(message);
                break;
            // Received cases also call readMessage, so binding an incoming message on screen is
            // what marks it read.
            case MessageType.VIEW_TYPE_TEXT_RECEIVED:
                ((ReceivedTextHolder) holder).bind(message);
                readMessage(message.getId());
                break;
            case MessageType.VIEW_TYPE_IMAGE_SENT:
            case MessageType.VIEW_TYPE_VIDEO_SENT:
                ((SentImageHolder) holder).bind(message);
                break;
            case MessageType.VIEW_TYPE_IMAGE_RECEIVED:
            case MessageType.VIEW_TYPE_VIDEO_RECEIVED:
                ((ReceivedImageHolder) holder).bind(message);
                readMessage(message.getId());
                break;
            case MessageType.VIEW_TYPE_VOICE_SENT:
                ((SentVoiceHolder) holder).bind(message);
                break;
            case MessageType.VIEW_TYPE_VOICE_RECEIVED:
                ((SentVoiceHolder) holder).bind(message);
                readMessage(message.getId());
                break;
            case MessageType.VIEW_TYPE_NOTIFICATION:
                ((NotificationHolder) holder).bind(message);
                break;
            case MessageType.VIEW_TYPE_REVIEW_SENT:
                ((SentReviewHolder) holder).bind(message);
                break;
            case MessageType.VIEW_TYPE_REVIEW_RECEIVED:
                ((ReceivedReviewHolder) holder).bind(message);
                readMessage(message.getId());
                break;
        }
    }

    /**
     * Looks up the sender of the message at position through UsersManager by its fromId.
     */
    public User getUser(int position) {
        return UsersManager.getInstance().getUserById(getMessage(position).getFromId());
    }


    /**
     * Row for a voice message, sent (7) or received (8). Creating one stores the AudioHelper singleton in the adapter,
     * which release() uses later.
     */
    public class SentVoiceHolder extends RecyclerView.ViewHolder {
        private TextView textMessageTime;
        private ImageView messageStatus;
        private ImageView imagePlay;
        private SeekBar seekBar;
        private TextView textDuration;

        /**
         * Stores the AudioHelper singleton in the adapter so release can free it. This holder
         * finds its views by id rather than through ButterKnife.
         */
        SentVoiceHolder(View itemView) {
            super(itemView);
            audioHelper = AudioHelper.getInstance();
            imagePlay = itemView.findViewById(R.id.imagePlay);
            seekBar = itemView.findViewById(R.id.seekBar);
            textDuration = itemView.findViewById(R.id.textDuration);
            textMessageTime = itemView.findViewById(R.id.textMessageTime);
            messageStatus = itemView.findViewById(R.id.imageMessageStatus);

            // Voice rows report plain taps straight to the listener; only the play button starts
            // playback.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    clickListener.onItemLongClick(getAdapterPosition());
                    return true;
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onItemClick(getAdapterPosition());
                }
            });
        }

        void bind(final Message message) {
            textDuration.setText(TimeUtils.getmmss(message.getAttachment().getDuration()));
            textMessageTime.setText(TimeUtils.getHHmm(message.getTime()));
            // The like and count views are looked up on every bind instead of being kept in
            // fields.
            setMessageStatus(message, messageStatus, itemView.findViewById(R.id.textUsersCount),
                    itemView.findViewById(R.id.viewLike), itemView.findViewById(R.id.textLikeCount),
                    itemView.findViewById(R.id.imageLike));
            // The icon follows playingMessageId. A row recycled from a playing message goes back
            // to the play icon and a zero seek bar.
            if (message.getId().equals(playingMessageId)) {
                imagePlay.setImageResource(R.drawable.ic_pause);
                // A received message tapped before it was stored plays once its download ends.
                if (message.getStatus() == MessageStatus.DOWNLOADED && !audioHelper.isPlaying()) playVoice(message);
            } else {
                imagePlay.setImageResource(R.drawable.ic_play);
                seekBar.setProgress(0);
            }
            imagePlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the playing message clears the playing state and pauses. Tapping
                    // another one moves the state: if A plays and B is tapped, playingMessageId
                    // becomes B, A's button gets the play icon, B's gets pause, and playVoice(B)
                    // runs.
                    if (message.getId().equals(playingMessageId)) {
                        resetView();
                        audioHelper.pause();
                    } else {
                        playingMessageId = message.getId();
                        imagePlay.setImageResource(R.drawable.ic_pause);
                        if (playingView != null)
                            playingView.setImageResource(R.drawable.ic_play);
                        playingView = imagePlay;
                        playVoice(message);
                    }

                }
            });
        }

        private void playVoice(final Message message) {
            // play receives this row's seek bar. A false return downloads a received message that
            // is not stored (status 10); otherwise it leads to the "File not found" toast.
            if (audioHelper.play(message.getAttachment().getLocalUrl(), seekBar)) {
                // On completion the row goes back to the play icon and its seek bar to zero.
                audioHelper.setCallback(new AudioHelper.Callback() {
                    @Override
                    public void onCompleted() {
                        resetView();
                        seekBar.setProgress(0);
                    }
                });
            } else if (message.getStatus() == MessageStatus.NOT_DOWNLOADED) {
                // playingMessageId stays set here, so the row keeps its pause icon while the file
                // downloads.
                FilesManager.getInstance().downloadMedia(message);
            } else {
                // resetView runs first, so the row no longer counts as playing when the toast
                // appears.
                resetView();
                Toast.makeText(context, "File not found", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Clears the adapter-wide playing state and this row's icon. The seek bar is left as it
         * is; onCompleted zeroes it separately.
         */
        private void resetView() {
            playingMessageId = "";
            imagePlay.setImageResource(R.drawable.ic_play);
            playingView = null;
        }
    }

    /**
     * Holders read this listener on each tap, so setting a new one takes effect for rows that
     * already exist.
     */
    public void setOnItemClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Row for an incoming text message. Its fields are filled by its ViewBinding class through
     * ButterKnife.bind.
     */
    public class ReceivedTextHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.textMessageTime)
        TextView textMessageTime;
        @BindView(R.id.textMessageBody)
        EmojiTextView textMessageBody;
        @BindView(R.id.textMessageAuthor)
        TextView textMessageAuthor;
        @BindView(R.id.imageAvatar)
        ImageView imageAvatar;
        @BindView(R.id.textUnread)
        View textUnread;

        @BindView(R.id.imageMessageStatus)
        ImageView messageStatus;
        @BindView(R.id.textUsersCount)
        TextView textUsersCount;
        @BindView(R.id.viewLike)
        View viewLike;
        @BindView(R.id.imageLike)
        ImageView imageLike;
        @BindView(R.id.textLikeCount)
        TextView textLikeCount;
        @BindView(R.id.viewTime)
        View viewTime;

        @BindView(R.id.viewReply)
        View viewReply;
        @BindView(R.id.imageReply)
        ImageView imageReply;
        @BindView(R.id.textReply)
        TextView textReply;

        @BindView(R.id.viewBubble)
        View viewBubble;

        ReceivedTextHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            // Plain taps go through likeMessage. That delays onItemClick by 300 ms and, in groups,
            // turns a quick second tap into a like.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    likeMessage(getAdapterPosition(), viewLike, textLikeCount, imageLike);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    clickListener.onItemLongClick(getAdapterPosition());
                    return true;
                }
            });
            textMessageAuthor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onSenderClick(getAdapterPosition());
                }
            });
            imageAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onSenderClick(getAdapterPosition());
                }
            });
            // The layout is adjusted once per holder and bind never undoes it, so it relies on
            // dialogType keeping the value it had when the holder was made.
            if (dialogType == DialogType.GROUP) {
                ViewGroup.LayoutParams lp = viewBubble.getLayoutParams();
                lp.width = bubbleWidth;
                viewBubble.setLayoutParams(lp);
            } else {
                // Outside groups, the time box ends where the message body ends instead of at the
                // parent's end. The cast requires viewTime to sit in a RelativeLayout.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewTime.getLayoutParams();
                lp.addRule(RelativeLayout.ALIGN_END, R.id.textMessageBody);
                lp.removeRule(RelativeLayout.ALIGN_PARENT_END);
                viewTime.setLayoutParams(lp);
            }
        }

        void bind(Message message) {
            // The body gets the transparent tail from getSpannableText.
            textMessageBody.setText(getSpannableText(message.getText()));
            textMessageTime.setText(TimeUtils.getHHmm(message.getTime()));
            showUnreadText(textUnread, message);
            if (dialogType == DialogType.GROUP) {
                textMessageAuthor.setVisibility(View.VISIBLE);
                imageAvatar.setVisibility(View.VISIBLE);
                // setMessageStatus runs before the viewLike check below, which reads the
                // visibility that call leaves.
                setMessageStatus(message, messageStatus, textUsersCount, viewLike, textLikeCount, imageLike);
                User user = UsersManager.getInstance().getUserById(message.getFromId());
                if (user != null) {
                    ImageUtils.getInstance().showProfileAvatar(user, imageAvatar);
                    textMessageAuthor.setTextColor(getSenderNameColor(user.getId()));
                    // With likes hidden, the plain name is shown. Otherwise getSpannableAuthor
                    // cuts the name to 21 characters and adds a transparent tail.
                    if (viewLike.getVisibility() == View.GONE) {
                        textMessageAuthor.setText(user.getNameLocal());
                    } else {
                        textMessageAuthor.setText(getSpannableAuthor(user.getNameLocal()));
                    }
                }

            } else {
                // Outside groups, the author, avatar, likes, user count and status are all hidden.
                textMessageAuthor.setVisibility(View.GONE);
                imageAvatar.setVisibility(View.GONE);
                viewLike.setVisibility(View.GONE);
                textUsersCount.setVisibility(View.GONE);
                messageStatus.setVisibility(View.GONE);
            }
            // The reply preview is set for both dialog types.
            initReplyView(message, viewReply, textReply, imageReply);
        }
    }


    /**
     * Row for an outgoing text message. Unlike the received row, taps go straight to onItemClick
     * and the body has no transparent tail.
     */
    public class SentTextHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.textMessageTime)
        TextView textMessageTime;
        @BindView(R.id.textMessageBody)
        EmojiTextView textMessageBody;

        @BindView(R.id.imageMessageStatus)
        ImageView messageStatus;
        @BindView(R.id.textUsersCount)
        TextView textUsersCount;
        @BindView(R.id.viewLike)
        View viewLike;
        @BindView(R.id.imageLike)
        ImageView imageLike;
        @BindView(R.id.textLikeCount)
        TextView textLikeCount;

        @BindView(R.id.viewReply)
        View viewReply;
        @BindView(R.id.imageReply)
        ImageView imageReply;
        @BindView(R.id.textReply)
        TextView textReply;


        SentTextHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    clickListener.onItemLongClick(getAdapterPosition());
                    return true;
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onItemClick(getAdapterPosition());
                }
            });
        }

        void bind(Message message) {
            textMessageBody.setText(message.getText());
            textMessageTime.setText(TimeUtils.getHHmm(message.getTime()));
            setMessageStatus(message, messageStatus, textUsersCount, viewLike, textLikeCount, imageLike);
            initReplyView(message, viewReply, textReply, imageReply);
        }
    }


    /**
     * Row for a notification message: plain text and time, with no tap listeners.
     */
    public class NotificationHolder extends RecyclerView.ViewHolder {
        private TextView textView;
        private TextView textMessageTime;

        NotificationHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.textView);
            textMessageTime = itemView.findViewById(R.id.textMessageTime);
        }

        void bind(Message message) {
            textView.setText(message.getText());
            textMessageTime.setText(TimeUtils.getHHmm(message.getTime()));
        }

    }


    /**
     * In a group, two taps less than 300 ms apart like the message at once. A first tap is delayed 300 ms and
     * reported as onItemClick only if no second tap came. Example: taps at 1000 and 1200 ms give
     * 200 < 300, so the like fires. The runnable from the first tap, run at 1300, sees
     * doubleClicked and skips the click.
     */
    private void likeMessage(final int position, View viewLike, TextView textLikeCount, ImageView imageLike) {
        // lastClickTime starts at 0, so on the first tap the difference is the whole clock value
        // and never counts as a double tap.
        long clickTime = System.currentTimeMillis();
        // Outside groups every tap takes the delayed path. doubleClicked then stays false, so each
        // tap reports onItemClick after 300 ms.
        if (dialogType == DialogType.GROUP && (clickTime - lastClickTime) < 300) {
            doubleClicked = true;
            GroupManager.getInstance().likeMessage(getMessage(position), viewLike, textLikeCount, imageLike);
        } else {
            // Handler() binds to the looper of the calling thread, here the UI thread that
            // delivers the tap, so the runnable runs there too.
            if (handler == null)
                handler = new Handler();

            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!doubleClicked)
                        clickListener.onItemClick(position);
                    doubleClicked = false;
                }
            }, 300);
        }
        // Set on every tap, the second of a pair included, so the next comparison is against the
        // latest tap.
        lastClickTime = clickTime;
    }

    /**
     * Time of the previous tap in milliseconds, shared by all rows that use likeMessage.
     */
    private long lastClickTime = 0;

    /**
     * The positions passed in are the holders' getAdapterPosition values, read when the tap
     * happens.
     */
    public interface ClickListener {
        void onItemClick(int position);

        void onItemLongClick(int position);

        void onSenderClick(int position);
    }

    /**
     * Example: "Hi" becomes "Hi __________", 13 characters, with characters 2 to 13 transparent.
     * The visible text is unchanged but the line is 11 characters wider. SPAN_EXCLUSIVE_EXCLUSIVE
     * keeps text later inserted at either edge outside the span.
     */
    private SpannableString getSpannableText(String text) {
        String newS = text + space;
        SpannableString spannableString = new SpannableString(newS);
        ForegroundColorSpan cs = new ForegroundColorSpan(Color.TRANSPARENT);

        spannableString.setSpan(cs, text.length(), newS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;

    }

    private SpannableString getSpannableAuthor(String text) {
        // A name over 21 characters is cut to its first 21. A 25-character name becomes 21
        // characters plus " ____", 26 in all, with characters 21 to 26 transparent.
        if (text.length() > 21)
            text = text.substring(0, 21);
        String newS = text + " ____";
        SpannableString spannableString = new SpannableString(newS);
        ForegroundColorSpan cs = new ForegroundColorSpan(Color.TRANSPARENT);

        spannableString.setSpan(cs, text.length(), newS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;

    }

    /**
     * Hides the reply box when the message has no replyOn. Otherwise it looks up the replied
     * message through RealmManager by that id.
     */
    private void initReplyView(Message message, View viewReply, TextView textReply, ImageView imageReply) {
        if (message.getReplyOn() == null) {
            viewReply.setVisibility(View.GONE);
        } else {
            viewReply.setVisibility(View.VISIBLE);
            Message replyMessage = RealmManager.getInstance().getMessageById(message.getReplyOn());
            if (replyMessage != null) {
                // A text-only reply shows its text. A reply with an attachment shows a fixed label
                // and a thumbnail through showMedia.
                if (replyMessage.getAttachment() == null) {
                    imageReply.setVisibility(View.GONE);
                    textReply.setText(replyMessage.getText());
                } else {
                    imageReply.setVisibility(View.VISIBLE);
                    textReply.setText("Изображение");
                    ImageUtils.getInstance().showMedia(replyMessage, imageReply);
                }
                // The typeface is reset to normal because the branch below sets italic on a view
                // that may be reused. Typeface.create keeps the current family.
                textReply.setTypeface(Typeface.create(textReply.getTypeface(), Typeface.NORMAL));
            } else {
                // the replied-to message is no longer stored
                textReply.setTypeface(textReply.getTypeface(), Typeface.ITALIC);
                textReply.setText("Сообщение удалено");
                imageReply.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shown only while the message reports isUnread; hidden otherwise, so a reused row drops the
     * mark.
     */
    private void showUnreadText(View textUnread, Message message) {
        if (message.isUnread()) {
            textUnread.setVisibility(View.VISIBLE);
        } else {
            textUnread.setVisibility(View.GONE);
        }
    }

    /**
     * Row for an incoming review message. Plain taps go through likeMessage like received text
     * rows, and author and avatar taps report onSenderClick.
     */
    public class ReceivedReviewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.textMessageTitle)
        TextView textMessageTitle;
        @BindView(R.id.textMessageBody)
        TextView textMessageBody;
        @BindView(R.id.textMessageTime)
        TextView textMessageTime;
        @BindView(R.id.imageMessageStatus)
        ImageView messageStatus;

        @BindView(R.id.textUsersCount)
        TextView textUsersCount;
        @BindView(R.id.viewLike)
        View viewLike;
        @BindView(R.id.textLikeCount)
        TextView textLikeCount;
        @BindView(R.id.imageLike)
        ImageView imageLike;
        @BindView(R.id.imageAttached)
        ImageView imageAttached;
        @BindView(R.id.textUnread)
        View textUnread;

        @BindView(R.id.imageAvatar)
        ImageView imageAvatar;
        @BindView(R.id.textMessageAuthor)
        TextView textMessageAuthor;


        ReceivedReviewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    likeMessage(getAdapterPosition(), viewLike, textLikeCount, imageLike);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    clickListener.onItemLongClick(getAdapterPosition());
                    return true;
                }
            });
            textMessageAuthor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onSenderClick(getAdapterPosition());
                }
            });
            imageAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onSenderClick(getAdapterPosition());
                }
            });
        }

        void bind(Message message) {

            showUnreadText(textUnread, message);
            textMessageTime.setText(TimeUtils.getHHmm(message.getTime()));
            // The message text holds the review id. "0" means no review and shows
            // R.string.no_review.
            String id = message.getText();
            if (!id.equals("0")) {
                Review review = ReviewManager.getInstance().getReviewById(id);
                if (review != null) {
                    // Title and author are made visible again because the other branches hide them
                    // on reused rows. The name comes from the review, the avatar from the message
                    // sender.
                    textMessageTitle.setVisibility(View.VISIBLE);
                    textMessageTitle.setText(review.getTitle());
                    textMessageAuthor.setVisibility(View.VISIBLE);
                    textMessageAuthor.setText(review.getAuthorName());
                    String body = review.getBody();
                    // A body over 60 characters keeps its first 59 plus "...", making 62. A
                    // 100-character body becomes 62, then the tail makes 73, with characters 62 to
                    // 73 transparent. A body of exactly 60 stays whole.
                    if (body.length() > 60)
                        body = body.substring(0, 59) + "...";
                    String newS = body + space;
                    SpannableString spannableString = new SpannableString(newS);
                    ForegroundColorSpan cs = new ForegroundColorSpan(Color.TRANSPARENT);
                    spannableString.setSpan(cs, body.length(), newS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textMessageBody.setText(spannableString);

                    User user = UsersManager.getInstance().getUserById(message.getFromId());
                    ImageUtils.getInstance().showProfileAvatar(user, imageAvatar);

                    // The attachment icon shows when the review has any media.
                    if (review.getMedia().size() > 0) {
                        imageAttached.setVisibility(View.VISIBLE);
                    } else {
                        imageAttached.setVisibility(View.GONE);
                    }
                } else {
                    // Not stored here: nothing of the review the row showed before stays.
                    textMessageTitle.setVisibility(View.GONE);
                    textMessageAuthor.setVisibility(View.GONE);
                    imageAttached.setVisibility(View.GONE);
                    textMessageBody.setText("");
                }

            } else {
                textMessageAuthor.setVisibility(View.GONE);
                textMessageTitle.setVisibility(View.GONE);
                imageAttached.setVisibility(View.GONE);
                textMessageBody.setText(R.string.no_review);
            }
            // Status and likes are set in every branch, including a missing review.
            setMessageStatus(message, messageStatus, textUsersCount, viewLike, textLikeCount, imageLike);
        }
    }


    /**
     * Row for an outgoing review message; taps go straight to onItemClick.
     */
    public class SentReviewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.textMessageTitle)
        TextView textMessageTitle;
        @BindView(R.id.textMessageBody)
        TextView textMessageBody;
        @BindView(R.id.textMessageTime)
        TextView textMessageTime;
        @BindView(R.id.imageMessageStatus)
        ImageView messageStatus;

        @BindView(R.id.textUsersCount)
        TextView textUsersCount;
        @BindView(R.id.viewLike)
        View viewLike;
        @BindView(R.id.textLikeCount)
        TextView textLikeCount;
        @BindView(R.id.imageLike)
        ImageView imageLike;
        @BindView(R.id.imageAttached)
        ImageView imageAttached;


        SentReviewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    clickListener.onItemLongClick(getAdapterPosition());
                    return true;
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onItemClick(getAdapterPosition());
                }
            });
        }

        void bind(Message message) {
            // The message text is the review id. Title, body and attachment icon are set only when
            // the review is found, and the body gets no truncation or tail, unlike received rows.
            String id = message.getText();
            Review review = ReviewManager.getInstance().getReviewById(id);
            if (review != null) {
                textMessageTitle.setText(review.getTitle());
                textMessageBody.setText(review.getBody());
                if (review.getMedia().size() > 0) {
                    imageAttached.setVisibility(View.VISIBLE);
                } else {
                    imageAttached.setVisibility(View.GONE);
                }
            }
            // Time and status are set whether or not the review was found.
            textMessageTime.setText(TimeUtils.getHHmm(message.getTime()));
            setMessageStatus(message, messageStatus, textUsersCount, viewLike, textLikeCount, imageLike);
        }
    }


    /**
     * Row for an outgoing image or video message.
     */
    public class SentImageHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.imageView)
        ImageView imageView;
        @BindView(R.id.imageUpload)
        ImageView imageUpload;
        @BindView(R.id.textMessageTime)
        TextView textMessageTime;
        @BindView(R.id.progressWheel)
        ProgressWheel progressWheel;
        @BindView(R.id.imageButtonBack)
        ImageView imageButtonBack;

        @BindView(R.id.imageMessageStatus)
        ImageView messageStatus;
        @BindView(R.id.textUsersCount)
        TextView textUsersCount;
        @BindView(R.id.viewLike)
        View viewLike;
        @BindView(R.id.imageLike)
        ImageView imageLike;
        @BindView(R.id.textLikeCount)
        TextView textLikeCount;

        SentImageHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    clickListener.onItemLongClick(getAdapterPosition());
                    return true;
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onItemClick(getAdapterPosition());
                }
            });

        }

        void bind(final Message message) {
            ImageUtils.getInstance().showMedia(message, imageView);
            textMessageTime.setText(TimeUtils.getHHmm(message.getTime()));
            setMessageStatus(message, messageStatus, textUsersCount, viewLike, textLikeCount, imageLike);
            // NOT_UPLOADED shows the upload button. Its listener is replaced on each bind, so a
            // tap uploads the message currently bound.
            if (message.getStatus() == MessageStatus.NOT_UPLOADED) {
                imageUpload.setVisibility(View.VISIBLE);
                imageUpload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FilesManager.getInstance().uploadMedia(message);
                    }
                });

            } else {
                imageUpload.setVisibility(View.GONE);
            }

            // While uploading, the wheel spins and is registered with ProgressList under the
            // message id.
            if (message.getStatus() == MessageStatus.UPLOADING) {
                progressWheel.setVisibility(View.VISIBLE);
                progressWheel.spin();

                ProgressList.getInstance().addInfo(message.getId(), progressWheel);
            } else {
                progressWheel.setVisibility(View.GONE);
            }

            // The back button shows for both a pending and a running upload.
            if (message.getStatus() == MessageStatus.UPLOADING ||
                    message.getStatus() == MessageStatus.NOT_UPLOADED)
                imageButtonBack.setVisibility(View.VISIBLE);
            else
                imageButtonBack.setVisibility(View.GONE);
            // The file counts only when the attachment and its local path are both non-null and
            // the file exists.
            File file = null;
            if (message.getAttachment() != null && message.getAttachment().getLocalUrl() != null)
                file = new File(message.getAttachment().getLocalUrl());
            if (file != null && file.exists()) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openMedia(message);

                    }
                });
            } else {
                // A recycled row must not open the image of the message it showed before.
                imageView.setOnClickListener(null);
                // On Android, setOnClickListener makes a view clickable even when given null, so
                // setClickable(false) must come after it. A tap on the image then reaches the
                // row's own listener.
                imageView.setClickable(false);
                // A toast through Toaster is shown each time such a row is bound.
                Toaster.show(context, "Файла больше нет");
            }
        }
    }

    /**
     * Row for an incoming image or video message.
     */
    public class ReceivedImageHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.imageView)
        ImageView imageView;
        @BindView(R.id.imageDownload)
        ImageView imageDownload;
        @BindView(R.id.textMessageTime)
        TextView textMessageTime;
        @BindView(R.id.progressWheel)
        ProgressWheel progressWheel;
        @BindView(R.id.imageButtonBack)
        ImageView imageButtonBack;

        @BindView(R.id.imageAvatar)
        ImageView imageAvatar;
        @BindView(R.id.textMessageAuthor)
        TextView textMessageAuthor;
        @BindView(R.id.textUnread)
        View textUnread;


        ReceivedImageHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    clickListener.onItemLongClick(getAdapterPosition());
                    return true;
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onItemClick(getAdapterPosition());
                }
            });
            textMessageAuthor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onSenderClick(getAdapterPosition());
                }
            });
            imageAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onSenderClick(getAdapterPosition());
                }
            });
        }

        void bind(final Message message) {
            // The unread mark is set first, from isUnread.
            showUnreadText(textUnread, message);
            ImageUtils.getInstance().showMedia(message, imageView);
            textMessageTime.setText(TimeUtils.getHHmm(message.getTime()));

            // While downloading, the wheel spins and is registered with ProgressList under the
            // message id.
            if (message.getStatus() == MessageStatus.DOWNLOADING) {
                progressWheel.setVisibility(View.VISIBLE);
                progressWheel.spin();
                ProgressList.getInstance().addInfo(message.getId(), progressWheel);
            } else {
                progressWheel.setVisibility(View.GONE);
            }
            File file = null;
            if (message.getAttachment() != null && message.getAttachment().getLocalUrl() != null)
                file = new File(message.getAttachment().getLocalUrl());
            // With the file on disk, the download button is hidden and tapping the image opens it.
            if (file != null && file.exists()) {
                imageDownload.setVisibility(View.GONE);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openMedia(message);

                    }
                });


            } else {
                // A recycled row must not open the image of the message it showed before.
                imageView.setOnClickListener(null);
                imageView.setClickable(false);
                imageDownload.setVisibility(View.VISIBLE);
                // The listener is replaced on each bind, so a tap downloads the message currently
                // bound.
                imageDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean permission = true;
                        // When no requestPermission is set the download starts; a false from
                        // getPermission skips it for this tap.
                        if (requestPermission != null)
                            permission = requestPermission.getPermission();

                        if (permission)
                            FilesManager.getInstance().downloadMedia(message);

                    }
                });
            }


            // The back button shows while the download is pending or running.
            if (message.getStatus() == MessageStatus.DOWNLOADING ||
                    message.getStatus() == MessageStatus.NOT_DOWNLOADED)
                imageButtonBack.setVisibility(View.VISIBLE);
            else
                imageButtonBack.setVisibility(View.GONE);


            // In groups, the author is coloured by getSenderNameColor from the sender id and the
            // avatar is shown; outside groups both are hidden.
            if (dialogType == DialogType.GROUP) {
                textMessageAuthor.setVisibility(View.VISIBLE);
                imageAvatar.setVisibility(View.VISIBLE);
                User user = UsersManager.getInstance().getUserById(message.getFromId());
                if (user != null) {
                    textMessageAuthor.setTextColor(getSenderNameColor(user.getId()));
                    textMessageAuthor.setText(user.getNameLocal());
                    ImageUtils.getInstance().showProfileAvatar(user, imageAvatar);
                }
            } else {
                textMessageAuthor.setVisibility(View.GONE);
                imageAvatar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Supplies the check used by the download button. Without it, downloads start with no
     * permission check.
     */
    public void setRequestPermission(MainAdapter.RequestPermission requestPermission) {
        this.requestPermission = requestPermission;
    }
}
