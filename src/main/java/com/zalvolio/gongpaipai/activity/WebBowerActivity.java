/*
 * Hosts a bridged web view that loads a page bundled in the app's assets and answers its requests.
 * The page sends a JSON gallery item through "showFile". The activity finds that item in
 * projectGroupPicList and opens ImagePagerNetActivity on the item's position within the list's
 * URLs. The group name comes from the user's default team, or from the default fold when there is
 * no team. setMapCenter and setMapData push data into page handlers and ignore the replies.
 */
package com.zalvolio.gongpaipai.activity;

import android.content.Intent;
import android.os.Bundle;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;
import com.google.gson.Gson;
import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.model.gallery.GalleryItem;

import java.util.ArrayList;
import java.util.List;

public class WebBowerActivity extends BaseActivity {
    private final String TAG = WebBowerActivity.class.getSimpleName();

    BridgeWebView webView;
    private List<GalleryItem> projectGroupPicList = new ArrayList<>();
    private int num = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_bower);
        webView = findViewById(R.id.web_view);
        // The default handler takes page messages sent without a named handler.
        webView.setDefaultHandler(new DefaultHandler());
        webView.loadUrl("file:///android_asset/dist/index.html");
        //接收js发送过来的消息
        webView.registerHandler("showFile", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // The payload must parse as a GalleryItem; the id and file URL are read from it.
                GalleryItem item = new Gson().fromJson(data,GalleryItem.class);
                String projectGroupName = "";
                // The team name wins whenever a default team exists; only otherwise is the default
                // fold's name used.
                if (app.getUser_2().getDefaultTeamName() != null) {
                    projectGroupName = app.getUser_2().getDefaultTeamName().getTeamName();
                } else {
                    projectGroupName = app.getUser_2().getDefaultFold().getFoldName();
                }
                // Stays -1 when no id matches or the list is empty. If ids repeat, the last match
                // wins.
                int position = -1;
                // For a list [A, B, C] and a tapped B, the URL array becomes [A, B, C] with
                // position 1.
                String[] fileUrls = new String[projectGroupPicList.size()];

                for (int j = 0; j < projectGroupPicList.size(); j++) {
                    if (projectGroupPicList.get(j).getId() == item.getId()) {
                        position = j;
                    }
                    fileUrls[j] = projectGroupPicList.get(j).getFileUrl();
                }
                // A file the list does not hold is shown on its own.
                if (position < 0) {
                    position = 0;
                    fileUrls = new String[]{item.getFileUrl()};
                }
                // The three extras carry the group name, the URL array and the starting index for
                // the pager.
                Intent netImageIntent = new Intent(WebBowerActivity.this, ImagePagerNetActivity.class);
                Bundle netImagePagerBundle = new Bundle();
                netImagePagerBundle.putString("project_group_name", projectGroupName);
                netImagePagerBundle.putStringArray("net_image_url_list", fileUrls);
                netImagePagerBundle.putInt("net_image_position", position);
                netImageIntent.putExtras(netImagePagerBundle);
                startActivity(netImageIntent);
            }
        });
    }

    private void setMapCenter(String data) {
        // Sends data to the page's "setMapCenter" handler; the reply callback does nothing.
        webView.callHandler("setMapCenter", data, new CallBackFunction() {
            @Override
            public void onCallBack(String data) {

            }
        });
    }

    private void setMapData(String data) {
        // Same as setMapCenter but for the page's "setMapData" handler.
        webView.callHandler("setMapData", data, new CallBackFunction() {
            @Override
            public void onCallBack(String data) {

            }
        });
    }
}
