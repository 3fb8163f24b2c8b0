/*
 * Shows one project group's chat and keeps it current. History arrives over HTTP one page at a
 * time, and new messages from other members arrive over a WebSocket. Text, images, video, voice
 * and red packets are posted over HTTP, and each JSON reply is parsed into a ChatMessage and
 * appended through the adapter. onActivityCreated reads the group from the arguments, then builds
 * the views, wires the listeners and configures the recorder; every request needs the group's chat
 * id, so the group must be read first. The list, adapter and operateIndex are shared by the
 * loader, the send paths and the long-press dialogs, and onDestroy closes the socket and reports
 * the quit to the server.
 */
package com.zalvolio.gongpaipai.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvolio.gongpaipai.BaseFragment;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.adapter.ChatMessageAdapter;
import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.listener.ChatMessageListener;
import com.zalvolio.gongpaipai.listener.ProjectGroupListener;
import com.zalvolio.gongpaipai.model.group.ChatMessage;
import com.zalvolio.gongpaipai.model.group.ChatMessageData;
import com.zalvolio.gongpaipai.model.group.OwnerInfo;
import com.zalvolio.gongpaipai.model.group.ProjectGroup;
import com.zalvolio.gongpaipai.oss.OSSHandler;
import com.zalvolio.gongpaipai.util.GsonUtil;
import com.zalvolio.gongpaipai.util.LogUtil;
import com.zalvolio.gongpaipai.util.NavBarUtil;
import com.zalvolio.gongpaipai.util.UIUtils;
import com.lqr.audio.AudioRecordManager;
import com.lqr.audio.IAudioRecordListener;
import com.lqr.emoji.IEmotionSelectedListener;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.io.File;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * 功能描述：群聊的聊天内容
 */
public class GroupMsgFragment extends BaseFragment implements View.OnClickListener, ChatMessageListener, IEmotionSelectedListener {

    /**
     * Root view inflated in onCreateView; every findViewById in initViews searches it, so
     * onCreateView must have run first.
     */
    private View contentView;

    /**
     * The host activity, cast in onAttach. The gallery, camera and red-packet actions are all
     * delegated to it, and an activity that does not implement ProjectGroupListener fails the cast
     * with ClassCastException.
     */
    private ProjectGroupListener listener;

    //控件
    private ListView listView;
    private TextView emptyTextView;
    private EditText inputEditText;
    private RelativeLayout keyboardLayout;
    private SmartRefreshLayout refreshLayout;

    /**
     * Zero-based history page to request next. A pull-down raises it before the request, a failed
     * request lowers it again, and a request past the end clamps it to the server's total page
     * count; initListView also uses it to work out where to scroll.
     */
    private int pageIndex = 0;
    /**
     * Position in chatMessageList of the message last long-pressed, or -1 before any press; the
     * operate dialogs and the delete callback read it, and the dialogs check it against the list
     * bounds first.
     */
    private int operateIndex = -1;

    /**
     * Messages in display order, oldest first. The adapter is built on this same list, and
     * getChatList inserts older pages at its front.
     */
    private List<ChatMessage> chatMessageList;
    private ChatMessageAdapter chatMessageAdapter;

    private OSSHandler ossHandler;

    /**
     * Group whose chat is shown, read from the fragment arguments; its team function's chat id is
     * sent with every request and is part of the socket path.
     */
    private ProjectGroup projectGroup;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement ProjectGroupListener.
        listener = (ProjectGroupListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout_ attributes on the XML root are not applied here;
        // the container's own layout decides the size.
        contentView = inflater.inflate(R.layout.fragment_group_msg, null);
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getArguments() must carry a Serializable group under this key, otherwise the call or the
        // cast fails before any view is set up.
        projectGroup = (ProjectGroup)getArguments().getSerializable("project_group_item");
        // Marks the chat as open; quit() sets the flag back to true only after the server accepts
        // the quit call.
        app.setQuit(false);
        // Must run before initListener, because the listeners are attached to the view fields that
        // initViews assigns; it also starts the first history request and the socket.
        initViews();
        initListener();
        initAudioRecordManager();
    }

    /**
     * Current socket client. It is volatile because onClose reads it on the library's thread while
     * onDestroy clears it on the UI thread; onClose compares it with itself to decide whether to
     * reconnect.
     */
    volatile WebSocketClient webSocketClient;
    WebSocketClient webSocketClient2;
    void initWebsocket() {

        // The host and port come from the system property when it is set and from the built-in
        // default otherwise; the group's chat id is the last path segment.
        String str = "wss://" + System.getProperty("gpp.ws.address", "203.0.113.10:8190") + "/client/imserver/" + projectGroup.getTeamFunction().getChatId();
        LogUtil.d("-websocket address--", str);
        URI uri = URI.create(str);
        // The callbacks below run on the library's own threads, not the UI thread, so no view is
        // touched inside them.
        webSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshakedata) {
                LogUtil.d("-websocket--", "onOpen at time：" + new Date() + "服务器状态：" + handshakedata.getHttpStatusMessage() + "\n");
            }

            @Override
            public void onMessage(String message) {
                LogUtil.d("-websocket--", message);
                // Message.obtain takes a message from the pool; the raw text travels in obj to the
                // handler, which adds it to the list on the handler's thread.
                Message msg = Message.obtain();
                msg.obj = message;
                handler.sendMessage(msg);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                LogUtil.d("-websocket--", "onClose at time：" + new Date() + "\n" + "onClose info:" + code + reason + remote + "\n");
                // Reconnects only after an abnormal close (1006, no close frame) or a close
                // started by the server, and only if this object is still the current client.
                // onDestroy clears the field before closing, so a local shutdown fails the check.
                // reconnect runs on a fresh thread because the library refuses a reconnect started
                // from its own thread.
                if ((code == 1006 || remote) && webSocketClient == this) {
                    new Thread(this::reconnect).start();
                }
            }

            @Override
            public void onError(Exception ex) {
                LogUtil.d("-websocket--", "onError at time：" + new Date() + "\n" + ex + "\n");
            }
        };
        // Value in seconds: the library pings the server, and if no pong comes back in that window
        // it closes the connection, which then goes through the reconnect path in onClose.
        webSocketClient.setConnectionLostTimeout(30);
        webSocketClient.connect();
    }

    /**
     * Parses one pushed message. Messages sent by the current user are skipped, because the send
     * methods already appended the server's reply for them; the rest are marked as not self so the
     * adapter draws them as someone else's. Nothing is added before the first history page has
     * created the adapter.
     */
    private void addSocketItemToList(String text) {
        ChatMessage item = GsonUtil.parserJsonToBean(text, ChatMessage.class);
        if (item != null && item.getSenderUid() != app.getUser_2().getId() && chatMessageAdapter != null) {
            item.getSenderInfo().setSelf(false);
            chatMessageAdapter.add(item);
            // The 50 ms delay gives the ListView time to lay out the new row before it scrolls to
            // the last position.
            UIUtils.postTaskDelay(()->{
                listView.setSelection(chatMessageAdapter.getCount() - 1);
            },50);
        }
    }
    /**
     * Handler built from a Callback alone binds to the Looper of the thread that constructs the
     * fragment; socket text is posted here so the list is changed on that thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            LogUtil.d("-websocket--", "服务器返回数据：" + msg.obj.toString() + "\n");
            addSocketItemToList(msg.obj.toString());
            return true;
        }
    });

    /**
     * Looks up the input-bar views and the message list, wires pull-to-refresh and the send/more
     * toggle, and starts tracking keyboard height. The list must be created before getChatList,
     * which checks its size and prepends to it; the socket is opened last.
     */
    private void initViews() {
        mLlContent = (LinearLayout) contentView.findViewById(R.id.llContent);
        mIvAudio = (ImageView) contentView.findViewById(R.id.ivAudio);
        mBtnAudio = (Button) contentView.findViewById(R.id.btnAudio);
        mIvMore = (ImageView) contentView.findViewById(R.id.ivMore);
        mBtnSend = (Button) contentView.findViewById(R.id.btnSend);
        mLlMore = (LinearLayout) contentView.findViewById(R.id.llMore);
        mRlAlbum = (RelativeLayout) contentView.findViewById(R.id.rlAlbum);
        mRlTakePhoto = (RelativeLayout) contentView.findViewById(R.id.rlTakePhoto);
        mRlRedPacket = (RelativeLayout) contentView.findViewById(R.id.rlRedPacket);
        mLlRoot = (LinearLayout) contentView.findViewById(R.id.llRoot);

        emptyTextView = (TextView)contentView.findViewById(R.id.group_msg_empty_txt);
        refreshLayout = (SmartRefreshLayout)contentView.findViewById(R.id.group_msg_refreshLayout);
        // Pulling down asks for the next older page; pageIndex goes up before the request and
        // getChatList lowers it again on failure.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                pageIndex++;
                getChatList();
            }
        });
        listView = (ListView)contentView.findViewById(R.id.group_msg_listView);

        //输入框
        inputEditText = (EditText)contentView.findViewById(R.id.group_msg_input_edt);
        keyboardLayout = (RelativeLayout)contentView.findViewById(R.id.group_msg_keyboard_rl);

        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // After each edit the send button shows only while the input holds text, and the
                // more icon only while it is empty.
                if (TextUtils.isEmpty(charSequence)) {
                    mBtnSend.setVisibility(View.GONE);
                    mIvMore.setVisibility(View.VISIBLE);
                } else {
                    mBtnSend.setVisibility(View.VISIBLE);
                    mIvMore.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Attaches the layout listener that sizes the spacer under the input bar to match the soft
        // keyboard.
        checkKeyboardHeight(inputEditText);

        chatMessageList = new ArrayList<>();
        getChatList();

        initWebsocket();
    }

    public void initListener() {
        // On touch-down in the content area the more panel is hidden; returning false lets the
        // touch continue to the children.
        mLlContent.setOnTouchListener((View v, MotionEvent event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                closeBottomAndKeyboard();
            }
            return false;
        });
        // Hides the more panel on every touch event over the list, not just touch-down, and
        // returns false so scrolling and item clicks still work.
        listView.setOnTouchListener((view, motionEvent) -> {
            closeBottomAndKeyboard();
            return false;
        });
        // Toggles between the hold-to-talk button and the text field. Going back to text requests
        // focus; going to voice drops focus, hides the keyboard and hides the more panel. Either
        // way the list then scrolls to the newest message.
        mIvAudio.setOnClickListener(v -> {
            if (mBtnAudio.isShown()) {
                hideAudioButton(v);
                inputEditText.requestFocus();
            } else {
                inputEditText.clearFocus();
                showAudioButton(v);
                hideMoreLayout();
            }
            UIUtils.postTaskDelay(()-> {
                if (chatMessageAdapter != null) {
                    listView.setSelection(chatMessageAdapter.getCount() - 1);
                }
            }, 50);

        });

        // When the field gains focus the more panel is hidden and the list jumps to the last
        // message, so the newest content stays visible above the keyboard.
        inputEditText.setOnFocusChangeListener((view,hasFocus)->{
            if(hasFocus){
                hideMoreLayout();
                UIUtils.postTaskDelay(()-> {
                    if (chatMessageAdapter != null) {
                        listView.setSelection(chatMessageAdapter.getCount() - 1);
                    }
                }, 50);
            }
        });

        // Empty input is not sent; the field is cleared only after the server accepts the text.
        mBtnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = inputEditText.getText().toString();
                if(!TextUtils.isEmpty(text)) {
                    sendText(text);
                }
            }
        });
        // Scrolls to the newest message, clears focus, opens the more panel (which also hides the
        // keyboard) and swaps the hold-to-talk button back for the text field.
        mIvMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //移动到底部
                UIUtils.postTaskDelay(new Runnable() {
                    @Override
                    public void run() {
                        if (chatMessageAdapter != null) {
                            listView.setSelection(chatMessageAdapter.getCount() - 1);
                        }
                    }
                }, 50);

                inputEditText.clearFocus();

                showMoreLayout(v);
                hideAudioButton(v);
            }
        });
        // Down starts recording. Move switches between the cancel warning and normal recording
        // depending on whether the finger has left the button area. Up stops and releases the
        // recorder, and the recorder's listener decides whether the clip is sent. Returning false
        // keeps the button's own touch handling.
        mBtnAudio.setOnTouchListener((v, event) -> {
            // 按下语音录制按钮时返回false执行父类OnTouch
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    AudioRecordManager.getInstance(getActivity()).startRecord();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (isCancelled(v, event)) {
                        AudioRecordManager.getInstance(getActivity()).willCancelRecord();
                    } else {
                        AudioRecordManager.getInstance(getActivity()).continueRecord();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    AudioRecordManager.getInstance(getActivity()).stopRecord();
                    AudioRecordManager.getInstance(getActivity()).destroyRecord();
                    break;
            }
            return false;
        });
        // The gallery, camera and red-packet entries only hand off to the host activity and then
        // hide the more panel.
        mRlAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.gotoSystemPicActivity();
                }
                closeBottomAndKeyboard();
            }
        });
        mRlTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(listener != null) {
                    listener.gotoCameraActivity();
                }
                closeBottomAndKeyboard();
            }
        });
        mRlRedPacket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.gotoSendRedPacketActivity();
                }
                closeBottomAndKeyboard();
            }
        });

    }

    /**
     * Sets the maximum clip length, makes sure the audio folder exists so clips can be saved, and
     * installs the listener that drives the recording popup and sends finished clips.
     */
    private void initAudioRecordManager() {
        AudioRecordManager.getInstance(getActivity()).setMaxVoiceDuration(120);
        File audioDir = new File(app.getAudioFolderPath());
        if (!audioDir.exists()) {
            audioDir.mkdirs();
        }
        AudioRecordManager.getInstance(getActivity()).setAudioSavePath(audioDir.getAbsolutePath());
        // Keeps the popup and its three views between callbacks; every setter except
        // onAudioDBChanged returns early when no popup is showing.
        AudioRecordManager.getInstance(getActivity()).setAudioRecordListener(new IAudioRecordListener() {

            private PopupWindow mRecordWindow;
            private ImageView mStateIV;
            private TextView mStateTV;
            private TextView mTimerTV;

            @Override
            public void initTipView() {
                View view = View.inflate(getActivity(), R.layout.popup_audio_wi_vo, null);
                mStateIV = (ImageView) view.findViewById(R.id.rc_audio_state_image);
                mStateTV = (TextView) view.findViewById(R.id.rc_audio_state_text);
                mTimerTV = (TextView) view.findViewById(R.id.rc_audio_timer);
                // Full-screen popup centred on the root layout, showing state icon, state text and
                // the countdown timer.
                mRecordWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mRecordWindow.showAtLocation(mLlRoot, Gravity.CENTER, 0, 0);
                mRecordWindow.setFocusable(true);
                mRecordWindow.setOutsideTouchable(false);
                mRecordWindow.setTouchable(false);
            }

            @Override
            public void setTimeoutTipView(int counter) {
                if (mRecordWindow != null) {
                    mStateIV.setVisibility(View.GONE);
                    mStateTV.setVisibility(View.VISIBLE);
                    mStateTV.setText(R.string.voice_rec);
                    mStateTV.setBackgroundResource(R.drawable.bg_voice_popup);
                    mTimerTV.setText(String.format("%s", counter));
                    mTimerTV.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void setRecordingTipView() {
                if (mRecordWindow != null) {
                    mStateIV.setVisibility(View.VISIBLE);
                    mStateIV.setImageResource(R.mipmap.ic_volume_1);
                    mStateTV.setVisibility(View.VISIBLE);
                    mStateTV.setText(R.string.voice_rec);
                    mStateTV.setBackgroundResource(R.drawable.bg_voice_popup);
                    mTimerTV.setVisibility(View.GONE);
                }
            }

            @Override
            public void setAudioShortTipView() {
                if (mRecordWindow != null) {
                    mStateIV.setImageResource(R.mipmap.ic_volume_wraning);
                    mStateTV.setText(R.string.voice_short);
                }
            }

            @Override
            public void setCancelTipView() {
                if (mRecordWindow != null) {
                    mTimerTV.setVisibility(View.GONE);
                    mStateIV.setVisibility(View.VISIBLE);
                    mStateIV.setImageResource(R.mipmap.ic_volume_cancel);
                    mStateTV.setVisibility(View.VISIBLE);
                    mStateTV.setText(R.string.voice_cancel);
                    mStateTV.setBackgroundResource(R.drawable.corner_voice_style);
                }
            }

            @Override
            public void destroyTipView() {
                if (mRecordWindow != null) {
                    mRecordWindow.dismiss();
                    mRecordWindow = null;
                    mStateIV = null;
                    mStateTV = null;
                    mTimerTV = null;
                }
            }

            @Override
            public void onStartRecord() {

            }

            @Override
            public void onFinish(Uri audioPath, int duration) {
                File file = new File(audioPath.getPath());
                if (file.exists()) {
                    sendVoice(audioPath.getPath(), duration);
                }
            }

            @Override
            public void onAudioDBChanged(int db) {
                switch (db / 5) {
                    case 0:
                        mStateIV.setImageResource(R.mipmap.ic_volume_1);
                        break;
                    case 1:
                        mStateIV.setImageResource(R.mipmap.ic_volume_2);
                        break;
                    case 2:
                        mStateIV.setImageResource(R.mipmap.ic_volume_3);
                        break;
                    case 3:
                        mStateIV.setImageResource(R.mipmap.ic_volume_4);
                        break;
                    case 4:
                        mStateIV.setImageResource(R.mipmap.ic_volume_5);
                        break;
                    case 5:
                        mStateIV.setImageResource(R.mipmap.ic_volume_6);
                        break;
                    case 6:
                        mStateIV.setImageResource(R.mipmap.ic_volume_7);
                        break;
                    default:
                        mStateIV.setImageResource(R.mipmap.ic_volume_8);
                        break;
                }
            }
        });
    }

    /**
     * Counts as inside while the raw finger X is within the button's left and right edges and the
     * raw Y is no more than 40 pixels above its top; there is no lower limit. For a button at
     * x=100, width 200, top 1500: (150, 1470) is inside, (150, 1450) cancels because 1450 < 1460,
     * and (350, 1600) cancels on X.
     */
    private boolean isCancelled(View view, MotionEvent event) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return !(event.getRawX() >= location[0] && event.getRawX() <= location[0] + view.getWidth() && event.getRawY() >= location[1] - 40);
    }

    protected void closeInput(View decorView) {
        // Hides the soft keyboard for the window that holds the given view; any view attached to
        // that window works.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
        }
    }

    /**
     * Assigned only false in this code, so onResume clears input focus every time the fragment
     * resumes.
     */
    private boolean mIsFirst = false;

    @Override
    public void onResume() {
        super.onResume();
        if (!mIsFirst) {
            inputEditText.clearFocus();
        }
        mIsFirst = false;
    }

    private void showAudioButton(View v) {
        // Puts the hold-to-talk button where the text field was, changes the icon to a keyboard so
        // the next tap switches back, and hides the soft keyboard.
        mBtnAudio.setVisibility(View.VISIBLE);
        inputEditText.setVisibility(View.GONE);
        mIvAudio.setImageResource(R.mipmap.ic_cheat_keyboard);
        closeInput(v);
    }

    private void hideAudioButton(View v) {
        // Reverses showAudioButton; focus is left to the caller.
        mBtnAudio.setVisibility(View.GONE);
        inputEditText.setVisibility(View.VISIBLE);
        mIvAudio.setImageResource(R.mipmap.ic_cheat_voice);
    }

    private void showMoreLayout(View v) {
        // Hides the keyboard before showing the panel, so the two are not open together.
        closeInput(v);
        mLlMore.setVisibility(View.VISIBLE);
    }

    private void hideMoreLayout() {
        mLlMore.setVisibility(View.GONE);
    }

    private void closeBottomAndKeyboard() {
        // Hides the more panel only; it does not touch the soft keyboard.
        mLlMore.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        // Handles the picture entry and the send-text entry by id. In the picture dialog, item 0
        // opens the camera and any other item opens the gallery; both go through the host
        // activity.
        switch (view.getId()) {
            //图片
            case R.id.group_msg_pic_rl:
                closeInput(view);
                AlertDialog.Builder pictureDialog = new AlertDialog.Builder(getActivity());
                pictureDialog.setItems(R.array.chat_message_operate_type_self, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == 0){
                            if(listener != null) {
                                listener.gotoCameraActivity();
                            }
                        } else {
                            if(listener != null) {
                                listener.gotoSystemPicActivity();
                            }
                        }
                    }
                });
                pictureDialog.create().show();
                break;
            //发送文本
            case R.id.group_msg_send_txt:
                String text = inputEditText.getText().toString();
                if(!TextUtils.isEmpty(text)) {
                    sendText(text);
                }
                break;
        }
    }

    @Override
    public void onImageSelfLongClick(int index) {
        // Adapter callback for a long press on the user's own media. The index must point into
        // chatMessageList, since the dialog reads that list.
        operateIndex = index;
        showOperateImageSelfDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The field is cleared before close() so that onClose no longer sees this client as
        // current and does not reconnect; after that the server is told the user left.
        if(webSocketClient != null) {
            WebSocketClient client = webSocketClient;
            webSocketClient = null;
            client.close();
        }
        quit();
    }

    public void quit(){
        // Tells the server the user left this chat. Success sets the application quit flag to
        // true, and a failure is ignored. It reads projectGroup, so it needs onActivityCreated to
        // have run.
        Map<String, String> map = new HashMap<>();
        map.put("chatId", projectGroup.getTeamFunction().getChatId());

        HttpClient.getInstance(getActivity())
                .post("https://app.example/client/chat/quit", app.getUserToken(), map, new HttpCallBack() {
                    @Override
                    public void onHttpSuccess(String string) {
                        app.setQuit(true);
                    }

                    @Override
                    public void onHttpFailure(HttpError error) {

                    }
                });
    }

    /**
     * 获取聊天记录
     */
    private void getChatList() {

        // The blocking dialog appears only for the first load; later pages show only the
        // pull-to-refresh indicator.
        if (chatMessageList.size() == 0) {
            showLoadingDialog();
        }

        Map<String, String> map = new HashMap<>();
        map.put("chatId", projectGroup.getTeamFunction().getChatId());
        // Pages hold 20 messages; initListView uses the same 20 to find where the new page ends.
        map.put("page", String.valueOf(pageIndex));
        map.put("size", String.valueOf(20));

        HttpClient.getInstance(getActivity())
                .post("https://app.example/client/chat/pageVoByChatId", app.getUserToken(), map, new HttpCallBack() {
                    @Override
                    public void onHttpSuccess(String string) {
                        dismissLoadingDialog();
                        refreshLayout.finishRefresh(true);
                        ChatMessageData chatItemData = GsonUtil.parserJsonToBean(string, ChatMessageData.class);
                        if (chatItemData != null && chatItemData.getContent() != null) {
                            // A request at or past the last page adds nothing: pageIndex is
                            // clamped to totalPages and the list is still created so the empty
                            // view can show. With totalPages 3 and pages 0–2 loaded, the next pull
                            // asks for 3 and is clamped to 3; another pull asks for 4 and falls
                            // back to 3. An empty chat with totalPages 0 takes this branch on its
                            // first request.
                            if (pageIndex >= chatItemData.getTotalPages()) {
                                pageIndex = chatItemData.getTotalPages();
                                if (chatMessageAdapter == null) {
                                    initListView();
                                }
                                showToast(R.string.no_more);
                            } else {
                                // The page is reversed and inserted ahead of what is already
                                // loaded, so an older page sits above the rows already shown and
                                // the newest message stays last, where the send and socket paths
                                // append.
                                Collections.reverse(chatItemData.getContent());
                                chatMessageList.addAll(0, chatItemData.getContent());
                                initListView();
                            }
                        } else {
                            showToast(R.string.no_data);
                        }
                    }

                    @Override
                    public void onHttpFailure(HttpError error) {
                        dismissLoadingDialog();
                        refreshLayout.finishRefresh(false);
                        // Undoing the increment makes the next pull retry the same page; page 0 is
                        // never lowered below 0.
                        if (pageIndex > 0) {
                            pageIndex--;
                        }
                        showHttpFailureView(error);
                    }
                });
    }

    /**
     * 初始化列表
     */
    private void initListView() {
        // The first call builds the adapter on the shared list, sets the empty view and installs
        // the tap and long-press handlers; later calls only refresh the adapter with the grown
        // list.
        refreshLayout.setVisibility(View.VISIBLE);
        if (chatMessageAdapter == null) {
            chatMessageAdapter = new ChatMessageAdapter(listView, getActivity(), projectGroup.getTeamName(), chatMessageList, this);
            listView.setAdapter(chatMessageAdapter);
            listView.setEmptyView(emptyTextView);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    closeInput(view);                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long l) {
                    // Own image, voice or video messages get the delete dialog, and other people's
                    // media get nothing. Text gets copy and delete when it is the user's own and
                    // copy only otherwise. Returning true consumes the press, so no item click
                    // follows.
                    operateIndex = index;
                    ChatMessage msg = chatMessageList.get(index);
                    if(msg != null) {
                        OwnerInfo info = msg.getSenderInfo();
                        if ("image".equalsIgnoreCase(msg.getContentType()) || "voice".equalsIgnoreCase(msg.getContentType())
                                || "video".equalsIgnoreCase(msg.getContentType())) {
                            if (info != null && info.isSelf()) {
                                showOperateImageSelfDialog();
                            }
                        } else {
                            if (info != null && info.isSelf()) {
                                showOperateTextSelfDialog();
                            } else {
                                showOperateTextOtherDialog();
                            }
                        }
                    }
                    return true;
                }
            });
        } else {
            chatMessageAdapter.refresh(chatMessageList);
        }

        // 定位到新加载的一页的末尾
        int index = chatMessageAdapter.getCount() - 20 * pageIndex - 1;
        // The target is count minus 20 × pageIndex minus 1, the last row of the page just
        // prepended. With 20 rows on page 0 it is 19, the bottom row; after page 1 brings the
        // count to 40 it is 40 − 20 − 1 = 19, just above the rows already seen. The value is
        // clamped at 0 when pages are short.
        index = index < 0 ? 0 : index;
        LogUtil.d("-----", pageIndex + " " + index);
        // Copied into an effectively final local so the lambda can capture it.
        int p = index;
        UIUtils.postTaskDelay(() -> listView.setSelection(p), 50);
    }

    /**
     * 发送红包
     */
    public void sendRedPacket(String amount, String num, String remark) {
        // Shows the blocking dialog, posts the red packet, and on success appends the server's
        // reply to the list like a sent message.
        showLoadingDialog();

        Map<String, Object> map = new HashMap<>();
        map.put("chatId", projectGroup.getTeamFunction().getChatId());
        // Converts the amount to hundredths with intValue, which truncates: "12.5" becomes 1250
        // and "12.345" becomes 1234. A string that is not a number throws NumberFormatException
        // here, before any request is made.
        map.put("amount", new BigDecimal(amount).movePointRight(2).intValue()); // 分，精确到整数
        map.put("num", num);
        map.put("remark", remark);

        // The cast to Object selects the post overload that takes an Object body instead of the
        // one that takes a String map.
        HttpClient.getInstance(getActivity())
                .post("https://app.example/client/redPacket/send", app.getUserToken(), (Object) map, new HttpCallBack() {
                    @Override
                    public void onHttpSuccess(String string) {
                        dismissLoadingDialog();
                        addItemToList(string);

                        app.getuMengEventHandler().chatMessage("text");                    }

                    @Override
                    public void onHttpFailure(HttpError error) {
                        dismissLoadingDialog();
                        showHttpFailureView(error);
                    }
                });
    }

    private void sendText(String text) {
        showLoadingDialog();

        // Sends the text together with the group and team ids and the last known position; when no
        // location fix exists, lng and lat go as empty strings.
        Map<String, String> map = new HashMap<>();
        map.put("chatId", projectGroup.getTeamFunction().getChatId());
        map.put("teamId", String.valueOf(projectGroup.getId()));
        map.put("content", text);
        map.put("lng", app.getAMapLocation() == null ? "" : String.valueOf(app.getAMapLocation().getLongitude()));
        map.put("lat", app.getAMapLocation() == null ? "" : String.valueOf(app.getAMapLocation().getLatitude()));

        HttpClient.getInstance(getActivity())
                .post("https://app.example/client/chat/insertTxt", app.getUserToken(), map, new HttpCallBack() {
                    @Override
                    public void onHttpSuccess(String string) {
                        dismissLoadingDialog();

                        // Clearing the field fires the text watcher, which hides send and shows
                        // the more icon again; after a failure the text stays in the field so the
                        // user can retry.
                        inputEditText.setText("");

                        addItemToList(string);

                        app.getuMengEventHandler().chatMessage("text");
                    }

                    @Override
                    public void onHttpFailure(HttpError error) {
                        dismissLoadingDialog();
                        showHttpFailureView(error);
                    }
                });
    }

    @Override
    public void onEmojiSelected(String emoji) {
    }

    /**
     * 添加表情贴图
     *
     * @param category_id
     * @param emotion_id
     * @param story
     */
    @Override
    public void onStickerSelected(String category_id, String emotion_id, String story) {
    }

    public void sendImage(String[] paths){
        showLoadingDialog();
        Map<String, String> map = new HashMap<>();
        map.put("chatId", projectGroup.getTeamFunction().getChatId());
        map.put("teamId", String.valueOf(projectGroup.getId()));
        map.put("lng", app.getAMapLocation() == null ? "" : String.valueOf(app.getAMapLocation().getLongitude()));
        map.put("lat", app.getAMapLocation() == null ? "" : String.valueOf(app.getAMapLocation().getLatitude()));

        // Two or more paths are sent together as one image upload. A single path is sent as video
        // when it ends in ".mp4", a case-sensitive check, and as an image otherwise. The array
        // must hold at least one path, because paths[0] is read in the single-file branch.
        if(paths.length > 1){
            map.put("type", "image");
            HttpClient.getInstance(getActivity())
                    .uploadImage("https://app.example/client/chat/insertFile", app.getUserToken(), map, paths, new HttpCallBack() {
                        @Override
                        public void onHttpSuccess(String string) {
                            dismissLoadingDialog();

                            addItemToList(string);

                            app.getuMengEventHandler().chatMessage("image");
                        }

                        @Override
                        public void onHttpFailure(HttpError error) {
                            dismissLoadingDialog();
                            showHttpFailureView(error);
                        }
                    });
        } else {
            String path = paths[0];
            if(path.endsWith(".mp4")){
                map.put("type", "video");
                HttpClient.getInstance(getActivity())
                        .uploadVideo("https://app.example/client/chat/insertFile", app.getUserToken(), map, path, new HttpCallBack() {
                            @Override
                            public void onHttpSuccess(String string) {
                                dismissLoadingDialog();

                                addVideoItemToList(string);

                                app.getuMengEventHandler().chatMessage("image");
                            }

                            @Override
                            public void onHttpFailure(HttpError error) {
                                dismissLoadingDialog();
                                showHttpFailureView(error);
                            }
                        });
            } else {
                map.put("type", "image");
                HttpClient.getInstance(getActivity())
                        .uploadImage("https://app.example/client/chat/insertFile", app.getUserToken(), map, path, new HttpCallBack() {
                            @Override
                            public void onHttpSuccess(String string) {
                                dismissLoadingDialog();

                                addItemToList(string);

                                app.getuMengEventHandler().chatMessage("image");
                            }

                            @Override
                            public void onHttpFailure(HttpError error) {
                                dismissLoadingDialog();
                                showHttpFailureView(error);
                            }
                        });
            }
        }
    }

    public void sendVoice(String filePath, int duration){
        showLoadingDialog();

        // voiceLength carries the duration passed in by the recorder's onFinish callback, as a
        // decimal string.
        Map<String, String> map = new HashMap<>();
        map.put("chatId", projectGroup.getTeamFunction().getChatId());
        map.put("voiceLength", String.valueOf(duration));
        map.put("teamId", String.valueOf(projectGroup.getId()));
        map.put("lng", app.getAMapLocation() == null ? "" : String.valueOf(app.getAMapLocation().getLongitude()));
        map.put("lat", app.getAMapLocation() == null ? "" : String.valueOf(app.getAMapLocation().getLatitude()));
        map.put("type", "voice");
        HttpClient.getInstance(getActivity())
                .uploadVoice("https://app.example/client/chat/insertFile", app.getUserToken(), map, filePath, new HttpCallBack() {
                    @Override
                    public void onHttpSuccess(String string) {
                        dismissLoadingDialog();

                        // Appends the reply only if it parses and the adapter exists, then scrolls
                        // to the bottom after layout, the same steps as addItemToList.
                        ChatMessage item = GsonUtil.parserJsonToBean(string, ChatMessage.class);
                        if (item != null && chatMessageAdapter != null) {
                            chatMessageAdapter.add(item);
                            UIUtils.postTaskDelay(()->{
                                listView.setSelection(chatMessageAdapter.getCount() - 1);
                            },50);
                        }

                        app.getuMengEventHandler().chatMessage("voice");
                    }

                    @Override
                    public void onHttpFailure(HttpError error) {
                        dismissLoadingDialog();
                        showHttpFailureView(error);
                    }
                });
    }

    private void checkKeyboardHeight(final View chatRootLayout) {
        chatRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    // Starts at -1 so the first layout pass always builds the spacer state.
                    private int lastKeyboardHeight = -1;

                    @Override
                    public void onGlobalLayout() {
                        // The keyboard height is the root view height minus the bottom of the
                        // visible window frame. For a root of 2340 and a visible bottom of 1400 it
                        // is 940.
                        Rect r = new Rect();

                        chatRootLayout.getWindowVisibleDisplayFrame(r);
                        int screenHeight = chatRootLayout.getRootView()
                                .getHeight();

                        // 虚拟键盘高度
                        int keyboardHeight = screenHeight - (r.bottom);
                        // 高度没变就不重排，否则 removeAllViews 触发的布局又回到这里，循环不止
                        if (keyboardHeight == lastKeyboardHeight) return;
                        lastKeyboardHeight = keyboardHeight;

                        // The old spacer is removed on every height change, so at most one spacer
                        // is ever present.
                        keyboardLayout.removeAllViews();
                        // A spacer is added only when the height is more than the navigation bar
                        // height, so with the keyboard closed only the bar's own height is
                        // measured and no spacer is added. For a bar of 130 and a keyboard of 940,
                        // a 940-pixel-tall spacer pushes the input bar above the keyboard.
                        if (keyboardHeight > NavBarUtil.getNavigationBarHeight(getActivity())) {
                            View keyboardView = new View(getActivity());
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight);
                            keyboardLayout.addView(keyboardView, params);
                            ChatMessageAdapter adapter = chatMessageAdapter;
                        }
                    }
                });
    }

    /**
     * 添加消息
     *
     * @param string
     */
    private void addItemToList(String string) {
        // Appends a message returned by a send call. If the reply does not parse, or no history
        // page has created the adapter yet, nothing is added.
        ChatMessage item = GsonUtil.parserJsonToBean(string, ChatMessage.class);
        if (item != null && chatMessageAdapter != null) {
            chatMessageAdapter.add(item);
            UIUtils.postTaskDelay(()->{
                listView.setSelection(chatMessageAdapter.getCount() - 1);
            },50);
        }
    }

    /**
     * 添加视频消息
     *
     * @param string
     */
    private void addVideoItemToList(String string) {
        // Same steps as addItemToList, used for the video upload reply.
        ChatMessage item = GsonUtil.parserJsonToBean(string, ChatMessage.class);
        if (item != null && chatMessageAdapter != null) {
            chatMessageAdapter.add(item);
            UIUtils.postTaskDelay(()->{listView.setSelection(chatMessageAdapter.getCount() - 1);
            }, 50);
        }
    }

    private void showOperateTextSelfDialog() {
        // Checks that operateIndex is inside the list before reading it. The message is captured
        // when the dialog opens, so the chosen action applies to that message: item 0 copies
        // non-empty content and item 1 deletes it on the server.
        if (operateIndex >= 0 && chatMessageList != null && operateIndex < chatMessageList.size()) {
            ChatMessage chatMessage = chatMessageList.get(operateIndex);
            if (chatMessage != null) {
                AlertDialog.Builder pictureDialog = new AlertDialog.Builder(getActivity());
                pictureDialog.setItems(R.array.chat_message_operate_text_self, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            if (!TextUtils.isEmpty(chatMessage.getContent())) {
                                copyText(chatMessage.getContent());
                            }
                        } else if (which == 1) {
                            deleteChatMessage(chatMessage.getId());
                        }
                    }
                });
                pictureDialog.create().show();
            }
        }
    }

    private void showOperateTextOtherDialog() {
        // Dialog for other people's text, with a single copy action; the toast is shown only when
        // there was text to copy.
        if (operateIndex >= 0 && chatMessageList != null && operateIndex < chatMessageList.size()) {
            ChatMessage chatMessage = chatMessageList.get(operateIndex);
            if (chatMessage != null) {
                AlertDialog.Builder pictureDialog = new AlertDialog.Builder(getActivity());
                pictureDialog.setItems(R.array.chat_message_operate_text_other, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0 && !TextUtils.isEmpty(chatMessage.getContent())) {
                            copyText(chatMessage.getContent());
                            showToast(R.string.copy_successful);
                        }
                    }
                });
                pictureDialog.create().show();
            }
        }
    }

    private void showOperateImageSelfDialog() {
        // Dialog for the user's own media, whose only entry, item 0, deletes the message.
        if (operateIndex >= 0 && chatMessageList != null && operateIndex < chatMessageList.size()) {
            ChatMessage chatMessage = chatMessageList.get(operateIndex);
            if (chatMessage != null) {
                AlertDialog.Builder pictureDialog = new AlertDialog.Builder(getActivity());
                pictureDialog.setItems(R.array.chat_message_operate_image_self, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            deleteChatMessage(chatMessage.getId());
                        }
                    }
                });
                pictureDialog.create().show();
            }
        }
    }

    private void deleteChatMessage(int messageId) {
        // Deletes the message by id within this chat. On success the row at operateIndex is
        // removed from the adapter; on failure the list is left unchanged and the error is shown.
        showLoadingDialog();
        Map<String, String> map = new HashMap<>();
        map.put("id", String.valueOf(messageId));
        map.put("chatId", projectGroup.getTeamFunction().getChatId());
        HttpClient.getInstance(getActivity()).post("https://app.example/client/chat/delete", app.getUserToken(), map, new HttpCallBack() {
            @Override
            public void onHttpSuccess(String string) {
                dismissLoadingDialog();
                if(chatMessageAdapter != null) {
                    chatMessageAdapter.remove(operateIndex);
                }
            }

            @Override
            public void onHttpFailure(HttpError error) {
                dismissLoadingDialog();
                showHttpFailureView(error);
            }
        });
    }

    /**
     * 底部内容布局
     */
    LinearLayout mLlContent;

    /**
     * 语音图标
     */
    ImageView mIvAudio;

    /**
     * 按住说话
     */
    Button mBtnAudio;

    /**
     * 更多图标
     */
    ImageView mIvMore;

    /**
     * 发送
     */
    Button mBtnSend;

    /**
     * 更多布局
     */
    LinearLayout mLlMore;

    /**
     * 相册
     */
    RelativeLayout mRlAlbum;

    /**
     * 拍照
     */
    RelativeLayout mRlTakePhoto;

    /**
     * 红包
     */
    RelativeLayout mRlRedPacket;

    /**
     * 布局根布局
     */
    LinearLayout mLlRoot;
}
