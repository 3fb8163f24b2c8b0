/*
 * Runs one project group's screen: messages, photos or a member map shown in one shared container,
 * a popup grid for switching groups, and a WebSocket map channel. onCreate reads the group from
 * the intent, then builds the content, the popup and the socket, fills mapUser with the user's
 * identity and starts location. Location fixes update mapUser and are sent while the socket is
 * open; server messages pass through handler to the main thread and end up in UserMapFragment.
 * Switching groups reopens the socket for the new chatId and marks every page for rebuilding.
 * Results from child screens reach GroupMsgFragment through onActivityResult.
 */
package com.zalvolio.gongpaipai.activity.group;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.activity.SystemPicActivity;
import com.zalvolio.gongpaipai.fragment.GroupMsgFragment;
import com.zalvolio.gongpaipai.fragment.GroupPicFragment;
import com.zalvolio.gongpaipai.fragment.UserMapFragment;
import com.zalvolio.gongpaipai.listener.ProjectGroupListener;
import com.zalvolio.gongpaipai.model.LatLng;
import com.zalvolio.gongpaipai.model.group.OwnerInfo;
import com.zalvolio.gongpaipai.model.group.ProjectGroup;
import com.zalvolio.gongpaipai.model.user.MapUser;
import com.zalvolio.gongpaipai.util.AMapUtils;
import com.zalvolio.gongpaipai.util.GsonUtil;
import com.zalvolio.gongpaipai.util.LogUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * 项目组页
 */
public class ProjectGroupActivity extends BaseActivity implements View.OnClickListener, ProjectGroupListener, AMapLocationListener {
    /**
     * Page modes held in mode; switchFragment and changeFragment show or build exactly one page
     * per value.
     */
    private static final int MODE_MSG = 0;
    private static final int MODE_PIC = 1;
    private static final int MODE_MAP = 2;
    /**
     * The camera screen also returns under this code, so both picker and camera results must carry
     * a "system_pic_path_list" string array.
     */
    public static final int REQUEST_CODE_SYSTEM_PIC = 1000;
    public static final int REQUEST_CODE_SEND_RED = 1001;
    private FragmentManager fragmentManager;
    // 消息
    private GroupMsgFragment groupMsgFragment;
    // 相册
    private GroupPicFragment groupPicFragment;
    // 地图
    private UserMapFragment userMapFragment;
    // 页面模式
    private int mode = MODE_MSG;
    //项目组
    private ProjectGroup projectGroup;
    //图片明细/聊天
    private ImageButton picMsgImageButton;
    //地图
    private ImageButton mapImageButton;
    private TextView titleTextView;
    /**
     * 标记是否从主页进入
     */
    public boolean isMainLoad = false;

    /**
     * 是否让刷新页面数据
     */
    public boolean isMsgChange = false;
    /**
     * Dirty flags for each page: while true, switchFragment builds a fresh fragment for the
     * current projectGroup instead of showing the old one, then clears the flag.
     */
    public boolean isPicChange = false;
    public boolean isMapChange = false;
    /**
     * Map socket for the current group's chatId; it is replaced on every group switch and closed
     * and nulled in onDestroy.
     */
    WebSocketClient webSocketClient;
    /**
     * Outgoing payload reused for every send: identity and chatId are set in onCreate, chatId
     * again on group switch, and lat/lng on each accepted location fix.
     */
    MapUser mapUser = new MapUser();
    /**
     * Last position actually sent; null until the first successful fix, after which it is the
     * reference point for the distance filter.
     */
    LatLng currentLatLng;
    /**
     * Built during construction on the main thread, so socket messages posted here from the
     * socket's own thread are handled on the UI thread, where the map fragment can be updated.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            LogUtil.d("-websocket2--", "服务器返回数据：" + msg.obj.toString() + "\n");
            // Wrapping the text in brackets lets a single JSON object, or several comma-separated
            // objects, parse as one array; each message replaces the whole list.
            mapUserList = GsonUtil.parserJsonToBeans("[" + msg.obj.toString() + "]", MapUser.class);
            if (userMapFragment != null)
                userMapFragment.updateMap(mapUserList);
            return true;
        }
    });
    /**
     * Latest member positions from the server; overwritten on each socket message and not cleared
     * on group switch.
     */
    public List<MapUser> mapUserList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);
        setContentView(R.layout.activity_project_group);
        fragmentManager = getSupportFragmentManager();
        findViewById(R.id.project_group_back_imgBtn).setOnClickListener(this);
        this.titleTextView = (TextView) findViewById(R.id.project_group_title_txt);
        picMsgImageButton = (ImageButton) findViewById(R.id.project_group_pic_msg_imgBtn);
        picMsgImageButton.setOnClickListener(this);
        findViewById(R.id.project_group_more_imgBtn).setOnClickListener(this);
        findViewById(R.id.project_group_change_imgBtn).setOnClickListener(this);
        findViewById(R.id.project_group_map_imgBtn).setOnClickListener(this);
        // Everything below depends on this extra having a team function with a non-empty chatId;
        // otherwise only a toast is shown, and the popup, socket and location updates are never
        // set up.
        projectGroup = (ProjectGroup) getIntent().getSerializableExtra("project_group_item");
        isMainLoad = getIntent().getBooleanExtra("IS_MAIN_LOAD", false);
        if (projectGroup != null && projectGroup.getTeamFunction() != null && !TextUtils.isEmpty(projectGroup.getTeamFunction().getChatId())) {
            String title = projectGroup.getTeamName();
            if (!TextUtils.isEmpty(title)) {
                titleTextView.setText(title);
            }
            initContentView();
            initPopWindow();
            initWebSocket();
            // chatId and the sender fields are set after initWebSocket, which only starts an
            // asynchronous connect; onOpen later reads mapUser.
            mapUser.setChatId(projectGroup.getTeamFunction().getChatId());
            mapUser.setSenderUid(app.getUser_2().getId());
            mapUser.setFileUrl(app.getUser_2().getHeadImg());
            OwnerInfo o = new OwnerInfo();
            o.setHeadImg(app.getUser_2().getHeadImg());
            o.setNickname(app.getUser_2().getNickname());
            o.setPhone(app.getUser_2().getPhone());
            o.setUid(app.getUser_2().getId());
            mapUser.setSenderInfo(o);
            // Passes this activity, the AMapLocationListener here, so fixes arrive in
            // onLocationChanged.
            startLocation(this);
        } else {
            showToast(R.string.no_data);
        }
    }

    PopupWindow popupWindow;

    /**
     * Builds the group-switch popup with one grid cell per team on the user; it is rebuilt from
     * scratch after every switch, so the new current group's unread state is cleared there.
     */
    private void initPopWindow() {
        View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popwindow_change_group, null);
        popupWindow = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(v);
        GridLayout gridLayout = (GridLayout) v.findViewById(R.id.project_layout);
        // With no teams the grid is hidden, but the popup is still created and can be shown empty.
        if (app.getUser_2().getTeamVOList() != null && app.getUser_2().getTeamVOList().size() > 0) {
            List<ProjectGroup> items = app.getUser_2().getTeamVOList();
            gridLayout.setVisibility(View.VISIBLE);
            List<ProjectGroup> list = new ArrayList<ProjectGroup>();
            for (ProjectGroup item : items) {
                View iv = LayoutInflater.from(this).inflate(R.layout.grid_group_message_item, null);
                final ImageView img = (ImageView) iv.findViewById(R.id.item_img);
                final ImageView lock = (ImageView) iv.findViewById(R.id.lock_img);
                TextView title = (TextView) iv.findViewById(R.id.item_title);
                TextView pDot = (TextView) iv.findViewById(R.id.user_info_project_group_dot_view);
                img.setImageResource(R.mipmap.ic_project_group);
                title.setText(item.getTeamName());
                if (item.getId() == projectGroup.getId()) {
                    // Subtracts the current group's unread count from the user's total before
                    // zeroing it: a total of 7 with 3 unread here leaves 4. Later rebuilds
                    // subtract 0, because the count is already 0.
                    app.getUser_2().setTeamMessageNum(app.getUser_2().getTeamMessageNum() - item.getNewMessageCount());
                    item.setNewMessage(false);
                    item.setNewMessageCount(0);

                }
                list.add(item);
                if (item.isNewMessage()) {
                    pDot.setVisibility(View.VISIBLE);
                    pDot.setText(String.valueOf(item.getNewMessageCount()));
                } else {
                    pDot.setVisibility(View.GONE);
                }
                // Available 0 marks a locked group: the lock icon shows, and a tap below only
                // toasts.
                if (item.getAvailable() == 0) {
                    lock.setVisibility(View.VISIBLE);
                } else {
                    lock.setVisibility(View.GONE);
                }
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.getAvailable() == 0) {
                            showToast("vip到期,该项目组不可用");
                        } else {
                            popupWindow.dismiss();
                            // projectGroup must be assigned first, because initWebSocket builds
                            // its URL from projectGroup's chatId.
                            projectGroup = item;
                            titleTextView.setText(projectGroup.getTeamName());
                            // The local close() has remote false and a normal code, so onClose
                            // does not reconnect the old group's socket.
                            if (webSocketClient != null) {
                                webSocketClient.close();
                                initWebSocket();
                                mapUser.setChatId(projectGroup.getTeamFunction().getChatId());
                            }
                            // All three pages become dirty; changeFragment rebuilds the visible
                            // page now and switchFragment rebuilds each page again on its next
                            // visit.
                            isMapChange = true;
                            isMsgChange = true;
                            isPicChange = true;
                            initPopWindow();
                            changeFragment();
                        }
                    }
                });
                gridLayout.addView(iv);
            }
        } else {
            gridLayout.setVisibility(View.GONE);
        }
        // Focusable lets the popup take touches and be dismissed from outside or with back.
        popupWindow.setFocusable(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.project_group_back_imgBtn:
                // From the home screen the app is flagged to refresh user info; from elsewhere the
                // caller is told RESULT_OK instead.
                if (isMainLoad) {
                    app.setRefreshUserInfo(true);
                } else {
                    setResult(RESULT_OK);
                }
                finish();
                break;
            // The toggle only knows messages and photos: MSG goes to PIC, while PIC or MAP goes to
            // MSG.
            case R.id.project_group_pic_msg_imgBtn:
                // 图片页面/消息页面切换
                mode = (mode == MODE_MSG) ? MODE_PIC : MODE_MSG;
                initContentView();
                break;
            case R.id.project_group_map_imgBtn:
                // Tapping map while already in map mode does nothing, so the map fragment is not
                // re-shown or rebuilt.
                if (mode != MODE_MAP) {
                    mode = MODE_MAP;
                    initMapContentView();
                }
                break;
            case R.id.project_group_more_imgBtn:
                if (projectGroup != null) {
                    gotoProjectGroupMemberActivity();
                }
                break;
            case R.id.project_group_change_imgBtn:
                // The popup is null when onCreate found no group data, so the switch button then
                // does nothing.
                if (popupWindow != null) {
                    popupWindow.showAsDropDown(v);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Repeats the refresh flag, so leaving by system back or by finish still asks home to
        // reload user info.
        if (isMainLoad) {
            app.setRefreshUserInfo(true);
        }
        if (webSocketClient != null) {
            webSocketClient.close();
            webSocketClient = null;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Image paths reach the message page only if it has been created; in photo or map mode
        // before any message page exists, they are dropped.
        if (requestCode == REQUEST_CODE_SYSTEM_PIC && resultCode == RESULT_OK && data != null) {
            String[] urlArr = data.getExtras().getStringArray("system_pic_path_list");
            if (groupMsgFragment != null) {
                groupMsgFragment.sendImage(urlArr);
            }
        }
        // Amount, count and remark come back as strings and are passed on unparsed.
        if (requestCode == REQUEST_CODE_SEND_RED && resultCode == RESULT_OK && data != null) {
            if (groupMsgFragment != null) {
                groupMsgFragment.sendRedPacket(data.getExtras().getString("amount"), data.getExtras().getString("num"), data.getExtras().getString("remark"));
            }
        }
    }

    @Override
    public void gotoSystemPicActivity() {
        Intent intent = new Intent(this, SystemPicActivity.class);
        intent.putExtra("system_pic_mode", 1);
        startActivityForResult(intent, REQUEST_CODE_SYSTEM_PIC);
    }

    @Override
    public void gotoCameraActivity() {
        // Shares the picker request code, so a camera result goes through the same sendImage path.
        Intent intent = new Intent(this, CameraActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SYSTEM_PIC);
    }

    @Override
    public void gotoSendRedPacketActivity() {
        Intent intent = new Intent(this, SendRedPacketActivity.class);
        intent.putExtra("project_group_item", projectGroup);
        startActivityForResult(intent, REQUEST_CODE_SEND_RED);
    }

    /**
     * Sets the toggle icon to the other page (photo mode shows the message icon) before swapping
     * fragments; map mode leaves the icon unchanged here.
     */
    private void initContentView() {
        if (mode == MODE_PIC) {
            picMsgImageButton.setImageResource(R.mipmap.ic_message);
        } else if (mode == MODE_MSG) {
            picMsgImageButton.setImageResource(R.mipmap.ic_picture);
        }
        switchFragment();
    }

    /**
     * 切换到地图模式
     */
    private void initMapContentView() {
        // In map mode the toggle leads back to messages, so it shows the message icon.
        picMsgImageButton.setImageResource(R.mipmap.ic_message);
        switchFragment();
    }

    /*
     * 切换效果
     */
    private void switchFragment() {
        // All existing pages are hidden first, so whichever page is shown or added becomes the
        // only visible one.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // 先隐藏所有的fragment
        hideFragments(fragmentTransaction);
        if (mode == MODE_MSG) {
            // 如果消息
            if (groupMsgFragment != null && !isMsgChange) {
                fragmentTransaction.show(groupMsgFragment);
            } else {
                // Clearing the flag here makes the next visit reuse this instance until another
                // group switch.
                isMsgChange = false;
                groupMsgFragment = new GroupMsgFragment();
                Bundle b = new Bundle();
                b.putSerializable("project_group_item", projectGroup);
                groupMsgFragment.setArguments(b);
                fragmentTransaction.add(R.id.project_group_content, groupMsgFragment);
            }
        } else if (mode == MODE_PIC) {
            // 如果图片
            if (groupPicFragment != null && !isPicChange) {
                fragmentTransaction.show(groupPicFragment);
            } else {
                isPicChange = false;
                groupPicFragment = new GroupPicFragment();
                Bundle b = new Bundle();
                b.putSerializable("project_group_item", projectGroup);
                groupPicFragment.setArguments(b);
                fragmentTransaction.add(R.id.project_group_content, groupPicFragment);
            }
        } else if (mode == MODE_MAP) {
            // 如果地图
            if (userMapFragment != null && !isMapChange) {
                fragmentTransaction.show(userMapFragment);
            } else {
                isMapChange = false;
                userMapFragment = new UserMapFragment();
                // Unlike changeFragment, this path gives the map fragment no group arguments.
                fragmentTransaction.add(R.id.project_group_content, userMapFragment);
            }
        }
        fragmentTransaction.commit();
    }

    /**
     * Used after a group switch: unlike switchFragment it always builds a new fragment for the
     * current mode with the new group. Replaced fragments stay added but hidden, because only the
     * references change.
     */
    private void changeFragment() {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // 先隐藏所有的fragment
        hideFragments(fragmentTransaction);
        if (mode == MODE_MSG) {
            groupMsgFragment = new GroupMsgFragment();
            Bundle b = new Bundle();
            b.putSerializable("project_group_item", projectGroup);
            groupMsgFragment.setArguments(b);
            fragmentTransaction.add(R.id.project_group_content, groupMsgFragment);
        } else if (mode == MODE_PIC) {
            // 如果图片
            groupPicFragment = new GroupPicFragment();
            Bundle b = new Bundle();
            b.putSerializable("project_group_item", projectGroup);
            groupPicFragment.setArguments(b);
            fragmentTransaction.add(R.id.project_group_content, groupPicFragment);
        } else if (mode == MODE_MAP) {
            // 如果地图
            userMapFragment = new UserMapFragment();
            Bundle b = new Bundle();
            b.putSerializable("project_group_item", projectGroup);
            userMapFragment.setArguments(b);
            fragmentTransaction.add(R.id.project_group_content, userMapFragment);
        }
        fragmentTransaction.commit();
    }

    /**
     * Null checks cover pages never opened; hide on an already hidden fragment has no visible
     * effect.
     */
    private void hideFragments(FragmentTransaction fragmentTransaction) {
        if (groupMsgFragment != null) {
            fragmentTransaction.hide(groupMsgFragment);
        }
        if (groupPicFragment != null) {
            fragmentTransaction.hide(groupPicFragment);
        }
        if (userMapFragment != null) {
            fragmentTransaction.hide(userMapFragment);
        }
    }

    /**
     * 进入 项目组的 组员列表
     */
    private void gotoProjectGroupMemberActivity() {
        Intent intent = new Intent(this, ProjectGroupMemberActivity.class);
        intent.putExtra("project_group_item", projectGroup);
        startActivity(intent);
    }

    void initWebSocket() {
        // Host and port come from the system property gpp.ws.address if set, else the built-in
        // default; the path ends with the group's chatId, so each group has its own channel.
        String url = "wss://" + System.getProperty("gpp.ws.address", "203.0.113.1:8190") + "/client/mapServer/" + projectGroup.getTeamFunction().getChatId();
        LogUtil.d("-websocket address2--", url);
        URI uri = URI.create(url);
        // Callbacks run on the library's threads, not the UI thread, which is why messages are
        // relayed through handler.
        webSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshakedata) {
                LogUtil.d("-websocket2--", "onOpen at time：" + (new Date()) + "服务器状态2：" + handshakedata.getHttpStatusMessage() + "\n");
                // Reads the last fix that onLocationChanged stored on app, then announces this
                // user as soon as the connection opens.
                mapUser.setLat(app.getAMapLocation().getLatitude());
                mapUser.setLng(app.getAMapLocation().getLongitude());
                webSocketClient.send(GsonUtil.objToJson(mapUser));
            }

            @Override
            public void onMessage(String message) {
                LogUtil.d("-websocket2--", message);
                Message m = Message.obtain();
                m.obj = message;
                handler.sendMessage(m);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                LogUtil.d("-websocket2--", "onClose2 at time：" + (new Date()) + "\nonClose info:" + code + reason + remote + "\n");
                // Reconnects on close code 1006, the WebSocket code for an abnormal close without
                // a close frame, or on any server-initiated close. reconnect blocks and the
                // library rejects it from the client's own threads, so it runs on a new thread.
                if (code == 1006 || remote) {
                    new Thread(this::reconnect).start();
                }
            }

            @Override
            public void onError(Exception ex) {
                LogUtil.d("-websocket2--", "onError2 at time：" + (new Date()) + "\n" + ex + "\n");

            }
        };
        // The library pings and treats the connection as lost after 30 seconds without a reply,
        // which then leads to onClose.
        webSocketClient.setConnectionLostTimeout(30);
        webSocketClient.connect();
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null) {
            if (aMapLocation.getErrorCode() == 0) {
                // The first successful fix is always stored and sent; later fixes go through the
                // distance filter below.
                if (currentLatLng == null) {
                    currentLatLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                    //返回成功
                    app.setAMapLocation(aMapLocation);
                    mapUser.setLat(aMapLocation.getLatitude());
                    mapUser.setLng(aMapLocation.getLongitude());
                    // Until the socket opens (or while it reconnects), onOpen sends the stored fix.
                    if (webSocketClient.isOpen()) {
                        webSocketClient.send(GsonUtil.objToJson(mapUser));
                    }
                } else {
                    LogUtil.i("GPP", "---------project2-----------获取位置信息成功-------------------");
                    LatLng c = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                    float distance = AMapUtils.calculateLineDistance(c, currentLatLng);
                    // Only moves of more than 10 by calculateLineDistance are stored and sent.
                    // From the reference point, a fix 8 away is ignored, while a fix 12 away is
                    // sent and becomes the new reference.
                    if (distance > 10) {
                        currentLatLng = c;
                        app.setAMapLocation(aMapLocation);
                        mapUser.setLat(aMapLocation.getLatitude());
                        mapUser.setLng(aMapLocation.getLongitude());
                        if (webSocketClient.isOpen()) {
                            webSocketClient.send(GsonUtil.objToJson(mapUser));
                        }
                    }
                }
            } else {
                //返回失败
                LogUtil.e("GPP", "获取位置信息失败2 getErrorCode = " + aMapLocation.getErrorCode());
            }
        } else {
            LogUtil.e("GPP", "获取位置信息失败2 aMapLocation == null");
        }
    }
}
