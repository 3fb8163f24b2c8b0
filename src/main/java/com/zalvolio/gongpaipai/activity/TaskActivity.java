/*
 * Shows the upload task queue kept in the local database and lets the user tune and drive the
 * background upload service. onCreate binds TaskService. When the connection arrives, the binder
 * gets this activity's listener, the list loads rows whose status is "0" or "3", and a 2-second
 * handler loop starts that reloads the list. The settings dialog writes polling seconds,
 * auto-upload and delete-source flags into TaskConfig and preferences, then restarts the service's
 * upload task. When auto-upload is off, a long press offers a manual upload or a delete. A
 * reported success for that item triggers a reload.
 */
package com.zalvolio.gongpaipai.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.zalvolio.gongpaipai.BaseActivity;
import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.adapter.TaskAdapter;
import com.zalvolio.gongpaipai.model.TaskConfig;
import com.zalvolio.gongpaipai.model.TaskItem;
import com.zalvolio.gongpaipai.service.TaskService;
import com.zalvolio.gongpaipai.util.PreferencesUtils;
import com.zalvolio.gongpaipai.util.SqlHelper;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class TaskActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = TaskActivity.class.getSimpleName();

    private TextView emptyTextView;
    private RecyclerView recyclerView;
    private TaskAdapter madapter;
    private TextView titleView;

    private TaskService.MyBinder myBinder;
    private SmartRefreshLayout refreshLayout;

    private List<Long> taskFileIdList;

    private SqlHelper sqlHelper;

    private EditText secondEditText;
    private AlertDialog dialog;

    private Switch autoUploadSwitch;

    private Switch deleteSourceFileSwitch;


    /**
     * Starts true and turns false only in onServiceConnected; onDestroy reads it to decide whether
     * there is a binding to undo.
     */
    private boolean taskunbind = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);
        //绑定服务
        bindTaskServie();
        // The bind call above is asynchronous and its callback is delivered on the main thread
        // after onCreate returns, so the helper and views set here are ready when getTaskFiles
        // first runs.
        sqlHelper = SqlHelper.getInstance(this);
        titleView = findViewById(R.id.activity_title);
        titleView.setText("任务队列");
        findViewById(R.id.go_back_imgBtn).setOnClickListener(this);
        findViewById(R.id.task_setting_imgBtn).setOnClickListener(this);
        emptyTextView = findViewById(R.id.task_empty_txt);
        recyclerView = findViewById(R.id.task_recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; the result arrives through
     * connection, which fills myBinder.
     */
    public void bindTaskServie() {
        Intent taskIntent = new Intent(this, TaskService.class);
        bindService(taskIntent, connection, BIND_AUTO_CREATE);
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            taskunbind = true;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The listener is registered before the first load, so upload results for shown items
            // are not missed.
            taskunbind = false;
            myBinder = (TaskService.MyBinder) service;



            myBinder.setOnTaskListener(taskListener);

            getTaskFiles();
            // The first reload comes 2000 ms after connecting; the runnable then reschedules
            // itself.
            handler.postDelayed(uploadFileRunable,2000);

        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes both the pending runnable and queued messages, which ends the
        // polling loop.
        handler.removeCallbacksAndMessages(null);
        // The listener is cleared before unbinding so the service stops calling into this finished
        // activity.
        if (!taskunbind) {
            myBinder.setOnTaskListener(null);
            unbindService(connection);
        }
    }

    /**
     * Shared between getTaskFiles and the long-click listener, which looks up rows by adapter
     * position.
     */
    List<TaskItem> list = new ArrayList<>();
    private void getTaskFiles(){
        list = sqlHelper.QueryList(TaskItem.class,"status=? or status=?",new String[]{"0","3"});
        // On a null or empty result, only the empty text shows; the adapter that was set before
        // stays attached to the hidden list.
        if(list == null || list.size() == 0){
            emptyTextView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            return;
        }
        emptyTextView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        // A fresh adapter is built on every reload, including each 2-second poll, so scroll state
        // follows the new adapter.
        madapter = new TaskAdapter(this,list);
        madapter.setOnItemLongClickListener(longClickListener);
        recyclerView.setAdapter(madapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.go_back_imgBtn:
                finish();
                break;

            case R.id.task_setting_imgBtn:
                showViewDelDialog();
                break;
        }
    }

    /**
     * Each call inflates a new settings view and pre-fills it from the current TaskConfig values.
     */
    private void showViewDelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.task_config_dialog_layout,null);
        secondEditText = view.findViewById(R.id.second_edit_text);
        autoUploadSwitch = view.findViewById(R.id.auto_upload_switch);
        deleteSourceFileSwitch = view.findViewById(R.id.delete_source_file_switch);
        deleteSourceFileSwitch.setChecked(TaskConfig.deleteSourceFile);
        autoUploadSwitch.setChecked(TaskConfig.autoUpload);
        secondEditText.setText(String.valueOf(TaskConfig.taskTime));
        view.findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(secondEditText.getText().length() == 0){
                    showToast("请设置轮询时间");
                    return;
                }
                // Defaults to 3 when parsing throws, e.g. for text too long for an int, so such
                // input passes the check below and saves 3. "2" parses to 2 and is rejected; "5"
                // is accepted.
                int second = 3;
                try {
                    second = Integer.parseInt(secondEditText.getText().toString(),10);
                }catch (Exception ignored){}


                if(second < 3){
                    showToast("轮询时间不能小于3秒");
                    return;
                }
                TaskConfig.taskTime = second;
                TaskConfig.autoUpload = autoUploadSwitch.isChecked();
                TaskConfig.deleteSourceFile = deleteSourceFileSwitch.isChecked();

                // These keys hold the three settings across launches.
                PreferencesUtils.putBoolean(getApplicationContext(),"autoUpload", TaskConfig.autoUpload);
                PreferencesUtils.putInt(getApplicationContext(),"task_exec_time", TaskConfig.taskTime);
                PreferencesUtils.putBoolean(getApplicationContext(),"deletesource", TaskConfig.deleteSourceFile);
                // The upload task is stopped and started again only after the new values are
                // stored in TaskConfig.
                myBinder.stopUploadTask();
                myBinder.startUpoadTask();
                // The dialog is dismissed; every open builds a new one and overwrites the field.
                dialog.dismiss();
            }
        });
        builder.setView(view);
        dialog =  builder.create();
        dialog.show();
    }

    /**
     * Long presses do nothing while auto-upload is on. Otherwise i indexes the same list the
     * adapter was built from.
     */
    private TaskAdapter.OnItemLongClickListener longClickListener = new TaskAdapter.OnItemLongClickListener() {
        @Override
        public void OnItemLongClick(int i) {
            if(!TaskConfig.autoUpload){
                showViewDelDialog(list.get(i),i);
            }
        }
    };
    private TaskAdapter.OnItemClickListener clickListener = new TaskAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int i) {



        }
    };

    /**
     * The item of the last manual upload request; taskListener matches results against it by id.
     */
    private TaskItem taskItem = null;
    /**
     * Option 0 of task_opt_array uploads the item through the service. Option 1 deletes its row by
     * id and reloads.
     */
    private void showViewDelDialog(TaskItem item,int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(R.array.task_opt_array, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                switch (i){
                    case 0:
                        taskItem = item;
                        myBinder.uploadFile(taskItem);
                        break;
                    case 1:
                        Long id = item.getId();
                        sqlHelper.Delete(TaskItem.class,"id=?",new String[]{String.valueOf(id)});
                        getTaskFiles();
                        break;
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }



    private TaskService.TaskListener taskListener = new TaskService.TaskListener() {
        @Override
        public void OnTaskSuccess(int code, Object object) {
            // Acts only while a manual upload is pending and the reported item has the same id. It
            // then clears the pending item and reloads, dropping the finished row.
            if(taskItem != null){
                TaskItem item =(TaskItem)object;
                Long id = item.getId();
                if(id == taskItem.getId()){
                    taskItem = null;
                    getTaskFiles();
                }
            }

        }

        @Override
        public void OnTaskFailed(int code, Object object) {

        }

        @Override
        public void OnProgress(int progress, long sizes, long tot) {

        }
    };
    /**
     * Each run posts an empty message, which makes the handler reload the list, then schedules
     * itself again in 2000 ms.
     */
    Runnable uploadFileRunable = new Runnable() {
        @Override
        public void run() {
            Message message = new Message();
            handler.sendMessage(message);
            handler.postDelayed(this,2000);
        }
    };
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            getTaskFiles();
        }
    };
}
