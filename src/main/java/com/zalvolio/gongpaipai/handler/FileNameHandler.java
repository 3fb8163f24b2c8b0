/*
 * Builds a FileItem from a file path: .mp4 means video and anything else a picture. The name
 * before the first dot is split on underscores into a numeric time and an optional project index.
 */
package com.zalvolio.gongpaipai.handler;

import android.text.TextUtils;

import com.zalvolio.gongpaipai.model.FileItem;
import com.zalvolio.gongpaipai.model.ShootMode;
import com.zalvolio.gongpaipai.util.StringUtil;

public class FileNameHandler {
    public static FileItem buildFileItem(String path){
        try{
            if(!TextUtils.isEmpty(path)){
                FileItem fileItem = new FileItem();
                fileItem.setPath(path);

                if(path.endsWith(".mp4")){
                    fileItem.setShootMode(ShootMode.VIDEO);
                }else{
                    fileItem.setShootMode(ShootMode.PICTURE);
                }

                String name = path.substring(path.lastIndexOf("/") + 1);
                fileItem.setName(name);

                // Example: "dir/123_2.jpg" gives name "123_2.jpg" and parts "123" and "2", so time
                // 123 and project index 2. A non-numeric first part, an empty path, or a parse
                // failure such as a non-numeric second part returns null.
                String[] values = name.split("\\.")[0].split("_");
                if(values != null && values.length>0){
                    String namePrefix = values[0];
                    if(!TextUtils.isEmpty(namePrefix) && StringUtil.isNumeric(namePrefix)){
                        fileItem.setTime(Long.parseLong(namePrefix));
                        if(values.length>1){
                            int projectIndex = Integer.parseInt(values[1]);
                            fileItem.setProjectIndex(projectIndex);
                        }

                        return fileItem;
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }
}
