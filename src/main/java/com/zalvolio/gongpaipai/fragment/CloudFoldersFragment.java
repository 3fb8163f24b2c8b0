/*
 * Builds the cloud folder page each time lazyLoad runs: it reads the current user, clears its
 * lists and grids, copies the user's own folders and team groups, and starts an asynchronous
 * request for historical project groups. It then inflates one tile for each folder and team, one
 * fixed local-album tile and a final task-queue tile. Folder, team and history tiles show or act
 * on a lock when available is 0; otherwise a click opens CloudGalleryActivity with the item and a
 * type string in a Bundle. History tiles are added only when the network reply arrives and the
 * fragment is still attached. app, findViewById, showToast and showHttpFailureView are inherited.
 */
package com.zalvolio.gongpaipai.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.activity.CloudGalleryActivity;
import com.zalvolio.gongpaipai.activity.GalleryActivity;
import com.zalvolio.gongpaipai.activity.TaskActivity;
import com.zalvolio.gongpaipai.http.HttpCallBack;
import com.zalvolio.gongpaipai.http.HttpClient;
import com.zalvolio.gongpaipai.http.HttpError;
import com.zalvolio.gongpaipai.model.fold.Fold;
import com.zalvolio.gongpaipai.model.gallery.GalleryFold;
import com.zalvolio.gongpaipai.model.group.ProjectGroup;
import com.zalvolio.gongpaipai.model.group.ProjectGroupData;
import com.zalvolio.gongpaipai.model.user.User;
import com.zalvolio.gongpaipai.util.GsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudFoldersFragment extends LazyLoadFragment {

    /**
     * These lists are cleared at the start of each lazyLoad, so a repeated load rebuilds the tiles
     * instead of adding copies.
     */
    List<Fold> foldList = new ArrayList<>();
    List<ProjectGroup> teamList = new ArrayList<>();
    List<ProjectGroup> hisTeamList = new ArrayList<>();
    List<GalleryFold> localList = new ArrayList<>();

    private GridLayout foldGrid;
    private GridLayout teamGrid;
    private GridLayout hisTeamGrid;
    private GridLayout localGrid;
    private User user;

    private ChangeGallerListener changeGallerListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    protected void lazyLoad() {
        // The user must be non-null here because its getters are called below without a check.
        user = app.getUser_2();
        foldList.clear();
        teamList.clear();
        hisTeamList.clear();
        foldGrid = (GridLayout)findViewById(R.id.owner_folders);
        teamGrid = (GridLayout)findViewById(R.id.project_folders);
        hisTeamGrid = (GridLayout)findViewById(R.id.his_project_folders);
        localGrid = (GridLayout)findViewById(R.id.local_folders);
        // Emptying every grid first means a second lazyLoad replaces the tiles rather than
        // appending to them.
        foldGrid.removeAllViews();
        teamGrid.removeAllViews();
        localGrid.removeAllViews();
        hisTeamGrid.removeAllViews();

        // A null folder or team list simply leaves that grid empty.
        if (user.getFolds() != null){

            for (Fold fold : user.getFolds()){
                foldList.add(fold);
            }

        }

        if (user.getTeamVOList() != null){

            for (ProjectGroup group : user.getTeamVOList()){
                teamList.add(group);
            }

        }

        // The request only starts here and returns at once; the history grid fills later in the
        // callback, after the rest of this method has run.
        getHisPorjectGroup();

        localList.clear();
        // This placeholder album has id -1 and foldType 2, and it is the only entry in localList,
        // so exactly one local tile is built below.
        GalleryFold galleryFold = new GalleryFold();
        galleryFold.setId(-1L);
        galleryFold.setCreateDtm("");
        galleryFold.setName("本地相册");
        galleryFold.setFoldType(2);
        localList.add(galleryFold);

        for (final Fold item : foldList){

            // Because the parent is null, the grid gives each tile its own default layout params
            // instead of any set on the item layout's root.
            final View view = LayoutInflater.from(getContext()).inflate(R.layout.grid_folder_item, null);
            ImageView itemImg = (ImageView)view.findViewById(R.id.item_img);
            TextView itemTitle = (TextView)view.findViewById(R.id.item_title);
            itemImg.setImageResource(R.mipmap.fold);
            itemTitle.setText(item.getFoldName());

            ImageView lockImg = (ImageView)view.findViewById(R.id.lock_img);
            // An available value of 0 shows the lock; any other value hides it.
            if (item.getAvailable() == 0){
                lockImg.setVisibility(View.VISIBLE);
            }else {
                lockImg.setVisibility(View.GONE);
            }

            itemImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Availability is checked again on the captured Fold at click time, so a
                    // locked folder shows a toast instead of opening.
                    if (item.getAvailable() == 0){
                        showToast("vip到期，该文件夹不可用");
                    }else {
                        Bundle bundle = new Bundle();
                        // The Fold is passed as a Serializable under "item", and "fold" in "type"
                        // tells the receiver which kind it holds.
                        bundle.putSerializable("item",item);
                        bundle.putString("type","fold");
                        Intent intent = new Intent(getContext(), CloudGalleryActivity.class);
                        intent.putExtras(bundle);

                        startActivity(intent);
                    }
                }
            });

            foldGrid.addView(view);

        }

        // Team tiles follow the same pattern as folder tiles but use the project-group icon, the
        // team name and type "team".
        for (final ProjectGroup group : teamList){

            final View view = LayoutInflater.from(getContext()).inflate(R.layout.grid_folder_item, null);
            ImageView itemImg = (ImageView)view.findViewById(R.id.item_img);
            itemImg.setImageResource(R.mipmap.ic_project_group);
            TextView itemTitle = (TextView)view.findViewById(R.id.item_title);
            itemTitle.setText(group.getTeamName());

            ImageView lockImg = (ImageView)view.findViewById(R.id.lock_img);
            if (group.getAvailable() == 0){
                lockImg.setVisibility(View.VISIBLE);
            }else {
                lockImg.setVisibility(View.GONE);
            }

            itemImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (group.getAvailable() == 0){
                        showToast("vip到期，该项目组不可用");
                    }else {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("item",group);
                        bundle.putString("type","team");
                        Intent intent = new Intent(getContext(), CloudGalleryActivity.class);
                        intent.putExtras(bundle);

                        startActivity(intent);
                    }
                }
            });

            teamGrid.addView(view);

        }

        for (final GalleryFold localFold : localList){

            final View view = LayoutInflater.from(getContext()).inflate(R.layout.grid_folder_item, null);
            ImageView itemImg = (ImageView)view.findViewById(R.id.item_img);
            itemImg.setImageResource(R.mipmap.ic_local_group);
            TextView itemTitle = (TextView)view.findViewById(R.id.item_title);
            itemTitle.setText(localFold.getName());

            itemImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), GalleryActivity.class);
                    // The id goes as a string, so the placeholder's -1L arrives as "-1", together
                    // with type "local".
                    intent.putExtra("id",String.valueOf(localFold.getId()));
                    intent.putExtra("type","local");
                    startActivity(intent);
                }
            });

            localGrid.addView(view);

        }

        // The task-queue tile is added to localGrid after the local-album loop, so it is always
        // the last tile in that grid.
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.grid_folder_item, null);
        ImageView itemImg = (ImageView)view.findViewById(R.id.item_img);
        itemImg.setImageResource(R.mipmap.ic_task);
        TextView itemTitle = (TextView)view.findViewById(R.id.item_title);
        itemTitle.setText("任务队列");

        itemImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), TaskActivity.class);
                startActivity(intent);
            }
        });

        localGrid.addView(view);

    }

    @Override
    protected void stopLoad() {
        super.stopLoad();
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_cloud_folders;
    }

    public void setChageGalleryListener(ChangeGallerListener listener){
        this.changeGallerListener = listener;

    }

    private void getHisPorjectGroup(){
        // Page 0 with size 10000 asks for the history in one page, and queryHistory "YES" selects
        // historical groups.
        Map<String,String> parames = new HashMap<>();
        parames.put("page","0");
        parames.put("size","10000");
        parames.put("queryHistory","YES");

        HttpClient.getInstance(getActivity())
                .get("https://app-server.example/client/team/pageVoByUid1", app.getUserToken(),parames, new HttpCallBack() {
                    @Override
                    public void onHttpSuccess(String result) {
                        // The screen may be gone by the time the reply comes.
                        if (!isAdded()) {
                            return;
                        }
                        // A reply that cannot be parsed gives null here and falls through to the
                        // no-data toast.
                        ProjectGroupData projectGroupData = GsonUtil.parserJsonToBean(result,ProjectGroupData.class);
                        if(projectGroupData != null && projectGroupData.getContent() != null){

                            // The field now points at the response list itself; the clear in
                            // lazyLoad only ever emptied the earlier list.
                            hisTeamList = projectGroupData.getContent();

                            // History tiles use a separate history icon and no lock icon, but they
                            // still check availability on click and send type "team".
                            for (final ProjectGroup item : hisTeamList){

                                final View view = LayoutInflater.from(getContext()).inflate(R.layout.grid_folder_item, null);
                                ImageView itemImg = (ImageView)view.findViewById(R.id.item_img);
                                itemImg.setImageResource(R.mipmap.ic_project_group_history);
                                TextView itemTitle = (TextView)view.findViewById(R.id.item_title);
                                itemTitle.setText(item.getTeamName());

                                itemImg.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (item.getAvailable() == 0){
                                            showToast("vip到期，该项目组不可用");
                                        }else {
                                            Bundle bundle = new Bundle();
                                            bundle.putSerializable("item",item);
                                            bundle.putString("type","team");
                                            Intent intent = new Intent(getContext(), CloudGalleryActivity.class);
                                            intent.putExtras(bundle);

                                            startActivity(intent);
                                        }
                                    }
                                });

                                hisTeamGrid.addView(view);

                            }

                        } else {
                            // Only a null object or null content reaches this toast; an empty
                            // content list just adds no tiles.
                            showToast(R.string.no_data);
                        }
                    }

                    @Override
                    public void onHttpFailure(HttpError error) {
                        // Failure display is handed to the inherited showHttpFailureView with the
                        // error.
                        showHttpFailureView(error);
                    }
                });
    }

    /**
     * Callbacks for switching the shown gallery to a given Fold or ProjectGroup, registered
     * through setChageGalleryListener.
     */
    public interface ChangeGallerListener{

        void ChageFoldGallery(Fold fold);
        void ChageProjectGroupGallery(ProjectGroup projectGroup);
    }

}
