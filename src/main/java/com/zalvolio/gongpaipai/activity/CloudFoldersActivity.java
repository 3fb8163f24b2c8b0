/*
 * Presents the signed-in user's personal folders, project teams and one local-album entry as three
 * grids of tappable icons, and reports which cloud folder was picked. onCreate first turns the
 * user's Fold and ProjectGroup records into GalleryFold entries held in three lists. It then
 * inflates one grid cell per entry into the matching GridLayout. Tapping a personal or team icon
 * stores its id and a type string as this activity's result and closes it. Tapping the local entry
 * opens GalleryActivity and leaves this screen on the back stack.
 */
package com.zalvolio.gongpaipai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.model.fold.Fold;
import com.zalvolio.gongpaipai.model.gallery.GalleryFold;
import com.zalvolio.gongpaipai.model.group.ProjectGroup;
import com.zalvolio.gongpaipai.model.user.User;

import java.util.ArrayList;
import java.util.List;

public class CloudFoldersActivity extends BaseActivity implements View.OnClickListener{

    private GridLayout foldGrid;
    private GridLayout teamGrid;
    private GridLayout localGrid;

    private User user;

    /**
     * Per-section entries built once in onCreate; each list feeds exactly one grid, in the same
     * order as its source records.
     */
    List<GalleryFold> foldList=new ArrayList<>();
    List<GalleryFold> teamList=new ArrayList<>();
    List<GalleryFold> localList=new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cloud_folders);

        foldGrid = (GridLayout) findViewById(R.id.owner_folders);
        teamGrid = (GridLayout) findViewById(R.id.project_folders);
        localGrid = (GridLayout) findViewById(R.id.local_folders);

        // Cached user; the folder and team sections are built only from it, so the screen shows
        // what the app held when it opened.
        user = app.getUser_2();

        if (user.getFolds() != null) {
            // Personal folders copy id, creation time and name; no folder type is set here, so the
            // click handler sees the type GalleryFold was created with.
            for(final Fold item:user.getFolds()){
               GalleryFold galleryFold=new GalleryFold();
               galleryFold.setId(item.getId());
               galleryFold.setCreateDtm(item.getCreateDtm());
               galleryFold.setName(item.getFoldName());
               foldList.add(galleryFold);
            }
        }

        if (user.getTeamVOList() != null) {
            for(final ProjectGroup item:user.getTeamVOList()){
                GalleryFold galleryFold=new GalleryFold();
                galleryFold.setId(item.getId());
                galleryFold.setCreateDtm(item.getCreateDtm());
                galleryFold.setName(item.getTeamName());
                // 1 = team folder
                galleryFold.setFoldType(1);
                teamList.add(galleryFold);
            }
        }

        // A single built-in entry stands for the device gallery; its id is the literal -1 and is
        // only passed on as the string "-1".
        GalleryFold galleryFold=new GalleryFold();
        galleryFold.setId(-1l);
        galleryFold.setCreateDtm("");
        galleryFold.setName("本地相册");
        // 2 = local folder
        galleryFold.setFoldType(2);
        localList.add(galleryFold);


        for (final GalleryFold item : foldList) {

            // One cell layout serves all three sections, each with the same project-group icon and
            // the entry's name as title.
            View view = LayoutInflater.from(this).inflate(R.layout.grid_folder_item, null);
            ImageView itemImg = (ImageView) view.findViewById(R.id.item_img);
            TextView itemText = (TextView) view.findViewById(R.id.item_title);

            itemImg.setImageResource(R.mipmap.ic_project_group);
            itemText.setText(item.getName());

            // Only the icon gets a click listener here, not the title text.
            itemImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    // The id travels as a string, e.g. fold id 42 becomes "42"; a foldType of 1
                    // yields type "team", anything else "fold".
                    intent.putExtra("id", String.valueOf(item.getId()));
                    if(item.getFoldType()== 1)
                        intent.putExtra("type", "team");
                    else
                        intent.putExtra("type", "fold");

                    // Android delivers this result only if the caller started the screen for a
                    // result; either way the screen closes.
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });

            foldGrid.addView(view);
        }

        for (final GalleryFold item : teamList) {
            View view = LayoutInflater.from(this).inflate(R.layout.grid_folder_item, null);

            ImageView itemImg = (ImageView) view.findViewById(R.id.item_img);
            itemImg.setImageResource(R.mipmap.ic_project_group);

            TextView itemText = (TextView) view.findViewById(R.id.item_title);
            itemText.setText(item.getName());

            itemImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.putExtra("id", String.valueOf(item.getId()));
                    // Every team entry was given foldType 1 above, so this branch always sends
                    // "team".
                    if(item.getFoldType()== 1)
                        intent.putExtra("type", "team");
                    else
                        intent.putExtra("type", "fold");

                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            teamGrid.addView(view);
        }

        for (final GalleryFold item : localList) {
            View view = LayoutInflater.from(this).inflate(R.layout.grid_folder_item, null);
            ImageView itemImg = (ImageView) view.findViewById(R.id.item_img);
            itemImg.setImageResource(R.mipmap.ic_project_group);
            TextView itemText = (TextView) view.findViewById(R.id.item_title);
            itemText.setText(item.getName());

            itemImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unlike the cloud sections, the local entry opens the local gallery directly
                    // with id "-1" and type "local" instead of returning a result.
                    Intent intent=new Intent(getBaseContext(), GalleryActivity.class);
                    intent.putExtra("id", String.valueOf(item.getId()));
                    intent.putExtra("type", "local");
                    startActivity(intent);
                }
            });
            localGrid.addView(view);
        }
    }

    @Override
    public void onClick(View view) {

    }
}
