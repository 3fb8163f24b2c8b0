/*
 * Shows a single gallery for a folder or a project group received as the serializable extras
 * "fold" and "group". The title is the folder name when a folder is given, and otherwise the
 * group's team name. The gallery fragment is added once into the fold_content container; after
 * recreation it is looked up from the fragment manager rather than added again.
 */
package com.zalvolio.gongpaipai.activity.group;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.fragment.MapNetGalleryFragment;
import com.zalvolio.gongpaipai.model.fold.Fold;
import com.zalvolio.gongpaipai.model.group.ProjectGroup;

public class CloudAlbumGalleryActivity extends BaseActivity implements View.OnClickListener {

    private FragmentManager fragmentManager;
    private TextView titleTextView;

    private Fold fold;
    private ProjectGroup projectGroup;

    MapNetGalleryFragment imageDetailFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTranslucent();
        setAndroidNativeLightStatusBar(true);
        setContentView(R.layout.activity_fold_gallery);
        fragmentManager = getSupportFragmentManager();
        findViewById(R.id.project_group_back_imgBtn).setOnClickListener(this);
        titleTextView=(TextView)findViewById(R.id.fold_title_txt);
        fold = (Fold) getIntent().getSerializableExtra("fold");
        projectGroup = (ProjectGroup) getIntent().getSerializableExtra("group");
        if(fold!=null){
            titleTextView.setText(fold.getFoldName());
        }else{
            titleTextView.setText(projectGroup.getTeamName());
        }
        // A recreated activity gets the fragment back from the manager, so adding it again would
        // put a second copy in the container.
        if(savedInstanceState==null){
            initContentView();
        }else{
            imageDetailFragment=(MapNetGalleryFragment)fragmentManager.findFragmentById(R.id.fold_content);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.project_group_back_imgBtn:
                finish();
                break;

        }
    }

    private void initContentView(){
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        imageDetailFragment=new MapNetGalleryFragment();
        Bundle bundle = new Bundle();
        // When both extras are present the group is used here, while the title above prefers the
        // folder.
        if(projectGroup!=null){
            bundle.putString("type","team");
            bundle.putSerializable("item", projectGroup);
        }else{
            bundle.putString("type","fold");
            bundle.putSerializable("item",fold);
        }
        imageDetailFragment.setArguments(bundle);
        transaction.add(R.id.fold_content, imageDetailFragment);
        transaction.commit();
    }

}
