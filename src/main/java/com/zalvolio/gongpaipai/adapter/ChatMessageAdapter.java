/*
 * Feeds a ListView with one row per chat message. The row layout is chosen by content type (image,
 * video, voice, red packet, anything else as text) and by whether the sender is the current user.
 * getView inflates a new row on every call and fills the views for that type, then initBaseView
 * adds the time header, avatar, VIP mark and name. The message list is held by reference and
 * changed through refresh and the add/remove methods, each of which calls notifyDataSetChanged.
 * Taps open the image pager or the red packet screen, or play voice through AudioPlayManager, and
 * long presses on the user's own media go to the ChatMessageListener.
 */
package com.zalvolio.gongpaipai.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvolio.gongpaipai.GPPApplication;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.activity.ImagePagerNetActivity;
import com.zalvolio.gongpaipai.activity.group.RushRedPacketActivity;
import com.zalvolio.gongpaipai.handler.TimeHandler;
import com.zalvolio.gongpaipai.listener.ChatMessageListener;
import com.zalvolio.gongpaipai.model.group.ChatMessage;
import com.zalvolio.gongpaipai.model.group.OwnerInfo;
import com.zalvolio.gongpaipai.model.group.RedPacket;
import com.zalvolio.gongpaipai.util.GsonUtil;
import com.zalvolio.gongpaipai.util.UIUtils;
import com.zalvolio.gongpaipai.widget.BubbleLayout;
import com.zalvolio.gongpaipai.widget.CircleImageView;
import com.lqr.audio.AudioPlayManager;
import com.lqr.audio.IAudioPlayListener;

import java.util.Date;
import java.util.List;

public class ChatMessageAdapter extends BaseAdapter {
    /**
     * Application object that supplies the JSON content parser and the avatar and thumbnail
     * loaders used while binding rows.
     */
    private GPPApplication app;
    /**
     * Needed only by updateView, which maps a list position onto a visible child row.
     */
    private ListView listView;
    private Activity activity;
    private LayoutInflater layoutInflater;
    /**
     * Passed unchanged to the image pager as "project_group_name" when an image or video is
     * tapped.
     */
    private String projectGroupName;

    /**
     * Backing list, shared by reference with the caller, so changes made outside also show after
     * the next notifyDataSetChanged.
     */
    private List<ChatMessage> chatMessageList;
    /**
     * May be null; the long-click handler checks it before reporting.
     */
    private ChatMessageListener listener;

    /**
     * The application is cast to GPPApplication, so the activity must belong to that application
     * class.
     */
    public ChatMessageAdapter(ListView listView, Activity activity, String projectGroupName, List<ChatMessage> chatMessageList, ChatMessageListener chatMessageListener) {
        this.activity = activity;
        this.listView = listView;
        this.app = (GPPApplication) activity.getApplication();
        this.layoutInflater = LayoutInflater.from(activity);
        this.projectGroupName = projectGroupName;
        this.chatMessageList = chatMessageList;
        this.listener = chatMessageListener;
    }

    /**
     * Replaces the list reference rather than copying it, so later add and remove calls change the
     * caller's new list.
     */
    public void refresh(List<ChatMessage> arrayList) {
        this.chatMessageList = arrayList;
        notifyDataSetChanged();
    }

    /**
     * Appends at the end, where the newest message belongs.
     */
    public void add(ChatMessage chatMessage) {
        chatMessageList.add(chatMessage);
        notifyDataSetChanged();
    }

    /**
     * Inserts the whole batch at the front, ahead of the messages already shown, keeping the
     * batch's own order.
     */
    public void add(List<ChatMessage> chatMessages) {
        chatMessageList.addAll(0, chatMessages);
        notifyDataSetChanged();
    }

    /**
     * Throws IndexOutOfBoundsException when index is outside the list.
     */
    public void remove(int index) {
        chatMessageList.remove(index);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return chatMessageList.size();
    }

    @Override
    public Object getItem(int position) {
        return chatMessageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever messages are inserted at the front.
        return position;
    }

    /**
     * Marks a red packet message as opened and repaints its row in place if it is on screen,
     * without rebuilding the whole list.
     */
    public void updateView(int position) {
        //得到第一个可显示控件的位置
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        //得到最后一个可显示控件的位置
        int lastVisiblePosition = listView.getLastVisiblePosition();

        // The message at position must be a red packet whose content parses into a RedPacket, or
        // the calls below fail.
        ChatMessage chatMessage = chatMessageList.get(position);

        // Parses the content again here rather than reusing the copy that getView parsed.
        RedPacket redPacket = GsonUtil.parserJsonToBean(chatMessage.getContent(), RedPacket.class);

        // The status is derived from the remaining count before this claim, e.g. num 3 gives 2 > 0
        // and "已领取", while num 1 gives 0 and "已领完".
        if (redPacket.getNum() - 1 > 0) {
            chatMessage.setRedPacketStatus("已领取");
        } else {
            chatMessage.setRedPacketStatus("已领完");
        }

        //判断需要更新的条目是否在可显示的条目范围内
        if (position >= firstVisiblePosition && position <= lastVisiblePosition) {

            //得到要更新的item的view
            View view = listView.getChildAt(position - firstVisiblePosition);

            // The visible child must have been built by the red packet branch of getView, which
            // sets a RedPacketViewHolder as its tag.
            RedPacketViewHolder viewHolder = (RedPacketViewHolder) view.getTag();

            viewHolder.redPacketStatusTextView.setText(chatMessage.getRedPacketStatus());

            viewHolder.redPacketTextView.setText(redPacket.getRemark());

            // The status was just set to one of two other strings, so the else branch, with the
            // red_packet2 image and colour, is the one that runs from updateView.
            if ("可领取".equals(chatMessage.getRedPacketStatus())) {
                viewHolder.redPacketImageView.setImageResource(R.mipmap.red_packet);
                viewHolder.bubbleLayout.setBackgroundColor(app.getResources().getColor(R.color.red_packet));
            } else {
                viewHolder.redPacketImageView.setImageResource(R.mipmap.red_packet2);
                viewHolder.bubbleLayout.setBackgroundColor(app.getResources().getColor(R.color.red_packet2));
            }
        } else {
            // Rows off screen are not touched; the status set above is drawn when getView next
            // builds that row.
            chatMessageList.set(position, chatMessage);
        }
    }

    /**
     * Ignores convertView and inflates a new row every time, so each holder is built fresh and
     * only the video and red packet rows store it as the view tag.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View view;

        final ChatMessage chatMessage = chatMessageList.get(position);

        // A null entry gets an error row and skips all binding below.
        if (chatMessage == null)
            return layoutInflater.inflate(R.layout.chat_message_error_layout, null);

        // A null sender falls through to the "other" layout in every branch below.
        OwnerInfo ownerInfo = chatMessage.getSenderInfo();

        // Content type matching ignores case, and any type not listed here, including null, is
        // shown as text.
        if ("image".equalsIgnoreCase(chatMessage.getContentType())) {

            final ImageViewHolder viewHolder = new ImageViewHolder();

            if (ownerInfo != null && ownerInfo.isSelf()) {
                view = layoutInflater.inflate(R.layout.chat_image_self_item_layout, null);

                viewHolder.timeTextView = (TextView) view.findViewById(R.id.chat_image_self_item_time_img);
                viewHolder.iconImageView = (CircleImageView) view.findViewById(R.id.chat_image_self_item_icon_img);
                viewHolder.vipImageView = (ImageView) view.findViewById(R.id.chat_image_self_item_vip_img);
                viewHolder.nameTextView = (TextView) view.findViewById(R.id.chat_image_self_item_nickname_txt);
                viewHolder.imageView1 = (ImageView) view.findViewById(R.id.chat_image_self_item_1_img);
                viewHolder.imageView2 = (ImageView) view.findViewById(R.id.chat_image_self_item_2_img);
                viewHolder.lastLayout = (RelativeLayout) view.findViewById(R.id.chat_image_self_item_3_rl);
                viewHolder.imageView3 = (ImageView) view.findViewById(R.id.chat_image_self_item_3_img);
                viewHolder.moreTextView = (TextView) view.findViewById(R.id.chat_image_self_item_more_txt);
            } else {
                view = layoutInflater.inflate(R.layout.chat_image_other_item_layout, null);

                viewHolder.timeTextView = (TextView) view.findViewById(R.id.chat_image_other_item_time_img);
                viewHolder.iconImageView = (CircleImageView) view.findViewById(R.id.chat_image_other_item_icon_img);
                viewHolder.vipImageView = (ImageView) view.findViewById(R.id.chat_image_other_item_vip_img);
                viewHolder.nameTextView = (TextView) view.findViewById(R.id.chat_image_other_item_nickname_txt);
                viewHolder.imageView1 = (ImageView) view.findViewById(R.id.chat_image_other_item_1_img);
                viewHolder.imageView2 = (ImageView) view.findViewById(R.id.chat_image_other_item_2_img);
                viewHolder.lastLayout = (RelativeLayout) view.findViewById(R.id.chat_image_other_item_3_rl);
                viewHolder.imageView3 = (ImageView) view.findViewById(R.id.chat_image_other_item_3_img);
                viewHolder.moreTextView = (TextView) view.findViewById(R.id.chat_image_other_item_more_txt);
            }

            // Shared header fields are bound before the images so that the time and name are set
            // even when the content yields no image array.
            initBaseView(position, viewHolder);

            // Content holds the image URLs; a null result leaves all three image views in their
            // inflated state with no click handlers.
            final String[] imageArray = app.getJsonHandler().parseContentData(chatMessage.getContent());

            if (imageArray != null) {
                // Only the first three URLs get thumbnails, and each request gets a resize query
                // asking for a 200 wide image.
                if (imageArray.length == 1) {
                    viewHolder.imageView1.setVisibility(View.VISIBLE);
                    viewHolder.imageView2.setVisibility(View.GONE);
                    viewHolder.lastLayout.setVisibility(View.GONE);

                    app.thumbnailLoaderNetImage(imageArray[0] + "?x-image-process=image/resize,m_lfit,w_200", viewHolder.imageView1);
                } else if (imageArray.length == 2) {
                    viewHolder.imageView1.setVisibility(View.VISIBLE);
                    viewHolder.imageView2.setVisibility(View.VISIBLE);
                    viewHolder.lastLayout.setVisibility(View.GONE);

                    app.thumbnailLoaderNetImage(imageArray[0] + "?x-image-process=image/resize,m_lfit,w_200", viewHolder.imageView1);
                    app.thumbnailLoaderNetImage(imageArray[1] + "?x-image-process=image/resize,m_lfit,w_200", viewHolder.imageView2);
                } else if (imageArray.length == 3) {
                    viewHolder.imageView1.setVisibility(View.VISIBLE);
                    viewHolder.imageView2.setVisibility(View.VISIBLE);
                    viewHolder.lastLayout.setVisibility(View.VISIBLE);
                    viewHolder.moreTextView.setVisibility(View.GONE);

                    app.thumbnailLoaderNetImage(imageArray[0] + "?x-image-process=image/resize,m_lfit,w_200", viewHolder.imageView1);
                    app.thumbnailLoaderNetImage(imageArray[1] + "?x-image-process=image/resize,m_lfit,w_200", viewHolder.imageView2);
                    app.thumbnailLoaderNetImage(imageArray[2] + "?x-image-process=image/resize,m_lfit,w_200", viewHolder.imageView3);

                } else if (imageArray.length > 3) {
                    // More than three images shows the third cell with an overlay count.
                    viewHolder.imageView1.setVisibility(View.VISIBLE);
                    viewHolder.imageView2.setVisibility(View.VISIBLE);
                    viewHolder.lastLayout.setVisibility(View.VISIBLE);
                    viewHolder.moreTextView.setVisibility(View.VISIBLE);

                    app.thumbnailLoaderNetImage(imageArray[0] + "?x-image-process=image/resize,m_lfit,w_200", viewHolder.imageView1);
                    app.thumbnailLoaderNetImage(imageArray[1] + "?x-image-process=image/resize,m_lfit,w_200", viewHolder.imageView2);
                    app.thumbnailLoaderNetImage(imageArray[2] + "?x-image-process=image/resize,m_lfit,w_200", viewHolder.imageView3);
                    // The count is length minus 2, e.g. 5 images show "+3".
                    viewHolder.moreTextView.setText("+" + (imageArray.length - 2));
                }

                // The index given to each listener becomes the start page in the pager, matching
                // the slot that was tapped.
                viewHolder.imageView1.setOnClickListener(new ImageMessageClickListener(position, 0));
                viewHolder.imageView2.setOnClickListener(new ImageMessageClickListener(position, 1));
                viewHolder.imageView3.setOnClickListener(new ImageMessageClickListener(position, 2));

                // Long presses on any slot report the whole message position, not the slot index.
                viewHolder.imageView1.setOnLongClickListener(new ImageMessageLongClickListener(position));
                viewHolder.imageView2.setOnLongClickListener(new ImageMessageLongClickListener(position));
                viewHolder.imageView3.setOnLongClickListener(new ImageMessageLongClickListener(position));
            }
        } else if ("video".equalsIgnoreCase(chatMessage.getContentType())) {

            VideoViewHolder viewHolder = new VideoViewHolder();

            if (ownerInfo != null && ownerInfo.isSelf()) {
                view = layoutInflater.inflate(R.layout.chat_video_self_item_layout, null);

                viewHolder.timeTextView = (TextView) view.findViewById(R.id.chat_video_self_item_time_img);
                viewHolder.iconImageView = (CircleImageView) view.findViewById(R.id.chat_video_self_item_icon_img);
                viewHolder.vipImageView = (ImageView) view.findViewById(R.id.chat_video_self_item_vip_img);
                viewHolder.nameTextView = (TextView) view.findViewById(R.id.chat_video_self_item_nickname_txt);
                viewHolder.imageView = (ImageView) view.findViewById(R.id.chat_video_self_item_img);
                viewHolder.videoPlayView = (ImageView) view.findViewById(R.id.chat_video_play_img);
                viewHolder.videoTimeTextView = (TextView) view.findViewById(R.id.chat_duration_txt);
            } else {
                view = layoutInflater.inflate(R.layout.chat_video_other_item_layout, null);

                viewHolder.timeTextView = (TextView) view.findViewById(R.id.chat_video_other_item_time_img);
                viewHolder.iconImageView = (CircleImageView) view.findViewById(R.id.chat_video_other_item_icon_img);
                viewHolder.vipImageView = (ImageView) view.findViewById(R.id.chat_video_other_item_vip_img);
                viewHolder.nameTextView = (TextView) view.findViewById(R.id.chat_video_other_item_nickname_txt);
                viewHolder.imageView = (ImageView) view.findViewById(R.id.chat_video_other_item_img);
                viewHolder.videoPlayView = (ImageView) view.findViewById(R.id.chat_video_other_play_img);
                viewHolder.videoTimeTextView = (TextView) view.findViewById(R.id.chat_other_duration_txt);
            }
            // The tag is set here, though updateView reads tags only from red packet rows.
            view.setTag(viewHolder);

            initBaseView(position, viewHolder);

            final String[] videoArray = app.getJsonHandler().parseContentData(chatMessage.getContent());
            // A null array leaves the thumbnail and duration as inflated. Otherwise the first entry
            // is the video whose thumbnail and duration are loaded.
            if (videoArray != null)
                app.thumbnailLoaderVideoImage(videoArray[0], viewHolder.imageView, viewHolder.videoTimeTextView);

            // Taps reuse the image pager, passing the parsed video array and index 0.
            viewHolder.imageView.setOnClickListener(new ImageMessageClickListener(position, 0));
            viewHolder.imageView.setOnLongClickListener(new ImageMessageLongClickListener(position));
        } else if ("voice".equalsIgnoreCase(chatMessage.getContentType())) {

            final VoiceViewHolder finalViewHolder = new VoiceViewHolder();

            if (ownerInfo != null && ownerInfo.isSelf()) {
                view = layoutInflater.inflate(R.layout.chat_voice_self_item_layout, null);

                finalViewHolder.nameTextView = (TextView) view.findViewById(R.id.chat_voice_self_item_nickname_txt);
                finalViewHolder.timeTextView = (TextView) view.findViewById(R.id.chat_voice_self_item_time_img);
                finalViewHolder.iconImageView = (CircleImageView) view.findViewById(R.id.chat_voice_self_item_icon_img);
                finalViewHolder.vipImageView = (ImageView) view.findViewById(R.id.chat_voice_self_item_vip_img);
            } else {
                view = layoutInflater.inflate(R.layout.chat_voice_other_item_layout, null);

                finalViewHolder.nameTextView = (TextView) view.findViewById(R.id.chat_voice_other_item_nickname_txt);
                finalViewHolder.timeTextView = (TextView) view.findViewById(R.id.chat_voice_other_item_time_img);
                finalViewHolder.iconImageView = (CircleImageView) view.findViewById(R.id.chat_voice_other_item_icon_img);
                finalViewHolder.vipImageView = (ImageView) view.findViewById(R.id.chat_voice_other_item_vip_img);
            }

            finalViewHolder.tvDuration = (TextView) view.findViewById(R.id.tvDuration);
            finalViewHolder.rlAudio = (RelativeLayout) view.findViewById(R.id.rlAudio);
            finalViewHolder.ivAudio = (ImageView) view.findViewById(R.id.ivAudio);

            // Integer division runs before the multiply, e.g. a display width of 1080 gives 1080 /
            // 2 / 120 = 4, so a 10 second clip gives 40.
            int displayWidth = (UIUtils.getDisplayWidth() / 2 / 120) * chatMessage.getVoiceLength();
            ViewGroup.LayoutParams lp = finalViewHolder.rlAudio.getLayoutParams();
            // The bubble is 85 dp wide plus the step above treated as dp, e.g. 85 + 40 dp for the
            // 10 second case, so longer clips give wider bubbles.
            lp.width = UIUtils.dip2Px(85) + UIUtils.dip2Px(displayWidth);
            finalViewHolder.rlAudio.setLayoutParams(lp);

            initBaseView(position, finalViewHolder);

            // Shows the length followed by two single quotes, e.g. 10''.
            finalViewHolder.tvDuration.setText(chatMessage.getVoiceLength() + "''");

            finalViewHolder.rlAudio.setOnLongClickListener(new ImageMessageLongClickListener(position));

            // The content string is taken as the audio URI, and each tap starts a new play request
            // through the shared AudioPlayManager.
            finalViewHolder.rlAudio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AudioPlayManager.getInstance().startPlay(activity, Uri.parse(chatMessage.getContent()), new IAudioPlayListener() {
                        @Override
                        public void onStart(Uri uri) {
                            //开始播放
                            if (finalViewHolder.ivAudio != null && finalViewHolder.ivAudio.getBackground() instanceof AnimationDrawable) {
                                // The animation runs only when ivAudio has an AnimationDrawable
                                // background; other backgrounds are left alone.
                                AnimationDrawable animation = (AnimationDrawable) finalViewHolder.ivAudio.getBackground();
                                animation.start();
                            }
                        }

                        @Override
                        public void onStop(Uri uri) {
                            //停止播放
                            if (finalViewHolder.ivAudio != null && finalViewHolder.ivAudio.getBackground() instanceof AnimationDrawable) {
                                AnimationDrawable animation = (AnimationDrawable) finalViewHolder.ivAudio.getBackground();
                                animation.stop();
                                // Resetting to frame 0 returns the icon to its idle image after a
                                // stop.
                                animation.selectDrawable(0);
                            }
                        }

                        // Completion resets the animation the same way as a stop.
                        @Override
                        public void onComplete(Uri uri) {
                            //播放完至
                            if (finalViewHolder.ivAudio != null && finalViewHolder.ivAudio.getBackground() instanceof AnimationDrawable) {
                                AnimationDrawable animation = (AnimationDrawable) finalViewHolder.ivAudio.getBackground();
                                animation.stop();
                                animation.selectDrawable(0);
                            }
                        }
                    });
                }
            });
        } else if ("redPacket".equalsIgnoreCase(chatMessage.getContentType())) {

            RedPacketViewHolder viewHolder = new RedPacketViewHolder();

            if (ownerInfo != null && ownerInfo.isSelf()) {
                view = layoutInflater.inflate(R.layout.chat_red_packet_self_item_layout, null);

                viewHolder.nameTextView = (TextView) view.findViewById(R.id.chat_red_packet_self_item_nickname_txt);
                viewHolder.timeTextView = (TextView) view.findViewById(R.id.chat_red_packet_self_item_time_img);
                viewHolder.iconImageView = (CircleImageView) view.findViewById(R.id.chat_red_packet_self_item_icon_img);
                viewHolder.vipImageView = (ImageView) view.findViewById(R.id.chat_red_packet_self_item_vip_img);
            } else {
                view = layoutInflater.inflate(R.layout.chat_red_packet_other_item_layout, null);

                viewHolder.nameTextView = (TextView) view.findViewById(R.id.chat_red_packet_other_item_nickname_txt);
                viewHolder.timeTextView = (TextView) view.findViewById(R.id.chat_red_packet_other_item_time_img);
                viewHolder.iconImageView = (CircleImageView) view.findViewById(R.id.chat_red_packet_other_item_icon_img);
                viewHolder.vipImageView = (ImageView) view.findViewById(R.id.chat_red_packet_other_item_vip_img);
            }
            viewHolder.redPacketImageView = (ImageView) view.findViewById(R.id.red_packet_img);
            viewHolder.redPacketLayout = (RelativeLayout) view.findViewById(R.id.red_packet_rl);
            viewHolder.redPacketTextView = (TextView) view.findViewById(R.id.red_packet_txt);
            viewHolder.redPacketStatusTextView = (TextView) view.findViewById(R.id.red_packet_status_txt);
            viewHolder.bubbleLayout = (BubbleLayout) view.findViewById(R.id.red_packet_layout);
            // updateView depends on this tag to find the holder of a visible red packet row.
            view.setTag(viewHolder);

            // The status string comes from the message itself, which updateView may have changed
            // earlier.
            viewHolder.redPacketStatusTextView.setText(chatMessage.getRedPacketStatus());

            // The parsed packet is final so the click handler below can read its id later.
            final RedPacket redPacket = GsonUtil.parserJsonToBean(chatMessage.getContent(), RedPacket.class);

            viewHolder.redPacketTextView.setText(redPacket.getRemark());

            // Only the exact status "可领取" gets the red_packet image and colour; every other
            // status, null included, gets red_packet2.
            if ("可领取".equals(chatMessage.getRedPacketStatus())) {
                viewHolder.redPacketImageView.setImageResource(R.mipmap.red_packet);
                viewHolder.bubbleLayout.setBackgroundColor(app.getResources().getColor(R.color.red_packet));
            } else {
                viewHolder.redPacketImageView.setImageResource(R.mipmap.red_packet2);
                viewHolder.bubbleLayout.setBackgroundColor(app.getResources().getColor(R.color.red_packet2));
            }

            initBaseView(position, viewHolder);

            // The click handler reads the message's status when tapped, so a status changed by
            // updateView is seen on the next tap.
            viewHolder.redPacketLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any status except "已过期" opens the claim screen, including statuses already
                    // set by updateView.
                    if (!"已过期".equals(chatMessage.getRedPacketStatus())) {
                        Intent intent = new Intent(activity, RushRedPacketActivity.class);
                        intent.putExtra("RED_PACKET_ID", redPacket.getId());
                        intent.putExtra("chat", chatMessage);
                        activity.startActivity(intent);

                        // The status is rewritten right after the claim screen is started, not
                        // after a result comes back from it.
                        updateView(position);
                    } else {
                        Toast.makeText(activity, "红包已过期", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {

            // Plain text rows put the raw content string into the bubble.
            final TextViewHolder viewHolder = new TextViewHolder();

            if (ownerInfo != null && ownerInfo.isSelf()) {
                view = layoutInflater.inflate(R.layout.chat_text_self_item_layout, null);

                viewHolder.timeTextView = (TextView) view.findViewById(R.id.chat_text_self_item_time_img);
                viewHolder.iconImageView = (CircleImageView) view.findViewById(R.id.chat_text_self_item_icon_img);
                viewHolder.vipImageView = (ImageView) view.findViewById(R.id.chat_text_self_item_vip_img);
                viewHolder.nameTextView = (TextView) view.findViewById(R.id.chat_text_self_item_nickname_txt);
                viewHolder.contentTextView = (TextView) view.findViewById(R.id.chat_text_self_item_content_txt);
            } else {
                view = layoutInflater.inflate(R.layout.chat_text_other_item_layout, null);

                viewHolder.timeTextView = (TextView) view.findViewById(R.id.chat_text_other_item_time_img);
                viewHolder.iconImageView = (CircleImageView) view.findViewById(R.id.chat_text_other_item_icon_img);
                viewHolder.vipImageView = (ImageView) view.findViewById(R.id.chat_text_other_item_vip_img);
                viewHolder.nameTextView = (TextView) view.findViewById(R.id.chat_text_other_item_nickname_txt);
                viewHolder.contentTextView = (TextView) view.findViewById(R.id.chat_text_other_item_content_txt);
            }

            initBaseView(position, viewHolder);

            viewHolder.contentTextView.setText(chatMessage.getContent());
        }

        return view;
    }

    /**
     * Binds the fields every row type shares, and reads the message again from the list by
     * position.
     */
    private void initBaseView(int position, final BaseViewHolder viewHolder) {
        ChatMessage chatMessage = chatMessageList.get(position);

        OwnerInfo ownerInfo = chatMessage.getSenderInfo();

        Date date = TimeHandler.strToDate(chatMessage.getCreateDtm());

        // The first row always shows its time, since there is no earlier message to compare with.
        if (position == 0) {
            viewHolder.timeTextView.setVisibility(View.VISIBLE);

            String timestampString = TimeHandler.getTimeStringAutoShort(date, true);

            viewHolder.timeTextView.setText(timestampString);
        } else {
            // Rows after the first show a time only when the previous message is null or not
            // within five minutes of this one, as judged by TimeHandler.
            ChatMessage lastChatMessage = chatMessageList.get(position - 1);

            if (lastChatMessage != null) {
                if (TimeHandler.isWhitIn5Minute(TimeHandler.strToDate(lastChatMessage.getCreateDtm()), date)) {
                    viewHolder.timeTextView.setVisibility(View.GONE);
                } else {
                    viewHolder.timeTextView.setVisibility(View.VISIBLE);

                    String timestampString = TimeHandler.getTimeStringAutoShort(date, true);

                    viewHolder.timeTextView.setText(timestampString);
                }
            } else {
                viewHolder.timeTextView.setVisibility(View.VISIBLE);

                String timestampString = TimeHandler.getTimeStringAutoShort(date, true);

                viewHolder.timeTextView.setText(timestampString);
            }
        }

        // Type 2 messages are drawn as system messages, with the launcher icon, no VIP mark and a
        // fixed name, whatever sender they have.
        if (chatMessage.getType() == 2) {
            viewHolder.iconImageView.setImageResource(R.mipmap.ic_launcher);
            viewHolder.vipImageView.setVisibility(View.GONE);
            viewHolder.nameTextView.setText(R.string.system_message);
        } else if (ownerInfo != null) {
            // With no sender and a type other than 2, the avatar, VIP mark and name stay as
            // inflated.
            app.userIconLoader(chatMessage.getSenderInfo().getHeadImg(), viewHolder.iconImageView);
            viewHolder.vipImageView.setVisibility(chatMessage.getSenderInfo().isVip() ? View.VISIBLE : View.GONE);
            String name = chatMessage.getSenderInfo().getNickname();
            // A null or empty nickname is shown as "--".
            name = !TextUtils.isEmpty(name) ? name : "--";
            viewHolder.nameTextView.setText(name);
        }
    }

    /**
     * Holds three thumbnail slots; lastLayout wraps the third slot together with the count
     * overlay.
     */
    private class ImageViewHolder extends BaseViewHolder {
        public ImageView imageView1;
        public ImageView imageView2;
        public ImageView imageView3;
        public TextView moreTextView;
        public RelativeLayout lastLayout;
    }

    /**
     * Holder for video rows; videoPlayView is looked up but not otherwise used in this adapter.
     */
    private class VideoViewHolder extends BaseViewHolder {
        public ImageView imageView;
        public ImageView videoPlayView;
        public TextView videoTimeTextView;
    }

    /**
     * Holder for voice rows; rlAudio is the bubble whose width grows with the clip length.
     */
    private class VoiceViewHolder extends BaseViewHolder {
        public RelativeLayout rlAudio;
        public ImageView ivAudio;
        public TextView tvDuration;
    }

    /**
     * Holder for red packet rows, read back from the view tag by updateView.
     */
    private class RedPacketViewHolder extends BaseViewHolder {
        public ImageView redPacketImageView;
        public RelativeLayout redPacketLayout;
        public TextView redPacketTextView;
        public TextView redPacketStatusTextView;
        public BubbleLayout bubbleLayout;
    }

    /**
     * Holder for plain text rows and for any content type not handled above.
     */
    private class TextViewHolder extends BaseViewHolder {
        public TextView contentTextView;
    }

    /**
     * Fields that initBaseView fills for every row type.
     */
    private class BaseViewHolder {
        public CircleImageView iconImageView;
        public TextView timeTextView;
        public TextView nameTextView;
        public ImageView vipImageView;
    }

    /**
     * Opens the image pager for a message; position picks the message and index picks the start
     * page.
     */
    private class ImageMessageClickListener implements View.OnClickListener {
        private int position;
        private int index;

        public ImageMessageClickListener(int position, int index) {
            this.position = position;
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            // The message is read by position when tapped, so it is whatever message sits at that
            // index at that moment.
            ChatMessage chatMessage = chatMessageList.get(position);

            final String[] array = app.getJsonHandler().parseContentData(chatMessage.getContent());

            // A null parse shows a no-data toast rather than opening an empty pager.
            if (array == null) {
                Toast.makeText(activity, R.string.no_data, Toast.LENGTH_SHORT).show();
                return;
            }

            // The pager gets the group name, the full URL array and the tapped slot index as
            // extras in one Bundle.
            Intent intent = new Intent(activity, ImagePagerNetActivity.class);

            Bundle bundle = new Bundle();
            bundle.putString("project_group_name", projectGroupName);
            bundle.putStringArray("net_image_url_list", array);
            bundle.putInt("net_image_position", index);

            intent.putExtras(bundle);

            activity.startActivity(intent);
        }
    }

    /**
     * Reports long presses on the user's own image, voice or video messages to the listener.
     */
    private class ImageMessageLongClickListener implements View.OnLongClickListener {
        private int position;

        public ImageMessageLongClickListener(int position) {
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v) {
            // As with taps, the message is read by position at the time of the press.
            ChatMessage chatMessage = chatMessageList.get(position);

            if (chatMessage != null) {
                OwnerInfo ownerInfo = chatMessage.getSenderInfo();

                // Messages from others, messages with no sender and other content types do nothing
                // here.
                if (("image".equalsIgnoreCase(chatMessage.getContentType()) ||
                        "voice".equalsIgnoreCase(chatMessage.getContentType()) ||
                        "video".equalsIgnoreCase(chatMessage.getContentType()))
                        && ownerInfo != null && ownerInfo.isSelf()) {
                    if (listener != null)
                        listener.onImageSelfLongClick(position);
                }
            }

            // Always returns true, so the long press is consumed even when nothing is reported,
            // and no click follows it.
            return true;
        }
    }
}
